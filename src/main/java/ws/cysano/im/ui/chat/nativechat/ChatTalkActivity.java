/*
 * Records a voice message in a full-screen overlay and sends it to a chat group through the
 * walkie-talkie engine. onCreate registers a broadcast receiver, binds views, creates an upload
 * task, starts recording, and starts a 200 ms timer. The timer redraws a volume mask over the
 * microphone picture. Every stop path (a tap, the back key, an incoming call, an unreachable
 * network, or onStop) goes through requestStop, and the stopRequested flag lets recording stop
 * only once. A recording longer than 1000 ms stores its duration and returns "success". A shorter
 * one deletes its pending message row, submits the task and returns "fail". appSession.isWifiOnly
 * is true from onCreate until onStop.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import user.profile.UserProfile;
import app.download.UploadTask;
import app.download.MessageSender;
import app.walkietalkie.WalkieTalkieManager;
import app.walkietalkie.WalkieTalkieRequest;
import app.chat.message.click.UploadTaskDispatcher;
import app.chat.progress.FileProgressHandler;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * talk activity
 */
public class ChatTalkActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "ChatTalkActivity";
    /**
     * The only message volumeHandler acts on; the timer sends it.
     */
    private static final int UPDATE_VOLUME = 1;
    public ISessionInstance sessionInstance;
    public WalkieTalkieInstance walkieTalkie;
    public UploadTaskDispatcher talkManager = new UploadTaskDispatcher();
    public UploadTask talkRecord;
    public TextView timeText;
    public int[] sendButtonLocation;
    public ChatGroupMessage chatGroupMessage;
    public BroadcastReceiver stateReceiver;
    /**
     * Milliseconds from talkStart until stopRecording ran.
     */
    public int talkDuration;
    /** when the recording started (uptime ms) */
    public long talkStart;
    /**
     * Value returned by WTStopRecord; it is passed to MessageSender and stored on talkRecord.
     */
    public int recordResultCode;
    public Bitmap baseBitmap;
    public ImageView volumeImage;
    public RelativeLayout backgroundLayout;
    public RelativeLayout talkLayout;
    public ChatGroup chatGroup;
    public FileProgressHandler talkOverlay;
    public Timer volumeTimer;
    public UserSession appSession;
    public UserProfile userSettings;
    public boolean autoPlay = true;
    public long streamId;
    /**
     * Set by the first requestStop; later calls return at once.
     */
    public boolean stopRequested = false;

    /**
     * Runs on the thread that created the activity, so the ImageView is updated there and not on
     * the timer's thread.
     */
    public Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_VOLUME:
                    int volumeLevel = getVolumeLevel();
                    Bitmap bitmap = applyVolumeMask(baseBitmap, volumeLevel);
                    volumeImage.setImageBitmap(bitmap);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns a new bitmap of the same size; rows from the top down to the level line copy the
     * source alpha in white, and the rest stay as createBitmap made them. For example, height 100
     * at level 5 gives 0.55, bar 55, and 45 white rows. Level 10 gives 1.1, clamped to 1.0, and no
     * white rows; level 0 or less paints every row.
     */
    public static Bitmap applyVolumeMask(Bitmap bitmap, int volumeLevel) {
        int height = bitmap.getHeight();
        // each volume step covers 11% of the picture's height
        double volumeNormalized = (double) volumeLevel * 0.11;
        if (volumeNormalized < 0.0) {
            volumeNormalized = 0.0;
        }
        if (volumeNormalized > 1.0) {
            volumeNormalized = 1.0;
        }

        double bar = (double) height * volumeNormalized;
        // A fresh bitmap with the source's config, so the source is never changed.
        Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        int heightInt = height - (int) bar;
        int widthInt = bitmap.getWidth();
        Log.i(TAG, "volumePercentage = " + volumeNormalized + " height = " + heightInt + " width = " + widthInt);
        // paint the part above the volume level white, keeping the source alpha
        int color = 255;
        for (int i = 0; i < heightInt; i++) {
            for (int j = 0; j < widthInt; j++) {
                int alpha = Color.alpha(bitmap.getPixel(j, i));
                mask.setPixel(j, i, Color.argb(alpha, color, color, color));
            }
        }
        return mask;
    }

    public final void registerStateReceiver() {
        // One receiver serves both actions, and both lead to requestStop. It is unregistered once
        // in onDestroy.
        stateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN.equals(intent.getAction())) {
                    requestStop();
                } else if (BroadcastSender.ACTION_CONNECT_STATE_NOREACH.equals(intent.getAction())) {
                    requestStop();
                }
            }

        };
        IntentFilter intentFilter = new IntentFilter(BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN);
        IntentFilter networkIntentFilter = new IntentFilter(BroadcastSender.ACTION_CONNECT_STATE_NOREACH);
        registerReceiver(stateReceiver, intentFilter);
        registerReceiver(stateReceiver, networkIntentFilter);
    }

    /**
     * Drops the shared singleton's links to this activity and its time view.
     */
    public final void releaseTalkOverlay() {
        talkOverlay.setTitleView(null);
        talkOverlay.setTalkActivity(null);
    }

    /**
     * Stops the engine, then measures the duration. For example, 800 ms finishes as a failure and
     * 1500 ms as a success; exactly 1000 ms is a failure.
     */
    public void stopRecording() {
        recordResultCode = walkieTalkie.WTStopRecord();
        talkDuration = (int) (SystemClock.uptimeMillis() - talkStart);
        if (talkRecord != null) {
            // the bytes recorded are the upload's final length (UploadManager.setContentLength)
            MessageSender.postFirstWithBundle(talkRecord.taskId, recordResultCode);
            talkRecord.duration = talkDuration;
            talkRecord.resultCode = recordResultCode;
        }
        if (talkDuration > 1000) {
            finishAsSuccess();
        } else {
            finishAsFailure();
        }
    }

    public void requestStop() {
        if (stopRequested) {
            return;
        }
        stopRequested = true;
        stopRecording();
    }

    /**
     * Removes the database row of the message this recording created.
     */
    public final void cancelPendingSend() {
        ChatGroupMessageTableOperation.deleteMessageById(chatGroupMessage.id, this);
    }

    /**
     * A stream id of 0 or less means no stream yet, so the level stays 0, which paints the whole
     * mask white.
     */
    public final int getVolumeLevel() {
        streamId = walkieTalkie.WTStreamId;
        int volumeLevel = 0;
        if (streamId > 0) {
            volumeLevel = sessionInstance.GetVoiceVolume(streamId);
            Log.i(TAG, "volumeLevel = " + volumeLevel);
        }
        return volumeLevel;
    }

    /**
     * Order matters: userSettings and the engine must be set before startSendTask, talkStart is
     * taken after recording starts, and the timer starts last. The extras must hold
     * "chatGroupMessage" and "chatGroup".
     */
    public final void initData() {
        appSession = UserSession.getOrCreate(this);
        userSettings = appSession.getSettingsStore();

        walkieTalkie = Jucore.getInstance().getWalkieTalkie();
        sessionInstance = Jucore.getInstance().getSessionInstance();
        Bundle bundle = getIntent().getExtras();
        chatGroupMessage = (ChatGroupMessage) bundle.getSerializable("chatGroupMessage");
        chatGroup = (ChatGroup) bundle.getSerializable("chatGroup");
        sendButtonLocation = bundle.getIntArray("sendButtonLocation");
        startSendTask();
        talkStart = SystemClock.uptimeMillis();
        startVolumeTimer();
    }

    /**
     * Hands timeText and this activity to the shared FileProgressHandler; it needs initViews to
     * have run first.
     */
    public final void initTalkOverlay() {
        talkOverlay = FileProgressHandler.getInstance();
        talkOverlay.setTitleView(timeText);
        talkOverlay.setTalkActivity(this);
    }

    /**
     * Taps on the background or on the talk area both stop recording through onClick.
     */
    public final void initViews() {
        timeText = (TextView) findViewById(R.id.talk_time);
        timeText.setText(R.string.chat_talk_voice_prepareing);
        volumeImage = (ImageView) findViewById(R.id.chat_talk_volume_imageview);
        baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_bottom_microphone);
        backgroundLayout = (RelativeLayout) findViewById(R.id.chat_talk_background);
        backgroundLayout.setOnClickListener(this);
        talkLayout = (RelativeLayout) findViewById(R.id.chat_talk_relativelayout);
        talkLayout.setOnClickListener(this);
    }

    /**
     * start send task
     */
    public final void startSendTask() {
        // The upload task is kept in talkRecord so stopRecording can fill in its duration and
        // result code.
        talkRecord = talkManager.addGroupUploadTask(chatGroup, chatGroupMessage, (int) userSettings.publicUserId);
        WalkieTalkieRequest request = new WalkieTalkieRequest(talkRecord, 0, chatGroupMessage.id);
        WalkieTalkieManager.startWalkieTalkie(request);
    }

    public final void startVolumeTimer() {
        volumeTimer = new Timer();
        TimerTask volumeTimerTask = new TimerTask() {

            @Override
            public void run() {
                volumeHandler.sendEmptyMessage(UPDATE_VOLUME);
            }
        };
        // No initial delay, then every 200 ms, which is five volume redraws per second until
        // onStop cancels it.
        volumeTimer.scheduleAtFixedRate(volumeTimerTask, 0, 200);
    }

    /**
     * Reports RESULT_OK even on failure; the caller tells the cases apart by the "result" extra.
     */
    public final void finishAsFailure() {
        cancelPendingSend();
        talkManager.submitTask(talkRecord);
        Intent intent = new Intent();
        intent.putExtra("result", "fail");
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Pressing back stops recording; the event still reaches the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            requestStop();
        }
        return super.dispatchKeyEvent(event);
    }

    public final void finishAsSuccess() {
        recordTalkTime(talkDuration);
        Intent intent = new Intent();
        intent.putExtra("result", "success");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Stores the duration in milliseconds in column "data3" of the message row.
     */
    public final void recordTalkTime(int talkDuration) {
        ChatGroupMessageTableOperation
                .updateLongColumnById(this, chatGroupMessage.id, talkDuration, "data3");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_talk_background:
            case R.id.chat_talk_relativelayout:
                requestStop();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_talk);

        // Order matters: the views exist before initData starts the volume timer that draws into
        // them, and before initTalkOverlay uses timeText.
        registerStateReceiver();
        initViews();
        initData();
        initTalkOverlay();
        appSession.isWifiOnly = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the single receiver registered in registerStateReceiver.
        unregisterReceiver(stateReceiver);
        releaseTalkOverlay();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels the volume timer and ends any recording still running, then
        // resets the Wi-Fi-only flag.
        if (this.volumeTimer != null) {
            volumeTimer.cancel();
        }
        if (stopRequested == false) {
            requestStop();
        }
        appSession.isWifiOnly = false;
    }
}
