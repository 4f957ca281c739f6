/*
 * Handles the "forgot login password" screen, where the user proves ownership with a registered
 * email and a super password. The Next button validates both fields and either sends the
 * verification straight away or first pings and connects the client when the shared session state
 * reads 0. Connection outcomes and verification progress come back as messages to the handler,
 * which is registered with the client callback in onResume. The final verdict arrives as a
 * broadcast. Success moves on to step 2; error codes pick one of several warning dialogs. A
 * RESULT_OK from any child screen is passed back and this screen closes.
 */
package ws.cysano.im.ui.my_account;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import app.telvivex.db.KexinUserTable;
import app.session.UserSession;
import j.a.a.g.crypto.AesStringCodec;
import user.profile.FileRecord;
import app.superpassword.SuperPasswordHelper;
import app.ui.dialog.MessageDialog;
import app.util.AccountHelper;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.TextUtil;
import app.util.ToastUtils;

import java.util.regex.Pattern;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.login_registe.ForgotMainPasswordStep2Activity;
import ws.cysano.im.ui.view.BaseActivity;

public class ForgotMainPasswordActivity extends BaseActivity {

    private LoadingDialog progressDialog = null;

    /**
     * Copy of the raw super password taken at send time; message 2 passes it to the intruder email
     * and the access report.
     */
    private String pendingToken;
    /**
     * Counts connection failures for this screen's lifetime and is never reset here, so the third
     * failure onward switches to the report dialog.
     */
    private int failureCount = 0;
    /**
     * Dialog ids for showWarningDialog; they must stay distinct from the literal ids 5 and 6 used
     * in its switch, or two cases would collide.
     */
    private final int dialogWarnFirst = 7;
    private final int dialogWarnSecond = 8;
    private final int dialogHourLimit = 9;
    private final int dialogEmailHint = 10;

    private boolean initialized3 = false;
    private FileRecord userSettings = null;
    private UserSession appSession = null;
    private String superPassword;
    private String email;
    private String verifyResult;

    private String fromSource;
    /** 标题 */
    private TextView titleRightText;

    private EditText emailEdit;
    private EditText superPasswordEdit;
    private TextView superPasswordLink;
    private TextView emailLink;
    private TextView passwordExplainView;
    private IClientInstance clientInstance;
    private Jucore jucore;
    /** 标志是否正在重新连接请求 服务器 */
    private boolean connecting;
    /**
     * Remaining attempts from the last verify broadcast; read when the attempt-warning dialogs
     * format their text.
     */
    private int attemptsLeft;
    /**
     * Whole hours left before another attempt is allowed, rounded up from the seconds in the
     * broadcast.
     */
    private int leftHours;
    public MessageDialog warningDialog;
    /**
     * 备份ClientInstance,用于恢复连通性
     */
    private IClientInstance backupClientInstance;

    /**
     * Runs on the main thread, so ping threads post here instead of touching views. Ids used:
     * 100000 connect result, 19 ping failure, 100002 error code, 2 verify result, 16 timeout, 5
     * send the verification.
     */
    public final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A result of 0 means connected. The request is then resent only if the connect
                // began from the Next button (connecting is set); any other result drops the
                // spinner and shows the timeout dialog.
                case 100000: {
                    ClientConnectedIndication result = (ClientConnectedIndication) msg.getData()
                            .getSerializable("connect");
                    int errorCode = result.result;
                    if (errorCode == 0) { //连接成功
                        // 重发
                        if (connecting) {
                            // Posting with a zero delay queues the retry behind the current
                            // message instead of sending from inside handleMessage.
                            handler.postDelayed(connectRetryTask, 0);
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        MessageDialog warningDialog = new MessageDialog(ForgotMainPasswordActivity.this);
                        warningDialog.setTitle(R.string.timeout_title);
                        warningDialog.setMessage(R.string.timeout_content);
                        warningDialog.setSingleButton(R.string.ok, null);
                        warningDialog.show();
                    }
                    break;
                }
                // Sent by the ping threads when Ping returns -1 or -2.
                case 19:
                    if (isFinishing()) {
                        return;
                    }
                    onConnectFailure();
                    break;
                case 100002:
                    if (isFinishing()) {
                        return;
                    }
                    int errCode = msg.getData().getInt("errorCode");
                    // Only -1, -2 and -99 count as connection failures here; other codes are
                    // ignored.
                    if (errCode == -1 || errCode == -2 || errCode == -99) {
                        onConnectFailure();
                    }
                    break;
                // Always files an access report for the super password, and additionally sends the
                // wrong-password email when the login info has emailIntruder set.
                case 2: {
                    verifyResult = (String) msg.obj;
                    if (appSession.getLoginInfo().emailIntruder) {
                        AccountHelper.sendPasswordWrongEmail(ForgotMainPasswordActivity.this, pendingToken, verifyResult);
                    }
                    AccountHelper.reportAccess(false, pendingToken, "super", ForgotMainPasswordActivity.this, verifyResult);
                    break;
                }
                case 16: {
                    if (isFinishing()) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    MessageDialog warningDialog = new MessageDialog(ForgotMainPasswordActivity.this);
                    warningDialog.setTitle(R.string.timeout_title);
                    warningDialog.setMessage(R.string.timeout_content);
                    warningDialog.setSingleButton(R.string.ok, null);
                    warningDialog.show();
                    break;
                }
                // Guarded by connecting, so a stray 5 before the user pressed Next and connected
                // sends nothing.
                case 5:
                    if (connecting) {
                        sendVerifyEmail();
                    }
                    break;
            }
        }
    };
    /**
     * 发送验证邮箱email的任务
     */
    public final Runnable connectRetryTask = new Runnable() {
        @Override
        public void run() {
            // Sends message 5 rather than calling sendVerifyEmail directly, so the send always
            // runs through the handler's connecting check.
            Message msg = handler.obtainMessage();
            msg.what = 5;
            handler.sendMessage(msg);
        }
    };

    /**
     * Receives the verification verdict. The filter also admits the cancel-set-super-password
     * action, but only the verify action is acted on here.
     */
    public final BroadcastReceiver verifyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD".equals(intent.getAction())) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A missing extra defaults to -1, which matches no case and falls to default.
                int errCode = intent.getIntExtra("errCode", -1);
                switch (errCode) {
                    case 80866:
                        // The extra is in seconds. For example, 5400 / 3600 = 1.5, which rounds up
                        // to 2 hours; a missing extra gives ceil(-1/3600) = 0.
                        leftHours = (int) Math.ceil((double) intent.getIntExtra("extra_left_hour", -1) / 3600);

                        showWarningDialog(dialogHourLimit);
                        break;

                    case 80853:
                        attemptsLeft = intent.getIntExtra("extra_left_time", -1);
                        // Example: 5 left shows the first warning, 2 or 1 left shows the second
                        // one with a reset link, and 0 or the -1 default shows nothing.
                        if (attemptsLeft >= 3) {
                            showWarningDialog(dialogWarnFirst);
                        } else if (attemptsLeft >= 1) {
                            showWarningDialog(dialogWarnSecond);
                        }
                        break;
                    case 80854:
                        warningDialog = new MessageDialog(ForgotMainPasswordActivity.this);
                        warningDialog.setTitle(R.string.warning);

                        // Every dialog text has a rewrite_ variant chosen when hasSuperPassword()
                        // is true; the same switch recurs throughout this screen.
                        if (SuperPasswordHelper.hasSuperPassword()) {
                            warningDialog.setMessage(R.string.rewrite_Key_5234_restore_account_warning_2);
                        } else {
                            warningDialog.setMessage(R.string.Key_5234_restore_account_warning_2);
                        }
                        warningDialog.setSingleButton(R.string.ok, null);
                        warningDialog.show();
                        break;
                    // Success: builds the main key before step 2 opens so that the next screen
                    // finds it in the session.
                    case 0:

                        AesStringCodec mAesCodecMain = new AesStringCodec();
                        Intent step2Intent = new Intent(ForgotMainPasswordActivity.this, ForgotMainPasswordStep2Activity.class);
                        String hint = KexinUserTable.getMainHint(ForgotMainPasswordActivity.this);

                        // The double MD5 digest of the super password and the stored main hint go
                        // to decryptBase64Aes, and the resulting bytes become the session's
                        // mainKey.
                        byte[] md5_superpwd = mAesCodecMain.decryptBase64Aes(clientInstance.MD5Digest(clientInstance.MD5Digest(superPassword)), hint);
                        UserSession.getInstance().mainKey = md5_superpwd;

                        step2Intent.putExtra("from", fromSource);

                        // Request code 0; a RESULT_OK from step 2 makes onActivityResult close
                        // this screen too.
                        startActivityForResult(step2Intent, 0);
                        break;

                    default:
                        break;
                }
            }
        }
    };
    public final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.forgot_email_textview:

                    showWarningDialog(dialogEmailHint);
                    break;

                case R.id.common_title_right_tv_rl:
                    // Ignores a second tap within 1500 ms so one press can't start two
                    // verifications.
                    if (ClickDebounce.isFastClick(1500L))
                        return;

                    email = emailEdit.getText().toString().trim();
                    superPassword = superPasswordEdit.getText().toString().trim();

                    // Validation shows its own toast or dialog, so this just stops on failure.
                    if (!validateInputs(email, superPassword)) {
                        return;
                    }

                    // State 0 means no connection attempt has been made; the ping/connect path
                    // ends in message 100000, which resends through connectRetryTask. Any other
                    // state sends immediately.
                    if (isIdleState()) {
                        Logger.logInfo("ForgotMainPasswordActivity", "connectToServer");
                        Log.e("hohe", "1");
                        connecting = true;
                        pingAndConnect();

                    } else {
                        Log.e("hohe", "2");
                        sendVerifyEmail();
                    }
                    break;
                case R.id.common_title_back_rl:

                    finish();
                    break;
                case R.id.forgot_super_password_textview:
                    startActivityForResult(new Intent(ForgotMainPasswordActivity.this, ReSetSuperPasswordFirstActivity.class), 1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the spinner, which the verify broadcast or a failure path dismisses. It relies on
     * email and superPassword having been set by the Next button and on clientInstance from
     * onResume.
     */
    public void sendVerifyEmail() {
        progressDialog.show();
        pendingToken = superPassword;
        final String md5_eml = clientInstance.MD5Digest(email);
        // The password goes out as three nested MD5 digests and the email as one; step 2's key
        // uses two digests of the same password, so the server never receives that value.
        final String md5_pwd = clientInstance.MD5Digest(clientInstance.MD5Digest(clientInstance.MD5Digest(superPassword)));

        // Fire and forget: the verdict comes back as the verify broadcast, not as a return value.
        clientInstance.VeryfyEmailAccount(0, 10, md5_eml, md5_pwd, 0);
    }

    private boolean isIdleState() {
        // Reads the instance held from onResume, while the ping threads write the singleton; both
        // come from UserSession.
        return appSession.isSecondaryNumber == 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applies to both request codes (0 step 2, 1 super password reset); any other result
        // leaves this screen open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.forgot_main_password);
        setCommonTitle(getString(R.string.Key_5214_forget_login_password_title));
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the two must stay in step so each pause
        // unregisters exactly one registration.
        unregisterReceiver(verifyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the client instance, spinner and receiver are refreshed each
        // time the screen returns.
        initClient();

        // The vault build needs its own callback type; either way the callback forwards events to
        // this handler.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback cb = new MyVaultClientInstCallback(this);
            cb.registHandler(handler);
            jucore.registInstCallback(cb);
        } else {
            MyClientInstCallback cb = new MyClientInstCallback(this);
            cb.registHandler(handler);
            jucore.registInstCallback(cb);
        }

        /**
         * 备份
         */
        backupClientInstance = jucore.getClientInstance();
    }

    /**
     * 执行Ping操作与连接动作
     * The ping runs on a new thread; a failure comes back to the handler as message 19.
     */
    private void pingAndConnect() {
        // State 3 marks a ping in flight before the thread starts. Success moves it to 1 and
        // connects to the best server and port from the ping; -1 or -2 sends message 19. Any other
        // nonzero code sends nothing and leaves it at 3.
        UserSession.getInstance().isSecondaryNumber = 3;
        new Thread() {
            @Override
            public void run() {
                // Ping blocks for up to 12000 ms, which is why it runs off the main thread.
                PingRespond pingRespond = clientInstance.Ping(12000);
                int errorCode = pingRespond.errorCode;

                if (errorCode == 0) {
                    //check success
                    UserSession.getInstance().isSecondaryNumber = 1;
                    clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                } else if (errorCode == -1 || errorCode == -2) {
                    //check failed
                    handler.sendEmptyMessage(19);
                }
            }
        }.start();
    }

    private void initClient() {
        // Fetches the session first because isIdleState and the handler's message 2 read
        // appSession.
        appSession = UserSession.getOrCreate(this);
        userSettings = appSession.getUserRecord();
        jucore = Jucore.getInstance();
        fromSource = getIntent().getStringExtra("from");
        clientInstance = jucore.getClientInstance();
        progressDialog = new LoadingDialog(this);
        appSession.isCallActive = true;
        // Registered here rather than in onCreate to match the unregister in onPause.
        registerVerifyReceiver();
    }

    private void registerVerifyReceiver() {

        final IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.CANCEL.SET_SUPER_PASSWORD");
        intentFilter.addAction("ws.cysano.im.model.constant.VERIFY.SUPER_PASSWORD");
        // From Android 13 a runtime receiver can take an export flag; NOT_EXPORTED limits it to
        // broadcasts from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(verifyReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(verifyReceiver, intentFilter);
        }
    }

    private void initViews() {
        titleRightText = (TextView) findViewById(R.id.common_title_right_tv);
        titleRightText.setText(R.string.Key_5159_next);
        findViewById(R.id.common_title_right_tv_rl).setVisibility(View.VISIBLE);
        findViewById(R.id.common_title_right_tv_rl).setOnClickListener(clickListener);
        findViewById(R.id.common_title_back_rl).setOnClickListener(clickListener);

        emailEdit = (EditText) this.findViewById(R.id.forgot_main_password_email);

        superPasswordEdit = (EditText) this.findViewById(R.id.forgot_main_password_super_password);
        superPasswordEdit.setTypeface(Typeface.DEFAULT);
        superPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());

        superPasswordLink = (TextView) this.findViewById(R.id.forgot_super_password_textview);
        superPasswordLink.setOnClickListener(clickListener);
        superPasswordLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        emailLink = (TextView) this.findViewById(R.id.forgot_email_textview);
        emailLink.setOnClickListener(clickListener);
        emailLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        SpannableString spannableString = new SpannableString(getString(R.string.Key_5190_forget_master_password_tip_2));
        // The true flag makes 14 density-independent pixels, so the hint has a fixed size whatever
        // the field's text size is.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
        spannableString.setSpan(ass, 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emailEdit.setHint(new SpannedString(spannableString));

        if (SuperPasswordHelper.hasSuperPassword()) {
            spannableString = new SpannableString(getString(R.string.rewrite_Key_5107_master_password_login_box_title1));
        } else {
            spannableString = new SpannableString(getString(R.string.Key_5107_master_password_login_box_title1));
        }
        ass = new AbsoluteSizeSpan(14, true);
        spannableString.setSpan(ass, 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        superPasswordEdit.setHint(new SpannedString(spannableString));

        passwordExplainView = (TextView) findViewById(R.id.password_explain_1);
        if (SuperPasswordHelper.hasSuperPassword()) {
            passwordExplainView.setText(getString(R.string.rewrite_Key_5213_forget_login_password_note));
            superPasswordLink.setText(getString(R.string.rewrite_Key_5216_forget_master_password));
        } else {
            passwordExplainView.setText(getString(R.string.Key_5213_forget_login_password_note));
            superPasswordLink.setText(getString(R.string.Key_5216_forget_master_password));
        }

    }

    private boolean isValidEmail(String email) {
        String emailRegex = "^[a-z0-9A-Z]([-|_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return Pattern.compile(emailRegex).matcher(email).matches();
    }

    /**
     * Like pingAndConnect, but uses the client instance saved in onResume with a 10000 ms timeout,
     * shows the spinner, and on -1 or -2 resets the state to 0 before sending message 19. Started
     * from the OK button of dialog 5.
     */
    private void retryConnect() {
        progressDialog.show();
        UserSession.getInstance().isSecondaryNumber = 3;
        new Thread() {
            @Override
            public void run() {
                PingRespond pingRespond = backupClientInstance.Ping(10000);
                int errcode = pingRespond.errorCode;
                if (errcode == 0) {
                    backupClientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                    UserSession.getInstance().isSecondaryNumber = 1;
                } else if (errcode == -1 || errcode == -2) {
                    UserSession.getInstance().isSecondaryNumber = 0;
                    handler.sendEmptyMessage(19);
                }
            }
        }.start();
    }

    /**
     * Keeps only one warning on screen by dismissing any showing one before building a new one.
     * Unknown ids create a dialog but never show it.
     */
    public void showWarningDialog(int id) {
        Dialog currentDialog = warningDialog;
        if (currentDialog != null && currentDialog.isShowing()) {
            warningDialog.dismiss();
        }

        // Checked after the dismiss so a closing activity still drops its old dialog but opens no
        // new window.
        if (isFinishing()) {

            return;
        }
        warningDialog = new MessageDialog(this);

        switch (id) {
            // Retry dialog from onConnectFailure; OK starts retryConnect.
            case 5:
                warningDialog.setTitle(R.string.net_error_title2);
                warningDialog.setMessage(R.string.net_error2);
                warningDialog.setSingleButton(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryConnect();
                    }
                });
                warningDialog.show();
                break;
            // Shown from the third connection failure; neither button has an action attached.
            case 6:
                warningDialog.setTitle(R.string.net_error_title2);
                warningDialog.setMessage(R.string.net_error3);
                warningDialog.setNegativeButton(R.string.ok, null);
                warningDialog.setPositiveButton(R.string.report, null);
                warningDialog.show();
                break;
            case dialogEmailHint:
                warningDialog.setTitle(R.string.Key_5298_what_email);
                warningDialog.setMessage(R.string.Key_5297_that_email);
                warningDialog.setSingleButton(R.string.ok, null);
                warningDialog.show();
                break;
            // Message text formats attemptsLeft into the string.
            case dialogWarnFirst:
                warningDialog = new MessageDialog(this);
                if (SuperPasswordHelper.hasSuperPassword()) {
                    warningDialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    warningDialog.setMessageText(getString(R.string.rewrite_Key_5102_master_password_login_box_warning_1_content, attemptsLeft));
                } else {
                    warningDialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    warningDialog.setMessageText(getString(R.string.Key_5102_master_password_login_box_warning_1_content, attemptsLeft));
                }

                warningDialog.setSingleButton(R.string.ok, null);

                warningDialog.show();
                break;
            // The positive button opens the super password reset with "from" = "resetpwd" under
            // request code 1, so a successful reset also closes this screen.
            case dialogWarnSecond:
                warningDialog = new MessageDialog(this);

                int contentId;

                if (SuperPasswordHelper.hasSuperPassword()) {
                    warningDialog.setTitle(R.string.rewrite_Key_5101_master_password_login_box_warning_1_title);
                    warningDialog.setMessageText(getString(R.string.rewrite_Key_5103_master_password_login_box_warning_2_content, attemptsLeft));

                    contentId = R.string.rewrite_Key_5104_master_password_login_box_warning_2_link;
                } else {
                    warningDialog.setTitle(R.string.Key_5101_master_password_login_box_warning_1_title);
                    warningDialog.setMessageText(getString(R.string.Key_5103_master_password_login_box_warning_2_content, attemptsLeft));

                    contentId = R.string.Key_5104_master_password_login_box_warning_2_link;
                }
                warningDialog.setPositiveButton(contentId,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ForgotMainPasswordActivity.this, ReSetSuperPasswordFirstActivity.class);
                                intent.putExtra("from", "resetpwd");
                                startActivityForResult(intent, 1);
                            }
                        });
                warningDialog.setNegativeButton(R.string.cancel, null);
                warningDialog.show();
                break;
            case dialogHourLimit:
                warningDialog = new MessageDialog(this);
                warningDialog.setTitle(R.string.Key_5105_master_password_login_box_warning_3_title);
                // leftHours is turned into a String before formatting, so the resource must take a
                // string argument.
                warningDialog.setMessageText(getString(R.string.Key_5106_master_password_login_box_warning_3_content, leftHours + ""));
                warningDialog.setSingleButton(R.string.cancel, null);
                warningDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * 连接服务器失败处理操作
     */
    private void onConnectFailure() {

        // Skips everything when finishing, so the counter only grows on failures the user can see.
        if (!isFinishing()) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            failureCount++;
            // Example: failures 1 and 2 show the retry dialog, while failure 3 and later set the
            // state to 4 and show the report dialog instead.
            if (failureCount > 2) {
                /**
                 * 当重试次数超过2次后，再次如果出现连接服务器失败情况，直接打开服务器反馈信息
                 */
                UserSession.getInstance().isSecondaryNumber = 4;
                showWarningDialog(6);
            } else {
                showWarningDialog(5);
            }
        }
    }

    /**
     * Checks the email format first; the password is checked only when the email passes, so at
     * most one message appears per tap.
     */
    private boolean validateInputs(String email, String superPassword) {
        if (!isValidEmail(email)) {
            ToastUtils.showToastResId(this, R.string.my_account_login_email_tip);
            return false;
        }
        // The password rule lives in TextUtil.isValidPassword; a failure shows a dialog rather
        // than a toast.
        if (!TextUtil.isValidPassword(superPassword)) {
            MessageDialog warningDialog = new MessageDialog(this);
            warningDialog.setTitle(R.string.Key_5156_set_master_password_1_warning_1_title);
            warningDialog.setMessage(R.string.Key_5157_set_master_password_1_warning_1_content);
            warningDialog.setSingleButton(R.string.ok, null);
            warningDialog.show();
            return false;
        }
        return true;
    }

}
