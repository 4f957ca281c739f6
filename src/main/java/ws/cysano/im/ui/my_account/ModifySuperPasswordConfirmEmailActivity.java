/*
 * Holds the user on a screen that waits for an emailed confirmation of a master password reset, or
 * lets them give the reset up. onResume registers a broadcast receiver for the "confirmed email"
 * and "cancel setup" actions and a handler for client connection results, and onPause removes both
 * and stops EmailConfirmPoller, which is restarted on the next resume. When the client is offline,
 * pingAndConnect pings and connects, and the connect result in messageHandler either runs a
 * waiting email check or starts the poller. A confirmed email stores the double-MD5 password
 * encrypted under a key and opens the success screen. A successful cancel clears the reset flag
 * and then returns to the welcome screen, returns RESULT_OK, or logs out, depending on session
 * flags. The boolean pending fields carry the user's intent across these asynchronous replies.
 */
package ws.cysano.im.ui.my_account;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.session.ActivityStack;
import app.session.UserSession;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto2.KeyManager;
import j.a.a.g.model.Country;
import j.a.a.g.model.EmptyTask;
import user.profile.FileRecord;
import app.im.core.model.record.ResetSuperPasswordRecord;
import app.superpassword.SuperPasswordHelper;
import j.a.a.g.session.CountdownTimer;
import j.a.a.g.session.EmailConfirmPoller;
import app.util.doc.PrivateDocUtils;
import app.ui.dialog.MessageDialog;
import app.util.AccountHelper;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ModifySuperPasswordConfirmEmailActivity extends BaseActivity implements OnClickListener {
    public TextView titleTv;
    public TextView emailTv;
    public Button giveUpBtn;
    public Button confirmBtn;
    public String pinCode;
    public CountdownTimer accountState;
    public TextView bottomNoteTX;
    /**
     * Set only by the give-up dialog (type 6); once true, a not-yet-confirmed reply to the email
     * check triggers cancelSetupSuperPassword instead of a warning.
     */
    public boolean cancelPending;
    public LoadingDialog mLoadingDialog = null;
    public UserSession userSession;

    public IClientInstance clientInstance;
    public Jucore jucore;
    public String userEmail;
    /**
     * Set when confirm is tapped while offline; messageHandler clears it after a successful
     * connect and then runs checkEmailConfirmed.
     */
    public boolean pingPending = false;
    /**
     * Set when give-up is confirmed while offline; it is consumed the same way as pingPending
     * after a successful connect.
     */
    public boolean pingRetryPending = false;
    /**
     * Marks that the user tapped confirm, so a negative reply shows dialog 5 exactly once per tap.
     */
    public boolean emailCheckPending = false;
    public Country country;
    /**
     * True from onPause until the next onResume, so onResume restarts the poller only if onPause
     * stopped it; the first start comes from initData or from messageHandler.
     */
    private boolean pollerStopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modify_superpassword_account_confirm_email);
        // initViews must run first, because initData writes text into the views it looks up.
        initViews();
        initData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode, so RESULT_OK from EmailReceiveActivity or from
        // SetSuperPasswordSuccessActivity (both started with request 0) is passed on to the caller
        // and closes this screen.
        switch (resultCode) {
            case RESULT_OK:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is swallowed, and initViews hides the title back button, so the user can
                // leave only through confirm or give-up.
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed before teardown so its window does not outlive the
        // activity.
        if ((mLoadingDialog != null) && (mLoadingDialog.isShowing())) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the starts and registrations in onResume; unregistering a receiver that was
        // never registered would throw, so the two methods must stay balanced.
        EmailConfirmPoller.getInstance().stopTimer();
        pollerStopped = true;
        jucore.unRegistInstCallback();
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        accountState = CountdownTimer.getInstance();
        registerEmailReceiver();
        // A new callback is built and bound to messageHandler on every resume, matching the
        // unRegistInstCallback in onPause.
        MyClientInstCallback myClientInstCallback = new MyClientInstCallback(this);
        myClientInstCallback.registHandler(messageHandler);
        jucore.registInstCallback(myClientInstCallback);
        if (pollerStopped) {
            pollerStopped = false;
            EmailConfirmPoller.getInstance().startTimer();
        }
    }

    public final void initData() {
        userSession = UserSession.getInstance();
        mLoadingDialog = new LoadingDialog(this);
        userEmail = SettingTable.getStringSetting(PreferenceStore.linkEmail, this);
        emailTv.setText(userEmail);
        pinCode = getIntent().getStringExtra("PinCode");

        country = PhoneCallUtil.detectSimCountry(this);
        jucore = Jucore.getInstance();

        clientInstance = jucore.getClientInstance();
        // When offline, the poller is not started here; it starts in messageHandler's fallback
        // branch once the connect succeeds, because no pending flag is set yet.
        if (!userSession.isConnected()) {
            pingAndConnect();
        } else {
            EmailConfirmPoller.getInstance().startTimer();
        }
        // The title, note and give-up text use the "rewrite" strings when a master password
        // already exists or the session is muted; this overrides the title that initViews set.
        if(SuperPasswordHelper.hasSuperPassword() || userSession.isMuted){
            titleTv.setText(getResources().getString(R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            bottomNoteTX.setText(getString(R.string.rewrite_Key_5199_reset_master_email_note_2));
            giveUpBtn.setText(getString(R.string.rewrite_Key_5200_reset_master_email_button));
        }else {
            titleTv.setText(getResources().getString(R.string.Key_5104_master_password_login_box_warning_2_link));
            bottomNoteTX.setText(getString(R.string.Key_5199_reset_master_email_note_2));
            giveUpBtn.setText(getString(R.string.Key_5200_reset_master_email_button));
        }
        // Marks a reset in progress; the flag is set back to false in openSuccessScreen and after
        // a successful cancel.
        SettingTable.saveBooleanSetting(PreferenceStore.isReSettingSuperPassword, true, this);
    }

    public final void registerEmailReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
        // The flag parameter exists from Android 13 (TIRAMISU); RECEIVER_NOT_EXPORTED keeps other
        // apps from sending these two actions to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter);
        }
    }

    public final void initViews() {
        emailTv = (TextView) findViewById(R.id.account_confirm_email_tv);
        giveUpBtn = (Button) findViewById(R.id.account_give_up_confirm_email_btn);
        confirmBtn = (Button) findViewById(R.id.account_confirm_email_btn);

        titleTv = (TextView) findViewById(R.id.common_title_tv);
        titleTv.setText(R.string.Key_5104_master_password_login_box_warning_2_link);
        findViewById(R.id.common_title_back_rl).setVisibility(View.GONE);

        bottomNoteTX = (TextView) findViewById(R.id.account_confirm_email_bottom);
    }

    public final void pingAndConnect() {
        // isSecondaryNumber is set to 3 before the ping and to 1 only when the ping succeeds;
        // logout resets it to 0.
        UserSession.getInstance().isSecondaryNumber = 3;
        // On errorCode 0 the client connects to the reported best server and port, and the outcome
        // later reaches messageHandler as message 100000.
        PingRespond pingRes = clientInstance.Ping(12000);

        if (pingRes != null) {
            int errorCode = pingRes.errorCode;
            if (errorCode == 0) {
                UserSession.getInstance().isSecondaryNumber = 1;
                String serverAddress = pingRes.bestServerPing;
                int port = pingRes.nPort;
                clientInstance.Connect(serverAddress, port);
            } else if (errorCode == -1 || errorCode == -2) {
                // Only codes -1 and -2 show the connection dialog; any other nonzero code fails
                // without a message.
                showAlertDialog(2);
            }
        }
        // The loading dialog is closed on a null or failed ping; after a good ping it stays until
        // messageHandler handles the connect result.
        if ((pingRes == null || pingRes.errorCode != 0) && mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public final void checkEmailConfirmed() {
        mLoadingDialog.show();
        String deviceId = clientInstance.GetDeviceID(null, 0);
        // The user id comes from the stored reset record when one exists, otherwise from the
        // session; cancelSetupSuperPassword picks it the same way.
        ResetSuperPasswordRecord resetSuperPasswordCmd = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");
        long userId;
        if(resetSuperPasswordCmd!=null){
            userId = resetSuperPasswordCmd.userId;
        }else{
            userId = UserSession.getInstance().userId;
        }
        // The loading dialog shown above is dismissed by resultReceiver when one of its broadcasts
        // arrives.
        clientInstance.checkEmailConfirmed(0, 12, deviceId, userId);
    }

    public final void cancelSetupSuperPassword() {
        String deviceId = clientInstance.CopyDeviceID();
        ResetSuperPasswordRecord resetSuperPasswordCmd = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");
        long userId;
        if(resetSuperPasswordCmd!=null){
            userId = resetSuperPasswordCmd.userId;
        }else{
            userId = UserSession.getInstance().userId;
        }

        clientInstance.CancelSetupSuperPassword(0, 5, deviceId, userId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_confirm_email_not_receive_relativelayout:

                Intent intent = new Intent();
                intent.putExtra("from", "ModifySuperPasswordConfirmEmailActivity");
                intent.setClass(ModifySuperPasswordConfirmEmailActivity.this, EmailReceiveActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.account_give_up_confirm_email_btn:
                // Giving up first asks for confirmation through dialog 6, and only when a network
                // is available; otherwise it shows the connection dialog.
                if (FileUtils.isNetworkAvailable(ModifySuperPasswordConfirmEmailActivity.this)) {
                    showAlertDialog(6);
                } else {
                    showAlertDialog(2);
                }
                break;
            case R.id.account_confirm_email_btn:
                if (FileUtils.isNetworkAvailable(ModifySuperPasswordConfirmEmailActivity.this)) {
                    // When offline, the pingPending flag sends the successful connect on to
                    // checkEmailConfirmed; when online, the check runs at once.
                    if (!userSession.isConnected()) {
                        mLoadingDialog.show();
                        pingPending = true;
                        pingAndConnect();
                    } else {
                        emailCheckPending = true;
                        checkEmailConfirmed();
                    }
                } else {
                    showAlertDialog(2);
                }
                break;

            default:
                break;
        }
    }

    public boolean reconfirmRequested = false;
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 100000 carries a ClientConnectedIndication under the "connect" key,
                // delivered through the callback registered in onResume.
                case 100000:
                    Bundle connectBundle = msg.getData();
                    ClientConnectedIndication clientConnectedIndication = (ClientConnectedIndication) connectBundle.getSerializable("connect");

                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    // Result 0 with either pending flag runs the email check, and pingPending is
                    // tested first; with neither flag set, the connect came from initData and the
                    // poller starts. Any nonzero result shows a timeout dialog.
                    if (clientConnectedIndication.result == 0) {
                        if (pingPending) {
                            pingPending = false;
                            checkEmailConfirmed();
                        } else if (pingRetryPending) {
                            pingRetryPending = false;
                            checkEmailConfirmed();
                        } else {
                            EmailConfirmPoller.getInstance().startTimer();
                        }
                    } else {
                        MessageDialog dialog = new MessageDialog(ModifySuperPasswordConfirmEmailActivity.this);
                        dialog.setTitle(R.string.timeout_title);
                        dialog.setMessage(R.string.timeout_content);
                        dialog.setSingleButton(R.string.ok, null);
                        dialog.show();
                    }
                    break;
            }
        }
    };

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only errCode 0 acts; a missing extra defaults to -1 and is treated as a failure,
            // which just closes the loading dialog.
            if ("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if ((mLoadingDialog != null) && (mLoadingDialog.isShowing())) {
                    mLoadingDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    SettingTable.saveBooleanSetting(PreferenceStore.isReSettingSuperPassword, false, ModifySuperPasswordConfirmEmailActivity.this);
                    // When muted, every activity is finished and the app restarts at
                    // WelcomeActivity; when pending, RESULT_OK goes back to the caller; otherwise
                    // the user is logged out.
                    if (userSession.isMuted) {
                        ActivityStack.getInstance().finishAll();
                        userSession.isMuted = false;
                        Intent runBackIntent = new Intent(ModifySuperPasswordConfirmEmailActivity.this, WelcomeActivity.class);
                        startActivity(runBackIntent);
                        finish();
                    } else {
                        if (userSession.isPending) {
                            ModifySuperPasswordConfirmEmailActivity.this.setResult(RESULT_OK);
                            userSession.isPending = false;
                            finish();
                        } else {
                            logout();
                        }
                    }
                }
            } else if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intent.getAction())) {
                if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                // A confirmation wins over a give-up: if the email was confirmed before the cancel
                // check returned, the reset completes instead of being cancelled.
                if (errCode == 0) {
                    openSuccessScreen(context);
                    FileUtils.notifySetupDone(ModifySuperPasswordConfirmEmailActivity.this);
                } else if (cancelPending) {
                    cancelSetupSuperPassword();
                } else if (emailCheckPending) {
                    emailCheckPending = false;
                    showAlertDialog(5);
                }
            }
        }
    };

    /**
     * type picks a preset dialog; a value with no matching case builds one that is never shown.
     */
    public final void showAlertDialog(int type) {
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
                String cancelDialogContentNetWork = getString(R.string.my_account_email_confirm_not_receive_content1) + "\n" + getString(R.string.my_account_email_confirm_not_receive_content2);
                dialog.setMessageLeftAligned();
                dialog.setMessageText(cancelDialogContentNetWork);

                dialog.setPositiveButton(R.string.setup_continue, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLoadingDialog.show();
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            case 4:
                dialog.setTitleText(getString(R.string.Key_5166_tips));
                dialog.setMessageText(getString(R.string.Key_5138_set_email_confirm_warning_1));
                dialog.setPositiveButton(R.string.more_activity_rate_ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserSession.getInstance().hasVerifiedNumber) {
                            mLoadingDialog.show();
                            cancelSetupSuperPassword();
                        } else {
                            showAlertDialog(2);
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
            case 6:
                dialog.setTitleText(getString(R.string.Key_5200_reset_master_email_button));
                dialog.setMessageText(getString(R.string.Key_5138_set_email_confirm_warning_1));
                dialog.setPositiveButton(R.string.more_activity_rate_ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When offline, both flags are set, so after the connect the email check
                        // runs with cancelPending and a negative reply then issues the cancel
                        // request.
                        if (!userSession.isConnected()) {
                            pingRetryPending = true;
                            cancelPending = true;
                            mLoadingDialog.show();
                            pingAndConnect();
                        } else {
                            mLoadingDialog.show();
                            cancelPending = true;
                            checkEmailConfirmed();
                        }
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                break;
            default:
                break;

        }
    }

    /**
     * Encrypts the double-MD5 super password with the current user's key and stores it as the user's hint.
     */
    public void saveSuperPassword() {

        // With no stored reset record, the value is MD5 applied twice to
        // userSession.currentUserEmail; the key comes from KeyManager for the current user id.
        String superPasswordMd5 = null;
        ResetSuperPasswordRecord resetSuperPasswordCmd = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");

        AesStringCodec aesDecoder = new AesStringCodec();
        byte[] key = new KeyManager().getKeyByAuthority(UserSession.getInstance().getCurrentUserId());

        if (resetSuperPasswordCmd == null) {
            superPasswordMd5 = clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.currentUserEmail));
        } else {
            superPasswordMd5 = resetSuperPasswordCmd.doubleMd5Password;
        }

        String auId = aesDecoder.encryptToBase64(superPasswordMd5, key);

        FileRecord entry = UserSession.getInstance().getCurrentUser();
        // The hint is stored under the current user's recordId and skipped when there is no
        // current user.
        if (entry != null)
            KexinUserTable.setHintById(entry.recordId, this, auId);
        Logger.logInfo("protected", "has protected");
    }

    /**
     * Stores the new super password data and opens the success screen.
     */
    public void openSuccessScreen(Context context) {
        SettingTable.saveBooleanSetting(PreferenceStore.isReSettingSuperPassword, false, context);
        Intent successIntent = new Intent();
        // The "modifypwd" tag is sent only for an ordinary reset, meaning neither muted nor
        // pending.
        if (!userSession.isMuted&&!userSession.isPending) {
            successIntent.putExtra("from", "modifypwd");
        }
        // An empty currentUserEmail falls back to the stored "forgetnewSuperPassword" setting
        // before it is hashed.
        if (TextUtil.isEmpty(userSession.currentUserEmail)) {
            userSession.currentUserEmail = SettingTable.getStringSetting("forgetnewSuperPassword", this);
        }

        AesStringCodec aesDecoder = new AesStringCodec();
        String mainKeyStr = KexinUserTable.getMainHint(this);
        // With no stored main hint, no active call and applyUnreadCounts set, the value is
        // encrypted under the per-user key instead. Otherwise the main key is decrypted with the
        // auth token, from the session or the reset record, and it encrypts the double-MD5 value
        // as the new main hint.
        if (TextUtil.isEmpty(mainKeyStr) && !userSession.isCallActive && userSession.applyUnreadCounts) {
            saveSuperPassword();
        } else {
            byte[] mainKey;
            String superPasswordMd5 = null;
            ResetSuperPasswordRecord resetSuperPasswordCmdx = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");
            if (resetSuperPasswordCmdx == null) {
                mainKey = aesDecoder.decryptBase64Aes(userSession.authToken, mainKeyStr);
                superPasswordMd5 = clientInstance.MD5Digest(clientInstance.MD5Digest(userSession.currentUserEmail));
            } else {

                mainKey = aesDecoder.decryptBase64Aes(resetSuperPasswordCmdx.authToken, mainKeyStr);
                superPasswordMd5 = resetSuperPasswordCmdx.doubleMd5Password;
            }
            // When not muted, a main key that fails to decrypt ends the flow here: it is reported,
            // logged and followed by logout, and the success screen never opens.
            if (mainKey == null && !userSession.isMuted) {
                AnalyticsReporter.sendLogEvent(this, "error", "Mainkey_Null_Error", "ModifySuperPasswordConfirmEmail", 0);
                Logger.logInfo("ModifySuperPasswordConfirmEmailActivity", "mainkey null . inRecoverAccount = " + userSession.isPending);
                logout();
                return;
            }
            // The password is saved with the main key only when SuperPasswordHelper reports one as
            // set.
            if (SuperPasswordHelper.isSuperPasswordSet()) {
                SuperPasswordHelper.savePassword(this, userSession.currentUserEmail, mainKey);
            }
            String auId = aesDecoder.encryptToBase64(superPasswordMd5, mainKey);
            KexinUserTable.setMainHint(this, auId);

        }
        // RESULT_OK is set now, and onActivityResult finishes this screen when the success screen
        // returns RESULT_OK.
        successIntent.setClass(this, SetSuperPasswordSuccessActivity.class);
        startActivityForResult(successIntent, 0);
        setResult(RESULT_OK);
    }

    private void logout() {
        Logger.logInfo("appStatus", "logout");
        // The static notification manager may be null, so clearing notifications is skipped in
        // that case.
        NotificationManager notificationManager = GenericService.notificationManager;
        if (notificationManager != null)
            notificationManager.cancelAll();
        PrivateDocUtils.resetDocuments(userSession.getCurrentUserId());
        EmptyTask emptyTask = new EmptyTask();
        emptyTask.run();
        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("ModifySuperPasswordConfirmEmailActivity Disconnect");
        // The client is disconnected before session flags and data are cleared, and the stored
        // currentUserId is set to 0 before every activity is finished and sign-in starts.
        jucore.getClientInstance().Disconnect();
        userSession.isSecondaryNumber = 0;
        userSession.hasVerifiedNumber = false;
        userSession.isLandscape = false;
        userSession.isInitialized = false;
        userSession.isPremium = false;
        userSession.clearAllData(false);
        PreferenceStore.putInt2("currentUserId", 0, this);
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
    }
}
