/*
 * Lets a user reactivate this device's account by typing a password on an on-screen number keypad.
 * A press checks the entry against a local key lookup for the current user, pings and connects
 * when the connection is idle, then sends a device registration. The handler, handed to the client
 * callback in onResume, carries the chain on: a connected result (100000) leads to registration, a
 * register response (1) leads to activation, and a successful activation response (2) saves the
 * new ids, wipes local data, logs in and opens the main screen. From the fourth wrong entry a
 * growing wait locks the screen.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.FriendControlDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.InviteFriendDao;
import app.telvivex.db.MatchedFriendTable;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.session.ActivityStack;
import app.session.UserSession;
import app.crypto.CryptoManager;
import app.crypto2.KeyLookup;
import j.a.a.g.model.Country;
import user.profile.FileRecord;
import user.profile.UserProfile;
import app.notification.push.PushManager;
import app.ui.adapter.KeypadAdapter2;
import app.ui.dialog.MessageDialog;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PathConfig;
import app.util.PhoneCallUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.vault.MyVaultClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

public class ReActivateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ReactiveActivity";
    private Button reactiveButton;
    private EditText passwordEdit;
    private NumberGridView numberGrid;
    private KeypadAdapter2 numberAdapter;
    private UserSession appState;
    private RelativeLayout topLayout;
    public Context context;
    public UserProfile userProfileStore;
    public IClientInstance clientInstance;
    public Jucore jucore;
    private String inputText;
    /**
     * Loading dialog shown from a matching press until the chain ends in success or an error
     * dialog; it is also reused as the lockout screen.
     */
    LoadingDialog waitDialog;
    private long myUserId = 0;
    /**
     * Counts wrong entries for the life of this activity; nothing here resets it, so each later
     * miss doubles the wait until the cap.
     */
    private int failCount = 0;
    private boolean activateMode = false;
    private InputMethodManager inputMethodManager;
    /**
     * Seconds of lockout, written on the UI thread by startWaitCountdown and read by the countdown
     * thread that message 3 starts.
     */
    private long waitTime;
    private boolean activating;

    private void initViews() {
        topLayout = (RelativeLayout) findViewById(R.id.reactivate_top_relativelayout);
        reactiveButton = (Button) findViewById(R.id.reactive_btn);
        reactiveButton.setOnClickListener(this);
        passwordEdit = (EditText) findViewById(R.id.reactive_password_editview);
        // Long clicks are off so the field offers no text selection menu, and soft input is off so
        // digits come only from the keypad grid.
        passwordEdit.setLongClickable(false);
        SoftInputUtil.disableSoftInput(this, passwordEdit);
        numberGrid = (NumberGridView) findViewById(R.id.reactive_number_gridview);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView or Android throws; initData must
        // follow initViews because it reads passwordEdit and numberGrid.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reactivate);
        initViews();
        initData();
        setCommonTitle(getString(R.string.reactivate_title));
    }

    private void initData() {
        appState = UserSession.getOrCreate(this);
        // Stays on for as long as this screen exists; onDestroy sets it back to false.
        appState.isWifiOnly = true;
        jucore = Jucore.getInstance();
        clientInstance = jucore.getClientInstance();
        userProfileStore = appState.getSettingsStore();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        waitDialog = new LoadingDialog(this);
        Intent intent = getIntent();
        // Extras are optional; without them activateMode stays false and myUserId stays 0.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                activateMode = bundle.getBoolean("activate", false);
                bundle.getLong("beDeactivateUserId");
                myUserId = bundle.getLong("myUserId");
            }
        }

        context = this;
        // The adapter wires the two keypad listeners below into the grid cells.
        numberAdapter = new KeypadAdapter2(this, keypadListener, keypadLongClickListener);
        numberGrid.setAdapter(numberAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reactive_btn:
                // Presses that isFastClick reports within the 3000 window are ignored, so one
                // quick double tap cannot start two register chains.
                if (!ClickDebounce.isFastClick(3000L)) { // 防止连续点击
                    Logger.logDebug(TAG, "reactive_btn pressed");
                    inputText = passwordEdit.getText().toString().trim();
                    // An empty or all-space entry does nothing and does not count as a failure.
                    if (TextUtil.isEmpty(inputText)) {
                        return;
                    }
                    // Only a match for the current user starts the server chain; any other entry
                    // counts as a failure.
                    if (isUserInDb(inputText)) {
                        activating = true;
                        waitDialog.show();
                        // When idle the ping runs first and registration waits for the connected
                        // message; otherwise registration goes out at once.
                        if (isConnectionIdle()) {
                            pingWithRetry();
                        } else {
                            sendRegister();
                        }
                    } else {
                        onReactivateFailed();
                    }
                }
                break;
            case R.id.common_title_back_rl:
                finish();
                break;
        }
    }

    // connection state: 0 = idle, 1 = connecting, 3 = pinging
    private boolean isConnectionIdle() {
        // Only state 0 counts as idle; with 1 or 3 a press skips the ping and registers at once.
        return appState.isSecondaryNumber == 0;
    }

    /**
     * Marks the state as pinging (3), then pings with a 12000 timeout on a new thread; the dialogs
     * go back to the UI thread. Result 0 connects and moves to state 1. Result -1 shows the server
     * error dialog. Result -2 retries once through pingAndConnect if the network is up, otherwise
     * it shows the no-network dialog. Each failure path puts the state back to 0, so the next
     * press pings again.
     */
    private void pingWithRetry() {
        UserSession.getInstance().isSecondaryNumber = 3;
        new Thread() {
            @Override
            public void run() {
                // Ping blocks, so it runs on this worker thread and every dialog goes through
                // runOnUiThread; codes other than 0, -1 and -2 take no branch.
                PingRespond pingRespond = clientInstance.Ping(12000);
                if (pingRespond.errorCode == 0) {
                    appState.isSecondaryNumber = 1;
                    // Success continues in the handler's 100000 case once the connection result
                    // comes back.
                    clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
                } else if (pingRespond.errorCode == -1) {
                    UserSession.getInstance().isSecondaryNumber = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNetError(2);
                            waitDialog.dismiss();
                        }
                    });
                } else if (pingRespond.errorCode == -2) {
                    // With the network up the single retry runs on this same worker thread.
                    boolean bool = FileUtils.isNetworkAvailable(ReActivateActivity.this);
                    if (bool) {
                        pingAndConnect();
                    } else {
                        UserSession.getInstance().isSecondaryNumber = 0;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showNetError(0);
                                waitDialog.dismiss();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Reactive Failed, try wait counting
     */
    private void onReactivateFailed() {
        activating = false;
        // Clears the entry so the next try starts empty.
        passwordEdit.setText("");
        failCount++;
        // Misses one to three show the retry warning; the fourth and every later miss start the
        // timed wait.
        if (failCount <= 3) {
            final MessageDialog dialog = new MessageDialog(this);
            dialog.setTitle(R.string.signin_activity_warning);
            dialog.setMessage(R.string.signin_activity_warning_text);
            dialog.setSingleButton(R.string.signin_activity_warning_retry, null);
            dialog.show();
        } else {
            startWaitCountdown();
        }
    }

    /**
     * Try reactive counting
     */
    private void startWaitCountdown() {
        // The wait doubles from 6 for each miss past the third: fourth miss 6, fifth 12, sixth 24,
        // tenth 384; the eleventh would give 768 and the next line caps it at 600.
        waitTime = (long) (6 * Math.pow(2, failCount - 4));
        waitTime = 10 * 60 <= waitTime ? 10 * 60 : waitTime;

        Bundle bundle = new Bundle();
        bundle.putLong("waitTime", waitTime);
        // sendEmptyMessage only queues message 3, so the warning dialog below is shown before the
        // handler shows the loading dialog.
        handler.sendEmptyMessage(3);
        showWaitTimeDialog(0, bundle);
    }

    /**
     * Created with no looper argument in an activity field, so it is bound to the UI thread and
     * every case runs there; code 3 comes from this class, the others through the client callback
     * given this handler in onResume.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case 3:
                    if (waitDialog != null) {
                        waitDialog.show();
                        // Non-cancelable so back cannot close the lockout early.
                        waitDialog.setCancelable(false);
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            // Sleeps once per unit of waitTime, so the lockout lasts about
                            // waitTime seconds; an interrupt only cuts short that one second and
                            // the loop goes on.
                            for (int i = 0; i < waitTime; i++) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (waitDialog != null && waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }
                        }
                    }.start();
                    break;
                case 1:
                    Logger.logDebug(TAG, "WHAT_OnRegisterResponse received");
                    Bundle bundle = message.getData();
                    // The code from the register response is sent back unchanged as the activation
                    // confirm code.
                    int returnedActiveCode = bundle.getInt("returnedActiveCode");

                    sendActivation(returnedActiveCode);
                    break;

                case 100000:
                    // 100000 is the connected indication that follows Connect; only result 0 goes
                    // on to registration. Any other result ends the press: the loading dialog goes.
                    ClientConnectedIndication connectedRes = (ClientConnectedIndication) message.getData().getSerializable("connect");
                    int errorCode = connectedRes.result;
                    if (errorCode == 0) {
                        sendRegister();
                    } else {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        MessageDialog messageDialog = new MessageDialog(ReActivateActivity.this);
                        messageDialog.setTitle(R.string.timeout_title);
                        messageDialog.setMessage(R.string.timeout_content);
                        messageDialog.setSingleButton(R.string.ok, null);
                        messageDialog.show();
                    }
                    break;
                case 2:
                    Logger.logDebug(TAG, "WHAT_OnActivationResponse received");
                    Bundle bundleActive = message.getData();
                    int errorCodeActive = bundleActive.getInt("errorCode");
                    // Only a zero code goes on; any other ends the press: the loading dialog goes and
                    // the server error shows.
                    if (errorCodeActive == 0) {
                        long userIdActive = bundleActive.getLong("userID");
                        long userPublicId = bundleActive.getLong("publicUserID");

                        // The old id is read before it is overwritten so isValidFor below still
                        // receives the id of the account being replaced.
                        long oldUserId = userProfileStore.userId;
                        Logger.logDebug(TAG, "new kexinId=" + userPublicId);
                        userProfileStore.publicUserId = userPublicId;
                        userProfileStore.userId = userIdActive;
                        // The profile is flagged and marked as no longer deactivated, and the
                        // stored deactivated id is cleared.
                        userProfileStore.blocked = true;
                        userProfileStore.setHasDeactivate(false, context);
                        userProfileStore.setDeactivateUserId(0, context);

                        userProfileStore.isValidFor(ReActivateActivity.this, oldUserId);
                        UserProfileInfo info = userProfileStore.toUserProfileInfo();

                        // Each profile update takes a fresh cookie and tag, and the pair is
                        // recorded in the session map before the update is sent.
                        long lCmdCookie = CmdCookieAndTag.getIncCmdCookie();
                        int iCmdTag = CmdCookieAndTag.getIncCmdTag();
                        Map<Long, Integer> maps = appState.getUnreadCounts();
                        maps.put(lCmdCookie, iCmdTag);
                        appState.setUnreadCounts(maps);

                        clientInstance.UpdateMyProfile(lCmdCookie, iCmdTag, info);
                        // Local tables are wiped only after the update with the new ids has been
                        // sent, and before the login in startNextActivity2.
                        initAfterLogin(context);

                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }

                        startNextActivity2();
                    } else {
                        if (waitDialog != null && waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        showNetError(2);
                    }
                    break;
            }
        }

        ;
    };

    /**
     * A single retry after a -2 ping result, with a 10000 timeout, on pingWithRetry's thread; it
     * does not retry again. A second -2 shows the connection-failed dialog (type 1), not the
     * no-network one.
     */
    private void pingAndConnect() {
        UserSession.getInstance().isSecondaryNumber = 3;
        PingRespond pingRespond = clientInstance.Ping(10000);

        if (pingRespond.errorCode == 0) {
            // Here the state becomes 1 only after Connect returns, the reverse of the order in
            // pingWithRetry.
            clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
            UserSession.getInstance().isSecondaryNumber = 1;
        } else if (pingRespond.errorCode == -1) {
            UserSession.getInstance().isSecondaryNumber = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitDialog.dismiss();
                    showNetError(2);
                }
            });
        } else if (pingRespond.errorCode == -2) {
            UserSession.getInstance().isSecondaryNumber = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    waitDialog.dismiss();
                    showNetError(1);
                }
            });
        }
    }

    private boolean isUserInDb(String inputText2) {
        KeyLookup keyLookup = new KeyLookup();
        // Looks the typed text up as a key; true only when an entry is found and its recordId
        // equals the signed-in user's recordId, so a valid password of another account still
        // fails.
        FileRecord findUser = keyLookup.findKeyEntry(inputText2);
        if (findUser != null) {
            Logger.logInfo("ReactiveActivity", "------reactive---------find user from db---------------");
            long userId = appState.getCurrentUser().recordId;
            if (userId == findUser.recordId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Edits the text at the cursor (selection end) by rebuilding it from the parts before and
     * after. With "123" and the cursor at 2, key "9" gives "1293" with the cursor at 3, and delete
     * gives "13" with the cursor at 1.
     */
    private View.OnClickListener keypadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();

            StringBuffer inputString = new StringBuffer();
            String lastString = "";

            int index = passwordEdit.getSelectionEnd();
            int i = index;
            int length = passwordEdit.getText().length();
            inputString.append(passwordEdit.getText().toString().substring(0, index));
            if (length > index) {
                lastString = passwordEdit.getText().toString().substring(index, length);
            }

            if (tag.equals("down")) {
                // hide key: text stays, only the cursor is restored
            } else if (tag.equals("delete")) {
                String beforString = inputString.toString();
                // Delete with nothing before the cursor changes nothing.
                if (beforString.length() > 0) {
                    String after = inputString.substring(0, inputString.length() - 1);
                    inputString.setLength(0);
                    inputString.append(after);
                    if (index > 0) {
                        i = index - 1;
                    }
                    inputString.append(lastString);
                    passwordEdit.setText(inputString.toString());
                }
            } else {
                String beforString = inputString.toString();
                int textInputMaxLengh = FileUtils.getMaxInputLength(passwordEdit);
                // Input stops once the full length reaches the field's maximum; with a maximum of
                // 6 and six characters typed, a digit press only restores the cursor.
                if (!(textInputMaxLengh <= beforString.length() + lastString.length())) {
                    inputString.append(tag).append(lastString);
                    i = index + 1;
                    passwordEdit.setText(inputString.toString());
                }
            }
            // Runs for every key, putting the cursor back after setText has moved it.
            passwordEdit.setSelection(i);
        }
    };

    private View.OnLongClickListener keypadLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Holding delete clears the whole entry; returning false leaves the long press
            // unconsumed.
            if (((String) v.getTag()).equals("delete")) {
                passwordEdit.setText("");
            }
            return false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A new callback carrying this handler is registered on each resume so connect, register
        // and activation results reach it; the vault package uses its own callback type.
        if (AppInstallUtil.isVaultPackage(this)) {
            MyVaultClientInstCallback callback = new MyVaultClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        } else {
            MyClientInstCallback callback = new MyClientInstCallback(this);
            callback.registHandler(handler);
            jucore.registInstCallback(callback);
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the wifi-only flag set in initData.
        appState.isWifiOnly = false;
        super.onDestroy();
    }

    /**
     * start next activity
     */
    private void startNextActivity2() {
        // Closes every stacked screen first, then logs in with presence 2, an empty presence
        // message and 0 for cookie and tag, and opens the main screen.
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent();
        LoginCmd loginCmd = new LoginCmd();
        loginCmd.enum_PRESENCE = 2;
        loginCmd.presenceMessage = "";
        clientInstance.Login(0, 0, loginCmd);
        intent.setClass(ReActivateActivity.this, MainActivity.class);
        AnalyticsReporter.sendLogEvent(this, "Login", "Login", null, 0);
        Logger.logDebug(TAG, "startNextActivity()");
        startActivity(intent);
    }

    /**
     * Clears the local data tables and resets the session
     *
     * @param context context used for the database access
     */
    private void initAfterLogin(Context context) {
        // Called on the UI thread from the handler's activation case; the tables are cleared
        // before the session is cleared and set up again.
        CircleDao.clearData3(context);
        CircleMemberDao.clearAll(context);
        FriendTable.deleteAllFriends(context);
        InviteFriendDao.clearInviteFriends(context);
        FriendControlDao.deleteAll(context);
        MatchedFriendTable.clearMatchedFriends(context);
        initManagers();
        appState.clearAllData(false);
        appState.initAll();
    }

    /**
     * Clears the private number data
     */
    private void initManagers() {
        PrivateHistoryTableOperation.deleteAllHistory();
        TelviVexTableOperation.deleteAllPhoneNumbers();
        TelviVexTableOperation.deleteAllTrialCalls();
        TelviVexTableOperation.deleteAllTradeNos();
    }

    private void sendRegister() {
        /* send register request */
        CryptoManager cryptoManager = new CryptoManager();
        String registerPubKey = cryptoManager.getMyPubKeyString();
        Country phoneCountry = PhoneCallUtil.detectSimCountry(this);
        IClientInstanceBase clientInstanceBase = jucore.getClientInstance();
        RegisterCmd registerCmd = new RegisterCmd();

        // phoneCode must be a decimal string, or parseInt throws NumberFormatException and no
        // registration is sent.
        registerCmd.countryCode = Integer.parseInt(phoneCountry.phoneCode);
        registerCmd.areaCode = 0;
        registerCmd.deviceOSVer = Build.VERSION.SDK;
        registerCmd.deviceName = Build.DISPLAY;
        // The model gets a Pad_ or Phone_ prefix from the tablet check, for example Phone_
        // followed by Build.MODEL.
        if (FileUtils.isTablet(this)) {
            registerCmd.deviceModel = "Pad_" + Build.MODEL;
        } else {
            registerCmd.deviceModel = "Phone_" + Build.MODEL;
        }
        String sdcardDir = PathConfig.basePath;
        registerCmd.osType = 2;
        registerCmd.wholephoneNum = null;
        registerCmd.reaskActiveCode = 0;
        registerCmd.enum_activecode_through = 0;
        registerCmd.enum_activecode_language = 0;
        registerCmd.publicKey = registerPubKey;

        long lCmdCookie = CmdCookieAndTag.getIncCmdCookie();
        int iCmdTag = CmdCookieAndTag.getIncCmdTag();
        // The reply carrying the activation code comes back as handler message 1.
        clientInstanceBase.RegisterDevice(lCmdCookie, iCmdTag, registerCmd);
    }

    public void showNetError(int errortype) {
        // Type 0 is no network, 1 connection failed, 2 server error with OK and report buttons;
        // any other value shows nothing.
        switch (errortype) {
            case 0:
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(R.string.net_error_title);
                dialog.setMessage(R.string.net_error);
                dialog.setSingleButton(R.string.ok, null);
                dialog.show();
                break;
            case 1:
                MessageDialog dialogConnectFailed = new MessageDialog(this);
                dialogConnectFailed.setTitle(R.string.net_error_title2);
                dialogConnectFailed.setMessage(R.string.net_error2);
                dialogConnectFailed.setSingleButton(R.string.ok, null);
                dialogConnectFailed.show();
                break;
            case 2:
                MessageDialog dialogSever = new MessageDialog(this);
                dialogSever.setTitle(R.string.net_error_title2);
                dialogSever.setMessage(R.string.net_error3);
                dialogSever.setNegativeButton(R.string.ok, null);
                dialogSever.setPositiveButton(R.string.report, null);
                dialogSever.show();
                break;
        }

    }

    private void sendActivation(int code) {
        ActivationCmd activationCmd = new ActivationCmd();
        activationCmd.confirmCode = code;
        activationCmd.enum_pushProvider = PushManager.provider;
        activationCmd.pushMsgToken = PushManager.getPushToken();
        // The authorized flag is set only when a push token exists and is never cleared here.
        if (!TextUtil.isEmpty(activationCmd.pushMsgToken))
            UserSession.authorized = true;

        // The result comes back as handler message 2.
        jucore.getClientInstance().ActivationDevice(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), activationCmd);
    }

    public void showWaitTimeDialog(int errorCode, Bundle bundle) {
        // Only errorCode 0 shows a dialog, with the wait in seconds as the string's format
        // argument, and it cannot be dismissed by cancelling.
        switch (errorCode) {
            case 0:
                long waitTime = bundle.getLong("waitTime");

                StringBuffer sb = new StringBuffer();
                sb.append(getResources().getString(R.string.signin_activity_warning_text_please, waitTime));

                MessageDialog warningDialog = new MessageDialog(this);
                warningDialog.setTitle(R.string.signin_activity_warning);
                warningDialog.setMessageText(sb.toString());
                warningDialog.setSingleButton(R.string.more_activity_rate_ok, null);
                warningDialog.show();
                warningDialog.setCancelable(false);

                break;
        }
    }
}
