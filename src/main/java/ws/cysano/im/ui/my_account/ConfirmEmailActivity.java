/*
 * Drives the step of super password setup where the user must confirm a link email. Each onResume
 * runs initData, which registers resultReceiver and marks setup as in progress, then starts the
 * setup poller and registers a client callback; onPause removes the callback, the poller and the
 * receiver. Buttons lead through showStatusDialog to resending the link email, cancelling setup,
 * or asking the server whether setup is confirmed. Outcomes arrive as CANCEL or CHECK broadcasts,
 * and a successful CHECK stores the finished state, opens the success screen and returns
 * RESULT_OK.
 */
package ws.cysano.im.ui.my_account;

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

import androidx.core.content.ContextCompat;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import j.a.a.g.model.Country;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto2.KeyManager;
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
import ws.cysano.im.ui.view.BaseActivity;

public class ConfirmEmailActivity extends BaseActivity implements View.OnClickListener {
    public TextView emailTextView;
    public Button resendButton;
    public Button changeEmailButton;
    public Button confirmButton;


    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Raw linkEmail setting loaded in initData; the CHECK success branch stores this value as the
     * bound email, not the trimmed and lowercased copy that sendLinkEmail sends.
     */
    public String email;
    public boolean isLinking = false;
    /**
     * Created once in initData and reused across resumes; it is shown before each server request
     * and dismissed when a CANCEL or CHECK broadcast arrives, or in onDestroy.
     */
    public LoadingDialog progressDialog = null;
    public String pinCode;
    /**
     * Country detected from the SIM; sendLinkEmail parses its phoneCode to an int.
     */
    public Country accountInfo;
    /**
     * Set only when the user taps confirm, so a failed CHECK broadcast shows the not-confirmed
     * warning once for that tap and is otherwise ignored.
     */
    public boolean checkPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.super_password_account_confirm_email);
        setCommonTitle(getString(R.string.Key_5130_set_email_confirm_title));

        // Only the views are bound here; data setup waits for onResume, which runs initData every
        // time the screen comes back.
        findViews();
    }

    public final void initData() {
        // The null check keeps a single dialog across repeated onResume calls.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        email = SettingTable.getStringSetting(PreferenceStore.linkEmail, this);
        emailTextView.setText(email);

        // 注册接收服务发送过来的广播
        registerResultReceiver();

        // Null when the starting intent has no PinCode extra; it is passed as it is to
        // LinkEmailAccount.
        pinCode = getIntent().getStringExtra("PinCode");
        // 获取国家信息
        accountInfo = PhoneCallUtil.detectSimCountry(this);

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // 记录正在设置超级密码的开关状态
        SettingTable.saveBooleanSetting(PreferenceStore.isSettingSuperPassword, true, this);
        // Stores the current user's localPath under passwordOnSettingSuperPassword; the CHECK
        // success branch sets it back to null.
        SettingTable.saveSetting(PreferenceStore.passwordOnSettingSuperPassword, UserSession.getInstance().getCurrentUser().localPath, this);

    }

    /**
     * 注册广播接收者
     */
    public final void registerResultReceiver() {
        // Both actions must match the strings compared in resultReceiver.onReceive, or the
        // broadcasts are never handled.
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
        // NOT_EXPORTED keeps other apps from delivering these actions, below API 33 too.
        ContextCompat.registerReceiver(this, resultReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public final void findViews() {
        emailTextView = (TextView) findViewById(R.id.account_confirm_email_tv);
        resendButton = (Button) findViewById(R.id.account_confirm_email_resend_btn);
        changeEmailButton = (Button) findViewById(R.id.my_login_account_change_btn);
        confirmButton = (Button) findViewById(R.id.account_confirm_email_btn);
    }

    public final void sendLinkEmail() {
        // Uses the device locale's region, not the SIM country: "CN" in any case sends 1 as the
        // last argument, anything else sends 0.
        String areaString = this.getResources().getConfiguration().locale.getCountry();
        // This local variable shadows the email field; surrounding spaces and capital letters are
        // removed before the address is sent.
        String email = emailTextView.getText().toString().trim().toLowerCase();
        boolean isChinaArea = areaString.equalsIgnoreCase("CN");
        // phoneCode must parse as an integer (for example "44" becomes 44), otherwise parseInt
        // throws NumberFormatException; accountInfo must already be set by initData.
        clientInstance.LinkEmailAccount(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), email, pinCode, Integer.parseInt(accountInfo.phoneCode), isChinaArea ? 1 : 0);
    }

    /**
     * Called while the spinner is showing; the CANCEL branch of resultReceiver dismisses it and,
     * on errCode 0, finishes with result code 3.
     */
    public final void cancelSuperPasswordSetup() {
        String deviceID = clientInstance.CopyDeviceID();
        clientInstance.CancelSetupSuperPassword(0L, 5, deviceID, 0L);
    }

    /**
     * Codes: 1 duplicate email, 2 connection problem, 3 resend prompt, 4 cancel-setup prompt, 5
     * email not yet confirmed; any other value builds a dialog but never shows it.
     */
    public final void showStatusDialog(int status) {
        MessageDialog dialog = new MessageDialog(this);
        if (status == 1) {
            dialog.setTitle(R.string.info);
            dialog.setMessage(R.string.my_account_login_duplicate_email);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
        } else if (status == 2) {
            dialog.setTitle(R.string.my_account_login_connection_out);
            dialog.setMessage(R.string.my_account_login_connection_check);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
        } else if ((status == 3)) {
            dialog.setTitle(R.string.my_account_email_confirm_not_receive_title);
            String confirmText = this.getString(R.string.my_account_email_confirm_not_receive_content1) + "\n" +
                    this.getString(R.string.my_account_email_confirm_not_receive_content2);
            dialog.setMessageLeftAligned();
            dialog.setMessageText(confirmText);
            dialog.setPositiveButton(R.string.setup_continue, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Continue shows the spinner and resends the link email with the stored
                    // PinCode and country code.
                    progressDialog.show();
                    sendLinkEmail();
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        } else if ((status == 4)) {
            dialog.setTitleText(this.getString(R.string.info));
            dialog.setMessageText(this.getString(R.string.Key_5138_set_email_confirm_warning_1));
            dialog.setPositiveButton(R.string.more_activity_rate_ok, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancelling needs a verified number; without one, the connection dialog (2)
                    // is shown and no request is sent.
                    if (UserSession.getInstance().hasVerifiedNumber) {
                        progressDialog.show();
                        cancelSuperPasswordSetup();
                    } else {
                        showStatusDialog(2);
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();

        } else if ((status == 5)) {
            dialog.setTitleText(this.getString(R.string.Key_5130_set_email_confirm_title));
            dialog.setMessageText(this.getString(R.string.Key_5139_set_email_confirm_warning_content));
            dialog.setSingleButton(R.string.more_activity_rate_ok, null);
            dialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the EmailReceiveActivity started from onClick; only RESULT_OK is passed
        // back to the caller and closes this screen, and any other result leaves it open.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                this.setResult(RESULT_OK);
                finish();
            }
        }
    }

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    public final void requestSuperPasswordCheck() {
        String deviceID = clientInstance.CopyDeviceID();
        long userId = clientInstance.GetUserID();
        // The login token is passed as the aesKey argument of the check request, together with the
        // device ID and the user ID.
        String aesKey = clientInstance.GetLoginToken();
        clientInstance.CheckSuperPasswordSetup(0L, 6, aesKey, deviceID, userId);
    }


    @Override
    public void onClick(View v) {
        // The back arrow and the change-email button both lead to the cancel prompt (4); the
        // network actions fall back to the connection dialog (2) when there is no verified number.
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                showStatusDialog(4);
                break;
            case R.id.account_confirm_email_resend_btn://重新发送确认邮件
                if (UserSession.getInstance().hasVerifiedNumber) {
                    showStatusDialog(3);
                    return;
                } else {
                    showStatusDialog(2);
                }
                break;
            case R.id.my_login_account_change_btn://修改邮件
                showStatusDialog(4);
                break;
            case R.id.account_confirm_email_btn://邮件确认
                if (UserSession.getInstance().hasVerifiedNumber) {

                    progressDialog.show();
                    // Set before the request so that a failure broadcast for this tap shows the
                    // warning; the first failure clears it again.
                    checkPending = true;
                    requestSuperPasswordCheck();
                } else {
                    showStatusDialog(2);
                }
                break;
            case R.id.account_confirm_email_not_receive_relativelayout:
                Intent intent = new Intent();
                intent.setClass(this, EmailReceiveActivity.class);
                // Request code 0 is the one matched in onActivityResult.
                this.startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(action)) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // A missing errCode reads as -1 and counts as failure: the spinner closes but the
                // screen stays open.
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // Finishes with result code 3 and clears the in-progress flag that initData
                    // set.
                    ConfirmEmailActivity.this.setResult(3);
                    SettingTable.saveBooleanSetting(PreferenceStore.isSettingSuperPassword, false, ConfirmEmailActivity.this);
                    finish();
                }
            } else if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(action)) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // Success runs in this order: schedule the completion alarm, tag the user
                    // record "main" and save it, then update the setup flags and store the bound
                    // email.
                    SecretaryAlarms.scheduleMasterPasswordCompleted(ConfirmEmailActivity.this);

                    FileRecord frecord = UserSession.getInstance().getCurrentUser();
                    frecord.tag = "main";

                    KexinUserTable.updateRecord(frecord, context);

                    // 记录已经设置过超级密码的开关状态
                    SettingTable.saveBooleanSetting(PreferenceStore.hasSuperPassword, true, context);
                    // 保存绑定邮箱
                    SettingTable.saveSetting(PreferenceStore.bindedEmail, email, context);
                    // 清除正在设置超级密码的记录和状态
                    SettingTable.saveSetting(PreferenceStore.passwordOnSettingSuperPassword, null, context);
                    SettingTable.saveBooleanSetting(PreferenceStore.isSettingSuperPassword, false, context);

                    AesStringCodec aesStringCryptor = new AesStringCodec();

                    // The double-MD5 password from the saved setup command is AES-encrypted with
                    // the current user's key from KeyManager and stored as Base64 in that user's
                    // hint field.
                    byte[] masterKey = (new KeyManager()).getKeyByAuthority(UserSession.getInstance().getCurrentUserId());
                    // Requires a SetupSuperPasswordRecord saved under "setSuperPasswordCmd" earlier in
                    // the flow; the cast fails on any other type.
                    Object savedRecord = AccountHelper.readObject2(ConfirmEmailActivity.this, "setSuperPasswordCmd");

                    String doubleMd5Superpassword = ((SetupSuperPasswordRecord) savedRecord).doubleMd5Password;

                    String encryptPassword = aesStringCryptor.encryptToBase64(doubleMd5Superpassword, masterKey);
                    KexinUserTable.setHintById(UserSession.getInstance().getCurrentUser().recordId, ConfirmEmailActivity.this, encryptPassword);

                    Intent successIntent = new Intent();
                    successIntent.setClass(ConfirmEmailActivity.this, SetSuperPasswordSuccessActivity.class);
                    startActivity(successIntent);

                    ConfirmEmailActivity.this.setResult(RESULT_OK);

                    // Temp files are cleaned only after the success screen has been started and
                    // the result set, just before finishing.
                    FileUtils.cleanupTempFiles(ConfirmEmailActivity.this);

                    finish();
                } else {
                    // Failures that the confirm button did not request (checkPending false) are
                    // ignored without any dialog.
                    if (checkPending) {
                        checkPending = false;
                        showStatusDialog(5);
                    }
                }
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // initData runs on every resume, so the receiver is registered again each time to balance
        // the unregister in onPause, and the in-progress settings are rewritten.
        initData();
        SuperPasswordSetupPoller.getInstance().startTimer();

        // Vault builds get the vault callback and others the standard one; both receive the same
        // handler.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback clientInstCallback = new MyVaultClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        } else {
            MyClientInstCallback clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume in reverse order; the receiver must be unregistered here because the
        // next resume registers it again.
        jucore.unRegistInstCallback();

        SuperPasswordSetupPoller.getInstance().stopTimer();
        this.unregisterReceiver(resultReceiver);
    }

    @Override
    public void onDestroy() {
        // 取消进度条显示
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed, so the screen is left only through the cancel prompt or a
        // broadcast result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
