/*
 * Shows the email address saved as the bound account and lets the user resend a new app password
 * by email, replace the address, or delete it. Each action in onClick first checks that the
 * session has a verified number, then shows a dialog or starts a call on clientInstance. The
 * outcome arrives as message 31 or 32 on handler, which onResume hands to a callback registered
 * with jucore and which onPause unregisters. newPassword passes from changeAppPassword to
 * sendPinEmail, and isDeleteAccount passes from the confirm dialogs to the handling of message 32.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import j.a.a.g.session.CountdownTimer;
import j.a.a.g.session.PinGenerator;
import j.a.a.g.model.Country;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.LoadingDialog;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Displays the bound email account and provides functions:
 * change email account, delete account, resend appPassword
 */
public class MyLoginAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Status codes understood only by showOperationDialog; each selects one dialog layout.
     */
    private static final int OPERATION_FAILURE = 1;
    private static final int LOGIN_CONNECTION_OUT = 2;
    private static final int DELETE_PREVIOUS_ACCOUNT = 3;
    private static final int PROTECT_ACCOUNT = 4;
    private static final int DELETE_ACCOUNT = 5;
    public TextView emailView;
    public String email;
    public String newPassword;
    public Jucore jucore;
    /**
     * Set true by the replace-address dialog and false by the delete dialog, just before
     * unregisterEmail, and read only when message 32 succeeds.
     */
    public boolean isDeleteAccount = false;//判断delte是否是另设新账号所导致
    public IClientInstance clientInstance;
    public LoadingDialog progressDialog = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * handleMessage runs there and may touch views and start activities.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // An arg1 of 0 means success: the pin email is sent with the newPassword kept from
                // changeAppPassword, then the check screen opens.
                case 31:// 1.更新本地AppPassword 2.SendEmail 3.跳转code界面
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (msg.arg1 == 0) {
                        sendPinEmail();
                        startCheckSuccessActivity();
                    } else if (msg.arg1 == 60320) {
                        showOperationDialog(PROTECT_ACCOUNT);
                    } else {
                        showOperationDialog(OPERATION_FAILURE);
                    }
                    break;
                case 32://跳转设置界面
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // On success the countdown is stopped and the bound email setting is
                    // overwritten with an empty string, so initData will show no address next
                    // time.
                    if (msg.arg1 == 0) {
                        CountdownTimer.getInstance().stopCountdown();// 停止倒计时
                        SettingTable.saveSetting(PreferenceStore.bindedEmail, "", MyLoginAccountActivity.this);
                        // isDeleteAccount decides the exit path: false just closes the screen,
                        // true opens the setup screen first so a new address can be bound.
                        if (!isDeleteAccount) {
                            finish();
                        } else {
                            startSetupAccountActivity();
                            finish();
                        }
                    } else if (msg.arg1 == 60320) {
                        showOperationDialog(PROTECT_ACCOUNT);
                    } else {
                        showOperationDialog(OPERATION_FAILURE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 去掉Activity的标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_account_show);

        setCommonTitle(getString(R.string.my_account_show_title));

        initEmailView();
        initData();
    }

    /**
     * The callback is rebuilt on every resume because onPause unregisters it; the callback class
     * depends on whether the installed package is the vault variant.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback instanceCallback = new MyVaultClientInstCallback(this);
            instanceCallback.registHandler(handler);
            jucore.registInstCallback(instanceCallback);
        } else {
            MyClientInstCallback instanceCallback = new MyClientInstCallback(this);
            instanceCallback.registHandler(handler);
            jucore.registInstCallback(instanceCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //解除消息绑定
        jucore.unRegistInstCallback();
    }

    /**
     * Each call draws a fresh incremented cookie and tag from CmdCookieAndTag and passes the
     * address loaded in initData.
     */
    public final void unregisterEmail() {
        clientInstance.UnregisterEmail(
                CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(),
                email);
    }

    /**
     * Must run after initEmailView, since it writes into emailView; if the stored address is empty
     * the view keeps its layout text.
     */
    public final void initData() {
        email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        if (!TextUtil.isEmpty(email)) {
            emailView.setText(email);
        }
        progressDialog = new LoadingDialog(this);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
    }

    public final void initEmailView() {
        emailView = (TextView) findViewById(R.id.my_login_account_email);
    }

    /**
     * The generated pin is kept in newPassword so sendPinEmail can mail it after the server
     * answers. Integer.parseInt throws NumberFormatException if the detected country's phoneCode
     * is not a plain decimal number.
     */
    public final void changeAppPassword() {
        // 生成新的AppPassword
        newPassword = new PinGenerator().generatePin();
        // The MD5 of the current password stored earlier is sent together with the new plain pin.
        String passwordAtMd5 = SettingTable.getStringSetting(PreferenceStore.passwordAtMd5, this);
        long userId = UserSession.getInstance().getCurrentUser().recordId;
        String appId =
                clientInstance.GetDeviceID("", 0);
        Country country = PhoneCallUtil.detectSimCountry(this);
        clientInstance.ChangeAppPassword(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), passwordAtMd5, newPassword, userId,
                Integer.parseInt(country.phoneCode), appId, "com.example.im");
    }

    /**
     * Runs only after a successful message 31. It saves the MD5 of the new pin locally before
     * sending, so the stored value already matches the pin being mailed.
     */
    public final void sendPinEmail() {
        long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
        int cmdTag = CmdCookieAndTag.getIncCmdTag();
        // The pin is substituted into the email body through the string resource's format
        // argument.
        String content = getString(R.string.my_account_pin_email_content, newPassword);
        // 2.存新的AppPassword(md5)
        String newPasswordAtMd5 = Jucore.getInstance().getCrypto().MD5String(newPassword);
        SettingTable.saveSetting(PreferenceStore.passwordAtMd5, newPasswordAtMd5, this);

        clientInstance.SendEmail(cmdCookie, cmdTag, email,
                getString(R.string.my_account_pin_email_title),
                content, null, null, null);
    }

    /**
     * The resend, change and delete actions are each refused with the LOGIN_CONNECTION_OUT dialog
     * when the session has no verified number.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.my_login_account_resend://重新发送
                if (UserSession.getInstance().hasVerifiedNumber) {
                    // The loading dialog stays up until handler dismisses it on message 31.
                    progressDialog.show();
                    changeAppPassword();//更新AppPassword
                } else {
                    showOperationDialog(LOGIN_CONNECTION_OUT);
                }
                break;
            case R.id.my_login_account_change_btn://删除之前的
                if (UserSession.getInstance().hasVerifiedNumber) {
                    // Replacing the address goes through a confirmation first; nothing is sent
                    // until the user picks yes.
                    showOperationDialog(DELETE_PREVIOUS_ACCOUNT);
                } else {
                    showOperationDialog(LOGIN_CONNECTION_OUT);
                }
                break;
            case R.id.my_login_account_delete:
                if (UserSession.getInstance().hasVerifiedNumber) {
                    showOperationDialog(DELETE_ACCOUNT);
                } else {
                    showOperationDialog(LOGIN_CONNECTION_OUT);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns early while the activity is finishing, so no dialog is attached to a closing window.
     * An unknown status builds a dialog but never shows it.
     */
    public final void showOperationDialog(int status) {
        if (isFinishing()) {
            return;
        }
        MessageDialog dialog = new MessageDialog(this);
        switch (status) {
            case OPERATION_FAILURE:
                dialog.setTitle(R.string.error);
                dialog.setMessage(R.string.my_account_show_operate_fail);
                // The single buttons pass a null listener, so the dialogs here only inform and
                // start no action.
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case PROTECT_ACCOUNT:
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.my_account_show_protect);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case LOGIN_CONNECTION_OUT:
                dialog.setTitle(R.string.my_account_login_connection_out);
                dialog.setMessage(R.string.my_account_login_connection_check);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case DELETE_PREVIOUS_ACCOUNT:
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.my_account_delete_previous);
                // Confirming marks this unregister as a replacement, so a successful message 32
                // leads on to SetupAccountActivity.
                dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        progressDialog.show();
                        isDeleteAccount = true;
                        unregisterEmail();
                    }
                });
                dialog.setNegativeButton(R.string.no, null);
                dialog.show();
                break;
            case DELETE_ACCOUNT:
                dialog.setTitle(R.string.my_account_show_delete_account);
                dialog.setMessage(R.string.my_account_show_delete_check);
                // Confirming clears isDeleteAccount, so a successful message 32 only closes this
                // screen.
                dialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        progressDialog.show();
                        isDeleteAccount = false;
                        unregisterEmail();
                    }
                });
                dialog.setNegativeButton(R.string.no, null);
                dialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Called from handler just before finish, so the setup screen replaces this one rather than
     * stacking above it.
     */
    public final void startSetupAccountActivity() {
        Intent intent = new Intent();
        intent.setClass(this, SetupAccountActivity.class);
        startActivity(intent);
    }

    /**
     * Opened after the pin email has been handed to SendEmail; this activity stays open beneath
     * it.
     */
    public final void startCheckSuccessActivity() {
        Intent intent = new Intent();
        intent.setClass(this, CheckSuccessActivity.class);
        startActivity(intent);
    }
}
