/*
 * Help screen with two tabs, SMS and call, that share one header layout whose background and text
 * colours mark the active tab. isSmsSelected tracks the current tab, so tapping the tab already
 * shown does not redraw it. The SMS tab shows first. A red dot on the call tab reflects a stored
 * unread flag, which a tap on that tab clears.
 */
package ws.cysano.im.ui.telvivex;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.view.BaseActivity;

public class TelviVexHelpActivity extends BaseActivity implements
		View.OnClickListener {

	public LinearLayout helpTxtLayout;
	public LinearLayout smsHelpLayout;
	public LinearLayout callHelpLayout;
	public TextView smsButton;
	public TextView callButton;
	public ImageView unreadRedPoint;
	public boolean isSmsSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.private_number_help_layout);
		setCommonTitle(getString(R.string.Key_6652_private_number_help));

		initViews();
		bindClickListeners();

        isSmsSelected = true;
        showTab(true);
	}

	public final void initViews() {
		helpTxtLayout = (LinearLayout) findViewById(R.id.private_number_help_txt_layout);
		smsHelpLayout = (LinearLayout) findViewById(R.id.private_number_sms_help);
		callHelpLayout = (LinearLayout) findViewById(R.id.private_number_call_help);
		smsButton = (TextView) findViewById(R.id.private_number_help_sms_btn);
		callButton = (TextView) findViewById(R.id.private_number_help_call_btn);

		unreadRedPoint = (ImageView) findViewById(R.id.unread_call_red_point);
		// The red dot mirrors the stored unread-call flag as it is when the screen opens.
		boolean unreadCall = PreferenceStore.getBoolean2(
				PreferenceStore.telviVexHelpUnreadCall,
				TelviVexHelpActivity.this);

		if (unreadCall) {
			unreadRedPoint.setVisibility(View.VISIBLE);
		} else {
			unreadRedPoint.setVisibility(View.GONE);
		}
	}

	public final void bindClickListeners() {
		smsButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
	}

	/**
	 * smsSelected: true: sms tab is selected; false: call tab is selected
	 */
	public final void showTab(boolean smsSelected) {
		if (smsSelected) {
			smsHelpLayout.setVisibility(View.VISIBLE);
			callHelpLayout.setVisibility(View.GONE);
			helpTxtLayout.setBackgroundResource(R.drawable.private_number_help_sms_btn);
			smsButton.setTextColor(getResources().getColor(R.color.white));
			callButton.setTextColor(getResources().getColor(R.color.text_light_blue));
		} else {
			smsHelpLayout.setVisibility(View.GONE);
			callHelpLayout.setVisibility(View.VISIBLE);
			helpTxtLayout.setBackgroundResource(R.drawable.private_number_help_call_btn);
			smsButton.setTextColor(getResources().getColor(R.color.text_light_blue));
			callButton.setTextColor(getResources().getColor(R.color.white));
		}
	}

    @Override public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			finish();
			break;
		case R.id.private_number_help_sms_btn:
			if (!isSmsSelected) {
				isSmsSelected = true;
				showTab(true);
			}
			break;
		case R.id.private_number_help_call_btn:
			// Runs on every call-tab tap, even when that tab is already shown. It writes false
			// only while the stored flag is still set, then hides the dot.
			boolean unreadCall = PreferenceStore.getBoolean2(
					PreferenceStore.telviVexHelpUnreadCall,
					TelviVexHelpActivity.this);
			if (unreadCall) {
				PreferenceStore.putBoolean2(
						PreferenceStore.telviVexHelpUnreadCall, false,
						TelviVexHelpActivity.this);
				unreadRedPoint.setVisibility(View.GONE);
			}

			// Redraws only when switching away from the SMS tab.
			if (isSmsSelected) {
				isSmsSelected = false;
				showTab(false);
			}
			break;

		default:
			break;
		}
	}


}
