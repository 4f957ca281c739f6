/*
 * Runs a screen with one button that gates a feature behind premium checks, and hands a logout
 * flag back to whichever screen started it. Tapping the button may first show a delete-confirm
 * dialog when both app checks pass, and then shows a premium dialog when premium is not purchased.
 * That dialog's positive button prepares the upgrade, opens AdvancedVersionActivity and closes
 * this screen. The logout flag is filled from any result data that comes back, and it is returned
 * under result code 65284 both from the back button and from finish().
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import app.ui.dialog.MessageDialog;
import app.premium.util.PremiumFeatures;
import app.util.AppInstallUtil;
import app.util.PremiumDialogs;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ChangeLogoSetActivity extends BaseActivity implements OnClickListener {

	public Button goAheadButton;
	/**
	 * Whether a logout happened in a screen started from here; handed back to the caller as result.
	 */
	public boolean hasLogout = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_logo_set);

		setCommonTitle(getString(R.string.change_logo_title));

		findViews();
		initListeners();
	}

	public final void findViews() {
		goAheadButton = (Button) findViewById(R.id.change_logo_go_ahead_button);
	}

	public final void initListeners() {
		goAheadButton.setOnClickListener(this);
	}

	/**
	 * Display private premium dialog
	 */
	public final void showPremiumDialog() {
		MessageDialog dialog = new MessageDialog(this);
		dialog.setTitle(R.string.premium_feature);
		dialog.setMessage(R.string.private_premium_tip);
		dialog.setCancelable(false);
		// The upgrade is prepared before the premium screen starts. finish() then takes this
		// screen off the stack and runs the override below, so a recorded logout is still
		// reported.
		dialog.setPositiveButton(R.string.secretary_msg13_applock_trial_btn, new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChangeLogoSetActivity.this, AdvancedVersionActivity.class);
				AppInstallUtil.prepareUpgrade(ChangeLogoSetActivity.this);
				startActivity(intent);
				finish();
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	@Override
	public void finish() {
		// A result is set here only when a logout was recorded; otherwise the result is left as it
		// was before finishing.
		if (hasLogout) {
			Intent intent = new Intent();
			intent.putExtra("hasLogout", hasLogout);
			setResult(65284, intent);
		}
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Every returned result with data overwrites the flag, and a result without the extra
		// yields false, so a later result can clear an earlier true.
		if (data != null) {
			hasLogout = data.getBooleanExtra("hasLogout", false);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.change_logo_go_ahead_button:
			// The two checks are independent rather than else-if, so both dialogs can be shown one
			// after the other.
			if (AppInstallUtil.isExcmnInstalled(this) && AppInstallUtil.hasMultipleExApps(this)) {
				PremiumDialogs.showDeleteConfirmDialog(this);
			}
			if (!PremiumFeatures.isPremiumPurchased()) {
				showPremiumDialog();
			}


			break;
		case R.id.common_title_back_rl:
			// Back always reports the flag, even when false; finish() then sets the same result
			// again if it is true.
			Intent intent = new Intent();
			intent.putExtra("hasLogout", hasLogout);
			setResult(65284, intent);
			finish();
			break;
		default:
			break;
		}

	}

}
