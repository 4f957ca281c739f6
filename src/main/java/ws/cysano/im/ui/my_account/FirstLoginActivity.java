/*
 * Runs the account-restore login: the user types an email and password, the activity connects to
 * the server, checks the account, activates the password, and then logs in, opens the set-password
 * screen or restores cloud data. Replies arrive as Messages on handler, hooked up through the
 * Jucore instance callback in onResume, and as two broadcasts caught by superPasswordReceiver.
 * Each reply fires the next request, so the state set along the way (emailMode, verifyResult,
 * userId, userData, useMd5Password) must be filled in that order. Worker threads ping and connect,
 * or download a cloud zip, and report back by posting codes to handler.
 */
package ws.cysano.im.ui.my_account;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.call.intercept.AccountDeactivator;
import app.analytics.AnalyticsReporter;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.FriendControlDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.InviteFriendDao;
import app.telvivex.db.MatchedFriendTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.chat.util.DateTimeUtils;
import app.chat.util.LocationHelper;
import app.ui.dialog.MessageDialog;
import app.util.doc.PrivateDocUtils;
import app.util.locale.LocaleUtil;
import app.sync.tasks.CloudKeyDownloadThread;
import app.session.ActivityStack;
import app.session.UserSession;
import app.common.lib.model.cloud.restore.SuperPasswordAlert;
import app.config2.AppContextHolder;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import j.a.a.g.model.Country;
import j.a.a.g.model.EmptyTask;
import app.superpassword.SuperPasswordHelper;
import user.profile.UserProfile;
import app.notification.push.PushManager;
import app.permission.PermissionManager;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.BitmapUtils;
import app.util.CameraCallbacks;
import app.util.CameraHelper;
import app.util.ClickDebounce;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PermissionGuideDialog;
import app.util.PhoneCallUtil;
import app.util.TelviVexUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.io.File;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatePaswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.cloud.CloudFirstRestoreOperationActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * login.
 */
@SuppressWarnings("deprecation")
public class FirstLoginActivity extends BaseActivity implements View.OnClickListener {
    public static String TAG16 = FirstLoginActivity.class.getSimpleName();
    /**
     * Sent as an argument of both CheckActivaterUser requests, the as-typed check and the
     * lowercase retry.
     */
    public final String appPackage = "com.kexing.im";
    public EditText emailInput;
    public EditText pinInput;
    public Button nextButton;
    public Jucore jucore;
    public IClientInstance clientInstance;
    /**
     * Counts connection failures seen by handleConnectError. It is never reset in this class, so
     * it spans every attempt made while this activity lives.
     */
    public int retryCount = 0;
    public LoadingDialog progressDialog;
    /**
     * Read from the launching Intent's "ReActive" extra. When true, a verified account is set up
     * locally and logged in directly; otherwise the flow goes through SetAccountPasswordActivity
     * or the cloud restore screen.
     */
    public boolean reActive = false;

    public UserSession globalState;
    public Bundle userData;
    public UserProfile userSettings;
    public String avatarPath;
    public String email;
    public LocationHelper locationTracker;
    /**
     * Set just before connectToServer runs. Message 100000 only starts the account check while
     * this is true, and a ping failure leaves it set, so a connection that succeeds on retry still
     * continues the flow.
     */
    public boolean connecting;

    public SurfaceView cameraPreview;
    /**
     * True once message 65312 has attached and configured the camera preview. It is cleared
     * whenever the preview surface is created or destroyed.
     */
    public boolean previewReady = false;

    /**
     * Set by the existence-check broadcast: errCode 0 makes it true, anything else false. When
     * true, activatePassword sends a double MD5 of the password and marks hasSuperPassword; when
     * false, the password is sent as typed.
     */
    public boolean useMd5Password = true;
    public CameraCallbacks cameraCallbacks;
    public long userId;
    /**
     * Whole bundle of the successful account check from message 27. The receiver later passes it
     * to activatePassword, which reads displayName and userID from it.
     */
    public Bundle verifyResult;
    public boolean pendingSuperPasswordReset;
    // 为了兼容大小写
    public int emailMode = 0;
    public TextView forgotPasswordText;
    public TextView forgotPasswordNote;
    public Country countryInfo;
    /**
     * True only when external storage reports MEDIA_MOUNTED. The camera preview and photo capture
     * are used only while it is true.
     */
    public boolean hasExternalStorage = false;
    /**
     * Single dispatcher for server callbacks and worker-thread results. It is created during
     * construction on the UI thread, so every branch runs there and may touch views directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Takes an image path from obj and stores it as avatarPath before
            // sendVerificationEmail runs, because that method encodes the file at avatarPath.
            case 2: {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                avatarPath = (String) msg.obj;
                sendVerificationEmail();
            }
            break;
            // Timeout. Clearing connecting here means a later connection success will not start
            // the account check on its own.
            case 16: {
                if (isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                connecting = false;
                MessageDialog msgDialog = new MessageDialog(FirstLoginActivity.this);
                msgDialog.setTitle(R.string.timeout_title);
                msgDialog.setMessage(R.string.timeout_content);
                msgDialog.setSingleButton(R.string.ok, null);
                msgDialog.show();
            }
            break;
            // Posted by connectToServer or showConnectingAndRetry when the ping returns -1 or -2.
            case 19: {
                if (isFinishing()) {
                    return;
                }
                handleConnectError();
            }
            break;
            // Account-check reply. A failure while the email was sent as typed (emailMode 1)
            // retries once in lowercase; a failure in lowercase mode ends at dialog 5.
            case 27: {
                // On success the whole reply and its userID are kept. checkSecurePasswordSet uses
                // the userID now, and the verify and restore steps reuse it later.
                if (msg.arg1 == 0) {
                    verifyResult = msg.getData();
                    userId = verifyResult.getLong("userID");
                    globalState.userId = userId;
                    AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_validate_email_success", null, 0L);
                    checkSecurePasswordSet(userId);
                } else if (1 == emailMode) {
                    checkAccountLowercase();
                } else {
                    AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_validate_email_fail", String.valueOf(msg.arg1), 0L);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    showErrorDialog(5);
                }
            }
            break;
            // Set-password result. arg1 0 means success and continues to verifyAccountEmail.
            case 28: {
                if (msg.arg1 == 0) {
                    globalState.applyUnreadCounts = true;
                    // Stores a single MD5 of the typed password. activatePassword sends two rounds
                    // and verifyAccountEmail sends three.
                    String decryptedPassword = Jucore.getInstance().getCrypto().MD5String(pinInput.getText().toString().trim());
                    SettingTable.saveBooleanSetting(PreferenceStore.clickInAccountView, true, FirstLoginActivity.this);
                    SettingTable.saveSetting(PreferenceStore.passwordAtMd5, decryptedPassword, FirstLoginActivity.this);
                    if (1 == emailMode) {
                        email = emailInput.getText().toString().trim();
                    } else {
                        email = emailInput.getText().toString().trim().toLowerCase();
                    }
                    // 暂时保存邮箱，当登入密码设置成功时，保存邮箱到本地
                    SettingTable.saveSetting(PreferenceStore.bindedEmail, email, FirstLoginActivity.this);
                    SettingTable.saveBooleanSetting(PreferenceStore.queryBindedEmail, false, FirstLoginActivity.this);
                    // userData must be filled here before anything reads it: verifyAccountEmail,
                    // openSetPasswordScreen, message 603 and handleRestoreState all take userID,
                    // kexinId or hasRegist from it.
                    userData = msg.getData();
                    AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_set_password_success", null, 0L);
                    verifyAccountEmail();
                } else {
                    AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_set_password_fail", String.valueOf(msg.arg1), 0L);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Undoes the hasSuperPassword mark that activatePassword set before it sent
                    // the double-hashed password.
                    if (useMd5Password) {
                        SettingTable.saveBooleanSetting(PreferenceStore.hasSuperPassword, false, FirstLoginActivity.this);
                    }

                    // Error 60214 gets its own warning, dialog 7. Any other error shows the
                    // attempts left from the reply's remainNum, where 0 or less means the account
                    // is locked out.
                    if (60214 == msg.arg1) {
                        showErrorDialog(7);
                    } else {
                        showPasswordAttemptsError(msg.getData().getInt("remainNum"));
                    }
                }
            }
            break;
            // Cloud zip download failed (code 1). If no front-camera capture starts, the
            // set-password screen opens with no photo; if a capture does start, only an analytics
            // event is sent here.
            case 301: {
                if (!isCameraAvailable()) {
                    String content = buildEmailContent();
                    String emailAddr = emailInput.getText().toString().trim().toLowerCase();
                    openSetPasswordScreen(content, emailAddr, "");
                } else {
                    AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_start_main_activity_error", null, 0L);
                }
            }
            break;
            // Download reported success but left an empty file (code 2). The dialog offers to run
            // DownloadThread again.
            case 315: {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showNetworkErrorDialog();
            }
            break;
            // Forwards a restore-progress bundle; only state 6 has an effect, in
            // handleRestoreState.
            case 501: {
                Bundle bundle = msg.getData();
                handleRestoreState(bundle);
            }
            break;
            // Starts the cloud zip download off the UI thread. Its outcome returns here as message
            // 603, 301 or 315.
            case 601: {
                AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_cloud_download_btl", null, 0L);
                new DownloadThread().start();
            }
            break;
            // Zip downloaded. userID, kexinId, hasRegist, the detected country and the typed
            // password are handed to CloudFirstRestoreOperationActivity, so userData must already
            // be set by message 28.
            case 603: {
                UserSession.getInstance().applyUnreadCounts = false;

                SuperPasswordAlert.markSuperPasswordAlertShown(FirstLoginActivity.this);

                Intent openTo_nextView = new Intent(FirstLoginActivity.this, CloudFirstRestoreOperationActivity.class);
                openTo_nextView.putExtra("userID", userData.getLong("userID"));
                openTo_nextView.putExtra("kexinId", userData.getLong("kexinId"));
                openTo_nextView.putExtra("hasRegist", userData.getBoolean("hasRegist"));
                openTo_nextView.putExtra("country", countryInfo);
                openTo_nextView.putExtra("pwd", pinInput.getText().toString().trim());
                startActivity(openTo_nextView);
                AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "\u6062\u590d\u8d26\u6237_\u9a8c\u8bc1\u8d26\u6237\u63a5\u53e3\u8fd4\u56de\u6210\u529f_\u6709\u4e91\u6570\u636e", null, 0L);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            break;
            // Arrives with the preview's SurfaceHolder after the camera is opened from
            // CameraSurfaceCallback. It attaches the preview and records whether configureCamera
            // succeeded; any exception leaves previewReady false instead of crashing.
            case 65312: {
                SurfaceHolder surfaceHolder = (SurfaceHolder) msg.obj;
                if (CameraHelper.camera != null) {
                    try {
                        CameraHelper.camera.setPreviewDisplay(surfaceHolder);
                        boolean configCompleted = CameraHelper.configureCamera(surfaceHolder);
                        previewReady = configCompleted;
                    } catch (Exception e) {
                        e.printStackTrace();
                        previewReady = false;
                    }
                }
            }
            break;
            // Connection result. With result 0, either the pending account check starts
            // (connecting) or the pending super-password reset screen opens; each flag is cleared
            // first so the step runs once. A non-zero result is ignored here.
            case 100000: {
                Bundle bundle = msg.getData();
                ClientConnectedIndication connectRes = (ClientConnectedIndication) bundle
                        .getSerializable("connect");

                if (connectRes.result == 0) {
                    if (connecting) {
                        connecting = false;
                        startActivationCheck();
                    } else if (pendingSuperPasswordReset) {
                        pendingSuperPasswordReset = false;
                        Intent openTo_nextView = new Intent(FirstLoginActivity.this, ReSetSuperPasswordFirstActivity.class);
                        startActivity(openTo_nextView);
                    }
                }
                break;
            }
            case 100002: {
                int errCode = msg.getData().getInt("errorCode");

                if (isFinishing()) {
                    return;
                }

                // Only these three codes count toward handleConnectError's retry limit; other
                // codes are ignored.
                if (errCode == -1 || errCode == -2 || errCode == -99) {
                    handleConnectError();
                }
            }
            break;

            default:
                break;

            }

        }
    };

    /**
     * Downloads the cloud zip into the temp directory with up to three attempts. It returns 0 as
     * soon as one attempt reports success and leaves a non-empty file. After three misses only the
     * last attempt decides: 2 if it reported success with an empty file, 1 if it failed. For
     * example, fail, fail, then success-but-empty returns 2.
     */
    public int downloadCloudFile(Context context) {
        String zipFullName = StoragePaths.downloadTempDirPath + StorageConfig.zipName;
        TelviVexUtil.ensureDirExists(StoragePaths.downloadTempDirPath);

        String otherDir = StorageConfig.otherDirPath;
        String remotePath = otherDir + StorageConfig.zipName;

        boolean downResult = false;

        for (int i = 0; i < 3; i++) {
            downResult = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(zipFullName, remotePath, "", "", "", StorageConfig.emptyTextTwo, StorageConfig.emptyTextOne);
            Logger.logError(TAG16, "downloadResult:" + downResult + "file size:  " + (new File(zipFullName).length() > 0));
            if (downResult && new File(zipFullName).length() > 0) {
                return 0;
            }
        }
        if (downResult) {
            return 2;
        }
        return 1;
    }

    /**
     * Runs downloadCloudFile on its own thread and maps the result to handler messages: 0 to 603,
     * 1 to 301 and 2 to 315.
     */
    public class DownloadThread extends Thread {
        @Override
        public void run() {
            int resultCode = downloadCloudFile(FirstLoginActivity.this);
            if (resultCode == 0) {
                handler.sendEmptyMessage(603);
            } else if (resultCode == 1) {
                handler.sendEmptyMessage(301);
            } else if (resultCode == 2) {
                handler.sendEmptyMessage(315);
            }
        }
    }

    /**
     * Builds the notification email body from the device model, the current time and, when
     * LocaleUtil.isChinaOrNonGooglePlay is false, a map link to the current coordinates. The
     * location is read right after requestLocation, so if none is known yet the link argument
     * stays empty. Accounts with a super password get the rewrite_ template.
     */
    public final String buildEmailContent() {

        String content = "";
        String deviceModel = Build.MODEL;
        String emailLocationLink = "";
        String email_time_content = DateUtil.currentDateTime();
        if (!LocaleUtil.isChinaOrNonGooglePlay(this)) {
            locationTracker = new LocationHelper(0L, true);
            locationTracker.requestLocation(this);
            if (locationTracker.location != null) {
                double latitude = locationTracker.location.getX();
                double longitude = locationTracker.location.getY();
                emailLocationLink = "http://maps.google.com/maps?q=login@" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "&z=19";
            }
        }
        if (SuperPasswordHelper.hasSuperPassword()) {
            content = getString(R.string.rewrite_my_account_first_login_email_content, deviceModel, email_time_content, emailLocationLink);
        } else {
            content = getString(R.string.my_account_first_login_email_content, deviceModel, email_time_content, emailLocationLink);
        }

        return content;
    }

    /**
     * Acts only on state 6, and ignores a null bundle and every other state. On state 6 it writes
     * the restored IDs and country into the profile, queues the old account through
     * cleanupAccount, logs out and opens SignInActivity.
     */
    public final void handleRestoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        int state = bundle.getInt("state");
        if (state == 6) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            userSettings = UserSession.getOrCreate(this).getSettingsStore();
            userSettings.region = countryInfo;
            userSettings = globalState.getSettingsStore();
            userSettings.publicUserId = userData.getLong("kexinId");
            userSettings.userId = userId;
            userSettings.reloadIfNeeded(this);
            ActivityStack.getInstance().finishAll();

            // 销毁原来的账号
            cleanupAccount(userId);
            Logger.logInfo("deactive userId:", "" + userId);
            ToastUtils.showToast(this, "恢复成功！");

            logout();
            Intent signInIntent = new Intent(FirstLoginActivity.this, SignInActivity.class);
            startActivity(signInIntent);

        }
    }


    /**
     * Delegates to AccountDeactivator.queuePendingMessages for the given user ID. It is called
     * after a restore (handleRestoreState) and, in reActive mode, when the account was already
     * registered.
     */
    public final void cleanupAccount(long accountUserId) {
        AccountDeactivator.queuePendingMessages(accountUserId, this);
    }

    /**
     * Tears down the session: clears notifications and private documents, disconnects the client,
     * resets every session flag, clears session data, stores currentUserId 0 and closes all
     * activities. The user ID for the document reset is read before clearAllData runs.
     */
    private void logout() {
        Logger.logInfo("appStatus", "logout");
        // 清除通知消息
        if (GenericService.notificationManager != null) {
            GenericService.notificationManager.cancelAll();
        }
        PrivateDocUtils.resetDocuments(globalState.getCurrentUserId());
        new EmptyTask().run();

        jucore = Jucore.getInstance();
        FirebaseCrashlytics.getInstance().log("FirstLoginActivity Disconnect");
        jucore.getClientInstance().Disconnect();

        UserSession session = globalState;
        session.isSecondaryNumber = 0;
        session.loggedIn = false;
        session.activated = false;
        session.syncing = false;
        session.restoring = false;
        session.applyUnreadCounts = true;
        session.clearAllData(false);
        PreferenceStore.putInt2("currentUserId", 0, this);
        ActivityStack.getInstance().finishAll();
    }

    @Override
    public void onClick(View v) {

        // Drops a second tap that arrives too quickly, so one press cannot start two flows.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.btn_fist_login_next_step:
            onNextClicked();
            break;
        case R.id.common_title_back_rl:
            SoftInputUtil.hideKeyboard(this);
            finish();
            break;
        case R.id.common_title_right_question_rl: {
            Intent openTo_nextView = new Intent(FirstLoginActivity.this, FirstLoginHelpActivity.class);
            openTo_nextView.putExtra("ReActive", reActive);
            startActivity(openTo_nextView);
            AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "\u6062\u590d\u8d26\u6237_\u70b9\u51fb?\u4e8b\u4ef6", null, 0L);
        }
        break;
        // Opens the super-password reset screen. Outside reActive mode the session is muted first.
        case R.id.forgot_super_password_textview: {
            Intent resetPasswordIntent = new Intent(FirstLoginActivity.this, ReSetSuperPasswordFirstActivity.class);
            if (!reActive) {
                UserSession.getInstance().isMuted = true;
            }
            startActivity(resetPasswordIntent);
            AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "\u6062\u590d\u8d26\u6237_\u70b9\u51fb\u5fd8\u8bb0\u5bc6\u7801\u4e8b\u4ef6", null, 0L);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Both storage permissions come first. If the check returns false this call stops, and
     * onAllowed calls it again once permission is granted; a denial leaves the user on the screen.
     * With valid input, the caution dialog (4) follows when storage access exists; otherwise
     * access is requested and the user must tap again.
     */
    public final void onNextClicked() {
        String[] requestedPerms = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (!checkAndRequestPermissions(
                "FirstLoginActivityClickNextBtn", 
                "storage", 
                true, 
                requestedPerms, 
                new PermissionManager.ResultCallback() {
                    @Override
                    public void onDenied(PermissionManager.RequestResult result, boolean forever) {}
                    @Override
                    public void onAllowed(PermissionManager.RequestResult result) {
                        onNextClicked();
                    }
                }
            )) {
            return;
        }
        if (validateInput()) {
            if (FileUtils.hasStorageAccess(this)) {
                showErrorDialog(4);
            } else {
                FileUtils.requestStorageAccess(this);
            }
        }
    }

    /**
     * Checks in order that the email is present and well formed, that it exactly matches any email
     * already bound on this device (trimmed, case-sensitive), and that a password was typed. The
     * first failure shows its message and returns false.
     */
    public final boolean validateInput() {
        String email = emailInput.getText().toString().trim();
        String binded_email = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);

        if (TextUtil.isEmpty(email) || !isValidEmail(email)) {
            ToastUtils.showToastResId(FirstLoginActivity.this, R.string.my_account_first_login_enter_email);
            return false;
        }

        if (!TextUtil.isEmpty(binded_email) && !binded_email.equals(email)) {
            showErrorDialog(6);
            return false;
        }
        if (TextUtil.isEmpty(pinInput.getText().toString().trim())) {
            ToastUtils.showToastResId(FirstLoginActivity.this, R.string.my_account_first_login_enter_password);
            return false;
        }
        return true;
    }

    /**
     * Starts a front-camera capture and returns whether takePicture accepted it. It returns false
     * without storage or without a front camera. Callers take true to mean a photo is on its way
     * and skip their direct path.
     */
    public final boolean isCameraAvailable() {
        boolean result = false;
        hasExternalStorage = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            hasExternalStorage = true;
        }
        if (hasExternalStorage) {
            if (CameraHelper.hasFrontCamera()) {
                result = CameraHelper.takePicture(cameraCallbacks.pictureCallback, cameraCallbacks.shutterCallback);
            }
        }
        return result;
    }

    public final void sendVerificationEmail() {
        String content = buildEmailContent();
        String emailAddr = emailInput.getText().toString().trim().toLowerCase();
        String photoStr = BitmapUtils.encodeBitmapToBase64(this, avatarPath);

        // In reActive mode, the email goes out through the client, the photo and body are saved in
        // settings, and login follows at once. Otherwise the set-password screen receives the
        // body, address and photo.
        if (reActive) {
            long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
            int cmdTag = CmdCookieAndTag.getIncCmdTag();
            Logger.logInfo(TAG16, "save send email content");
            clientInstance.SendEmail(cmdCookie, cmdTag, emailAddr, getString(R.string.my_account_pin_email_title), content, null, null, null);

            SettingTable.saveSetting(PreferenceStore.photoStr, photoStr, this);
            SettingTable.saveSetting(PreferenceStore.emailContent, content, this);

            loginAndOpenMain();
        } else {
            openSetPasswordScreen(content, emailAddr, photoStr);
        }
    }

    /**
     * Does nothing until message 28 has filled userData. The typed password is passed along in
     * plain form as "pwd".
     */
    public final void openSetPasswordScreen(String content, String emailAddr, String photoStr) {
        if (userData == null) {
            return;
        }

        Intent openTo_nextView = new Intent(FirstLoginActivity.this, SetAccountPasswordActivity.class);
        openTo_nextView.putExtra("userID", userData.getLong("userID"));
        openTo_nextView.putExtra("kexinId", userData.getLong("kexinId"));
        openTo_nextView.putExtra("hasRegist", userData.getBoolean("hasRegist"));
        openTo_nextView.putExtra("country", countryInfo);
        openTo_nextView.putExtra("content", content);
        openTo_nextView.putExtra("emailAddr", emailAddr);
        openTo_nextView.putExtra("photoStr", photoStr);
        openTo_nextView.putExtra("pwd", pinInput.getText().toString().trim());
        startActivity(openTo_nextView);

        AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "\u6062\u590d\u8d26\u6237_\u9a8c\u8bc1\u8d26\u6237\u63a5\u53e3\u8fd4\u56de\u6210\u529f_\u65e0\u4e91\u6570\u636e", null, 0L);
    }

    /**
     * Closes all other activities first, then sends Login with presence 2, an empty message, and
     * cookie and tag 0. MainActivity opens without waiting for a reply.
     */
    public final void loginAndOpenMain() {
        ActivityStack.getInstance().finishAll();

        LoginCmd loginCmd = new LoginCmd();
        loginCmd.enum_PRESENCE = 2;
        loginCmd.presenceMessage = "";
        clientInstance.Login(0L, 0, loginCmd);
        AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "Login", "Login", null, 0L);
        Intent toMainView = new Intent();
        toMainView.setClass(FirstLoginActivity.this, MainActivity.class);
        startActivity(toMainView);
    }

    /**
     * Loads the session, client, SIM country and reActive flag. countryInfo.phoneCode later goes
     * through Integer.parseInt, so it must be numeric.
     */
    public final void initFields() {
        globalState = UserSession.getInstance();
        globalState.applyUnreadCounts = false;
        Intent backIntent = getIntent();
        reActive = backIntent.getBooleanExtra("ReActive", false);
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        countryInfo = PhoneCallUtil.detectSimCountry(this);
        progressDialog = new LoadingDialog(this);
        hasExternalStorage = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            hasExternalStorage = true;
        }
        cameraCallbacks = new CameraCallbacks();
        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);

        // The Key_5107 and Key_5216 texts apply only when reActive is set and no super password
        // exists; every other combination uses the rewrite_ texts.
        if (!SuperPasswordHelper.hasSuperPassword() && reActive) {
            pinInput.setHint(this.getResources().getString(R.string.Key_5107_master_password_login_box_title1));
        } else {
            pinInput.setHint(this.getResources().getString(R.string.rewrite_Key_5107_master_password_login_box_title1));
        }

        if (!SuperPasswordHelper.hasSuperPassword() && reActive) {
            forgotPasswordText.setText(this.getString(R.string.Key_5216_forget_master_password));
            forgotPasswordNote.setText(this.getString(R.string.Key_5213_forget_login_password_note));
        } else {
            forgotPasswordText.setText(this.getString(R.string.rewrite_Key_5216_forget_master_password));
            forgotPasswordNote.setText(this.getString(R.string.rewrite_Key_5213_forget_login_password_note));
        }
    }

    /**
     * The PIN is masked by PasswordTransformationMethod but keeps the default typeface, and the
     * forgot-password link is underlined.
     */
    public final void initViews() {

        emailInput = findViewById(R.id.first_login_email_input);
        pinInput = findViewById(R.id.first_login_pin_input);
        pinInput.setTypeface(Typeface.DEFAULT);
        pinInput.setTransformationMethod(new PasswordTransformationMethod());
        findViewById(R.id.common_title_right_question_rl).setVisibility(View.VISIBLE);
        nextButton = findViewById(R.id.btn_fist_login_next_step);
        nextButton.setOnClickListener(this);
        forgotPasswordText = findViewById(R.id.forgot_super_password_textview);
        forgotPasswordText.setOnClickListener(this);
        forgotPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordNote = findViewById(R.id.first_login_front);
    }

    public final boolean isValidEmail(String email) {
        final String pattern = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.compile(pattern).matcher(email).matches();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // initViews must run before initFields, because initFields writes hints and texts into the
        // views that initViews finds.
        setContentView(R.layout.first_email_login);
        setCommonTitle(getString(R.string.Key_5227_restore_account));
        initViews();
        initFields();
        requestStoragePermission();
    }

    /**
     * Opens the camera asynchronously once the preview surface exists and frees it when the
     * surface goes away. The handler's message 65312 attaches the preview.
     */
    public class CameraSurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Logger.logInfo("Camera", "camera----------------surfaceChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Logger.logInfo(TAG16, "surfaceCallback====");
            previewReady = false;

            CameraHelper.asyncOpenCamera(holder, handler, hasExternalStorage);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Logger.logInfo("Camera", "camera----------------surfaceDestroyed");
            holder.removeCallback(this);
            CameraHelper.releaseCamera();
            previewReady = false;
        }
    }

    /**
     * Each resume registers a fresh instance callback bound to handler, plus the broadcast
     * receiver; onPause undoes both, so server replies reach this screen only while it is in
     * front. The vault callback variant is used when AppInstallUtil.isVaultPackage is true. The
     * preview callback is added only with storage, a front camera and camera permission not
     * denied.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerSuperPasswordReceiver();
        globalState.isWifiOnly = true;

        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback myClientInstCallback = new MyVaultClientInstCallback(FirstLoginActivity.this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        } else {
            MyClientInstCallback myClientInstCallback = new MyClientInstCallback(FirstLoginActivity.this);
            myClientInstCallback.registHandler(handler);
            jucore.registInstCallback(myClientInstCallback);
        }

        if (hasExternalStorage && CameraHelper.hasFrontCamera() && !PermissionManager.isPermissionDenied(this, Manifest.permission.CAMERA)) {
            SurfaceHolder holder = cameraPreview.getHolder();
            holder.addCallback(new CameraSurfaceCallback());
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay matched.
        unregisterReceiver(superPasswordReceiver);
        // 结束界面，取消注册
        jucore.unRegistInstCallback();
    }

    /**
     * Handles two broadcasts. The existence check sets useMd5Password from errCode (0 gives true)
     * and then activates the password with verifyResult. The verify broadcast, on errCode 0,
     * stores the cookie and any cloud-space URL, updates the super-password flag and chooses the
     * next screen.
     */
    public BroadcastReceiver superPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("ws.cysano.im.model.constant.ACTION_CHECK_IS_EXIST_SUPER_PWD".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    useMd5Password = true;
                    activatePassword(verifyResult);

                } else {
                    useMd5Password = false;
                    activatePassword(verifyResult);
                }
            } else if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                int errCode = intent.getIntExtra("errCode", -1);
                if (errCode == 0) {
                    AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_verify_email_account_success", null, 0L);
                } else {
                    AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_verify_email_account_fail", String.valueOf(errCode), 0L);
                }

                if (errCode == 0) { // 验证成功
                    String cookie = intent.getStringExtra("extra_cookie");
                    AccountHelper.saveString(context, cookie);

                    String cloudSpaceUrl = intent.getStringExtra("extra_user_space_url");
                    if (cloudSpaceUrl != null) {
                        SettingTable.saveSetting(StorageConfig.cloudSpaceUrlKey, cloudSpaceUrl, context);
                    }

                    // The cookie is dot-separated. The field at AppContextHolder.zeroCode is
                    // compared with "version2", and updateCloudFlag reads another field.
                    String[] params = cookie.split("\\.");
                    String cTag = params[AppContextHolder.zeroCode];
                    updateCloudFlag(params);
                    // For a version2 or six-part cookie, a stored cloud URL starts
                    // CloudKeyDownloadThread. With no URL, or any other cookie, the set-password
                    // screen opens unless a camera capture starts.
                    if ("version2".equals(cTag) || params.length == 6) { // cookie为version2时，需要获取有无数据
                        String cloudRemotePath = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, FirstLoginActivity.this);
                        if (!TextUtil.isEmpty(cloudRemotePath)) {
                            // 有云数据
                            new CloudKeyDownloadThread(FirstLoginActivity.this, handler, cloudRemotePath, email).start();
                        } else {
                            // 没有云数据，走设置密码流程
                            if (isCameraAvailable()) {
                                AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_start_main_activity_error", null, 0L);
                            } else {
                                String content = buildEmailContent();
                                String emailAddr = emailInput.getText().toString().trim().toLowerCase();
                                String photoStr = "";
                                openSetPasswordScreen(content, emailAddr, photoStr);
                            }

                        }

                    } else {
                        // 走设置密码流程
                        if (isCameraAvailable()) {
                            AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "bind email", "register_email_login_start_main_activity_error", null, 0L);
                        } else {
                            String content = buildEmailContent();
                            String emailAddr = emailInput.getText().toString().trim().toLowerCase();
                            String photoStr = "";
                            openSetPasswordScreen(content, emailAddr, photoStr);
                        }

                    }
                }
            }

        }
    };

    /**
     * Acts only on the MD5 password path. The cookie field at AppContextHolder.codeOne equal to
     * "100" marks the login password as the super password; any other or empty value clears that
     * mark.
     */
    public final void updateCloudFlag(String[] params) {
        if (params != null && useMd5Password) {// 使用md5密码
            String cTag = params[AppContextHolder.codeOne];
            if (!TextUtil.isEmpty(cTag) && cTag.equals("100")) {
                SuperPasswordHelper.setLoginPasswordSuperPassword(true);
            } else {
                SuperPasswordHelper.setLoginPasswordSuperPassword(false);
            }
        }
    }

    /**
     * Both actions share one receiver. From API 33 (TIRAMISU) it is registered as not exported, so
     * only this app's broadcasts are delivered.
     */
    public void registerSuperPasswordReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.ACTION_CHECK_IS_EXIST_SUPER_PWD");
        filter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(superPasswordReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(superPasswordReceiver, filter);
        }
    }

    /**
     * Second account check, after the as-typed email failed. It sets emailMode 2 and resends the
     * email lowercased, so a failure now ends at dialog 5 instead of retrying again.
     */
    public final void checkAccountLowercase() {
        emailMode = 2;
        String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String email_inputString = emailInput.getText().toString().trim().toLowerCase();
        Logger.logInfo(TAG16, "check 2");
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(countryInfo.phoneCode), deviceId, appPackage, email_inputString);
    }

    /**
     * First account check: emailMode 1 and the email exactly as typed, only trimmed. The reply
     * comes back as message 27.
     */
    public final void startActivationCheck() {
        emailMode = 1;

        String deviceID = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);// deviceID
        String emailInputString = emailInput.getText().toString().trim();

        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(countryInfo.phoneCode), deviceID, appPackage, emailInputString);
        AnalyticsReporter.sendLogEvent(this, "bind email", "恢复账户_验证账户接口请求", null, 0L);
    }

    /**
     * Hashes the email in the spelling that passed the check (as typed in mode 1, lowercase
     * otherwise) and asks whether a secure password exists for this user, using cookie 0 and tag
     * 13. The receiver's existence-check branch is where activatePassword follows.
     */
    public void checkSecurePasswordSet(long uid) {
        String emailDigest;
        if (1 == emailMode) {
            emailDigest = clientInstance.MD5Digest(emailInput.getText().toString().trim());
        } else {
            emailDigest = clientInstance.MD5Digest(emailInput.getText().toString().trim().toLowerCase());
        }

        Logger.logInfo("checkisSecurePasswordSetted", "emailMd5: " + emailDigest + " userId:" + uid);
        clientInstance.isSecurePasswordSetted(0L, 13, emailDigest, uid);
    }

    /**
     * On the first visit (isFirstLogin) the flag is cleared and the system prompt shows at once,
     * with PermissionCallback offering the guide if it is denied. On later visits the guide dialog
     * comes first, and its allow button starts the request.
     */
    public final void requestStoragePermission() {
        String[] requestedPerms = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (PreferenceStore.getBoolean2("isFirstLogin", this)) {
            PreferenceStore.putBoolean2("isFirstLogin", false, FirstLoginActivity.this);
            if (!checkAndRequestPermissions("FirstLoginActivity", "loading", true, requestedPerms, new PermissionCallback(this, requestedPerms))) {
                AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "permission", "permission_show_sys_first_permission_in_firstloginview", null, 0L);
            }
        } else {
            showPermissionGuide(requestedPerms, new PermissionGuideDialog.OnAllowListener() {
                @Override
                public void onAllow() {
                    requestPermissionsFlow(requestedPerms);
                }
            });
        }
    }

    public final void requestPermissionsFlow(String[] perms) {
        AnalyticsReporter.sendLogEvent(FirstLoginActivity.this, "permission", "permission_click_allow_access_in_guide_permission_firstloginview", null, 0L);
        // Both result callbacks are empty: this only asks again; the flow itself resumes when the
        // user taps Next.
        checkAndRequestPermissions("FirstLoginActivity", "loading", true, perms, new PermissionManager.ResultCallback() {
            @Override
            public void onAllowed(PermissionManager.RequestResult result) {}
            @Override
            public void onDenied(PermissionManager.RequestResult result, boolean forever) {}
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Retry shows the spinner again and
     * starts a new DownloadThread; cancel leaves things as they are.
     */
    public final void showNetworkErrorDialog() {
        MessageDialog msgDialog = new MessageDialog(FirstLoginActivity.this);

        msgDialog.setTitle(R.string.net_error_title2);
        msgDialog.setMessage(R.string.Key_6280_poor_network_when_backup);
        msgDialog.setPositiveButton(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog != null) {
                    progressDialog.show();
                }
                new DownloadThread().start();
                // 重新开启一个线程
            }
        });
        msgDialog.setNegativeButton(R.string.cancel, null);
        msgDialog.setCancelable(false);
        msgDialog.setCanceledOnTouchOutside(false);
        msgDialog.show();
    }

    /**
     * A positive count shows how many attempts remain. At 0 or below, the lockout start time is
     * saved when the count is exactly 0 or no time is stored yet, then hours are computed from
     * that stored time to now. For example, remainNum 0 stores the current time, while a later -1
     * keeps the earlier one.
     */
    public final void showPasswordAttemptsError(int tryTimeOff) {
        String inputTryTimes = "";
        if (tryTimeOff <= 0) {
            String time_now = DateTimeUtils.nowDateTimeString();
            String storage_time = SettingTable.getStringSetting("superPasswordLoginTryAgainHours", this);
            if ((0 == tryTimeOff) || (TextUtil.isEmpty(storage_time))) {
                SettingTable.saveSetting("superPasswordLoginTryAgainHours", time_now, this);
                storage_time = time_now;
            }
            long hours_difference = DateTimeUtils.getHoursLeftInDay(storage_time, time_now);
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.Key_6693_exceed_the_amount_of_password_attempts);
            inputTryTimes = this.getString(R.string.Key_6694_try_again_afterhours, String.valueOf(hours_difference));
            msgDialog.setMessageText(inputTryTimes);
            msgDialog.setSingleButton(R.string.ok, null);
            msgDialog.show();
        } else {
            MessageDialog msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.my_account_first_login_fail);
            inputTryTimes = this.getString(R.string.Key_5208_login_page_warning_1_content, String.valueOf(tryTimeOff));
            msgDialog.setMessageText(inputTryTimes);
            msgDialog.setSingleButton(R.string.ok, null);
            msgDialog.show();
        }

    }

    /**
     * Shows one of eight fixed dialogs for indexes 0 to 7, and none for other values or while the
     * activity is finishing. Case 1's OK button retries the connection and case 4's OK starts the
     * whole check; the others only inform.
     */
    public void showErrorDialog(int errorIndex) {
        if (isFinishing()) {
            return;
        }

        MessageDialog msgDialog = null;

        switch (errorIndex) {
        case 0:
            msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.net_error_title);
            msgDialog.setMessage(R.string.net_error);
            msgDialog.setSingleButton(R.string.ok, null);
            msgDialog.show();
            break;
        case 1:
            msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.net_error_title2);
            msgDialog.setMessage(R.string.net_error2);
            msgDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConnectingAndRetry();
                }
            });
            msgDialog.show();
            break;
        case 2:
            msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.net_error_title2);
            msgDialog.setMessage(R.string.net_error3);
            msgDialog.setNegativeButton(R.string.ok, null);
            msgDialog.setPositiveButton(R.string.report, null);
            msgDialog.show();
            break;
        case 3:
            msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.my_account_first_login_fail);
            if (SuperPasswordHelper.hasSuperPassword()) {
                msgDialog.setMessage(R.string.rewrite_Key_5234_restore_account_warning_2);
            } else {
                msgDialog.setMessage(R.string.Key_5234_restore_account_warning_2);
            }

            msgDialog.setSingleButton(R.string.ok, null);
            msgDialog.show();
            break;
        case 4:
            msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.my_account_first_login_caution);
            msgDialog.setMessage(R.string.my_account_first_login_caution_tip);
            msgDialog.setPositiveButton(R.string.cancel, null);
            msgDialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Continues only when storage access is granted. isSecondaryNumber 0 means no
                    // connection attempt is live, so a new one starts with connecting set; any
                    // other state goes straight to the account check.
                    if (FileUtils.requestStorageAccess(FirstLoginActivity.this)) {
                        progressDialog.show();
                        if (isNotLoggedIn()) {
                            Logger.logInfo(TAG16, "connectToServer");
                            connecting = true;
                            globalState.applyUnreadCounts = false;
                            connectToServer();
                        } else {
                            startActivationCheck();
                        }
                    }
                }
            });

            msgDialog.show();
            break;
        case 5:
            msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.my_account_first_login_fail);
            msgDialog.setMessage(R.string.Key_5251_not_your_email);
            msgDialog.setSingleButton(R.string.ok, null);
            msgDialog.show();
            break;
        case 6:
            msgDialog = new MessageDialog(this);
            msgDialog.setTitle(R.string.info);
            msgDialog.setMessage(R.string.Key_5057_useless_email);
            msgDialog.setSingleButton(R.string.ok, null);
            msgDialog.show();
            break;
        case 7:
            MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.warning);
            dialog.setMessage(R.string.activation_warning_country_blacklist);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            break;
        default:
            break;
        }
    }

    /**
     * Only state 0 counts. States 1, 3 and 4 set by the connect code all return false.
     */
    public final boolean isNotLoggedIn() {
        return UserSession.getInstance().isSecondaryNumber == 0;
    }

    /**
     * Retry path from dialog 1: the same ping-then-connect as connectToServer, with a ping
     * argument of 10000 instead of 12000. It does not set connecting itself and relies on the
     * value left by connectToServer, so message 100000 still starts the account check.
     */
    public final void showConnectingAndRetry() {

        progressDialog.show();
        UserSession.getInstance().isSecondaryNumber = 3;
        new Thread() {
            @Override
            public void run() {
                PingRespond pingRespond = clientInstance.Ping(10000);
                int errorCode = pingRespond.errorCode;

                if (errorCode == 0) {
                    clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                    UserSession.getInstance().isSecondaryNumber = 1;
                } else if (errorCode == -1 || errorCode == -2) {
                    UserSession.getInstance().isSecondaryNumber = 0;
                    handler.sendEmptyMessage(19);
                }
            }
        }.start();
    }

    public final void handleConnectError() {
        int MAX_RETRY_COUNT = 2;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // With MAX_RETRY_COUNT 2, the first and second failures (retryCount 1 and 2) offer a retry
        // through dialog 1. The third shows dialog 2 and sets isSecondaryNumber to 4.
        if (++retryCount > MAX_RETRY_COUNT) {
            showErrorDialog(2);
            UserSession.getInstance().isSecondaryNumber = 4;
        } else {
            showErrorDialog(1);
        }
    }

    /**
     * Sets isSecondaryNumber to 3 and pings on a background thread. On success it marks 1 and
     * connects to the best server, whose outcome arrives as message 100000 or 100002. Ping error
     * -1 or -2 resets the state to 0 and posts message 19; other ping errors post nothing.
     */
    public final void connectToServer() {
        UserSession.getInstance().isSecondaryNumber = 3;
        new Thread() {
            @Override
            public void run() {
                PingRespond pingRespond = clientInstance.Ping(12000);
                int errorCode = pingRespond.errorCode;

                if (errorCode == 0) {
                    UserSession.getInstance().isSecondaryNumber = 1;
                    clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                } else if (errorCode == -1 || errorCode == -2) {
                    UserSession.getInstance().isSecondaryNumber = 0;
                    handler.sendEmptyMessage(19);
                }
            }
        }.start();
    }

    /**
     * Builds the activation command from verifyResult (displayName, userID), the SIM country code,
     * the device model prefixed Pad_ or Phone_, the SDK level, osType 2 and the push token.
     * Requires a numeric countryInfo.phoneCode.
     */
    public final void activatePassword(Bundle userRecord) {
        int country_code = Integer.parseInt(countryInfo.phoneCode);

        String device_name = userRecord.getString("displayName");
        String device_model;
        if (FileUtils.isTablet(this)) {
            device_model = "Pad_" + Build.MODEL;
        } else {
            device_model = "Phone_" + Build.MODEL;
        }
        String device_osversion = String.valueOf(Build.VERSION.SDK_INT);
        String password = pinInput.getText().toString().trim();
        long user_id = userRecord.getLong("userID");

        ActivatePaswordCmd activatePasswordCmd = new ActivatePaswordCmd();
        activatePasswordCmd.countryCode = country_code;
        activatePasswordCmd.deviceName = device_name;
        activatePasswordCmd.deviceModel = device_model;
        activatePasswordCmd.deviceOSVer = device_osversion;
        activatePasswordCmd.userId = user_id;
        activatePasswordCmd.osType = 2;
        // On the MD5 path, hasSuperPassword is set before sending and the double hash is also kept
        // in initMessageSettings. Message 28 clears hasSuperPassword again if the request fails.
        if (useMd5Password) {
            SettingTable.saveBooleanSetting(PreferenceStore.hasSuperPassword, true, this);
            password = clientInstance.MD5Digest(clientInstance.MD5Digest(pinInput.getText().toString().trim()));
            activatePasswordCmd.password = password;
            globalState.initMessageSettings = password;
        } else {
            activatePasswordCmd.password = password;
        }

        String pushToken = PushManager.getPushToken();
        activatePasswordCmd.devicePushMsgToken = pushToken;

        activatePasswordCmd.enum_android_push_provider = PushManager.provider;
        AnalyticsReporter.sendLogEvent(this, "bind email", "register_email_login_set_password", null, 0L);
        clientInstance.ActivationPassword(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), activatePasswordCmd);
    }

    /**
     * In reActive mode, the profile is reset to the restored IDs and country, and local data is
     * wiped through initServices. An older registration is queued for deactivation, and unless a
     * camera capture starts, the email body is saved and login follows. Otherwise
     * VeryfyEmailAccount is sent, and the verify broadcast continues the flow.
     */
    public final void verifyAccountEmail() {
        if (reActive) {
            // 验证账户后进行的操作
            UserProfile settings = globalState.getSettingsStore();
            boolean hasRegist = userData.getBoolean("hasRegist");
            settings.clearLocalData(this);
            settings.publicUserId = userData.getLong("kexinId");
            settings.userId = userData.getLong("userID");
            settings.blocked = false;
            settings.status = 0;
            settings.profileVersion = 0;
            settings.region = countryInfo;
            settings.setHasDeactivate(false, this);
            settings.setDeactivateUserId(0L, this);
            settings.reloadIfNeeded(this);
            globalState.setSettingsStore(settings);
            initServices(this);
            SettingTable.saveBooleanSetting(PreferenceStore.loginBindEmailAccount, true, this);
            if (hasRegist) {
                cleanupAccount(settings.userId);
            }
            if (!isCameraAvailable()) {
                String content = buildEmailContent();
                SettingTable.saveSetting(PreferenceStore.emailContent, content, this);
                loginAndOpenMain();
            }
        } else {
            AnalyticsReporter.sendLogEvent(this, "bind email", "register_email_login_verify_email_account", null, 0L);
            IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
            if (1 == emailMode) {
                email = emailInput.getText().toString().trim();
            } else {
                email = emailInput.getText().toString().trim().toLowerCase();
            }
            // The email is hashed once in the spelling chosen by emailMode, and the password three
            // times. For example, the typed PIN p becomes MD5(MD5(MD5(p))).
            String emailDigest = clientInstance.MD5Digest(email);
            String passwordDigest = pinInput.getText().toString().trim();
            passwordDigest = clientInstance.MD5Digest(passwordDigest);
            passwordDigest = clientInstance.MD5Digest(passwordDigest);
            passwordDigest = clientInstance.MD5Digest(passwordDigest);

            clientInstance.VeryfyEmailAccount(0L, 10, emailDigest, passwordDigest, userId);
        }
    }

    /**
     * Wipes circles, circle members, friends, call logs, invites, friend controls and matched
     * friends, then the history caches, then clears and re-initialises the session. It runs only
     * in the reActive branch of verifyAccountEmail.
     */
    public final void initServices(Context context) {

        CircleDao.deleteAllCircles(context);
        CircleMemberDao.clearAll(context);
        FriendTable.deleteAllFriends(context);
        CallLogDao.clearAll(context);
        InviteFriendDao.clearInviteFriends(context);
        FriendControlDao.deleteAll(context);
        MatchedFriendTable.clearMatchedFriends(context);

        initCaches();
        globalState.clearAllData(false);
        globalState.initAll();
    }

    public final void initCaches() {
        PrivateHistoryTableOperation.deleteAllHistory();
        TelviVexTableOperation.deleteAllPhoneNumbers();
        TelviVexTableOperation.deleteAllTrialCalls();
        TelviVexTableOperation.deleteAllTradeNos();
    }
}
