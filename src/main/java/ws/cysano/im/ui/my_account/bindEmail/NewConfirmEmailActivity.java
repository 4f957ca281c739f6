/*
 * Screen shown while a master ("super") password setup waits for the user to confirm a linked
 * email. Each onResume reruns initData, which marks setup in progress and registers the result
 * receiver. It also starts SuperPasswordSetupPoller and registers a client callback. onPause
 * undoes all three. Confirm sends CheckSuperPasswordSetup; a CHECK broadcast with errCode 0 saves
 * the bound email and flags, stores an encrypted password hint and returns OK. Change or
 * title-back asks first, then sends CancelSetupSuperPassword. A CANCEL broadcast with errCode 0
 * returns to GuidePageLinkEmailActivity, which reopens the email editor. Resend calls
 * LinkEmailAccount again. The hardware back key is swallowed.
 */
package ws.cysano.im.ui.my_account.bindEmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto2.KeyManager;
import j.a.a.g.model.Country;
import user.profile.FileRecord;
import app.im.core.model.record.SetupSuperPasswordRecord;
import j.a.a.g.session.SuperPasswordSetupPoller;
import app.chat.secretary.SecretaryAlarms;
import app.ui.dialog.MessageDialog;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.my_account.EmailReceiveActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class NewConfirmEmailActivity extends BaseActivity implements
		View.OnClickListener {
	public IClientInstance clientInstance;
	public Button resendButton;
	public Button changeButton;
	public Button confirmButton;
	public TextView emailText;
	public String pinCode;
	public Country country;
	public Jucore jucore;
	public String email;
	public boolean isChecking = false;
	public LoadingDialog progressDialog = null;
	/**
	 * Set only when the user taps confirm. A failing CHECK broadcast shows the "not confirmed"
	 * dialog only while this is true, then clears it, so later failures not tied to a tap stay
	 * silent.
	 */
	public boolean waitingForResult = false;

	/**
	 * Passed to whichever client callback onResume registers.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	};

	/**
	 * The reply arrives as the CHECK broadcast handled by resultReceiver.
	 */
	public final void checkSuperPasswordSetup() {
		String dev = clientInstance.CopyDeviceID();
		long uid = clientInstance.GetUserID();
		String token = clientInstance.GetLoginToken();
		clientInstance.CheckSuperPasswordSetup(0, 6, token, dev, uid);
	}

	/**
	 * 取消设置主密码
	 */
	public final void cancelSuperPasswordSetupRequest() {
		String dev = clientInstance.CopyDeviceID();
		clientInstance.CancelSetupSuperPassword(0, 5, dev, 0);
	}

	// 获取基本的数据
	public final void initData() {
		progressDialog = new LoadingDialog(NewConfirmEmailActivity.this);
		email = SettingTable.getStringSetting(PreferenceStore.linkEmail,
				NewConfirmEmailActivity.this);
		emailText.setText(email);
		registerResultReceiver();
		pinCode = getIntent().getStringExtra("PinCode");

		// sendLinkEmail passes country.phoneCode through Integer.parseInt, so it must be a decimal
		// string.
		country = PhoneCallUtil.detectSimCountry(NewConfirmEmailActivity.this);
		jucore = Jucore.getInstance();
		clientInstance = jucore.getClientInstance();

		SettingTable.saveBooleanSetting(
				PreferenceStore.isSettingSuperPassword, true,
				NewConfirmEmailActivity.this);
		SettingTable
				.saveSetting(
						PreferenceStore.passwordOnSettingSuperPassword,
						UserSession.getInstance().getCurrentUser().localPath,
						NewConfirmEmailActivity.this);
	}

	public final void registerResultReceiver() {
		IntentFilter filter = new IntentFilter(
				"ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
		// 注册一个检查是否设置主密码的广播接收器
		filter.addAction("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
		// ContextCompat applies the not-exported flag in a way that works across API levels.
		// onPause unregisters this receiver.
		ContextCompat.registerReceiver(this, resultReceiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	public final void bindViews() {
		emailText = (TextView) findViewById(R.id.account_confirm_email_tv);
		resendButton = (Button) findViewById(R.id.account_confirm_email_resend_btn);
		changeButton = (Button) findViewById(R.id.my_login_account_change_btn);
		confirmButton = (Button) findViewById(R.id.account_confirm_email_btn);
		TextView rightTv = (TextView) findViewById(R.id.common_title_right_tv);
		rightTv.setText(R.string.camera_exit);
		findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
	}

	public final void sendLinkEmail() {
		String country_code = NewConfirmEmailActivity.this.getResources()
				.getConfiguration().locale.getCountry(); // 得到当前语言环境
		String newMail = emailText.getText().toString().trim().toLowerCase();
		int b_cn = 0;
		if (country_code.equalsIgnoreCase("CN")) {
			b_cn = 1;
		}
		clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(),
				CmdCookieAndTag.getIncCmdTag(), newMail, pinCode,
				Integer.parseInt(country.phoneCode), b_cn); // 中国为1，其他国家为0
	}

	// 此处的resultReceiver 是call cancel superPassword setup api 需要的
	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD"
					.equals(intent.getAction())) {
				// The spinner is dismissed before the error code is checked, so it also closes on
				// failure.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A broadcast without "errCode" reads as -1 and counts as a failure.
				final int error = intent.getIntExtra("errCode", -1);
				if (error == 0) {
					SettingTable.saveBooleanSetting(
							PreferenceStore.isSettingSuperPassword, false,
							NewConfirmEmailActivity.this);
					Intent linkEmailIntent = new Intent(NewConfirmEmailActivity.this,
							GuidePageLinkEmailActivity.class);
					linkEmailIntent.putExtra("fromConfirm", "fromConfirmChangeBtn");
					// CLEAR_TOP returns to the guide screen, removing the activities above it if
					// it is already on the stack. Its "fromConfirm" extra makes the guide open the
					// email editor in onStart.
					linkEmailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(linkEmailIntent);
					finish();
				}
			} else if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD"
					.equals(intent.getAction())) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				final int error = intent.getIntExtra("errCode", -1);
				if (error == 0) {
					// Success path: the user record's tag becomes "main" and is saved. The
					// password flag is set and the email stored as bound. The in-progress marker
					// and saved path are cleared. These values are exactly what
					// GuidePageLinkEmailActivity.checkBindState reads.
					SecretaryAlarms
							.scheduleMasterPasswordCompleted(NewConfirmEmailActivity.this);
					FileRecord record = UserSession.getInstance()
							.getCurrentUser();
					record.tag = "main";
					KexinUserTable.updateRecord(record, context);

					SettingTable.saveBooleanSetting(
							PreferenceStore.hasSuperPassword, true, context);// 主密码已设
					SettingTable.saveSetting(PreferenceStore.bindedEmail,
							email, context);// 存储邮箱
					// 重新设置主密码提示信息
					SettingTable.saveSetting(
							PreferenceStore.passwordOnSettingSuperPassword,
							null, context);
					// 设置主密码flag置为false
					SettingTable.saveBooleanSetting(
							PreferenceStore.isSettingSuperPassword, false,
							context);
					// The object stored under "setSuperPasswordCmd" must be a
					// SetupSuperPasswordRecord. Its doubleMd5Password is encrypted with the
					// current user's key, Base64-encoded, and saved as the record's hint.
					AesStringCodec ass = new AesStringCodec();
					byte[] key = new KeyManager()
							.getKeyByAuthority(UserSession.getInstance()
									.getCurrentUserId());
					String doubleMd5Superpassword = ((SetupSuperPasswordRecord) AccountHelper
							.readObject2(NewConfirmEmailActivity.this,
									"setSuperPasswordCmd")).doubleMd5Password;
					String originalMd5Superpassword = ass.encryptToBase64(
							doubleMd5Superpassword, key);
					KexinUserTable.setHintById(UserSession.getInstance()
							.getCurrentUser().recordId,
							NewConfirmEmailActivity.this,
							originalMd5Superpassword);
					NewConfirmEmailActivity.this.setResult(RESULT_OK);
					FileUtils.clearLocalFiles(NewConfirmEmailActivity.this);
					Toast.makeText(NewConfirmEmailActivity.this,
							R.string.Key_6782, Toast.LENGTH_SHORT).show();
					AnalyticsReporter.sendLogEvent(
							NewConfirmEmailActivity.this, "bind email",
							"绑定邮箱成功", null, 0L);
					finish();
				} else {
					// Any non-zero code after a tap shows dialog type 5.
					if (waitingForResult) {
						waitingForResult = false;
						showTipDialog(5);
					}
				}
			}
		}
	};

	/**
	 * Types 1 to 5 each build one dialog, and any other value shows nothing. Type 3 resends the
	 * link mail on Continue. Type 4 cancels the setup on confirm. Types 1, 2 and 5 only inform.
	 */
	public final void showTipDialog(int type) {
		MessageDialog dialog = new MessageDialog(this);
		switch (type) {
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
		case 3:
			dialog.setTitle(R.string.my_account_email_confirm_not_receive_title);
			String message = getString(R.string.my_account_email_confirm_not_receive_content1)
					+ "\n"
					+ getString(R.string.my_account_email_confirm_not_receive_content2);
			dialog.setMessageLeftAligned();
			dialog.setMessageText(message);
			dialog.setPositiveButton(R.string.setup_continue,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The spinner is shown before the request so it covers the wait for
							// the reply.
							progressDialog.show();
							sendLinkEmail();
						}

					});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
			break;
		case 4:
			dialog.setTitleText(getString(R.string.attention));
			dialog.setMessageText(getString(R.string.Key_5138_set_email_confirm_warning_1));
			dialog.setPositiveButton(R.string.more_activity_rate_ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The verified-number check runs at tap time, since the dialog may
							// stay open while that state changes.
							if (UserSession.getInstance().hasVerifiedNumber) {
									progressDialog.show();
									cancelSuperPasswordSetupRequest();
							} else {
								showTipDialog(2);
							}
						}
					});
			dialog.setNegativeButton(R.string.cancel, null);
			dialog.show();
			break;
		case 5:
			dialog.setTitleText(getString(R.string.Key_5130_set_email_confirm_title));
			dialog.setMessageText(getString(R.string.Key_5139_set_email_confirm_warning_content));
			dialog.setSingleButton(R.string.more_activity_rate_ok, null);
			dialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from EmailReceiveActivity. An OK result from it ends this screen
		// with OK too.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			NewConfirmEmailActivity.this.setResult(RESULT_OK);
			NewConfirmEmailActivity.this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.common_title_back_rl:
			// The title back area leads to the same cancel confirmation as the change button.
			showTipDialog(4);
			break;
		case R.id.account_confirm_email_not_receive_relativelayout:
			intent = new Intent();
			intent.setClass(this, EmailReceiveActivity.class);
			intent.putExtra("exit", true);
			NewConfirmEmailActivity.this
					.startActivityForResult(intent, 0);
			AnalyticsReporter.sendLogEvent(NewConfirmEmailActivity.this,
					"bind email", "没有收到link邮件按钮事件", null,
					0L);
			break;
		case R.id.common_title_right_tv_rl:
			AnalyticsReporter.sendLogEvent(NewConfirmEmailActivity.this,
					"bind email", "退出绑定邮箱", null,
					0L);
			// Exit returns OK without cancelling the setup. isSettingSuperPassword stays true, so
			// the guide screen can route the user back here later.
			NewConfirmEmailActivity.this.setResult(RESULT_OK);
			NewConfirmEmailActivity.this.finish();
			break;
		case R.id.my_login_account_change_btn:
			showTipDialog(4);
			AnalyticsReporter.sendLogEvent(NewConfirmEmailActivity.this,
					"bind email", "修改邮箱", null,
					0L);
			break;
		case R.id.account_confirm_email_resend_btn:
			if (UserSession.getInstance().hasVerifiedNumber) {
				showTipDialog(3);
			} else {
				showTipDialog(2);
			}
			break;
		case R.id.account_confirm_email_btn:
			if (UserSession.getInstance().hasVerifiedNumber) {
				progressDialog.show();
				// Set before the request is sent, so a failing reply is matched to this tap.
				waitingForResult = true;
				checkSuperPasswordSetup();
				AnalyticsReporter.sendLogEvent(NewConfirmEmailActivity.this,
						"bind email", "确认邮箱-点击ok", null,
						0L);
			} else {
				showTipDialog(2);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.super_password_account_confirm_email_new);
		setCommonTitle(getString(R.string.Key_5130_set_email_confirm_title));
		bindViews();
	}

	@Override
	public void onDestroy() {
		// Dismissing first keeps the dialog from outliving its window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back key, so the user must leave through the title
			// buttons or dialogs.
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Reverses the registrations made in onResume, in the same set.
		jucore.unRegistInstCallback();
		SuperPasswordSetupPoller.getInstance().stopTimer();
		unregisterReceiver(resultReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the dialog, email text, client instance and receiver on each resume, pairing
		// with the teardown in onPause.
		initData();
		SuperPasswordSetupPoller.getInstance().startTimer();
		// The vault package uses its own callback class. Either way the same handler is attached
		// before registration.
		if (AppInstallUtil.isVaultPackage(this)) {
			MyVaultClientInstCallback vaultCallback = new MyVaultClientInstCallback(
					this);
			vaultCallback.registHandler(handler);
			jucore.registInstCallback(vaultCallback);
		} else {
			MyClientInstCallback myClientCallback = new MyClientInstCallback(
					this);
			myClientCallback.registHandler(handler);
			jucore.registInstCallback(myClientCallback);
		}
	}
}
