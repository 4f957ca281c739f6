/*
 * Runs the first step of a super password reset: the user enters an email, which is checked
 * against the locally bound email and then by the server, before the secret question and GPS hint
 * are fetched. A Next click validates the email. When the session state reads 0 it pings and
 * connects first; otherwise it calls the activated-user check directly. Connection and check
 * results come back as numbered messages to a handler on the main thread, and the question
 * request's answer arrives as a broadcast handled by gpsHintReceiver. The receiver opens the
 * question screen or the geofence screen under request code 2. The fields step, connecting, email
 * and userId are shared by the click path, the handler and the receiver, and the callback and
 * receiver live only between onResume and onPause.
 */
package ws.cysano.im.ui.my_account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import j.a.a.g.crypto.AesCipher;
import user.profile.UserProfile;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.lang.ref.SoftReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Listens for clicks on the title bar's back and Next areas and on the forgot-email link, all
 * routed through onClick.
 */
public class ReSetSuperPasswordFirstActivity extends BaseActivity implements View.OnClickListener {
    private UserProfile accountInfo;
    private Jucore jucore;
    private IClientInstance clientInstance;
    private LoadingDialog loadingDialog21 = null;
    /**
     * Passed as the package argument of both CheckActivaterUser calls; it is a fixed string, not
     * read from the running app.
     */
    private final String packageName = "com.kexing.im";
    private UserSession settings = null;

    private boolean pending = false;
    /**
     * Counts network failures for handleNetworkError; it is only ever incremented, so after the
     * third failure every later failure shows the no-retry dialog.
     */
    private int retryCount = 0;
    private boolean reconnecting = false;
    /**
     * Set by a Next click that had to ping first; a successful connect result then continues into
     * checkEmailStepOne, including after a retry from the error dialog.
     */
    private boolean connecting = false;
    /**
     * Server user id from the latest activated-user check; the handler compares it with the stored
     * profile id and copies it into the session before the questions are requested.
     */
    private long userId;
    /**
     * email holds the address last sent to the server (trimmed, and lower-cased on the second
     * check); savedEmail is the bound email read on each Next click.
     */
    private String email, savedEmail;
    private String fromSource;
    /**
     * 0 before any check, 1 during the check with the trimmed email, and 2 during the lower-case
     * retry; the check-result handling reads it to decide whether a failed check gets a second
     * try.
     */
    private int step = 0;
    private TextView forgetPasswordTv;
    private TextView alertTitleTv, alertTitleEmailTv;
    private EditText firstEditText, secondEditText;
    private EditText emailEditText;
    private TextView rightTitleTv;
    /**
     * Created while the activity is constructed, so on the main thread; messages sent from the
     * ping threads are therefore handled on the UI thread.
     */
    private Handler handler = new ActivityHandler(this);

    /**
     * Sends message 5, which requests the secret questions when reconnecting is set; the connect
     * result posts it with zero delay, so the request runs in a later handler pass.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Message msg = handler.obtainMessage();
            msg.what = 5;
            handler.sendMessage(msg);
        }
    };
    private TextView forgotEmailTextView;

    /**
     * initViews must run before initData, which sets texts and visibility on the views it finds;
     * initData also sets jucore, which onResume uses.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_super_password_first_step);
        initViews();
        initData();
    }

    @Override
    public void onDestroy() {
        // Dismisses the loading dialog before teardown so its window does not stay attached to a
        // destroyed activity.
        if (loadingDialog21 != null && loadingDialog21.isShowing()) {
            loadingDialog21.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes both registrations made in onResume; since every onResume registers the receiver,
        // each onPause has one to remove.
        jucore.unRegistInstCallback();
        unregisterReceiver(gpsHintReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerGpsHintReceiver();
        // Vault builds get the vault callback type. Both variants forward events to the same
        // handler.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback vaultClientInstCallback = new MyVaultClientInstCallback(this);
            vaultClientInstCallback.registHandler(handler);
            jucore.registInstCallback(vaultClientInstCallback);
        } else {
            MyClientInstCallback
                    clientInstCallback = new MyClientInstCallback(this);
            clientInstCallback.registHandler(handler);
            jucore.registInstCallback(clientInstCallback);
        }
        // Refreshes the client instance on each resume so later calls use the one the core
        // currently holds.
        clientInstance = jucore.getClientInstance();
    }

    /**
     * Static so it holds no implicit reference to the activity; the soft reference plus the
     * finishing check drop messages that arrive after the activity is gone or closing.
     */
    private static class ActivityHandler extends Handler {
        private SoftReference<ReSetSuperPasswordFirstActivity> activityRef;

        public ActivityHandler(ReSetSuperPasswordFirstActivity activity) {
            activityRef = new SoftReference<ReSetSuperPasswordFirstActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            int errorCode;
            ReSetSuperPasswordFirstActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) return;
            Bundle data;
            switch (msg.what) {
                // server connect result
                case 100000:
                    data = msg.getData();
                    ClientConnectedIndication clientConnectIndication = (ClientConnectedIndication) data.getSerializable("connect");
                    // Result 0 means the connection succeeded. Any other result dismisses the
                    // loading dialog and shows the timeout dialog.
                    if (clientConnectIndication.result == 0) {
                        if (isReconnecting(activity))
                            activity.handler.postDelayed(activity.timeoutTask, 0);

                        if (isConnecting(activity)) {
                            runCheckEmailStepOne(activity);
                        }
                    } else {
                        if (getLoadingDialog(activity) != null && getLoadingDialog(activity).isShowing()) {
                            getLoadingDialog(activity).dismiss();
                        }
                        AnalyticsReporter.sendLogEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                        MessageDialog dialog = new MessageDialog(activity);
                        dialog.setTitle(R.string.timeout_title);
                        dialog.setMessage(R.string.timeout_content);
                        dialog.setSingleButton(R.string.ok, null);
                        dialog.show();
                    }
                    break;

                // Request sent by timeoutTask; it reuses the current email as the session user
                // name before asking for the secret questions.
                case 5:
                    if (isReconnecting(activity)) {
                        getSettings(activity).currentUserName = getEmail(activity);
                        fetchSecretQuestions(activity);
                    }
                    break;

                // Shows the same timeout dialog as a failed connect, without counting it as a
                // retry.
                case 16:
                    if (activity.isFinishing()) return;
                    if (getLoadingDialog(activity) != null && getLoadingDialog(activity).isShowing()) {
                        getLoadingDialog(activity).dismiss();
                    }

                    MessageDialog dialog = new MessageDialog(activity);
                    dialog.setTitle(R.string.timeout_title);
                    dialog.setMessage(R.string.timeout_content);
                    dialog.setSingleButton(R.string.ok, null);
                    dialog.show();
                    AnalyticsReporter.sendLogEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    break;

                // Sent by the ping threads when Ping returns -1 or -2; it feeds the retry counter
                // in handleNetworkError.
                case 19:
                    handleConnectFailure(activity);
                    AnalyticsReporter.sendLogEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    break;

                case 100002:
                    data = msg.getData();
                    errorCode = data.getInt("errorCode");
                    // Only these three codes count as network failures here; any other code in
                    // this message is ignored.
                    if (errorCode == -1 || errorCode == -2 || (errorCode == -99)) {
                        handleConnectFailure(activity);
                        AnalyticsReporter.sendLogEvent(activity, "bind email", "忘记密码_下一步网络连接失败事件", null, 0);
                    }
                    break;

                // activated user check result
                case 27:
                    if (msg.arg1 == 0) {
                        // The server id is stored first so both the comparison below and the later
                        // question request use it.
                        setUserId(activity, msg.getData().getLong("userID"));
                        long id = getSettings(activity).getUserProfile().userId;
                        // Continues to the secret questions when no profile user is stored (id 0)
                        // or the server's user id equals the stored one. The checked id is kept in
                        // userId for the later question request.
                        if (!((id != getUserId(activity)) && (id != 0))) {
                            getSettings(activity).userId = getUserId(activity);
                            getSettings(activity).currentUserName = getEmail(activity);
                            fetchSecretQuestions(activity);
                        } else if (!((id != getUserId(activity)) && (getUserId(activity) != 0) && (getStep(activity) == 1))) {
                            if (getLoadingDialog(activity) != null && getLoadingDialog(activity).isShowing()) {
                                getLoadingDialog(activity).dismiss();
                            }
                            showErrorDialogOf(activity, 0);
                        } else {
                            runCheckEmailStepTwo(activity);
                        }
                    } else {
                        // A failed check gets exactly one lower-case retry; failing again on step
                        // 2 ends in the not-your-email dialog.
                        if (getStep(activity) == 1) {
                            runCheckEmailStepTwo(activity);
                        } else {

                            if (getLoadingDialog(activity) != null && getLoadingDialog(activity).isShowing()) {
                                getLoadingDialog(activity).dismiss();
                            }
                            showErrorDialogOf(activity, 0);
                        }
                    }

                    break;
            }
        }
    }

    private static LoadingDialog getLoadingDialog(ReSetSuperPasswordFirstActivity activity) {
        return activity.loadingDialog21;
    }

    private static UserSession getSettings(ReSetSuperPasswordFirstActivity activity) {
        return activity.settings;
    }

    /**
     * Next pings and connects before checking only while this reads 0; any other value sends the
     * check straight to the server.
     */
    private boolean isPasswordUnset() {
        return settings.isSecondaryNumber == 0;
    }

    /**
     * These static accessors let the static handler and the receiver read and change the private
     * state of the activity they are given.
     */
    private static boolean isConnecting(ReSetSuperPasswordFirstActivity activity) {
        return activity.connecting;
    }

    private static void runCheckEmailStepOne(ReSetSuperPasswordFirstActivity activity) {
        activity.checkEmailStepOne();
    }

    private static void handleConnectFailure(ReSetSuperPasswordFirstActivity activity) {
        activity.handleNetworkError();
    }

    private static String getEmail(ReSetSuperPasswordFirstActivity activity) {
        return activity.email;
    }

    private static void showErrorDialogOf(ReSetSuperPasswordFirstActivity activity, int code) {
        activity.showErrorDialog(code);
    }

    private static void retryConnect(ReSetSuperPasswordFirstActivity activity) {
        activity.pingAndConnectWithDialog();
    }

    private static boolean isReconnecting(ReSetSuperPasswordFirstActivity activity) {
        return activity.reconnecting;
    }

    private static void fetchSecretQuestions(ReSetSuperPasswordFirstActivity activity) {
        activity.requestGpsHintByEmail();
    }

    private static long getUserId(ReSetSuperPasswordFirstActivity activity) {
        return activity.userId;
    }

    private static long setUserId(ReSetSuperPasswordFirstActivity activity, long userId) {
        activity.userId = userId;
        return userId;
    }

    private static int getStep(ReSetSuperPasswordFirstActivity activity) {
        return activity.step;
    }

    private static void runCheckEmailStepTwo(ReSetSuperPasswordFirstActivity activity) {
        activity.checkEmailStepTwo();
    }

    /**
     * Starts the first server check with the email exactly as typed, only trimmed. Its result is
     * handled as message 27, which reads step to choose between continuing, retrying and failing.
     */
    private void checkEmailStepOne() {
        step = 1;
        // Asks the core for the device id that goes with the check request.
        String deviceID = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String emailS = emailEditText.getText().toString().trim();
        settings.currentUserName = emailS;
        email = emailS;

        Logger.logInfo("checkEmailUser", "emailS" + emailS);
        // The detected SIM phone code is parsed as an int, e.g. "44" becomes 44; a code that is
        // not a plain integer makes Integer.parseInt throw NumberFormatException.
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(PhoneCallUtil.detectSimCountry(this).phoneCode), deviceID, packageName, emailS);
        AnalyticsReporter.sendLogEvent(this, "bind email", "忘记密码_下一步验证邮箱接口", null, 0);
    }

    // Second attempt retries the check with the lower-cased email
    private void checkEmailStepTwo() {
        // Setting step to 2 makes a second failed result end in the error dialog instead of
        // another retry. The loading dialog from the first attempt is still showing.
        step = 2;
        String deviceID = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
        String emailS = emailEditText.getText().toString().trim().toLowerCase();
        settings.currentUserName = emailS;
        email = emailS;

        Logger.logInfo("checkEmailUser", "check 2 emailS" + emailS);
        clientInstance.CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), 1, Integer.parseInt(PhoneCallUtil.detectSimCountry(this).phoneCode), deviceID, packageName, emailS);
    }

    private void onNextClick() {
        // Ignores a repeated tap that ClickDebounce reports as too quick.
        if (ClickDebounce.isFastDoubleClick()) return;

        email = emailEditText.getText().toString().trim();
        if (!isValidEmail(email)) {
            ToastUtils.showToastResId(this, R.string.my_account_login_email_tip);
            AnalyticsReporter.sendLogEvent(this, "bind email", "忘记密码_输入的邮箱无效", null, 0);
            return;
        }
        savedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, this);
        if (!TextUtil.isEmpty(savedEmail) && !email.equals(savedEmail) && !(email.toLowerCase().equals(savedEmail.toLowerCase()))) {
            showErrorDialog(0);
            return;
        }
        if (isPasswordUnset()) {
            Logger.logInfo("SetAccountPasswordActivity", "connectToServer");
            Log.e("hohe", "1");
            // Marks that the connect result should continue into the email check.
            connecting = true;
            pingAndConnect();
        } else {
            // The loading dialog stays up until a check result, a broadcast or an error closes it.
            loadingDialog21.show();
            checkEmailStepOne();
        }
    }

    private boolean isValidEmail(String email) {
        String check = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);
        return matcher.matches();
    }

    /**
     * Pings on a new thread; a failure comes back to the handler as message 19. If the ping
     * errorCode is not 0, -1 or -2, the state stays at 3 and this method neither connects nor
     * shows an error. The next Next click then skips the ping.
     */
    private void pingAndConnect() {
        UserSession.getInstance().isSecondaryNumber = 3;
        // Ping blocks, so it and Connect run off the main thread; the connect outcome comes back
        // through the handler's connect-result message.
        new Thread() {
            @Override
            public void run() {
                PingRespond pingRes = clientInstance.Ping(12000);

                if (pingRes.errorCode == 0) {
                    UserSession.getInstance().isSecondaryNumber = 1;
                    clientInstance.Connect(pingRes.bestServerPing, pingRes.nPort);
                } else if (pingRes.errorCode == -1 || pingRes.errorCode == -2) {
                    handler.sendEmptyMessage(19);
                }
            }
        }.start();
    }

    /**
     * Retry path used by the network error dialog. Unlike pingAndConnect it shows the loading
     * dialog, sets state 1 only after Connect returns, and resets the state to 0 on ping errors -1
     * and -2, so a later Next click pings again.
     */
    private void pingAndConnectWithDialog() {
        loadingDialog21.show();
        UserSession.getInstance().isSecondaryNumber = 3;
        new Thread() {
            @Override
            public void run() {
                PingRespond pingRes = clientInstance.Ping(10000);
                if (pingRes.errorCode == 0) {
                    clientInstance.Connect(pingRes.bestServerPing, pingRes.nPort);
                    UserSession.getInstance().isSecondaryNumber = 1;
                } else if (pingRes.errorCode == -1 || pingRes.errorCode == -2) {
                    UserSession.getInstance().isSecondaryNumber = 0;
                    handler.sendEmptyMessage(19);
                }
            }
        }.start();
    }

    /**
     * Sends the email as an MD5 digest rather than as text. The answer arrives as the
     * SECURE_QUESTION_GPS_HINT broadcast that gpsHintReceiver handles.
     */
    private void requestGpsHintByEmail() {
        loadingDialog21.show();
        String emailMd5 = clientInstance.MD5Digest(email);
        long currentUserId = clientInstance.GetUserID();
        // When the client has no user id yet (0), the id saved in the session by the check result
        // is used instead.
        if (currentUserId == 0) {
            currentUserId = settings.userId;
        }
        Logger.logInfo("getGpsHintAndQuestionByEmail", "emailMd5:" + emailMd5
                + " userId:" + currentUserId);
        clientInstance.getSecretQuestions(0, 11, emailMd5, currentUserId);
    }

    private void showErrorDialog(int code) {
        // Returns while the activity is finishing so no dialog is shown over a window that is
        // going away.
        if (isFinishing()) return;

        MessageDialog dialog = new MessageDialog(this);
        switch (code) {
            // Network error with a retry: OK reruns the ping and connect with the loading dialog.
            case 5:
                dialog.setTitle(R.string.net_error_title2);
                dialog.setMessage(R.string.net_error2);
                dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryConnect(ReSetSuperPasswordFirstActivity.this);
                    }
                });
                dialog.show();
                break;
            // Shown after more than two failures; neither button is given a listener here, so
            // there is no retry from it.
            case 6:
                dialog.setTitle(R.string.net_error_title2);
                dialog.setMessage(R.string.net_error3);
                dialog.setNegativeButton(R.string.ok, null);
                dialog.setPositiveButton(R.string.report, null);
                dialog.show();
                break;
            case 4:
                dialog.setTitle(R.string.my_account_login_connection_out);
                dialog.setMessage(R.string.my_account_login_connection_check);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 10:
                dialog.setTitle(R.string.Key_5298_what_email);
                dialog.setMessage(R.string.Key_5297_that_email);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 0:
                dialog.setTitle(R.string.info);
                dialog.setMessage(R.string.Key_5251_not_your_email);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;

            // Codes without a case show nothing.
            default:
                break;
        }
    }

    /**
     * For example, the first and second failures make retryCount 1 and 2 and show the retry
     * dialog, while the third makes it 3, sets session state 4 and shows the no-retry dialog.
     */
    private void handleNetworkError() {
        if (isFinishing()) return;
        if (loadingDialog21 != null && loadingDialog21.isShowing()) {
            loadingDialog21.dismiss();
        }
        retryCount++;
        if (retryCount > 2) {
            UserSession.getInstance().isSecondaryNumber = 4;
            showErrorDialog(6);
        } else {
            showErrorDialog(5);
        }
    }

    private void initData() {
        settings = UserSession.getOrCreate(this);
        accountInfo = settings.getUserProfile();
        // isPaused picks which family of title strings is used; having a super password or the
        // muted flag then picks the rewritten variant within it.
        boolean isFake = settings.isPaused;
        if (isFake) {
            if (SuperPasswordHelper.hasSuperPassword()
                    || settings.isMuted) {
                forgetPasswordTv.setText(getResources().getString(
                        R.string.rewrite_Key_5104_master_password_login_box_warning_2_link));
            } else {
                forgetPasswordTv.setText(getResources().getString(
                        R.string.Key_5104_master_password_login_box_warning_2_link));
            }
        } else {
            if (SuperPasswordHelper.hasSuperPassword()
                    || settings.isMuted) {
                forgetPasswordTv.setText(getString(R.string.rewrite_Key_5283_forget_master_password));
            } else {
                forgetPasswordTv.setText(getString(R.string.Key_5283_forget_master_password));
            }
        }

        getIntent().getLongExtra("kexinId", 0);
        getIntent().getLongExtra("userID", 0);
        // jucore must be set here, since onResume and onPause call it directly.
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        // With a super password or the muted flag set, the email hint line and the forgot-email
        // link are hidden and a different prompt is shown.
        if (SuperPasswordHelper.hasSuperPassword()
                || settings.isMuted) {
            alertTitleEmailTv.setVisibility(View.GONE);
            alertTitleTv.setText(getString(R.string.rewrite_Key_5296_enter_master_email));
            forgotEmailTextView.setVisibility(View.GONE);
        } else {
            alertTitleTv.setText(getString(R.string.Key_5188_forget_master_password_note));
        }
    }

    /**
     * Registered only between onResume and onPause, so answers that arrive while paused are not
     * handled here.
     */
    private BroadcastReceiver gpsHintReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT".equals(intent.getAction())) {
                if (getLoadingDialog(ReSetSuperPasswordFirstActivity.this) != null && getLoadingDialog(ReSetSuperPasswordFirstActivity.this).isShowing()) {
                    getLoadingDialog(ReSetSuperPasswordFirstActivity.this).dismiss();
                }
                // A missing errCode reads as -1, which falls to the default case and does nothing
                // beyond closing the loading dialog.
                int errorCode = intent.getIntExtra("errCode", -1);
                switch (errorCode) {
                    // email not bound to an account
                    case 80854:
                        showErrorDialogOf(ReSetSuperPasswordFirstActivity.this, 0);
                        AnalyticsReporter.sendLogEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_这个邮箱没有与帐号绑定", null, 0);
                        break;

                    case 0:
                        String question = intent.getStringExtra("extra_question");
                        // The question comes back as a digest and is turned into an index; an
                        // unmatched digest gives 0.
                        int questionIndex = findQuestionIndex(question);
                        getSettings(ReSetSuperPasswordFirstActivity.this).secureQuestionIndex = questionIndex;
                        // Saves the verified email as the link email before leaving this screen.
                        SettingTable.saveSetting(PreferenceStore.linkEmail, getEmail(ReSetSuperPasswordFirstActivity.this), ReSetSuperPasswordFirstActivity.this);
                        if (SuperPasswordHelper.isSuperPasswordSet()
                                || getSettings(ReSetSuperPasswordFirstActivity.this).isMuted) {
                            Intent questionsIntent = new Intent(ReSetSuperPasswordFirstActivity.this, ReSetSuperPasswordSecondActivity.class);
                            startActivityForResult(questionsIntent, 2);
                            AnalyticsReporter.sendLogEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_验证安全问题成功", null, 0);

                        } else {
                            String gpsHint = intent.getStringExtra("extra_gps_hint");
                            // The hint is URL-safe Base64 without line wraps; it is decoded,
                            // AES-decrypted with the app's key material and read with the platform
                            // default charset.
                            byte[] bytes = Base64.decode(gpsHint, Base64.URL_SAFE | Base64.NO_WRAP);
                            AesCipher aesCipher = new AesCipher();
                            byte[] decrypted = aesCipher.decryptAes(bytes, KexinApp.keyMaterial);
                            String hint = new String(decrypted);
                            getSettings(ReSetSuperPasswordFirstActivity.this).backgroundUrl = hint;

                            // Reuses the local intent variable for the geofence screen; the
                            // received intent is not needed after this point.
                            intent = new Intent(ReSetSuperPasswordFirstActivity.this, SuperPasswordSetupGeoFenceChooseActivity.class);
                            intent.putExtra("from", "resetpwd");
                            intent.putExtra("gpshint", hint);
                            intent.putExtra("questionIndex", questionIndex);
                            // Both branches use request code 2, which onActivityResult watches to
                            // close this screen on success.
                            startActivityForResult(intent, 2);
                        }
                        break;

                    // secret question not set
                    case 80857:
                        ToastUtils.showToast(ReSetSuperPasswordFirstActivity.this, "GPS question not Found");
                        AnalyticsReporter.sendLogEvent(ReSetSuperPasswordFirstActivity.this, "bind email", "忘记密码_安全问题等信息不存在", null, 0);
                        break;
                    default:
                        break;
                }
            }

        }
    };

    // Returns the index whose double MD5 digest matches the given question, or 0
    public int findQuestionIndex(String question) {
        // Tries indexes 0 to 19 only. A question matching index 0 and a question matching none
        // both give 0, so the two cases can't be told apart.
        for (int i = 0; i < 20; i++) {
            String digest = clientInstance.MD5Digest("" + i);
            digest = clientInstance.MD5Digest(digest);
            if (digest.equals(question)) {
                return i;
            }
        }

        return 0;
    }

    private void registerGpsHintReceiver() {
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET.SECURE_QUESTION_GPS_HINT");
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(gpsHintReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gpsHintReceiver, filter);
        }

    }

    private void initViews() {
        rightTitleTv = (TextView) findViewById(R.id.common_title_right_tv);
        emailEditText = (EditText) findViewById(R.id.reset_super_password_email_first_step_edittext);
        SoftInputUtil.disableSoftInput(this, firstEditText);
        SoftInputUtil.disableSoftInput(this, secondEditText);
        forgetPasswordTv = (TextView) findViewById(R.id.common_title_tv);
        forgetPasswordTv.setText(R.string.Key_5283_forget_master_password);
        rightTitleTv.setText(R.string.Key_5159_next);
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        // Stored from the launch intent, though nothing in this class reads it afterwards.
        fromSource = getIntent().getStringExtra("from");
        // Created here so the Next click, the ping retry and the question request can show it
        // without null checks.
        loadingDialog21 = new LoadingDialog(this);
        loadingDialog21.setMessage(getString(R.string.loading));
        forgotEmailTextView = (TextView) findViewById(R.id.reset_superpwd_forgot_email_textview);
        forgotEmailTextView.setOnClickListener(this);
        forgotEmailTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        alertTitleTv = (TextView) findViewById(R.id.reset_super_password_first_step_alert_title_tv);
        alertTitleEmailTv = (TextView) findViewById(R.id.reset_super_password_first_step_alert_title_tv_email);
    }

    /**
     * Either follow-up screen returning OK under code 2 means the reset went on; this screen
     * passes OK to its own caller and closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_tv_rl:
                onNextClick();
                break;
            // Explains which email is meant; as the last case it needs no break.
            case R.id.reset_superpwd_forgot_email_textview:
                showErrorDialog(10);
        }
    }
}
