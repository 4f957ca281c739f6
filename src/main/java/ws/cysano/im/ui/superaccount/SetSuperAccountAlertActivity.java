/*
 * Shows a reminder screen about setting up a master password, counting each display in stored
 * settings and tailoring its texts to whether one already exists. onCreate builds the views and
 * then calls refreshContent, which relies on the view fields that initViews fills. The main button
 * opens the account screen with a session flag set, and the later button shows a warning dialog
 * before returning to the main screen.
 */
package ws.cysano.im.ui.superaccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.ClickDebounce;
import app.util.SoftInputUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.my_account.MyAccountActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SetSuperAccountAlertActivity extends BaseActivity implements
		View.OnClickListener {
	public static String activityName = "SetSuperAccountAlertActivity";

	public Button laterButton;
	public int showCount = 0;
	public TextView titleView;
	public TextView tipView;

	// Counts how often this alert was shown and switches the texts depending on whether a master password exists
	public final void refreshContent() {
		// The count is read, incremented and written back on every display, so it also grows
		// across separate launches of this screen.
		showCount = SettingTable.getIntSetting(PreferenceStore.setSuperAccountAlertCount, this);
		showCount = showCount + 1;
		SettingTable.saveIntSetting(PreferenceStore.setSuperAccountAlertCount, showCount, this);
		int totalSetSuperPasswordAlertCount = SettingTable.getIntSetting(
				PreferenceStore.totalSetSuperPasswordAlertCount, this);
		// The button text changes only on an exact match: with a stored count of 2 and a total of
		// 3, this display makes it 3 and shows the never-remind text, while a count of 4 would
		// keep the default text.
		if (showCount == totalSetSuperPasswordAlertCount) {
			laterButton.setText(getString(R.string.Key_5289_never_remind));
		}
		
		if(SuperPasswordHelper.hasSuperPassword()){
			titleView.setText(getResources().getText(R.string.rewrite_Key_5108_master_password));
			tipView.setText(getString(R.string.rewrite_Key_5299_if_not_setup_master));
		}else{
			titleView.setText(getResources().getText(R.string.Key_5108_master_password));
			tipView.setText(getString(R.string.Key_5299_if_not_setup_master));
		}
	}

	public final void initViews() {
		laterButton = (Button) findViewById(R.id.set_super_account_later_btn);
		titleView = (TextView) findViewById(R.id.common_title_tv);
		tipView = (TextView) findViewById(R.id.set_super_password_tip_why_first);
		// The back area is hidden here, so the back branch in onClick runs only if something makes
		// that view visible again.
		findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the account screen launch in onClick, and only a successful
		// result closes this alert.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.set_super_account_alert_btn: {
			if (ClickDebounce.isFastDoubleClick()) {
				return;
			}
			intent = new Intent(this, MyAccountActivity.class);
			intent.putExtra("from", activityName);
			// The flag is set on the shared session before the launch so the account screen can
			// tell it was opened from this alert.
			UserSession.getInstance().fromSuperAccountAlert = true;
			startActivityForResult(intent, 1);
			finish();
			break;
		}
		case R.id.set_super_account_later_btn: {
			if (ClickDebounce.isFastDoubleClick()) {
				return;
			}

			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle(R.string.info);
			dialog.setMessageText(getString(R.string.Key_5187_intro_master_password_warning));
			// Navigation to the main screen happens only after the user confirms the warning, not
			// when the later button is pressed.
			dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SetSuperAccountAlertActivity.this,MainActivity.class);
					startActivity(intent);
					finish();
				}
			});
			dialog.show();

			break;
		}
		case R.id.common_title_back_rl: {
			SoftInputUtil.hideKeyboard(this);
			intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is not initialized, the method returns before any layout or views exist, so
		// the view fields stay null.
		if (!super.isAppInitialized()) {
			return;
		}
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_super_account_alert);
		initViews();
		refreshContent();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
