/*
 * Shows an incoming phone call screen that plays the ringtone, keeps the display awake and lets
 * the user answer, reject or decline. In the "locked" state, or a "pushCall" state that needs a
 * password, answering is gated behind a password typed on a grid keypad or the soft keyboard.
 * onCreate settles launchState, then runs initViews, initData and registerReceivers in that order:
 * initData fills views that initViews looks up, and registerReceivers hands the shared handler to
 * PstnCallHandler. Every edit of the password field goes through passwordWatcher into
 * checkPassword, which calls answerCall on a match to hand off to PrivateCallActivity. Rejecting,
 * a broadcast or handler message 21010 tears the call down, and onDestroy releases the wake lock,
 * receiver and ringtone.
 */
package ws.cysano.im.ui.telvivex;

import static app.phone.PhoneNumberUtils.isSpecialCountry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.DtAnalytics;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import user.profile.FileRecord;
import app.crypto.CryptoManager;
import app.callhistory.CallHistoryHelper;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import j.a.a.g.session.BlPasswordManager;
import app.notification.push.PushNotifier;
import app.phone.number.PhoneNumberParser;
import app.pstn.call.CallLogWriter;
import app.pstn.call.PstnCallHandler;
import app.pstn.call.PstnCallManager;
import app.telvivex.protocol.SessionSnapshot;
import app.permission.PermissionManager;
import app.ui.adapter.KeypadAdapter2;
import app.call.media.SoundManager;
import app.call.quality.NetworkQuality;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.NumberGridView;

public class PrivateReceiveCallActivity extends BaseActivity implements View.OnClickListener {
    public RelativeLayout numberKeypad;
    public RelativeLayout declineLayout;
    public RelativeLayout passwordLayout;
    public LinearLayout normalLayout;
    public EditText passwordEdit;
    public TextView nameText;
    public TextView calleeText;
    public ImageView signalImage;
    public NumberGridView keypadGrid;
    public KeypadAdapter2 keypadAdapter;
    /**
     * Call details read from UserSession.statusStore in initData and again in endCall; it stays
     * null when the session holds none, and answerCall then finishes without answering.
     */
    public SessionSnapshot callEnv;
    public UserSession session;
    public IClientInstance clientInstance;
    /**
     * One of "none", "locked" or "pushCall"; onCreate replaces a missing intent extra with "none",
     * so equals() calls on it elsewhere do not need a null check.
     */
    public String launchState = "none";
    /**
     * Set only by answerCall just before finishing; onDestroy skips recording the incoming call
     * when it is true.
     */
    public boolean callAnswered = false;
    public PowerManager.WakeLock wakeLock = null;
    public Button switchButton = null;
    /**
     * Listens for two broadcasts registered in registerReceivers: network quality updates the
     * signal icon, and end-call-on-receiving ends the call without refusing it and closes the
     * screen.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastSender.ACTION_NETWORK_QUALITY.equals(action)) {
                int quality = intent.getExtras().getInt("NetworkQulity");
                PrivateReceiveCallActivity.this.signalImage.setBackgroundResource(0);
                // Quality 3 maps to the three-bar icon and 4 or more to the four-bar icon; 0, 1, 2
                // or a negative value all fall to the empty-signal icon.
                if (3 == quality) {
                    PrivateReceiveCallActivity.this.signalImage.setImageResource(R.drawable.icon_call_signal_3);
                } else if (quality >= 4) {
                    PrivateReceiveCallActivity.this.signalImage.setImageResource(R.drawable.icon_call_signal_4);
                } else {
                    PrivateReceiveCallActivity.this.signalImage.setImageResource(R.drawable.icon_call_signal_0);
                }
                // Called for every quality value, so the helper decides on its own whether the
                // value is low enough to warn about.
                NetworkQuality.showPoorNetworkTip(context, quality);
            } else if (BroadcastSender.ACTION_END_CALL_ON_RECEIVING.equals(action)) {
                PrivateReceiveCallActivity.this.endCall(false);
                PrivateReceiveCallActivity.this.finish();
            }
        }
    };
    /**
     * setText calls from the keypad listener also fire afterTextChanged, so each keypad press runs
     * checkPassword on the full field text.
     */
    public TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            PrivateReceiveCallActivity.this.checkPassword(PrivateReceiveCallActivity.this.passwordEdit.getText().toString());
        }
    };
    /**
     * Inserts or deletes at the cursor, not at the end of the field. Example: text "1234" with the
     * cursor at 2 and key "5" gives "12" + "5" + "34" = "12534" with the cursor at 3; "delete" at
     * the same cursor gives "1" + "34" = "134" with the cursor at 1.
     */
    public View.OnClickListener keypadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String clickDigit = (String) v.getTag();
            StringBuffer editStr = new StringBuffer();
            int inputIndex = PrivateReceiveCallActivity.this.passwordEdit.getSelectionEnd();
            int oldEditLength = PrivateReceiveCallActivity.this.passwordEdit.getText().length();
            // Splits the text at the cursor so the part after it can be added back unchanged once
            // the edit is made.
            String inputStr = PrivateReceiveCallActivity.this.passwordEdit.getText().toString().substring(0, inputIndex);
            String afterInputStr = oldEditLength > inputIndex ? PrivateReceiveCallActivity.this.passwordEdit.getText().toString().substring(inputIndex, oldEditLength) : "";
            editStr.append(inputStr);
            // The "down" key switches to soft keyboard entry and leaves the field unchanged; the
            // cursor is still reset to its old position below.
            if (clickDigit.equals("down")) {
                PrivateReceiveCallActivity.this.showStrongPasswordInput();
            } else if (clickDigit.equals("delete")) {
                // Deleting with the cursor at the start does nothing, because there is no
                // character before it to remove.
                if (inputStr.length() > 0) {
                    String inputStr2 = editStr.substring(0, editStr.length() - 1);
                    editStr.setLength(0);
                    editStr.append(inputStr2);
                    if (inputIndex > 0) {
                        inputIndex--;
                    }
                    editStr.append(afterInputStr);
                    PrivateReceiveCallActivity.this.passwordEdit.setText(editStr.toString());
                }
            } else if (FileUtils.getMaxLength(PrivateReceiveCallActivity.this.passwordEdit) > inputStr.length()) {
                editStr.append(clickDigit).append(afterInputStr);
                inputIndex++;
                PrivateReceiveCallActivity.this.passwordEdit.setText(editStr.toString());
            }
            // Every branch ends here, so the cursor is restored even when setText was not called.
            PrivateReceiveCallActivity.this.passwordEdit.setSelection(inputIndex);
        }
    };
    /**
     * A long press on "delete" empties the whole field; both branches return false, so the long
     * press is not reported as consumed.
     */
    public View.OnLongClickListener keypadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String clickDigit = (String) v.getTag();
            if (clickDigit != null && clickDigit.equals("delete")) {
                PrivateReceiveCallActivity.this.passwordEdit.setText("");
                return false;
            }
            return false;
        }
    };
    /**
     * Messages 111 and 112 come from the resize listener in initViews, 18 comes from
     * showStrongPasswordInput, and 21010 is routed here after registerReceivers sets
     * PstnCallHandler.handler to this instance.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 111) {
                if (PrivateReceiveCallActivity.this.switchButton != null) {
                    PrivateReceiveCallActivity.this.switchButton.setVisibility(View.GONE);
                }
            } else if (msg.what == 112) {
                if (PrivateReceiveCallActivity.this.switchButton != null) {
                    PrivateReceiveCallActivity.this.switchButton.setVisibility(View.VISIBLE);
                }
            } else if (msg.what == 18) {
                // Unlike 111 and 112, this branch does not check switchButton for null; it is only
                // sent after initViews has looked the button up.
                PrivateReceiveCallActivity.this.switchButton.setVisibility(View.VISIBLE);
                PrivateReceiveCallActivity.this.numberKeypad.setVisibility(View.GONE);
            } else if (msg.what != 21010) {
            } else {
                Logger.logInfo("PrivateReceiveCallActivity", "message received, value - " + msg.arg1);
                // An arg1 of 3 stops the ringtone, clears the calling flags, logs the call with
                // its ringing time in whole seconds and closes the screen; other arg1 values are
                // only logged.
                if (msg.arg1 == 3) {
                    SoundManager.getInstance().stopPlayback();
                    UserSession.getInstance().getBillingHelper().apCalling = false;
                    UserSession.getInstance().isWifiOnly = false;
                    PrivateReceiveCallActivity.this.hideSoftInput(PrivateReceiveCallActivity.this.passwordEdit);
                    if (PrivateReceiveCallActivity.this.callEnv != null) {
                        CallHistoryHelper.addCallRecord(PrivateReceiveCallActivity.this.callEnv.label, (System.currentTimeMillis() - PrivateReceiveCallActivity.this.callEnv.createdAt) / 1000, PrivateReceiveCallActivity.this);
                    }
                    PrivateReceiveCallActivity.this.finish();
                }
            }
        }
    };

    /**
     * When the microphone permission is still missing the request runs and nothing else happens;
     * onAllowed then calls answerCall again, so the hand-off runs only once permission is granted.
     * A denied request leaves the screen ringing.
     */
    public final void answerCall() {
        if (this.callEnv == null) {
            Logger.logInfo("receive call", "call env null");
            finish();
        } else if (checkAndRequestPermissions("PrivateReceiveCallActivityAnswerCall", "microphone", true, new String[]{"android.permission.RECORD_AUDIO"}, new PermissionManager.ResultCallback() {
            @Override
            public void onDenied(final PermissionManager.RequestResult result, boolean permanentlyDenied) {
            }

            @Override
            public void onAllowed(PermissionManager.RequestResult result) {
                PrivateReceiveCallActivity.this.answerCall();
            }
        })) {
            DtAnalytics.logEvent("call", "call_pstn_incoming_call_answer");
            DtAnalytics.logEvent("category_tel", "pstn_call_answering");
            DtAnalytics.logEvent("category_tel", "call_pstn_tel_answer_envets");
            // The extras pass the call details on to PrivateCallActivity: the caller name as
            // phoneNumber, status as the target country code, mode as the local country code and
            // label as the local number.
            Intent intent = new Intent(this, PrivateCallActivity.class);
            intent.putExtra("phoneNumber", this.callEnv.name);
            intent.putExtra("targetCountryCode", String.valueOf(this.callEnv.status));
            intent.putExtra("localCountryCode", String.valueOf(this.callEnv.mode));
            intent.putExtra("localNumber", this.callEnv.label);
            intent.putExtra("receive", true);
            intent.putExtra("launchState", this.launchState);
            startActivity(intent);
            // Set before finish so that onDestroy does not record this call as an incoming call
            // that was never taken.
            this.callAnswered = true;
            hideSoftInput(this.passwordEdit);
            finish();
        }
    }

    /**
     * Returns true only when the session has no verified number and isSecondaryNumber is 0; any
     * nonzero value, including the 3 that connectServer sets while it pings, counts as already
     * connecting or connected.
     */
    public final boolean needsConnect() {
        this.session = UserSession.getInstance();
        return (this.session.hasVerifiedNumber || this.session.isSecondaryNumber != 0) ? false : true;
    }

    /**
     * Passwords shorter than four characters, or empty, are ignored. In "locked" state a found key
     * entry is enough to answer. In "pushCall" state the entry must also pass verifyPassword, and
     * the key chain, keys and session data are loaded before answering. In "none" state nothing
     * happens beyond setting isWifiOnly.
     */
    public final void checkPassword(final String password) {
        if (this.session == null) {
            this.session = UserSession.getInstance();
        }
        // Set on every call, even when the password is too short, so the flag is already true
        // while the user is still typing.
        this.session.isWifiOnly = true;
        if (!TextUtil.isEmpty(password) && password.length() >= 4) {
            KeyLookup keyLookUp = new KeyLookup();
            FileRecord keyRecord = keyLookUp.findKeyEntry(password);
            if (this.launchState.equals("locked")) {
                if (keyRecord != null) {
                    hideSoftInput(this.passwordEdit);
                    answerCall();
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UNLOCKED, this);
                }
            } else if (this.launchState.equals("pushCall")) {
                this.session = UserSession.getInstance();
                KeyManager key = new KeyManager();
                if (keyRecord != null && key.verifyPassword(password, keyRecord.data)) {
                    // If permission is not granted yet, nothing is loaded; onAllowed re-runs
                    // checkPassword with the same password once the user allows it.
                    if (!checkAndRequestPermissions("PrivateReceiveCallActivityCheckoutPassword", "microphone", true, new String[]{"android.permission.RECORD_AUDIO"}, new PermissionManager.ResultCallback() {
                        @Override
                        public void onDenied(final PermissionManager.RequestResult result, boolean permanentlyDenied) {
                        }

                        @Override
                        public void onAllowed(PermissionManager.RequestResult result) {
                            PrivateReceiveCallActivity.this.checkPassword(password);
                        }
                    })) {
                        return;
                    }
                    key.initKeyChain(keyRecord.recordId);
                    // Stores the matched record's id as the current user before keys and session
                    // data are loaded for that user.
                    PreferenceStore.putInt2("currentUserId", keyRecord.recordId, this);
                    this.session.isLandscape = true;
                    hideSoftInput(this.passwordEdit);
                    CryptoManager crypto = new CryptoManager();
                    crypto.loadRSAKeys(this);
                    crypto.loadAESKeys(this);
                    UserSession.getInstance().loadData();
                    this.session = UserSession.getInstance();
                    // Computed on the UI thread and copied into a final local, so the background
                    // thread uses the value from before it started.
                    final boolean connect = this.session.isInBackground && needsConnect();
                    FileUtils.savePasswordLogin(true, password, this);
                    // The server connection and initAll run off the UI thread, and answerCall below
                    // does not wait for them to finish.
                    new Thread() {
                        @Override
                        public void run() {
                            // connectServer runs first so that initAll starts only after the ping
                            // and any connect request have returned.
                            if (connect) {
                                PrivateReceiveCallActivity.this.connectServer();
                            }
                            try {
                                PrivateReceiveCallActivity.this.session.initAll();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                    answerCall();
                }
            }
        }
    }

    /**
     * Runs on the background thread started by checkPassword, because Ping blocks for up to the
     * timeout it is given. isSecondaryNumber is set to 3 while pinging, then to 0 on failure or 1
     * on success; on other results it stays at 3.
     */
    public final void connectServer() {
        this.session = UserSession.getInstance();
        this.clientInstance = Jucore.getInstance().getClientInstance();
        this.session.isSecondaryNumber = 3;
        PingRespond ping = this.clientInstance.Ping(12000);
        switch (ping.errorCode) {
            case -2:
                // An error code of -2 resets the flag to 0 only when the device has no network;
                // with a network it stays at 3.
                if (!FileUtils.isNetworkConnected(this)) {
                    this.session.isSecondaryNumber = 0;
                    return;
                }
                return;
            case -1:
                this.session.isSecondaryNumber = 0;
                return;
            case 0:
                this.session.isSecondaryNumber = 1;
                // Connects to the best server and port that the ping reported.
                this.clientInstance.Connect(ping.bestServerPing, ping.nPort);
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing unless the screen was launched for a push call; it then disconnects the client,
     * clears the session flags and calls clearAllData(false).
     */
    public void disconnectPushCall() {
        if (this.launchState.equals("pushCall")) {
            this.session = UserSession.getInstance();
            FirebaseCrashlytics.getInstance().log("PrivateReceiveCallActivity Disconnect");
            this.clientInstance = Jucore.getInstance().getClientInstance();
            this.clientInstance.Disconnect();
            this.session.isSecondaryNumber = 0;
            this.session.hasVerifiedNumber = false;
            this.session.isLandscape = false;
            this.session.isInitialized = false;
            this.session.isRefreshing = false;
            this.session.isLoaded = false;
            this.session.clearAllData(false);
        }
    }

    /**
     * send is true for the hang-up buttons, which refuse the call and mark the call record's index
     * as 2; it is false for the decline area and the end-call broadcast, which mark it 0 without
     * refusing.
     */
    public final void endCall(boolean send) {
        if (send) {
            new PstnCallManager().refuse();
        }
        PstnCallManager.pendingAction = 99999;
        UserSession.getInstance().getBillingHelper().apCalling = false;
        SoundManager.getInstance().stopPlayback();
        UserSession.getInstance().isWifiOnly = false;
        // Reads the call record again from the session rather than using the field set in
        // initData, so the index is written on the session's current record.
        this.callEnv = UserSession.getInstance().statusStore;
        if (this.callEnv != null) {
            if (send) {
                this.callEnv.index = 2;
            } else {
                this.callEnv.index = 0;
            }
        }
        new CallLogWriter().updateCallLog();
        // Set after updateCallLog has run, so it affects only a later update and not this one.
        CallLogWriter.skipNextUpdate = true;
        disconnectPushCall();
        // Cleared so that later PstnCallHandler messages are no longer sent to this screen's
        // handler.
        PstnCallHandler.handler = null;
        hideSoftInput(this.passwordEdit);
    }

    public final void hideSoftInput(EditText view) {
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        // The keyboard is hidden only while the input method manager reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Runs after initViews because it fills keypadGrid, nameText and calleeText, which initViews
     * looks up. A null call record returns early, before the adapter, text and wake lock are set,
     * so wakeLock stays null.
     */
    public final void initData() {
        this.session = UserSession.getInstance();
        // icb on the billing helper is reset to 0 for each new incoming call screen.
        this.session.getBillingHelper().icb = 0;
        this.callEnv = this.session.statusStore;
        if (this.callEnv == null) {
            Logger.logInfo("PrivateReceiveCallActivity", "pstnCallEnv is null:" + (this.callEnv == null));
            return;
        }
        // Cleared here so the call log update after this call is not skipped; endCall sets it
        // again.
        CallLogWriter.skipNextUpdate = false;
        CMNetworkQulityMonitor.startAlarm(this);
        this.clientInstance = Jucore.getInstance().getClientInstance();
        UserSession.getInstance().isWifiOnly = true;
        this.keypadAdapter = new KeypadAdapter2(this, this.keypadClickListener, this.keypadLongClickListener);
        this.keypadGrid.setAdapter(this.keypadAdapter);
        // For a special country the raw caller name and label are shown with a leading "+";
        // otherwise the caller is shown as a contact name when one matches, falling back to the
        // number formatted with its country code.
        if (isSpecialCountry(this.callEnv.mode)) {
            this.nameText.setText(new StringBuffer("+").append(this.callEnv.name).toString());
            this.calleeText.setText(getString(R.string.private_text_receive_to) + new StringBuffer("+").append(this.callEnv.label).toString());
        } else {
            String contactName = TelviVexUtil.getContactNameByNumber(this, this.callEnv.name);
            if (contactName == null) {
                contactName = TelviVexUtil.formatPhoneNumber(this.callEnv.name, this.callEnv.status);
            }
            this.nameText.setText(contactName);
            this.calleeText.setText(getString(R.string.private_text_receive_to) + TelviVexUtil.formatPhoneNumber(this.callEnv.label, this.callEnv.mode));
        }
        // Turn the screen on and keep it bright while the call is ringing
        PowerManager pm = (PowerManager) getSystemService("power");
        this.wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getCanonicalName());
        // Held until onDestroy releases it; the lock is only created when initData gets past its
        // null check.
        this.wakeLock.acquire();
    }

    /**
     * Must run after the handler field is set; PstnCallHandler.handler stays pointed here until
     * endCall clears it.
     */
    public final void registerReceivers() {
        PstnCallHandler.handler = this.handler;
        IntentFilter networkQulityFilter = new IntentFilter(BroadcastSender.ACTION_NETWORK_QUALITY);
        IntentFilter endCallOnReceiving = new IntentFilter(BroadcastSender.ACTION_END_CALL_ON_RECEIVING);
        registerReceiver(this.receiver, networkQulityFilter);
        registerReceiver(this.receiver, endCallOnReceiving);
    }

    public final void initViews() {
        this.numberKeypad = (RelativeLayout) findViewById(R.id.number_keypad);
        this.passwordLayout = (RelativeLayout) findViewById(R.id.ll_password);
        this.normalLayout = (LinearLayout) findViewById(R.id.ll_normal);
        this.signalImage = (ImageView) findViewById(R.id.iv_signal);
        this.declineLayout = (RelativeLayout) findViewById(R.id.incall_decline_relativelayout);
        // The password panel appears when the state is locked, or for a push call that requires a
        // password.
        if (this.launchState.equals("locked") || (this.launchState.equals("pushCall") && BlPasswordManager.isPasswordRequired())) {
            this.passwordLayout.setVisibility(View.VISIBLE);
            this.normalLayout.setVisibility(View.GONE);
            this.signalImage.setVisibility(View.VISIBLE);
            this.declineLayout.setVisibility(View.VISIBLE);
        } else {
            this.passwordLayout.setVisibility(View.GONE);
            this.normalLayout.setVisibility(View.VISIBLE);
            this.signalImage.setVisibility(View.GONE);
            this.declineLayout.setVisibility(View.GONE);
        }
        this.switchButton = (Button) findViewById(R.id.switch_btn);
        this.passwordEdit = (EditText) findViewById(R.id.edt_password);
        this.passwordEdit.setTypeface(Typeface.SANS_SERIF);
        this.passwordEdit.addTextChangedListener(this.passwordWatcher);
        // The StrongPassword setting chooses the input mode: true shows the switch button and
        // opens the soft keyboard after one second, false hides the switch button and blocks the
        // soft keyboard so only the grid keypad types.
        if (SettingTable.getBooleanSetting("StrongPassword", this)) {
            this.switchButton.setVisibility(View.VISIBLE);
            this.numberKeypad.setVisibility(View.GONE);
            Timer timer = new Timer();
            // The TimerTask runs on the Timer's own thread one second after the views are set up.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PrivateReceiveCallActivity.this.showSoftInput(PrivateReceiveCallActivity.this.passwordEdit);
                }
            }, 1000L);
        } else {
            this.switchButton.setVisibility(View.GONE);
            SoftInputUtil.disableSoftInput(this, this.passwordEdit);
        }
        this.keypadGrid = (NumberGridView) findViewById(R.id.receivecall_gridview);
        this.nameText = (TextView) findViewById(R.id.tv_name);
        this.calleeText = (TextView) findViewById(R.id.tv_callee);
        ((ResizeLayout) findViewById(R.id.rl_receive_private_call)).setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // A shrinking layout means the soft keyboard came up
                int change = 111;
                if (h < oldh) {
                    change = 112;
                }
                PrivateReceiveCallActivity.this.handler.sendEmptyMessage(change);
            }
        });
    }

    public final void showSoftInput(EditText view) {
        InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Switches from the grid keypad to soft keyboard entry and saves StrongPassword as true, so
     * the next launch starts in this mode. The keyboard opens after 100 ms, and message 18 follows
     * 100 ms later to hide the keypad again and show the switch button.
     */
    public final void showStrongPasswordInput() {
        this.numberKeypad.setVisibility(View.GONE);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SoftInputUtil.showKeyboard(PrivateReceiveCallActivity.this.passwordEdit, PrivateReceiveCallActivity.this);
                PrivateReceiveCallActivity.this.handler.sendEmptyMessageDelayed(18, 100L);
            }
        }, 100L);
        this.switchButton.setVisibility(View.VISIBLE);
        SoftInputUtil.enableSoftInput(this, this.passwordEdit);
        SettingTable.saveBooleanSetting("StrongPassword", true, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_answer:
                // For a push call with no password needed, the default password goes through
                // checkPassword, so the same key loading and server connection run as when a
                // password is typed.
                if ("pushCall".equals(this.launchState) && !BlPasswordManager.isPasswordRequired()) {
                    String openKey = BlPasswordManager.getPasswordOrDefault();
                    checkPassword(openKey);
                    return;
                }
                answerCall();
                return;
            case R.id.btn_hangup:
            case R.id.btn_hangup2:
                // endCall(true) refuses the call before the hang-up broadcast is sent, and the
                // call is logged with its ringing time. Example: createdAt 30,500 ms before now
                // gives 30500 / 1000 = 30 seconds, as the integer division drops the remainder.
                endCall(true);
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_HANG_UP, this);
                if (this.callEnv != null) {
                    CallHistoryHelper.addCallRecord(this.callEnv.label, (System.currentTimeMillis() - this.callEnv.createdAt) / 1000, this);
                }
                DtAnalytics.logEvent("call", "call_pstn_incoming_call_refuse");
                DtAnalytics.logEvent("category_tel", "pstn_call_rejection");
                finish();
                return;
            // Declining ends the call without refusing it and adds no call history record.
            case R.id.incall_decline_relativelayout:
                endCall(false);
                DtAnalytics.logEvent("call", "call_pstn_incoming_call_refuse");
                DtAnalytics.logEvent("category_tel", "pstn_call_rejection");
                finish();
                return;
            // Switches back from the soft keyboard to the grid keypad: the keyboard is hidden now,
            // and after 200 ms the UI thread saves StrongPassword as false and shows the keypad.
            case R.id.switch_btn:
                this.switchButton.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService("input_method");
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        PrivateReceiveCallActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SettingTable.saveBooleanSetting("StrongPassword", false, PrivateReceiveCallActivity.this);
                                PrivateReceiveCallActivity.this.numberKeypad.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, 200L);
                this.switchButton.setVisibility(View.GONE);
                SoftInputUtil.disableSoftInput(this, this.passwordEdit);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_receive_call);
        // The "locked" state survives only when the feature is enabled and a password is required,
        // unless the session's isLandscape is false, which forces "locked" regardless of those
        // checks.
        this.launchState = getIntent().getStringExtra("launchState");
        if (this.launchState == null) {
            this.launchState = "none";
        }
        if (this.launchState.equals("locked")) {
            boolean stayLocked = AppStateUtil.isFeatureEnabled() && BlPasswordManager.isPasswordRequired();
            this.launchState = stayLocked ? "locked" : "none";
            if (!UserSession.getInstance().isLandscape) {
                this.launchState = "locked";
            }
        }
        // The order matters: initData uses views from initViews, and registerReceivers hands the
        // handler to PstnCallHandler once the call data is in place.
        initViews();
        initData();
        registerReceivers();
        PushNotifier.cancelLastNotification(this);
        PushNotifier.cancelNotificationById(this, 200);
        SoundManager.getInstance().playCallRingtone(this);
        // Marks a call as ringing; endCall and handler message 21010 set it back to false.
        UserSession.getInstance().getBillingHelper().apCalling = true;
        DtAnalytics.logEvent("call", "incoming_call_view");
    }

    @Override
    public void onDestroy() {
        SoundManager.getInstance().stopPlayback();
        if (this.wakeLock != null) {
            // The lock is null when initData returned early, so it is released only if it was
            // created.
            this.wakeLock.release();
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is printed and ignored.
            unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Any exception from recording the incoming call is printed and ignored, so
        // super.onDestroy still runs.
        try {
            if (!this.callAnswered) {
                PhoneNumberParser phoneNumberParser = new PhoneNumberParser();
                phoneNumberParser.recordIncomingCall(this.callEnv.name, this.callEnv.label, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        hideSoftInput(this.passwordEdit);
    }

    /**
     * Back is ignored, so the screen only closes through the answer, hang-up or decline buttons,
     * the end-call broadcast or handler message 21010.
     */
    @Override
    public void onBackPressed() {
    }
}
