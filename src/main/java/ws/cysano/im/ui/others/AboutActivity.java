/*
 * Shows the about screen: an underlined web link, a version line, and, for certain package
 * variants, a text name in place of the name image. onCreate builds the views first, and then
 * showAd reveals the ad block only for one source channel, since it relies on adLayout found in
 * initViews. onClick handles the title back button and opens the web page in an external viewer.
 */
package ws.cysano.im.ui.others;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.session.UserSession;
import app.notification.push.AddressFormatter;
import app.util.AppInstallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.login_registe.AdActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * 关于界面
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	public TextView webAddressView, versionView;
	public ImageView nameImage;
	public TextView nameText;
	public RelativeLayout adLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		setCommonTitle(getString(R.string.settings_about_title));
		initViews();
		showAd();
	}

	public final void initViews() {
		webAddressView = (TextView) findViewById(R.id.about_web_address_textview);
		webAddressView.setOnClickListener(this);
		// setFlags replaces all paint flags with just the underline flag, so anti-aliasing is
		// switched back on in the next line.
		webAddressView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		webAddressView.getPaint().setAntiAlias(true);
		nameImage = (ImageView) findViewById(R.id.about_name_imageview);
		nameText = (TextView) findViewById(R.id.about_name_textview);
		// For any of these four package checks, the image name is hidden (INVISIBLE keeps its
		// layout space) and the text name is shown.
		if (AppInstallUtil.isVaultPackage(this) || AppInstallUtil.isSentryPackage(this)
				|| AppInstallUtil.isUnbrandedPackage(this) || AppInstallUtil.isSelfPackage(this)) {
			nameImage.setVisibility(View.INVISIBLE);
			nameText.setVisibility(View.VISIBLE);
		}
		versionView = (TextView) findViewById(R.id.about_version_textview);
		String address = AddressFormatter.format(this);
		// The version text is the formatter's string, a dot, then UserSession.defaultCode.
		versionView.setText(address + "." + UserSession.defaultCode);
		adLayout = (RelativeLayout) findViewById(R.id.ad_relativelayout);

		// Unbranded packages also remove the web link entirely.
		if (AppInstallUtil.isUnbrandedPackage(this)) {
			webAddressView.setVisibility(View.GONE);
		}
	}

	public final void showAd() {
		// Calls equals on channel91, so a null defaultSource gives false and the ad block stays
		// hidden.
		if (AdActivity.channel91.equals(AdActivity.defaultSource)) {
			adLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.about_web_address_textview:
			// ACTION_VIEW with an https Uri lets the system choose an app that can open the page.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.product-home.example"));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
