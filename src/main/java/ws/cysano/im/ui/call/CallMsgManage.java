/*
 * Runs the signalling and media-stream side of one-to-one voice calls through a single shared
 * instance. Incoming call messages reach onCallMessageFrom as JSON whose key "2" holds an array
 * led by a type string such as "2_1"; the handler copies fields by fixed index into static call
 * state (session, stream, address and node IDs, AES keys) and drives whichever call screen is
 * registered as the activity. sendCallSignal builds the same array shape for each enum_CallInvite
 * constant, appends the message ID and own user ID, and sends it. The session and stream callbacks
 * OnSessionJoin and OnStreamJoin lead into createStream and subscribeStream, and subscribing waits
 * until the peer's AES key has been unwrapped. The jucore field is assigned by setDelegate and
 * sendCallSignal, so one of them must run before the stream methods that use it.
 */
package ws.cysano.im.ui.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import app.analytics.AnalyticsReporter;
import app.telvivex.db.CallLogDao;
import app.session.UserSession;
import j.a.a.g.model.CallState;
import app.crypto.CryptoManager;
import app.friends.InviteSender;
import app.callhistory.CallRecord;
import app.config.SecuritySettings;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.NotificationContext;
import app.util.TelviVexUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtUser;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * Static fields hold the current call's identifiers and keys, readable from any call screen;
 * instance fields hold per-call signalling flags that setDelegate resets.
 */
public class CallMsgManage {
	/**
	 * The call screen currently shown. Handlers test getLocalClassName() or instanceof before
	 * casting it to CallActivity, ReceiveCallActivity or RemoteAnswerCallActivity, and do nothing
	 * when it is null.
	 */
	private Activity activity;
	public static final String TAG = "kexinVoip";
	public Jucore jucore;
	private static CallMsgManage instance;
	/**
	 * Current call session. It is 0 after init and -1 after setDelegateToNil; when both sides call
	 * each other at once, the lower of the two session IDs is kept.
	 */
	public static long call_sessionID;
	/**
	 * Peer's stream ID, taken from index 1 of incoming invite, confirm and reconnect arrays;
	 * subscribeStream subscribes to this stream.
	 */
	public static long other_streamID;
	public static long self_streamID;
	public static int self_NodeID;
	public static int other_NodeID;
	/**
	 * Peer address halves from indices 3 and 4 of incoming arrays, passed to SubscribeVoiceStream.
	 * Outgoing arrays fill the same positions with h32Id and l32Id from the billing helper.
	 */
	public static long addressID_H;
	public static long addressID_L;
	/**
	 * Own stream key, set by createStream. The AESKEY, Confirm, ErConn and EeConn signals send it
	 * RSA-wrapped to the peer.
	 */
	public static byte[] selfAES128Key;
	/**
	 * Peer's stream key after unwrapping; subscribeStream subscribes only once this is non-null.
	 */
	public static byte[] otherAES128Key;
	/**
	 * Invite array kept when an invite from the current peer arrives before our own key was sent.
	 * checkIfReceiveCallInvite replays it and checkCallEndSignal compares against it.
	 */
	public JSONArray tempjsonArray;
	/**
	 * Node list. getSelfNodeID adds the own node without duplicates, and the reconnect methods
	 * remove it again.
	 */
	public ArrayList<Integer> nodeIDMutArray = new ArrayList<Integer>();
	public boolean hasSendCallInvite;//自己是否已经发出了通话邀请,true-已经发出通话邀请,fasle-未发通话邀请.
	/**
	 * Wrapped keys that arrived for streams other than other_streamID, keyed by stream ID. A
	 * second key for the same stream replaces the first, and subscribeStream looks here when
	 * otherAES128Key is still null.
	 */
	public static HashMap<Long, String> tempAESKeyDic = new HashMap<Long, String>();
	public boolean receiveInviteSignal;//是否收到通话邀请
	/**
	 * Set whenever the peer ends, refuses, is busy or silently refuses. While it is true, an
	 * invite from the current peer skips the simultaneous-call path.
	 */
	public boolean refuseNextCallSignal;
	/**
	 * Makes the deferred invite check in sendCallSignal run at most once per setDelegate, on the
	 * first AESKEY send.
	 */
	public boolean needCheckAutoAnswer;
	
	/**
	 * Cancelled and cleared when a 2_7 or 2_8 reconnect message arrives.
	 */
	public Timer nodeRosterRemove_T;
	/**
	 * While true, OnStreamJoin creates our own stream. Sending ErConn or receiving 2_8 clears it.
	 */
	public boolean needResponseStreamJoin;
	/**
	 * These four fields are set together by setCallRemedyParams and reset together by
	 * clearCallRemedyParams.
	 */
	public static boolean mNeedRemedy;
	public static IJucoreServiceCallback mParamJucoreServiceCB;
	public static Context mParamContext;
	public static IncomingMessage mCallAESKeyCmd;
	/**
	 * When true, an end message that matches no known call is only logged and is not added to
	 * pendingFriendIds.
	 */
	public boolean notInsertMissedCall;

	/**
	 * Synchronized lazy creation. init runs only when the instance is first built, so later calls
	 * return the live state untouched.
	 */
	public static synchronized CallMsgManage getInstance() {
		if (instance == null) {
			instance = new CallMsgManage();
			init();
		}
		return instance;
	}
	/**
	 * Resets the static call state to 0 and null. setDelegateToNil uses -1 instead. The guards
	 * below test 0 (mutePlay, startPlaying, stopPlaying, stopRecording, hold/unhold) or -1
	 * (unMutePlay, startRecording), so which reset ran last decides which guards pass.
	 */
	public static void init(){
		call_sessionID = 0L;
		other_streamID = 0L;
		self_streamID = 0L;
		addressID_H = 0L;
		addressID_L = 0L;
		self_NodeID = 0;
		other_NodeID = 0;
		selfAES128Key = null;
		otherAES128Key = null;
		// Instance flags and the node list are left as they are here; only the static key buffer
		// is emptied.
		tempAESKeyDic.clear();
		
	}

	/**
	 * Resets every field that setCallRemedyParams sets, so a following call starts with no saved
	 * command.
	 */
	public static void clearCallRemedyParams() {
		mNeedRemedy = false;
		mCallAESKeyCmd = null;
		mParamContext = null;
		mParamJucoreServiceCB = null;
	}

	/**
	 * A null type changes nothing. Any other type marks the remedy as needed and saves the
	 * callback and context. Only "2_0" replaces mCallAESKeyCmd, so other types keep any command
	 * saved earlier.
	 */
	public static void setCallRemedyParams(String type, IncomingMessage callAESKeyCmd,
			IJucoreServiceCallback jucoreServiceCB, Context context) {
		if (type == null) {
			return;
		}
		mNeedRemedy = true;
		mParamJucoreServiceCB = jucoreServiceCB;
		mParamContext = context;
		// 只有 AESKEY 命令需要保存以便补发处理
		if (type.equals("2_0")) {
			mCallAESKeyCmd = callAESKeyCmd;
		}
	}

	/**
	 * A null activity keeps the previous screen. The per-call flags are reset on every call, so a
	 * new call screen must call this before signalling starts.
	 */
	public void setDelegate(Activity activity) {
		if (activity != null) {
			this.activity = activity;
		}
		jucore = Jucore.getInstance();
		needResponseStreamJoin = true;
		hasSendCallInvite = false;
		receiveInviteSignal = false;
		refuseNextCallSignal = false;
		needCheckAutoAnswer = true;
		tempjsonArray = null;
	}
	/**
	 * Only drops the screen reference; flags and static call state survive until setDelegateToNil.
	 */
	public void removeDelegate() {
		activity = null;
	}

	/**
	 * Marks all identifiers as -1 and drops both keys, the stored invite, node list and key
	 * buffer. The activity and the signalling flags are left as they are.
	 */
	public void setDelegateToNil() {
		Logger.logInfo(TAG, "电话相关参数重置");
		call_sessionID = -1L;
		other_streamID = -1L;
		self_streamID = -1L;
		addressID_H = -1L;
		addressID_L = -1L;
		self_NodeID = -1;
		other_NodeID = -1;
		selfAES128Key = null;
		otherAES128Key = null;
		tempjsonArray = null;
		nodeIDMutArray.clear();
		tempAESKeyDic.clear();
	}
	/**
	 * Pauses only our outgoing stream; unMutePlay resumes it through startRecording.
	 */
	public void mutePlay() {
		if (self_streamID != 0L) {
			jucore.getSessionInstance().PauseStream(this.self_streamID);
		}
	}

	public void unMutePlay() {
		if (-1L != self_streamID) {
			startRecording();
		}
	}

	/**
	 * Starts our outgoing stream with the second argument false; unMutePlay and unHoldStream reuse
	 * this.
	 */
	public void startRecording() {
		if (-1L != self_streamID) {
			Logger.logInfo(TAG, "step -> start recording: streamID ="
					+ self_streamID);
			jucore.getSessionInstance().StartStream(self_streamID, false);
		}
	}

	/**
	 * Starts playback of the peer stream. It is skipped only when other_streamID is 0.
	 */
	public void startPlaying() {
		if (other_streamID != 0L) {
			Logger.logInfo(TAG,
					"step -> StartPlaying: other_streamID =" + other_streamID);
			jucore.getSessionInstance().StartStream(other_streamID, false);
		}
	}

	/**
	 * Re-fetches Jucore itself, so it works even before jucore is assigned. It stops before
	 * leaving, and the 2_7 and 2_8 handlers call it before they overwrite other_streamID with the
	 * new peer stream.
	 */
	public void stopPlaying() {
		if (other_streamID != 0L) {
			Logger.logInfo(TAG, "step -> StopPlaying and leave: other_streamID = " + other_streamID);
			jucore = Jucore.getInstance();
			jucore.getSessionInstance().StopStream(other_streamID);
			jucore.getSessionInstance().LeaveStream(other_streamID);
		}
	}

	/**
	 * Stops, then leaves, our outgoing stream. The reconnect methods call it before clearing
	 * self_streamID.
	 */
	public void stopRecording() {
		if (self_streamID != 0L) {
			Logger.logInfo(TAG, "step -> StopRecording and leave: self_streamID ="+ self_streamID);
			jucore.getSessionInstance().StopStream(self_streamID);
			jucore.getSessionInstance().LeaveStream(self_streamID);
		}
	}

	public void enableSpeaker() {
		jucore.getClientInstance().EnableSpeaker(true);
	}

	public void disableSpeaker() {
		jucore.getClientInstance().EnableSpeaker(false);
	}

	/**
	 * The guard tests self_streamID, yet the peer stream is paused too. In earphone mode our
	 * outgoing stream keeps running.
	 */
	public void holdStream(boolean isUseEarphone) {
		if (self_streamID != 0L) {
			// 暂停对方在本地的流
			jucore.getSessionInstance().PauseStream(other_streamID);
			// 如果不是耳机模式，则暂停本地在对方的流。
			if (!isUseEarphone) {
				jucore.getSessionInstance().PauseStream(self_streamID);
			}
		}

	}

	/**
	 * Mirror of holdStream. startPlaying has its own check on other_streamID, and the outgoing
	 * stream restarts only when not in earphone mode.
	 */
	public void unHoldStream(boolean isUseEarphone) {
		if (self_streamID != 0L) {
			// 恢复对方在本地的流
			startPlaying();
			if (!isUseEarphone) {
				// 如果不是耳机模式，则恢复本地在对方的流
				startRecording();
			}
		}
	}

	/**
	 * Does not store sessionID in call_sessionID; for the caller, OnSessionJoin records the joined
	 * ID.
	 */
	public void sessionCreate(long sessionID) {
		Logger.logInfo(TAG, "*****sessionCreate beging******");
		jucore.getSessionInstance().CreateSession(sessionID, null);
		
	}

	/**
	 * Joins whatever call_sessionID holds at the moment, so callers assign it first, as the
	 * simultaneous-call branch does before rejoining.
	 */
	public void joinCallSession() {
		Logger.logInfo(TAG, "step -> Join call session begin sessionID="+ call_sessionID);
		jucore.getSessionInstance().JoineSession(call_sessionID, null);
		
	}

	public void leaveSession() {
		Logger.logInfo(TAG, "step -> Leave Session...");
		Jucore.getInstance().getSessionInstance().LeaveSession(null);
	}
	
	/**
	 * Reads an invite array laid out as sendCallSignal's Invite case writes it: [type, streamID,
	 * sessionID, addrH, addrL, nodeID, msgId, senderUserId]. For example, ["2_1",40,900,7,8,3,...]
	 * sets other_streamID 40, call_sessionID 900 and other_NodeID 3. A parse failure partway
	 * leaves the fields read so far updated.
	 */
	public void remoreCallInvite(String msg) {

		try {
			JSONObject json = new JSONObject(msg);
			JSONArray msgjsons = json.getJSONArray("2");
			UserSession userSession = UserSession.getInstance();
			userSession.getBillingHelper().aaView=false;
			
			 other_streamID = msgjsons.getLong(1);
			 call_sessionID = msgjsons.getLong(2);
			 Logger.logDebug(TAG, "remoreCallInvite other_streamID="+other_streamID);
            
			 addressID_H = msgjsons.getLong(3);
			 addressID_L = msgjsons.getLong(4);
			 other_NodeID = msgjsons.getInt(5);
			 addOtherNodeID();
			 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dispatches on the type string at index 0 of array "2". The meta bytes are decoded with the
	 * platform default charset. If parsing fails, type stays null and the method returns after
	 * logging.
	 */
	public void onCallMessageFrom(IncomingMessage im, Context context,final IJucoreServiceCallback onNotiCallBack) {
		IncomingMessage msg = im;
		
		DtUser fromUser = msg.fromUser;
		DtMessage dtMsg = msg.msg;
		String msgstr = new String(dtMsg.pUTF8_Meta);
		JSONObject json = null;
		String type = null;
		JSONArray msgjsons = null;
		try {
			json = new JSONObject(msgstr);
			msgjsons = json.getJSONArray("2");
			Logger.logInfo(TAG, "**********onCallMessageFrom**********"+msgjsons.toString());
			type = msgjsons.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Logger.logInfo(TAG, "***收到消息，来自：：：  "+fromUser.userID);
		Logger.logInfo(TAG, "onCallMessageFrom type="+type);
		if (type == null) {
			return;
		}
		// Invite. It is handled only for a known friend; getAuthorityLevel picks the branch, and
		// values other than 1 and 2 are ignored.
		if (type.equals("2_1")) {
			UserSession userSession = UserSession.getInstance();
			CallState callState = userSession.getBillingHelper();
			
			Friend friend = AppStateUtil.getFriendById(fromUser.userID);
			
			if (friend != null) {

				CallRecord myCallRecord = null;

				int mediaType = AppStateUtil.getAuthorityLevel(friend);

				if (mediaType == 1) {
					
					Logger.logInfo(TAG, "step ->当前密码好友来电,根据实际情况判断");

					AnalyticsReporter.sendLogEvent(activity, "Call Voip", "call_voip_start_receiver", null, 0L);

					// Simultaneous call: our outgoing call is active to this same user and no
					// refuse is pending. The handling then depends on whether our own key has
					// already gone out.
					if (callState.acStatus&& callState.curCid == fromUser.userID&&!refuseNextCallSignal) {
						Logger.logInfo(TAG, "******互打时对方的Id：："+callState.curCid);
						receiveInviteSignal = true;
						// hasSendCallInvite becomes true when the AESKEY signal is sent. Until
						// then the invite is stored and checkIfReceiveCallInvite finishes the work
						// after that send.
						if (hasSendCallInvite) {
							Logger.logInfo(TAG, "******收到电话邀请时自己已经发过电话请求**********");
							try {
								other_streamID = msgjsons.getLong(1);
								long tempSessionID = msgjsons.getLong(2);
								// 两人同时打电话
								Logger.logInfo(TAG,"step -> 好友同时拨打，对Session进行取舍"+CallMsgManage.call_sessionID + "::::"+ tempSessionID);
								// The lower session ID wins. With ours 900 and theirs 300, we stop
								// recording, leave 900, join 300 and auto-answer. With ours 300
								// and theirs 900, or with equal IDs, we keep our session and only
								// copy the address and node fields.
								if (CallMsgManage.call_sessionID > tempSessionID) {
									Logger.logInfo(TAG,"step -> 停用自已的 sessionID.转接听方");
									stopRecording();
									leaveSession();
									CallMsgManage.call_sessionID = tempSessionID;
									joinCallSession();
									if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity")) {
										((CallActivity) activity).autoAnswerCall(CallMsgManage.call_sessionID);
									}
								}
								addressID_H = msgjsons.getLong(3);
								addressID_L = msgjsons.getLong(4);
								other_NodeID = msgjsons.getInt(5);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Logger.logInfo(TAG,"**********收到电话邀请时还没有发过电话请求**********");
							if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity")) {
								// The invite is kept only while CallActivity is showing; otherwise
								// it is dropped and no deferred check can use it.
								tempjsonArray = msgjsons;
								((CallActivity) activity).onAutoAnswerBeforeInvite();
							}
						}
					} else {
						// Idle state: no active call, no call views and no other call flags set.
						// curCid and aaView are set before parsing so that messages arriving later
						// see a call in progress, and then the callback presents the new call.
						if (!callState.acStatus&&!callState.acView&&!callState.aaView&&!callState.sCall&&!callState.apCalling) {
							Logger.logInfo(TAG, "step -> app在前后台，收到好友来电消息。");
							CallState usm = null;
							usm = UserSession.getInstance().getBillingHelper();
							usm.curCid = fromUser.userID;
							usm.aaView = true;

							try {
								other_streamID = msgjsons.getLong(1);
								call_sessionID = msgjsons.getLong(2);
								addressID_H = msgjsons.getLong(3);
								addressID_L = msgjsons.getLong(4);
								other_NodeID = msgjsons.getInt(5);
								addOtherNodeID();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							onNotiCallBack.newVoipCallMessage(mediaType, friend);
						} else {
							// Busy: the caller gets a 2_10 auto-refuse, and a missed-call record
							// and a short notification are created locally.
							Logger.logInfo(TAG,"******通话中  正在拨打时、正在接听时、已在app通话中、已在系统电话时收到来电消息时，自动拒接来电。*****");
							
							sendCallSignal(friend.userId,enum_CallInvite.CallInvite_Type_AutoRefuse);
							long fUserID=0;
							try {
								fUserID = msgjsons.getLong(1);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Linear duplicate check. j reaches size only when no entry matched;
							// for example, with list [5,9] and value 9, j stops at 1 and nothing
							// is added.
							int j =0;
							for (j=0;j<UserSession.getInstance().pendingFriendIds.size();j++) {
								if (UserSession.getInstance().pendingFriendIds.get(j) == fUserID) {
									break;
								}
							}
							if (j == UserSession.getInstance().pendingFriendIds.size()) {
								UserSession.getInstance().pendingFriendIds.add(fUserID);
							}
							
							// The record is stamped with local time in the given pattern; a new
							// formatter is built on each call.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String time = sdf.format(new Date());
							myCallRecord = new CallRecord(friend.kID, 1,"missed", time, 1, friend.authorityId);

							myCallRecord.saveToDatabase(context);

							// The notification opens an empty Intent and uses fixed ID 11, so a
							// newer one replaces an older one still showing.
							Intent intent = new Intent();			
							String notiInfo = context.getString(R.string.is_calling_you, friend.getName());
							NotificationContext nc = new NotificationContext(context);
							final Notification.Builder b = nc.createBuilder();
							String contenttitle = context.getString(R.string.cysano);
							b.setWhen(System.currentTimeMillis());
							b.setTicker(notiInfo);
							// In hide mode the icon is blank and the title null. Otherwise API 21
							// and up get the white icon and older versions the regular one.
							boolean isHideMode = SecuritySettings.isHideMode(context);
							if (isHideMode) { 
								b.setSmallIcon(R.drawable.welcome_blank_icon32);
							} else {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									b.setSmallIcon(R.drawable.welcome_white_icon32);
								} else {
									b.setSmallIcon(R.drawable.welcome_icon32);
								}
							}
							
							PendingIntent pendingIntent = TelviVexUtil.getActivityPendingIntent(context, 
									0, intent, 0);
							
							b.setContentTitle(isHideMode ? null : contenttitle).
								setContentText(notiInfo).
								setContentIntent(pendingIntent);
							b.setAutoCancel(true);
							// getNotification is the older Notification.Builder name for build().
							Notification notification = b.getNotification();
							final NotificationManager notificationManage = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManage.notify(11, notification);
							// Removes notification 11 after 10 seconds and then cancels the timer
							// so its thread ends. Any notification posted with ID 11 inside that
							// window is removed too.
							final Timer roundTrip_T = new Timer("roundTripTimer");
							TimerTask task = new TimerTask(){
								@Override
								public void run() {
								    notificationManage.cancel(11);
								    roundTrip_T.cancel();
								}
							};	
							roundTrip_T.schedule(task, 10000L);
						}
					}

				} else if (mediaType == 2) {
					// Lower authority level: the call is never offered. A missed entry is written
					// straight to the call log and the caller gets a 2_16 reply.
					Logger.logInfo(TAG, "step -> 非当前密码好友来电，自动拒绝并插写未接记录。");
					try {
						msgjsons.getLong(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					// The record shows a zero duration; groupId 0 and a null phone number are
					// written explicitly.
					CallRecord callRecord = new CallRecord();
					callRecord.groupId = 0L;
					callRecord.displayName = friend.getName();
					callRecord.friendId = friend.kID;
					callRecord.sortKey = sdf.format(new Date());
					callRecord.status = "00:00:00";
					callRecord.direction = 1;
					callRecord.state = 1;
					callRecord.callType = 1;
					callRecord.phoneNumber = null;
					callRecord.retryCount = 0;
					callRecord.mediaType = friend.authorityId;

					CallLogDao.insertCallLog(callRecord, context);

					// On the caller's side, 2_16 during an active call sets refuseNextCallSignal
					// and calls onBeRefusedSilent.
					sendCallSignal(fromUser.userID,enum_CallInvite.CallInvite_Type_RefuseNoBusy);
				}

			}
		} else if (type.equals("2_4")) {
			// End call, read as [type, streamID, sessionID, ...]. The branches test, in order: the
			// pair (1, 1); a match with the current call; a match with the stored invite;
			// otherwise the message is treated as unrelated.
			Friend friend = AppStateUtil.getFriendById(fromUser.userID);
			// 拨打方/接听方 挂断电话
			Logger.logInfo(TAG, "voip-call收到挂断电话的命令。");

			AnalyticsReporter.sendLogEvent(activity, "Call Voip", "call_voip_end_receiver", null, 0L);
			// Both stay 0 if parsing fails, so that message falls through to the later branches.
			long tempStreamID = 0;
			long tempSessionID = 0;
			try {
				tempStreamID = msgjsons.getLong(1);
				tempSessionID = msgjsons.getLong(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (tempSessionID == 1 && tempStreamID == 1) {
				refuseNextCallSignal = true;
				Logger.logInfo(TAG, "step -> 自动接通未完成前挂断。");
				if(activity instanceof CallActivity)((CallActivity)activity).onBusy();
			} else if (tempSessionID == CallMsgManage.call_sessionID && tempStreamID == other_streamID) {
				// Matches the current call. While the call is active and a screen exists, it sets
				// the refuse flag and lets that screen end. When the call is not active, it is
				// reported as missed and aaView is cleared.
				UserSession userSession = UserSession.getInstance();
				boolean acStatus = userSession.getBillingHelper().acStatus;
				if (acStatus) {
					if (activity != null) {
						refuseNextCallSignal = true;
						Logger.logInfo(TAG, "step -> 收到挂断电话命令前，本人未点击挂断按钮。");
						if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
							((CallActivity) activity).endCallTimeout();
						} else if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
							((ReceiveCallActivity) activity).onHoldCall();
						} else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
							((RemoteAnswerCallActivity) activity).onCallHoldReceived();
						}
					} else {
						Logger.logInfo(TAG, "step -> 收到挂断电话命令前，本人已点击挂断按钮。");
					}
				} else {
					// Not active means our side never connected, so the end counts as a missed
					// incoming call.
					Logger.logInfo(TAG, "step 015 -> 发出通知告知接听方有未接电话。");
					onNotiCallBack.newMissedVoipCallNoti(friend);
					userSession.getBillingHelper().aaView = false;
				}
			} else if (checkCallEndSignal(tempStreamID, tempjsonArray)) {
				// 两方同时打电话
				if (activity != null) {
					// checkCallEndSignal matched the end message's stream ID against the stored
					// invite, so the peer ended a simultaneous call before auto-answer. We reply
					// with our own end signal.
					refuseNextCallSignal = true;
					Logger.logInfo(TAG, "step -> 同时互打，未自动接通就被 End。");
					sendCallSignal(fromUser.userID,enum_CallInvite.CallInvite_Type_Endcall);
					if (this.activity != null 
							&& this.activity.getLocalClassName().contains("ui.call.CallActivity")){
						((CallActivity) activity).endCallTimeout();						
					}

				}
			} else {
				// An end for no known call. Index 1 is recorded in pendingFriendIds once, using
				// the same duplicate check as above.
				if (!notInsertMissedCall) {
					
					Logger.logInfo(TAG, "step -> 收到非当前通话的挂断命令。");
					long friendId = 0;
					try {
						friendId = msgjsons.getLong(1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int j =0;
					for (j=0;j<UserSession.getInstance().pendingFriendIds.size();j++) {
						if (UserSession.getInstance().pendingFriendIds.get(j) == friendId) {
							break;
						}
					}
					if (j == UserSession.getInstance().pendingFriendIds.size()) {
						UserSession.getInstance().pendingFriendIds.add(friendId);
					}
				}
				else {
					Logger.logInfo(TAG, "step -> 拨打双方同时挂断电话。");
				}
			}
		} else if (type.equals("2_3")) {
			// Refusal, read as [type, streamID, sessionID]. The sender writes its other_streamID,
			// which is our self_streamID, so that is what index 1 is compared with. It applies
			// only during an active call.
			long statusInfor = 0;
			long tempSessionID = 0;
			try {
				statusInfor = msgjsons.getLong(1);
				tempSessionID = msgjsons.getLong(2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UserSession userSession = UserSession.getInstance();
			boolean acStatus = userSession.getBillingHelper().acStatus;
			if (tempSessionID == CallMsgManage.call_sessionID && statusInfor == CallMsgManage.self_streamID && acStatus) {
				refuseNextCallSignal = true;
				if(activity instanceof CallActivity)((CallActivity)activity).onBusy();
			}
		} else if (type.equals("2_0")) {
			
			
			// Key message: [type, streamID, wrappedKey].
			long tempStreamID = 0;
			try {
				tempStreamID = msgjsons.getLong(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Logger.logInfo(TAG, "step -> 收到AESKEY命令，tempStreamID为:::"+ tempStreamID + ":::local_streamID为："+ other_streamID);
			// If the incoming stream is exactly 6 above the stored one, the stored one is moved to
			// it. For example, stored 100 and incoming 106 give other_streamID 106, and the key is
			// then accepted by the next check.
			if (tempStreamID - 6L == other_streamID){
				other_streamID = other_streamID + 6L;
			}
			
			if (tempStreamID == other_streamID) {
				// The first key for the current stream wins; later ones are only logged.
				if (otherAES128Key == null) {
					String appKey = null;
					try {
						appKey = msgjsons.getString(2);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Unwrapping reverses the sender's steps: Base64-decode, RSA-decrypt with our
					// private key, then Base64-decode the resulting text into the raw AES key.
					byte[] temp = decodeBase64(appKey);
					if (temp != null && temp.length > 0) {
						CryptoManager cryptoManager = new CryptoManager();
						byte[] zz = cryptoManager .rsaDecryptWithMyKey(temp);

						if (zz != null && zz.length > 0) {
							Logger.logInfo(TAG, "*****接other长度******" + zz.length);
							otherAES128Key = decodeBase64(new String(zz));
							if (otherAES128Key != null) {
								Logger.logInfo(TAG, "*****接收的aeskey长度******"+ otherAES128Key.length);
							}
							if (otherAES128Key == null) {
								Logger.logInfo(TAG,"step -> 2 Key decrypt failed.");
							} else {
								Logger.logInfo(TAG, "step -> 收到当前通话的 Key");
								
							}
						} else {
							Logger.logInfo(TAG, "other other.length <= 0");
							// The RSA step gave nothing. Our public key is republished and a
							// reinstall invite goes to the sender.
							String mypublicKey = (new CryptoManager())	.getMyPubKeyString();
							Jucore.getInstance().getClientInstance().UpdateMyPublicKey(0L, 0, mypublicKey);
							InviteSender.sendReinstallInvite(fromUser.userID,UserSession.getInstance().getAppContext());
						}
					} else
						Logger.logInfo(TAG, "other baseCode.length <= 0");
				} else {
					Logger.logInfo(TAG, "step -> 收到 Key 命令前 Key 已附值");
				}
			} else {
				// A key for another stream is buffered still wrapped; subscribeStream unwraps it
				// once other_streamID matches.
				try {
					String appKey = msgjsons.getString(2);
					tempAESKeyDic.put(tempStreamID, appKey);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Logger.logInfo(TAG, "step -> 收到非当前通话的 Key");
			}
		} else if (type.equals("2_2")) {
			// 接听方 接受通话邀请
			Logger.logInfo(TAG, "step -> 收到接听方接听电话的命令。");
			// Confirm from the callee, read as [type, streamID, wrappedKey, addrH, addrL, nodeID,
			// sessionID]. Unlike the invite, the session ID sits at index 6, and it must equal
			// ours while our call is active.
			UserSession userSession = UserSession.getInstance();
			boolean acStatus = userSession.getBillingHelper().acStatus;
			if (acStatus) {
				try {
					long tempSessionID = msgjsons.getLong(6);
					
					if (tempSessionID == CallMsgManage.call_sessionID) {
						other_streamID = msgjsons.getLong(1);
						
						String appkey = null;
						try {
							appkey = msgjsons.getString(2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The subscribe step runs when the RSA step returned bytes, even if the
						// final decode fails; subscribeStream then uses the buffer or retries.
						byte[] temp = decodeBase64(appkey);
						 CryptoManager cryptoManager = new CryptoManager();
						 if (temp != null && temp.length > 0) {
							 
							 byte[] other = cryptoManager
								.rsaDecryptWithMyKey(temp);
							 if (other != null && other.length > 0) {
							 
								 otherAES128Key = decodeBase64(new String(other));
								
								if (otherAES128Key != null) {
									Logger.logInfo(TAG, "*****接收长度******"+ otherAES128Key.length);
								}
								
								if (otherAES128Key == null) {
									Logger.logInfo(TAG,"step -> 1 Key decrypt failed.");
								}
								try {
									addressID_H = msgjsons.getLong(3);
									addressID_L = msgjsons.getLong(4);
									other_NodeID = msgjsons.getInt(5);
									addOtherNodeID();
									Logger.logInfo(TAG, "***confirm时进行subscribeStream***");
									subscribeStream();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								Logger.logError(TAG, "other is null");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}  else if (type.equals("2_12")) {
			
			// Round-trip probe: the reply 2_13 carries our current session ID.
			Logger.logInfo(TAG, "step -> 收到全程回执的询问命令。");
			// 拨打方发出询问全程回执，接听方回复全程回执的回执
			sendCallSignal(fromUser.userID,enum_CallInvite.CallInvite_Type_ConfirmRoundTrip);
		} else if (type.equals("2_13")) {
			// Round-trip answer, passed to whichever call screen is showing.
			Logger.logInfo(TAG, "step -> 收到全程回执的回答命令。");
			if(activity!=null){
				if (this.activity.getLocalClassName().contains("ui.call.CallActivity")) {
					((CallActivity) activity).checkRoundTrip();
				} else if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
					((ReceiveCallActivity) activity).resetRoundTrip();
				}else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
					((RemoteAnswerCallActivity) activity).checkRoundTrip();
				}
			}
		}  else if (type.equals("2_5")) {
			// Peer put the call on hold; only the screen reacts, and the streams are left
			// unchanged here.
			if(activity!=null){
				if (activity.getLocalClassName().contains("ui.call.CallActivity")) {
					((CallActivity) activity).showCalleeBusy();
				} else if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
					((ReceiveCallActivity) activity).showCalleeBusy();
				}else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
					((RemoteAnswerCallActivity) activity).onCalleeOnAnotherCall();
				}
			}
		} else if (type.equals("2_6")) {
			// Peer resumed from hold; the screen clears its busy display.
			if(activity!=null){
				if (activity.getLocalClassName().contains("ui.call.CallActivity")) {
					((CallActivity) activity).hideCalleeBusy();
				} else if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
					((ReceiveCallActivity) activity).clearCalleeBusy();
				}else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
					((RemoteAnswerCallActivity) activity).clearOtherCallState();
				}
			}
		} else if (type.equals("2_16")) {
			// Silent refusal from a peer whose level blocks our call; it has effect only while our
			// call is active.
			Logger.logInfo(TAG, "step -> 接听方已在前台。");
			if (UserSession.getInstance().getBillingHelper().acStatus) {
				refuseNextCallSignal = true;
				if(activity instanceof CallActivity)((CallActivity)activity).onBeRefusedSilent();
			}
		} else if (type.equals("2_10")) {
			// The peer auto-refused because it is busy. The refuse flag stops a crossing invite
			// from being handled as simultaneous.
			if (UserSession.getInstance().getBillingHelper().acStatus) {
				refuseNextCallSignal = true;
				if(activity!=null){
					if(activity instanceof CallActivity)((CallActivity)activity).onBusy();
				} 
			}
		} else if (type.equals("2_7")) {
			
			// Caller reconnected during the call: [type, streamID, sessionID, addrH, addrL,
			// nodeID, wrappedKey]. The old peer stream is dropped, the fields are replaced, the
			// new key is unwrapped and subscribed, and then the receiving screen runs autoEndCall.
			Logger.logInfo(TAG, "step -> 收到拨打方断线重连后的命令。");
			stopPlaying();
			if(nodeRosterRemove_T != null) {
				nodeRosterRemove_T.cancel();
				nodeRosterRemove_T = null;
			}
			try {
				
				long frientId = msgjsons.getLong(1);
				int k =0;
				for (k=0;k<UserSession.getInstance().pendingFriendIds.size();k++) {
					if (UserSession.getInstance().pendingFriendIds.get(k) == frientId) {
						break;
					}
				}
				UserSession.getInstance().pendingFriendIds.add(frientId);
				// From here the peer's stream is the new one from index 1, so the subscribe below
				// targets it.
				other_streamID
				= frientId;
				CallMsgManage.call_sessionID = msgjsons.getLong(2);
				addressID_H = msgjsons.getLong(3);
				addressID_L = msgjsons.getLong(4);
				other_NodeID = msgjsons.getInt(5);
				addOtherNodeID();
				String appkey = null;
				try {
					appkey = msgjsons.getString(6);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				byte[] temp = decodeBase64(appkey);
				 CryptoManager cryptoManager = new CryptoManager();
				 // A null at any stage leaves otherAES128Key null, and subscribeStream then falls
				 // back to the buffer or to timed retries.
				 byte[] other = temp == null ? null : cryptoManager .rsaDecryptWithMyKey(temp);
				 otherAES128Key = other == null ? null : decodeBase64(new String(other));
				if (otherAES128Key == null) {
					Logger.logInfo(TAG, "step -> 5 Key decrypt failed.");
				}
				Logger.logInfo(TAG, "***收到拨打方断线重连后的命令时进行subscribeStream***");
				subscribeStream();
				if(activity != null){
					if (activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
						((ReceiveCallActivity) activity).autoEndCall();
					} else if (activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
						((RemoteAnswerCallActivity) activity).autoEndCall();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		} else if (type.equals("2_8")) {
			// Callee reconnected: [type, streamID, wrappedKey, addrH, addrL, nodeID]. The key held
			// from before is reused and the wrapped one is not read here.
			Logger.logInfo(TAG, "step -> 收到接听方断线重连后的命令。");
			
			stopPlaying();
			if (nodeRosterRemove_T != null) {
				nodeRosterRemove_T.cancel();
				nodeRosterRemove_T = null;
			}
			try {
				long frientId = msgjsons.getLong(1);
				int k =0;
				for (k=0;k<UserSession.getInstance().pendingFriendIds.size();k++) {
					if (UserSession.getInstance().pendingFriendIds.get(k) == frientId) {
						break;
					}
				}
				UserSession.getInstance().pendingFriendIds.add(frientId);
				
				other_streamID = frientId;
				// Index 2 holds the wrapped key in arrays from EeConn, so optLong returns the
				// current session ID unless that text parses as a number.
				CallMsgManage.call_sessionID = msgjsons.optLong(2, CallMsgManage.call_sessionID);
				addressID_H = msgjsons.getLong(3);
				addressID_L = msgjsons.getLong(4);
				other_NodeID = msgjsons.getInt(5);
				addOtherNodeID();
				
				// Cleared before subscribing so that the next OnStreamJoin does not create a
				// second outgoing stream.
				needResponseStreamJoin = false;
				Logger.logInfo(TAG, "***收到接听方断线重连后的命令是进行的subscribeStream***");
				subscribeStream();
				

			} catch (JSONException e) {
				e.printStackTrace();
			}
			 
		} else if (type.equals("2_11")) {
			// Caller re-invited before connecting. The node list is emptied because the earlier
			// values no longer apply.
			Logger.logInfo(TAG, "step -> 接听方接通前收到拨打方断线重连后更新相关参数。");
			try {
				other_streamID = msgjsons.getLong(1);
				CallMsgManage.call_sessionID = msgjsons.getLong(2);
				addressID_H = msgjsons.getLong(3);
				addressID_L = msgjsons.getLong(4);
				other_NodeID = msgjsons.getInt(5);
				nodeIDMutArray.clear();
				addOtherNodeID();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type.equals("2_14")) {
			
		} else if (type.equals("2_15")) {
			// A request to show the call screen again; CallActivity resends its invites.
			if(activity != null){
			if(activity instanceof CallActivity)((CallActivity)activity).sendInvites();
			}
		}
	}

	/**
	 * Builds a type-6 message whose meta is {"2":[type, fields..., msgId, ownUserId]} followed by
	 * "\0". The first switch fills the fields and the second sends, with a per-type final
	 * argument. Key-carrying cases return without sending when the key is missing or wrapping
	 * fails; the default case builds an array with no type and sends nothing.
	 */
	public void sendCallSignal(long friendUserId,
			enum_CallInvite CallType) {

		Logger.logInfo(TAG, "***发送消息给：：：  "+friendUserId);
		
		Jucore jucore = Jucore.getInstance();
		this.jucore = jucore;
		JSONArray msgjsons = new JSONArray();
		
		// The trailing "\0" is counted in the content length: 12 bytes.
		String srcContent = "Call Invite\0";
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 6;
		dtMsg.pUTF8_Content = srcContent.getBytes();
		dtMsg.msgContentLen = srcContent.getBytes().length;
		// A fresh ID for every signal, appended near the end of the array by the code after the
		// switch.
		dtMsg.msgId = jucore.getMessageInstance().AllocMessageID();
		UserSession userSession = UserSession.getInstance();
		switch (CallType) {
		case CallInvite_Type_Invite: {

			Logger.logInfo(TAG, "***localAddressID ****"+ 0L);
			// Our address comes from the billing helper, not from addressID_H/L, which hold the
			// peer's. A full invite reads ["2_1", self_streamID, call_sessionID, H, L,
			// self_NodeID, msgId, userId].
			long _32id_H = userSession.getBillingHelper().h32Id; 

			long _32id_L = userSession.getBillingHelper().l32Id; 

			msgjsons.put("2_1");
			msgjsons.put(CallMsgManage.self_streamID); // 拨打方在本地的
														// stream
			msgjsons.put(CallMsgManage.call_sessionID);
			msgjsons.put(_32id_H);
			msgjsons.put(_32id_L);
 			msgjsons.put(CallMsgManage.self_NodeID);
			Logger.logInfo(TAG, "发送电话邀请::" + msgjsons.toString()+ " self_streamID="+CallMsgManage.self_streamID);
			AnalyticsReporter.sendLogEvent(activity, "Call Voip", "call_voip_start_sender", null, 0L);
			break;
		}

		// Sends other_streamID, which the receiver compares with its own self_streamID.
		case CallInvite_Type_Refuse: {
			msgjsons.put("2_3");
			msgjsons.put(CallMsgManage.other_streamID);
			msgjsons.put(CallMsgManage.call_sessionID);

			break;
		}

		case CallInvite_Type_Confirm: {
			if (CallMsgManage.selfAES128Key == null) {
				Logger.logError("CallInvite_Type_AESKEY", "selfAES128Key empty!");
				return;
			}

			long _32id_Hr = userSession.getBillingHelper().h32Id;
			long _32id_Lr = userSession.getBillingHelper().l32Id;

			CryptoManager cryptoManager = new CryptoManager();
			// Wrapping: our AES key becomes NO_WRAP Base64 text, its bytes are RSA-encrypted with
			// the friend's key, and the result is Base64-encoded again. The receiving handlers
			// undo these steps in reverse order.
			byte[] encode = cryptoManager
					.rsaEncryptWithFriendKey(
							friendUserId,
							android.util.Base64.encodeToString(selfAES128Key, Base64.NO_WRAP).getBytes());
			
			// Nothing is sent when encryption yields no bytes, so the caller never receives a
			// confirm without a key.
			if (encode == null || encode.length == 0) {
				Logger.logError("CallInvite_Type_Confirm", "encode empty!");
				return;
			}
			String simpleKey = android.util.Base64.encodeToString(encode, Base64.NO_WRAP);
			msgjsons.put("2_2");
			msgjsons.put(self_streamID);
			msgjsons.put(simpleKey);
			msgjsons.put(_32id_Hr);
			msgjsons.put(_32id_Lr);
			msgjsons.put(self_NodeID);
			msgjsons.put(call_sessionID);
			Logger.logInfo(TAG, "step -> 接听方发送确认接听电话::"+ msgjsons.toString());
			
			break;
		}

		// Carries our stream and session IDs, which the receiver compares with its other_streamID
		// and call_sessionID.
		case CallInvite_Type_Endcall: {
			msgjsons.put("2_4");
			msgjsons.put(self_streamID);
			msgjsons.put(call_sessionID);
			Logger.logInfo(TAG, "step -> 拨打方/接听方 EndCall 命令::"+ msgjsons.toString());
			AnalyticsReporter.sendLogEvent(activity, "Call Voip", "call_voip_end_sender", null, 0L);
			break;
		}

		// Hold and unhold carry only the type; the receiver maps them to 2_5 and 2_6 screen calls.
		case CallInvite_Type_Hold: {
			msgjsons.put("2_5");
			Logger.logInfo(TAG, "step -> 拨打方/接听方 Hold 命令。");
			break;
		}

		case CallInvite_Type_unHold: {
			msgjsons.put("2_6");
			Logger.logInfo(TAG, "step -> 拨打方/接听方 unHold 命令。");
			break;
		}

		case CallInvite_Type_AESKEY: {
			if (CallMsgManage.selfAES128Key == null) {
				Logger.logError("CallInvite_Type_AESKEY", "selfAES128Key empty!");
				return;
			}

			byte[] aesKey1 = CallMsgManage.selfAES128Key;
			String	aesKey = android.util.Base64.encodeToString(aesKey1, Base64.NO_WRAP);
			CryptoManager cryptoManager = new CryptoManager();
			// Same wrapping as the confirm case, but a missing key and a failed encryption each
			// return before anything is queued.
			byte[] encode = cryptoManager.rsaEncryptWithFriendKey(friendUserId, aesKey.getBytes());
			
			if (encode != null && encode.length != 0) 
			{	
				String simpleKey = android.util.Base64.encodeToString(encode, Base64.NO_WRAP);
				StringBuffer sb = new StringBuffer();
				for(int i =0; i<CallMsgManage.selfAES128Key.length;i++){
					sb.append(CallMsgManage.selfAES128Key[i] + " ");
				}
				Logger.logInfo(TAG, "*****发送的aeskey长度******"+CallMsgManage.selfAES128Key.length);
				msgjsons.put("2_0");
				msgjsons.put(self_streamID);
				msgjsons.put(simpleKey);
			}
			else
			{
				Logger.logError("CallInvite_Type_AESKEY", "aesKey1 empty!");
				return;
			}
			break;
		}

		// Layout matches the 2_7 handler, with the wrapped key last at index 6.
		case CallInvite_Type_ErConn: {
			long _32id_Hre = userSession.getBillingHelper().h32Id;
			long _32id_Lre = userSession.getBillingHelper().l32Id;
			CryptoManager cryptoManager = new CryptoManager();
			byte[] encode = cryptoManager
					.rsaEncryptWithFriendKey(
							friendUserId,
							android.util.Base64.encodeToString(selfAES128Key, Base64.NO_WRAP).getBytes());
			if (encode == null || encode.length == 0) {
				Logger.logError("CallInvite_Type_ErConn", "encode empty!");
				return;
			}
			String simpleKey = android.util.Base64.encodeToString(encode, Base64.NO_WRAP);
			msgjsons.put("2_7");
			msgjsons.put(self_streamID);
			msgjsons.put(call_sessionID);
			msgjsons.put(_32id_Hre);
			msgjsons.put(_32id_Lre);
			msgjsons.put(self_NodeID);
			msgjsons.put(simpleKey);
			Logger.logInfo(TAG, "step -> 拨打方通话中断线重连成功后，给接听方发送命令。");
			
			break;
		}

		// Layout matches the 2_8 handler, with the wrapped key at index 2 and no session ID.
		case CallInvite_Type_EeConn: {
			long _32id_Hr2 = userSession.getBillingHelper().h32Id;
			long _32id_Lr2 = userSession.getBillingHelper().l32Id;
			CryptoManager cryptoManager = new CryptoManager();
			byte[] encode = cryptoManager
					.rsaEncryptWithFriendKey(
							friendUserId,
							android.util.Base64.encodeToString(selfAES128Key, Base64.NO_WRAP).getBytes());
			if (encode == null || encode.length == 0) {
				Logger.logError("CallInvite_Type_EeConn", "encode empty!");
				return;
			}
			String simpleKey = android.util.Base64.encodeToString(encode, Base64.NO_WRAP);

			msgjsons.put("2_8");
			msgjsons.put(self_streamID);
			msgjsons.put(simpleKey);
			msgjsons.put(_32id_Hr2);
			msgjsons.put(_32id_Lr2);
			msgjsons.put(self_NodeID);

			Logger.logInfo(TAG, "step -> 接听方通话中断线重连成功后，给拨打方发送命令。");

			break;
		}
		// Same field order as an invite under type "2_11", so the receiver refreshes its fields
		// before answering.
		case CallInvite_Type_RErConn: {
			msgjsons.put("2_11");
			

			long _32id_Hr = userSession.getBillingHelper().h32Id;
			
			long _32id_Lr = userSession.getBillingHelper().l32Id;

			msgjsons.put(CallMsgManage.self_streamID);
			msgjsons.put(CallMsgManage.call_sessionID);
			msgjsons.put(_32id_Hr);
			msgjsons.put(_32id_Lr);
			msgjsons.put(CallMsgManage.self_NodeID);
			
			Logger.logInfo(TAG, "step -> 拨打方接通前断线重连成功后，重新发出电话邀请::"+ msgjsons.toString());
			break;
		}
		// Only the type is written; the message type switches to 7 at send time.
		case CallInvite_Type_PushEndCall: {
			msgjsons.put("2_9");
			Logger.logInfo("TAG", "step -> 为了提醒用户有未接电话，给其发送一条push消息。");
			break;
		}
		
		
		// Sent to a caller while we are busy; the receiver sets its refuse flag.
		case CallInvite_Type_AutoRefuse: {
			msgjsons.put("2_10");
			Logger.logInfo(TAG, "step -> 接听方发送拒接电话的命令::" + msgjsons.toString());
			break;
		}
		// Both round-trip signals carry call_sessionID at index 1.
		case CallInvite_Type_SendRoundTrip: {
			msgjsons.put("2_12");
			msgjsons.put(CallMsgManage.call_sessionID);
			Logger.logInfo(TAG, "step -> 拨打方/接听方 发出全程回执::" + msgjsons.toString());
			break;
		}
		case CallInvite_Type_ConfirmRoundTrip: {
			msgjsons.put("2_13");
			msgjsons.put(CallMsgManage.call_sessionID);
			Logger.logInfo(TAG, "step -> 拨打方/接听方 回答全程回执::" + msgjsons.toString());
			break;
		}
		case CallInvite_Type_BeActiveAsk: {
			msgjsons.put("2_14");
			Logger.logInfo(TAG, "step -> 接听方是否是点app图标进入应用。");
			break;
		}
		case CallInvite_Type_BeactiveAnswer: {
			msgjsons.put("2_15");
			Logger.logInfo(TAG, "step -> 远程来电时，点app图标进入应用，需要重新唤出接听界面。");
			break;
		}
		case CallInvite_Type_RefuseNoBusy: {
			msgjsons.put("2_16");
			Logger.logInfo(TAG, "step -> 拨打方无须再次询问。");
			break;
		}
		default:
			Logger.logInfo(TAG, "step -> 异常发送消息。");
			break;
		}

		// These two trail the type-specific fields, so receivers can read those by fixed index
		// from 1.
		msgjsons.put(dtMsg.msgId);
		msgjsons.put(jucore.getSessionInstance().GetSelfUserID());

		JSONObject json = new JSONObject();
		try {
			json.put("2", msgjsons);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The null terminator is part of msgMetaLen, just as with the content.
		String callString = json.toString() + "\0";
		Logger.logInfo(TAG, "************sendCallSignal发送json的内容**********"+callString);
		
		dtMsg.pUTF8_Meta = callString.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;

		switch (CallType) {
		case CallInvite_Type_Invite:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 513);
			break;

		case CallInvite_Type_Refuse:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			break;

		case CallInvite_Type_Confirm:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 256);
			break;

		case CallInvite_Type_Endcall:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			break;

		case CallInvite_Type_Hold:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			break;

		case CallInvite_Type_unHold:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			break;

		// After our key is sent, invites from the same peer are resolved at once in the 2_1
		// handler. The first time, an invite already held in tempjsonArray is replayed here.
		case CallInvite_Type_AESKEY:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			hasSendCallInvite = true;
			if (needCheckAutoAnswer) {
				needCheckAutoAnswer = false;
				if (receiveInviteSignal) {
					checkIfReceiveCallInvite();
				}
			}
			break;

		// Cleared so that rejoining the stream after a caller reconnect does not create another
		// stream.
		case CallInvite_Type_ErConn:
			needResponseStreamJoin = false;
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 512);
			break;

		case CallInvite_Type_EeConn:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 512);
			break;
		case CallInvite_Type_RErConn:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 512);
			break;
		case CallInvite_Type_PushEndCall:
			// Set after the meta was built, so only the message type differs from other signals.
			dtMsg.enumMsgType = 7;
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 1);
			break;
		case CallInvite_Type_AutoRefuse:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 512);
			break;
		case CallInvite_Type_SendRoundTrip:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			break;

		case CallInvite_Type_ConfirmRoundTrip:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			break;
		case CallInvite_Type_BeActiveAsk:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 512);
			break;
		case CallInvite_Type_BeactiveAnswer:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 512);
			break;
		case CallInvite_Type_RefuseNoBusy:
			jucore.getMessageInstance().SendMsgToUser(friendUserId, dtMsg, 768);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns null both for null input and for malformed Base64, so callers only need a null
	 * check.
	 */
	private static byte[] decodeBase64(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Base64.decode(value, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Compares its first argument with index 1 of msg. onCallMessageFrom passes the end message's
	 * stream ID and the stored invite, whose index 1 is the peer's stream. A null array or a parse
	 * failure returns false.
	 */
	private boolean checkCallEndSignal(long tempSessionID,JSONArray msg){
		boolean isConfict = false;
		if(msg != null){
			Logger.logInfo(TAG, "tempDtMsgStr:"+tempSessionID);
			long otherSessionId;
			try {
				otherSessionId = msg.getLong(1);
				if (otherSessionId == tempSessionID) {
					isConfict =  true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isConfict;
	}
	
	public void answerCallDelegate() {
	}
	
	/**
	 * Deferred form of the simultaneous-call branch, with the same lower-session-ID rule. Unlike
	 * that branch, it calls autoAnswerCall whenever CallActivity is showing, whether or not the
	 * session changed.
	 */
	public void checkIfReceiveCallInvite() {

		try {
			Logger.logInfo(TAG, "******发送aeskey时调用receiveCallInvite**********");
			other_streamID = tempjsonArray.getLong(1);
			long tempSessionID = tempjsonArray.getLong(2);
			// 两人同时打电话
			Logger.logInfo(TAG, "step -> 好友同时拨打，对Session进行取舍"
					+ CallMsgManage.call_sessionID + "::::" + tempSessionID);
			// For example, ours 900 and the stored invite's 300: we leave 900 and join 300. With
			// ours lower or equal, we keep ours.
			if (CallMsgManage.call_sessionID > tempSessionID) {
				Logger.logInfo(TAG, "step -> 停用自已的 sessionID.转接听方");
				stopRecording();
				leaveSession();
				CallMsgManage.call_sessionID = tempSessionID;
				joinCallSession();
			}
			addressID_H = tempjsonArray.getLong(3);
			addressID_L = tempjsonArray.getLong(4);
			other_NodeID = tempjsonArray.getInt(5);
			addOtherNodeID();
			if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity")) {
				((CallActivity) activity).autoAnswerCall(CallMsgManage.call_sessionID);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The key is kept in selfAES128Key before the stream is created, so the AESKEY and confirm
	 * signals can wrap it. A null key is logged but the stream is still created.
	 */
	public void createStream() {
		CryptoManager cryptoManager = new CryptoManager();
		selfAES128Key = cryptoManager.getOwnAESKeyBytes();
		Logger.logInfo(TAG, selfAES128Key==null?"selfAES128Key is null":"selfAES128Key is not null");
		
		jucore.getSessionInstance().CreateVoiceStream(null, selfAES128Key);
	}
	
	public void addOtherNodeID() {
		Logger.logInfo(TAG, "step -> Add otherNodeID = " + CallMsgManage.other_NodeID);
		
	}
	
	/**
	 * Adds our node to the list only if it is absent; for example, list [3] with node 3 stays [3].
	 */
	public void getSelfNodeID() {
		self_NodeID = jucore.getSessionInstance().GetSelfNodeID();
		Logger.logInfo(TAG, "step -> getSelfNodeID: self_NodeID =" + CallMsgManage.self_NodeID);
		boolean isAdd = true;
		for (int i = 0; i < nodeIDMutArray.size(); i++) {
			if (nodeIDMutArray.get(i) == self_NodeID) {
				isAdd = false;
				break;
			}
		}
		if (isAdd) {
			nodeIDMutArray.add(self_NodeID);
		}

	}
	
	/**
	 * Drops our outgoing stream, key and node so that new ones can be made after reconnecting.
	 * Unlike the callee variant, it does not rejoin the session.
	 */
	public void callerReConnectToServer() {

		stopRecording();
		selfAES128Key = null;
		self_streamID = -1L;
		
		// i is an int, so remove(i) removes by position. get(i) is unboxed before comparing with
		// the int node ID, so the values are compared, not the objects.
		for (int i = 0; i < nodeIDMutArray.size(); i++)
		{ 
			if (nodeIDMutArray.get(i) == self_NodeID) { 
				nodeIDMutArray.remove(i);
				break;
			}
		}
		
		self_NodeID = -1;
	}

	/**
	 * Same cleanup as the caller variant, then it rejoins call_sessionID, whose join leads back
	 * into stream creation.
	 */
	public void calleeReConnectToServer() {

		
		stopRecording();
		
		selfAES128Key = null;
		self_streamID = -1L;
		
		for (int i = 0; i < nodeIDMutArray.size(); i++) {
			if (nodeIDMutArray.get(i) == self_NodeID) {
				nodeIDMutArray.remove(i);
				break;
			}
		}
		
		self_NodeID = -1;
		joinCallSession();
	}
	
	
	/**
	 * isRegistered splits the two roles. A caller that already saw the peer's invite subscribes;
	 * otherwise, with CallActivity showing, it records the session and creates its stream. A
	 * callee passes the result to its screen.
	 */
	public void OnSessionJoin(long sessionID, int result) {

		Logger.logInfo(TAG, "OnSessionJoin");
		UserSession userSession = UserSession.getInstance();
		if (userSession.isRegistered == true) {
			// caller is self
			if (receiveInviteSignal == true) {
				Logger.logInfo(TAG, "g_CallerDelegate = YES, receiveInviteSignal = YES.");
				subscribeStream();
			} else {
				Logger.logInfo(TAG, "g_CallerDelegate = YES, receiveInviteSignal = NO.");
				if (activity != null && activity.getLocalClassName().contains("ui.call.CallActivity")) {
					((CallActivity) activity).setSessionId(sessionID);
					CallMsgManage.call_sessionID  = sessionID;
					
					
					createStream();
				}
			}
		} else {
			Logger.logInfo(TAG, "g_CallerDelegate = NO");
			// callee is self
			if (activity != null) {
				if (this.activity.getLocalClassName().contains("ui.call.ReceiveCallActivity")) {
					((ReceiveCallActivity) activity).onJoinResult(result);
				} else if (this.activity.getLocalClassName().contains("ui.call.RemoteAnswerCallActivity")) {
					((RemoteAnswerCallActivity) activity).onSessionJoinLost(result);
				}
			}
		}

	}

	
	/**
	 * The result code is only logged. Our stream is created whenever needResponseStreamJoin is
	 * set.
	 */
	public void OnStreamJoin(long streamID, int result) {
		Logger.logInfo(TAG, "step -> Joined the stream. result =" + result);
		
		if (needResponseStreamJoin) {
			createStream();
		}
	}
	
	
	/**
	 * Without the peer's key, this looks for a buffered key for the current stream, unwraps it and
	 * calls itself once to subscribe. With no buffered key it tries again a second later, from a
	 * timer, for as long as the call is active.
	 */
	public void subscribeStream() {
		Logger.logInfo(TAG, "step -> SubscribeStream: other_streamID =  " + CallMsgManage.other_streamID);
		if (otherAES128Key != null) {
			long other_addressID_H = CallMsgManage.addressID_H;
			long other_addressID_L = CallMsgManage.addressID_L;
			// Subscribes under our own user ID to the peer's stream with the peer's key and
			// address; both trailing flags are false.
			Logger.logInfo(TAG, "订阅对方stream的结果：：：" + jucore.getSessionInstance().SubscribeVoiceStream(jucore.getSessionInstance().GetSelfUserID(), CallMsgManage.other_streamID, null, otherAES128Key, other_addressID_H, other_addressID_L, false, false));
		} else {
			Logger.logInfo(TAG, "***subscribeStream时otherAES128Key为空***");
			if (tempAESKeyDic.size() > 0) {
				for (Map.Entry<Long, String> entry : tempAESKeyDic.entrySet()) {
					// The Long key is unboxed, so stream IDs are compared by value. Used entries
					// stay in the buffer.
					if (entry.getKey() == other_streamID) {
						byte[] tempKeybb = decodeBase64(entry.getValue());
						CryptoManager cryptoManager = new CryptoManager();

						byte[] decryptedKey = tempKeybb == null ? null : cryptoManager.rsaDecryptWithMyKey(tempKeybb);

						otherAES128Key = decryptedKey == null ? null : decodeBase64(new String(decryptedKey));
						if (otherAES128Key == null) {
							Logger.logInfo(TAG, "step -> 3 Key decrypt failed.");
						} else {
							Logger.logInfo(TAG, "***subscribeStream时进行的subscribeStream***");
							// The recursive call now takes the key branch and subscribes, and
							// break ends the loop. If the buffer has entries but none unwraps for
							// this stream, the method returns without scheduling a retry.
							subscribeStream();
							break;
						}
					}
				}
			} else {

				// Retries are scheduled only while the call is active, so ending the call ends the
				// retry chain.
				if (UserSession.getInstance().getBillingHelper().acStatus) {
					// The key comes in on the message thread, which may be this one, so the next
					// try waits a second on a one-shot timer instead of holding this thread.
					final Timer subscribe_T = new Timer("subscribeStreamTimer");
					subscribe_T.schedule(new TimerTask() {
						@Override
						public void run() {
							// Each retry uses a new one-shot timer, and cancelling it first lets
							// that timer's thread exit.
							subscribe_T.cancel();
							Logger.logInfo(TAG, "***tempAESKeyDic.size()等于零时进行的subscribeStream***");
							subscribeStream();
						}
					}, 1000L);
				}

			}
		}
	}

	/**
	 * sendCallSignal switches on the constants themselves; the numbers passed here run 1 to 17 and
	 * are read back only through getType.
	 */
	public enum enum_CallInvite {
		CallInvite_Type_Invite(1),
		CallInvite_Type_Refuse(2),
		CallInvite_Type_Confirm(3),
		CallInvite_Type_Endcall(4),
		CallInvite_Type_Hold(5),
		CallInvite_Type_unHold(6),
		CallInvite_Type_AESKEY(7),
		CallInvite_Type_ErConn(8),
		CallInvite_Type_EeConn(9),
		CallInvite_Type_PushEndCall(10),
		CallInvite_Type_AutoRefuse(11),
		CallInvite_Type_RErConn(12),
		CallInvite_Type_SendRoundTrip(13),
		CallInvite_Type_ConfirmRoundTrip(14),
		CallInvite_Type_BeActiveAsk(15),
		CallInvite_Type_BeactiveAnswer(16),
		CallInvite_Type_RefuseNoBusy(17);

		private int type;

		enum_CallInvite(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}
	
}
