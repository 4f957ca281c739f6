/*
 * Shows the private-number intro screen and logs a path event each time it becomes visible. It
 * routes clicks by view id: the continue button opens PrivateGetAPhoneNumberActivity, and the
 * title back area closes this screen.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.analytics.EventPath;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivatePhoneNumberActivity extends BaseActivity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_private_phone_number);
		setCommonTitle(getString(R.string.private_title_phone));
	}

	@Override
	public void onStart() {
		super.onStart();
		// This is logged in onStart rather than onCreate, so coming back to this screen from the
		// next one counts as another visit.
		EventPath.logPathEvent("Private Number", "PrivatePhoneNumberActivity", null, 0L);
	}

	@Override
	public void onClick(View v) {
		// Any other clicked view id falls through to the default case and does nothing.
		switch (v.getId()) {
		case R.id.btn_continue:
			openGetPhoneNumber();
			break;
		case R.id.common_title_back_rl:
			finish();
			break;

		default:
			break;
		}
	}

	public final void openGetPhoneNumber() {
		Intent intent = new Intent(this, PrivateGetAPhoneNumberActivity.class);
		startActivity(intent);
	}
}
