/*
 * Runs the callee side of an incoming voice call: it shows a password pad, verifies the typed
 * password against a stored key entry, and only then answers by joining the call session. Once the
 * stream is created it starts recording and playback, and a one-second heartbeat timer drives the
 * duration text, the round-trip probes and the network-quality icon. Shared public flags such as
 * callConnected, ringing, callPending, disconnected, onHold and muted tie together the UI handler,
 * several Timer threads and one broadcast receiver that relays session and stream events. onCreate
 * must run initViews before initIncomingCall. Every end path (decline, end button, timeout,
 * reject) finishes through exitCall.
 */
package ws.cysano.im.ui.call;

import android.Manifest;
import android.app.NotificationManager;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.intercept.BroadcastSender;
import app.ui.adapter.KeypadAdapter;
import app.call.media.CallPlusManager;
import app.call.media.SoundManager;
import chat.voice.playback.PlaybackState;
import app.telvivex.db.CallLogDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.callhistory.CallRecord;
import app.crypto.CryptoManager;
import app.config2.AppContextHolder;
import app.crypto2.KeyLookup;
import app.crypto2.KeyManager;
import user.profile.FileRecord;
import app.permission.PermissionManager;
import app.util.AppInstallUtil;
import app.util.FileUtils;
import app.util.HandlerManager;
import app.util.Logger;
import app.util.SoftInputUtil;
import app.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.login_registe.ResizeLayout;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Activity that also serves as the click listener for its own buttons; onClick forwards each view
 * id to onControlClick, which is the single place where answer, decline, hold, mute, speaker,
 * message and end actions are handled.
 */
public class RemoteAnswerCallActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "RemoteAnswerCallActivity";

	/**
	 * Assigned in onCreate before ProximitySensorListener is built, because that constructor reads
	 * the sensor service from it; checkPassword also passes it to PreferenceStore.
	 */
	public Context appContext;

	public CallMsgManage callMsgManager;

	public CallPlusManager callHelper;

	public SoundManager soundManager;

	/**
	 * Main-thread dispatcher for UI updates posted from timer threads, receivers and the Jucore
	 * callback, which gets this handler in onCreate. It is also registered under key 110 with
	 * HandlerManager until exitCall removes it. Case 10 and case 11 carry a sub-code in arg1.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				applyCallState(callState);
				stateTextView.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.GONE);
				throw null;

			// Shows the ended state. Before the call connects, it only silences the ring. Once
			// connected, it also pads the duration, reports the time and saves the call record.
			case 7:
				if (!callConnected) {
					// AudioManager has three ringer modes, so neither normal nor silent means
					// vibrate mode; only then is there a vibration to cancel.
					if ((am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
							&& (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
						soundManager.stopPlayback();
						vibrator.cancel();
					} else {
						soundManager.stopPlayback();
					}
					stateTextView.setVisibility(View.VISIBLE);
					timeTextView.setVisibility(View.GONE);
					tipTextView.setVisibility(View.GONE);

					stateTextView.setText(R.string.Call_Ended);
					lockStatusTextView.setVisibility(View.VISIBLE);
					lockStatusTextView.setText(R.string.Call_Ended);
				} else {
					stateTextView.setVisibility(View.VISIBLE);
					timeTextView.setVisibility(View.GONE);
					tipTextView.setVisibility(View.GONE);

					stateTextView.setText(R.string.Call_Ended);
					lockStatusTextView.setVisibility(View.VISIBLE);
					lockStatusTextView.setText(R.string.Call_Ended);

					// A duration of five characters or fewer, such as 05:12, gets 00: prefixed to
					// become 00:05:12, so the saved record holds hours too; the initial 00:00:00
					// is kept as it is.
					if (durationText.length() <= 5) {
						durationText = "00:" + durationText;
					}
					reportCallTime();
					saveCallRecord(durationText, 0);
				}
				break;

			// Posted by showPasswordInput 100 ms after the system keyboard is requested, so the
			// switch button appears and the digit grid stays hidden while text input is active.
			case 18:
				switchButton.setVisibility(View.VISIBLE);
				dialGridView.setVisibility(View.GONE);
				break;

			case 3:
				BroadcastSender.sendBroadcast(
						BroadcastSender.ACTION_CHAT_END_CALL,
						RemoteAnswerCallActivity.this);
				hideKeyboard(passwordEditText);
				exitCall();
				break;

			// Shows a duration text taken from the message bundle under the key time, and keeps it
			// in durationText for the call record.
			case 4: {
				Bundle observerData = msg.getData();
				durationText = observerData.getString("time");

				stateTextView.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.GONE);
				stateTextView.setText(durationText.toString());

				lockStatusTextView.setVisibility(View.VISIBLE);
				lockStatusTextView.setText(durationText.toString());
				break;
			}

			// Sub-codes in arg1: 5 is the per-second duration from tickCallTimer, 6 is the
			// other-call notice, 7 is the disconnected state posted by autoEndCall, and 9 is the
			// bad-network tip posted by checkRoundTripFailed.
			case 10:
				switch (msg.arg1) {
				case 5: {
					Bundle observerData = msg.getData();
					durationText = observerData.getString("time");
					timeTextView.setText(durationText);
					break;
				}
				case 6:
					stateTextView.setVisibility(View.VISIBLE);
					timeTextView.setVisibility(View.GONE);
					stateTextView.setText(R.string.the_callee_is_on_another_call);
					lockStatusTextView.setVisibility(View.VISIBLE);
					lockStatusTextView.setText(R.string.the_callee_is_on_another_call);
					break;
				case 7:
					// After the call has connected, the message button is disabled once the peer
					// is shown as disconnected.
					if (callConnected && messageImageView.isEnabled()) {
						messageImageView.setEnabled(false);
					}
					stateTextView.setVisibility(View.VISIBLE);
					timeTextView.setVisibility(View.GONE);
					stateTextView.setText(getString(
							R.string.disconnected,
							friend.getName()));
					lockStatusTextView.setVisibility(View.VISIBLE);
					lockStatusTextView.setText(getString(
							R.string.disconnected,
							friend.getName()));
					break;
				case 9:
					// show poor network condition tips
					tipTextView.setText(R.string.bad_network_condition);
					stateTextView.setVisibility(View.GONE);
					timeTextView.setVisibility(View.GONE);
					tipTextView.setVisibility(View.VISIBLE);
					lockStatusTextView.setVisibility(View.GONE);
					break;
				default:
					break;
				}
				break;

			// arg1 comes from sendNetworkQuality: 1 means quality 0 or 1, 2 means quality 2, 3
			// means quality 3 or 4, and 5 means any other value. Each sub-code sets the phone icon
			// and then decides whether a status text or the timer is shown.
			case 11:
				switch (msg.arg1) {
				case 3:
					phoneImageView
							.setBackgroundResource(R.drawable.v_phone_qualitybad);
					if (!onAnotherCall) {
						stateTextView.setVisibility(View.VISIBLE);
						tipTextView.setVisibility(View.GONE);
						timeTextView.setVisibility(View.GONE);
						stateTextView.setText(R.string.poor_network_condition);
						lockStatusTextView.setVisibility(View.VISIBLE);
						lockStatusTextView
								.setText(R.string.poor_network_condition);
					}
					break;
				case 2:
					phoneImageView
							.setBackgroundResource(R.drawable.v_phone_qualitynormal);
					// Even when the icon improves, a pending bad-network or other-call notice
					// keeps its text; only with neither one does the view go back to the running
					// timer.
					if (badNetworkCount > 0) {
						stateTextView
								.setText(R.string.bad_network_condition);
						lockStatusTextView
								.setText(R.string.bad_network_condition);
					} else if (onAnotherCall) {
						stateTextView
								.setText(R.string.the_callee_is_on_another_call);
						lockStatusTextView
								.setText(R.string.the_callee_is_on_another_call);
					} else {

						stateTextView.setVisibility(View.GONE);
						lockStatusTextView.setVisibility(View.GONE);
						tipTextView.setVisibility(View.GONE);
						timeTextView.setVisibility(View.VISIBLE);
					}

					break;
				case 1:
					phoneImageView
							.setBackgroundResource(R.drawable.v_phone1);
					if (badNetworkCount > 0) {
						stateTextView
								.setText(R.string.bad_network_condition);
						lockStatusTextView
								.setText(R.string.bad_network_condition);

					} else if (onAnotherCall) {
						stateTextView
								.setText(R.string.the_callee_is_on_another_call);
						lockStatusTextView
								.setText(R.string.the_callee_is_on_another_call);

					} else {
						stateTextView.setVisibility(View.GONE);
						lockStatusTextView.setVisibility(View.GONE);
						tipTextView.setVisibility(View.GONE);
						timeTextView.setVisibility(View.VISIBLE);
					}
					break;
				// Unknown quality only resets the icon and leaves the text and timer visibility
				// unchanged.
				case 5:
					phoneImageView
							.setBackgroundResource(R.drawable.v_phone1);
					break;
				default:
					break;
				}
				break;

			// Posted by the resize listener in initViews: 111 when the layout height grows and 112
			// when it shrinks, for example while a soft keyboard is showing.
			case 111:

				// hide switch keypad;
				if (switchButton != null)
					switchButton.setVisibility(View.GONE);
				break;

			case 112:
				// showswitch keypad;
				if (switchButton != null)
					switchButton.setVisibility(View.VISIBLE);
				break;

			// A system phone call starting declines the incoming call if it is not yet connected;
			// otherwise it toggles hold on and sets systemCallOnHold, so that case 16 toggles hold
			// off again when the system call ends.
			case 15:
				Logger.logInfo(TAG, "OnSystemCallStart");
				if (!callConnected)
				{
					onControlClick(R.id.boottom_decline_relativelayout, null);
				} else {
					systemCallOnHold = true;
					onControlClick(R.id.call_hold_imageview, null);
				}
				break;

			case 16:
				Logger.logInfo(TAG, "OnSystemCallEnd");
				if (systemCallOnHold)
				{
					onControlClick(R.id.call_hold_imageview, null);
				}
				break;

			default:
				break;
			}
		}
	};

	public CallStateHolder callState;

	public Friend friend;

	/**
	 * These flags record the toggle state used by onControlClick; each press flips the flag, and
	 * the flag chooses the icon and the stream call to make.
	 */
	public boolean isWifiOnly;
	public boolean onHold;
	public boolean muted;
	public boolean speakerOn;

	/**
	 * endButtonTimer re-enables the end button every 2 s, answerTimer polls until the call can be
	 * answered, speakerTimer fires once 500 ms after the stream starts, and heartbeatTimer ticks
	 * tickCallTimer once a second.
	 */
	public Timer endButtonTimer;
	public Timer answerTimer;
	public Timer speakerTimer;
	public Timer heartbeatTimer;
	/**
	 * missedSeconds counts heartbeat ticks while unconnected; callDurationSeconds is worked out
	 * from startTime on each connected tick.
	 */
	public long missedSeconds;
	public long callDurationSeconds;

	public BroadcastReceiver receiver;

	public Date startTime;
	public Date endTime;

	/**
	 * Holds the last duration text shown by handler cases 4 and 10/5; the end paths pad it and
	 * pass it to saveCallRecord as the record status.
	 */
	public String durationText = "00:00:00";
	/**
	 * Created in initIncomingCall with status missed and the id of the latest missed VoIP call for
	 * this caller; the decline and end paths overwrite its status before writing it.
	 */
	public CallRecord callRecord;
	public boolean unreadFlag;

	public ImageView muteImageView;
	public GridView dialGridView;
	public Button switchButton;
	public KeypadAdapter dialpadAdapter;
	public ImageView phoneImageView;
	public AnimationDrawable animationDrawable;

	public RelativeLayout controlPanelLayout;
	public RelativeLayout dialLayout;
	public RelativeLayout receivePhoneLayout;
	public RelativeLayout topInclude;
	public EditText passwordEditText;
	public TextView nameTextView;
	public TextView idTextView;
	public TextView stateTextView;
	public TextView timeTextView;
	public TextView lockNameTextView;
	public TextView lockStatusTextView;
	public TextView tipTextView;
	/**
	 * Parsed from the intent extra kexinId; it is the key for friend lookups, the contact ringtone
	 * and the call record.
	 */
	public long kexinId;
	public UserSession appState;
	public ImageView speakerImageView;
	public ImageView holdImageView;
	public ImageView messageImageView;
	public ImageView unreadMessageImageView;
	public RelativeLayout declineLayout;
	public RelativeLayout answerLayout;
	public RelativeLayout endCallButton;
	public RelativeLayout controlPanelL;
	public RelativeLayout controlPanelP;
	public AudioManager am = null;
	public Vibrator vibrator = null;
	public long streamId;
	/**
	 * callConnected turns true only in onStreamCreated. ringing and callPending start true in
	 * initViews and are cleared on answer, decline, timeout or a lost session join. disconnected
	 * is set by onCallDisconnect.
	 */
	public boolean callConnected;
	public boolean disconnected;
	public boolean autoReconnect;
	public boolean ringing;
	public boolean callPending;
	public boolean callEnding;
	/**
	 * Set only by the 31-second ring timeout, so declineIncomingCall keeps the record as missed
	 * instead of marking it Declined.
	 */
	public boolean missedCall;
	public int msgPageNumber = 1;
	public int defaultHeight = 56;
	public float defaultTextSize = 21.2F;
	/**
	 * Delay before cleanCache runs in schedulePopActivity; 3 s becomes 3000 ms.
	 */
	public long popDelaySeconds = 3L;
	/**
	 * Grace period after a server disconnect; if onCallReconnect does not cancel the timer first,
	 * onDisconnectTimeout ends the call.
	 */
	public long disconnectRetrySeconds = 10L;
	public boolean streamSubscribed;
	public boolean roundTripChecked;
	/**
	 * Every 15th connected second (15, 30, 45…) tickCallTimer sends a round-trip signal with a 10
	 * s watchdog.
	 */
	public int roundTripInterval = 15;
	/**
	 * Round-trip probes that went unanswered since the last reply; checkRoundTrip resets it to 0,
	 * and a count of 2 ends the call.
	 */
	public int badNetworkCount;
	public int pingTimeoutSeconds = 10;
	public Timer roundTripTimer;
	public Timer popDelayTimer;
	public boolean onAnotherCall;
	public Timer disconnectTimer;
	public float volumescaleF = 10.0F;
	/**
	 * Network statistics are refreshed on connected seconds divisible by 3, counting second 0.
	 */
	public int updateInterval = 3;
	public boolean systemCallOnHold;
	/**
	 * Cleared while the server link is down and set again on reconnect; answerCall returns early
	 * while it is false.
	 */
	public boolean sessionReady;
	public boolean reconnectEnabled;
	public final int handlerCode = 11;

	/**
	 * Bucket from 0 to 4 set by computeNetworkQuality; sendNetworkQuality forces it to 3 while any
	 * probe is unanswered.
	 */
	public Integer networkQuality;
	public JuNetworkStatistics networkStatistics;

	public ProximitySensorListener proximitySensorListener;
	/**
	 * Re-checks the whole field after every edit, so the call is answered as soon as the typed
	 * text verifies, without a submit button.
	 */
	public TextWatcher editTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			checkPassword(passwordEditText.getText().toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	public IClientInstance clientInstance;
	/**
	 * Keypad tags: switch opens the text keyboard, delete removes the last character, and any
	 * other tag is appended. For example, the text 12 with the tag 3 becomes 123 with the cursor
	 * at the end. Each setText fires the watcher, so a digit press can answer the call. The
	 * current text is trimmed before editing.
	 */
	public View.OnClickListener dialTextViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			String keyString = (String) view.getTag();
			StringBuffer sb = new StringBuffer();
			String password = passwordEditText.getText().toString()
					.trim();
			sb.append(password);

			if (keyString.equals("switch")) { // edit keyboard

				showPasswordInput();
			} else if (keyString.equals("delete")) { // delete

				// Delete on an empty field does nothing, so there is no substring on an empty
				// buffer.
				if (0 < password.length()) {
					String remaining = sb.substring(0, sb.length() - 1);
					sb.setLength(0);
					sb.append(remaining);
					passwordEditText.setText(sb.toString());
					passwordEditText.setSelection(sb.toString().length());
				}
			} else {

				sb.append(keyString);
				passwordEditText.setText(sb.toString());
				passwordEditText.setSelection(sb.toString().length());
			}
		}
	};

	/**
	 * A long press on delete clears the whole field. Returning false leaves the event unconsumed,
	 * so any later click on the now-empty text finds nothing to delete.
	 */
	public View.OnLongClickListener dialTextViewLongListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			String keyString = (String) view.getTag();

			if (keyString.equals("delete")) {
				passwordEditText.setText("");
			}
			return false;
		}
	};

	// ========================================================================

	@Override
	public void onBackPressed() {
		this.moveTaskToBack(true);
	}

	/**
	 * Order matters: the layout must be set before initViews binds the views, initViews must set
	 * the flags before initIncomingCall starts the heartbeat, and the ringtone needs the kexinId
	 * that initIncomingCall parses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call);

		AppContextHolder.activity = this;
		AppContextHolder.appContext = this;

		appContext = this;
		callHelper = CallPlusManager.getInstance();
		callMsgManager = CallMsgManage.getInstance();
		callMsgManager.setDelegate(this);

		appState = UserSession.getInstance();
		// Session flags are set for the incoming call; onDestroy clears isWifiOnly and isFirstRun
		// again.
		appState.isWifiOnly = true;
		appState.isFirstRun = true;
		appState.getBillingHelper().icb = 0;
		appState.getBillingHelper().voipCalling = true;
		appState.getBillingHelper().acStatus = true;
		// Register to handler
		HandlerManager.registerHandler(110, handler);

		initViews();
		initIncomingCall();

		soundManager = SoundManager.getInstance();
		soundManager.playContactRingtone(this, kexinId);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		CallPlusManager.getInstance().remoteName = sdf.format(new Date());
		receiverData();// 注册接收消息的广播
		CallPlusManager.getInstance().createCallIntent("receivecall");

		// cancelAll removes every notification this app is currently showing.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		CallPlusManager.getInstance().createCallIntent("receivecall");

		getString(R.string.call_notification_title);

		// am and vibrator are read in every ring-silencing branch, including declineIncomingCall,
		// which the heartbeat can trigger.
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		UserSession.getInstance().isRegistered = false;

		// The instance callback gets this activity's handler, so client events post into the
		// message cases above.
		clientInstance = Jucore.getInstance().getClientInstance();
		Jucore.getInstance().registSessionCallback(new SessionCallback());
		MyClientInstCallback myClientInstCallback = new MyClientInstCallback(
				this);
		myClientInstCallback.registHandler(handler);
		Jucore.getInstance().registInstCallback(myClientInstCallback);

		// Created here because it needs appContext; onResume starts it and onStop stops it.
		proximitySensorListener = new ProximitySensorListener();
	}

	/**
	 * Cancels the end-button and disconnect timers, restores audio and clears the session flags.
	 * One unregisterReceiver call removes the receiver from all seven filters it was registered
	 * with.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (endButtonTimer != null) {
			endButtonTimer.cancel();
			endButtonTimer = null;
		}
		if (disconnectTimer != null) {
			disconnectTimer.cancel();
			disconnectTimer = null;
		}
		if (null != soundManager)
			soundManager.restoreAudioState();
		PlaybackState.isRecording = false;
		appState.isWifiOnly = false;
		appState.isFirstRun = false;
		unregisterReceiver(receiver);
		hideKeyboard(passwordEditText);
	}

	/**
	 * Volume keys change the music stream, with on-screen UI and a sound, and are consumed by
	 * returning true. Home is only logged and then passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			SoundManager.audioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			SoundManager.audioManager.adjustStreamVolume(
					AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			return true;
		case KeyEvent.KEYCODE_HOME:
			Logger.logInfo(TAG, "******点击过home键*******");
			break;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		// Set before super.onResume and cleared in onDestroy.
		PlaybackState.isRecording = true;
		super.onResume();
		proximitySensorListener.startListening();

	}

	@Override
	public void onStop() {
		super.onStop();
		proximitySensorListener.stopListening();
	}

	public class CallStateHolder {

	}

	/**
	 * Called from the answer button and from answerTimer. It first replays a call-key message that
	 * CallMsgManage deferred, then clears those stored parameters so the replay happens once. It
	 * returns while the session is not ready. Otherwise it stops the ring and joins the session
	 * only if the call is still ringing.
	 */
	public void answerCall() {
		Logger.logInfo(TAG,
				"**** callee view Answer:ReceiveCallActivity ****");

		if (CallMsgManage.mNeedRemedy) {
			CallMsgManage.getInstance().onCallMessageFrom(
					CallMsgManage.mCallAESKeyCmd, this,
					CallMsgManage.mParamJucoreServiceCB);
			CallMsgManage.clearCallRemedyParams();

		}

		if (!sessionReady) {
			return;
		}

		callEnding = true;
		if ((am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
				&& (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
			soundManager.stopPlayback();
			vibrator.cancel();
		} else {
			soundManager.stopPlayback();
		}
		if (ringing) {
			callMsgManager.joinCallSession();
		}
		// The timer starts at once and repeats every 2000 ms; only onDestroy cancels it.
		endButtonTimer = new Timer("endBtnEnableTimer");
		endButtonTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				enableEndButton();
			}
		}, 0L, 2000L);

	}

	/**
	 * Reached after two unanswered round-trip probes. It shows the disconnected text (10/7), stops
	 * the heartbeat, clears the call flags, stops audio, leaves the session, and closes the
	 * activity 3 s later through schedulePopActivity.
	 */
	public void autoEndCall() {
		Logger.logInfo(TAG, "**** callee view autoCallEnd:ReceiveCallActivity****");
		Message msg = handler.obtainMessage();
		msg.what = 10;
		msg.arg1 = 7;
		handler.sendMessage(msg);

		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		ringing = false;
		callPending = false;
		streamSubscribed = false;
		UserSession.getInstance().getBillingHelper().reset();
		callMsgManager.stopPlaying();
		callMsgManager.stopRecording();
		callMsgManager.leaveSession();
		callMsgManager.setDelegateToNil();
		schedulePopActivity(popDelaySeconds);
	}

	/**
	 * Must run in this order: the statistics feed the quality bucket, and the bucket feeds the
	 * icon message.
	 */
	public void refreshNetworkStatus() {
		loadNetworkStatistics();
		computeNetworkQuality();
		sendNetworkQuality();
	}

	/**
	 * Tears the call down: message 7 shows the ended text, and when the call had connected it also
	 * saves the record. Audio and the session are then stopped, billing is reset, the end
	 * broadcast goes out, and the activity closes after popDelaySeconds.
	 */
	public void onCallHoldReceived() {
		Logger.logInfo(TAG, "***接听方收到挂断电话命令的处理***");

		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		// 挂机后UI显示变化
		Message msg = handler.obtainMessage();
		msg.what = 7;
		handler.sendMessage(msg);

		callMsgManager.stopPlaying();
		callMsgManager.stopRecording();
		callMsgManager.leaveSession();
		callMsgManager.setDelegateToNil();

		UserSession.getInstance().getBillingHelper().reset();

		BroadcastSender.sendBroadcast(
				BroadcastSender.ACTION_CHAT_END_CALL, this);
		schedulePopActivity(popDelaySeconds);
	}

	/**
	 * Runs on the server-disconnected broadcast. When reconnecting is allowed, it marks the link
	 * as down, blocks answering, and starts a timer that ends the call unless onCallReconnect
	 * cancels it in time.
	 */
	public void onCallDisconnect() {
		Logger.logInfo(TAG, "**** callee view Disconnect");

		if (reconnectEnabled) {
			disconnected = true;
			sessionReady = false;

			if (disconnectTimer != null) {
				disconnectTimer.cancel();
				disconnectTimer = null;
			}

			disconnectTimer = new Timer("disConnStart");
			// The first run comes after disconnectRetrySeconds, then repeats at that interval (10 s
			// gives 10 000 ms). Any earlier timer is cancelled first, so only one is ever active.
			disconnectTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					onDisconnectTimeout();
				}
			}, 1000L * disconnectRetrySeconds, 1000L * disconnectRetrySeconds);
		}
	}

	/**
	 * The duration is cast from long to int seconds before it is reported.
	 */
	public void reportCallTime() {
		UserSession.getInstance().getCallManager().addPhoneCallTime(RemoteAnswerCallActivity.this,
				(int) callDurationSeconds);
	}

	/**
	 * Runs once a second on the heartbeat Timer thread, so UI changes go through handler messages.
	 * While connected, the duration is (now − startTime) / 1000; for example 65 432 ms gives 65 s.
	 */
	public final void tickCallTimer() {
		// Update time display.
		Message msg = handler.obtainMessage();
		msg.what = 10;

		if (callConnected) {

			endTime = new Date();
			callDurationSeconds = (endTime.getTime() - startTime.getTime()) / 1000L;

			String hhmmss = CallPlusManager.formatDuration(callDurationSeconds);

			msg.arg1 = 5;
			Bundle data = new Bundle();
			data.putString("time", hhmmss);
			msg.setData(data);
			handler.sendMessage(msg);

			// At a non-zero multiple of 15 seconds, a probe is sent and a 10 s watchdog starts.
			// checkRoundTrip cancels the watchdog when the reply arrives; otherwise
			// checkRoundTripFailed counts a miss.
			if ((0L != callDurationSeconds)
					&& 0L == (callDurationSeconds % roundTripInterval)
					&& appState.hasVerifiedNumber) {
				callMsgManager.sendCallSignal(friend.userId,
						CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);

				// Cancelling first keeps at most one watchdog pending, so one late reply cannot
				// let a second, older watchdog count a miss.
				if (roundTripTimer != null) {
					roundTripTimer.cancel();
					roundTripTimer = null;
				}
				roundTripTimer = new Timer("roundTripTimer");
				roundTripTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						checkRoundTripFailed();
					}
				}, 10000L);
			}

			// One extra early probe at second 1 with a shorter 3 s watchdog. Since 1 is not a
			// multiple of 15, it never overlaps the periodic probe.
			if (1L == callDurationSeconds
					&& appState.hasVerifiedNumber) {
				Logger.logInfo(TAG, "第一秒的时候启动一次隔三秒后检测");

				callMsgManager.sendCallSignal(friend.userId,
						CallMsgManage.enum_CallInvite.CallInvite_Type_SendRoundTrip);
				if (roundTripTimer != null) {
					roundTripTimer.cancel();
					roundTripTimer = null;
				}
				roundTripTimer = new Timer("roundTripTimer");
				roundTripTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						checkRoundTripFailed();
					}
				}, 3000L);
			}

			// The modulo is also 0 at second 0, so the first refresh happens on the first
			// connected tick and then at 3, 6, 9….
			if (0L == (callDurationSeconds % updateInterval)) {
				refreshNetworkStatus();
			}

		} else {
			// The first tick runs at once, so missedSeconds reaches 31 about 30 s after the
			// heartbeat starts. The call is then marked missed and ringing is cleared before
			// declining, which keeps the record as missed and sends no refuse signal.
			missedSeconds++;
			if (31L == missedSeconds) {
				Logger.logInfo(TAG, "Callee timeOut(31s),one missed call.");
				missedCall = true;
				ringing = false;
				declineIncomingCall();
			}
		}
	}

	/**
	 * True only when the number is not verified and isSecondaryNumber is 0, the value pingServer
	 * leaves after a failed ping.
	 */
	public final boolean isNetworkIdle() {
		return !appState.hasVerifiedNumber
				&& (appState.isSecondaryNumber == 0);
	}

	/**
	 * Runs on every edit of the password field. It quietly returns on empty text, on text shorter
	 * than 4 characters, when no key entry matches, while microphone permission is missing, or
	 * when the caller is not a confirmed friend of that entry. Only a verified password answers
	 * the call.
	 */
	public final void checkPassword(final String password) {
		Logger.logDebug(TAG, "checkoutPassword :");
		appState.isWifiOnly = true;

		if (TextUtil.isEmpty(password)) {
			return;
		}

		// For example, 123 returns here without a lookup, while 1234 goes on to findKeyEntry.
		if (password.length() < 4) {
			return;
		}
		FileRecord fileRecord = new KeyLookup().findKeyEntry(password);

		if (null == fileRecord) {
			return;
		}

		// When the permission is not yet granted, this returns; onAllowed later calls
		// checkPassword again with the same text.
		if (!checkAndRequestPermissions(TAG, "microphone", true, new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionManager.ResultCallback() {
			@Override
			public void onAllowed(PermissionManager.RequestResult requestResult) {
				checkPassword(password);
			}

			@Override
			public void onDenied(PermissionManager.RequestResult requestResult, boolean forceAsked) {
			}
		})) {
			return;
		}

		if (null == FriendTable.getConfirmedFriend(this, fileRecord.recordId, kexinId)) {
			return;
		}

		KeyManager keyManager = new KeyManager();
		// On success it loads the key chain and keys for that record and reloads the user data.
		// isLandscape is set true, which later makes goBack open MainActivity.
		if (keyManager.verifyPassword(password, fileRecord.data)) {

			keyManager.initKeyChain(fileRecord.recordId);

			PreferenceStore.putInt2("currentUserId", fileRecord.recordId, appContext);

			appState.isLandscape = true;
			hideKeyboard(passwordEditText);

			soundManager.stopPlayback();

			CryptoManager cryptoManager = new CryptoManager();
			cryptoManager.loadRSAKeys(this);
			cryptoManager.loadAESKeys(this);

			UserSession.getInstance().reloadUserData();

			// The friend is refreshed from the reloaded list; if the caller is not found, the
			// friend already held is kept.
			Friend myfriend = UserSession.getInstance().getOwnFriends().findByKexinId(kexinId);
			if (myfriend != null) {
				friend = myfriend;
				BroadcastSender.sendBroadcast(
						BroadcastSender.ACTION_CLOSE_LOCKOUTER,
						RemoteAnswerCallActivity.this);
			}
			if (appState.isInBackground && isNetworkIdle()) {
				pingServer();
			}

			// initAll runs on its own thread; any exception is only printed.
			new Thread() {
				@Override
				public void run() {
					try {
						appState.initAll();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			// Polls every 100 ms after a 500 ms start until the number is verified, the peer AES
			// key exists and the session id is positive; it then answers and cancels itself.
			answerTimer = new Timer("answerTimer");

			answerTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (UserSession.getInstance().hasVerifiedNumber && CallMsgManage.otherAES128Key != null
							&& CallMsgManage.call_sessionID > 0L) {
						answerCall();
						appState.isWifiOnly = true;
						answerTimer.cancel();
					}
				}
			}, 500L, 100L);
			FileUtils.saveLoginState(true, password, this);
			// Swaps the password pad for the in-call control panel and the top bar with the
			// caller's name.
			controlPanelLayout.setVisibility(View.VISIBLE);
			topInclude.setVisibility(View.VISIBLE);
			if (friend != null && nameTextView != null)
				nameTextView.setText(friend.getName());
			dialLayout.setVisibility(View.GONE);
			receivePhoneLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * isSecondaryNumber is 3 while the ping runs. Error 0 sets it to 1 and connects to the
	 * reported best server and port, −1 sets it to 0, and −2 sets it to 0 only when no network is
	 * available. Any other code leaves it at 3.
	 */
	public final void pingServer() {
		appState.isSecondaryNumber = 3;
		PingRespond pingRespond = clientInstance.Ping(12000);
		int errorCode = pingRespond.errorCode;

		if (0 == errorCode) {
			appState.isSecondaryNumber = 1;
			clientInstance.Connect(pingRespond.bestServerPing,
					pingRespond.nPort);

		} else if (-1 == errorCode) {
			appState.isSecondaryNumber = 0;

		} else if (-2 == errorCode) {
			if (!FileUtils.isNetworkAvailable(this)) {
				appState.isSecondaryNumber = 0;
			}
		}
	}

	/**
	 * Runs on the server-reconnected broadcast. If the link had dropped, it restores the
	 * other-call text or the timer, cancels the pending disconnect timeout so the call survives,
	 * and asks the manager to reconnect if the call was already connected.
	 */
	public void onCallReconnect() {
		sessionReady = true;
		if (disconnected) {

			if (onAnotherCall) {
				stateTextView.setVisibility(View.VISIBLE);
				lockStatusTextView.setVisibility(View.VISIBLE);
				timeTextView.setVisibility(View.GONE);
			} else {
				stateTextView.setVisibility(View.GONE);
				lockStatusTextView.setVisibility(View.GONE);
				timeTextView.setVisibility(View.VISIBLE);
			}

			if (disconnectTimer != null) {
				disconnectTimer.cancel();
				disconnectTimer = null;
			}

			if (callConnected) {
				callMsgManager.calleeReConnectToServer();
			}
		}

	}

	/**
	 * Silences the ring and stops the heartbeat. A call still pending is written as Declined
	 * unless it timed out as missed. A refuse signal goes to the caller only while it is still
	 * ringing, so on the 31-second timeout no signal is sent. It then detaches, resets billing,
	 * broadcasts the end and exits.
	 */
	public void declineIncomingCall() {
		Logger.logInfo(TAG, "****callee view Decline****");

		if ((am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
				&& (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT)) {
			soundManager.stopPlayback();
			vibrator.cancel();
		} else {
			soundManager.stopPlayback();
		}

		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}

		if (callPending) {
			callPending = false;

			if (!missedCall) {
				callRecord.status = "Declined";
				callRecord.callType = 0;
				callRecord.deleteRecord(RemoteAnswerCallActivity.this);
			}
		}

		if (ringing) {

			ringing = false;
			if (friend != null) {
				callMsgManager.sendCallSignal(friend.userId,
						CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
			}
		}

		callMsgManager.setDelegateToNil();

		UserSession.getInstance().getBillingHelper().reset();
		BroadcastSender.sendBroadcast(
				BroadcastSender.ACTION_CHAT_END_CALL, this);
		hideKeyboard(passwordEditText);
		exitCall();

	}

	/**
	 * Runs from endButtonTimer every 2 s after answering.
	 */
	public void enableEndButton() {
		endCallButton.setEnabled(true);
	}

	/**
	 * Runs on the disconnect timer thread after the grace period with no reconnect. A connected
	 * call gets its time reported, its record saved and its audio and session torn down before the
	 * activity exits.
	 */
	public void onDisconnectTimeout() {
		callPending = false;

		soundManager.stopPlayback();
		soundManager.stopTone();

		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
		}

		if (callConnected) {
			reportCallTime();
			saveCallRecord(durationText, 0);
			callMsgManager.stopPlaying();
			callMsgManager.stopRecording();
			callMsgManager.leaveSession();
			callMsgManager.setDelegateToNil();
		}
		callMsgManager.setDelegateToNil();

		appState.getBillingHelper().reset();
		BroadcastSender.sendBroadcast(
				BroadcastSender.ACTION_CHAT_END_CALL, this);
		hideKeyboard(passwordEditText);
		exitCall();
	}

	/**
	 * Handle click event.
	 */
	public final void onControlClick(int resId, View view) {
		switch (resId) {
		case R.id.boottom_answer_relativelayout:
			controlPanelLayout.setVisibility(View.VISIBLE);
			topInclude.setVisibility(View.VISIBLE);
			dialLayout.setVisibility(View.GONE);
			receivePhoneLayout.setVisibility(View.GONE);
			answerCall();
			break;
		case R.id.boottom_decline_relativelayout:
			declineIncomingCall();
			break;
		// Hold and mute exclude each other: putting the call on hold unmutes playback, and muting
		// takes the call off hold, with the matching signal sent to the peer.
		case R.id.call_hold_imageview:
			if (!onHold) {
				holdImageView
						.setBackgroundResource(R.drawable.icon_hold_press);
				callMsgManager.holdStream(false);
				callMsgManager
						.sendCallSignal(
								friend.userId,
								CallMsgManage.enum_CallInvite.CallInvite_Type_Hold);

				if (muted) {
					muteImageView
							.setBackgroundResource(R.drawable.icon_mute_gray);
					callMsgManager.unMutePlay();
					muted = false;
				}
				onHold = true;
			} else {
				holdImageView.setBackgroundResource(R.drawable.icon_hold);
				callMsgManager.unHoldStream(false);
				callMsgManager
						.sendCallSignal(
								friend.userId,
								CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);
				onHold = false;
			}
			break;
		// Opens the chat with this friend; the loop extra is −1 before the call connects and the
		// elapsed seconds after it.
		case R.id.call_message_imageview: {
			Intent intent = new Intent(RemoteAnswerCallActivity.this,
					ChatListViewActivity.class);
			intent.putExtra("groupType", 0);
			intent.putExtra("groupId", "" + friend.userId);
			intent.putExtra("from", false);
			if (!callConnected) {
				intent.putExtra("loop", -1);
			} else {
				intent.putExtra("loop", callDurationSeconds);
			}
			intent.putExtra("fromPhoneActivity", "fromPhoneActivity");
			unreadMessageImageView.setVisibility(View.GONE);
			unreadFlag = false;
			startActivity(intent);

			break;
		}
		case R.id.call_mute_imageview: // mute
			if (!muted) {
				muteImageView.setBackgroundResource(R.drawable.icon_mute);
				callMsgManager.mutePlay();
				muted = true;
				if (onHold) {
					holdImageView.setBackgroundResource(R.drawable.icon_hold);
					callMsgManager.unHoldStream(false);
					callMsgManager
							.sendCallSignal(
									friend.userId,
									CallMsgManage.enum_CallInvite.CallInvite_Type_unHold);

					onHold = false;
				}
			} else {
				muteImageView
						.setBackgroundResource(R.drawable.icon_mute_gray);
				callMsgManager.unMutePlay();
				muted = false;
			}
			break;
		case R.id.call_speaker_imageview: // 扬声器切换
			// Mode 0 is used for the speaker-on state and mode 2 for off; onStreamCreated sets
			// mode 2 after 500 ms, which matches speakerOn starting as false.
			if (!speakerOn) {
				soundManager.setAudioMode(0);
				speakerOn = true;
				speakerImageView
						.setBackgroundResource(R.drawable.icon_sound_press);
			} else {
				soundManager.setAudioMode(2);
				speakerOn = false;
				speakerImageView.setBackgroundResource(R.drawable.icon_sound);
			}
			break;
		// Ends a connected call: it pads the duration, stops the heartbeat, reports the time and
		// saves the record, sends Endcall, and stops audio and leaves the session before exiting.
		case R.id.control_panel_end_btn:

			if (durationText.length() <= 5) {
				durationText = "00:" + durationText;
			}

			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
			}

			reportCallTime();

			saveCallRecord(durationText, 0);

			callMsgManager.sendCallSignal(friend.userId,
					CallMsgManage.enum_CallInvite.CallInvite_Type_Endcall);

			UserSession.getInstance().getBillingHelper().reset();

			callMsgManager.stopPlaying();
			callMsgManager.stopRecording();

			callMsgManager.leaveSession();
			callMsgManager.setDelegateToNil();
			BroadcastSender.sendBroadcast(
					BroadcastSender.ACTION_CHAT_END_CALL, this);
			hideKeyboard(passwordEditText);
			exitCall();

			break;
		case R.id.incall_decline_relativelayout:
			rejectCall();
			break;
		// Returns from text input to the digit grid. After 200 ms, on the UI thread, it stores
		// StrongPassword as false, so the next incoming call opens with the grid, and then shows
		// the grid. Soft input is disabled on the field.
		case R.id.switch_btn: {
			if (view == null) {
				break;
			}
			switchButton.setVisibility(View.GONE);
			InputMethodManager manager = (InputMethodManager) view
				.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
			if (manager.isActive()) {
				manager.hideSoftInputFromWindow(
						view.getApplicationWindowToken(), 0);
			}
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SettingTable.saveBooleanSetting(
									"StrongPassword", false,
									RemoteAnswerCallActivity.this);
							dialGridView.setVisibility(
									View.VISIBLE);
						}
					});
				}
			}, 200L);
			switchButton.setVisibility(View.GONE);
			SoftInputUtil.disableSoftInput(RemoteAnswerCallActivity.this,
					passwordEditText);

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Removing handler 110 first means HandlerManager posts no further messages to this handler;
	 * goBack may open MainActivity before this activity finishes.
	 */
	public final void exitCall() {
		HandlerManager.unregisterHandler(110);
		goBack();
		finish();
	}

	/**
	 * Check round trip.
	 */
	public void checkRoundTrip() {
		Logger.logInfo(TAG, "4343 CheckRoundTrip");

		boolean isBetweenYouAndLayer = onAnotherCall;

		roundTripChecked = true;
		if (roundTripTimer != null) {
			roundTripTimer.cancel();
			roundTripTimer = null;
		}
		badNetworkCount = 0;
	}

	/**
	 * Binds all views and wires the keypad and buttons to this activity. It then restarts the
	 * phone animation and sets the starting flags: ringing and pending, not connected, reconnect
	 * allowed, and session ready.
	 */
	public final void initViews() {

		dialGridView = (GridView) findViewById(R.id.dial_add_grid);
		dialpadAdapter = new KeypadAdapter(this, dialTextViewListener,
				dialTextViewLongListener);
		dialGridView.setAdapter(dialpadAdapter);
		switchButton = (Button) findViewById(R.id.switch_btn);

		((RelativeLayout) findViewById(R.id.incall_decline_relativelayout))
				.setOnClickListener(this);

		declineLayout = (RelativeLayout) findViewById(R.id.boottom_decline_relativelayout);
		declineLayout.setOnClickListener(this);

		answerLayout = (RelativeLayout) findViewById(R.id.boottom_answer_relativelayout);
		answerLayout.setOnClickListener(this);

		// 竖屏 控制面板
		controlPanelLayout = (RelativeLayout) findViewById(R.id.control_panel_relativelayout);
		// 拨号界面
		dialLayout = (RelativeLayout) findViewById(R.id.call_dial_relativelayout);
		receivePhoneLayout = (RelativeLayout) findViewById(R.id.call_receivephone_relativelayout);
		topInclude = (RelativeLayout) findViewById(R.id.call_top_include);
		// 名字
		nameTextView = (TextView) topInclude
				.findViewById(R.id.call_name_textview);
		stateTextView = (TextView) topInclude
				.findViewById(R.id.call_state_textview);
		timeTextView = (TextView) topInclude
				.findViewById(R.id.call_time_textview);
		tipTextView = (TextView) topInclude.findViewById(R.id.call_tip_textview);
		phoneImageView = (ImageView) topInclude
				.findViewById(R.id.call_phone_imageview);

		// kID
		idTextView = (TextView) topInclude
				.findViewById(R.id.call_kexin_id_textview);

		lockNameTextView = (TextView) findViewById(R.id.call_lock_name_textview);
		lockStatusTextView = (TextView) findViewById(R.id.call_lock_status_textview);

		passwordEditText = (EditText) findViewById(R.id.call_dial_password_edit);

		// 暗号输入框增加监听
		passwordEditText.addTextChangedListener(editTextWatcher);

		speakerImageView = (ImageView) findViewById(R.id.call_speaker_imageview);
		speakerImageView.setOnClickListener(this);

		muteImageView = (ImageView) findViewById(R.id.call_mute_imageview);
		muteImageView.setOnClickListener(this);

		holdImageView = (ImageView) findViewById(R.id.call_hold_imageview);
		holdImageView.setOnClickListener(this);

		messageImageView = (ImageView) findViewById(R.id.call_message_imageview);
		messageImageView.setOnClickListener(this);

		endCallButton = (RelativeLayout) findViewById(R.id.control_panel_end_btn);
		endCallButton.setOnClickListener(this);

		unreadMessageImageView = (ImageView) findViewById(R.id.call_message_unRead_imageview);

		controlPanelL = (RelativeLayout) findViewById(R.id.control_hei_relativelayout);
		controlPanelP = (RelativeLayout) findViewById(R.id.control_call_relativelayout);
		// The phone image's background must be an AnimationDrawable for this cast; stop followed
		// by start restarts it from the first frame.
		animationDrawable = (AnimationDrawable) phoneImageView.getBackground();
		animationDrawable.stop();
		animationDrawable.start();

		callConnected = false;
		autoReconnect = false;
		ringing = true;
		callPending = true;
		callEnding = false;
		missedCall = false;
		onAnotherCall = false;
		systemCallOnHold = false;
		reconnectEnabled = true;

		badNetworkCount = 0;
		sessionReady = true;

		ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.receive_call_rl);
		resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (h < oldh) {
					handler.sendEmptyMessage(112);
				} else {
					handler.sendEmptyMessage(111);
				}
			}
		});

	}

	/**
	 * Runs when a probe watchdog fires. On the first miss (count 0) the bad-network tip is posted.
	 * The count is then raised, and when it reaches 2 the call ends; for example 0 → tip and 1,
	 * then the next miss → 2 → autoEndCall.
	 */
	public void checkRoundTripFailed() {
		Logger.logInfo(TAG, "*** caller view CheckRoundTripFailed ***");

		if (0 == badNetworkCount) {
			Message msg = handler.obtainMessage();
			msg.what = 10;
			msg.arg1 = 9;
			handler.sendMessage(msg);
		}

		if (2 == ++badNetworkCount) {
			Logger.logInfo(TAG, "******拨打方全程回值超时***接听方挂断电话*********");
			autoEndCall();
		}
	}

	/**
	 * Uses the streamId saved from the create-stream broadcast.
	 */
	public void loadNetworkStatistics() {
		networkStatistics = Jucore.getInstance().getSessionInstance()
				.GetNetworkStatistics(streamId, false);
	}

	/**
	 * Reason 0 retries by subscribing to the stream. Any other reason gives up the call: it clears
	 * the ringing state, detaches, resets billing and closes after popDelaySeconds.
	 */
	public void onSessionJoinLost(int reason) {
		if (0 == reason) {
			Logger.logInfo(TAG,
					"***接听方JoinCallSessionLosed当reasion为零时调用subscribeStream***");
			callMsgManager.subscribeStream();
		} else {
			ringing = false;
			callPending = false;
			callMsgManager.setDelegateToNil();
			UserSession.getInstance().getBillingHelper().reset();
			schedulePopActivity(popDelaySeconds);
		}
	}

	/**
	 * Uses the p2p loss rate unless it is −1, then the cloud rate. Buckets: below 52 → 0, 52–102 →
	 * 1, 103–153 → 2, 154–204 → 3, 205 and up → 4. For example, 120 gives 2, which
	 * sendNetworkQuality posts as arg1 2.
	 */
	public void computeNetworkQuality() {

		int q;

		if (-1 != (q = networkStatistics.p2p_avergagePacketLossRate)) {

			if (52 > q) {
				networkQuality = 0;
			} else if (103 > q) {
				networkQuality = 1;
			} else if (154 > q) {
				networkQuality = 2;
			} else if (205 > q) {
				networkQuality = 3;
			} else {
				networkQuality = 4;
			}

		} else {

			Logger.logInfo(
					TAG,
					"cloud_avergagePacketLossRate ="
							+ networkStatistics.cloud_avergagePacketLossRate);
			q = networkStatistics.cloud_avergagePacketLossRate;

			if (52 > q) {
				networkQuality = 0;
			} else if (103 > q) {
				networkQuality = 1;
			} else if (154 > q) {
				networkQuality = 2;
			} else if (205 > q) {
				networkQuality = 3;
			} else {
				networkQuality = 4;
			}

		}
	}

	/**
	 * The first stream creation connects the call: it stores the node id, loads the friend if
	 * needed, confirms to the caller, starts recording and playback and stamps startTime, so the
	 * heartbeat switches to its connected branch. A later creation while disconnected only signals
	 * the peer and restarts recording.
	 */
	public void onStreamCreated(long streamID, int result) {
		Logger.logInfo(TAG, "*****OnStreamCreate被叫方创建的streamID*******"
				+ streamID);
		if (!callConnected) {
			CallMsgManage.self_NodeID = Jucore.getInstance().getSessionInstance()
					.GetSelfNodeID();

			if (friend == null) {
				friend = FriendTable.getFriendByKid(kexinId, this);
			}
			callMsgManager.sendCallSignal(friend.userId,
					CallMsgManage.enum_CallInvite.CallInvite_Type_Confirm);

			Logger.logInfo(TAG, "********接听方开启录音和播放*********");

			animationDrawable.stop();
			phoneImageView.setBackgroundResource(R.drawable.v_phone1);
			callMsgManager.startRecording();
			callMsgManager.startPlaying();
			startTime = new Date();
			callConnected = true;

			BroadcastSender.sendBroadcast(
					BroadcastSender.ACTION_SIGNIN_END_CALL, this);

			speakerTimer = new Timer("closeSpeakerTimer");
			speakerTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// When SoundManager.audioManager exists, the audio switches to mode 2 and the
					// timer is discarded.
					if (SoundManager.audioManager != null) {
						soundManager.setAudioMode(2);
						speakerTimer.cancel();
						speakerTimer = null;
					}
				}
			}, 500L);

			stateTextView.setVisibility(View.GONE);
			lockStatusTextView.setVisibility(View.GONE);
			timeTextView.setVisibility(View.VISIBLE);
			tipTextView.setVisibility(View.GONE);

		} else if (disconnected) {
			callMsgManager.sendCallSignal(friend.userId,
					CallMsgManage.enum_CallInvite.CallInvite_Type_EeConn);

			callMsgManager.startRecording();
		}
	}

	/**
	 * Every exit path calls this so no keyboard stays open after the activity finishes.
	 */
	public final void hideKeyboard(EditText editText) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (manager.isActive()) {
			manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * While this flag is set, handler case 11 and onCallReconnect keep the other-call text instead
	 * of the timer; clearOtherCallState resets it.
	 */
	public void onCalleeOnAnotherCall() {
		onAnotherCall = true;
		stateTextView.setText(R.string.the_callee_is_on_another_call);
		stateTextView.setVisibility(View.VISIBLE);

		lockStatusTextView.setText(R.string.the_callee_is_on_another_call);
		lockStatusTextView.setVisibility(View.VISIBLE);
		timeTextView.setVisibility(View.GONE);

	}

	/**
	 * Long.parseLong throws a NumberFormatException when the kexinId extra is missing or not
	 * numeric. The record starts as missed and reuses the latest missed VoIP call id for this
	 * caller. The heartbeat starts at once with a one-second period.
	 */
	public final void initIncomingCall() {
		String callerIdStr = getIntent().getStringExtra("kexinId");
		kexinId = Long.parseLong(callerIdStr);

		int authorityId = FriendTable.getAuthorityId(kexinId, this);

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = df.format(new Date());

		long record_id = CallLogDao.getLatestMissedVoipCallId(
				getApplicationContext(), kexinId);
		callRecord = new CallRecord(kexinId, 1,
				"missed", time, 1,
				authorityId);
		callRecord.callId = record_id;

		appState.getBillingHelper().sCall = false;
		appState.getBillingHelper().incomingCall = true;
		callDurationSeconds = 0L;
		missedSeconds = 0L;

		heartbeatTimer = new Timer("voipHeartbeatTimer");
		heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				tickCallTimer();
			}
		}, 0L, 1000L);

		idTextView.setText("ID: " + kexinId);
		lockNameTextView
				.setText(getString(R.string.key_call_from_friend));
		lockStatusTextView
				.setText(getString(R.string.Key_6207_cysano_private_call));

		// The stored StrongPassword setting picks the input: when true, a masked text field with
		// the system keyboard shown after 1 s; when false, the digit grid with the soft keyboard
		// disabled and no switch button.
		if (SettingTable.getBooleanSetting("StrongPassword",
				RemoteAnswerCallActivity.this)) {
			passwordEditText.requestFocus();
			passwordEditText.setInputType(
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEditText.setTransformationMethod(
					PasswordTransformationMethod.getInstance());
			dialGridView
					.setVisibility(View.GONE);

			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					showKeyboard(passwordEditText);
				}
			}, 1000L);
		} else {
			SoftInputUtil.disableSoftInput(RemoteAnswerCallActivity.this,
					passwordEditText);
			switchButton.setVisibility(View.GONE);
		}
		// The first screen shows only the password pad; the top bar and control panel appear after
		// answering.
		topInclude.setVisibility(View.GONE);
		stateTextView.setVisibility(View.VISIBLE);
		timeTextView.setVisibility(View.GONE);
		tipTextView.setVisibility(View.GONE);
		controlPanelLayout.setVisibility(View.GONE);

		dialLayout.setVisibility(View.VISIBLE);
		receivePhoneLayout.setVisibility(View.GONE);

	}

	/**
	 * One-shot timer; delaySeconds 3 runs cleanCache after 3000 ms. A new call replaces the field
	 * without cancelling any earlier timer.
	 */
	public void schedulePopActivity(long delaySeconds) {
		popDelayTimer = new Timer("popDelayTimeer");
		popDelayTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				cleanCache();
			}
		}, delaySeconds * 1000L);
	}

	/**
	 * Cancels the heartbeat, disconnect, round-trip and pop timers, including the one running this
	 * method, and then exits.
	 */
	public final void cleanCache() {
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

		hideKeyboard(passwordEditText);
		exitCall();
	}

	/**
	 * Reject this incoming call.
	 */
	public final void rejectCall() {
		soundManager.stopPlayback();
		if (heartbeatTimer != null) {
			heartbeatTimer.cancel();
			heartbeatTimer = null;
		}
		hideKeyboard(passwordEditText);
		if (!callConnected) { // Incoming call.

			Friend friend = FriendTable.getFriendByKid(kexinId, this);

			if (friend != null) {
				if (UserSession.getInstance().hasVerifiedNumber) {
					CallMsgManage.getInstance().sendCallSignal(friend.userId,
							CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
				}

				UserSession.getInstance().getBillingHelper().reset();
				exitCall();
			}

		} else {
			CallMsgManage.getInstance().sendCallSignal(friend.userId,
					CallMsgManage.enum_CallInvite.CallInvite_Type_Refuse);
			UserSession.getInstance().getBillingHelper().reset();
			exitCall();
		}
	}

	public final void applyCallState(CallStateHolder state) {
		throw null;
	}

	/**
	 * SHOW_FORCED keeps the keyboard up; initIncomingCall calls this from a Timer thread 1 s after
	 * start.
	 */
	public final void showKeyboard(EditText editText) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Hides the grid, then after 100 ms requests the keyboard and posts message 18 another 100 ms
	 * later. StrongPassword is stored as true so the next call opens in text mode.
	 */
	public final void showPasswordInput() {
		dialGridView.setVisibility(View.GONE);

		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				SoftInputUtil.showKeyboard(passwordEditText,
						RemoteAnswerCallActivity.this);
				handler.sendEmptyMessageDelayed(18, 100L);
			}
		}, 100L);

		// Show keyboard.
		switchButton.setVisibility(View.VISIBLE);
		SoftInputUtil.enableSoftInput(RemoteAnswerCallActivity.this,
				passwordEditText);
		SettingTable.saveBooleanSetting("StrongPassword",
				true, RemoteAnswerCallActivity.this);
	}

	/**
	 * MainActivity is opened only after a successful password check has set isLandscape; otherwise
	 * the activity just finishes.
	 */
	public final void goBack() {
		if (appState.isLandscape) {
			AppInstallUtil.clearSession(RemoteAnswerCallActivity.this);
			Intent intent = new Intent();
			intent.setClass(RemoteAnswerCallActivity.this, MainActivity.class);
			startActivity(intent);
		}
	}

	public void clearOtherCallState() {
		if (onAnotherCall) {
			onAnotherCall = false;
			stateTextView.setVisibility(View.GONE);
			lockStatusTextView.setVisibility(View.GONE);
			timeTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the given text, the padded duration on the end paths, as the record status, sets
	 * callType 0, and passes the record to deleteRecord.
	 */
	public void saveCallRecord(String status, int loopback) {
		callRecord.status = status;
		callRecord.callType = 0;
		callRecord.deleteRecord(RemoteAnswerCallActivity.this);
	}

	/**
	 * Sends nothing unless the number is verified and isWifiOnly is set. A pending unanswered
	 * probe forces bucket 3, which is posted as arg1 3, the bad-quality icon.
	 */
	public void sendNetworkQuality() {
		if (UserSession.getInstance().hasVerifiedNumber && appState.isWifiOnly) {
			if (badNetworkCount > 0) {
				networkQuality = 3;
			}

			Message msg = handler.obtainMessage();
			msg.what = 11;

			int quality = networkQuality;
			switch (quality) {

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

	@Override
	public void onClick(View v) {
		onControlClick(v.getId(), v);
	}

	/**
	 * One receiver handles every call broadcast by its action: session-join and stream results go
	 * to CallMsgManage, stream creation connects the call, and friend updates refresh the unread
	 * badge. Decline rejects the call; notify, update and remote-end actions do nothing here.
	 */
	public void receiverData() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (BroadcastSender.ACTION_CALL_NOTIFY.equals(intent
						.getAction())
						|| BroadcastSender.ACTION_CALL_UPDATE
								.equals(intent.getAction())) {
				} else if (BroadcastSender.ACTION_CALL_RECEIVE_JOINSESSION
						.equals(intent.getAction())) {
					Bundle data = intent.getExtras();
					if (data != null) {
						SessionResponse session = (SessionResponse) data
								.getSerializable("joinSession");

						callMsgManager.OnSessionJoin(
								session.sessionId, session.reason);
					}

				} else if (BroadcastSender.ACTION_CREATE_STREAM
						.equals(intent.getAction())) {
					Logger.logInfo(
							TAG,
							"********接听方收到createStream的回调********");
					Bundle data = intent.getExtras();
					if (data != null) {
						StreamResponse stream = (StreamResponse) data
								.getSerializable("createStream");

						// streamId is saved before onStreamCreated so loadNetworkStatistics can
						// read statistics for this stream.
						streamId = stream.streamID;
						CallMsgManage.self_streamID = stream.streamID;

						onStreamCreated(stream.streamID, stream.result);
					}
				} else if (BroadcastSender.ACTION_CALL_JOIN_STREAM
						.equals(intent.getAction())) {

					Bundle data = intent.getExtras();
					if (data != null) {
						StreamResponse stream = (StreamResponse) data
								.getSerializable("streamJoin");
						Logger.logInfo(
								TAG,
								"******joinstream的结果*****"
										+ stream.streamID
										+ ":::::::::"
										+ stream.result);
						callMsgManager.OnStreamJoin(stream.streamID, stream.result);
					}

				} else if (BroadcastSender.ACTION_SERVER_DISCONNECTED
						.equals(intent.getAction())) {

					onCallDisconnect();

				} else if (BroadcastSender.ACTION_SERVER_RECONNECTED
						.equals(intent.getAction())) {

					onCallReconnect();

				} else if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA
						.equals(intent.getAction())) {
					// Update friend info.
					if (friend != null) {

						// The friend is re-read by kID. If it is not found, the friend held so far
						// is kept.
						Friend updated = UserSession.getInstance()
								.getOwnFriends().findByKexinId(friend.kID);
						if (updated != null) {
							friend = updated;
						}

						if ((friend != null)
								&& (friend.unReadMsg > 0)) {
							unreadMessageImageView.setVisibility(View.VISIBLE);
						}
					}

				} else if (BroadcastSender.ACTION_REMOTE_CALL_END
						.equals(intent.getAction())) {
					// Ignored here.
				} else if (BroadcastSender.ACTION_DECLINE_CALL
						.equals(intent.getAction())) {
					rejectCall();
				}
			}
		};
		// Each action has its own filter, and all are registered to the same receiver, so the
		// single unregister in onDestroy removes them all.
		IntentFilter intentFilter = new IntentFilter(
				BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
		IntentFilter eventFilter = new IntentFilter(
				BroadcastSender.ACTION_CALL_EVENT);
		IntentFilter joinFilter = new IntentFilter(
				BroadcastSender.ACTION_CALL_RECEIVE_JOINSESSION);
		IntentFilter createFilter = new IntentFilter(
				BroadcastSender.ACTION_CREATE_STREAM);
		IntentFilter streamJoinFilter = new IntentFilter(
				BroadcastSender.ACTION_CALL_JOIN_STREAM);
		IntentFilter endFilter = new IntentFilter(
				BroadcastSender.ACTION_REMOTE_CALL_END);
		IntentFilter declineFilter = new IntentFilter(
				BroadcastSender.ACTION_DECLINE_CALL);

		registerAppReceiver(eventFilter);
		registerAppReceiver(joinFilter);
		registerAppReceiver(createFilter);
		registerAppReceiver(streamJoinFilter);
		registerAppReceiver(intentFilter);
		registerAppReceiver(endFilter);
		registerAppReceiver(declineFilter);
	}

	/**
	 * From Android 13 the receiver is registered as not exported, so only broadcasts from this app
	 * reach it; older versions use the plain registration.
	 */
	private void registerAppReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Proximity handling: when something is near, the window goes full screen and the control_hei
	 * layout replaces the normal control panel; when it moves away, both are restored.
	 * startListening registers only once, since proximitySensor stays set, and stopListening
	 * clears it so the next onResume registers again.
	 */
	public class ProximitySensorListener implements SensorEventListener {
		public Sensor proximitySensor;
		public float maxRange;
		public SensorManager sensorManager;

		public ProximitySensorListener(){
			this.sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
		}

		public void startListening(){
			if(sensorManager != null && proximitySensor == null){
				proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if(proximitySensor != null){
					this.maxRange = proximitySensor.getMaximumRange();
					sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
				}
			}
		}

		public void stopListening(){
			if(sensorManager != null && proximitySensor != null){
				sensorManager.unregisterListener(this);
				proximitySensor = null;
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				float[] values = event.values;
				if(values != null && values.length > 0){
					// Any reading below the sensor's maximum range counts as near; on sensors that
					// report only near or far, this compares 0 with the maximum.
					if(values[0] < this.maxRange){//黑屏
						getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						controlPanelL.setVisibility(View.VISIBLE);
						controlPanelP.setVisibility(View.GONE);
					}else{
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						controlPanelL.setVisibility(View.GONE);
						controlPanelP.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

}
