/*
 * Makes the user redraw the pattern before it is turned off. OK opens DrawDotLockActivity with
 * "need_open_door" set to false. This screen returns RESULT_OK only when the drawing screen
 * reports "input_correct" as true.
 */
package ws.cysano.im.ui.graphical_psw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import app.util.ClickDebounce;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class TurnOffGraphicalPswActivity extends BaseActivity implements View.OnClickListener {
	public Button okButton;
	public final int requestDraw = 1;

	public final void initViews() {
		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case requestDraw:
			// Any other result code, or a result without data, leaves this screen open so the user
			// can try again.
			if (Activity.RESULT_OK == resultCode && data != null) {
				if (data.getBooleanExtra("input_correct", false)) {
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// Finishing without calling setResult leaves the default RESULT_CANCELED for
					// the caller.
					finish();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.ok_button:
			Intent intent = new Intent(this, DrawDotLockActivity.class);
			intent.putExtra("need_open_door", false);
			startActivityForResult(intent, requestDraw);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.turn_off_dot_lock);
		initViews();
		setCommonTitle(getString(R.string.shape_psw_off));
	}
}
