/*
 * Presents an upgrade offer whose text, button backgrounds and analytics event depend on an
 * "enterance" extra in the launching intent. onCreate inflates the layout, binds the views, then
 * fills them; the setup button opens the formal-version upgrade screen and the ignore button
 * simply closes this one. Every click passes through a shared debounce check first.
 */
package ws.cysano.im.ui.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;

public class DownloadCMActivity extends Activity implements View.OnClickListener {
	public TextView introTextView;
	public Button setupButton;
	public Button ignoreButton;
	public ImageView titleImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_cm);
		// Views must be bound before showUpgradeInfo, which sets text and backgrounds on them.
		bindViews();
		showUpgradeInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Picks the introduction text and button images depending on the entrance the user came from
	public final void showUpgradeInfo() {
		Intent intent = getIntent();
		if (intent != null) {
			String enterance = intent.getStringExtra("enterance");
			String introduction = "";
			// The "momo" check guards against an empty value first, while the "jiayuan" check
			// calls equalsIgnoreCase on the constant, so a null extra still works there.
			if (!TextUtil.isEmpty(enterance) && enterance.equalsIgnoreCase("momo")) {
				introduction = getString(R.string.upgrade_cysano_introduction, getString(R.string.upgrade_name_momo))
				        + "\n\n" + getString(R.string.upgrade_momo_introduction);
				setupButton.setBackgroundResource(R.drawable.momo_setup_btn);
				ignoreButton.setBackgroundResource(R.drawable.momo_jiayuan_ignore_btn);
				AnalyticsReporter.trackFirstInstall(this, "momo_upgrade_ga", "Vault Upgrade", "momo_upgrade", null);
			} else if ("jiayuan".equalsIgnoreCase(enterance)) {
				introduction = getString(R.string.upgrade_cysano_introduction, getString(R.string.upgrade_name_jiayuan))
				        + "\n\n" + getString(R.string.upgrade_jiayuan_introduction);
				setupButton.setBackgroundResource(R.drawable.jiayuan_setup_btn);
				ignoreButton.setBackgroundResource(R.drawable.momo_jiayuan_ignore_btn);

				AnalyticsReporter.trackFirstInstall(this, "jiayuan_upgrade_ga", "Vault Upgrade", "jiayuan_upgrade",
				        null);
			} else {
				introduction = getString(R.string.upgrade_cysano_introduction, getString(R.string.upgrade_name_baihe))
				        + "\n\n" + getString(R.string.upgrade_jiayuan_introduction);
				setupButton.setBackgroundResource(R.drawable.baihe_setup_btn);
				ignoreButton.setBackgroundResource(R.drawable.baihe_ignore_btn);
				AnalyticsReporter.trackFirstInstall(this, "baihe_upgrade_ga", "Vault Upgrade", "baihe_upgrade", null);
			}
			// With no launching intent, nothing is set and the layout's own texts remain.
			introTextView.setText(introduction);
		}
	}

	public final void bindViews() {
		titleImage = (ImageView) findViewById(R.id.download_cm_title_imageview);
		introTextView = (TextView) findViewById(R.id.download_cm_introduce_textview);
		setupButton = (Button) findViewById(R.id.download_cm_setup_btn);
		ignoreButton = (Button) findViewById(R.id.download_cm_ignore_btn);
	}

	public final void openUpgradeActivity() {
		Intent intent = new Intent();
		Logger.logInfo("DownloadCMActivity", "start UpgradeFormalVersionActivity");
		// add for activity stack clear
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, UpgradeFormalVersionActivity.class);
		startActivity(intent);
		// This screen finishes after launching the upgrade screen, so going back does not return
		// to it.
		finish();
	}

	@Override
	public void onClick(View v) {
		// The debounce runs before the id is checked, so a rapid second tap on either button is
		// ignored.
		if (ClickDebounce.isFastDoubleClick()) {
			return;
		}
		int id = v.getId();
		switch (id) {
		case R.id.download_cm_setup_btn:
			openUpgradeActivity();
			break;
		case R.id.download_cm_ignore_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
