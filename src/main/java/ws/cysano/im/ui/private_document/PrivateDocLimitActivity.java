/*
 * A dialog-style screen shown when a document limit is reached. It sizes its window, can swap in a
 * hint string passed by the caller, and offers one button that opens AdvancedVersionActivity and
 * closes itself.
 */
package ws.cysano.im.ui.private_document;

import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateDocLimitActivity extends BaseActivity implements View.OnClickListener {
	public Button limitButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.doc_limit);
		setupWindowSize();

		((ImageView) findViewById(R.id.doc_limit_close_imageView)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		// The extra holds a string resource id and is fed to setText(int). The value -1 is the
		// default for a missing extra, so the layout's own hint is kept.
		if ((getIntent().getIntExtra("password_purchase_message", -1)) != -1) {
			TextView text = (TextView) findViewById(R.id.doc_limit_hint);
			text.setText(getIntent().getIntExtra("password_purchase_message", -1));
		}

		limitButton = (Button) findViewById(R.id.doc_limit_btn);
		limitButton.setOnClickListener(this);
	}

	public final void setupWindowSize() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The window is 80% of the display width. For example, a 1080 px wide display gives an 864
		// px window.
		params.width = (int) (0.8 * display.getWidth());
		params.dimAmount = 0.5f;
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(params);
		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.doc_limit_btn:
				Intent intent = new Intent(PrivateDocLimitActivity.this, AdvancedVersionActivity.class);
				startActivity(intent);
				// Finishing here means pressing back on the upgrade screen does not return to this
				// dialog.
				finish();
				break;

			default:
				break;
		}

	}
}
