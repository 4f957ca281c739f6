/*
 * Lets a user link an email address to their account: the entered address is checked against a
 * pattern, a PIN is generated, and a link request goes to the client instance. Its answer arrives
 * later as message 29 on messageHandler, through a callback registered in onResume. On success the
 * PIN's MD5 and the email are saved, a confirmation poller starts, and ConfirmEmailActivity opens
 * with the PIN; an OK result from it closes this screen. A shared CountdownTimer posts to the same
 * handler and hides the confirm button while seconds remain. The callback and the timer handler
 * are attached in onResume and detached in onPause.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import j.a.a.g.model.Country;
import j.a.a.g.session.EmailConfirmPoller;
import j.a.a.g.session.CountdownTimer;
import j.a.a.g.session.PinGenerator;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import app.util.AppUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.ToastUtils;
import app.util.PhoneCallUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.view.BaseActivity;

public class SetupAccountActivity extends BaseActivity implements
		View.OnClickListener {
	public EditText emailEdit;
	public LoadingDialog progressDialog = null;
	public TextView timeText;
	public RelativeLayout timeLayout;
	public Button confirmButton;
	public Jucore core;
	public IClientInstance clientInstance;
	public CountdownTimer countdownManager;
	public String pinCode;
	public Country userInfo;

	/**
	 * Receives both server replies and countdown events, so all view updates for them run on the
	 * main thread, where this handler is constructed.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 29:
				// result of linking the email account
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				int ret = msg.arg1;
				// pinCode still holds the value generated in onClick, so the stored MD5 matches
				// the PIN that was sent with the request.
				if (ret == 0) {
					String pin = Jucore.getInstance().getCrypto().MD5String(pinCode);
					SettingTable.saveSetting(PreferenceStore.passwordAtMd5, pin, SetupAccountActivity.this);

					String email = emailEdit.getText().toString().trim();
					SettingTable.saveSetting(PreferenceStore.linkEmail, email, SetupAccountActivity.this);

					// Marks confirmation as pending and starts the poller before the PIN is handed
					// to the confirmation screen; request code 5 is matched in onActivityResult.
					SettingTable.saveBooleanSetting(PreferenceStore.emailConfirmPending, true, SetupAccountActivity.this);
					EmailConfirmPoller.getInstance().startTimer();
					Intent verifyIntent = new Intent();
					verifyIntent.putExtra("PinCode", pinCode);
					verifyIntent.setClass(SetupAccountActivity.this,
							ConfirmEmailActivity.class);
					startActivityForResult(verifyIntent, 5);
				} else if (ret == -2) {
					showTipDialog(2);
				} else if (ret == 80301) {// email is already in use
					showTipDialog(1);
				} else if (ret == 60108) {
					// Shows the same toast as an address rejected in onClick; any other code only
					// dismisses the progress dialog.
					ToastUtils.showToastResId(SetupAccountActivity.this, R.string.my_account_login_email_tip);
				}
				break;
			case 30:
				finish();
				break;
			case CountdownTimer.COUNTDOWN_EVENT:
				// countdown tick
				int countNum = msg.arg1;
				// arg1 carries the seconds remaining.
				timeText.setText(String.valueOf(countNum));
				break;
			case CountdownTimer.COUNTDOWM_TIMEOUT:
				// countdown finished
				confirmButton.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_login_account);
		setCommonTitle(getString(R.string.my_account_setlogin));
		initViews();
		initData();
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		countdownManager = CountdownTimer.getInstance();
		countdownManager.setHandler(messageHandler);
		// Countdown state lives in the singleton, so it survives leaving this screen: with 42
		// seconds left the button stays hidden and 42 is shown, while 0 shows the button.
		int numberSeconds = countdownManager.getSecondsLeft();
		if (numberSeconds > 0) {
			confirmButton.setVisibility(View.GONE);
			timeLayout.setVisibility(View.VISIBLE);
			timeText.setText(String.valueOf(numberSeconds));
		} else {
			confirmButton.setVisibility(View.VISIBLE);
			timeLayout.setVisibility(View.GONE);
		}
		// Vault builds use their own callback type; either way messageHandler receives the
		// replies. core is non-null here because initData ran in onCreate.
		if (AppUtil.isVaultPackage(this)) {
			MyVaultClientInstCallback vaultCallback = new MyVaultClientInstCallback(
					this);
			vaultCallback.registHandler(messageHandler);
			core.registInstCallback(vaultCallback);
		} else {
			MyClientInstCallback callback = new MyClientInstCallback(this);
			callback.registHandler(messageHandler);
			core.registInstCallback(callback);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches both sources so nothing posts to this paused activity; onResume reattaches
		// them.
		countdownManager.setHandler(null);
		core.unRegistInstCallback();
	}

	public final void initViews() {
		emailEdit = (EditText) findViewById(R.id.set_login_account_email);
		timeLayout = (RelativeLayout) findViewById(R.id.set_login_account_time_rl);
		confirmButton = (Button) findViewById(R.id.set_login_account_confirm_btn);
		timeText = (TextView) findViewById(R.id.set_login_accout_time_tv);
	}

	public final void initData() {
		core = Jucore.getInstance();
		clientInstance = core.getClientInstance();

		progressDialog = new LoadingDialog(this);
		userInfo = PhoneCallUtil.detectSimCountry(this);
		// This flag is set to true each time the screen is created.
		SettingTable.saveBooleanSetting(PreferenceStore.clickInAccountView, true, this);
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.common_title_back_rl) {
			FileUtils.hideSoftKeyboard(this);
			finish();
		} else if (vId == R.id.set_login_account_confirm_btn) {
			String email = emailEdit.getText().toString().trim();
			if (!isValidEmail(email)) {
				ToastUtils.showToastResId(this, R.string.my_account_login_email_tip);
				return;
			}
			// Without a verified number no request is sent, and the same dialog as a -2 reply
			// appears.
			if (UserSession.getInstance().hasVerifiedNumber) {
				progressDialog.show();
				// The PIN must be set before sendLinkEmail reads it.
				pinCode = new PinGenerator().generatePin();
				sendLinkEmail();
			} else {
				showTipDialog(2);
			}
		}
	}

	public final boolean isValidEmail(String email) {
		String regex = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	public final void sendLinkEmail() {
		// Validation accepts upper case, but the address is sent in lower case.
		String email = emailEdit.getText().toString().trim().toLowerCase();
		Locale locale = getResources().getConfiguration().locale;
		String vCountry = locale.getCountry();
		// A locale country of "cn" or "CN" gives 1; any other country, or an empty one, gives 0.
		int isChina = 0;
		if (vCountry.equalsIgnoreCase("CN")) {
			isChina = 1;
		} else {
			isChina = 0;
		}
		// Integer.parseInt throws NumberFormatException if the phone code is not numeric.
		clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), email, pinCode,
				Integer.parseInt(userInfo.phoneCode), isChina);
	}

	public final void showTipDialog(int tipId) {
		// Skips showing a dialog on an activity that is finishing. An unknown tipId builds a
		// dialog but never shows it.
		if (isFinishing()) {
			return;
		}
		MessageDialog dialog = new MessageDialog(this);
		switch (tipId) {
		case 1:
			dialog.setTitle(R.string.info);
			dialog.setMessage(R.string.my_account_login_duplicate_email);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
			break;
		case 2:
			dialog.setTitle(R.string.my_account_login_connection_out);
			dialog.setMessage(R.string.my_account_login_connection_check);
			dialog.setSingleButton(R.string.ok, null);
			dialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, including leaving with back, clears the field so a new address
		// can be entered.
		if (requestCode == 5) {
			if (resultCode == RESULT_OK) {
				finish();
			} else {
				emailEdit.setText("");
			}
		}
	}

}
