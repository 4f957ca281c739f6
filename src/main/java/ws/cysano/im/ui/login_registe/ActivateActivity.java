/*
 * Runs the SMS activation-code step for a phone number. It reads the country and number from the
 * launching intent and runs a countdown until a new code may be requested. The code is taken from
 * an on-screen keypad or from a broadcast that carries it, and is submitted through the Jucore
 * client instance. Replies come back asynchronously: the instance callback registered in onResume
 * posts them to messageHandler, which shows a prompt dialog or completes activation. On success
 * the country settings and user ids are stored, then the user is logged in to MainActivity or sent
 * to password setup. In linkPhone mode every request uses the primary-phone variants.
 */
package ws.cysano.im.ui.login_registe;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.db.KexinUserTable;
import app.session.ActivityStack;
import app.session.UserSession;
import j.a.a.g.model.Country;
import app.crypto.CryptoManager;
import app.friends.FriendList2;
import user.profile.UserProfile;
import app.notification.push.PushManager;
import app.call.intercept.AccountDeactivator;
import app.call.intercept.BroadcastSender;
import app.ui.adapter.KeypadAdapter2;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PathConfig;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.login_registe.vault.VaultSetupPasswordActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

/**
 * 激活界面
 */
public class ActivateActivity extends BaseActivity implements OnClickListener {
    /**
     * Used as the log tag, as the "activity" extra on intents started by enterApp, and as the name
     * passed to the background-process check in onStop.
     */
    public static String TAG = "ActivateActivity";

    /**
     * Read from the "country" intent extra. Its phoneCode feeds the displayed number, every
     * register and activation request and the stored settings, and initFromIntent dereferences it,
     * so the launching intent must carry it.
     */
    public Country country;
    public EditText codeEditText;
    public Button continueButton;
    public TextView newCodeTextView;
    public TextView timeTextView;

    public NumberGridView numberGrid;
    public KeypadAdapter2 numberAdapter;
    public TextView explainTextView;
    public ProgressBar progressBar;
    /**
     * formattedPhone is "+" + phoneCode + " " + the formatNum extra and is shown in the
     * explanation and in several dialogs; phoneNum is the raw number used for register requests,
     * the server ping and the profile's mobile field.
     */
    public String formattedPhone, phoneNum;
    public MessageDialog alertDialog;
    public LoadingDialog loadingDialog;
    public IClientInstanceBase clientInstance;
    public UserProfile userProfile;
    public UserSession appState = null;
    public Jucore jucore;
    /**
     * True once the countdown has run out, or from the start when this number has two or more
     * recorded activations; it chooses between dialog texts and decides whether the "get new code"
     * link acts.
     */
    public boolean codeExpired;
    /**
     * Set when a code arrives by broadcast or when the background reminder fires; while it is
     * true, onStop queues no further reminder.
     */
    public boolean codeReceived;

    public String linkType; // 是否为 PrimaryPhone 模式
    /**
     * Only read from the intent in linkPhone mode, where it defaults to -1; sendRegisterRequest
     * clamps negative values to 0.
     */
    public int areaCode;
    public String wholePhoneNumber;

    /**
     * Holds a successful reply whose hasRegist flag was set, until the user confirms dialog 16,
     * which replays it into onActivationSuccess.
     */
    public Bundle registerBundle;
    /**
     * Seconds shown next to the progress bar; updateCountdown decrements it once per tick.
     */
    public int countdown = 0;
    /**
     * Incremented by every sendRegisterRequest call; starts at 1 when the screen opens already
     * expired.
     */
    public int resendCount;
    /**
     * Counts validated presses of the continue button: presses 1 to 5 submit, and the 6th and
     * later only show dialog 12. Nothing in this class resets it.
     */
    public int continueClickCount = 0;
    /**
     * From the "NumIndex" extra; 0, 1 and 2 select one of three stored activation counters, and
     * any other value reads as 0 and records nothing.
     */
    public int numIndex;

    /**
     * Set by sendRegisterRequest and read back when the link-type message arrives.
     */
    public boolean registering = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activate);
        AnalyticsReporter.trackFirstInstall(this, "Waiting_Access_Code_ga", "Activation", "waiting_access_code", null);

        bindViews();
        initFromIntent();
        setCommonTitle(getString(R.string.activate_title));
        findViewById(R.id.common_title_right_question_rl).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Undoes the wifi-only flag that initFromIntent sets outside linkPhone mode. Pending
        // countdown ticks are removed because updateCountdown re-posts itself every second while
        // not expired, and a stray tick would update views after destruction.
        appState.isWifiOnly = false;
        if (!codeExpired) {
            messageHandler.removeMessages(MSG_REFRESH_COUNTDOWN);
        }
        messageHandler.removeMessages(MSG_RECEIVED_CODE);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs the key; handling always falls through to the base class.
        Logger.logDebug("activate", "onkeydown------keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_HOME) {//home = 3
            Logger.logDebug("activate", "KEYCODE_HOME=====");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume. The unregister helper tolerates a receiver that was never
        // registered, and dropping the Jucore callback stops replies being delivered to this
        // paused screen.
        unregisterActivationReceiver(activationReceiver);
        jucore.unRegistInstCallback();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume because onPause undoes it. Removing
        // MSG_RECEIVED_CODE cancels a reminder queued by onStop if the user comes back within its
        // 15-second delay.
        registerActivationReceiver();  // for get activation code from phone broadcast
        messageHandler.removeMessages(MSG_RECEIVED_CODE);

        // regist jucore callback
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback instCallback = new MyVaultClientInstCallback(this);
            instCallback.registHandler(messageHandler);
            jucore.registInstCallback(instCallback);
        } else {
            MyClientInstCallback instCallback = new MyClientInstCallback(this);
            instCallback.registHandler(messageHandler);
            jucore.registInstCallback(instCallback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only when the whole process has gone to the background and no code has arrived yet, a
        // reminder is posted for 15000 ms later. If the user returns first, onResume removes it;
        // otherwise the handler shows dialog 10.
        if (AppStateUtil.isProcessInBackground(this, TAG)) {
            Logger.logDebug("activate", "KEYCODE_HOME=====");
            if (!codeReceived) {
                messageHandler.sendEmptyMessageDelayed(MSG_RECEIVED_CODE, 15000);
            }
        }
    }

    public final void bindViews() {
        explainTextView = (TextView) findViewById(R.id.activate_explain_textview);
        codeEditText = (EditText) findViewById(R.id.activate_code_editview);
        // Long-press and the soft keyboard are both disabled, so the code can only be entered
        // through the keypad grid or filled in by the broadcast.
        codeEditText.setLongClickable(false);
        SoftInputUtil.disableSoftInput(this, codeEditText); // disable soft keyboard
        continueButton = (Button) findViewById(R.id.activate_continue_btn);
        continueButton.setOnClickListener(this);
        newCodeTextView = (TextView) findViewById(R.id.activate_newcode_textview);
        newCodeTextView.setOnClickListener(this);
        timeTextView = (TextView) findViewById(R.id.activate_time_textview);
        progressBar = (ProgressBar) findViewById(R.id.activate_progressBar);

        // One loading dialog is shared by submit and resend; the handler dismisses it when a reply
        // or timeout arrives.
        loadingDialog = new LoadingDialog(this);
        // grid
        numberGrid = (NumberGridView) findViewById(R.id.activate_number_gridview);
    }

    public final void initFromIntent() {
        // Must run after bindViews, because it writes into explainTextView, continueButton and the
        // countdown views.
        jucore = Jucore.getInstance();
        appState = UserSession.getOrCreate(this);
        userProfile = appState.getSettingsStore();

        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();

        Intent intent = getIntent();
        if (intent != null) {
            // The country extra must be present, since phoneCode is read at once. For example,
            // phoneCode "1" and formatNum "234 567" give formattedPhone "+1 234 567".
            country = (Country) intent.getSerializableExtra("country");
            phoneNum = intent.getStringExtra("phoneNum");
            String formatNum = intent.getStringExtra("formatNum");
            formattedPhone = "+" + country.phoneCode + " " + formatNum;
            String text = getString(R.string.activate_explain2, formattedPhone);
            explainTextView.setText(text);
            linkType = intent.getStringExtra("linkPhone");
            numIndex = intent.getIntExtra("NumIndex", 0);
        }

        // In linkPhone mode the whole number and area code come from the intent; otherwise
        // isWifiOnly is set, and onDestroy clears it. Both branches show the continue button.
        if (linkType != null && linkType.equals("linkPhone")) {
            wholePhoneNumber = intent.getStringExtra("wholePhoneNumber");
            areaCode = intent.getIntExtra("areaCode", -1);
            continueButton.setVisibility(View.VISIBLE);
        } else {
            continueButton.setVisibility(View.VISIBLE);
            appState.isWifiOnly = true;
        }

        // With fewer than two recorded activations, a 15-second countdown starts by posting its
        // first tick; with a count of 0 the first tick shows 15. With two or more, the screen
        // starts expired, with the new-code link visible and resendCount at 1.
        int registCount = getRegistCount(numIndex);
        if (registCount < 2) {
            codeExpired = false;
            countdown = 15;
            messageHandler.sendEmptyMessage(MSG_REFRESH_COUNTDOWN);
        } else {
            codeExpired = true;
            resendCount = 1;

            String message = linkType != null && linkType.equals("linkPhone")
                    ? getString(R.string.activate_get_newcode) : getString(R.string.activate_get_newcode);

            timeTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            newCodeTextView.setText(Html.fromHtml("<u>" + message + "</u>"));
            newCodeTextView.setTextColor(Color.BLUE);
            newCodeTextView.setVisibility(View.VISIBLE);
        }

        // The adapter receives both keypad listeners; each key view's tag is the string those
        // listeners act on.
        numberAdapter = new KeypadAdapter2(this, keypadClickListener, keypadLongClickListener);
        numberGrid.setAdapter(numberAdapter);
    }

    public void registerActivationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastSender.ACTION_HOLD_MESSAGE_RECEIVED);
        // From Android 13 a runtime receiver can be given the not-exported flag, which keeps
        // broadcasts from other apps from reaching it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(activationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(activationReceiver, filter);
        }
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered; it is swallowed so onPause never fails on that.
     */
    public final void unregisterActivationReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // maybe not register
        }
    }


    /**
     * 验证激活码码
     */
    public final boolean validateCode(String code) {
        // For empty input the prompt depends on state: linkPhone shows 17, an expired code shows
        // 4, otherwise 3. Any non-empty text passes, digits or not; numeric parsing happens in
        // submitActivation.
        if (TextUtil.isEmpty(code)) {
            if (linkType != null && linkType.equals("linkPhone")) {
                showPromptDialog(17);
            } else if (codeExpired) {
                showPromptDialog(4);
            } else {
                showPromptDialog(3);
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * 发送验证码
     */
    public final void submitActivation(String code) {
        // If the text is not an integer (for example too many digits for an int), the exception is
        // only printed and confirmCode keeps whatever value ActivationCmd starts with.
        ActivationCmd cmd = new ActivationCmd();
        try {
            cmd.confirmCode = Integer.parseInt(code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get the push token used by push messages
        cmd.enum_pushProvider = PushManager.provider;
        cmd.pushMsgToken = PushManager.getPushToken();

        // This static flag is read later by onActivationSuccess to mark the push token as
        // registered with the server.
        if (!TextUtil.isEmpty(cmd.pushMsgToken)) {
            UserSession.isAuthorized = true;
        }
        // Dismissed by messageHandler when the MSG_ACTIVATE_REQ reply or the timeout message
        // arrives.
        loadingDialog.show();

        // Every request takes a freshly incremented cookie and tag. The linkPhone variant sends
        // the numeric code together with the whole number, the country code parsed as an int, and
        // the area code.
        if (linkType != null && linkType.equals("linkPhone")) {
            clientInstance.ActivatePrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd.confirmCode, wholePhoneNumber, Integer.parseInt(country.phoneCode), areaCode);
        } else {
            clientInstance.Activation(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd);
        }
    }


    @Override
    public void onClick(View v) {
        // Any click within 1000 ms of the previous one is dropped, across all buttons handled
        // here.
        if (ClickDebounce.isFastClick(1000L)) {
            return;
        }
        switch (v.getId()) {
            case R.id.activate_continue_btn:
                String code = codeEditText.getText().toString().trim();
                if (validateCode(code)) {
                    // Only validated input is counted, so empty presses do not use up the five
                    // allowed submissions.
                    continueClickCount++;
                    if (continueClickCount <= 5) {
                        AnalyticsReporter.trackFirstInstall(this, "Manual_Start_Activate_ga", "Activation", "manual_start_activate", null);
                        submitActivation(code);
                    } else {
                        showPromptDialog(12);
                    }
                }
                break;
            case R.id.activate_newcode_textview:
                // The new-code link only opens the resend dialog once the code has expired; during
                // the countdown updateCountdown keeps it hidden.
                if (codeExpired) {
                    showPromptDialog(9);
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
            case R.id.common_title_right_question_rl:
                // Shows the explanation of the SMS activation method.
                showPromptDialog(2);
                break;
        }
    }

    /**
     * Listener for activation sms broadcast
     */
    public BroadcastReceiver activationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the one registered action is handled, and intents without extras are ignored. A
            // non-null code is written into the field, marks the code as received (so no reminder
            // is queued) and is submitted at once, skipping validateCode and the five-press limit.
            if (action.equals(BroadcastSender.ACTION_HOLD_MESSAGE_RECEIVED)) {
                if (intent.getExtras() == null) return;
                String activateCode = intent.getExtras().getString("code");
                Logger.logInfo(TAG, "received ActiveCode " + activateCode);
                if (activateCode != null) {
                    AnalyticsReporter.trackFirstInstall(ActivateActivity.this, "Auto_Start_Activate_ga", "Activation", "auto_start_activate", null);
                    codeEditText.setText(activateCode);
                    codeReceived = true;
                    submitActivation(activateCode);
                }
            }
        }
    };

    /**
     * These are the `what` values that the instance callbacks and timers post to messageHandler.
     * The handler also handles a literal 16, which shows the timeout dialog.
     */
    private static final int MSG_ACTIVATE_REQ = 2;
    private static final int MSG_REFRESH_COUNTDOWN = 3;
    private static final int MSG_RECEIVED_CODE = 4;
    private static final int MSG_ACTIVATE_LINK_TYPE = 1;
    private static final int MSG_OUT_TIME = 5;

    // handles activation responses, countdown updates and timeouts
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACTIVATE_REQ: {
                    // The reply bundle carries errorCode, hasRegist, userID and publicUserID, and
                    // an errorCode of 0 means success. Code 60211 gets its own prompt and returns
                    // before showActivationError. A success with hasRegist set is parked in
                    // registerBundle behind the non-cancelable dialog 16 instead of completing
                    // directly.
                    Bundle bundle = msg.getData();
                    int errorCode = bundle.getInt("errorCode");
                    loadingDialog.dismiss();
                    if (errorCode != 0) {
                        if (errorCode == 60211) {
                            // user is regist by other device...
                            AnalyticsReporter.trackFirstInstall(ActivateActivity.this, "Fail_Activate_ga", "Activation", "fail_activate", null);
                            showPromptDialog(15);
                            return;
                        }
                        AnalyticsReporter.trackFirstInstall(ActivateActivity.this, "Fail_Activate_ga", "Activation", "fail_activate", null);
                        Logger.logInfo(TAG, "WHAT_OnActivationResponse failed errorCode" + errorCode);
                        showActivationError(errorCode);
                    } else {
                        boolean hasRegist = bundle.getBoolean("hasRegist", false);
                        if (!hasRegist) {
                            onActivationSuccess(bundle);
                        } else {
                            setRegisterBundle(ActivateActivity.this, bundle);
                            showPromptDialog(16);
                        }
                    }
                }

                break;
                case MSG_REFRESH_COUNTDOWN: {
                    // One countdown tick; updateCountdown decides whether to schedule the next
                    // one.
                    updateCountdown();
                }

                break;
                case MSG_RECEIVED_CODE: {
                    // Marking the code as received stops a later onStop from queuing the same
                    // reminder again.
                    setCodeReceived(ActivateActivity.this, true);
                    showPromptDialog(10);
                    Logger.logDebug(TAG, "showMyDialog===== DIALOG_RECEIVE_CODE");
                }
                break;
                case MSG_ACTIVATE_LINK_TYPE: {
                    // The loading dialog's message is cleared before dismissal, since the resend
                    // path sets one.
                    if (getLoadingDialog(ActivateActivity.this) != null) {
                        getLoadingDialog(ActivateActivity.this).setMessage(null);
                        if (getLoadingDialog(ActivateActivity.this).isShowing()) {
                            getLoadingDialog(ActivateActivity.this).dismiss();
                        }
                    }
                    // 记录号码激活次数
                    recordRegistCount(ActivateActivity.this, getNumIndex(ActivateActivity.this));
                    // The stored counter for this number grows by one here; once it reaches 2, the
                    // next opening of this screen for that number starts expired with no
                    // countdown.
                    if (!isRegistering(ActivateActivity.this)) {
                    }
                }
                break;
                case 16:
                    // Closes any loading dialog still showing and reports the connection timeout.
                    if (getLoadingDialog(ActivateActivity.this) != null && getLoadingDialog(ActivateActivity.this).isShowing()) {
                        getLoadingDialog(ActivateActivity.this).dismiss();
                    }
                    showPromptDialog(14); // 连接超时

                    break;
            }
        }
    };


    /**
     * Runs only when a current user exists: it deletes that user's friend list, if any, and
     * removes the group whose id equals the current user id. It is called from onActivationSuccess
     * when the reply's hasRegist flag is set.
     */
    public final void clearSessionState() {
        if (appState.getCurrentUser() != null) {
            FriendList2 friends = appState.getOwnFriends();

            if (friends != null) {
                friends.deleteAll(this);
            }
            int localGroupId = appState.getCurrentUserId();
            appState.getGroupList().removeGroupById(localGroupId);
        }
    }

    public final void bindUserId(long userId) {
        // Hands the new user id, with this context, to AccountDeactivator's pending-message queue.
        AccountDeactivator.queuePendingMessages(userId, this);
    }

    /**
     * 激活失败后处理逻辑
     *
     * @param errorCode
     */
    public void showActivationError(int errorCode) {
        // The error code does not affect the choice; only expiry picks dialog 5 or dialog 6, which
        // differ in their content string.
        if (!codeExpired) {
            showPromptDialog(5);
        } else {
            showPromptDialog(6);
        }
    }


    /**
     * 激活成功后处理逻辑
     *
     * @param bundle
     */
    public void onActivationSuccess(Bundle bundle) {
        // Bundle.getLong returns 0 for missing keys, so a reply without ids leaves the profile ids
        // untouched below.
        long userID = bundle.getLong("userID");
        long publicUserId = bundle.getLong("publicUserID");
        boolean hasRegist = bundle.getBoolean("hasRegist");

        // Runs on its own thread and does not block or affect the rest of activation.
        pingActivationServer();
        // Mark the push token as registered when one was obtained
        if (UserSession.isAuthorized) {
            PushManager.setPushTokenRegistered(this, true);
        }

        // Both branches write the preference locally and send the same value to the server, with
        // cookie and tag 0, so the local and remote settings match.
        if (country.phoneCode.equals("1")) { //美国用户默认为开启
            PreferenceStore.putBoolean2("BlockSearchMe", true, this);
            Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, true);
        } else {
            PreferenceStore.putBoolean2("BlockSearchMe", false, this);
            Jucore.getInstance().getClientInstance().BlockSearchMe(0, 0, false);
        }


        // Save domain-id and country-code in local when activate success
        PreferenceStore.putString2("domainName", country.domainName + "", this);
        PreferenceStore.putString2("phoneCode", country.phoneCode + "", this);

        SettingTable.saveSetting("domainName", country.domainName + "", this);
        SettingTable.saveSetting("phoneCode", country.phoneCode + "", this);


        // linkPhone mode only records the mobile number. Otherwise the ids are written only when
        // both are positive: userID 5 with publicUserID 0 writes nothing, yet enterApp still runs.
        if (linkType != null && linkType.equals("linkPhone")) {
            userProfile.mobile = phoneNum;
            enterApp();
        } else {
            if (userID > 0) {
                if (publicUserId > 0) {
                    userProfile.mobile = phoneNum;
                    userProfile.publicUserId = publicUserId;
                    userProfile.userId = userID;
                    Jucore.myUserId = userID;
                    if (hasRegist) {
                        // When the account already existed, old local friends and groups are
                        // cleared before the user id is bound.
                        clearSessionState();
                        bindUserId(userProfile.userId);
                    }

                }
            }
            enterApp();
        }
    }

    /**
     * Any dialog already showing is dismissed first, so at most one prompt is visible. Nothing is
     * shown while the activity is finishing, to avoid opening a window on a dying activity. An
     * unknown id builds a dialog but never shows it.
     */
    public void showPromptDialog(int id) {
        Dialog dialog = alertDialog;
        if (dialog != null && dialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (isFinishing()) {
            return;
        }
        alertDialog = new MessageDialog(this);
        switch (id) {
            // Non-cancelable, so the only way out is the continue button, which completes
            // activation with the parked reply.
            case 16:
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(R.string.reactivate_warn_message);
                alertDialog.setCancelable(false);
                alertDialog.setSingleButton(R.string.activation_continue, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onActivationSuccess(getRegisterBundle(ActivateActivity.this));
                    }
                });
                alertDialog.show();
                break;
            case 15:
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(R.string.activation_be_regist_message);
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.show();
                break;

            case 3:
                alertDialog.setTitle(R.string.activate_no_code_tip);
                String message = getString(R.string.activate_no_code_content, formattedPhone);
                alertDialog.setMessageText(message);
                // The negative button finishes this screen and returns to the previous one, where
                // the number can be corrected; dialogs 4, 5 and 6 do the same.
                alertDialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                alertDialog.setPositiveButton(R.string.ok, null);
                alertDialog.show();
                break;

            case 5:
                alertDialog.setTitle(R.string.activate_wrong_code_tip);
                alertDialog.setMessageText(getString(R.string.activate_wrong_code_content, formattedPhone));
                alertDialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                alertDialog.setPositiveButton(R.string.ok, null);
                alertDialog.show();
                break;

            case 7:
                alertDialog.setTitle(R.string.activate_no_code_tap_tip);
                alertDialog.setMessage(R.string.activate_no_code_tap_content1);
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dialogs 7, 11 and 13 all end by skipping code entry and going to
                        // password setup.
                        skipActivationCode(ActivateActivity.this);
                    }
                });
                alertDialog.show();
                break;

            case 11:
                alertDialog.setTitle(R.string.activate_no_code_tap_tip);
                alertDialog.setMessage(R.string.activate_no_code_tap_content2);
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipActivationCode(ActivateActivity.this);
                    }
                });
                alertDialog.show();
                break;

            case 13:
                alertDialog.setTitle(R.string.activate_skip_code_title);
                String skipActivateMessage = getString(R.string.activate_skip_code_message);
                alertDialog.setMessageText(skipActivateMessage);
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        skipActivationCode(ActivateActivity.this);
                    }
                });
                alertDialog.show();
                break;

            case 6:
                alertDialog.setTitle(R.string.activate_wrong_code_tip);
                alertDialog.setMessageText(getString(R.string.activate_wrong_code_content1, formattedPhone));
                alertDialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                alertDialog.setPositiveButton(R.string.ok, null);
                alertDialog.show();
                break;


            case 2:
                // explain SMS activation method
                String explain = getString(R.string.activate_tip_one);
                alertDialog.setTitle(R.string.info);
                alertDialog.setMessageText(explain);
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.setMessageLeftAligned();
                alertDialog.show();
                break;


            case 17:
                alertDialog.setTitle(R.string.info);
                alertDialog.setMessage(R.string.activate_no_code_warn);
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.show();
                break;


            case 4:
                alertDialog.setTitle(R.string.activate_no_code_tip);
                String newActivationCodeMsg = getString(R.string.activate_no_code_content1, formattedPhone);
                alertDialog.setMessageText(newActivationCodeMsg);
                alertDialog.setNegativeButton(R.string.setup_wrong_number, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                alertDialog.setPositiveButton(R.string.ok, null);
                alertDialog.show();
                break;

            case 9:
                alertDialog.setTitle(R.string.activate_resend_code_tip);
                alertDialog.setMessageText(getString(R.string.activate_resend_code_content, formattedPhone));
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setPositiveButton(R.string.activation_continue, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network connection only an error is shown. Otherwise a fresh
                        // 60-second countdown starts and the expired state is cleared before the
                        // new register request is sent; that request increments resendCount.
                        if (FileUtils.isNetworkConnected(ActivateActivity.this)) {
                            // update countdown timer
                            getLoadingDialog(ActivateActivity.this).setMessage(getString(R.string.activate_resending_code));
                            getLoadingDialog(ActivateActivity.this).show();
                            if (getResendCount(ActivateActivity.this) >= 0) {
                                if (messageHandler != null) {
                                    setCountdown(ActivateActivity.this, 60);
                                    // The old tick chain stopped once the code expired, so this
                                    // post starts exactly one new chain.
                                    messageHandler.sendEmptyMessage(MSG_REFRESH_COUNTDOWN);
                                    setNeedNewCode(ActivateActivity.this, false);
                                }
                            }
                            requestSecondCode(ActivateActivity.this);
                        } else {
                            FileUtils.showNetworkError(ActivateActivity.this);
                        }
                    }
                });

                alertDialog.show();
                break;

            // Shown by the reminder that fires 15 s after the process goes to the background
            // without a code.
            case 10:
                alertDialog.setTitle(R.string.activate_received_code_title);
                alertDialog.setMessage(R.string.activate_received_code_message);
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.show();
                break;

            // Shown on the sixth and later validated continue presses.
            case 12:
                alertDialog.setTitle(R.string.warning);
                alertDialog.setMessage(R.string.activate_wrong_code_content2);
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.show();
                break;


            // Non-cancelable. Confirming opens SetupPasswordActivity without finishing this
            // screen.
            case 20:
                alertDialog.setTitle(R.string.Key_6569_phone_restore);
                alertDialog.setMessage(R.string.Key_6570_incomplete_restored);
                alertDialog.setCancelable(false);
                alertDialog.setSingleButton(
                        R.string.pwd_confirm,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(ActivateActivity.this, SetupPasswordActivity.class);
                                i.putExtra("activity", "ActivateActivity");
                                startActivity(i);
                            }
                        });
                alertDialog.show();
                break;

            case 14: // 连接服务器超时
                alertDialog.setTitle(R.string.timeout_title);
                alertDialog.setMessage(R.string.timeout_content);
                alertDialog.setSingleButton(R.string.ok, null);
                alertDialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * These static helpers let inner classes and outside callers read or change one field or call
     * one method; each setter returns the value just stored.
     */
    public static String getTag4() {
        return TAG;
    }

    public static EditText getCodeEditText(ActivateActivity activity) {
        return activity.codeEditText;
    }

    public static int getResendCount(ActivateActivity activity) {
        return activity.resendCount;
    }

    public static int setCountdown(ActivateActivity activity, int countDown) {
        activity.countdown = countDown;
        return activity.countdown;
    }

    public static boolean setNeedNewCode(ActivateActivity activity, boolean needNewCode) {
        activity.codeExpired = needNewCode;
        return activity.codeExpired;
    }

    /**
     * Re-sends the register request, which makes the server send a new code.
     */
    public static void requestSecondCode(ActivateActivity activity) {
        activity.sendRegisterRequest();
    }

    public static String getPhoneNum(ActivateActivity activity) {
        return activity.phoneNum;
    }

    public static boolean setCodeReceived(ActivateActivity activity, boolean codeReceived) {
        activity.codeReceived = codeReceived;
        return activity.codeReceived;
    }

    /**
     * Submits without validateCode or the continue-press limit.
     */
    public static void autoSubmit(ActivateActivity activity, String activateCode) {
        activity.submitActivation(activateCode);
    }

    public static LoadingDialog getLoadingDialog(ActivateActivity activity) {
        return activity.loadingDialog;
    }

    public static Bundle setRegisterBundle(ActivateActivity activity, Bundle bundle) {
        activity.registerBundle = bundle;
        return activity.registerBundle;
    }

    public static Bundle getRegisterBundle(ActivateActivity activity){
        return activity.registerBundle;
    }

    public static int getNumIndex(ActivateActivity activity) {
        return activity.numIndex;
    }

    public static void recordRegistCount(ActivateActivity activity, int index) {
        activity.recordRegistCount(index);
    }

    public static boolean isRegistering(ActivateActivity activity) {
        return activity.registering;
    }

    public static void skipActivationCode(ActivateActivity activity) {
        activity.goSkipSetup();
    }

    /**
     * Does not finish this activity. The password screen is chosen by package variant and receives
     * "SetupActivity" as its "activity" extra.
     */
    public final void goSkipSetup() {
        AnalyticsReporter.trackFirstInstall(this, "skip2_ga", "Activation", "skip_activite_code", null);
        // 跳转设置安全口令界面
        Intent intent = new Intent();
        intent.putExtra("activity", "SetupActivity");
        if (AppInstallUtil.isVaultPackage(this)) {
            intent.setClass(this, VaultSetupPasswordActivity.class);
        } else {
            intent.setClass(this, SetupPasswordActivity.class);
        }
        startActivity(intent);
    }


    /**
     * 更新计数器
     */
    public void updateCountdown() {
        // Expired state shows the underlined link and does not reschedule, which ends the tick
        // chain. Otherwise the current value is shown, then decremented, and the next tick is
        // posted a second later. Starting at 15, the values 15 down to 0 are shown; after 0 is
        // shown the count becomes -1 and the code expires, so the link appears on the 17th tick,
        // about 16 s in.
        if (codeExpired) {
            String message;

            message = getString(R.string.activate_get_newcode);

            newCodeTextView.setText(Html.fromHtml("<u>" + message + "</u>"));
            newCodeTextView.setTextColor(Color.BLUE);
            newCodeTextView.setVisibility(View.VISIBLE);
            timeTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            newCodeTextView.setVisibility(View.GONE);
            timeTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            timeTextView.setText("" + countdown);
            countdown--;
            messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_COUNTDOWN, 1000);
            if (countdown == -1) {
                codeExpired = true;
            }
        }
    }

    /**
     * The number of stored user rows decides the route outside linkPhone mode. With at least one,
     * the client logs in with presence 2 and an empty message and goes to MainActivity. With none,
     * the vault variant goes to its password setup and the other variant shows dialog 20 and
     * returns without starting anything.
     */
    public final void enterApp() {
        int userCont = KexinUserTable.countAll(this);
        Intent intent = new Intent();
        if (linkType != null && linkType.equals("linkPhone")) {
            // In linkPhone mode the activity stack is finished before MainActivity is started with
            // flags that open the friends and account screens; the contacts-upload user id is
            // stored only when a mobile number is set.
            userProfile.blocked = true;
            userProfile.isValid(this);
            appState.isPremium = false;
            if (!TextUtil.isEmpty(userProfile.mobile)) {
                PreferenceStore.putInt2("uploadContactsUserId", appState.getCurrentUserId(), this);
            }
            intent.setClass(this, MainActivity.class);
            ActivityStack.getInstance().finishAll();
            intent.putExtra("toFriends", true);
            intent.putExtra("enterMyAccountActivity", true);
        } else {
            if (userCont > 0) {
                LoginCmd cmd = new LoginCmd();
                cmd.enum_PRESENCE = 2;
                cmd.presenceMessage = "";
                clientInstance.Login(0, 0, cmd);
                appState.isPremium = false;
                intent.setClass(this, MainActivity.class);
                AnalyticsReporter.sendLogEvent(this, "Login", "Login", null, 0);
            } else {
                if (!AppInstallUtil.isVaultPackage(this)) {
                    showPromptDialog(20);
                    return;
                }
                else{
                    intent.setClass(this, VaultSetupPasswordActivity.class);
                }
            }
        }
        // Every started route carries this class's tag as its "activity" extra.
        intent.putExtra("activity", TAG);
        startActivity(intent);
    }

    /**
     * Handles taps on the on-screen number keypad
     */
    public OnClickListener keypadClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each key's tag is "down", "delete" or the text to insert. The field is split at the
            // cursor into the text before it and the text after it, and the edit rebuilds the
            // whole string. For example, "1234" with the cursor at 2 and key "9" gives "12" + "9"
            // + "34" = "12934" with the cursor at 3; "delete" at the same spot gives "134" with
            // the cursor at 1.
            String code = (String) v.getTag();
            StringBuffer sb = new StringBuffer();
            int selection = codeEditText.getSelectionEnd();
            int length = codeEditText.getText().length();

            String text = codeEditText.getText().toString().substring(0, selection);
            String another = codeEditText.getText().length() > selection ? codeEditText.getText().toString().substring(selection, length) : "";
            sb.append(text);
            if (code.equals("down")) {
                // nothing to insert
            } else if (code.equals("delete")) {
                // With the cursor at the start there is nothing before it to delete, so the field
                // is left as it is.
                if (text.length() > 0) {
                    text = sb.substring(0, sb.length() - 1);
                    sb.setLength(0);
                    sb.append(text);
                    if (selection > 0) {
                        selection--;
                    }
                    sb.append(another);
                    codeEditText.setText(sb.toString());
                }
            } else {
                // Insertion happens only while the total length is below the field's maximum
                // length, so a full field ignores digit keys.
                if (FileUtils.getMaxLength(codeEditText) > (text.length() + another.length())) {
                    sb.append(code).append(another); // 点击后保留另一边的
                    selection++;
                    codeEditText.setText(sb.toString());
                }
            }

            // The cursor is moved only when it lies within the new text.
            if (selection <= codeEditText.getText().length() && selection >= 0) {
                codeEditText.setSelection(selection);
            }
        }
    };

    public OnLongClickListener keypadLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Long-pressing delete clears the whole field. Returning false leaves the long press
            // unconsumed, so the normal click may still run on release, and it then finds an empty
            // field and does nothing.
            String code = (String) v.getTag();
            if (code.equals("delete")) {
                codeEditText.setText("");
            }

            return false;
        }
    };

    /**
     * One stored counter per number slot, indexes 0 to 2; any other index records nothing.
     */
    public final void recordRegistCount(int index) {
        if (index == 0) {
            int count = PreferenceStore.getInt2("Number1Regist", this);
            PreferenceStore.putInt2("Number1Regist", ++count, this);
        } else if (index == 1) {
            int count = PreferenceStore.getInt2("Number2Regist", this);
            PreferenceStore.putInt2("Number2Regist", ++count, this);
        } else if (index == 2) {
            int count = PreferenceStore.getInt2("Number3Regist", this);
            PreferenceStore.putInt2("Number3Regist", ++count, this);
        }
    }

    /**
     * 获取激活次数
     */
    public final int getRegistCount(int index) {
        // Indexes outside 0 to 2 always read 0, so such numbers always start with a countdown.
        if (index == 0) {
            return PreferenceStore.getInt2("Number1Regist", this);
        } else if (index == 1) {
            return PreferenceStore.getInt2("Number2Regist", this);
        } else if (index == 2) {
            return PreferenceStore.getInt2("Number3Regist", this);
        }
        return 0;
    }

    /**
     * Runs on a Timer thread; posting to messageHandler moves the timeout handling onto the UI
     * thread.
     */
    public TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            messageHandler.sendEmptyMessage(MSG_OUT_TIME);
        }
    };

    /**
     * 重新激活
     */
    public final void sendRegisterRequest() {
        // Each call creates a new public key, builds a register command from the country, area
        // code and device details, and sends it. resendCount grows once per call, whatever the
        // outcome.
        AnalyticsReporter.trackFirstInstall(this, "code2_ga", "Activation", "second_time_to_get_activate_code", null);
        // create public key
        CryptoManager cm = new CryptoManager();
        String publicKey = cm.getMyPubKeyString();

        registering = true;

        IClientInstanceBase clientInstance = jucore.getClientInstance();
        RegisterCmd cmd = new RegisterCmd();
        cmd.countryCode = Integer.parseInt(country.phoneCode);

        // An unset area code (-1 from the intent default) is sent as 0.
        cmd.areaCode = areaCode < 0 ? 0 : areaCode;

        cmd.deviceOSVer = Build.VERSION.SDK;
        cmd.deviceName = Build.DISPLAY;
        // The model string carries a "Pad_" or "Phone_" prefix depending on the tablet check.
        cmd.deviceModel = FileUtils.isTabletDevice(this) ? ("Pad_" + Build.MODEL) : ("Phone_" + Build.MODEL);

        String basePath = PathConfig.basePath;
        cmd.osType = 2;
        cmd.wholephoneNum = buildWholePhoneNumber(phoneNum, country.phoneCode);
        cmd.reaskActiveCode = 1;
        cmd.enum_activecode_through = 1;
        cmd.enum_activecode_language = 0;
        cmd.publicKey = publicKey;

        // linkPhone mode sends only the whole number, country code and area code through the
        // primary-phone call; otherwise the full command goes to Register.
        if (linkType != null && linkType.equals("linkPhone")) {
            clientInstance.RegisterPrimaryPhoneNumberWithDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd.wholephoneNum, cmd.countryCode, cmd.areaCode, 1);
        } else {
            clientInstance.Register(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd);
        }

        resendCount++;
    }

    /**
     * Ping server to count activation number
     */
    public final void pingActivationServer() {
        // Fire-and-forget on a new thread. It returns early when no phone number is set, and its
        // result never affects activation.
        new Thread() {
            @Override
            public void run() {
                if (getPhoneNum(ActivateActivity.this) == null) return;
                // The base URL comes from the "activation.ping.url" system property, falling back
                // to a built-in default, with the phone number appended.
                String pingUrl = System.getProperty("activation.ping.url", "http://activation.example/rc/r/qp?phoneno=") + getPhoneNum(ActivateActivity.this);
                InputStream is = null;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(pingUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // A 3-second read timeout bounds the wait. The body is read only on HTTP 200
                    // and then discarded, and any failure is just logged.
                    conn.setReadTimeout(3000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        is = conn.getInputStream();
                        byte[] data = new byte[is.available()];
                        is.read(data);
                    }
                } catch (Throwable e) {
                    Logger.logError(getTag4(), "accessServer error");
                } finally {
                    // The stream and the connection are released in finally, whether the request
                    // succeeded or not.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            }

        }.start();
    }

    public final String buildWholePhoneNumber(String phoneNumber, String phoneCode) {
        PhoneNumber phone = new PhoneNumber();
        // The country code is parsed and narrowed to short, the area code is fixed at 0, and the
        // number's length is cast to byte for the parser.
        phone.countryCode = (short) Integer.parseInt(phoneCode);
        phone.areacode = 0;
        phone.localNumLen = (byte) phoneNumber.length();
        phone.wholePhoneNum = phoneNumber;

        String wholeNumber = jucore.getPhoneNumberParser().BuildWholeNumber(phoneNumber, phone, 1);
        // An empty parser result falls back to plain concatenation: phoneCode "1" and number
        // "2345678" give "12345678".
        if (wholeNumber.length() == 0) {
            wholeNumber = phoneCode + phoneNumber;
        }
        return wholeNumber;
    }

}
