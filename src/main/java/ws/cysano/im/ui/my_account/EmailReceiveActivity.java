/*
 * Runs the screen for a user who has not received the confirmation email, letting them resend it
 * or report that they confirmed it. onResume calls initState, which re-reads the intent extras and
 * session, registers resultReceiver and reattaches the shared countdown to uiHandler. onClick then
 * picks a request from fromSource and the super password state. Replies arrive as broadcasts that
 * dismiss the progress dialog, store an encrypted password hint and open
 * SetSuperPasswordSuccessActivity on success. The methods share the UserSession singleton, records
 * saved through AccountHelper under "reSetSuperPasswordCmd" and "setSuperPasswordCmd", and the
 * encodedKey/encodedSecret fields that the key builders fill before sendForgetPasswordRequest
 * builds its secure cookie.
 */
package ws.cysano.im.ui.my_account;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.ActivityStack;
import app.session.UserSession;
import app.config2.AppContextHolder;
import app.config2.StoragePaths;
import j.a.a.g.crypto.AesCipher;
import j.a.a.g.crypto.AesStringCodec;
import app.crypto.AesKeyManager;
import app.crypto2.KeyManager;
import user.profile.FileRecord;
import app.im.core.model.record.ResetSuperPasswordRecord;
import app.im.core.model.record.SetupSuperPasswordRecord;
import app.superpassword.SuperPasswordHelper;
import app.superpassword.SuperPasswordSetup;
import j.a.a.g.model.EmptyTask;
import j.a.a.g.session.CountdownTimer;
import j.a.a.g.session.SuperPasswordSetupPoller;
import app.chat.secretary.SecretaryAlarms;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.util.locale.LocaleFileWriter;
import app.util.AccountHelper;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.simple.JSONArray;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class EmailReceiveActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A new instance is created on every initState, so each resume gets a fresh dialog; onDestroy,
     * the receiver and message 29 dismiss it.
     */
    public LoadingDialog progressDialog = null;

    // timer
    public CountdownTimer resendTimer;
    /**
     * Set only by the confirm button; the receiver shows the "confirm warning" dialog (code 5) on
     * a failed check only while it is true, then clears it, so one press yields at most one dialog
     * and failures after a resend stay silent.
     */
    public boolean waitingForConfirm = false;

    public Jucore jucore;
    public IClientInstance clientInstance;
    public UserSession appState;

    /**
     * Taken from the "from" extra; the value "ModifySuperPasswordConfirmEmailActivity" switches
     * both buttons to the reset/forget-password flow, and anything else, null included, uses the
     * setup flow.
     */
    public String fromSource;
    /**
     * From the "exit" extra (default false); when true a successful setup shows a toast instead of
     * opening SetSuperPasswordSuccessActivity.
     */
    public boolean exitOnFinish;
    /**
     * Used as a case label in showResultDialog; the receiver maps server code 80865 onto it.
     */
    public final int changeBlockedCode = 4;
    /**
     * The email stored under the linkEmail setting; on success it is saved as the bound email, and
     * it is passed to SuperPasswordSetup.linkEmail on resend.
     */
    public String accountName;

    public TextView resendTimeView;
    public Button resendButton;

    /**
     * Base64 of the mcm key encrypted under an email-derived key, filled by saveKeysToFile or
     * buildVersion2Keys and appended as the last secure-cookie segment; saveKeysToFile sets it to
     * null when the key file cannot be written, which makes sendForgetPasswordRequest stop.
     */
    public String encodedKey;
    /**
     * Computed together with encodedKey from the same mcm key, but encrypted under a key derived
     * from the identifier string and apiSecret.
     */
    public String encodedSecret;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.email_receive);
        setCommonTitle(getString(R.string.Key_5273_email_not_received));
        // Only the views are looked up here; session, intent extras and the receiver are set up in
        // onResume so they are refreshed each time the screen returns.
        findViews();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed before the base class tears down.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown singleton outlives this activity; clearing its handler stops ticks being
        // delivered to a paused screen, and unregistering keeps this balanced with the
        // registration done in every onResume.
        resendTimer.setHandler(null);
        unregisterReceiver(resultReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before the countdown code below, because it creates the receiver registration
        // and reloads appState and fromSource used later.
        initState();
        resendTimer = CountdownTimer.getInstance();
        resendTimer.setHandler(uiHandler);
        // The running flag is shared across instances, so a countdown started before leaving the
        // screen is shown again; for example, with 42 seconds left the button stays disabled,
        // dimmed to alpha 100 of 255, and the label shows 42.
        if (CountdownTimer.running) {
            int remainingSeconds = resendTimer.getSecondsLeft();
            if (remainingSeconds > 0) {
                resendButton.setEnabled(false);
                resendButton.getBackground().setAlpha(100);
                resendTimeView.setText(getString(R.string.Key_5135_set_email_cannot_receive_time,
                        String.valueOf(remainingSeconds)));
            } else {
                // The countdown is flagged as running but has reached zero, so resending is
                // allowed again.
                resendTimeView.setVisibility(View.INVISIBLE);
                resendButton.setEnabled(true);
            }
        } else {
            resendTimeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Used by finishWithSuccess when the main key cannot be recovered: it tears down
     * notifications, documents, the connection and session state, then returns to sign-in.
     */
    private void logout() {
        Logger.logInfo("appStatus", "logout");
        NotificationManager notificationManager = GenericService.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        // Reads the current user id before clearAllData below, so the documents of the user being
        // signed out are the ones reset.
        PrivateDocUtils.resetDocuments(appState.getCurrentUserId());
        EmptyTask emptyTask = new EmptyTask();
        emptyTask.run();

        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("ModifySuperPasswordConfirmEmailActivity Disconnect");
        jucore.getClientInstance().Disconnect();
        appState.isSecondaryNumber = 0;
        appState.hasVerifiedNumber = false;
        appState.isLandscape = false;
        appState.isInitialized = false;
        appState.isPremium = false;
        appState.clearAllData(false);

        // Stores 0 as the current user id, so no user is selected when the app next starts.
        PreferenceStore.putInt2("currentUserId", 0, this);
        // All tracked activities, this one included, are finished before the sign-in screen
        // starts, leaving it as the only screen.
        ActivityStack.getInstance().finishAll();

        Intent intent = new Intent(this, SignInActivity.class);
        this.startActivity(intent);
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and may update views directly.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Any result dismisses the progress dialog; only arg1 == 0 also starts the
                // SuperPasswordSetupPoller timer and the resend countdown.
                case 29:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (msg.arg1 == 0) {
                        SuperPasswordSetupPoller.getInstance().startTimer();
                        resendTimer.startCountdown();
                    }

                    break;
                case 30:
                    // RESULT_OK tells the calling activity this flow ended successfully.
                    setResult(RESULT_OK);
                    finish();
                    break;
                // countdown tick
                case 60:
                    // arg1 carries the seconds left, formatted into the same string onResume uses.
                    int leftSeconds = (Integer) msg.arg1;
                    resendTimeView.setText(getString(R.string.Key_5135_set_email_cannot_receive_time, String.valueOf(leftSeconds)));
                    break;
                // countdown finished
                case 50:
                    resendTimeView.setVisibility(View.INVISIBLE);
                    resendButton.setEnabled(true);
                    // Restores full opacity after the resend button was dimmed to alpha 100.
                    resendButton.getBackground().setAlpha(255);
                    break;
            }
        }
    };

    public final void findViews() {
        resendTimeView = (TextView) findViewById(R.id.account_resend_email_time_tv);
        resendButton = (Button) findViewById(R.id.account_resend_email_btn);
    }

    /**
     * Runs on every onResume, so a new intent or a changed session is picked up each time;
     * registering the receiver is the last step, after the fields its callbacks read are set.
     */
    public final void initState() {
        progressDialog = new LoadingDialog(this);
        jucore = Jucore.getInstance();
        appState = UserSession.getInstance();
        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");
        exitOnFinish = intent.getBooleanExtra("exit", false);
        clientInstance = jucore.getClientInstance();
        accountName = SettingTable.getStringSetting(PreferenceStore.linkEmail, this);

        registerResultReceiver();
    }

    public final void registerResultReceiver() {
        // Listens for three actions; onReceive handles each separately. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD");
        filter.addAction("ws.cysano.im.model.constant.RESET_SUPERPASSWORD");
        filter.addAction("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL");
        ContextCompat.registerReceiver(this, resultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sends the email-confirmation check. It prefers the user id from the saved reset record
     * written by sendForgetPasswordRequest and falls back to the session user id when no record
     * was saved.
     */
    public final void requestEmailConfirmCheck() {
        String tempDeviceId = clientInstance.CopyDeviceID();
        long userId;
        ResetSuperPasswordRecord resetRecord = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");
        if (resetRecord != null) {
            userId = resetRecord.userId;
        } else {
            userId = appState.userId;
        }
        clientInstance.checkEmailConfirmed(0L, 12, tempDeviceId, userId);
    }

    /**
     * Resends the reset using the record saved by sendForgetPasswordRequest. If no record can be
     * read it only logs and sends nothing.
     */
    public final void sendResetSuperPassword() {
        // read from ReSetSuperPasswordCmd
        ResetSuperPasswordRecord setSuperPasswordCmd = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");
        if (setSuperPasswordCmd == null) {
            Logger.logError("EmailReceiveActivity", "Deserialization ReSetSuperPwdCmd error");
            return;
        }

        ResetSuperPasswordCmd resetSuperPasswordCmd = new ResetSuperPasswordCmd();
        // Device id and local IP are read fresh, while the token, location, cookie and security
        // answers come from the saved record; noCode is fixed at "0" and radius at 1.
        resetSuperPasswordCmd.deviceId = clientInstance.CopyDeviceID();
        resetSuperPasswordCmd.userId = setSuperPasswordCmd.userId;
        resetSuperPasswordCmd.noCode = "0";
        resetSuperPasswordCmd.json = setSuperPasswordCmd.json;
        resetSuperPasswordCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();

        resetSuperPasswordCmd.oldPasswordToken = setSuperPasswordCmd.oldPasswordToken;
        resetSuperPasswordCmd.latitude = setSuperPasswordCmd.latitude;
        resetSuperPasswordCmd.longitude = setSuperPasswordCmd.longitude;
        resetSuperPasswordCmd.radius = 1;
        resetSuperPasswordCmd.gpsHint = setSuperPasswordCmd.gpsHint;
        try {
            resetSuperPasswordCmd.secureCookie = setSuperPasswordCmd.secureCookie;
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetSuperPasswordCmd.passwordToken = setSuperPasswordCmd.passwordToken;
        resetSuperPasswordCmd.secureQAs = setSuperPasswordCmd.secureQAs;
        clientInstance.ResetSuperPassword(0L, 9, resetSuperPasswordCmd, 0L);
    }


    /**
     * Resends the setup request from the record saved under "setSuperPasswordCmd". Unlike the
     * reset path, the user id and login token come from the live client instance rather than the
     * record.
     */
    public final void sendSetupSuperPassword() {
        // read from SetSuperPasswordCmd
        SetupSuperPasswordRecord setSuperPasswordCmd = (SetupSuperPasswordRecord) AccountHelper.readObject2(this, "setSuperPasswordCmd");
        if (setSuperPasswordCmd == null) {
            Logger.logError("EmailReceiveActivity", "Deserialization setupSaveCmd error");
            return;
        }
        SetupSuperPasswordCmd setupSuperPasswordCmd = new SetupSuperPasswordCmd();
        setupSuperPasswordCmd.deviceId = clientInstance.CopyDeviceID();
        setupSuperPasswordCmd.userId = clientInstance.GetUserID();
        setupSuperPasswordCmd.token = clientInstance.GetLoginToken();
        setupSuperPasswordCmd.noCode = "0";
        setupSuperPasswordCmd.json = setSuperPasswordCmd.json;
        setupSuperPasswordCmd.latitude = setSuperPasswordCmd.latitude;
        setupSuperPasswordCmd.longitude = setSuperPasswordCmd.longitude;
        setupSuperPasswordCmd.radius = 1;
        setupSuperPasswordCmd.gpsHint = setSuperPasswordCmd.gpsHint;
        setupSuperPasswordCmd.clientIP = jucore.getSystemContext().getLocalIpAddress();
        try {
            setupSuperPasswordCmd.secureCookie = setSuperPasswordCmd.secureCookie;
        } catch (Exception e) {
            e.printStackTrace();
        }
        setupSuperPasswordCmd.passwordToken = setSuperPasswordCmd.passwordToken;
        setupSuperPasswordCmd.secureQAs = setSuperPasswordCmd.secureQAs;
        clientInstance.SetupSuperPassword(0L, 4, setupSuperPasswordCmd, 0L);
    }

    /**
     * Asks whether the super password setup has been confirmed, using the current login token,
     * device id and user id from the client instance.
     */
    public final void checkSuperPasswordSetup() {

        String tempDeviceId = clientInstance.CopyDeviceID();
        long userId = clientInstance.GetUserID();
        String token = clientInstance.GetLoginToken();
        clientInstance.CheckSuperPasswordSetup(0L, 6, token, tempDeviceId, userId);
    }

    /**
     * Only codes 2, 4 and 5 do anything and every other code is ignored. Code 4 shows a toast,
     * while codes 2 and 5 show the dialog built above with a single button that just closes it.
     */
    public final void showResultDialog(int errCode) {

        MessageDialog dialog = new MessageDialog(EmailReceiveActivity.this);

        switch (errCode) {
            case changeBlockedCode: {
                ToastUtils.showToast(EmailReceiveActivity.this, "supperpassword change blocked");
                break;
            }
            case 2: {

                dialog.setTitle(R.string.my_account_login_connection_out);
                dialog.setMessage(R.string.my_account_login_connection_check);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            }

            case 5: {
                dialog.setTitleText(getString(R.string.Key_5130_set_email_confirm_title));
                dialog.setMessageText(getString(R.string.Key_5139_set_email_confirm_warning_content));
                dialog.setSingleButton(R.string.more_activity_rate_ok, null);
                dialog.show();
                break;
            }

            default:
                break;
        }
    }

    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing errCode defaults to -1 and counts as failure; only 0 runs the success
            // path.
            if ("ws.cysano.im.model.constant.CHECK.SET_SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int ret = intent.getIntExtra("errCode", -1);
                if (ret == 0) {
                    // On success the user record is tagged "main", the super-password and
                    // bound-email settings are saved, and the temporary password kept during setup
                    // is cleared.
                    SecretaryAlarms.scheduleMasterPasswordCompleted(EmailReceiveActivity.this);
                    FileRecord user = UserSession.getInstance().getCurrentUser();
                    user.tag = "main";
                    KexinUserTable.updateRecord(user, context);
                    // save hadSupperPassword state
                    SettingTable.saveBooleanSetting(PreferenceStore.hasSuperPassword, true, context);
                    SettingTable.saveSetting(PreferenceStore.bindedEmail, accountName, context);
                    SettingTable.saveSetting(PreferenceStore.passwordOnSettingSuperPassword, null, context);
                    SettingTable.saveBooleanSetting(PreferenceStore.isSettingSuperPassword, false, context);
                    AesStringCodec aesStringCodec = new AesStringCodec();
                    KeyManager keyManager = new KeyManager();
                    // The hint saved on the user record is the stored doubleMd5Password,
                    // AES-encrypted under the main key for the current user and Base64 encoded.
                    byte[] mainKey = keyManager.getKeyByAuthority(UserSession.getInstance().getCurrentUserId());
                    SetupSuperPasswordRecord ss = (SetupSuperPasswordRecord) AccountHelper.readObject2(EmailReceiveActivity.this, "setSuperPasswordCmd");
                    String superpassword = ss.doubleMd5Password;
                    String savePwd = aesStringCodec.encryptToBase64(superpassword, mainKey);
                    KexinUserTable.setHintById(UserSession.getInstance().getCurrentUser().recordId, EmailReceiveActivity.this, savePwd);
                    if (!exitOnFinish) {
                        Intent stupSuIntent = new Intent();
                        stupSuIntent.setClass(EmailReceiveActivity.this, SetSuperPasswordSuccessActivity.class);
                        startActivity(stupSuIntent);
                    } else {
                        Toast.makeText(EmailReceiveActivity.this, R.string.Key_6782, Toast.LENGTH_SHORT).show();
                    }
                    EmailReceiveActivity.this.setResult(RESULT_OK);
                    // Runs after the setup record was read above, so the hint is built before
                    // cleanup.
                    FileUtils.cleanUp(EmailReceiveActivity.this);
                    AnalyticsReporter.sendLogEvent(EmailReceiveActivity.this, "bind email", "绑定邮箱成功", null, 0);
                    finish();
                } else {
                    if (waitingForConfirm) {
                        waitingForConfirm = false;
                        showResultDialog(5);
                    }
                }
            } else if ("ws.cysano.im.model.constant.RESET_SUPERPASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int ret = intent.getIntExtra("errCode", -1);
                // Only 80865 produces feedback (the change-blocked toast); any other code just
                // closes the progress dialog.
                if (ret == 80865) {
                    showResultDialog(changeBlockedCode);
                }
            } else if ("ws.cysano.im.model.constant.GET.CONFIRMED_EMAIL".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    // finish() does not stop this method, so cleanup still runs after
                    // finishWithSuccess returns.
                    finishWithSuccess(context);
                    FileUtils.cleanUp(EmailReceiveActivity.this);
                } else {
                    if (waitingForConfirm) {
                        waitingForConfirm = false;
                        showResultDialog(5);
                    }
                }
            }

        }
    };

    /**
     * Completes the email-confirmed flow. It clears the pending flag, then either stores a hint
     * under a fresh key or re-encrypts the super password under the recovered main key, and
     * finally opens the success screen. A key that cannot be recovered forces logout, unless the
     * session is muted.
     */
    public void finishWithSuccess(Context context) {

        SettingTable.saveBooleanSetting(PreferenceStore.emailConfirmPending, false, context);
        Intent intent = new Intent();
        // The "from"="modifypwd" extra is added only when the session is neither muted nor
        // pending.
        if (!appState.isMuted && !appState.isPending) {
            intent.putExtra("from", "modifypwd");
        }
        AesStringCodec aesStringCodec2 = new AesStringCodec();
        byte[] tempMkey;
        byte[] newMainKey;
        String savePwd;
        String superpasswrod;
        String mainHint = KexinUserTable.getMainHint(EmailReceiveActivity.this);
        // The fresh-key branch needs all three: an empty main hint, no active call and
        // applyUnreadCounts set; otherwise the existing hint is decrypted.
        if (TextUtil.isEmpty(mainHint) && !appState.isCallActive && appState.applyUnreadCounts) {
            storeResetKey();
        } else {

            // With no saved reset record, the main hint is decrypted with the session authToken
            // and the password is the double MD5 of the session email; with a record, both come
            // from that record.
            ResetSuperPasswordRecord resetCmd = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");
            if (resetCmd == null) {
                tempMkey = aesStringCodec2.decryptBase64Aes(appState.authToken, mainHint);
                superpasswrod = clientInstance.MD5Digest(clientInstance.MD5Digest(appState.currentUserEmail));
            } else {
                tempMkey = aesStringCodec2.decryptBase64Aes(resetCmd.authToken, mainHint);
                superpasswrod = resetCmd.doubleMd5Password;
            }
            newMainKey = tempMkey;
            // When the key is null and the session is muted, this check is skipped and the flow
            // goes on.
            if (newMainKey == null && !appState.isMuted) {
                AnalyticsReporter.sendLogEvent(EmailReceiveActivity.this, "error", "Mainkey_Null_Error", "EmailReceive", 0);
                Logger.logInfo("EmailReceiveActivity", "mainkey null . inRecoverAccount = " + appState.isPending);
                logout();
                return;
            }
            // If a super password is already set, the recovered key is also saved through
            // SuperPasswordHelper under the session email.
            if (SuperPasswordHelper.isSuperPasswordSet()) {
                SuperPasswordHelper.savePassword(EmailReceiveActivity.this, appState.currentUserEmail, newMainKey);
            }
            // Replaces the stored main hint with the password encrypted under the recovered key.
            savePwd = aesStringCodec2.encryptToBase64(superpasswrod, newMainKey);
            KexinUserTable.saveMainHint(EmailReceiveActivity.this, savePwd);
        }

        intent.setClass(EmailReceiveActivity.this, SetSuperPasswordSuccessActivity.class);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();

    }

    /**
     * Same hint-storing steps as the setup success path, but the password comes from the saved
     * reset record; a missing record logs and returns without storing anything.
     */
    public void storeResetKey() {
        // read from ReSetSuperPasswordCmd
        ResetSuperPasswordRecord setSuperPasswordCmd = (ResetSuperPasswordRecord) AccountHelper.readObject2(this, "reSetSuperPasswordCmd");
        if (setSuperPasswordCmd == null) {
            Logger.logError("EmailReceiveActivity", "Deserialization ReSetSuperPwdCmd error");
            return;
        }
        AesStringCodec aesStringCodec = new AesStringCodec();
        KeyManager keyManager = new KeyManager();
        byte[] newMainKey = keyManager.getKeyByAuthority(UserSession.getInstance().getCurrentUserId());
        String superpasswrod = setSuperPasswordCmd.doubleMd5Password;
        String savePwd = aesStringCodec.encryptToBase64(superpasswrod, newMainKey);
        KexinUserTable.setHintById(UserSession.getInstance().getCurrentUser().recordId, EmailReceiveActivity.this, savePwd);
        Logger.logInfo("protected", "has protected");

    }

    /**
     * Builds and sends the forget-password request. Starting from email e: m1=MD5(e), m2=MD5(m1);
     * the password token is MD5(m2), and the super password is m2 itself, recomputed on the next
     * line.
     */
    public final void sendForgetPasswordRequest() {
        ResetSuperPasswordCmd resetSuperPasswordCmd = new ResetSuperPasswordCmd();
        String email = appState.currentUserEmail;
        String tString = clientInstance.MD5Digest(email);
        String tString2 = clientInstance.MD5Digest(tString);
        final String passwordToken = clientInstance.MD5Digest(tString2);
        String superpassword = clientInstance.MD5Digest(clientInstance.MD5Digest(email));
        resetSuperPasswordCmd.deviceId = clientInstance.GetDeviceID(null, 0);
        resetSuperPasswordCmd.userId = appState.userId;
        resetSuperPasswordCmd.noCode = "0";
        // json, secureQAs and passwordToken are URL-encoded so they can go into the form string;
        // if encoding fails, those three fields stay unset.
        String json = buildEmailJson();
        try {
            String jsonencode = URLEncoder.encode(json, "utf-8");
            String secureQAs = buildSecurityQaJson();
            String encodeQA = URLEncoder.encode(secureQAs, "utf-8");
            String tempPasswordToken = URLEncoder.encode(passwordToken, "utf-8");
            resetSuperPasswordCmd.secureQAs = encodeQA;
            resetSuperPasswordCmd.json = jsonencode;
            resetSuperPasswordCmd.passwordToken = tempPasswordToken;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        resetSuperPasswordCmd.clientIp = jucore.getSystemContext().getLocalIpAddress();
        resetSuperPasswordCmd.oldPasswordToken = clientInstance.MD5Digest(appState.authToken);
        // Key material depends on appState.initCalls. "version2" reuses the contact and mcm key
        // already in the session. "version1" with 3 language codes makes new keys and a key file.
        // "version1" with 6 codes first restores the mcm key and then rebuilds as in version2. Any
        // other case leaves encodedKey as it was.
        if ("version2".equals(appState.initCalls)) {
            KeyManager keyManager = new KeyManager();
            buildVersion2Keys(appState, resetSuperPasswordCmd, keyManager);
        } else if ("version1".equals(appState.initCalls)) {
            KeyManager keyManager = new KeyManager();
            if (appState.languageCodes != null && appState.languageCodes.length == 3) {
                saveKeysToFile(appState, resetSuperPasswordCmd, keyManager);
                // A null encodedKey means saveKeysToFile could not write keys.txt, so nothing is
                // saved or sent.
                if (encodedKey == null) {
                    return;
                }
            } else if (appState.languageCodes != null && appState.languageCodes.length == 6) {
                restoreVersion1Keys(appState, appState.languageCodes, keyManager);
                buildVersion2Keys(appState, resetSuperPasswordCmd, keyManager);
            }
        }
        try {
            AesCipher aesCipher = new AesCipher();
            byte[] encryptContent = aesCipher.encryptAesWithIv(superpassword.getBytes(), KexinApp.keyMaterial);
            // Cookie segments, in order: "version2", "100", Base64 of the super password
            // AES-encrypted under KexinApp.keyMaterial, "algver1", the session's initContacts, and
            // encodedKey. If encryption throws, secureCookie stays unset.
            String secureCookie = "version2.100." + Base64.encodeToString(encryptContent, 10) + '.' + "algver1." + appState.initContacts + '.' + encodedKey;
            resetSuperPasswordCmd.secureCookie = secureCookie;
        } catch (Exception e) {
            e.printStackTrace();
        }

        clientInstance.GetClientCoreVersion();
        Logger.logInfo("reSetupSuperPassword", "resetSupperPasswordRewrite deviceId=" + resetSuperPasswordCmd.deviceId + "," +
                " userId=" + resetSuperPasswordCmd.userId + ", json=" + resetSuperPasswordCmd.json + ", gpsHint=" +
                resetSuperPasswordCmd.gpsHint);
        // The cookie is kept in the session, and that copy goes into the saved record that
        // sendResetSuperPassword later copies back into its command.
        appState.initConversations = resetSuperPasswordCmd.secureCookie;
        ResetSuperPasswordRecord pp = new ResetSuperPasswordRecord(resetSuperPasswordCmd.userId, resetSuperPasswordCmd.json, resetSuperPasswordCmd.oldPasswordToken,
                resetSuperPasswordCmd.gpsHint, appState.initConversations, resetSuperPasswordCmd.passwordToken, resetSuperPasswordCmd.secureQAs,
                resetSuperPasswordCmd.latitude, resetSuperPasswordCmd.longitude, appState.authToken, superpassword);
        // The record holds the authToken and double-MD5 password, which finishWithSuccess,
        // storeResetKey and requestEmailConfirmCheck read later.
        AccountHelper.saveObject(this, "reSetSuperPasswordCmd", pp);
        AccountHelper.saveString(this, resetSuperPasswordCmd.secureCookie);
        // The request is sent as a form string through the generic REST call under the
        // "forgetPassword" name.
        String PostData = buildResetParams(resetSuperPasswordCmd);
        clientInstance.CommonRestCall(0L, 31, PostData, "forgetPassword", resetSuperPasswordCmd.userId);

    }

    /**
     * Recovers the mcm key from stored elements. The contact string at codeFour becomes
     * initContacts, and together with apiKey it salts a PBKDF2 key derived from authToken. That
     * key decrypts the Base64 element at codeFive, and the result is stored in avatarBytes for
     * buildVersion2Keys to re-encrypt.
     */
    public final void restoreVersion1Keys(final UserSession temp, final String[] elements, final KeyManager keyManager) {
        String tempContact = elements[AppContextHolder.codeFour];
        temp.initContacts = tempContact;
        byte[] contactIdBytes = (tempContact + temp.apiKey).getBytes();
        byte[] contactSignatureBytes = keyManager.pbkdf2Bytes(temp.authToken, contactIdBytes, temp.initAll, 256);
        byte[] encryptedContactIdPart = Base64.decode(elements[AppContextHolder.codeFive], 10);
        AesCipher aesCipher = new AesCipher();
        byte[] mcmId = aesCipher.decryptAes(encryptedContactIdPart, contactSignatureBytes);
        temp.avatarBytes = mcmId;
    }

    /**
     * Creates a new AES-128 mcm key and a random 16-character contact string, then produces two
     * encrypted copies of the key (encodedKey and encodedSecret) and writes a separate AES-256
     * key, wrapped under a key derived from the mcm key, to keys.txt.
     */
    public final void saveKeysToFile(final UserSession temp, final ResetSuperPasswordCmd cmd, final KeyManager keyManager) {
        AesKeyManager aesKeyManager = new AesKeyManager();
        byte[] mcmId = aesKeyManager.generateAes128Key();
        String tempContact = TextUtil.randomString(16);
        temp.initContacts = tempContact;
        byte[] contactIdBytes = (tempContact + temp.apiKey).getBytes();
        String loginUserEmailMd5 = clientInstance.MD5Digest(clientInstance.MD5Digest(temp.currentUserEmail));
        // The PBKDF2 password is the double MD5 of the email, matching what buildVersion2Keys
        // derives later for the same slot.
        byte[] contactSignatureBytes = keyManager.pbkdf2Bytes(loginUserEmailMd5, contactIdBytes, temp.initAll, 256);
        AesCipher aesCipher = new AesCipher();
        byte[] encryptedContactIdPart = aesCipher.encryptAesWithIv(mcmId, contactSignatureBytes);
        encodedKey = Base64.encodeToString(encryptedContactIdPart, 10);
        // Joined with "_", for example "name_12.5_45.1_q_a"; fallbackSecret stores the MD5 of this
        // string, not the string itself.
        String identifier = temp.currentUserName + "_" + temp.secureCookieLat + "_" + temp.secureCookieLng + "_" + temp.question + "_" + temp.answer;
        String identifierMd5 = clientInstance.MD5Digest(identifier);
        temp.fallbackSecret = identifierMd5;
        byte[] identifierBytes = (tempContact + temp.apiSecret).getBytes();
        byte[] identifierSignatureBytes = keyManager.pbkdf2Bytes(identifierMd5, identifierBytes, temp.secondaryIterations, 256);
        byte[] encryptedIdentifierIdentifierPart = aesCipher.encryptAesWithIv(mcmId, identifierSignatureBytes);
        encodedSecret = Base64.encodeToString(encryptedIdentifierIdentifierPart, 10);

        byte[] originKey = aesKeyManager.generateAes256Key();
        // Encoded without line breaks because the Base64 text is used as the PBKDF2 password on
        // the next lines.
        String MCM = Base64.encodeToString(mcmId, Base64.NO_WRAP);

        byte[] stringKey = (tempContact + temp.backupKey).getBytes();
        byte[] tempMkey = keyManager.pbkdf2Bytes(MCM, stringKey, temp.initBilling, 256);
        byte[] tempEncryptedVal = aesCipher.encryptAes(originKey, tempMkey);
        // 对tempEncryptedVal进行base64 编码
        String keyAfterBase64 = Base64.encodeToString(tempEncryptedVal, Base64.NO_WRAP);

        LocaleFileWriter localWriter = new LocaleFileWriter();
        try {
            localWriter.writeFile(StoragePaths.keysDirectory, "keys.txt", keyAfterBase64);
        } catch (IOException e) {
            e.printStackTrace();
            // Clears encodedKey so sendForgetPasswordRequest sees the failure and aborts.
            encodedKey = null;
        }
    }

    /**
     * Re-encrypts the mcm key already held in avatarBytes under new derived keys, setting
     * encodedKey and encodedSecret. avatarBytes must be filled first: the version2 path expects it
     * in the session, and the 6-element version1 path fills it through restoreVersion1Keys.
     */
    public final void buildVersion2Keys(final UserSession appState, final ResetSuperPasswordCmd resetSuperPasswordCmd, final KeyManager keyManager) {
        String storedContact = appState.initContacts;
        String temEmailPassword = appState.currentUserEmail;
        String tempEmailMd5 = clientInstance.MD5Digest(temEmailPassword);
        String initEmailMd5 = clientInstance.MD5Digest(tempEmailMd5);
        byte[] tempContactId = (storedContact + appState.apiKey).getBytes();
        byte[] tempSignatureBytes = keyManager.pbkdf2Bytes(initEmailMd5, tempContactId, appState.initAll, 256);
        byte[] mcmId = appState.avatarBytes;
        AesCipher aesCipher = new AesCipher();
        byte[] tempEncryptedVal = aesCipher.encryptAesWithIv(mcmId, tempSignatureBytes);
        encodedKey = Base64.encodeToString(tempEncryptedVal, 10);
        String tempName = appState.currentUserName;
        String temNotification = appState.question;
        String temChatSetting = appState.answer;
        // Unlike saveKeysToFile, this identifier takes latitude and longitude from the command,
        // and fallbackSecret keeps the raw identifier rather than its MD5.
        String newIdentifier = tempName + "_" + resetSuperPasswordCmd.latitude + "_" + resetSuperPasswordCmd.longitude + "_" + temNotification + "_" + temChatSetting;
        appState.fallbackSecret = newIdentifier;
        byte[] tempNewIdentifierBytes = (storedContact + appState.apiSecret).getBytes();
        byte[] tempNewSignatureBytes = keyManager.pbkdf2Bytes(newIdentifier, tempNewIdentifierBytes, appState.secondaryIterations, 256);
        byte[] tempNewEncryptedVal = aesCipher.encryptAesWithIv(appState.avatarBytes, tempNewSignatureBytes);
        encodedSecret = Base64.encodeToString(tempNewEncryptedVal, 10);
    }

    /**
     * Builds the email JSON for the reset request, using appState.currentUserName for the plain,
     * encrypted and MD5 email fields. Language is 1 when the locale country is CN and 0 otherwise.
     * A phone code that does not parse as an integer throws before the try block.
     */
    public final String buildEmailJson() {
        String country = getResources().getConfiguration().locale.getCountry();
        int countryCode = Integer.parseInt(PhoneCallUtil.detectSimCountry(this).phoneCode);
        long clientversion = clientInstance.GetClientCoreVersion();
        String email = appState.currentUserName;
        String emailEncrypt = clientInstance.Encrypt(email);
        Logger.logInfo("resetsuperpassword---email", emailEncrypt);
        String emailMD5 = clientInstance.MD5Digest(email);
        int languageInt = 0;
        if (country.equalsIgnoreCase("CN")) {
            languageInt = 1;
        } else {
            languageInt = 0;
        }
        JSONObject json;
        try {
            json = new JSONObject();
            URLEncoder.encode(emailEncrypt, "utf-8");
            json.put("Email", email);
            json.put("EmailEncrypt", emailEncrypt);
            json.put("EmailMd5", emailMD5);
            json.put("Language", languageInt);
            json.put("CountryCode", countryCode);
            json.put("ClientVersion", clientversion);
            Log.i("JsonString :", json.toString());
            return json.toString();
        } catch (Exception e) {
            // Any exception while building the JSON returns null instead of a string.
            return null;
        }
    }

    /**
     * Joins the command fields into a form string that starts with "&" and ends with
     * "&apiVersion=1", for example "&deviceId=D&userId=7&noCode=0&json=...". Values are inserted
     * as they are; only json, secureQAs and passwordToken were URL-encoded earlier.
     */
    public final String buildResetParams(ResetSuperPasswordCmd cmd) {
        String temSecureCookie = cmd.secureCookie;
        String temOldPasswordToken = cmd.oldPasswordToken;
        long temUserId = cmd.userId;
        String temDeviceId = cmd.deviceId;
        String temNoCode = cmd.noCode;
        String temJson = cmd.json;
        String clientIp = cmd.clientIp;
        String secureQAs = cmd.secureQAs;
        String temPasswordToken = cmd.passwordToken;

        String PostData = "&deviceId=" + temDeviceId + "&userId=" + temUserId + "&noCode=" + temNoCode + "&json=" +
                temJson + "&clientIp=" + clientIp + "&oldPasswordToken=" + temOldPasswordToken +
                "&secureCookie=" + temSecureCookie + "&passwordToken=" + temPasswordToken + "&secureQAs=" + secureQAs +
                "&apiVersion=1";
        return PostData;
    }

    /**
     * Returns a one-element JSON array, [{"q":MD5(MD5(question)),"a":MD5(MD5(answer))}], or null
     * if building it throws.
     */
    public final String buildSecurityQaJson() {
        KexinApp kexinApp = (KexinApp) getApplication();
        try {
            List<org.json.simple.JSONObject> secureQAsList = new ArrayList<org.json.simple.JSONObject>();

            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();

            jsonObject.put("q", clientInstance.MD5Digest(clientInstance.MD5Digest(appState.question)));
            jsonObject.put("a", clientInstance.MD5Digest(clientInstance.MD5Digest(appState.answer)));
            secureQAsList.add(jsonObject);

            JSONArray jsonObjectSecureQAs = new JSONArray();

            jsonObjectSecureQAs.addAll(secureQAsList);

            return jsonObjectSecureQAs.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onClick(View v) {
        // Repeated fast taps are dropped, so a double tap cannot send two requests.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.account_confirm_email_btn:
                // Arms the failure dialog for the reply to this press; only the setup path shows a
                // progress dialog.
                waitingForConfirm = true;
                if ("ModifySuperPasswordConfirmEmailActivity".equals(fromSource)) {
                    requestEmailConfirmCheck();
                } else {
                    progressDialog.show();
                    checkSuperPasswordSetup();

                }
                break;
            case R.id.account_resend_email_btn:
                resendButton.setEnabled(false);
                resendButton.getBackground().setAlpha(100);
                resendTimeView.setVisibility(View.VISIBLE);
                // The shared flag is set after starting, so later presses and onResume see a
                // running countdown and do not restart it.
                if (!CountdownTimer.running) {
                    resendTimer.startCountdown();
                    CountdownTimer.running = true;
                }
                // resend
                if ("ModifySuperPasswordConfirmEmailActivity".equals(fromSource)) {
                    if (!SuperPasswordHelper.isSuperPasswordSet() && !appState.isMuted) {
                        sendResetSuperPassword();
                    } else {
                        sendForgetPasswordRequest();
                    }
                } else {
                    if (SuperPasswordHelper.isSuperPasswordSet()) {
                        SuperPasswordSetup.linkEmail(clientInstance, jucore, this, accountName);
                    } else {
                        sendSetupSuperPassword();
                    }
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
        }

    }

}
