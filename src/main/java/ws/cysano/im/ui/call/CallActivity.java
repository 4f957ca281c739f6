/*
 * Drives a voice call screen from the calling side. Two seconds after launch it asks CallMsgManage
 * to create a session, and broadcasts then carry the chain: session created, stream created,
 * invite and key signals sent, stream joined, and at that last step audio starts and the call
 * counts as connected. A one-second heartbeat timer measures the ring wait, ending the call after
 * 56 ticks, or the connected duration, sending round-trip probes and refreshing network quality.
 * Work on timer threads reaches the views only through CallHandler messages, selected by what and
 * arg1. Hang-up, busy, timeout, lost round trips and a lost server all tear down the same way:
 * stop media, leave the session, reset billing state, save the record if connected, then
 * dismissView.
 */
package ws.cysano.im.ui.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.ui.adapter.KeypadAdapter2;
import app.call.media.CallPlusManager;
import app.call.media.SoundManager;
import chat.voice.playback.PlaybackState;
import app.telvivex.db.CallLogDao;
import app.session.UserSession;
import app.config2.AppContextHolder;
import app.callhistory.CallRecord;
import app.util.ClickDebounce;
import app.util.HandlerManager;
import app.util.Logger;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.call.CallMsgManage.enum_CallInvite;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class CallActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "kexinVoip";

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, the main thread; timer threads post through it to change views. It is also
     * published under key 100 in onCreate.
     */
    public Handler handler = new CallHandler(this);

    /**
     * durationText holds the last formatted duration that handler case 10/5 shows. End paths pad
     * it and pass it to saveCallRecord; handler case 7 sets it to null after saving, so that path
     * saves only once.
     */
    public String durationText = "00:00:00", friendName;
    /**
     * Shared call state, read and written from the main thread, the timer threads and the delegate
     * callbacks. connected turns true only in onStreamJoin or in the auto-answer branch of
     * onStreamCreated. streamCreated turns true on the first stream-created callback. disconnected
     * turns true in onDisconnect. popupPending chooses whether a caller timeout dismisses the
     * screen at once.
     */
    public boolean ringing, connected, callerActive, popupPending, calleeBusy, onHold, holdByInterrupt,
            muted, speakerOn, invitePending, streamCreated, autoAnswerPending,
            autoAnswerSent, roundTripActive, roundTripChecked, disconnected;
    public boolean autoAnswered;
    public Date currentTime, callStartTime;
    /**
     * Heartbeat ticks use these values. callerTimeoutSeconds is compared against waitSeconds
     * before connect. roundTripInterval and roundTripCheckInterval are used as moduli on
     * durationSeconds after connect. dialingStage cycles 1, 2, 3 to animate the dialing text.
     */
    public int counter = 0, dialingStage = 1, callerTimeoutSeconds = 56, roundTripInterval = 15,
            roundTripFailures, retryCount = 10, roundTripCheckInterval = 3;
    // whether the dialing progress text is still updated
    public boolean sendProgress = true;

    /**
     * streamId and sessionId come from the create-stream and create-session broadcasts.
     * waitSeconds counts heartbeat ticks before connect; durationSeconds is wall-clock seconds
     * since callStartTime after connect.
     */
    public long streamId, sessionId, friendKId, durationSeconds, waitSeconds;
    /**
     * Delays in seconds, multiplied by 1000 where they are scheduled: the busy screen stays 21 s,
     * the other end screens stay 3 s, and the disconnect timer fires every 20 s.
     */
    public long busyDelaySeconds = 21L, popDelaySeconds = 3L, disconnectPeriod = 20L;
    /**
     * Each Timer runs its own thread. dismissView and onDestroy cancel each one that is still
     * referenced; speakerTimer is cancelled only in onDestroy.
     */
    public Timer heartbeatTimer, disconnectTimer, speakerTimer, roundTripTimer, popDelayTimer;

    public GridView dialGrid;
    public KeypadAdapter2 dialAdapter;
    public ImageView holdButton, muteButton, speakerButton, messageButton,
            phoneImage, lockImage;
    public ImageView messageUnreadImage;
    public TextView nameText, stateText, timeText, kexinIdText, tipText;
    public AnimationDrawable callingAnimation;
    public RelativeLayout dialLayout, controlPanelLayout, receivePhoneLayout,
            endButtonLayout, topLayout, controlHeightLayout, controlCallLayout;
    public Friend friend;
    public Jucore jucore;
    public MediaPlayer ringPlayer;

    public ISessionCallback sessionCallback;

    public CallPlusManager callConfig;
    public CallMsgManage callMsgManager;
    public SoundManager audioHelper;
    public CallRecord callRecord;
    public UserSession sessionState;

    public JuNetworkStatistics networkStatistics;
    /**
     * Bucket 0 to 4 from computeNetworkQuality, or forced to 3 by updateRoundTripQuality after a
     * failed round trip. It stays null until the first network refresh.
     */
    public Integer networkQuality;

    public BroadcastReceiver callReceiver;
    /**
     * Built in onCreate, registered in onResume and unregistered in onStop, so the sensor is only
     * read while the screen is in the foreground.
     */
    public ProximityListener proximityListener;

    public float gainValue = 10.0F;
    public Context appContext;

    @Override
    public void onBackPressed() {
        // The task is sent to the background instead of finishing, so pressing Back does not end
        // the call.
        moveTaskToBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.call);
        // The static holders point at this activity until onDestroy clears them. onStreamJoin and
        // onStreamCreated read appContext to get the vibrator.
        AppContextHolder.activity = this;
        AppContextHolder.appContext = this;
        appContext = this;
        sessionState = UserSession.getOrCreate(this);
        callConfig = CallPlusManager.getInstance();
        callMsgManager = CallMsgManage.getInstance();

        Intent intent = getIntent();
        friend = (Friend) intent.getSerializableExtra("friend");
        friendKId = intent.getLongExtra("friendKId", 0L);
        friendName = intent.getStringExtra("name");
        jucore = Jucore.getInstance();
        sessionCallback = jucore.getSessionCallback();
        // The callback returned by the core is registered straight back with it; onDestroy calls
        // unRegistSessionCallback to pair with this.
        jucore.registSessionCallback(sessionCallback);
        initViews();
        // Both session flags stay true for the whole call and are set back to false in onDestroy.
        sessionState.isWifiOnly = true;
        sessionState.isFirstRun = true;
        if (!sessionState.getBillingHelper().acStatus) {
            // 插入一条未接来电
            SimpleDateFormat sDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // remoteName receives the current local time in yyyy-MM-dd HH:mm:ss form and is used
            // as the record's time field.
            callConfig.remoteName = sDateFormat.format(new Date());
            // The record starts out as unanswered, so a call that never connects leaves it that
            // way. saveCallRecord later writes the duration text into status and sets the call
            // type.
            callRecord = new CallRecord(friend.kID, 2, "Unanswered",
                    callConfig.remoteName, 0, friend.authorityId);
            Logger.logInfo(TAG, "初始化一条电话记录  " + callRecord);
            callRecord.saveToDatabase(this);

            connected = false;
            ringing = true;
            callerActive = true;

            popupPending = true;
            calleeBusy = false;
            holdByInterrupt = false;
            streamCreated = false;

            autoAnswered = false;
            autoAnswerPending = false;
            invitePending = true;
            autoAnswerSent = false;

            roundTripChecked = true;
            roundTripActive = true;
            roundTripFailures = 0;

            durationSeconds = 0L;
            waitSeconds = 0L;

            // Clears the friend's unread missed-call marker when it is above zero.
            if (friend != null && friend.unConCall > 0) {
                CallLogDao.markReadByKId(this, friend.kID);
            }
        }

        audioHelper = SoundManager.getInstance();
        // The calling tone keeps playing until a connect or end path stops it through stopPlayback
        // or stopTone.
        audioHelper.playInCallTone(this, R.raw.phone_calling_tone);

        UserSession.getInstance().getBillingHelper().curCid = friend.userId;

        nameText.setText(friendName);
        kexinIdText.setText("ID: " + friendKId);

        // Publishes the handler under key 100; finishCall removes that entry before finishing.
        HandlerManager.registerHandler(100, handler);
        registerReceivers();

        sessionState.getBillingHelper().incomingCall = false;

        sessionState.getBillingHelper().acStatus = true;
        // acStatus and voipCalling mark a call in progress for the billing helper; the end paths
        // call its reset method.
        sessionState.getBillingHelper().voipCalling = true;

        // Session creation waits 2 s and then runs setupSession on this background thread. Its
        // result arrives later as an ACTION_CREATE_SESSION broadcast. If the sleep is interrupted,
        // the stack trace is printed and no session is requested.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000L);
                    setupSession();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        heartbeatTimer = new Timer("voipHeartbeatTimer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                updateCallTimer();
            }
        };
        // The first run has no delay, so the first tick happens at once and moves waitSeconds to
        // 1; after that it ticks every 1000 ms.
        heartbeatTimer.schedule(task, 0L, 1000L);

        callConfig.callerName = "call";
        CallPlusManager.callTypeTag = "call";
        callConfig.createCallIntent("call");
        getString(R.string.call_notification_title);

        callingAnimation = (AnimationDrawable) phoneImage
                .getBackground();
        // Stopping first makes start run the animation from its first frame; start does nothing on
        // an animation that is already running.
        callingAnimation.stop();
        callingAnimation.start();

        UserSession.getInstance().isRegistered = true;

        proximityListener = new ProximityListener();
    }

    /**
     * Finds the call views and wires their click listeners. Hold and mute start unclickable with
     * their idle icons, and the connect paths in onStreamJoin and onStreamCreated enable them.
     */
    public void initViews() {
        dialGrid = (GridView) findViewById(R.id.dial_add_grid);
        dialAdapter = new KeypadAdapter2(this);
        dialGrid.setAdapter(dialAdapter);
        controlPanelLayout = (RelativeLayout) findViewById(R.id.control_panel_relativelayout);
        dialLayout = (RelativeLayout) findViewById(R.id.call_dial_relativelayout);
        receivePhoneLayout = (RelativeLayout) findViewById(R.id.call_receivephone_relativelayout);

        topLayout = (RelativeLayout) findViewById(R.id.call_top_include);
        nameText = (TextView) topLayout.findViewById(R.id.call_name_textview);
        stateText = (TextView) topLayout
                .findViewById(R.id.call_state_textview);
        timeText = (TextView) topLayout.findViewById(R.id.call_time_textview);
        tipText = (TextView) topLayout.findViewById(R.id.call_tip_textview);
        lockImage = (ImageView) topLayout.findViewById(R.id.call_lock_imageview);
        phoneImage = (ImageView) topLayout
                .findViewById(R.id.call_phone_imageview);

        endButtonLayout = (RelativeLayout) findViewById(R.id.control_panel_end_btn);
        endButtonLayout.setOnClickListener(this);

        messageButton = (ImageView) findViewById(R.id.call_message_imageview);
        messageButton.setOnClickListener(this);

        holdButton = (ImageView) findViewById(R.id.call_hold_imageview);
        holdButton.setOnClickListener(this);
        holdButton.setClickable(false);
        holdButton.setBackgroundResource(R.drawable.icon_hold);

        speakerButton = (ImageView) findViewById(R.id.call_speaker_imageview);
        speakerButton.setOnClickListener(this);

        muteButton = (ImageView) findViewById(R.id.call_mute_imageview);
        muteButton.setOnClickListener(this);
        muteButton.setClickable(false);
        muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
        messageUnreadImage = (ImageView) findViewById(R.id.call_message_unRead_imageview);
        // 锁屏控制面板
        controlHeightLayout = (RelativeLayout) findViewById(R.id.control_hei_relativelayout);
        controlCallLayout = (RelativeLayout) findViewById(R.id.control_call_relativelayout);
        kexinIdText = (TextView) topLayout.findViewById(R.id.call_kexin_id_textview);
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Shows the dark panel while the proximity sensor reports the phone near the ear.
     */
    public class ProximityListener implements SensorEventListener {
        /**
         * A non-null proximitySensor also marks the listener as registered. startListening and
         * stopListening both check it, so repeated calls do nothing.
         */
        public Sensor proximitySensor;
        public float maxRange;
        public SensorManager sensorManager;

        public ProximityListener() {
            sensorManager = (SensorManager) appContext
                    .getSystemService(Context.SENSOR_SERVICE);
        }

        public void startListening() {
            // Registers only when no sensor is held yet. On a device without a proximity sensor
            // getDefaultSensor gives null and nothing is registered, so the dark panel never
            // appears.
            if (sensorManager != null && proximitySensor == null) {
                proximitySensor = sensorManager
                        .getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (proximitySensor != null) {
                    // maxRange is cached here; a reading below it counts as near. For example, on
                    // a sensor that reports 0 or its maximum of 5, a reading of 0 counts as near
                    // and 5 counts as far.
                    maxRange = proximitySensor.getMaximumRange();
                    sensorManager.registerListener(this, proximitySensor,
                            SensorManager.SENSOR_DELAY_UI);
                }
            }
        }

        public void stopListening() {
            if (sensorManager != null && proximitySensor != null) {
                // Clearing the field lets the next onResume register again.
                sensorManager.unregisterListener(this);
                proximitySensor = null;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Any exception from the window or view updates is printed and swallowed, and the
            // layout stays as it was.
            try {
                if (event.values != null && event.values.length > 0) {
                    // Near: the window goes fullscreen and controlHeightLayout replaces the call
                    // controls. Far: the flag is cleared and the controls come back.
                    if (event.values[0] < maxRange) {
                        getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        controlHeightLayout.setVisibility(View.VISIBLE);
                        controlCallLayout.setVisibility(View.GONE);
                    } else {
                        getWindow().clearFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        controlHeightLayout.setVisibility(View.GONE);
                        controlCallLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each timer still referenced is cancelled so that no timer thread runs callbacks on a
        // destroyed activity.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
        }
        if (roundTripTimer != null) {
            roundTripTimer.cancel();
        }
        if (popDelayTimer != null) {
            popDelayTimer.cancel();
        }
        if (speakerTimer != null) {
            speakerTimer.cancel();
        }
        if (audioHelper != null) {
            // Asks SoundManager to restore the audio state it changed during the call.
            audioHelper.restoreAudioState();
        }
        // Paired with onResume, which sets this flag true.
        PlaybackState.isRecording = false;
        sessionState.isWifiOnly = false;
        sessionState.isFirstRun = false;

        // One receiver object was registered under nine filters, and one unregisterReceiver call
        // removes all of its registrations.
        unregisterReceiver(callReceiver);
        jucore.unRegistSessionCallback();
        AppContextHolder.appContext = null;
        AppContextHolder.activity = null;
        // Drops CallMsgManage's static context and this activity as its delegate, so later core
        // callbacks do not reach this screen.
        CallMsgManage.mParamContext = null;
        callMsgManager.removeDelegate();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks that come too close together are ignored, so a double tap cannot toggle hold or
        // mute twice.
        if (ClickDebounce.isFastDoubleClick()) {
            return;
        }
        int id = v.getId();
        handleControlClick(id);
    }

    /**
     * Dispatches a control by view id. onAudioInterruptStart and onAudioInterruptFinish also call
     * it with the hold id to simulate a hold button press.
     */
    public final void handleControlClick(int clickId) {

        switch (clickId) {
            case R.id.control_panel_end_btn:
                Logger.logInfo(TAG, "******EndCall******");
                onCallerEnded();
                break;
            case R.id.call_message_imageview:
                Intent i = new Intent(this, ChatListViewActivity.class);
                i.putExtra("groupType", 0);
                i.putExtra("groupId", friend.userId + "");
                i.putExtra("from", false);
                // The chat screen gets -1 in loop before connect and the elapsed seconds after
                // connect.
                if (connected == false) {
                    i.putExtra("loop", -1);
                } else {
                    i.putExtra("loop", durationSeconds);
                }
                i.putExtra("fromPhoneActivity", "fromPhoneActivity");
                messageUnreadImage.setVisibility(View.GONE);
                // With popupPending false, a later caller timeout broadcasts the call end and
                // waits popDelaySeconds before dismissing, instead of dismissing at once.
                popupPending = false;
                startActivity(i);
                break;
            case R.id.call_hold_imageview:
                // Putting the call on hold holds the stream, sends the Hold signal to the friend
                // and clears mute, so hold and mute are never active together. The mute branch
                // below does the reverse.
                if (!onHold) {

                    holdButton
                            .setBackgroundResource(R.drawable.icon_hold_press);

                    callMsgManager.holdStream(false);
                    callMsgManager.sendCallSignal(friend.userId,
                            enum_CallInvite.CallInvite_Type_Hold);
                    if (muted) {
                        muteButton
                                .setBackgroundResource(R.drawable.icon_mute_gray);
                        callMsgManager.unMutePlay();
                        muted = false;
                    }
                    onHold = true;
                } else {

                    holdButton.setBackgroundResource(R.drawable.icon_hold);
                    callMsgManager.unHoldStream(false);
                    callMsgManager.sendCallSignal(friend.userId,
                            enum_CallInvite.CallInvite_Type_unHold);

                    onHold = false;
                }
                break;
            case R.id.call_speaker_imageview:
                // speakerOn maps to MODE_NORMAL and off maps to MODE_IN_CALL. The same mapping is
                // used by the 500 ms speaker timers and by the headset receiver.
                if (!speakerOn) {
                    audioHelper.setAudioMode(AudioManager.MODE_NORMAL);
                    speakerOn = true;

                    speakerButton.setBackgroundResource(R.drawable.icon_sound);
                } else {

                    audioHelper.setAudioMode(AudioManager.MODE_IN_CALL);
                    speakerOn = false;

                    speakerButton
                            .setBackgroundResource(R.drawable.icon_sound_press);
                }
                break;
            case R.id.call_mute_imageview:
                // Turning mute on also ends an active hold, unholding the stream and sending the
                // unHold signal.
                if (!muted) {
                    muteButton.setBackgroundResource(R.drawable.icon_mute);

                    callMsgManager.mutePlay();
                    muted = true;

                    if (onHold) {

                        holdButton.setBackgroundResource(R.drawable.icon_hold);
                        callMsgManager.unHoldStream(false);
                        callMsgManager.sendCallSignal(friend.userId,
                                enum_CallInvite.CallInvite_Type_unHold);
                        onHold = false;
                    }
                } else {

                    muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
                    callMsgManager.unMutePlay();
                    muted = false;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Removes the key-100 handler entry and then finishes. The handler's isFinishing check then
     * drops any messages still queued.
     */
    public final void finishCall() {
        HandlerManager.unregisterHandler(100);
        finish();
    }

    /**
     * The delegate is set before sessionCreate so that the manager's callbacks reach this
     * activity. Id 0 asks for a new session, while onReconnect passes the existing sessionId.
     */
    public void setupSession() {
        callMsgManager.setDelegate(this);
        callMsgManager.sessionCreate(0L);
    }

    /**
     * The result comes back as an ACTION_CREATE_STREAM broadcast, which leads to onStreamCreated.
     */
    public void createStreamNow() {
        Logger.logInfo(TAG, "******createStream beging ******");
        callMsgManager.createStream();
    }

    /**
     * 注册广播消息动作
     */
    public void registerReceivers() {

        // A single receiver runs on the main thread and dispatches on the intent action. Session
        // and stream results continue the call setup, server link broadcasts drive disconnect and
        // reconnect, and friend and headset broadcasts update the UI.
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BroadcastSender.ACTION_OPERATION.equals(intent.getAction())) {

                } else if (BroadcastSender.ACTION_SERVER_DISCONNECTED.equals(intent
                        .getAction())) {
                    onDisconnect();
                } else if (BroadcastSender.ACTION_SERVER_RECONNECTED.equals(intent
                        .getAction())) {
                    onReconnect();
                } else if (BroadcastSender.ACTION_CREATE_SESSION.equals(intent
                        .getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // A session counts as created only when reason is 0 and the id is
                        // positive. The id is also stored in CallMsgManage's static field before
                        // the stream is requested.
                        SessionResponse res = (SessionResponse) bundle
                                .getSerializable("createSession");
                        // 拨方在获取sessionId后创建stream
                        if (res.reason == 0) {
                            sessionId = res.sessionId;
                            if (sessionId > 0L) {
                                Logger.logInfo(TAG, "******createSession Success******" + sessionId);
                                CallMsgManage.call_sessionID = sessionId;
                                createStreamNow();
                            } else {
                                Logger.logInfo(TAG, "获取sessionId有误：" + String.valueOf(sessionId));
                            }
                        } else {
                            Logger.logInfo(TAG, "******createSession Failed error code******" + res.reason);
                            // A nonzero reason makes the receiver ask the core again for a new
                            // session with id 0. Each failure leads to another request.
                            jucore.getSessionInstance().CreateSession(0L, null);
                        }
                    }
                } else if (BroadcastSender.ACTION_CALL_RECEIVE_JOINSESSION.equals(intent
                        .getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        SessionResponse res = (SessionResponse) bundle.getSerializable(
                                "joinSession");
                        // The joined session's id and reason are passed on to the manager.
                        callMsgManager.OnSessionJoin(res.sessionId, res.reason);
                    }
                } else if (BroadcastSender.ACTION_CREATE_STREAM.equals(intent
                        .getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        StreamResponse data = (StreamResponse) bundle
                                .getSerializable("createStream");
                        // A stream id of zero or less is logged and ignored, so the call setup
                        // stops at this point.
                        streamId = data.streamID;
                        Logger.logInfo(TAG, "********拨打方收到createStream的回调********" + streamId);
                        if (streamId > 0L) {
                            onStreamCreated();
                        }
                    }

                } else if (BroadcastSender.ACTION_CALL_JOIN_STREAM.equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        onStreamJoin();
                    }
                } else if (BroadcastSender.ACTION_OPERATION.equals(intent
                        .getAction())) {
                    int operate = intent.getIntExtra("operate", 0);
                    if (operate == 10000) {
                        Bundle data = intent.getExtras();
                        data.getBoolean("isDelete");
                        data.getLong("kId");
                    }

                } else if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(intent
                        .getAction())) {
                    if (friend == null) {
                        return;
                    }
                    // The friend is looked up again in the session's friend list. If it is not
                    // found, friend becomes null, and onResume will later finish the screen. This
                    // branch only shows the unread marker and never hides it.
                    friend = UserSession.getInstance().getOwnFriends()
                            .findByKid(friend.kID);
                    if (friend != null) {
                        if (friend.unReadMsg > 0) {
                            messageUnreadImage.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    if (intent.hasExtra("state")) {
                        // State 0 needs no action here. State 1 only matters while the speaker is
                        // on.
                        if (intent.getIntExtra("state", 0) == 0) {

                        } else if (intent.getIntExtra("state", 0) == 1 && speakerOn) {
                            // headset plugged in: leave speaker mode
                            audioHelper.setAudioMode(AudioManager.MODE_IN_CALL);
                            speakerOn = false;

                            speakerButton
                                    .setBackgroundResource(R.drawable.icon_sound_press);
                        }
                    }

                }

            }
        };
        // Each action gets its own filter and is registered with the same callReceiver.
        IntentFilter friendFilter = new IntentFilter(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
        IntentFilter operationFilter = new IntentFilter(BroadcastSender.ACTION_OPERATION);
        IntentFilter statusFilter = new IntentFilter(BroadcastSender.ACTION_CALL_STATUS);
        IntentFilter joinSessionFilter = new IntentFilter(BroadcastSender.ACTION_CALL_RECEIVE_JOINSESSION);
        IntentFilter createSessionFilter = new IntentFilter(BroadcastSender.ACTION_CREATE_SESSION);
        IntentFilter createStreamFilter = new IntentFilter(BroadcastSender.ACTION_CREATE_STREAM);
        IntentFilter streamJoinedFilter = new IntentFilter(BroadcastSender.ACTION_CALL_JOIN_STREAM);
        IntentFilter operationFilter2 = new IntentFilter(BroadcastSender.ACTION_OPERATION);
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerCallReceiver(operationFilter2);
        registerCallReceiver(joinSessionFilter);
        registerCallReceiver(streamJoinedFilter);

        registerCallReceiver(createSessionFilter);
        registerCallReceiver(createStreamFilter);

        registerCallReceiver(operationFilter);
        registerCallReceiver(statusFilter);

        registerCallReceiver(friendFilter);
        registerCallReceiver(headsetFilter);
    }

    /**
     * On Android 13 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app
     * and the system. Older versions use the two-argument form.
     */
    private void registerCallReceiver(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callReceiver, filter);
        }
    }

    /**
     * Message codes: 7 call ended, 10 call status text (arg1 selects the update),
     * 12 network quality indicator, 15/16 audio interruption start/finish.
     */
    public static class CallHandler extends Handler {
        /**
         * The soft reference keeps the handler from holding the activity strongly, so messages
         * still queued do not keep it alive.
         */
        public SoftReference<CallActivity> activityRef;

        public CallHandler(CallActivity activity) {
            activityRef = new SoftReference<CallActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CallActivity activity = activityRef.get();
            // Messages that arrive after the activity was cleared or started finishing are
            // dropped.
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {

                    case 7:
                        // Before connect, the ringer mode decides what is stopped. Neither NORMAL
                        // nor SILENT is vibrate mode, where both playback and the tone are
                        // stopped; otherwise only playback is stopped.
                        if (!activity.connected) {
                            if (AudioManager.RINGER_MODE_NORMAL != SoundManager.audioManager
                                    .getRingerMode()) {
                                if (AudioManager.RINGER_MODE_SILENT != SoundManager.audioManager
                                        .getRingerMode()) {
                                    activity.audioHelper.stopPlayback();
                                    activity.audioHelper.stopTone();
                                } else {
                                    activity.audioHelper.stopPlayback();
                                }
                            } else {
                                activity.audioHelper.stopPlayback();
                            }
                            activity.stateText.setVisibility(View.VISIBLE);
                            activity.timeText.setVisibility(View.GONE);
                            activity.tipText.setVisibility(View.GONE);
                            activity.stateText.setText(R.string.Call_Ended);
                        } else {
                            activity.stateText.setVisibility(View.VISIBLE);
                            activity.timeText.setVisibility(View.GONE);
                            activity.tipText.setVisibility(View.GONE);
                            activity.stateText.setText(R.string.Call_Ended);
                            if (activity.durationText != null) {
                                // The duration is padded to hours, so "05:12" of length 5 becomes
                                // "00:05:12" before it is saved.
                                if (activity.durationText.length() <= 5) {
                                    activity.durationText = "00:" + activity.durationText;
                                }
                                activity.saveCallRecord(activity.durationText, 0);
                                // Setting the text to null makes a second what-7 message skip the
                                // save.
                                activity.durationText = null;
                            }
                        }
                        break;

                    case 10: {
                        // arg1 1 to 3 are the dialing texts from the heartbeat, 4 is no answer, 5
                        // is the duration, 7 is disconnected, 8 is dismiss, 9 is bad network and
                        // 11 disables the message button.
                        switch (msg.arg1) {
                            case 1:
                                activity.stateText.setText(R.string.calling1);
                                break;
                            case 2:
                                activity.stateText.setText(R.string.calling2);
                                break;
                            case 3:
                                activity.stateText.setText(R.string.calling3);
                                break;
                            case 4:
                                // No answer: counters reset, the end of the call is broadcast to
                                // chat, and the screen finishes.
                                activity.waitSeconds = 0L;
                                activity.dialingStage = 0;

                                activity.stateText.setVisibility(View.GONE);
                                activity.timeText.setVisibility(View.GONE);
                                activity.tipText.setVisibility(View.VISIBLE);
                                activity.tipText.setText(R.string.no_answer);

                                BroadcastSender
                                        .sendBroadcast(
                                                BroadcastSender.ACTION_CHAT_END_CALL,
                                                activity);
                                Logger.logDebug(TAG, "CallActivity." + "this.finish()");

                                activity.finishCall();
                                break;
                            case 5: {
                                String time = msg.getData().getString(
                                        "time");
                                // The duration text is kept so that the end paths can save it.
                                activity.durationText = time;
                                activity.timeText.setText(activity.durationText);
                            }
                            break;
                            case 7:
                                activity.stateText.setVisibility(View.GONE);
                                activity.timeText.setVisibility(View.GONE);
                                activity.tipText.setVisibility(View.VISIBLE);
                                // The text is formatted with the friend's name, so it reads friend
                                // when this message is handled.
                                activity.tipText.setText(activity.getString(
                                        R.string.disconnected,
                                        activity.friend.getName()));
                                break;
                            case 8:
                                // autoCallEnd sends this after popDelaySeconds, so the
                                // disconnected notice stays up for about 3 s.
                                activity.dismissView();
                                break;
                            case 9:
                                activity.tipText.setText(R.string.bad_network_condition);
                                activity.stateText.setVisibility(View.GONE);
                                activity.timeText.setVisibility(View.GONE);
                                activity.tipText.setVisibility(View.VISIBLE);
                                break;

                            case 11:
                                // Sent after a caller timeout when popupPending is false, so the
                                // chat shortcut is disabled for the 3 s before dismissal.
                                activity.messageButton.setEnabled(false);
                                break;
                            default:
                                break;
                        }
                    }
                        break;

                    case 12: {
                        switch (msg.arg1) {
                            case 1:
                                activity.phoneImage
                                        .setBackgroundResource(R.drawable.v_phone1);
                                // Priority is a failed round trip, then the callee being on
                                // another call, and otherwise the timer is shown. Case 2 does the
                                // same with the normal-quality icon.
                                if (activity.roundTripFailures > 0) {
                                    activity.stateText
                                            .setText(R.string.bad_network_condition);
                                } else if (activity.calleeBusy) {
                                    activity.stateText
                                            .setText(R.string.the_callee_is_on_another_call);
                                } else {
                                    activity.stateText
                                            .setVisibility(View.GONE);
                                    activity.tipText
                                            .setVisibility(View.GONE);
                                    activity.timeText
                                            .setVisibility(View.VISIBLE);
                                }
                                break;
                            case 2:
                                activity.phoneImage
                                        .setBackgroundResource(R.drawable.v_phone_qualitynormal);
                                if (activity.roundTripFailures > 0) {
                                    activity.stateText
                                            .setText(R.string.bad_network_condition);
                                } else if (activity.calleeBusy) {
                                    activity.stateText
                                            .setText(R.string.the_callee_is_on_another_call);
                                } else {
                                    activity.stateText
                                            .setVisibility(View.GONE);
                                    activity.tipText
                                            .setVisibility(View.GONE);
                                    activity.timeText
                                            .setVisibility(View.VISIBLE);
                                }
                                break;
                            case 3:
                                Logger.logInfo(TAG, "网络环境差");
                                activity.phoneImage
                                        .setBackgroundResource(R.drawable.v_phone_qualitybad);
                                // Poor quality replaces the timer with a warning, unless the busy
                                // notice is already showing.
                                if (!activity.calleeBusy) {
                                    activity.stateText
                                            .setVisibility(View.VISIBLE);
                                    activity.tipText
                                            .setVisibility(View.GONE);
                                    activity.timeText
                                            .setVisibility(View.GONE);
                                    activity.stateText
                                            .setText(R.string.poor_network_condition);
                                }
                                break;
                            case 5:
                                activity.phoneImage
                                        .setBackgroundResource(R.drawable.v_phone1);
                                break;

                        }

                    }
                        break;
                    case 10001:
                        Message reMsg = new Message();
                        reMsg.what = 1;
                        sendMessageDelayed(reMsg, 9000L);
                        break;
                    case 15:

                        // 15 and 16 are handed to the audio interruption methods, which hold and
                        // unhold the call.
                        activity.onAudioInterruptStart();
                        break;
                    case 16:

                        activity.onAudioInterruptFinish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs every second: shows the call duration once connected, otherwise the
     * dialing progress and the caller timeout.
     */
    public final void updateCallTimer() {
        // One message is built per tick. The pre-connect path may or may not send it, and the
        // timeout path sends it with arg1 4.
        Message msg = handler.obtainMessage();
        msg.what = 10;
        if (connected) {
            currentTime = new Date();
            // Wall-clock seconds since connect, for example 37,900 ms elapsed / 1000 = 37. Integer
            // division drops the part of a second.
            durationSeconds = (currentTime.getTime() - callStartTime.getTime()) / 1000L;
            String time = CallPlusManager.formatDuration(durationSeconds);
            msg.arg1 = 5;
            Bundle data = new Bundle();
            data.putString("time", time);
            msg.setData(data);
            handler.sendMessage(msg);

            // The first tick right after connect computes 0 s and calls onCallCleanup.
            if (0L == durationSeconds) {
                onCallCleanup();
            }

            // Runs at 15, 30, 45 s and so on, but never at 0. A probe is sent, and a 10 s timer
            // calls onRoundTripFailed unless checkRoundTrip cancels it first.
            if (0L != durationSeconds
                    && 0L == durationSeconds % roundTripInterval) {
                Logger.logDebug(TAG, "SENDROUNDTRIP_int==56");
                // Without a verified number no probe is sent, and any pending probe timer is
                // cancelled so it cannot count a failure.
                if (UserSession.getInstance().hasVerifiedNumber) {
                    Logger.logDebug(TAG, "SENDROUNDTRIP_int==56, isOnline");
                    callMsgManager.sendCallSignal(friend.userId,
                            enum_CallInvite.CallInvite_Type_SendRoundTrip);
                    // A probe timer still pending is replaced, so only the newest probe can fail.
                    if (roundTripTimer != null) {
                        roundTripTimer.cancel();
                        roundTripTimer = null;
                    }
                    roundTripTimer = new Timer("roundTripTimer");
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            onRoundTripFailed();
                        }
                    };
                    // RoundTrip发送信号 超时十秒
                    roundTripTimer.schedule(task, 10000L);
                } else {
                    Logger.logDebug(TAG, "SENDROUNDTRIP_int==56, isNotOnline");
                    if (roundTripTimer != null) {
                        roundTripTimer.cancel();
                        roundTripTimer = null;
                    }
                }
            }

            // Network quality is refreshed every 3 s, including the 0 s tick. At 15 s both the
            // probe and the refresh run.
            if (0L == durationSeconds % roundTripCheckInterval) {
                refreshNetworkState();
            }

        } else {

            // Before connect, each tick adds one second of waiting.
            waitSeconds++;
            Logger.logInfo(TAG, "***changeTimeLabelText电话接通前计时***");
            // On the 56th tick waitSeconds reaches callerTimeoutSeconds and the caller gives up.
            if (callerTimeoutSeconds <= waitSeconds) {
                Logger.logInfo(TAG, "***接通前超时处理 Caller timeOut for 56s.***");

                // The heartbeat is cancelled first so that later ticks do not run this teardown
                // again.
                if (heartbeatTimer != null) {
                    heartbeatTimer.cancel();
                    heartbeatTimer = null;
                }

                ringing = false;

                callMsgManager.stopRecording();
                callMsgManager.leaveSession();
                callMsgManager.setDelegateToNil();
                UserSession.getInstance().getBillingHelper().reset();

                // Vibrate mode stops both playback and the tone; the other ringer modes stop
                // playback only.
                if (AudioManager.RINGER_MODE_NORMAL != SoundManager.audioManager
                        .getRingerMode()
                        && AudioManager.RINGER_MODE_SILENT != SoundManager.audioManager
                        .getRingerMode()) {
                    audioHelper.stopPlayback();
                    audioHelper.stopTone();
                } else {
                    audioHelper.stopPlayback();
                }
                sendEndCallSignals();
                ringing = false;

                // Handler case 4 shows no answer, broadcasts the end and finishes the screen.
                msg.arg1 = 4;
                handler.sendMessage(msg);

                // popupPending is true unless the message button was used. In that case the screen
                // dismisses now; otherwise it broadcasts the end, disables the message button and
                // dismisses after 3 s.
                if (popupPending) {
                    dismissView();
                } else {
                    BroadcastSender.sendBroadcast(
                            BroadcastSender.ACTION_CHAT_END_CALL,
                            CallActivity.this);

                    schedulePopAfter(popDelaySeconds);

                    Message callableMsg = Message.obtain();
                    callableMsg.what = 10;
                    callableMsg.arg1 = 11;
                    handler.sendMessage(callableMsg);
                }

                return;
            } else {
                // Dialing stages 1, 2 and 3 select the matching calling text in handler case 10.
                switch (dialingStage) {
                    case 1:
                        msg.arg1 = 1;
                        break;
                    case 2:
                        msg.arg1 = 2;
                        break;
                    case 3:
                        msg.arg1 = 3;
                        break;
                }

                // endCallTimeout sets sendProgress false, which stops the dialing text updates.
                if (sendProgress) {
                    handler.sendMessage(msg);
                }

                // Ticks cycle through stages 1 and 2, then 3; reaching 4 wraps back to 1, so the
                // text repeats every three seconds.
                dialingStage++;

                if (4 == dialingStage) {
                    dialingStage = 1;

                    if (invitePending) {
                        if (streamCreated) {
                        }
                    }
                }
            }
        }

    }

    public final void onCallCleanup() {
    }

    /**
     * 点击Dial控制面板结束按钮方法
     */
    public final void onCallerEnded() {
        Logger.logInfo(TAG, "*** caller view returnPage:" + "ConsoleCallViewController.mm" + " ***");

        stateText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.GONE);
        tipText.setVisibility(View.GONE);
        stateText.setText(R.string.caller_ended);

        // The heartbeat is stopped and nulled so that no tick runs after the hang-up starts.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }

        audioHelper.stopPlayback();
        audioHelper.stopTone();

        // The duration and record are saved only for a caller still active whose call was
        // connected.
        if (callerActive) {
            callerActive = true;
            if (connected) {
                saveCallDuration();
                // durationText is null after handler case 7 saved it, so it is reset to zeros
                // before it is padded.
                if (durationText == null) {
                    durationText = "00:00:00";
                }
                if (durationText.length() <= 5) {
                    durationText = "00:" + durationText;
                }
                saveCallRecord(durationText, 0);
            }
        }

        BroadcastSender.sendBroadcast(
                BroadcastSender.ACTION_CHAT_RESET_STATE, this);

        // 若stream已经存在,则发送挂断信号
        if (ringing && streamCreated) {
            // End signals go out only once the stream exists; before connect, PushEndCall is sent
            // as well.
            callMsgManager.sendCallSignal(friend.userId,
                    enum_CallInvite.CallInvite_Type_Endcall);
            if (!connected) {
                callMsgManager.sendCallSignal(friend.userId,
                        enum_CallInvite.CallInvite_Type_PushEndCall);
            }
        }

        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        // The billing helper is reset before dismissView, which resets it again.
        UserSession.getInstance().getBillingHelper().reset();
        dismissView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the proximity sensor whenever the screen leaves the foreground.
        proximityListener.stopListening();
    }

    @Override
    public void onResume() {
        // The PlaybackState flag is set while the screen is resumed; onDestroy sets it back to
        // false.
        PlaybackState.isRecording = true;
        super.onResume();
        // Without a friend list the method returns before the proximity sensor starts.
        if (UserSession.getInstance().getOwnFriends() == null) {
            return;
        }
        proximityListener.startListening();
        if (friend != null) {
            friend = UserSession.getInstance().getOwnFriends()
                    .findByKid(friend.kID);
        }
        // If the friend is missing after the lookup, the screen finishes.
        if (friend == null) {
            finishCall();
            return;
        }
        if (friend.unReadMsg > 0) {
            messageUnreadImage.setVisibility(View.VISIBLE);
        } else {
            messageUnreadImage.setVisibility(View.GONE);
        }
    }

    /**
     * Shared final step of every end path. It resets billing, cancels the heartbeat, disconnect,
     * probe and pop timers, releases the busy tone player and finishes. Timer threads call it as
     * well as the main thread.
     */
    public void dismissView() {
        Logger.logInfo(TAG, "*** selfPopViewController ***");

        UserSession.getInstance().getBillingHelper().reset();
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        if (roundTripTimer != null) {
            roundTripTimer.cancel();
            roundTripTimer = null;
        }
        if (popDelayTimer != null) {
            popDelayTimer.cancel();
            popDelayTimer = null;
        }

        // The busy tone player exists only after onBusy; it is stopped and released here.
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }

        finishCall();

    }

    /**
     * If friend is null, it is looked up by friendKId; when that also fails, the call is hung up
     * through onCallerEnded.
     */
    public void sendEndCallSignals() {
        if (friend == null && friendKId != 0L) {
            friend = UserSession.getInstance().getOwnFriends()
                    .findByKid(friendKId);
        }

        if (friend == null) {
            Logger.logError(TAG, "OnStreamCreate, friend is null, abort!");
            onCallerEnded();
            return;
        }

        // Endcall is skipped only when autoAnswered and autoAnswerSent are both true. PushEndCall
        // is sent whenever the call never connected.
        if (!autoAnswered || !autoAnswerSent) {
            callMsgManager.sendCallSignal(friend.userId,
                    enum_CallInvite.CallInvite_Type_Endcall);
        }
        if (!connected) {
            callMsgManager.sendCallSignal(friend.userId,
                    enum_CallInvite.CallInvite_Type_PushEndCall);
        }
    }

    /**
     * Marks the call as auto-answered, so the next stream-joined broadcast creates this side's
     * stream instead of starting audio.
     */
    public void autoAnswerCall(long sessionId) {
        Logger.logInfo(TAG, "AutoAnswerTheCall After Send CallInvite.");
        this.sessionId = sessionId;
        autoAnswered = true;
        autoAnswerPending = true;
    }

    public void onAutoAnswerBeforeInvite() {
        Logger.logInfo(TAG, "AutoAnswerTheCall Before Send CallInvite.");
        autoAnswerSent = true;
    }

    /**
     * invitePending guards the invite and AES key signals so they are sent once; onBeRefusedSilent
     * clears it.
     */
    public void sendInvites() {
        if (invitePending) {
            invitePending = false;
            callMsgManager.sendCallSignal(friend.userId,
                    enum_CallInvite.CallInvite_Type_Invite);
            callMsgManager.sendCallSignal(friend.userId,
                    enum_CallInvite.CallInvite_Type_AESKEY);
        }
    }

    /**
     * onBusy
     */
    public void onBusy() {

        // Busy: the caller stops, and the looping busy tone plays until dismissView releases it
        // after busyDelaySeconds.
        audioHelper.stopPlayback();
        callerActive = false;
        ringing = false;

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        stateText.setText(R.string.busy);
        ringPlayer = MediaPlayer.create(this, R.raw.ct_busy);
        ringPlayer.setLooping(true);
        ringPlayer.seekTo(0);
        ringPlayer.start();

        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CHAT_END_CALL,
                CallActivity.this);

        // 21 s later the screen is dismissed.
        schedulePopAfter(busyDelaySeconds);
    }

    /**
     * Set pop timer
     * 
     * @param delay
     *            delay second
     */
    public void schedulePopAfter(long delay) {
        // Each call starts a new timer thread, and the field refers to the newest one for
        // dismissView and onDestroy to cancel.
        popDelayTimer = new Timer("popDelayTimeer");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                dismissView();
            }
        };
        // The delay is given in seconds, so 3 becomes 3000 ms and 21 becomes 21000 ms.
        popDelayTimer.schedule(task, delay * 1000L);
    }

    public void endCallTimeout() {

        // Stops the dialing text, clears the call flags, saves the duration, and shows Call Ended
        // through handler case 7, which also saves the record if connected. The screen is
        // dismissed 3 s later.
        sendProgress = false;

        roundTripActive = false;
        ringing = false;
        callerActive = false;

        saveCallDuration();

        Message adMessage = handler.obtainMessage();
        adMessage.what = 7;
        handler.sendMessage(adMessage);

        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        UserSession.getInstance().getBillingHelper().reset();

        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CHAT_END_CALL,
                CallActivity.this);

        schedulePopAfter(popDelaySeconds);

    }

    /**
     * Adds the whole seconds to the session's call-time total. Exceptions are printed and
     * swallowed so the end path continues.
     */
    public void saveCallDuration() {
        try {
            UserSession.getInstance().getCallManager()
                    .addPhoneCallTime(this, (int) durationSeconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveCallRecord(String callDuration, int isSend) {
        // callRecord exists only when onCreate took the acStatus-false branch. The duration text
        // goes into status and isSend into callType before the record is passed to deleteRecord.
        if (callRecord != null) {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            callRecord.status = callDuration;
            callRecord.callType = isSend;
            callRecord.deleteRecord(this);
        }
    }

    /**
     * Called by the 10 s probe timer when no reply canceled it.
     */
    public void onRoundTripFailed() {
        Logger.logInfo(TAG, "*** caller view CheckRoundTripFailed ***");
        roundTripChecked = true;

        // The bad-network notice is shown on the first failure only.
        if (0 == roundTripFailures) {
            Message msg = handler.obtainMessage();
            msg.what = 10;
            msg.arg1 = 9;
            handler.sendMessage(msg);
        }

        // The counter is incremented before the comparison, so the second failure in a row (0 → 1,
        // then 1 → 2) ends the call. checkRoundTrip resets it to 0.
        if (2 == ++roundTripFailures) {
            Logger.logInfo(TAG, "******接听方全程回值超时***拨打方挂断电话*********");
            autoCallEnd();
        }
    }

    /**
     * Ends the call after lost round trips. It shows the disconnected notice, saves the record if
     * connected, tears down media and the session, and sends handler case 10/8 after
     * popDelaySeconds to dismiss.
     */
    public void autoCallEnd() {
        Logger.logInfo(TAG, "*** caller view autoCallEnd:" + "ConsoleCallViewController" + " ***");
        roundTripActive = false;
        ringing = false;
        callerActive = false;

        Message adMessage = handler.obtainMessage();
        adMessage.what = 10;
        adMessage.arg1 = 7;
        handler.sendMessage(adMessage);

        // The heartbeat is cancelled but the field is left set; dismissView cancels it again and
        // clears it.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }

        if (connected) {
            saveCallDuration();

            saveCallRecord(durationText, 0);
        }

        UserSession.getInstance().getBillingHelper().reset();

        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        handler.obtainMessage();
        Message msg = handler.obtainMessage();
        msg.what = 10;
        msg.arg1 = 8;
        // After 3000 ms handler case 8 calls dismissView.
        handler.sendMessageDelayed(msg, popDelaySeconds * 1000L);
    }

    public void updateNetworkStatistics() {
        // The statistics are for this side's stream; the false argument is passed as is.
        networkStatistics = jucore.getSessionInstance()
                .GetNetworkStatistics(streamId, false);
    }

    /**
     * Five buckets by average packet loss, for example 120 → 2 (between 103 and 153) and 210 → 4.
     * The cloud rate is used when the p2p rate is -1.
     */
    public void computeNetworkQuality() {
        // p2p packet loss is -1 when the call goes over the cloud
        if (networkStatistics.p2p_avergagePacketLossRate != -1) {
            if (52 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQuality = 0;
            } else if (103 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQuality = 1;
            } else if (154 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQuality = 2;
            } else if (205 > networkStatistics.p2p_avergagePacketLossRate) {
                networkQuality = 3;
            } else {
                networkQuality = 4;
            }
        } else {
            if (52 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQuality = 0;
            } else if (103 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQuality = 1;
            } else if (154 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQuality = 2;
            } else if (205 > networkStatistics.cloud_avergagePacketLossRate) {
                networkQuality = 3;
            } else {
                networkQuality = 4;
            }
        }
    }

    /**
     * The order matters: statistics are fetched, then bucketed, then possibly forced to 3 by a
     * failed round trip, and finally sent to the quality icon.
     */
    public void refreshNetworkState() {
        updateNetworkStatistics();
        computeNetworkQuality();
        updateRoundTripQuality();
    }

    /**
     * The flag makes repeated calls do nothing until hideCalleeBusy clears it, and it also
     * suppresses the quality text in handler case 12.
     */
    public void showCalleeBusy() {
        if (!calleeBusy) {
            calleeBusy = true;
            tipText.setText(R.string.the_callee_is_on_another_call);
            stateText.setVisibility(View.GONE);
            timeText.setVisibility(View.GONE);
            tipText.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Brings the timer back after the busy notice.
     */
    public void hideCalleeBusy() {
        if (calleeBusy) {
            calleeBusy = false;
            stateText.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);

        }
    }

    /**
     * Only a hold placed by onAudioInterruptStart is undone; a hold the user placed stays on.
     */
    public void onAudioInterruptFinish() {
        Logger.logInfo(TAG, "OnAudioInterruptFinish");
        if (holdByInterrupt) {
            holdByInterrupt = false;
            handleControlClick(R.id.call_hold_imageview);
        }

    }

    /**
     * An interruption before connect hangs up. Once connected, it holds the call through the hold
     * button path unless the call is already on hold.
     */
    public void onAudioInterruptStart() {
        Logger.logInfo(TAG, "OnAudioInterruptStart");
        if (!connected) {
            onCallerEnded();
        } else if (!onHold) {
            holdByInterrupt = true;
            handleControlClick(R.id.call_hold_imageview);
        }

    }

    public void updateRoundTripQuality() {
        // The icon updates only with a verified number and while round trips are active;
        // autoCallEnd and endCallTimeout turn them off.
        if (UserSession.getInstance().hasVerifiedNumber) {
            if (roundTripActive) {
                if (0 < roundTripFailures) {
                    // A failed probe forces bucket 3. Buckets map as 0 or 1 → icon 1, 2 → normal,
                    // 3 or 4 → bad, and anything else → icon 5.
                    networkQuality = 3;
                }
                Message msg = handler.obtainMessage();
                msg.what = 12;
                switch (networkQuality) {
                    case 0:
                    case 1:
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                        break;
                    case 2:
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                        break;
                    case 3:
                    case 4:
                        msg.arg1 = 3;
                        handler.sendMessage(msg);
                        break;
                    default:
                        msg.arg1 = 5;
                        handler.sendMessage(msg);
                        break;

                }

            }
        }
    }

    public void checkRoundTrip() {
        Logger.logInfo(TAG, "CheckRoundTrip");
        // While the busy notice shows, the current duration is sent again to the timer text.
        if (calleeBusy) {
            Message adMessage = handler.obtainMessage();
            adMessage.what = 10;
            adMessage.arg1 = 5;
            adMessage.getData().putString("time", durationText);
            handler.sendMessage(adMessage);
        }
        // A probe reply cancels the failure timer and clears the failure count, so two failures
        // must happen in a row to end the call.
        roundTripChecked = true;
        if (roundTripTimer != null) {
            roundTripTimer.cancel();
            roundTripTimer = null;
        }
        roundTripFailures = 0;

    }

    public void onBeRefusedSilent() {

        // Clearing invitePending makes sendInvites send nothing.
        invitePending = false;
        Logger.logInfo(TAG, "right --------CallActivity -> BeRefuseSilent---------");
    }

    public void onStreamCreated() {
        // The stream id is stored in CallMsgManage's static field before the node id is requested.
        CallMsgManage.self_streamID = streamId;
        callMsgManager.getSelfNodeID();
        if (friend == null && friendKId != 0L) {
            friend = UserSession.getInstance().getOwnFriends()
                    .findByKid(friendKId);
        }

        if (friend == null) {
            Logger.logError(TAG, "OnStreamCreate, friend is null, abort!");
            onCallerEnded();
            return;
        }

        // The first callback sends the invite and AES key. Later callbacks come either after a
        // reconnect or from the auto-answer stream that onStreamJoin creates.
        if (!streamCreated) {
            streamCreated = true;
            Logger.logInfo(TAG, "---------------------" + "createStream Success" + "---------------" + streamId);
            callMsgManager.sendCallSignal(friend.userId,
                    enum_CallInvite.CallInvite_Type_Invite);
            callMsgManager.sendCallSignal(friend.userId,
                    enum_CallInvite.CallInvite_Type_AESKEY);

        } else {
            // 拨打方断线后重连成功后处理的操作
            if (disconnected) {
                // A reconnect during a connected call resubscribes, signals ErConn and restarts
                // recording, which onDisconnect stopped. Before connect, only RErConn is
                // signalled.
                if (connected) {
                    Logger.logInfo(TAG, "***拨打方通话中断线重连成功后调用subscribeStream***");
                    callMsgManager.subscribeStream();
                    callMsgManager.sendCallSignal(friend.userId,
                            enum_CallInvite.CallInvite_Type_ErConn);
                    callMsgManager.startRecording();
                } else {
                    callMsgManager.sendCallSignal(friend.userId,
                            enum_CallInvite.CallInvite_Type_RErConn);

                }

            } else {
                // 接听方-处理操作
                if (autoAnswered) {
                    // Auto-answer connect: the ringing stops (tone too in vibrate mode), the phone
                    // vibrates 200 ms, audio starts, the timer begins, the controls are enabled,
                    // Confirm is sent, and chat is told the call started.
                    if (AudioManager.RINGER_MODE_NORMAL != SoundManager.audioManager
                            .getRingerMode()
                            && AudioManager.RINGER_MODE_SILENT != SoundManager.audioManager
                            .getRingerMode()) {
                        audioHelper.stopPlayback();
                        audioHelper.stopTone();
                    } else {
                        audioHelper.stopPlayback();
                    }

                    Vibrator vibrator = (Vibrator) AppContextHolder.appContext
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(200L);

                    callingAnimation.stop();
                    phoneImage.setBackgroundResource(R.drawable.v_phone1);
                    Logger.logInfo(TAG, "********接听方开启录音和播放*********");
                    callMsgManager.startRecording();
                    callMsgManager.startPlaying();

                    // callStartTime must be set before connected becomes true, because the
                    // heartbeat reads it as soon as connected is seen.
                    callStartTime = new Date();

                    connected = true;
                    // apply the speaker setting after 500 ms
                    speakerTimer = new Timer("closeSpeakerTimer");
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (speakerOn) {
                                audioHelper
                                        .setAudioMode(AudioManager.MODE_NORMAL);
                            } else {
                                audioHelper
                                        .setAudioMode(AudioManager.MODE_IN_CALL);
                            }
                        }
                    };
                    // The speaker setting is applied 500 ms after audio starts, using the current
                    // speakerOn value.
                    speakerTimer.schedule(task, 500L);

                    muteButton.setClickable(true);
                    holdButton.setClickable(true);
                    muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
                    holdButton.setBackgroundResource(R.drawable.icon_hold);

                    stateText.setVisibility(View.GONE);
                    timeText.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.GONE);

                    // Confirm tells the friend this side has connected.
                    callMsgManager.sendCallSignal(friend.userId,
                            enum_CallInvite.CallInvite_Type_Confirm);

                    Bundle bundle = new Bundle();
                    bundle.putInt("groupType", 0);
                    bundle.putString("groupId", friend.userId + "");
                    bundle.putBoolean("from", false);
                    // durationSeconds is still the value from before connect here, 0 on a first
                    // call.
                    bundle.putLong("loop", durationSeconds);
                    bundle.putString("fromPhoneActivity", "fromPhoneActivity");
                    BroadcastSender.sendBroadcastWithBundle(
                            BroadcastSender.ACTION_CHAT_START_CALLING,
                            CallActivity.this, bundle);
                }
            }

        }
    }

    public void onStreamJoin() {
        Logger.logInfo(TAG, "OnStreamJoin" + "呼叫方加入被呼叫方Stream的回调，然后打开对方的Stream和自己的Stream");
        // With auto-answer pending, joining only leads to creating this side's stream;
        // onStreamCreated then connects.
        if (autoAnswerPending) {
            autoAnswerPending = false;
            createStreamNow();
        } else {
            if (AudioManager.RINGER_MODE_NORMAL != SoundManager.audioManager
                    .getRingerMode()
                    && AudioManager.RINGER_MODE_SILENT != SoundManager.audioManager
                    .getRingerMode()) {
                audioHelper.stopPlayback();
                audioHelper.stopTone();
            } else {
                audioHelper.stopPlayback();
            }

            Logger.logInfo(TAG, "********拨打方开启录音和播放*********");
            callMsgManager.startRecording();
            callMsgManager.startPlaying();

            // Without the static context the method returns after recording and playback have
            // started but before connected is set.
            Context context = AppContextHolder.appContext;
            if (context == null) {
                return;
            }
            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(300L);

            callingAnimation.stop();
            phoneImage.setBackgroundResource(R.drawable.v_phone1);
            // The start time is set before connected, for the same reason as in the auto-answer
            // branch.
            callStartTime = new Date();

            connected = true;
            // apply the speaker setting after 500 ms
            speakerTimer = new Timer("closeSpeakerTimer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (speakerOn) {
                        audioHelper.setAudioMode(AudioManager.MODE_NORMAL);
                    } else {
                        audioHelper.setAudioMode(AudioManager.MODE_IN_CALL);
                    }
                }
            };
            speakerTimer.schedule(task, 500L);

            muteButton.setClickable(true);
            holdButton.setClickable(true);
            muteButton.setBackgroundResource(R.drawable.icon_mute_gray);
            holdButton.setBackgroundResource(R.drawable.icon_hold);

            stateText.setVisibility(View.GONE);
            timeText.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.GONE);
            // With no friend the chat start broadcast is skipped; the call itself stays connected.
            if (friend == null) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putInt("groupType", 0);
            bundle.putString("groupId", friend.userId + "");
            bundle.putBoolean("from", false);
            bundle.putLong("loop", durationSeconds);
            bundle.putString("fromPhoneActivity", "fromPhoneActivity");
            BroadcastSender.sendBroadcastWithBundle(
                    BroadcastSender.ACTION_CHAT_START_CALLING,
                    CallActivity.this, bundle);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys change the music stream and return true, which keeps the default volume
        // handling from running.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            SoundManager.audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            SoundManager.audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Logger.logInfo(TAG, "******点击过home键*******");
        }

        // Any other key, including HOME after logging, goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Connection lost: shows the notice and ends the call if no reconnect
     * arrives within the disconnect period.
     */
    public void onDisconnect() {
        Logger.logInfo(TAG, "*** caller view Disconnect begin ***");

        // Recording stops while the server link is down; a connected reconnect restarts it in
        // onStreamCreated.
        callMsgManager.stopRecording();
        stateText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        tipText.setVisibility(View.VISIBLE);
        tipText.setText(R.string.cysano_disConnected);

        disconnected = true;

        // A pending timer is replaced so repeated disconnects restart the 20 s countdown.
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }

        disconnectTimer = new Timer("disConnStart");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onDisconnectTimeout();
            }
        };
        // The first run is after 20 s and then every 20 s, until onReconnect cancels the timer or
        // dismissView does.
        disconnectTimer.schedule(task, disconnectPeriod * 1000L,
                disconnectPeriod * 1000L);
    }

    /**
     * 通话超时,断开连接
     */
    public void onDisconnectTimeout() {
        // Same teardown as a hang-up, without end signals, since the server link is down.
        callMsgManager.stopPlaying();
        callMsgManager.stopRecording();
        callMsgManager.leaveSession();
        callMsgManager.setDelegateToNil();
        sessionState.getBillingHelper().reset();

        callerActive = false;
        audioHelper.stopPlayback();

        audioHelper.stopTone();

        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        // A connected call saves its duration and padded record before the screen is dismissed.
        if (connected) {
            saveCallDuration();
            if (durationText.length() <= 5) {
                durationText = "00:" + durationText;
            }
            saveCallRecord(durationText, 0);
        }

        dismissView();
    }

    public void onReconnect() {

        // The visible text goes back to the timer when connected or the state text before connect,
        // unless the busy notice is showing.
        if (!calleeBusy) {
            if (connected) {
                stateText.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                tipText.setVisibility(View.GONE);
            } else {
                stateText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
            }
        }

        // Reconnecting within 20 s cancels the timeout that would end the call.
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
        // Only a call with a stream reconnects. The callee side reconnects directly, while the
        // caller stops recording, reconnects and asks again for the same session. That leads back
        // through the create-session and create-stream broadcasts to the reconnect branch of
        // onStreamCreated.
        if (streamCreated) {
            if (autoAnswered) {
                callMsgManager.calleeReConnectToServer();
            } else {
                callMsgManager.stopRecording();
                callMsgManager.callerReConnectToServer();
                callMsgManager.sessionCreate(sessionId);
            }
        }
    }

}
