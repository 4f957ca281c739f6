/*
 * Guide screen that leads the user into linking an email to the account. On creation it either
 * shows a close button, when started with the "3DaysOr7Days" extra, or reads stored settings to
 * decide whether to jump straight to NewConfirmEmailActivity or close because an email is already
 * bound. The link button, or an intent carrying "fromConfirm", opens NewSetupEmailActivity with
 * request code 5. An OK result from that screen is passed on as this screen's result. A
 * non-exported broadcast with the close action also finishes it.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageLinkEmailActivity extends BaseActivity implements
		View.OnClickListener {
	public RelativeLayout rightTitleLayout;
	public RelativeLayout backLayout;
	public TextView rightTitleText;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so another screen can close this one
	 * by broadcasting the action at any time while it exists.
	 */
	public BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("action_new_link_email_activity_close_btn"
					.equals(intent.getAction())) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.guide_page_link_email);
		setCommonTitle(getString(R.string.Key_6781));
		bindViews();
		// Runs after bindViews because checkBindState toggles the title layouts that bindViews
		// looks up.
		checkBindState();
		registerCloseReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerCloseReceiver in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(closeReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// 跳转过来时,弹出信息编辑框
		if (getIntent().hasExtra("fromConfirm")) {
			Intent intent = new Intent(GuidePageLinkEmailActivity.this,
					NewSetupEmailActivity.class);
			intent.putExtra("fromConfirm", "fromConfirmChangeBtn");
			getIntent().removeExtra("fromConfirm");
			startActivityForResult(intent, 5);
		}
	}

	/**
	 * With no "3DaysOr7Days" extra, the first branch catches a setup that is still in progress:
	 * role 0, a super password, a pending linkEmail and no bindedEmail yet. It queries the bound
	 * email and hands over to the confirm screen. The second branch closes the guide when role 0
	 * already has a password and a bound email.
	 */
	public final void checkBindState() {
		if (getIntent().hasExtra("3DaysOr7Days")) {
			rightTitleLayout.setVisibility(View.VISIBLE);
			backLayout.setVisibility(View.GONE);
		} else {
			UserSession session = UserSession.getInstance();
			boolean isSettingSuperPassword = SettingTable.getBooleanSetting(
					PreferenceStore.isSettingSuperPassword,
					GuidePageLinkEmailActivity.this);
			int userRole = session.resolveUserRole(session.getCurrentUser(),
					GuidePageLinkEmailActivity.this);
			boolean hasSuperPassword = SettingTable.getBooleanSetting(
					PreferenceStore.hasSuperPassword,
					GuidePageLinkEmailActivity.this);
			String linkEmail = SettingTable.getStringSetting(
					PreferenceStore.linkEmail, GuidePageLinkEmailActivity.this);
			String bindedEmail = SettingTable.getStringSetting(
					PreferenceStore.bindedEmail,
					GuidePageLinkEmailActivity.this);
			if (isSettingSuperPassword && hasSuperPassword
					&& userRole == 0
					&& TextUtil.isEmpty(bindedEmail)
					&& !TextUtil.isEmpty(linkEmail)) {
				Jucore.getInstance().getClientInstance()
						.QueryBindedEmail(0L, 0);
				Intent intent = new Intent(GuidePageLinkEmailActivity.this,
						NewConfirmEmailActivity.class);
				startActivity(intent);
				finish();
			}
			if (hasSuperPassword && userRole == 0
					&& !TextUtil.isEmpty(bindedEmail)) {
				finish();
			}
		}
	}

	public final void bindViews() {
		rightTitleText = (TextView) findViewById(R.id.common_title_right_tv);
		rightTitleText.setText(R.string.close);
		rightTitleLayout = (RelativeLayout) findViewById(R.id.common_title_right_tv_rl);
		backLayout = (RelativeLayout) findViewById(R.id.common_title_back_rl);
	}

	public final void registerCloseReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				"action_new_link_email_activity_close_btn");
		// From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED so only
		// broadcasts from this app reach it; older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(closeReceiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, intentFilter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the setup editor (request code 5) closes the guide. Cancelled or
		// other results leave the user here.
		if (requestCode == 5 && resultCode == RESULT_OK) {
			GuidePageLinkEmailActivity.this.setResult(RESULT_OK);
			GuidePageLinkEmailActivity.this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		// The back area and the close text both just finish. Only one of them is visible,
		// depending on checkBindState.
		switch (v.getId()) {
		case R.id.common_title_back_rl:
		case R.id.common_title_right_tv_rl:
			finish();
			break;
		case R.id.link_email_button:
			Intent intent = new Intent(this, NewSetupEmailActivity.class);
			startActivityForResult(intent, 5);
			break;
		}
	}
}
