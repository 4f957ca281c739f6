/*
 * Runs the in-call screen for a phone-network call, either placing it through
 * PstnCallManager.callOut or answering it through answerCall. onCreate must bind views first, then
 * set up audio routing, the DTMF tone generator and the proximity listener, and only then publish
 * callHandler to PstnCallHandler and read the intent to start the call. Status reports arrive on
 * CallHandler as message 21010, with arg1 choosing the reaction; once the call is established, a
 * one-second timer posts the formatted duration back through the same handler. Most end paths wait
 * two seconds on a Timer thread, then navigate, broadcast ACTION_PRIVATE_CALL_END and finish.
 * onDestroy cancels the timers, releases the tone generator, restores the saved audio state and
 * resets the session flags set at start.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.callhistory.CallHistoryHelper;
import app.phone.number.PhoneNumberParser;
import app.pstn.call.CallLogWriter;
import app.pstn.call.PstnCallHandler;
import app.pstn.call.PstnCallManager;
import app.pstn.call.PstnStreamController;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.call.media.CallPlusManager;
import app.call.media.SoundManager;
import app.call.quality.NetworkQuality;
import app.ui.dialog.MessageDialog;
import app.phone.adapter.DialPadAdapter;
import app.ui.statusbar.StatusBarUtils;
import app.util.AppInstallUtil;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.PremiumDialogs;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.ToastUtils;
import app.util.display.DisplayUtil;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.network.qulity.CMNetworkQulityMonitor;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateCallActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "PrivateCallActivity";
	/**
	 * Set from the "receive" extra in onCreate; it chooses answering over calling out, picks the
	 * hang-up analytics events and decides whether onDestroy records an incoming call.
	 */
	public boolean isIncoming; // incoming or outgoing
	/**
	 * A value of "pushCall" makes navigateAfterCall open MainActivity; a missing extra is
	 * normalized to "none" in onCreate.
	 */
	public String launchState = "none";
	/**
	 * SoundManager singleton whose audio state is saved in initCallComponents and restored in
	 * onDestroy, so every setAudioMode made in between is undone when the screen closes.
	 */
	private SoundManager callManager;
	private ProximitySensorListener proximityListener;
	boolean muted = false;
	boolean speakerOn = false;

	GridView dialpadGrid;
	DialPadAdapter dialpadAdapter;

	TextView muteButton, speakerButton;
	Button keyboardButton, messageButton;
	TextView nameView;
	TextView fromNameView;
	TextView callingStatusView;
	View privateCallLayout;
	View keyboardLayout;
	View dialpadHideBtn;
	View bottomView;

	private MessageDialog limitDialog;

	RelativeLayout blackScreenLayout,callScreenLayout;

	private String localNumber, phoneNumber;
	/**
	 * Keeps duration-text messages apart from the 21010 status messages that share callHandler.
	 */
	private static final int updateMessageCode = 10;

	/**
	 * heartbeatTimer drives the one-second duration updates, popDelayTimer delays closing by 2000
	 * ms, and answerTimer polls until the number is verified.
	 */
	Timer heartbeatTimer, popDelayTimer, answerTimer;
	/**
	 * Whole seconds since callStartTime, refreshed on each heartbeat; it stays 0 if the call never
	 * connects, and navigateAfterCall hands it to the call history.
	 */
	long callDuration;
	Date callStartTime;

	/**
	 * Grows by one key label per dialpad tap and is shown in nameView while the keypad is open.
	 */
	private String dialedDigits = "";
	private String displayName = "";

	private ToneGenerator toneGenerator;
	/**
	 * Guards toneGenerator across creation in initCallComponents, tone playback and release in
	 * onDestroy.
	 */
	private Object toneLock = new Object();
	boolean dtmfToneEnabled;

	/**
	 * Registered in registerHeadsetReceiver for two actions: network-quality signals from the call
	 * layer and wired headset plug events.
	 */
	BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BroadcastSender.ACTION_PRIVATE_CALL_SIGNAL.equals(action)) {
				Logger.logInfo(TAG, "get call signal");
				// Reads the quality level under the key "NetworkQulity", spelled as it stands, and
				// passes it on to show a poor-network tip.
				int value = intent.getExtras().getInt("NetworkQulity");
				NetworkQuality.showPoorNetworkTip(context, value);
			}

			if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				if (intent.hasExtra("state")) {
					// A state of 0 (unplugged) is only logged; a state of 1 (plugged) switches the
					// audio mode to 2.
					if (intent.getIntExtra("state", 0) == 0) {
						Log.i(TAG, "cSoundManager state" + " wired headset off");
					} else if (intent.getIntExtra("state", 0) == 1) {
						Log.i(TAG, "cSoundManager state" + " wired headset on");
						callManager.setAudioMode(2);
					}
				}
			}
		}
	};

	/**
	 * Built during field initialization, so it binds to the looper of the thread that creates the
	 * activity, which is the main thread.
	 */
	private Handler callHandler = new CallHandler(this);

	/**
	 * Holds the activity only through a SoftReference, so the handler does not keep it alive; a
	 * message that arrives after the activity has been collected is dropped.
	 */
	public static class CallHandler extends Handler {
		private SoftReference<PrivateCallActivity> activityRef;

		public CallHandler(PrivateCallActivity activity) {
			activityRef = new SoftReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrivateCallActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// call status reported by the PSTN layer
			if (msg.what == 21010) {
				Logger.logInfo(TAG, "message received, value - "+ msg.arg1);
				// arg1 picks the reaction: 2 established, 3 ended, 5 toast and exit, 6 failed, 7
				// limit dialog, 8 immediate teardown. Any other value is ignored.
				switch (msg.arg1) {
				case 2:
					activity.handlePstnCallEstablished();
					break;
				case 3:
					activity.handlePstnCallEnd();
					break;
				case 5:
					activity.showInfestAndExit();
					break;
				case 6:
					activity.handlePstnCallFailed();
					break;
				case 7:
					activity.showCallLimitDialog();
					break;
				case 8:
					// Unlike the other end paths, this case ends the call, writes the log,
					// navigates and finishes at once, with no two-second delay.
					new PstnCallManager().endCall(true, true);
					new CallLogWriter().updateCallLog();
					activity.navigateAfterCall();
					BroadcastSender.sendBroadcast(BroadcastSender.ACTION_PRIVATE_CALL_END, activity);
					activity.finish();
					break;
				}
			}

			// Posted from the heartbeat thread by sendDurationMessage; the text is set here, on
			// the handler's thread.
			if (msg.what == updateMessageCode) {
				Bundle data = msg.getData();
				String time = data.getString("time");
				activity.callingStatusView.setText(time);

			}
		}
	}

	/**
	 * Shows a toast, then two seconds later navigates, broadcasts the end of the call and
	 * finishes. The task runs on the Timer's own thread, not the main thread.
	 */
	private void showInfestAndExit() {
		ToastUtils.showToastResId(this, R.string.private_toast_call_infest);
		popDelayTimer = new Timer("popDelayTimeer");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Cancelling inside the task ends the timer thread after this single run.
				popDelayTimer.cancel();
				navigateAfterCall();
				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_PRIVATE_CALL_END, PrivateCallActivity.this);
				finish();
			}
		};
		popDelayTimer.schedule(task, 2000);
	}

	/**
	 * Stops the heartbeat first, so a late tick cannot overwrite the "call ended" text during the
	 * two-second wait before the screen closes.
	 */
	private void handlePstnCallEnd() {
		Logger.logInfo(TAG, "***pstn call end***");
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		callingStatusView.setText(R.string.private_call_end);
		popDelayTimer = new Timer("popDelayTimeer");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				popDelayTimer.cancel();
				clearCallState();
				navigateAfterCall();
				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_PRIVATE_CALL_END, PrivateCallActivity.this);
				finish();
			}
		};
		popDelayTimer.schedule(task, 2000);

	}

	/**
	 * Starts the duration clock and enables mute, which bindViews leaves disabled until this
	 * point. The heartbeat has a 0 ms delay and a 1000 ms period, so the first tick shows 0
	 * seconds right away.
	 */
	private void handlePstnCallEstablished() {
		Logger.logInfo(TAG, "***pstn call established***");

		callStartTime = new Date();
		muteButton.setCompoundDrawables(null, DisplayUtil.getScaledDrawable(this, R.drawable.call_mute_selector), null, null);
		muteButton.setEnabled(true);
		heartbeatTimer = new Timer("pstnHeartbeatTimer");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				sendDurationMessage();
			}
		};
		heartbeatTimer.schedule(task, 0, 1000);

	}

	private void handlePstnCallFailed() {
		callingStatusView.setText(R.string.private_call_failed);
		popDelayTimer = new Timer("popDelayTimeer");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				popDelayTimer.cancel();
				navigateAfterCall();
				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_PRIVATE_CALL_END, PrivateCallActivity.this);
				finish();
			}
		};
		popDelayTimer.schedule(task, 2000);
		DtAnalytics.trackEventNoLabel("category_tel", "pstn_call_fail");
	}

	/**
	 * Runs on the heartbeat thread and uses integer division to get whole seconds: a start at t ms
	 * and a now of t+65900 ms gives 65900/1000 = 65, which is formatted and posted as message 10.
	 */
	private void sendDurationMessage() {
		Message message = callHandler.obtainMessage();
		message.what = updateMessageCode;
		Date now = new Date();
		callDuration = (now.getTime() - callStartTime.getTime()) / 1000;
		String time = CallPlusManager.formatDuration(callDuration);

		Bundle bundle = new Bundle();
		bundle.putString("time", time);
		message.setData(bundle);
		callHandler.sendMessage(message);
	}

	/**
	 * Needs bindViews to have run first, because it uses dialpadGrid and dialpadContainer. It sets
	 * session flags that onDestroy resets, and it saves the audio state before changing the audio
	 * mode.
	 */
	private void initCallComponents() {
		UserSession userSession = UserSession.getInstance() ;

		userSession.isWifiOnly = true ;
		UserSession.getInstance().firstRun = true;

		CallLogWriter.skipNextUpdate = false;
		proximityListener = new ProximitySensorListener();
		CMNetworkQulityMonitor.startAlarm(PrivateCallActivity.this);
		callManager = SoundManager.getInstance();
		callManager.saveAudioState();
		// A Bluetooth headset gets mode 9; otherwise both branches of the wired-headset check set
		// mode 2.
		if (SoundManager.isBluetoothHeadsetConnected()) {
			callManager.setAudioMode(9);
		} else {
			if (callManager.isHeadsetPlugged()) {
				callManager.setAudioMode(2);
			} else {
				callManager.setAudioMode(2);
			}
		}
		dialpadAdapter = new DialPadAdapter(this, 12);
		dialpadGrid.setAdapter(dialpadAdapter);
		dialpadGrid.setOnItemClickListener(this);
		// Reads the system "tone when dialing" setting, treating a missing value as 1 (on); when
		// it is off, playDtmfTone returns early.
		dtmfToneEnabled = 1 ==  Settings.System.getInt(getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) ;
		synchronized (toneLock) {
			if (toneGenerator == null) {
				// ToneGenerator construction can throw RuntimeException; leaving the field null
				// makes playDtmfTone log and skip the tone.
				try {
					toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
				} catch (RuntimeException e) {
					Logger.logError(TAG, "Exception caught while creating local"+ " tone generator: " + e);
					toneGenerator = null;
				}
			}
		}

		// Shifts the keypad container left by the adapter's key offset; the cast requires the
		// container's parent to be a FrameLayout.
		FrameLayout.LayoutParams pams = (FrameLayout.LayoutParams) dialpadContainer.getLayoutParams();
		pams.leftMargin = dialpadAdapter.getKeyOffset();
		dialpadContainer.setLayoutParams(pams);

	}

	/**
	 * Besides registering the receiver, this publishes callHandler in the static
	 * PstnCallHandler.handler field, which is how status messages reach this screen; onDestroy
	 * unregisters the receiver.
	 */
	private void registerHeadsetReceiver() {
		PstnCallHandler.handler = callHandler;
		IntentFilter filter = new IntentFilter(BroadcastSender.ACTION_PRIVATE_CALL_SIGNAL);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetReceiver, filter);
	}

	/**
	 * Looks up the views and wires their click listeners. The call screen is padded by the
	 * status-bar height because onCreate makes the status bar transparent.
	 */
	private void bindViews() {
		blackScreenLayout = (RelativeLayout) findViewById(R.id.black_screen);
		callScreenLayout = (RelativeLayout) findViewById(R.id.call_screen);

		privateCallLayout = findViewById(R.id.private_call_relativelayout);

		muteButton = (TextView) findViewById(R.id.btn_mute);
		muteButton.setOnClickListener(this);
		muteButton.setEnabled(false);

		speakerButton = (TextView) findViewById(R.id.btn_speaker);
		speakerButton.setOnClickListener(this);

		keyboardButton = (Button) findViewById(R.id.btn_keyborad);

		messageButton = (Button) findViewById(R.id.btn_message);
		messageButton.setOnClickListener(this);

		dialpadContainer = findViewById(R.id.dialpad_hide_btn);
		callingStatusView = (TextView) findViewById(R.id.tv_calling);
		nameView = (TextView) findViewById(R.id.tv_name);
		bottomView = findViewById(R.id.bottom_view);

		keyboardLayout = findViewById(R.id.private_call_keyboard_relativelayout);

		dialpadHideBtn = findViewById(R.id.dialpad_hide_btn);
		dialpadHideBtn.setOnClickListener(this);

		dialpadGrid = (GridView) findViewById(R.id.dialpad_keyboard);
		fromNameView = (TextView) findViewById(R.id.tv_from_name);

		callScreenLayout.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
	}

	View dialpadContainer;

	/**
	 * Maps grid positions to DTMF tones: 0-8 give digits 1-9, 9 gives star, 10 gives 0 and 11
	 * gives pound. Any other value falls through to TONE_DTMF_1.
	 */
	private final int getTone(int keyCode) {
		switch (keyCode) {
		default:
		case 0:
			return ToneGenerator.TONE_DTMF_1;
		case 1:
			return ToneGenerator.TONE_DTMF_2;
		case 2:
			return ToneGenerator.TONE_DTMF_3;
		case 3:
			return ToneGenerator.TONE_DTMF_4;
		case 4:
			return ToneGenerator.TONE_DTMF_5;
		case 5:
			return ToneGenerator.TONE_DTMF_6;
		case 6:
			return ToneGenerator.TONE_DTMF_7;
		case 7:
			return ToneGenerator.TONE_DTMF_8;
		case 8:
			return ToneGenerator.TONE_DTMF_9;
		case 9:
			return ToneGenerator.TONE_DTMF_S;
		case 10:
			return ToneGenerator.TONE_DTMF_0;
		case 11:
			return ToneGenerator.TONE_DTMF_P;
		}
	}

	/**
	 * Plays nothing when dialing tones are disabled, when the ringer is in silent or vibrate mode,
	 * or when the generator could not be created; otherwise it plays the tone for 150 ms.
	 */
	private void playDtmfTone(int toneType) {

		if (!dtmfToneEnabled) {
			return;
		}

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int ringerMode = audioManager.getRingerMode();
		if ((ringerMode == AudioManager.RINGER_MODE_SILENT) || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
			return;
		}

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), 0);

		synchronized (toneLock) {
			if (toneGenerator == null) {
				Logger.logDebug(TAG, "playTone: mToneGenerator == null, tone: "+ toneType);
				return;
			}

			int tone = toneType;

			toneGenerator.startTone(tone, 150);
		}
	}

	private void playDtmfForKey(int index) {
		int toneType = getTone(index);
		playDtmfTone(toneType);
	}

	/**
	 * The null check allows only one limit dialog at a time, and none once the activity is
	 * finishing. Tapping the contact button clears the field, so a later status 7 can show the
	 * dialog again; that tap opens feedback with issue id 16.
	 */
	private void showCallLimitDialog() {

		if (limitDialog == null && !isFinishing()) {
			limitDialog = new MessageDialog(this);
			limitDialog.setCanceledOnTouchOutside(false);
			limitDialog.setTitle(R.string.info);
			limitDialog.setMessage(R.string.call_extent_max);
			limitDialog.setSingleButton((R.string.key_contact_us), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					limitDialog.dismiss();
					limitDialog = null;
					Intent intent = new Intent(PrivateCallActivity.this, FeedbackActivity.class);
					intent.putExtra("feedback_issue_id", 16);
					startActivity(intent);
				}
			});
			limitDialog.show();
			DtAnalytics.trackEventNoLabel("category_others", "unlimited_window_show");
		}
	}

	/**
	 * Back sends the task to the background instead of finishing, so the call and this screen stay
	 * alive.
	 */
	@Override
	public void onBackPressed() {

		moveTaskToBack(true);
	}

	@Override
	public void onClick(View v) {
		// A rapid second tap is dropped before any action runs.
		if (ClickDebounce.isFastDoubleClick()) {

			return;
		}
		switch (v.getId()) {
		case R.id.btn_hangup:
			PstnCallManager pstnCallManager = new PstnCallManager();
			pstnCallManager.endCall(true, true);
			CallLogWriter callLogWriter = new CallLogWriter();
			callLogWriter.updateCallLog();
			// Set after updateCallLog; initCallComponents resets this to false when the next call
			// screen starts.
			CallLogWriter.skipNextUpdate = true;
			clearCallState();
			navigateAfterCall();
			BroadcastSender.sendBroadcast(BroadcastSender.ACTION_PRIVATE_CALL_END, PrivateCallActivity.this);
			if (isIncoming) {
				DtAnalytics.trackEventNoLabel("call", "call_pstn_callee_talking_endCall");
				DtAnalytics.trackEventNoLabel("category_tel", "pstn_call_hang_up");
			} else {
				DtAnalytics.trackEventNoLabel("call", "call_pstn_caller_talking_endCall");
				DtAnalytics.trackEventNoLabel("category_tel", "call_pstn_tel_hang_up_events");
			}
			finish();

			break;
		case R.id.btn_keyborad:
			// The keypad view shows the digits typed so far in place of the contact name; the hide
			// button below restores displayName.
			dialpadContainer.setVisibility(View.VISIBLE);
			privateCallLayout.setVisibility(View.GONE);
			keyboardLayout.setVisibility(View.VISIBLE);
			if (dialedDigits.length() > 0) {
				nameView.setText(dialedDigits);
			} else {
				nameView.setText("");
			}
			DtAnalytics.trackEventNoLabel("category_tel", "call_pstn_tel_onthephone_keypad");
			break;
		case R.id.btn_speaker:
			// speaker can't be toggled while a headset is in use
			if (SoundManager.isBluetoothHeadsetConnected() || this.callManager.isHeadsetPlugged()) {
				return;
			}
			// Turning the speaker on sets MODE_NORMAL; turning it off goes back to the in-call
			// mode chosen by headset type.
			speakerOn = !speakerOn;
			if (speakerOn) {
				speakerButton.setCompoundDrawables(null, DisplayUtil.getScaledDrawable(this, R.drawable.call_speaker_dis_pic), null, null);

				callManager.setAudioMode(AudioManager.MODE_NORMAL);
			} else {
				speakerButton.setCompoundDrawables(null, DisplayUtil.getScaledDrawable(this, R.drawable.call_speaker_selector), null, null);
				if (SoundManager.isBluetoothHeadsetConnected()) {
					callManager.setAudioMode(9);
				} else {
					callManager.setAudioMode(2);
				}
			}
			DtAnalytics.trackEventNoLabel("category_tel", "pstn_speaker_mode");
			break;
		case R.id.btn_mute:
			muted = !muted;
			if (muted) {
				muteButton.setCompoundDrawables(null, DisplayUtil.getScaledDrawable(this, R.drawable.call_mute_dis_pic), null, null);
			} else {
				muteButton.setCompoundDrawables(null, DisplayUtil.getScaledDrawable(this, R.drawable.call_mute_selector), null, null);
			}
			// The new mute state is passed straight to setRemoteStreamPaused.
			PstnStreamController streamController = new PstnStreamController();
			streamController.setRemoteStreamPaused(muted);
			DtAnalytics.trackEventNoLabel("category_tel", "pstn_phone_video_sound_mute");
			break;
		case R.id.btn_message:
			Intent intent = new Intent(this, ChatListViewActivity.class);
			intent.putExtra("groupType", 10);
			intent.putExtra("groupId", getIntent().getStringExtra("phoneNumber"));
			// Long.parseLong throws NumberFormatException if localNumber is null or not numeric.
			intent.putExtra("myBriveTo", Long.parseLong(localNumber));
			intent.putExtra("from", false);
			intent.putExtra("fromPhoneActivity", "fromBriveToActivity");
			startActivity(intent);
			DtAnalytics.trackEventNoLabel("category_tel", "call_pstn_tel_onthephone_message");
			break;
		case R.id.dialpad_hide_btn:
			privateCallLayout.setVisibility(View.VISIBLE);
			keyboardLayout.setVisibility(View.GONE);
			nameView.setText(displayName);
			dialpadContainer.setVisibility(View.INVISIBLE);
			break;
		}
	}

	
	/**
	 * The order matters: the layout must exist before bindViews, the views before
	 * initCallComponents, and the handler must be published before callOut or answerCall can
	 * report status. Integer.parseInt on the country-code extras throws if either one is missing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtils.setTransparentStatusBar(this,false);
		setContentView(R.layout.view_private_call);
		bindViews();

		initCallComponents();

		registerHeadsetReceiver();

		launchState = getIntent().getStringExtra("launchState");
		if (launchState == null) {
			launchState = "none";
		}
		isIncoming = getIntent().getBooleanExtra("receive", false);
		String targetCountryCode = getIntent().getStringExtra("targetCountryCode");
		phoneNumber = getIntent().getStringExtra("phoneNumber");
		localNumber = getIntent().getStringExtra("localNumber");
		String myNumberCountryCode = getIntent().getStringExtra("localCountryCode");

		displayName = TelviVexUtil.getContactNameByNumber(this, phoneNumber);
		if (displayName == null) {
			displayName = TelviVexUtil.formatPhoneNumber(phoneNumber, Integer.parseInt(targetCountryCode));
		}
		nameView.setText(displayName);
		String currentUserId = String.valueOf(UserSession.getInstance().getCurrentUserId());
		if (!isIncoming) {
			fromNameView.setText(getResources().getString(R.string.notification_from) + ": " + TelviVexUtil.formatPhoneNumber(localNumber, Integer.parseInt(myNumberCountryCode)));
			PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(currentUserId,localNumber);

			// An unavailable number stops setup with the "failed" text; returning here leaves the
			// billing inCall flag unset.
			if (TelviVexUtil.checkPhoneUnavailable(this, phoneBean)) {
				callingStatusView.setText(R.string.private_call_failed);
				return;
			}

			callingStatusView.setText(R.string.private_text_calling);

			// Checks remaining minutes: a bean with usedMessages >= 0 and 7 or fewer minutes left
			// shows the subscription prompt, and if that returns true no call is placed. For
			// example, remainingMinutes 5 triggers the check, while 8 skips it.
			if (phoneBean != null && 0 <= phoneBean.usedMessages && phoneBean.remainingMinutes <= 7) {
				if (PremiumDialogs.checkSubscriptionAndPrompt(this)) {
					return;
				}
			}
			// Any earlier history with this number has its missed calls marked read before
			// dialing.
			int callCount = PrivateHistoryTableOperation.getCallCountWithFriend(currentUserId,phoneNumber);
			if (callCount > 0) {
				PrivateHistoryTableOperation.markMissedCallsRead(currentUserId,phoneNumber);
			}

			String emergency = "PN1";
			// The last callOut argument is "DN1" when the client build type is 1, and "PN1"
			// otherwise.
			if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
				emergency = "DN1";
			}
			PstnCallManager pstnCallManager = new PstnCallManager();
			pstnCallManager.callOut(phoneNumber,targetCountryCode,localNumber,myNumberCountryCode,emergency);
			callManager.playInCallTone(PrivateCallActivity.this, R.raw.phone_calling_tone);
			DtAnalytics.trackEventNoLabel("call", "call_view");
		} else {
			// do answer
			fromNameView.setText(getResources().getString(R.string.notification_to) + ": " + TelviVexUtil.formatPhoneNumber(localNumber, Integer.parseInt(myNumberCountryCode)));
			int callCount = PrivateHistoryTableOperation.getCallCountWithFriend(currentUserId, phoneNumber);
			if (callCount > 0) {
				PrivateHistoryTableOperation.markMissedCallsRead(currentUserId, phoneNumber);
			}
			callingStatusView.setText(null);
			// Answers at once when the number is already verified; otherwise answerTimer retries.
			if (UserSession.getInstance().hasVerifiedNumber) {
				(new PstnCallManager()).answerCall();
			} else {
				Logger.logInfo(TAG, "answerCall delayed cause not online");
				// Polls every 100 ms, after a first 100 ms delay, until the number is verified;
				// the timer is cancelled once answerCall has been made or in onDestroy.
				answerTimer = new Timer("answerTimer");
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						if (UserSession.getInstance().hasVerifiedNumber) {
							(new PstnCallManager()).answerCall();
							answerTimer.cancel();
						}
					}
				};
				answerTimer.schedule(task, 100, 100);
			}
			DtAnalytics.trackEventNoLabel("call", "incoming_call_talk_view");
		}
		// Reached only when no early return fired; onDestroy clears the flag again.
		UserSession.getInstance().getBillingHelper().inCall = true;
	}

	@Override
	public void onDestroy() {

		// Cleans up whatever onCreate and initCallComponents set up, whichever end path closed the
		// screen.
		super.onDestroy();
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		if (answerTimer != null) {
			answerTimer.cancel();
		}
		synchronized (toneLock) {
			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}
		}
		try {
			// Swallows the IllegalArgumentException that is thrown when the receiver is not
			// registered.
			unregisterReceiver(headsetReceiver);
		} catch (IllegalArgumentException e) {
		}

		callManager.stopPlayback();
		callManager.restoreAudioState();
		PstnCallManager.pendingAction = 99999;
		UserSession.getInstance().getBillingHelper().inCall = false;
		UserSession.getInstance().isWifiOnly = false;
		UserSession.getInstance().firstRun = false;
		// Only answered calls are recorded here, using the remote and local numbers.
		if (isIncoming) {
			PhoneNumberParser parser = new PhoneNumberParser();
			parser.recordIncomingCall(phoneNumber, localNumber, this);
		}
	}

	/**
	 * Plays the tone, extends the shown digits and sends the matching symbol. For example,
	 * position 4 sends "5" with TONE_DTMF_5, and position 9 sends "*". Positions above 11 add
	 * their label to the display but send nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		playDtmfForKey(position);
		dialedDigits = dialedDigits + dialpadAdapter.getItem(position).number;
		nameView.setText(dialedDigits);

		String payload = null;
		if (position <= 8) {
			payload = String.valueOf(position + 1);
		} else if (position == 9) {
			payload = "*";
		} else if (position == 10) {
			payload = "0";
		} else if (position == 11) {
			payload = "#";
		}

		if (payload != null) {
			PstnCallManager pstnCallManager = new PstnCallManager();
			pstnCallManager.sendPayloadRequest(payload);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairing stop here with start in onResume keeps the sensor registered only while the
		// screen is in the foreground.
		proximityListener.stop();
	}

	@Override
	public void onResume() {
		super.onResume();
		proximityListener.start();
	}

	// blanks the call screen while the phone is held close to the face
	private class ProximitySensorListener implements SensorEventListener {
		SensorManager sensorManager;
		Sensor proximitySensor;
		float maxRange;

		ProximitySensorListener() {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		}

		public void start() {
			if (sensorManager == null || proximitySensor != null) {
				return;
			}
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (proximitySensor != null) {
				// The maximum range is kept as the "far" reading; onSensorChanged treats any
				// smaller distance as near.
				maxRange = proximitySensor.getMaximumRange();
				sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
			}
		}

		public void stop() {
			if (sensorManager == null || proximitySensor == null) {
				return;
			}
			sensorManager.unregisterListener(this);
			proximitySensor = null;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float[] dis = event.values;
				if (dis != null && dis.length > 0) {
					// With a maxRange of 5, a reading of 0 shows the black screen and sets the
					// fullscreen flag; a reading of 5 restores the call screen and clears the
					// flag.
					if (dis[0] < maxRange) {
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
						blackScreenLayout.setVisibility(View.VISIBLE);
						callScreenLayout.setVisibility(View.GONE);
					} else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						blackScreenLayout.setVisibility(View.GONE) ;
						callScreenLayout.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// do nothing
		}
	}

	/**
	 * Called both from the main thread (hang-up, status 8) and from popDelayTimer threads. A
	 * "pushCall" launch clears the session and opens MainActivity; otherwise a non-empty
	 * localNumber and callDuration go to CallHistoryHelper.onCallEvent.
	 */
	public void navigateAfterCall() {
		if (this.launchState != null && this.launchState.equals("pushCall")) {
			AppInstallUtil.clearSession(PrivateCallActivity.this);
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
		} else {
			if (!TextUtil.isEmpty(this.localNumber)) {
				CallHistoryHelper.onCallEvent(localNumber, callDuration, this);
			}
		}
	}

	private void clearCallState() {
	}
}
