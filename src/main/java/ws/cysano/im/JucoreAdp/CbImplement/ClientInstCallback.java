package ws.cysano.im.JucoreAdp.CbImplement;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.alert.NumberChangeAlert;
import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.InstallReporter;
import app.analytics.PurchaseAnalytics;
import app.backup.db.BackupContentDao;
import app.backup.db.CloudPackageStore;
import app.backup.db.MsgCloudBclTable;
import app.call.intercept.BroadcastSender;
import app.call.intercept.NetworkManager;
import app.chat.db.ChatFileTask;
import app.chat.gift.GiftChatHelper;
import app.chat.groupsend.SystemMessageSender;
import app.chat.message.click.ChatKeyDistributor;
import app.chat.secretary.SecretaryAlarms;
import app.chatgroup.DtMessageWrapper;
import app.circle.msg.GroupManager;
import app.circle.msg.GroupMemberInfo;
import app.circle.msg.GroupNotificationManager;
import app.circle.msg.MessageSender;
import app.circle.msg.PendingMessage;
import app.cloud.quota.AutoBackupUtil;
import app.config.PackageConfig;
import app.config.ProtocolJson;
import app.config2.AppContextHolder;
import app.crypto.CryptoManager;
import app.friends.FriendDetail;
import app.friends.FriendList2;
import app.friends.FriendList3;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.message.restore.BlockItem;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import j.a.a.g.model.Country;
import j.a.a.g.model.DataPacket;
import app.notification.push.PushManager;
import app.plan.PlanMapper;
import app.plan.RequestSigner;
import app.plan.number.NumberInfoLoader;
import app.premium.ItemData;
import app.premium.util.PremiumFeatures;
import app.telvivex.db.AutoAddFriendDao;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.FriendDetailDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.GroupRecommendDao;
import app.telvivex.db.PhotoDao;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PurchaseTable;
import app.telvivex.db.SettingTable;
import app.telvivex.gift.FreeChanceHelper;
import user.profile.UserProfile;
import app.session.FileLog;
import app.session.UserSession;
import app.superpassword.SuperPasswordHelper;
import j.a.a.g.session.SuperPasswordSetupPoller;
import app.sync.tasks.FriendSync;
import app.tips.model.CouponManager;
import app.util.ActivationHelper;
import app.util.ClickDebounce;
import app.util.PhoneCallUtil;
import app.util.FileUtils;
import app.util.HandlerManager;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.PhotoUtil;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DTGroup;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DevicePresenceChangedInd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtPresense;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryAlixpayReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RenewTokenResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFollowerListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendDisplayNameResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendsPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestGroupInfoResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.chat.broadcast.AlarmReceiver;
import ws.cysano.im.ui.my_account.CheckSuccessActivity;

public class ClientInstCallback implements IClientInstCallback {
	private static final String TAG = "ClientInstCallback";

	// app id used for the product purchase queries
	private static final long PRODUCT_APP_ID = 0L;

	/**
	 * Created lazily by whichever getInstance overload runs first; that first call alone decides
	 * where the context comes from, and every later call gets the same object.
	 */
	private static ClientInstCallback instance;
	/**
	 * Application context used for settings reads and writes, DAO calls and broadcasts; the
	 * Handler-only constructor leaves it null.
	 */
	public Context context;

	public static long testUserId;
	public static String testUserName;
	public static int testVersionCode;
	/**
	 * Static, so every instance posts to the same handler; whoever last calls registHandler or the
	 * Handler constructor replaces it for all callbacks.
	 */
	public static Handler uiHandler;
	/**
	 * Tag of the contact request whose query response should be forwarded;
	 * OnQuerySystemContactsResponse drops responses carrying any other tag.
	 */
	public static int mAutoUploadCMDTag;

	/**
	 * Keeps the application context rather than the caller's, so the long-lived singleton does not
	 * hold on to a short-lived component such as an activity.
	 */
	public ClientInstCallback(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The context argument matters only on the first call; once an instance exists it is returned
	 * unchanged and the argument is ignored.
	 */
	public static synchronized ClientInstCallback getInstance(Context context) {
		if (instance == null) {
			instance = new ClientInstCallback(context);
		}
		return instance;
	}

	/**
	 * Swaps the static handler, which affects every instance and every message posted from now on.
	 */
	public void registHandler(Handler uiHandler) {
		ClientInstCallback.uiHandler = uiHandler;
	}

	/**
	 * Takes the context from UserSession, so UserSession must already hold the application context
	 * when this runs.
	 */
	public ClientInstCallback() {
		this.context = UserSession.getInstance().getAppContext();
	}

	public static synchronized ClientInstCallback getInstance() {
		if (instance == null) {
			instance = new ClientInstCallback();
		}
		return instance;
	}

	/**
	 * Sets only the shared handler; the context field of this instance stays null.
	 */
	public ClientInstCallback(Handler uiHandler) {
		ClientInstCallback.uiHandler = uiHandler;
	}

	/**
	 * Decides what follows a connect attempt from connectInd.result. Result 5 disconnects, sets
	 * versionBlocked and posts message 555819297 with arg1 1. Result 9 or -70867086 posts message
	 * 19, and a nonzero result with a redirect address reconnects there. Other results post the
	 * indication itself; every nonzero result is reported as a lost connection, and those not
	 * handled above disconnect and retry through Ping. Result 0 marks the connection restored and
	 * may send Login. isSecondaryNumber is set to 0 on failure, 1 before each Connect, 2 on
	 * success and 3 while pinging.
	 */
	@Override
	public boolean OnClientConnected(ClientConnectedIndication connectInd) {
		UserSession userInfo = UserSession.getInstance();

		Logger.logInfo("OnClientConnected", "-------------connectInd.result =" + connectInd.result);
		// Returns before the address ids are copied or any analytics are sent, so a blocked
		// version leaves the billing helper untouched.
		if (connectInd.result == 5) {
			KexinApp.versionBlocked = true;
			FirebaseCrashlytics.getInstance().log("ClientInstCallback 1 Disconnect");
			Jucore.getInstance().getClientInstance().Disconnect();
			Message msg = new Message();
			msg.what = 555819297;
			msg.arg1 = 1;

			userInfo.isSecondaryNumber = 0;
			uiHandler.sendMessage(msg);
			return true;
		}
		IClientInstance clientInstance = Jucore.getInstance().getClientInstance();

		// Copied for every result other than 5, failures included, before any branch below can
		// return.
		userInfo.getBillingHelper().h32Id = connectInd.H32_localAddrID;
		userInfo.getBillingHelper().l32Id = connectInd.L32_localAddrID;

		int result = connectInd.result;
		// Timeouts do not return here: they fall through to the lost-connection report below but
		// are left out of the disconnect-and-ping retry.
		if (result == 9 ||
				result == -70867086) {
			DtAnalytics.trackLabeledEvent("connect", "connect_to_server_time_out", String.valueOf(result));
			userInfo.isSecondaryNumber = 0;
			//发送提示的message
			Message msg = new Message();
			msg.what = 19;
			uiHandler.sendMessage(msg);
		} else if (result != 0 &&
				!TextUtil.isEmpty(connectInd.redirectServerIP) &&
				connectInd.nPort > 0) {
			// redirect to the server given by the indication
			FirebaseCrashlytics.getInstance().log("ClientInstCallback 2 Disconnect");
			clientInstance.Disconnect();
			userInfo.isSecondaryNumber = 1;
			clientInstance.Connect(connectInd.redirectServerIP, connectInd.nPort);
			Logger.logInfo("ClientInstCallback", "OnClientConnected - need redirect to: " + connectInd.redirectServerIP + ":" + connectInd.nPort);
			return true;
		} else {
			// Reached for result 0 and for any nonzero result without a redirect address or
			// positive port; the UI receives the whole indication under the key connect.
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putSerializable("connect", connectInd);
			msg.setData(data);
			msg.what = 100000;
			uiHandler.sendMessage(msg);
		}

		// Runs for every nonzero result that got this far, timeouts included, since the redirect
		// branch has already returned.
		if (connectInd.result != 0) {
			KexinApp app = KexinApp.getInstance();
			app.onConnectionLost();
			DtAnalytics.trackLabeledEvent("connect", "connect_response_fail", String.valueOf(connectInd.result));
		}

		// Retry path for failures that are neither timeouts nor redirects. Example: result 7 with
		// an empty redirect IP posts message 100000, reports the lost connection, disconnects,
		// then pings and reconnects to the best server if the ping's errorCode is 0.
		if (connectInd.result != 0 &&
				connectInd.result != -70867086 &&
				connectInd.result != 9) {
			FirebaseCrashlytics.getInstance().log("ClientInstCallback 3 Disconnect");
			clientInstance.Disconnect();
			userInfo.isSecondaryNumber = 0;

			// While isLandscape is set no reconnect is tried, isSecondaryNumber stays 0 and the
			// method returns false.
			if (userInfo.isLandscape) {
				Logger.logInfo("OnClientConnected response", "abort reconnect");
				return false;
			}

			userInfo.isSecondaryNumber = 3;

			// Ping hands back its result directly, so this callback waits for it; a nonzero
			// errorCode leaves isSecondaryNumber at 3 with no connection started.
			PingRespond pingRespond = clientInstance.Ping(10000);
			if (pingRespond.errorCode == 0) {
				userInfo.isSecondaryNumber = 1;
				// start redirect
				clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
			}

		} else if (connectInd.result == 0) {
			KexinApp.getInstance().onConnectionRestored();
			DtAnalytics.trackEventNoLabel("connect", "connect_response_success");
			userInfo.isSecondaryNumber = 2;

			userInfo.lastMessageTime = connectInd.serverID;

			boolean skipAutoLogin = SettingTable.getBooleanSetting(PreferenceStore.skipAutoLogin, context);
			Logger.logDebug(TAG, "isNeed login Server:" + userInfo.needLoginServer);
			// Login is sent only when all four hold: not premium, login not suspended,
			// skipAutoLogin off and needLoginServer true. For example, a connection made while
			// isPremium is set stays connected but never logs in from here.
			if (!userInfo.isPremium && !userInfo.loginSuspended && !skipAutoLogin && userInfo.needLoginServer) {
				Logger.logDebug(TAG, "start login server");
				LoginCmd loginCmd = new LoginCmd();
				loginCmd.enum_PRESENCE = 2;
				ProtocolJson protocolJson = new ProtocolJson();
				String statusMessage = "";
				// If the status JSON cannot be built, the login still goes out with the empty
				// presence message set above.
				try {
					statusMessage = protocolJson.buildStatusJson();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loginCmd.presenceMessage = statusMessage;

				AnalyticsReporter.sendLogEvent(context, "Login", "Login", null, 0L);

				// Sent with cookie 0 and tag 0; the reply is handled in OnLoginResponse.
				clientInstance.Login(0L, 0, loginCmd);
			}
		}
		return true;
	}

	/**
	 * Clears the verified flag and isSecondaryNumber, broadcasts the disconnect reason to the
	 * connect-state receivers, reports the lost connection and then calls Disconnect on the client
	 * instance as well; it always returns true.
	 */
	@Override
	public boolean OnClientDisconnected(int reason) {
		UserSession userInfo = UserSession.getInstance();
		userInfo.hasVerifiedNumber = false;
		userInfo.isSecondaryNumber = 0;
		BroadcastSender.sendBroadcastWithInt(BroadcastSender.ACTION_CONNECT_STATE, context, reason);
		KexinApp.getInstance().onConnectionLost();
		DtAnalytics.trackLabeledEvent("connect", "connect_to_server_on_client_disconnected", String.valueOf(reason));
		FirebaseCrashlytics.getInstance().log("ClientInstCallback OnClientDisconnected Disconnect");
		Jucore.getInstance().getClientInstance().Disconnect();
		return true;
	}

	/**
	 * On errCode 0 starts the post-login work and lets the version check decide the rest; on
	 * failure it blocks the version, handles deactivation or reconnects through a ping. The
	 * success path returns true and every failure path returns false. Full session setup lives in
	 * onLoginResponseValueIsZero, which may be called from the switch on checkResult or from the
	 * serverCommand 256 check below, but never twice for one response.
	 */
	@Override
	public boolean OnLoginResponse(long cmdCookie, int commandTag, LoginResponse loginResponse) {
		Logger.logInfo("OnLoginResponse", "-------------response.errCode = " + loginResponse.errCode + " " + loginResponse.isHostOnR);

		if (loginResponse.errCode == 0) {
			KexinApp app = KexinApp.getInstance();
			app.setHostOnR(loginResponse.isHostOnR);
			new InstallReporter(false).start();
			new NumberChangeAlert().start();
			new NumberInfoLoader().start();
			DtAnalytics.applyPendingUserId();
			// Both checks send their own queries right away: the premium query uses tag 3 and the
			// super password query uses tag 6.
			checkMySelfPremiumPurchase();
			checkSuperPasswordSetUp();
			ActivationHelper.markActivated(context);
			AppVersion versionInfo = loginResponse.latestProductStoreVer;

			ClickDebounce.resetButton();
			// Requests the VersionCode.Config property list; OnGetConfigPropertyListResponse saves
			// the trial flags and limit days from property-list answers.
			Jucore.getInstance().getClientInstance().GetConfigPropertyList(0L, 0, "VersionCode.Config");

			if (!TextUtil.isEmpty(loginResponse.clientIp)) {
				CommonRestCall.ip2loc(loginResponse.clientIp);
			}

			FreeChanceHelper.startFreeChanceTrial();

			// checkResult values 0, 1 and 2 are handled in the switch; any other value falls to
			// default and is picked up again only by the serverCommand check below.
			int checkResult = FileUtils.checkVersionUpdate(context, versionInfo);

			boolean sendTips = false;
			switch (checkResult) {
				case 2:
					if (FileUtils.needShowLoginTips(context)) {
						Message message = new Message();
						message.what = 555819297;
						message.arg1 = 2;
						uiHandler.sendMessage(message);
					}

					onLoginResponseValueIsZero(loginResponse);
					sendTips = true;
					break;
				case 1:
					KexinApp.versionBlocked = true;
					FirebaseCrashlytics.getInstance().log("ClientInstCallback OnLoginResponse 1 Disconnect");
					Jucore.getInstance().getClientInstance().Disconnect();
					//发送提示的message
					Message msg = new Message();
					msg.what = 555819297;
					msg.arg1 = 1;
					uiHandler.sendMessage(msg);
					sendTips = true;
					break;
				case 0:
					onLoginResponseValueIsZero(loginResponse);
					break;
				default:
					break;
			}
			// Runs only when the switch neither posted a tip nor blocked, that is for checkResult
			// 0 or a value outside 0 to 2. Example: checkResult 3 with serverCommand 256 may post
			// the tip and then runs the full setup; checkResult 0 with 256 may post the tip but
			// skips setup, since the switch already ran it.
			if (!sendTips) {
				long serverCommand = loginResponse.serverCommand;
				if (serverCommand == 256L) {
					if (FileUtils.needShowLoginTips(context)) {
						Message message = new Message();
						message.what = 555819297;
						message.arg1 = 2;
						uiHandler.sendMessage(message);
					}

					// Keeps setup from running a second time when checkResult is 0.
					if (checkResult != 0) {
						onLoginResponseValueIsZero(loginResponse);
					}
				}
			}
			return true;
		}

		// Every failed login is logged with its error code before the code-specific handling
		// below.
		AnalyticsReporter.sendLogEvent(context, "Login", "Login_Fail", String.valueOf(loginResponse.errCode), 0L);

		// Same outcome as result 5 in OnClientConnected: versionBlocked set, connection dropped
		// and message 555819297 with arg1 1 posted.
		if (loginResponse.errCode == 60501) {

			KexinApp.versionBlocked = true;
			FirebaseCrashlytics.getInstance().log("ClientInstCallback OnLoginResponse 2 Disconnect");
			Jucore.getInstance().getClientInstance().Disconnect();
			//发送提示的message
			Message msg = new Message();
			msg.what = 555819297;
			msg.arg1 = 1;
			uiHandler.sendMessage(msg);
		} else if (loginResponse.errCode == 60011
				|| loginResponse.errCode == 60014) {

			//发送提示的广播
			BroadcastSender.sendBroadcast(BroadcastSender.ACTION_BE_DEACTIVATED, context);
			// Codes 60011 and 60014 clear the stored mobile number and mark the profile
			// deactivated; no reconnect is tried and false is returned.
			UserSession userSession = UserSession.getInstance();
			if (userSession != null) {
				UserProfile userStore = userSession.getSettingsStore();
				if (userStore != null) {
					userStore.mobile = null;
					userStore.setHasDeactivate(true, context);
					userStore.isValid(context);
				}
			}
			Logger.logInfo("OnLoginResponse", "-------------enum_general_errorcode_login_fail ------------------");
			return false;
		} else {
			Logger.logInfo("OnLoginResponse", "Login failed reconnect");

			IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
			UserSession userInfo = UserSession.getInstance();
			userInfo.isSecondaryNumber = 0;
			// Same retry rule as in OnClientConnected: while isLandscape is set the method gives
			// up, leaving isSecondaryNumber at 0.
			if (userInfo.isLandscape) {
				Logger.logInfo("OnLoginResponse", "abort reconnect");
				return false;
			}

			FirebaseCrashlytics.getInstance().log("ClientInstCallback OnLoginResponse 3 Disconnect");
			clientInstance.Disconnect();
			userInfo.isSecondaryNumber = 3;

			// A ping with errorCode 0 reconnects to the reported best server and port; otherwise
			// the client stays disconnected with isSecondaryNumber at 3.
			PingRespond pingRespond = clientInstance.Ping(10000);
			if (pingRespond.errorCode == 0) {
				userInfo.isSecondaryNumber = 1;
				// start redirect
				clientInstance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
			}
		}
		return false;
	}

	/**
	 * Completes a successful login: marks the number verified, records the server time, broadcasts
	 * reachability and then sends the follow-up requests for balance, phone numbers, bound email,
	 * public key, registered number and push token, asking for offline web messages last. Several
	 * steps read and then clear one-shot flags in SettingTable, so work such as the public key
	 * upload or the queued email is done once and not repeated on the next login. OnLoginResponse
	 * calls it at most once per response.
	 */
	private void onLoginResponseValueIsZero(LoginResponse loginResponse) {
		UserSession userSession = UserSession.getInstance();
		userSession.hasVerifiedNumber = true;
		userSession.serverTime = loginResponse.currentServerTime;
		AlarmReceiver.startAlarm(context);

		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CONNECT_STATE, context);
		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CONNECT_STATE_REACHABLE, context);
		PreferenceStore.putBoolean2("firstTimeRun", false, context);

		getMyBalance();
		getMyPhoneNumberList(0L, 0);

		CouponManager.loading = true;
		// setPackage limits this broadcast to receivers inside this app.
		Intent intent = new Intent("ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");
		intent.setPackage(context.getPackageName());
		UserSession.getInstance().getAppContext().sendBroadcast(intent);

		AutoBackupUtil.startAutoBackupIfDue(context);

		ArrayList<DtMessageWrapper> pendingMsgs = userSession.pendingUploads;
		// Missing profiles are downloaded only while uploads are pending; a null or empty list
		// skips the step.
		if (pendingMsgs != null && pendingMsgs.size() > 0) {
			FriendSync.downloadMissingProfiles(context);
		}

		if (UserSession.getInstance().isLandscape) {
			app.download.MessageSender.pauseAll();
		}

		FriendSync.onLoginResponse(loginResponse, context);

		//更新绑定的email
		if (SettingTable.getBooleanSetting(PreferenceStore.queryBindedEmail, context) || userSession.settingsStore.blocked) {
			// Runs when the queryBindedEmail flag is set or the stored profile is blocked, and the
			// answer is handled in OnQueryBindedEmailResponse. The login password is saved only
			// when none is stored yet, so an existing value is never overwritten.
			Jucore.getInstance().getClientInstance().QueryBindedEmail(0L, 0);

			if (TextUtil.isEmpty(SettingTable.getStringSetting(PreferenceStore.passwordAtMd5, context)) && !TextUtil.isEmpty(loginResponse.password)) {
				SettingTable.saveSetting(PreferenceStore.passwordAtMd5, loginResponse.password, context);
			}
		}

		String bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
		boolean isLinkEmail = SettingTable.getBooleanSetting(PreferenceStore.isLinkEmail, context);
		String linkEmail = SettingTable.getStringSetting(PreferenceStore.linkEmail, context);
		// With a pending link email, no bound email and a super password set, checkEmailUser first
		// checks which account owns that email; without the link email the bound email is queried
		// directly.
		if (isLinkEmail && !TextUtil.isEmpty(linkEmail) && TextUtil.isEmpty(bindedEmail) && SuperPasswordHelper.isSuperPasswordSet()) {
			checkEmailUser(linkEmail);
		} else if (TextUtil.isEmpty(bindedEmail) && SuperPasswordHelper.isSuperPasswordSet()) {
			Jucore.getInstance().getClientInstance().QueryBindedEmail(0L, 0);
		}

		//是否需要绑定email账号
		if (SettingTable.getBooleanSetting(PreferenceStore.loginBindEmailAccount, context)) {
			// The flag is cleared only after a non-empty key is sent, so a missing key leaves the
			// whole step, email included, to the next login.
			String publickey = new CryptoManager().getMyPubKeyString();
			if (!TextUtil.isEmpty(publickey)) {
				Jucore.getInstance().getClientInstance().UpdateMyPublicKey(0L, 0, publickey);

				SettingTable.saveBooleanSetting(PreferenceStore.loginBindEmailAccount, false, context);
				String email = SettingTable.getStringSetting(PreferenceStore.bindedEmail,
						context);
				String filePath = SettingTable.getStringSetting(PreferenceStore.photoStr, context);
				String emailContent = SettingTable.getStringSetting(PreferenceStore.emailContent,
						context);
				// The queued email goes out only when content is stored; a stored photo path adds
				// a jpg attachment and is cleared after sending, and the content is cleared in
				// both cases so the same email is not sent again.
				if (!TextUtil.isEmpty(emailContent)) {
					if (!TextUtil.isEmpty(filePath)) {
						Logger.logError("ClientInstCallback", "send email in onLoginResponseValueIsZero with photo");
						Jucore.getInstance().getClientInstance().SendEmail(0L, 0, email,
								context.getString(R.string.my_account_first_login_email_title),
								emailContent, "login", "jpg", filePath);
						SettingTable.saveSetting(PreferenceStore.photoStr, "", context);
					} else {
						Logger.logError("ClientInstCallback", "send email in onLoginResponseValueIsZero without photo");
						Jucore.getInstance().getClientInstance().SendEmail(0L, 0, email,
								context.getString(R.string.my_account_first_login_email_title),
								emailContent, null, null, null);
					}
					SettingTable.saveSetting(PreferenceStore.emailContent, "", context);
				}
			}
		}

		// query the registered phone number again while the mobile is still empty
		if (TextUtil.isEmpty(userSession.settingsStore.mobile)) {
			Jucore.getInstance().getClientInstance().QueryRegistedPhoneNumber(0L, 0);
		}

		PushManager.registerPushToken();

		if (loginResponse.serverCommand == 1024L || UserSession.getInstance().isPremium || !PushManager.isPushTokenRegistered(context)) {
			UserSession.getInstance().isPremium = false;
		}

		//重置网络切换标记
		NetworkManager.networkChanging = false;

		FileUtils.onLoginFinished();
		// The ACTION_CONNECT_PUSHVOIP broadcast goes out only when the billing helper's cDelegate
		// is set.
		if (UserSession.getInstance().getBillingHelper().cDelegate) {
			BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CONNECT_PUSHVOIP, context);
		}

		// Offline web messages are requested last, after every other post-login request has been
		// issued.
		Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0L, 0, true);
	}

	/**
	 * Sends the activated-user check for the link email with a fresh cookie and tag 9301, the tag
	 * OnCheckActivatedUserResponse looks for. The SIM country's phone code goes through
	 * Integer.parseInt, which throws NumberFormatException when it is not a plain integer.
	 */
	private void checkEmailUser(String linkEmail) {
		Country country = PhoneCallUtil.detectSimCountry(context);
		String deviceId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
		Jucore.getInstance().getClientInstance().CheckActivaterUser(CmdCookieAndTag.getIncCmdCookie(), 9301, 1,
				Integer.parseInt(country.phoneCode), deviceId, "com.kexing.im", linkEmail);
	}

	@Override
	public boolean OnRegisterResponse(long cmdCookie, int commandTag, RegisterResponse registerResponse) {
		return true;
	}

	@Override
	public void OnHeartbeatRequest(int a_nClientID) {
	}

	@Override
	public boolean OnPingRespond(PingRespond pingRespond) {
		return false;
	}

	@Override
	public boolean OnRegisterPhoneNumberResponse(long cmdCookie, int commandTag, int hostClientId, CommonCmdResponse response) {
		return true;
	}

	/**
	 * Any nonzero errCode posts message 16; success posts message 1 with the cookie and the error
	 * code, which on that path is always 0.
	 */
	@Override
	public boolean OnRegisterPrimaryPhoneNumberResponse(long cmdCookie, int commandTag, int hostClientId, CommonCmdResponse response) {
		Message msg = new Message();
		if (response.errCode != 0 || response.errCode == -70867086) {
			msg.what = 16;
		} else {
			Bundle bundle = new Bundle();
			bundle.putLong("cmdCookie", cmdCookie);
			bundle.putInt("errorCode", response.errCode);
			msg.setData(bundle);
			msg.what = 1;
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	/**
	 * Only -70867086 posts message 16; every other code, failures included, posts message 2 and
	 * leaves the code in the bundle for the UI to judge.
	 */
	@Override
	public boolean OnActivatePrimaryPhoneNumberResponse(long cmdCookie, int commandTag,
	                                                    CommonCmdResponse response) {
		Message msg = new Message();
		if (response.errCode == -70867086) {
			msg.what = 16;
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", response.errCode);
			msg.setData(bundle);
			msg.what = 2;
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	/**
	 * Posts message 26 with unregister true only for errCode 0, and returns false in both cases.
	 */
	@Override
	public boolean OnUnregisterPrimaryPhoneNumberResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		if (response.errCode != 0) {
			bundle.putBoolean("unregister", false);
		} else {
			bundle.putBoolean("unregister", true);
		}
		msg.setData(bundle);
		msg.what = 26;
		uiHandler.sendMessage(msg);
		return false;
	}

	@Override
	public boolean OnSetChildUsersOfGroupResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnAddGroupResponse(long cmdCookie, int commandTag, AddGroupResponse response) {
		return false;
	}

	@Override
	public boolean OnDelGroupResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnModifyGroupResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupInfoResponse(long cmdCookie, int commandTag, RequestGroupInfoResponse response) {
		return false;
	}

	/**
	 * Moves newly confirmed friends out of the blocked list once the server accepts the add. The
	 * request's cookie maps to an invite id in getFriendLastSeen, and the invite id to an
	 * authority id. When that id belongs to another account the friend records are reassigned to
	 * it; otherwise they join the current account's list and their presence is queried. A response
	 * that matches a group through GroupManager.removeGroupIfPresent stops early, and the method
	 * returns false on every path.
	 */
	@Override
	public boolean OnAddToFriendListResponse(long cmdCookie, int commandTag, AddToFriendListResponse response) {
		IClientInstanceBase clientInstance = Jucore.getInstance().getClientInstance();
		FileLog.write("OnAddToFriendListResponse");
		if (response != null && response.errCode == 0) {
			int version = response.friendListVersionCode;
			int count = response.numOfAddedIds;
			long[] addedIds = response.confirmAddedIds;
			// A response with no added ids changes nothing.
			if (count > 0) {
				if (GroupManager.removeGroupIfPresent(addedIds)) return false;

				UserSession userSession = UserSession.getInstance();
				FriendList2 blockedList = userSession.getBlockedFriends();
				FriendList2 friendList = userSession.getOwnFriends();
				long inviteId = 0L;
				// Without an entry for this cookie inviteId stays 0 and is looked up as such.
				if (userSession.getFriendLastSeen().get(cmdCookie) != null) {
					inviteId = userSession.getFriendLastSeen().get(cmdCookie);
				}
				int addAuthorityID = AutoAddFriendDao.getAuthorityIdByInviteId(inviteId, context);
				int authorityID = userSession.getCurrentUserId();
				// An authority id of -1, or one equal to the current user's, takes the
				// current-account branch.
				if (addAuthorityID != -1 && addAuthorityID != authorityID) {//追加好友,另一个账号
					FileLog.write("OnAddToFriendListResponse to other account");
					for (long userId : addedIds) {
						Friend friend = blockedList.findByUserId(userId);
						// Only friends still held in the blocked list move, and only when the
						// response carries a positive list version; the others are skipped
						// silently.
						if (friend != null && version > 0) {
							friend.authorityId = addAuthorityID;
							FriendTable.updateFriend(friend, context);
							blockedList.removeById(friend.kID);
						}
					}
				} else {//主账号
					FileLog.write("OnAddToFriendListResponse to current account");
					for (long userId : addedIds) {
						Friend friend = blockedList.findByUserId(userId);
						if (friend != null && version > 0) {
							friendList.addFriend(friend, context);
							blockedList.removeById(friend.kID);
							// Syncs the friend list versions once per moved friend, up to the
							// response's version.
							FriendSync.syncVersions(0, version, false, context);
						}
					}

					AnalyticsReporter.trackFirstInstall(context, "hasFriend_ga", "Friends",
							"add_a_friend_successfully", null);

					AnalyticsReporter.trackFirstTimeMarkets(context, "Validate");
					AnalyticsReporter.sendLogEvent(context, "Friends",
							"对方同意好友申请", null, 0L);

					BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context);
					// Presence is asked for every added id, even ones not found locally;
					// OnQueryFriendsPresenceResponse then refreshes their keys, avatars and
					// profiles.
					clientInstance.QueryFriendsPresence(0L, 0, addedIds, count);
				}
			}
		}
		return false;
	}

	/**
	 * Cleans up each friend the server confirms as deleted. It removes the database record and any
	 * notification, tells the peer unless the tag is 996, drops the friend from the in-memory
	 * lists and may move a blocked contact into the invite list. After the loop it clears the
	 * friendById cache and broadcasts list and badge updates. A response with cookie 0 and tag 0
	 * is ignored and returns false; every other response returns true.
	 */
	@Override
	public boolean OnDeleteFriendsResponse(long cmdCookie, int commandTag, DeleteFriendsResponse response) {
		if (cmdCookie == 0L && commandTag == 0) return false;
		if (response != null && response.errCode == 0 && response.numOfDeleted > 0 && response.confirmDeletedIds != null) {
			IMessageInstance messageInstance = Jucore.getInstance().getMessageInstance();
			UserSession userSession = UserSession.getInstance();
			FriendList2 confirmedFriends = userSession.getOwnFriends();
			FriendList2 pendingFriends = userSession.getPendingFriends();

			for (long userId : response.confirmDeletedIds) {
				// Ids with no local friend row are skipped without any message or broadcast.
				Friend friend = FriendTable.getFriendByUserId(userId, context);
				if (friend != null) {
					Logger.logError("ClientInstCallback", "delete friend success userID:" + userId + "nickname:" + friend.nickName);
					friend.deleteDb(context);
					NotificationManager notificationManager = GenericService.notificationManager;
					if (notificationManager != null) {
						// The notification id is kID cast to int, so only its low 32 bits are
						// used.
						notificationManager.cancel((int) friend.kID);
					}

					// Tag 996 deletes quietly; any other tag sends the peer a type 15 message with
					// a freshly allocated message id.
					if (commandTag != 996) {
						DtMessage msg = new DtMessage();
						msg.enumMsgType = 15;
						long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
						msg.msgId = msgId;

						messageInstance.SendMsgToUser(userId, msg, 0x300);
					}

					// The confirmed list is checked first, so a friend is removed from the pending
					// list only when absent from the confirmed one.
					if (confirmedFriends.findByUserId(userId) != null) {
						confirmedFriends.removeById(friend.kID);
					} else if (pendingFriends.findByUserId(userId) != null) {
						pendingFriends.removeById(friend.kID);
					}

					//双向删除中重新增加黑名单用户
					if (userSession.blockedById.containsKey(friend.userId)) {
						FriendList3 friendList3 = userSession.getInviteFriends();
						long myUserId = userSession.getSettingsStore().userId;
						Friend contactFriend = userSession.blockedById.get(friend.userId);
						if (friend.userId == myUserId) {
							// continue moves on to the next deleted id, so the user's own id, or a
							// friend already in the invite list, is neither inserted nor
							// broadcast.
							continue;
						}
						if (friendList3.getFriendByKid(friend.kID) != null) {
							continue;
						}
						friendList3.addFriend(contactFriend, context);
						BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CHAT_DELETE_FRIEND, context);
						BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
						userSession.blockedById.clear();
					}
				}
			}
			userSession.friendById.clear();
			Logger.logInfo("OnDeleteFriendsResponse", "OnDeleteFriendsResponse");
			BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context);
			BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
		}
		return true;
	}

	@Override
	public boolean OnGetFriendListResponse(long cmdCookie, int command, RequestFriendListResponse response) {
		return false;
	}

	/**
	 * Hands a successful download to FriendSync.syncFriendList; errors and null responses are
	 * ignored, and true is returned either way.
	 */
	@Override
	public boolean OnDownloadFriendListResponse(long cmdCookie, int commandTag, DownloadFriendListResponse friendListResponse) {
		if (friendListResponse != null && friendListResponse.errCode == 0) {
			FriendSync.syncFriendList(friendListResponse, context);
		}
		return true;
	}

	/**
	 * Stores a downloaded group only when the current user is one of its members and the request's
	 * authority id is known. On an error the group is dropped from the cache, and when the user is
	 * not a member the group is deleted remotely; both return false, as does an unknown authority
	 * id. On success the group list, head image and group contact are updated, two broadcasts go
	 * out and message 23 is posted.
	 */
	@Override
	public boolean OnDownloadGroupResponse(long cmdCookie, int commandTag, DownloadGroupResponse downLoadGroupResponse) {
		Message message = new Message();

		// The group id is read only when groupUser is present and positive, so an error without it
		// just returns.
		if (downLoadGroupResponse.errCode != 0 || downLoadGroupResponse.errCode == -70867086) {
			if (downLoadGroupResponse.groupUser != null &&
					downLoadGroupResponse.groupUser.groupID > 0L) {
				GroupManager.removeGroupFromCache(downLoadGroupResponse.groupUser.groupID);
			}
			return false;
		}
		DTGroup dtGroup = downLoadGroupResponse.groupUser;
		long dataGroupId = dtGroup.groupID;
		long publicId = dtGroup.publicGroupId;
		String name = dtGroup.groupName;
		long groupOwnerId = dtGroup.groupOwner;

		Vector<GroupContact> contactList = dtGroup.childUsers;
		// 没有组成员或者没有自己
		boolean isSelfMem = false;
		long selfId = UserSession.getInstance().getSettingsStore().userId;
		// A null member list counts as not containing the user, which leads to the remote delete
		// below.
		if (contactList != null) {
			for (GroupContact contact : contactList) {
				if (selfId == contact.userID) {
					isSelfMem = true;
				}
			}
		}
		if (!isSelfMem) {
			GroupManager.deleteFriendsRemote(dataGroupId);
			return false;
		}

		// The authority id was stored under the request's cookie and tag; see getAuthorityID.
		int authorityID = getAuthorityID(cmdCookie, commandTag);
		Logger.logDebug("DownloadGroup", "commandTag=" + commandTag + "    groupID=" + dataGroupId + "getAuthorityID=" + authorityID);
		if (authorityID == -1) {
			return false;
		}
		GroupList groupList = UserSession.getInstance().getGroupList();
		Logger.logInfo("DownloadGroup", "downLoadGroupResponse----->groupName=" + name + "    groupID=" + dataGroupId + " groupOwner=" + groupOwnerId + "getAuthorityID=" + authorityID);
		groupList.updateGroup(name, dataGroupId, publicId, groupOwnerId, authorityID, contactList);

		GroupManager.downloadGroupHeadImg(dataGroupId, authorityID);
		GroupManager.updateGroupContact(dataGroupId, publicId, name, context);

		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE, context);
		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_CIRCLE_NEW_DATA, context);

		message.what = 23;
		message.setData(new Bundle());
		uiHandler.sendMessage(message);
		return true;
	}

	/**
	 * Looks up the authority id saved for a request under cookie and tag joined as text, for
	 * example cookie 12 with tag 3 gives the key "123". A missing map, a missing entry or a value
	 * of zero or below all give -1.
	 */
	private int getAuthorityID(long cmdCookie, int commandTag) {
		Map friendCommandTags = UserSession.getInstance().getContactNames();
		if (friendCommandTags != null) {
			Integer authorityID = (Integer) friendCommandTags.get("" + cmdCookie + commandTag);
			if (authorityID != null && authorityID > 0) {
				return authorityID;
			}
		}
		return -1;
	}

	private boolean isCircleMixed(String circleName) {
		if (circleName.endsWith("_tempCircle")) {
			return true;
		}
		if (TextUtil.isNumeric(circleName)) {
			Logger.logInfo("downloadFriendListResponse", "circle----name ---->" + circleName);
			if (Long.valueOf(circleName) > 1325350860000L) {
				Logger.logInfo("downloadFriendListResponse", "circle---- num > 1325350860000l----->" + circleName);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean OnSetPresenceResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnPresenceChanged(DtPresense presence, int commandTag) {
		return false;
	}

	@Override
	public boolean OnDevicePresenceChanged(DevicePresenceChangedInd presenceInd) {
		return true;
	}

	@Override
	public boolean OnFriendActivation(FriendActivationIndication activationInd) {
		return true;
	}

	@Override
	public boolean OnFriendBindSocial(FriendBindSocialIndication bindInd) {
		return true;
	}

	@Override
	public boolean OnDeviceActivation(DeviceActivationIndication activationInd) {
		return true;
	}

	@Override
	public boolean OnDeviceBindSocial(DeviceBindSocialIndication bindInd) {
		return true;
	}

	@Override
	public boolean OnGroupChangeIndication(GroupChangeIndication indication) {
		return true;
	}

	@Override
	public boolean OnUserPresenceChanged(UserPresenceChangedIndication status) {
		status.Friend = 10006L;
		status.status = 2;

		Message msg = new Message();
		msg.obj = status;
		msg.what = 1000;
		return true;
	}

	@Override
	public boolean SetSecInfo(String text1, String text2) {
		AppContextHolder.pendingTextTwo = text1;
		AppContextHolder.pendingTextOne = text2;
		return true;
	}

	@Override
	public boolean OnUpdateFollowersResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFollowerListResponse(long cmdCookie, int commandTag, RequestFollowerListResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateMyProfileResponse(long cmdCookie, int commandTag, UpdateProfileResponse response) {
		return false;
	}

	/**
	 * Routes a downloaded profile by command tag. 997 broadcasts search-result fields, 998 updates
	 * circle member details and 995 updates a recommended user. 993 refreshes the user's own
	 * profile, 990 completes a pending circle notice, and any other tag updates a friend. Apart
	 * from 993 and 990, each branch acts only on a profile with a positive userID and a version of
	 * zero or more. Always returns true.
	 */
	@Override
	public boolean OnDownloadProfileResponse(long cmdCookie, int commandTag, DownloadProfileResponse profileRes) {
		UserProfileInfo profile = profileRes.retProfile;
		if (commandTag == 997) {
			//搜索用户
			if (profile != null &&
					profile.userID > 0L &&
					profile.profileVersionCode >= 0) {
				Bundle bundle = new Bundle();
				bundle.putString("addressCountry", profile.address_country);
				bundle.putString("addressState", profile.address_state);
				bundle.putString("addressCity", profile.address_city);
				bundle.putInt("gender", profile.enum_gender_type);

				BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DOWNLOAD_ADD_FRIEND_PROFILE, context, bundle);
			}
		} else if (commandTag == 998) {
			//下载查看资料
			if (profile != null) {
				long userId = profile.userID;
				if (userId > 0L && profile.profileVersionCode >= 0) {
					// The member is found by user id, but the detail row is keyed by the member's
					// ownerId; a missing detail is created from the member and then filled.
					GroupMemberInfo groupMemberInfo = CircleMemberDao.findByData(userId, context);
					if (groupMemberInfo != null) {
						FriendDetail friendDetail = FriendDetailDao.getDetail(groupMemberInfo.ownerId, context);
						if (friendDetail != null) {
							friendDetail.updateFromProfile(profile, context);
							FriendDetailDao.updateDetail(friendDetail, context);
						} else {
							FriendDetail baseInfo = new FriendDetail(groupMemberInfo);
							baseInfo.updateFromProfile(profile, context);
							FriendDetailDao.insertDetail(baseInfo, context);
						}
						BroadcastSender.sendBroadcast(BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_HEAD, context);
					}
				}
			}
		} else if (commandTag == 995) {
			//圈子推荐列表资料
			if (profile != null &&
					profile.userID > 0L &&
					profile.profileVersionCode >= 0) {
				// The recommendation row is keyed by the response's UserId rather than the
				// profile's userID.
				long userId = profileRes.UserId;
				String country = profile.address_country;
				// Null location and name fields become empty strings before they are stored.
				if (country == null) {
					country = "";
				}
				String cName = profile.fullName;
				if (cName == null) {
					cName = "";
				}
				String city = profile.address_city;
				if (city == null) {
					city = "";
				}
				String state = profile.address_state;
				if (state == null) {
					state = "";
				}
				GroupRecommendDao.updateRecommended(userId, profile.enum_gender_type, cName, city, state, country, context);
				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD, context);

			}

		} else if (commandTag == 993) {
			if (profile == null) {
				return true;
			}
			// Copies the profile fields onto the stored settings profile, calls isValid(context)
			// on it and puts it back in the session; gender is kept as the string form of the enum
			// value.
			UserProfile baseInfo = UserSession.getInstance().getSettingsStoreOrInit(true);

			baseInfo.aboutMe = profile.aboutme;
			baseInfo.city = profile.address_city;
			baseInfo.state = profile.address_state;
			baseInfo.email = profile.email;
			baseInfo.nickName = profile.fullName;
			baseInfo.gender = String.valueOf(profile.enum_gender_type);
			baseInfo.profileVersion = profile.profileVersionCode;

			baseInfo.isValid(context);
			UserSession.getInstance().setSettingsStore(baseInfo);
		} else if (commandTag == 990) {
			// Handled only while albumsById still holds an entry for this cookie; the finally
			// block removes it whatever happens, so each entry is used at most once, even after an
			// exception or a user id mismatch.
			if (profile != null &&
					profile.userID > 0L &&
					profile.profileVersionCode >= 0 &&
					UserSession.getInstance().albumsById.containsKey(cmdCookie)) {
				try {
					PendingMessage pending = UserSession.getInstance().albumsById.get(cmdCookie);
					// The pending entry must be for the same user as the profile, otherwise
					// nothing is sent.
					if (pending != null && pending.userId == profile.userID) {
						GroupInfo circle = pending.peer;
						if (circle != null) {
							IncomingMessage incoming = pending.message;
							if (incoming != null) {
								GroupMemberInfo circleMemberInfo = CircleMemberDao.findByData(circle.ownerId, context);
								SystemMessageSender.sendCircleSystemMessage(circle.ownerId, circle.circleId, circle.role, "", incoming,
										context, profile.publicUserId, 0L, 1102);
								//推送通知
								GroupNotificationManager.getInstance(context).showNotification("updateMember", circle.role, "" + circleMemberInfo.userId, "" + circleMemberInfo.ownerId,
										circleMemberInfo.displayName, 3, "" + circleMemberInfo.userId, "" + circle.circleId, incoming);

								Bundle bundle = new Bundle();
								bundle.putLong("circleId", circle.circleId);
								BroadcastSender.sendBroadcastWithBundle("action_circle_system_msg", context, bundle);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					UserSession.getInstance().albumsById.remove(cmdCookie);
				}
			}
		} else {
			if (profile != null &&
					profile.userID > 0L &&
					profile.profileVersionCode >= 0) {
				FriendList2 contactList = UserSession.getInstance().getOwnFriends();
				Friend contact = contactList.findByUserId(profile.userID);
				if (contact != null) {
					FriendDetail baseInfo = new FriendDetail(contact);
					baseInfo.updateFromProfile(profile, context);
					int contactProfileVersion = contact.profileVersionCode;
					int contactProfileVersion2 = baseInfo.profileVersionCode;

					// Writes when the stored friend has no version yet, updates when the versions
					// differ, and broadcasts in both cases. Example: stored 5 and downloaded 7
					// updates the row; stored 0 and downloaded 7 writes a new one; downloaded 0
					// with stored 5 still enters and updates, since the versions differ.
					if (contactProfileVersion2 > contactProfileVersion ||
							contactProfileVersion2 == 0) {

						if (contactProfileVersion == 0) {
							baseInfo.writeDb(context);
						} else if (contactProfileVersion != contactProfileVersion2) {
							baseInfo.updateDb(context);
						}

						Bundle bundle = new Bundle();
						bundle.putSerializable("profile", baseInfo);
						bundle.putInt("operate", 10001);
						BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context, bundle);
					}
				}
			}

		}
		return true;
	}

	@Override
	public boolean OnUpdateMyHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse updateProfileRes) {
		return true;
	}

	@Override
	public boolean OnUpdateGroupHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse updateProfileRes) {
		return false;
	}

	/**
	 * Decodes the avatar and stores it by command tag: 994 for a recommended circle user, 997 for
	 * a search result, 998 for a circle member, 992 for the user's own photo, 991 for a circle,
	 * and any other tag for a friend. Only a response with errCode 0 is handled, and true is
	 * returned unless the circle for tag 991 is unknown.
	 */
	@Override
	public boolean OnDownloadHeadImageResponse(long cmdCookie, int commandTag, DownloadHeadImageResponse headImageRes) {
		if (headImageRes != null && headImageRes.errCode == 0) {
			long publicUserId = headImageRes.UserId;
			byte[] bytes = null;

			// bytes stays null when UserId is not positive or the image string is empty; each
			// branch below decides what a missing image means.
			if (publicUserId > 0L && !TextUtil.isEmpty(headImageRes.base64_ImgStr)) {
				bytes = Base64.decode(headImageRes.base64_ImgStr, Base64.NO_WRAP);
			}

			// This check is a separate if, so the tag chain below still runs afterwards; 994
			// matches none of its tags and also reaches the friend branch at the end.
			if (commandTag == 994) {

				// For tag 994 the cookie carries the circle id, cast to int.
				int circle = (int) cmdCookie;

				long dataId = GroupRecommendDao.getRecommendedPublicId(publicUserId, circle, context);
				// A photo is inserted only for a known recommended user that has no type 4 photo
				// yet, so repeated downloads add no duplicates.
				if (dataId > 0L && PhotoDao.getPhotoIdByTargetAndType(dataId, 4, context) <= 0) {
					DataPacket photo = new DataPacket(4, dataId, bytes, circle);
					PhotoDao.insertPhoto(photo, context);

					Bundle bundle = new Bundle();
					bundle.putInt("operate", 10002);
					BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_DETAIL, context, bundle);
				}

			}
			if (commandTag == 997) {
				//搜索查看用户
				Bundle bundle = new Bundle();
				bundle.putInt("operate", 10002);
				bundle.putByteArray("head", bytes);
				BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DOWNLOAD_ADD_FRIEND_HEAD, context, bundle);
			} else if (commandTag == 998) {
				//查看用户资料
				GroupMemberInfo member = CircleMemberDao.findByData(publicUserId, context);
				if (member != null) {
					if (bytes != null) {
						member.uploadPayload(bytes, member.ownerId, context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate", 10002);
						bundle.putByteArray("head", bytes);
						BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_DETAIL, context, bundle);
					} else {
						//下载失败也告诉界面更新
						int currVer = member.lastResult;
						if (currVer > 0) {
							member.resetUnread(currVer, context);
							Bundle bundle = new Bundle();
							bundle.putInt("operate", 10002);
							BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_DETAIL, context, bundle);
						}
					}
				}
			} else if (commandTag == 992) {
				Logger.logDebug("downloadHeadImg", "my img");
				String imgPath = PhotoUtil.createArchivePath();
				UserProfile profile = UserSession.getInstance().getSettingsStoreOrInit(true);
				if (bytes != null) {
					profile.savePhoto(bytes, imgPath, context);
				}
				// The avatar broadcast is sent even when no image was decoded.
				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_AVATAR, context);
			} else if (commandTag == 991) {
				//查看圈子头像
				GroupInfo circle = UserSession.getInstance().getGroupList().findById(publicUserId);
				if (circle == null) return false;
				Logger.logDebug("downloadHeadImg", "Circle id " + publicUserId);
				// The old circle photo file is deleted first; a new one is saved and announced
				// only when bytes were decoded.
				TelviVexUtil.deleteFile(circle.photoPath);
				String imgPath = PhotoUtil.createArchivePath();
				if (bytes != null) {
					circle.savePhoto(bytes, imgPath, context);
					BroadcastSender.sendBroadcast(BroadcastSender.ACTION_DOWNLOAD_CIRCLE_HEAD_IMG, context);
				}
			} else {
				// 查看好友头像
				FriendList2 contactList = UserSession.getInstance().getOwnFriends();
				Friend contact = contactList.findByUserId(publicUserId);
				if (contact != null) {
					Logger.logDebug("downloadHeadImg", "friend.userId=" + contact.userId);
					// A decoded image replaces the friend's photo; with no image, a friend that
					// has a stored photo id loses it, and both cases broadcast a friends update.
					if (bytes != null) {
						contact.setPhoto(bytes, context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate", 10002);
						bundle.putByteArray("head", bytes);
						BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context, bundle);
					} else if (contact.phoId > 0L) {
						//下载失败也告诉界面更新
						contact.deletePhoto(context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate", 10002);
						BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context, bundle);
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean OnUpdateGroupNameResponse(long cmdCookie, int commandTag, UpdateGroupResponse updateGroupResponse) {
		return true;
	}

	//追加好友，创建群组
	@Override
	public boolean OnUpdateGroupUsersResponse(long cmdCookie, int commandTag, UpdateGroupResponse response) {

		// Handles the result of changing a group's members in three ways. Tag 999 moves the
		// session's pending members for this group into the database, sends the full member list
		// and a type 29 notice to every member, and hands the chat key to the new members. A
		// cookie and tag registered for recommendation save one member parsed from a stored
		// string. Anything else posts message 9 on success or 16 on failure. Always returns true.
		long circleId = response.groupID;

		Message message = new Message();

		// Evaluated before the branch, so a matching recommendation entry is consumed even when
		// the tag is 999.
		boolean needNotifyForRecomd = isCricleRecommendNotify(cmdCookie, commandTag);

		if (commandTag == 999) {
			GroupInfo dbCircle = CircleDao.getCircle(circleId, context);
			UserSession.getInstance().getGroupList();
			ArrayList<GroupMemberInfo> albums = UserSession.getInstance().getAlbums();
			Logger.logDebug("userToAdd", "userToAdd.size=" + albums.size());
			List<Long> circleMemberIDs = new ArrayList<Long>();
			int size = albums.size();
			// Sized for every pending member and trimmed later to those actually added. Example:
			// five pending members, two of them in this group with nonzero ids, give an array of
			// length 2 after Arrays.copyOf.
			long[] userIDsAdd = new long[size];
			int addedCount = 0;
			// Entries for this group are removed while iterating, and i-- keeps the index on the
			// element that slid into the freed slot. Example: with [A in group, B elsewhere, C in
			// group], A is removed and i returns to 0 so B is checked next, then C at index 1 is
			// removed.
			for (int i = 0; i < albums.size(); i++) {
				long userId = albums.get(i).userId;

				if (albums.get(i).groupId == circleId) {
					// A member row is added only when none exists yet and the user id is nonzero;
					// entries with id 0 are still removed from the pending list but never added.
					if (CircleMemberDao.findByCircleAndData(circleId, userId, context) == null && userId != 0L) {
						CircleMemberDao.addMember(dbCircle.circleId, albums.get(i).ownerId, userId, "", context);
					}
					if (userId != 0L) {
						circleMemberIDs.add(userId);
						userIDsAdd[addedCount++] = userId;
					}
					albums.remove(i);
					i--;
				}
			}
			userIDsAdd = Arrays.copyOf(userIDsAdd, addedCount);
			// Reads every member id stored for the group, the new ones included, so the server and
			// the type 29 notices see the full membership.
			long[] circleMemberIDsArray = CircleMemberDao.getDataIdsByCircle(dbCircle.circleId, context);

			Logger.logDebug("autoCircleInviteUpdateGroupUsers", "circleId = " + circleId + "userIDsAdd.size" + size);
			GroupManager.sendGroupMembers(circleId, circleMemberIDsArray, null, userIDsAdd);

			//通知成员更新内存
			for (long memberId : circleMemberIDsArray) {
				MessageSender.sendType29Message(memberId);
			}

			ChatKeyDistributor distributor = new ChatKeyDistributor();
			long senderUserId = UserSession.getInstance().getSettingsStore().userId;
			int authorityId = UserSession.getInstance().getCurrentUserId();
			// If a key already exists for this group it is ensured for the added users, otherwise
			// it is refreshed for them.
			if (distributor.hasKey(circleId, senderUserId, 3)) {
				distributor.ensureKey(circleId, senderUserId, 3, context, authorityId, userIDsAdd);
			} else {
				distributor.refreshKey(circleId, senderUserId, 3, context, authorityId, userIDsAdd);
			}
		} else if (needNotifyForRecomd) {

			// Looked up under cookie and tag joined as text, the same key scheme as
			// getAuthorityID; the value holds two comma-separated numbers passed to
			// saveGroupMember.
			String info = UserSession.getInstance().getSettingsMap().get("" + cmdCookie + commandTag);

			if (info != null) {
				String[] infos = info.split(",");
				GroupManager.saveGroupMember(Long.parseLong(infos[0]), Long.parseLong(infos[1]), context);
			}
		} else {
			boolean needNotify = needNotify(cmdCookie, commandTag);
			int errCode = response.errCode;
			// The outcome depends only on errCode being 0; needNotify is still called above and
			// consumes its map entry when one matches.
			if (errCode == 0 && (errCode != -70867086 || !needNotify)) {
				message.what = 9;
				Bundle bundle = new Bundle();
				bundle.putLong("circleId", circleId);
				message.setData(bundle);
			} else {
				message.what = 16;
			}
			uiHandler.sendMessage(message);
		}
		return true;
	}

	/**
	 * Message 16 is posted only for -70867086; every other code, failures included, posts message
	 * 24. Returns false.
	 */
	@Override
	public boolean OnQuitGroupResponse(long cmdCookie, int commandTag, long circleId, CommonCmdResponse response) {
		Message message = new Message();

		if (response.errCode == -70867086) {
			message.what = 16;
		} else {
			message.what = 24;
		}
		uiHandler.sendMessage(message);
		return false;
	}

	/**
	 * Failure posts message 22 with OnUpdateFail, success posts message 21 with deleteSuccess;
	 * returns false either way.
	 */
	@Override
	public boolean OnDeleteMyHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse headImageRes) {
		Message message = new Message();
		if (headImageRes.errCode != 0 || headImageRes.errCode == -70867086) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("OnUpdateFail", true);
			message.setData(bundle);
			message.what = 22;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("deleteSuccess", true);
			message.setData(bundle);
			message.what = 21;
		}
		uiHandler.sendMessage(message);
		return false;
	}

	@Override
	public boolean OnDeleteGroupResponse(long cmdCookie, int commandTag, DeleteGroupResponse response) {
		return true;
	}

	@Override
	public boolean OnFindUserResponse(long cmdCookie, int command, FindUserResponse findUserRes) {
		return false;
	}

	/**
	 * Refreshes each reported friend's public key and requests a new avatar or profile when the
	 * server's version is newer than the stored one, then copies the presence message into the
	 * friend's detail row. When done it broadcasts a friends update and posts message 21 with the
	 * presence vector as its object. Errors and a null vector change nothing, and true is returned
	 * in every case.
	 */
	@Override
	public boolean OnQueryFriendsPresenceResponse(long cmdCookie, int command, QueryFriendPresenceResponse presenceRes) {
		if (presenceRes != null && presenceRes.errCode == 0) {
			Vector<FriendPresence> frends = presenceRes.frends;
			if (frends != null) {
				IClientInstanceBase instance = Jucore.getInstance().getClientInstance();

				//更新好友PubK Cache
				FriendList2 contactList = UserSession.getInstance().getOwnFriends();
				CryptoManager cryptoManager = new CryptoManager();
				for (FriendPresence presence : frends) {
					if (contactList != null) {
						Friend contact = contactList.findByUserId(presence.userId);
						if (contact != null) {
							// An existing key is removed before the reported one is added, so the
							// cached key follows the latest presence.
							if (cryptoManager.hasRSAKey(contact.userId)) {
								cryptoManager.removeFriendKey(contact.userId, context);
							}

							cryptoManager.addFriendPubKey(contact.userId, presence.publicKey, context);

							// The profile version packs two counters: the high 16 bits are the
							// head image version and the low 16 bits the base profile version.
							// Example: 0x00030005 gives head 3 and base 5; against a stored
							// 0x00020005 only the head image is downloaded.
							int presenceProfileVersion = presence.profileVersionCode;
							int presenceHeadImageVersion = presenceProfileVersion >> 16;
							int presenceBaseProfileVersion = 0xffff & presenceProfileVersion;

							int contactProfileVersion = contact.profileVersionCode;
							int contactHeadImageVersion = contactProfileVersion >> 16;
							int contactBaseProfileVersion = 0xffff & contactProfileVersion;

							if (presenceHeadImageVersion > contactHeadImageVersion) {
								instance.DownloadHeadImg(0L, 0, presence.userId);
							}

							if (presenceBaseProfileVersion > contactBaseProfileVersion) {
								instance.DownloadProfile(0L, 0, presence.userId);
							}
						}
					}

					//Update friend detail
					FriendDetail detail = FriendDetailDao.getDetail(presence.publicUserID, context);
					// Detail rows are updated by publicUserID for every reported presence, whether
					// or not the user is in the friend list.
					if (detail != null) {
						detail.rawData = presence.presenceMessage;
						FriendDetailDao.updateDetail(detail, context);
					}

				}

				BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context);

				Message message = new Message();
				message.obj = frends;
				message.what = 21;
				uiHandler.sendMessage(message);
			}
		}
		return true;
	}

	@Override
	public boolean OnQueryFriendListPresenceResponse(long cmdCookie, int command, QueryFriendPresenceResponse presenceRes) {
		return true;
	}

	@Override
	public boolean OnGetFriendsPresenceResponse(long cmdCookie, int command, RequestFriendsPresenceResponse presenceRes) {
		return false;
	}

	/**
	 * Passes the response to a new CommonRestCallback and returns false.
	 */
	@Override
	public boolean OnCommonRestCallResponse(long cmdCookie, int command, String requestURL, int errCode) {
		CommonRestCallback restClient = new CommonRestCallback();
		restClient.OnCommonRestCallResponse(cmdCookie, command, requestURL, errCode);
		return false;
	}

	@Override
	public boolean OnActivatePhoneNumberResponse(long cmdCookie, int command, CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnActivationResponse(long cmdCookie, int commandTag, ActivationResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupOwnerResponse(long cmdCookie, int command, GetGroupOwnerResponse getGroupOwnerResponse) {
		return true;
	}

	@Override
	public void OnAwsCloudStorageWholeFileCompleted(String key) {
	}

	/**
	 * Posts message 402 with the total and sent amounts; a report of 0 of 0 is dropped, and
	 * nothing is sent while no handler is registered.
	 */
	@Override
	public void OnAwsCloudStorageUploadProgress(String key, double ultotal, double ulnow) {
		if (uiHandler != null) {
			if (ultotal == 0.0 && ulnow == 0.0) {
				return;
			}
			Message msg = uiHandler.obtainMessage();
			msg.what = 402;
			Bundle data = new Bundle();
			data.putDouble("ultotal", ultotal);
			data.putDouble("ulnow", ulnow);
			msg.setData(data);
			uiHandler.sendMessage(msg);
		}
	}

	// 用于滚动条
	@Override
	public void OnAwsCloudStorageDownloadProgress(String key, double total,
	                                              double now) {
		// Posts message 502 under the same ultotal and ulnow keys that upload progress uses, so
		// the UI reads both the same way.
		if (ClientInstCallback.uiHandler != null) {
			Message msg = ClientInstCallback.uiHandler.obtainMessage();
			msg.what = 502;
			Bundle data = new Bundle();
			data.putDouble("ultotal", total);
			data.putDouble("ulnow", now);
			msg.setData(data);
			ClientInstCallback.uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Records a finished upload part on the block at selectedIndex in callHistory, but only when
	 * the storage key matches that block. File blocks, type 10, match the image or file prefix
	 * plus the local path and are saved to the cloud bcl table. Other blocks match the message
	 * prefix plus remotePath, are saved through BackupContentDao and also post message 403 with
	 * the part number. In both cases the part number, the etag and the merged etag JSON are stored
	 * on the block and written back into the list.
	 */
	@Override
	public void OnAwsCloudStoragePartCompleted(String key, String etag, int partNo, String jsonEtags) {
		MessageBlockList blockList = UserSession.getInstance().callHistory;
		int position = UserSession.getInstance().selectedIndex;
		// Returns without action when there is no history, no selection or no key.
		if (blockList == null || blockList.getCount() <= 0 || position == -1 || TextUtil.isEmpty(key)) {
			return;
		}

		BlockItem block = blockList.getBlock(position);
		if (block == null) {
			return;
		}
		if (block.type == 10) {
			ChatFileTask fileTask = block.task;
			if (fileTask == null) {
				return;
			}
			String path = fileTask.localPath;
			if (TextUtil.isEmpty(path)) {
				return;
			}
			// moduleType 1 uses the chat image prefix; any other value uses the chat file prefix.
			String prefix = 1 == fileTask.moduleType ? AppContextHolder.chatImageKeyPrefix : AppContextHolder.chatFileKeyPrefix;
			// Keys of other uploads are ignored, so a part completing for a block that is not the
			// selected one changes nothing.
			if (key.equals(prefix + path)) {
				String jsonEtag = getEtagString(fileTask.spareField, jsonEtags, partNo);
				fileTask.offset = partNo;
				fileTask.uploadId = etag;
				fileTask.spareField = jsonEtag;
				block.task = fileTask;
				// Written back into the list as well as the table, so both hold the same part
				// state.
				UserSession.getInstance().callHistory.setBlock(position, block);
				MsgCloudBclTable.updateBcl(fileTask.rowId, fileTask);
			}
		} else {
			// Non-file blocks need a SyncEntry with a non-empty remotePath; the key must equal the
			// message prefix plus that path.
			SyncEntry msgState = block.message;
			if (msgState == null || TextUtil.isEmpty(msgState.remotePath)) {
				return;
			}
			String id = msgState.remotePath;
			if (key.equals(AppContextHolder.messageKeyPrefix + id)) {
				String jsonEtag = getEtagString(msgState.indexData, jsonEtags, partNo);
				msgState.partIndex = partNo;
				msgState.uploadId = etag;
				msgState.indexData = jsonEtag;
				block.message = msgState;
				UserSession.getInstance().callHistory.setBlock(position, block);
				BackupContentDao.updateOrInsert(context, msgState, msgState.id);
				//发消息告诉Ui 更新到某一分片
				if (uiHandler != null) {
					Message msg = uiHandler.obtainMessage();
					msg.what = 403;
					Bundle data = new Bundle();
					data.putInt("partNo", partNo);
					msg.setData(data);
					ClientInstCallback.uiHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Builds the JSON object of part etags, keyed "1" up to partNo. Part 1 starts a fresh object;
	 * a later part copies entries 1 to partNo-1 from the stored JSON and adds the new one.
	 * Example: stored {"1":"a","2":"b"}, partNo 3 and etag c give {"1":"a","2":"b","3":"c"}. If
	 * the stored JSON cannot be parsed or lacks one of those keys, the stored string is returned
	 * unchanged.
	 */
	private String getEtagString(String oldString, String jsonEtags, int partNo) {
		if (partNo == 1) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("1", jsonEtags);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonObject.toString();
		}
		Vector<String> vector = new Vector<String>();
		try {//老etags再加上最新的
			if (!TextUtil.isEmpty(oldString)) {
				JSONObject jsonObject = new JSONObject(oldString);
				// Only entries below partNo are copied, so any stored entry at or above partNo is
				// dropped from the result.
				for (int i = 1; i < partNo; i++) {
					vector.add(i + "_" + jsonObject.getString("" + i));
				}
			}
			vector.add(partNo + "_" + jsonEtags);
			JSONObject json = new JSONObject();
			try {
				for (int i = 0; i < vector.size(); i++) {
					String temp = vector.get(i);
					// Each entry was prefixed with its part number and an underscore when
					// collected; that prefix is stripped again by position before the value is
					// stored.
					temp = temp.replaceFirst((i + 1) + "_", "");
					json.put("" + (i + 1), temp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return oldString;
	}

	/**
	 * On success posts message 21000 with arg1 101 and the receipt fields in the bundle; failures
	 * are only logged. Always returns true.
	 */
	@Override
	public boolean OnGetNewProductReceiptResponse(long cmdCookie, int commandTag, GetNewProductReceiptResponse getOldProductReceiptResponse) {
		Logger.logInfo("OnGetNewProductReceiptResponse", "errCode:" + getOldProductReceiptResponse.errCode + ", " + getOldProductReceiptResponse.errReason);
		if (getOldProductReceiptResponse.errCode == 0) {
			Message msg = new Message();
			msg.what = 21000;
			msg.arg1 = 101;
			Bundle bundle = new Bundle();
			bundle.putString("appId", getOldProductReceiptResponse.appId);
			bundle.putString("countryCode", getOldProductReceiptResponse.countryCode);
			bundle.putString("dataString", getOldProductReceiptResponse.dataString);
			bundle.putString("productId", getOldProductReceiptResponse.productId);
			bundle.putString("randomKey", getOldProductReceiptResponse.randomKey);
			bundle.putString("serverSign", getOldProductReceiptResponse.serverSign);
			bundle.putLong("userId", getOldProductReceiptResponse.userId);
			bundle.putLong("quantity", getOldProductReceiptResponse.quantity);
			msg.setData(bundle);
			uiHandler.sendMessage(msg);
		}
		return true;
	}

	/**
	 * Sets one premium flag per product query and then starts the next query, so a single
	 * CheckPremiumPurchase walks tags 1, 9, 12, 10, 11, 7 and 8, where 8 ends the chain. A flag is
	 * set true only when status is 1 and RequestSigner.signRequest returns true for this user,
	 * product, receipt id and reported user id; otherwise it is set false. Tags outside the chain
	 * change nothing.
	 */
	@Override
	public boolean OnQueryProductPurchasedResponse(long cmdCookie, int commandTag, String userId, long queryReceiptId, String productId, int status, int errCode, String errReason) {
		Logger.logInfo("OnQueryProductPurchasedResponse", productId + ", TrackCode:" + queryReceiptId + ", status:" + status + ", errCode:" + errCode + ", " + errReason);

		boolean validPurchase = RequestSigner.signRequest(UserSession.getInstance().getSettingsStore().userId, productId, "" + queryReceiptId, userId);

		// Each answer rewrites its flag, so a failed check clears a flag that an earlier answer
		// for the same tag had set.
		if (commandTag == 1) {
			if (status == 1 && validPurchase) {
				PremiumFeatures.setFeatureFlag(true, context, "premiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, context, "premiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse", "check premium purchase got failed!");
			}
			CheckNewPremiumPurchase();
		} else if (commandTag == 9) {
			if (status == 1 && validPurchase) {
				PremiumFeatures.setFeatureFlag(true, context, "NewPremiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, context, "NewPremiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse", "check new premium purchase got failed!");
			}
			CheckNewPremiumExtPurchase();
		} else if (commandTag == 12) {
			if (status == 1 && validPurchase) {
				PremiumFeatures.setFeatureFlag(true, context, "NewPremiunExtFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, context, "NewPremiunExtFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse", "check new premium purchase got failed!");
			}
			CheckPremiumPart1Purchase();
		} else if (commandTag == 10) {
			if (status == 1 && validPurchase) {
				PremiumFeatures.setFeatureFlag(true, context, "PremiumPart1FeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, context, "PremiumPart1FeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse", "check premium part1 purchase got failed!");
			}
			CheckPremiumPart2Purchase();
		} else if (commandTag == 11) {
			if (status == 1 && validPurchase) {
				PremiumFeatures.setFeatureFlag(true, context, "PremiumPart2FeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, context, "PremiumPart2FeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse", "check premium part2 purchase got failed!");
			}
			CheckIosCysaNoPremiumPurchase();
		} else if (commandTag == 7) {
			if (status == 1 && validPurchase) {
				PremiumFeatures.setFeatureFlag(true, context, "IOSCysaNoPremiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, context, "IOSCysaNoPremiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse", "check ios cysano premium purchase got failed!");
			}
			CheckIosDecoyPremiumPurchase();
		} else if (commandTag == 8) {
			if (status == 1 && validPurchase) {
				PremiumFeatures.setFeatureFlag(true, context, "IOSDecoyPremiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, context, "IOSDecoyPremiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse", "check ios decoy premium purchase got failed!");
			}

		}

		return true;
	}

	/**
	 * Stores the first registered number, with its country code stripped, as the profile's mobile;
	 * a null or empty list leaves the profile alone. Returns false in both cases.
	 */
	@Override
	public boolean OnQueryRegistedPhoneNumberResponse(long cmdCookie, int commandTag, int primaryPhoneNumberID, String fullPhoneNumber, Vector<String> aRawWholePhoneNumbers) {
		if (aRawWholePhoneNumbers == null || aRawWholePhoneNumbers.isEmpty()) {
			Logger.logInfo("OnQueryRegistedPhoneNumberResponse", "aRawWholePhoneNumbers is null.");
			return false;
		}
		Logger.logInfo("OnQueryRegistedPhoneNumberResponse", "aRawWholePhoneNumbers is saved.");
		UserProfile userStore = UserSession.getInstance().getSettingsStoreOrInit(true);
		// Only the first element is used; its country code comes from the phone number parser
		// before stripping.
		short countryCode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(aRawWholePhoneNumbers.firstElement());
		userStore.mobile = PhoneNumberHelper.stripCountryCode(aRawWholePhoneNumbers.firstElement(), countryCode);
		userStore.isValid(context);
		UserSession.getInstance().setSettingsStore(userStore);
		return false;
	}

	/**
	 * Forwards only the response whose tag equals mAutoUploadCMDTag. A failure first resets
	 * isUploadFinish to false, then the response goes out as a message with what 17 through
	 * HandlerManager under 130.
	 */
	@Override
	public boolean OnQuerySystemContactsResponse(long cmdCookie, int commandTag, QuerySystemContactsResponse response) {
		if (mAutoUploadCMDTag == commandTag) {
			Message message = new Message();
			int errCode = response.errCode;
			if (errCode != 0 || errCode == -70867086) {
				PreferenceStore.putBoolean2("isUploadFinish", false, context);
			}
			Bundle bundle = new Bundle();
			bundle.putString("code", "1");
			bundle.putSerializable("querySystemContactsResponse", response);
			message.what = 17;
			message.setData(bundle);
			HandlerManager.sendMessage(130, message);
		}
		return true;
	}

	/**
	 * Records the push token as registered on success; onLoginResponseValueIsZero reads this state
	 * through PushManager.isPushTokenRegistered.
	 */
	@Override
	public boolean OnRegistPushTokenResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		if (response.errCode == 0) {
			PushManager.setPushTokenRegistered(context, true);
		}
		return true;
	}

	@Override
	public boolean OnUpdateSysContactsResponse(long cmdCookie, int command, UpdateSystemContactsResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateSocialContactsResponse(long cmdCookie, int command, UpdateSocialContactsResponse response) {
		return false;
	}

	@Override
	public boolean OnFindNearbyFriendsResponse(long cmdCookie, int command, FindNearbyResponse findNearbyFriendsRes) {
		return true;
	}

	@Override
	public boolean OnFindNearbyUsersResponse(long cmdCookie, int command, FindNearbyResponse findNearbyUsersRes) {
		return true;
	}

	@Override
	public boolean OnPostMyPositonResponse(long cmdCookie, int command, CommonCmdResponse postMyPositionRes) {
		return true;
	}

	@Override
	public boolean OnGetFriendDisplayNameResponse(long cmdCookie, int command, RequestFriendDisplayNameResponse displayNameRes) {
		return false;
	}

	@Override
	public boolean OnDeActiveOthersResponse(long cmdCookie, int command, CommonCmdResponse deActiveOtherRes) {
		return false;
	}

	@Override
	public boolean OnDeActiveResponse(long cmdCookie, int command, DeActiveResponse response) {
		return false;
	}

	/**
	 * Message 16 for -70867086, otherwise message 32 with the error code in arg1; a null response
	 * is only logged and returns false.
	 */
	@Override
	public boolean OnUnregisterEmailResponse(long cmdCookie, int command, CommonCmdResponse unregisterEmailRes) {
		if (unregisterEmailRes == null) {
			Logger.logInfo("OnUnregisterEmailResponse", "response is null.");
			return false;
		}

		Logger.logInfo("OnUnregisterEmailResponse", "response errCode = " + unregisterEmailRes.errCode + "reason =" + unregisterEmailRes.errReason);
		Message msg = new Message();
		if (unregisterEmailRes.errCode == -70867086) {
			msg.what = 16;
		} else {
			msg.what = 32;
			msg.arg1 = unregisterEmailRes.errCode;
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnSendEmailResponse(long cmdCookie, int command, CommonCmdResponse sendEmailRes) {
		return true;
	}

	@Override
	public boolean OnSearchUserResponse(long cmdCookie, int command, SearchUserResponse searchUserRes) {
		return true;
	}

	/**
	 * Same pattern as the unregister response, with message 29 instead of 32.
	 */
	@Override
	public boolean OnLinkEmailAccountResponse(long cmdCookie, int command, CommonCmdResponse response) {
		if (response == null) {
			Logger.logInfo("OnLinkEmailAccountResponse", "response is null.");
			return false;
		}
		Message msg = new Message();

		Logger.logInfo("OnLinkEmailAccountResponse", "response errCode = " + response.errCode + "reason=" + response.errReason);
		if (response.errCode == -70867086) {
			msg.what = 16;
		} else {
			msg.what = 29;
			msg.arg1 = response.errCode;
		}

		uiHandler.sendMessage(msg);
		return true;
	}

	@Override
	public boolean OnBlockMeResponse(long cmdCookie, int command, CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnRenewtokenResponse(long cmdCookie, int command, RenewTokenResponse renewTokenRes) {
		return false;
	}

	@Override
	public boolean OnBindSocialAccountResponse(long cmdCookie, int command, CommonCmdResponse bindSocialAccountRes) {
		return false;
	}

	/**
	 * Handles property-list answers, such as the VersionCode.Config request sent after login. For
	 * any tag it saves the three trial flags and the limit days and then parses configExtend; a
	 * null response saves nothing.
	 */
	@Override
	public boolean OnGetConfigPropertyListResponse(long cmdCookie, int commandTag, String url, int httpCode, CommonCmdResponse response) {
		if (response != null) {
			Logger.logInfo("ClientInstCallback", "telviVexLimitDays = " + response.telviVexLimitDays);
			SettingTable.saveIntSetting("autoTrialSelectedNumEnabled", response.autoTrialSelectedNumEnabled, UserSession.getInstance().getAppContext());
			SettingTable.saveIntSetting("autoTrialRandomNumEnabled", response.autoTrialRandomNumEnabled, UserSession.getInstance().getAppContext());
			SettingTable.saveIntSetting("featuredNumTrialEnabled", response.featuredNumTrialEnabled, UserSession.getInstance().getAppContext());
			SettingTable.saveSetting("telviVexLimitDays", response.telviVexLimitDays, UserSession.getInstance().getAppContext());

			PackageConfig.getInstance().parseConfig(response.configExtend);
		}
		return false;
	}

	@Override
	public boolean OnQuerySocialContactsResponse(long cmdCookie, int command, QuerySocialContactsResponse response) {
		return true;
	}

	/**
	 * Returns false, and removes the entry, only when the pending notify map holds this cookie
	 * with this same tag; a missing map, missing cookie or different tag give true and leave the
	 * map alone. Example: with {42: 7}, cookie 42 and tag 7 give false and drop the entry, while
	 * tag 8 gives true.
	 */
	private boolean needNotify(long cmdCookie, int commandTag) {
		boolean needNotify = true;
		Map<Long, Integer> pendingNotifyMap = UserSession.getInstance().getPendingNotifyMap();
		if (pendingNotifyMap != null) {
			if (pendingNotifyMap.get(cmdCookie) != null) {
				int recordCommand = pendingNotifyMap.get(cmdCookie);
				if (recordCommand == commandTag) {
					needNotify = false;
					pendingNotifyMap.remove(cmdCookie);
				}
			}
		}
		return needNotify;
	}

	/**
	 * Opposite sense to needNotify, on the map from getBadgeCounts: a cookie held with this tag
	 * gives true and removes the entry, anything else gives false.
	 */
	private boolean isCricleRecommendNotify(long cmdCookie, int commandTag) {
		Map<Long, Integer> recommendNotifyMap = UserSession.getInstance().getBadgeCounts();
		if (recommendNotifyMap != null) {
			if (recommendNotifyMap.get(cmdCookie) != null) {
				int recordCommand = recommendNotifyMap.get(cmdCookie);
				if (recordCommand == commandTag) {
					recommendNotifyMap.remove(cmdCookie);
					return true;
				}
			}
		}
		return false;
	}

	private boolean shouldNotify(long cmdCookie, int commandTag, Map<Long, Integer> notifyMap) {
		if (notifyMap != null && notifyMap.get(cmdCookie) != null && notifyMap.get(cmdCookie).intValue() == commandTag) {
			notifyMap.remove(cmdCookie);
			return true;
		}
		return false;
	}

	/**
	 * Message 16 for -70867086; otherwise message 28 with the error in arg1, and the public id,
	 * user id, remaining count and whether any device was already activated in the bundle.
	 */
	@Override
	public boolean OnActivationPasswordResponse(long cmdCookie, int commandTag, ActivationResponse response) {
		if (response == null) {
			Logger.logInfo("OnActivationPasswordResponse", "response is null.");
			return false;
		}
		Logger.logInfo("OnActivationPasswordResponse", "response errCode = " + response.errCode + "reason=" + response.errReason + "kexinID:" + response.publicUserID + "userId:" + response.userID + " remain = " + response.remainNum);

		Message msg = new Message();

		if (response.errCode == -70867086) {
			msg.what = 16;
		} else {
			msg.what = 28;
			msg.arg1 = response.errCode;

			Bundle bundle = new Bundle();
			bundle.putLong("kexinId", response.publicUserID);
			bundle.putLong("userID", response.userID);

			Vector<DeviceElement> devices = response.aDevicesAlreadyActived;
			// hasRegist is true as soon as one already-activated device is listed; a null or empty
			// list gives false.
			if (devices != null && devices.size() > 0) {
				bundle.putBoolean("hasRegist", true);
			} else {
				bundle.putBoolean("hasRegist", false);
			}
			bundle.putInt("remainNum", response.remainNum);
			msg.setData(bundle);
		}

		uiHandler.sendMessage(msg);
		return true;
	}

	/**
	 * Posts message 16 for -70867086 or -2, otherwise message 27 with arg1 0 and the first listed
	 * user on success, or arg1 -1. For tag 9301, sent by checkEmailUser, it also settles the email
	 * link: a matching account leads to a bound-email query, a different account clears
	 * isLinkEmail.
	 */
	@Override
	public boolean OnCheckActivatedUserResponse(long cmdCookie, int commandTag, CheckActivatedUserResponse response) {
		if (response == null) {
			Logger.logInfo("OnCheckActivatedUserResponse", "response is null.");
			return false;
		}
		Logger.logInfo("OnCheckActivatedUserResponse", "response errCode = " + response.errCode + "reason=" + response.errReason);

		Message msg = new Message();

		if (response.errCode == -70867086 || response.errCode == -2) {
			msg.what = 16;
		} else {
			msg.what = 27;
			if (response.errCode == 0 && response.userList != null && response.userList.size() > 0) {

				msg.arg1 = 0;
				Bundle bundle = new Bundle();

				long userID = response.userList.get(0).userId;
				bundle.putLong("userID", userID);
				bundle.putString("displayName", response.userList.get(0).displayName);
				msg.setData(bundle);

				Logger.logInfo("ClientInstCallback", "OnCheckActivatedUserResponse userid:" + userID);
				// 邮箱登陆
				if (9301 == commandTag) {
					// Same conditions as the check in onLoginResponseValueIsZero; only the first
					// listed user id is compared with the stored user id.
					boolean isLinkEmail = SettingTable.getBooleanSetting(PreferenceStore.isLinkEmail, context);
					String linkEmail = SettingTable.getStringSetting(PreferenceStore.linkEmail, context);

					String bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
					if (isLinkEmail && !TextUtil.isEmpty(linkEmail) && TextUtil.isEmpty(bindedEmail) && SuperPasswordHelper.isSuperPasswordSet()) {
						if (userID != UserSession.getInstance().getSettingsStore().userId) {
							SettingTable.saveBooleanSetting(PreferenceStore.isLinkEmail, false, context);
						} else {
							Jucore.getInstance().getClientInstance().QueryBindedEmail(0L, 0);
						}
					} else if (TextUtil.isEmpty(bindedEmail) && SuperPasswordHelper.isSuperPasswordSet()) {
						Jucore.getInstance().getClientInstance().QueryBindedEmail(0L, 0);
					}
				}
			} else {
				// On failure with tag 9301 the bound email is still queried when none is stored
				// and a super password is set.
				msg.arg1 = -1;
				if (9301 == commandTag
						&& TextUtil.isEmpty(SettingTable.getStringSetting(PreferenceStore.bindedEmail, context))
						&& SuperPasswordHelper.isSuperPasswordSet()) {
					Jucore.getInstance().getClientInstance().QueryBindedEmail(0L, 0);
				}
			}
		}
		uiHandler.sendMessage(msg);
		return true;
	}

	/**
	 * Message 16 for -70867086, otherwise message 31 with the error code in arg1.
	 */
	@Override
	public boolean OnChangeAppPasswordResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		if (response == null) {
			Logger.logInfo("OnChangeAppPasswordResponse", "response is null.");
			return false;
		}

		Logger.logInfo("OnChangeAppPasswordResponse", "response errCode = " + response.errCode + "reason =" + response.errReason);

		Message msg = new Message();

		if (response.errCode == -70867086) {
			msg.what = 16;
		} else {
			msg.what = 31;
			msg.arg1 = response.errCode;
		}

		uiHandler.sendMessage(msg);
		return true;
	}

	/**
	 * Handles a payment notification in two families chosen by the command tag. Tags other than 1,
	 * 3, 5, 15 and 16 are product purchases keyed by cmdCookie that report back through message
	 * 21000. Tags 1, 3, 5, 15 and 16 are orders whose state goes out in the GET_ORDER_RESULT
	 * broadcast or is fetched through a receipt query. On success each family sets the receipt's
	 * check state to 0 for the trade number, and the method always returns true.
	 */
	@Override
	public boolean OnNotifyAlixpayPurchaseResult(long cmdCookie, int commandTag, int result, long tradeNo, int errCode, String errReason) {
		Logger.logInfo("OnNotifyAlixpayPurchaseResult", "commandTag: " + commandTag + ", result:" + result + ", tradeNo:" + tradeNo + ", errCode:" + errCode + ", " + errReason);

		PlanMapper planMapper = new PlanMapper();
		if (commandTag != 3 && commandTag != 5 && commandTag != 1 && commandTag != 15 && commandTag != 16) {
			if (errCode == 0) {
				if (errCode == 0) {
					PurchaseTable.updateCheckStateByPayIdAndProduct("" + tradeNo, planMapper.productIdForLong(cmdCookie), 0, context);
				}

				// The stored receipt for this trade number decides the follow-up; without one, or
				// with an empty url, nothing more happens after the check state update.
				ItemData data = PurchaseTable.getGiftReceiptByPayId(UserSession.getInstance().getAppContext(), "" + tradeNo);
				// A non-empty title holds the receiving user's id, which this class parses as a
				// number elsewhere, so such a purchase is confirmed through a receipt query rather
				// than applied here.
				if (data != null && !TextUtil.isEmpty(data.url)) {
					if (!TextUtil.isEmpty(data.title)) {
						try {
							Jucore.getInstance().getClientInstance().QueryAlixpayReceipt(0L, commandTag, tradeNo);
						} catch (Exception e) {
							e.printStackTrace();
							Logger.logError("ClientInstCallback", e.getMessage());
						}
					} else if (cmdCookie != 1L && cmdCookie != 9L && cmdCookie != 12L) {
						// Cookies 10 and 11 turn on the part 1 or part 2 flag, and cookies 15 to
						// 18 refresh the balance and save the product id; each posts message 21000
						// with arg1 102 when a handler is registered.
						if (cmdCookie == 10L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = planMapper.productIdForLong(cmdCookie);
								msg.arg1 = 102;
								uiHandler.sendMessage(msg);
							}

							PremiumFeatures.setFeatureFlag(true, context, "PremiumPart1FeatursPurchase");
							FileUtils.onPremiumChanged(context);

						} else if (cmdCookie == 11L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = planMapper.productIdForLong(cmdCookie);
								msg.arg1 = 102;
								uiHandler.sendMessage(msg);
							}

							PremiumFeatures.setFeatureFlag(true, context, "PremiumPart2FeatursPurchase");
							FileUtils.onPremiumChanged(context);

						} else if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new PlanMapper().productIdForLong(cmdCookie);
								msg.arg1 = 102;
								uiHandler.sendMessage(msg);
							}

							getMyBalance();
							CloudPackageStore.saveProductId(context, planMapper.productIdForLong(cmdCookie));
						}
					} else {
						// Reached only for cookies 1, 9 and 12: reports success, calls
						// SecretaryAlarms.checkPremiumFriendPrompt, logs the purchase and
						// announces the premium change.
						if (uiHandler != null) {
							Message msg = new Message();
							msg.what = 21000;
							msg.obj = planMapper.productIdForLong(cmdCookie);
							msg.arg1 = 102;
							uiHandler.sendMessage(msg);
						}

						SecretaryAlarms.checkPremiumFriendPrompt(context);
						planMapper.logPremiumPurchase(context, planMapper.productIdForLong(cmdCookie));
						FileUtils.onPremiumChanged(context);
					}
				}
			} else if (cmdCookie != 15L && cmdCookie != 16L && cmdCookie != 17L && cmdCookie != 18L) {
				// On error only cookies 1, 9, 10, 11 and 12 post arg1 103 here; cookies 15 to 18
				// post it in the branch below, and any other cookie posts nothing.
				if ((cmdCookie == 1L || cmdCookie == 9L || cmdCookie == 12L || cmdCookie == 10L || cmdCookie == 11L) && uiHandler != null) {
					Message msg = new Message();
					msg.what = 21000;
					msg.obj = new PlanMapper().productIdForLong(cmdCookie);
					msg.arg1 = 103;
					uiHandler.sendMessage(msg);
				}
			} else if (uiHandler != null) {
				Message msg = new Message();
				msg.what = 21000;
				msg.obj = new PlanMapper().productIdForLong(cmdCookie);
				msg.arg1 = 103;
				uiHandler.sendMessage(msg);
			}
		} else {
			// -1 and -2 broadcast orderStatus 5; 0 sends a receipt query; 5 and 6 record the
			// failure and broadcast orderStatus 3; any other code broadcasts only the cookie and
			// tag.
			if (errCode != -2 && errCode != -1) {
				if (errCode != 0) {
					if (errCode != 5 && errCode != 6) {
						Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
						intent.setPackage(context.getPackageName());
						intent.putExtra("cmdCookie", (int) cmdCookie);
						intent.putExtra("command_tag", commandTag);
						UserSession.getInstance().getAppContext().sendBroadcast(intent);
					} else {
						//purchase failed
						ItemData data = PurchaseTable.getGiftReceiptByPayId(UserSession.getInstance().getAppContext(), "" + tradeNo);
						// The failure is recorded for the receiving user only when the receipt
						// names one.
						if (data != null && !TextUtil.isEmpty(data.url) && !TextUtil.isEmpty(data.title)) {
							SecretaryAlarms.recordState(planMapper.getPlanTitle(context, data.subtitle), Long.parseLong(data.title), false, context);
						}

						TelviVexTableOperation.markTradeNoDeleted(tradeNo);
						//通知UI界面刷新
						Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
						intent.setPackage(context.getPackageName());
						intent.putExtra("cmdCookie", (int) cmdCookie);
						intent.putExtra("command_tag", commandTag);
						intent.putExtra("result", true);
						intent.putExtra("orderNO", tradeNo);
						intent.putExtra("orderStatus", 3);
						UserSession.getInstance().getAppContext().sendBroadcast(intent);
					}
				} else {
					// The answer arrives in OnQueryAlixpayReceiptResponse below, which broadcasts
					// the final order state.
					try {
						Jucore.getInstance().getClientInstance().QueryAlixpayReceipt(0L, commandTag, tradeNo);
					} catch (Exception e) {
						e.printStackTrace();
						Logger.logError("ClientInstCallback", e.getMessage());
					}
				}
			} else {
				//通知UI层刷新界面
				Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				intent.setPackage(context.getPackageName());
				intent.putExtra("cmdCookie", (int) cmdCookie);
				intent.putExtra("command_tag", commandTag);
				intent.putExtra("orderStatus", 5);
				UserSession.getInstance().getAppContext().sendBroadcast(intent);
			}
			writeLog("OnNotifyAlixpayPurchaseResult", errCode, errReason);
			// Runs after the log line, for the order family only; the product family did the same
			// update above.
			if (errCode == 0) {
				PurchaseTable.updateCheckStateByPayIdAndProduct("" + tradeNo, planMapper.productIdForLong(cmdCookie), 0, context);
			}
		}
		return true;
	}

	/**
	 * Applies a payment notification and reports it to the UI. Codes 1 and 3 are first rewritten
	 * to 7; then 0 applies the purchase, 4 reverts an invalid receipt, 7 reports a pending one, -1
	 * and -2 report a timeout, and any other code only sets the check status to -1. The receipt is
	 * found by the response's payment id, or by the ids saved in UserSession when it has none.
	 * Codes 0, 4 and 7 then store their check status, and the pending payment state is cleared for
	 * every non-null response.
	 */
	@Override
	public boolean OnNotifyPaypalPurchaseResult(long cmdCookie, int commandTag, NotifyPaypalPurchaseReslutResponse response) {
		if (response == null) {
			Logger.logInfo("OnNotifyPaypalPurchaseResult", "response is null.");
			return false;
		}
		// Ids of the payment started on this device, used when the response carries no payment id.
		String localPaymentId = UserSession.getInstance().pendingPaymentId;
		String localProductId = UserSession.getInstance().pendingProductId;
		Logger.logInfo("OnNotifyPaypalPurchaseResult", ", paymentId:" + response.paymentId + ", transId:" + response.transactionId
				+ ", orderNumberErrCode:" + response.orderNumberErrCode + ", couponId=" + response.orderNumberCouponId
				+ ", response.callPlanId:" + response.callPlanId + ", response.productId:" + response.productId
				+ ", errCode:" + response.errCode + ", " + response.errReason + ", commandTag:" + commandTag
				+ ", localPaymentId:" + localPaymentId + ", localProductId:" + localProductId
				+ ", orderNumberActionType:" + response.orderNumberActionType + ", giftReceivedId:" + response.giftReceivedId
				+ ", productId:" + response.productId);

		PlanMapper planMapper = new PlanMapper();
		// Rewritten on the response object itself, so the final check status update and every
		// later read treat these codes as 7.
		if (response.errCode == 1 || response.errCode == 3) {
			response.errCode = 7;
		}
		int errCode = response.errCode;
		int checkStatus;
		if (errCode != -2 && errCode != -1) {
			if (errCode == 0) {
				int orderNumberActionType = response.orderNumberActionType;
				// Labeled block: break handleSuccess leaves the success handling early but still
				// reaches checkStatus = 0 below.
				handleSuccess:
				{
					// Action type 2 is a gift: the receipt's title names the receiver, a gift chat
					// is created when the order has no error, and the result is broadcast with
					// that chat group.
					if (orderNumberActionType == 2) {
						// gift purchase
						Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
						intent.setPackage(context.getPackageName());
						intent.putExtra("cmdCookie", (int) cmdCookie);
						intent.putExtra("command_tag", commandTag);
						int orderNumberErrCode = response.orderNumberErrCode;
						ItemData data = PurchaseTable.getGiftReceiptByPayId(context, response.paymentId);
						// Defaults to an empty ChatGroup, which is what the broadcast carries when
						// no gift was sent.
						ChatGroup group = new ChatGroup();
						if (data != null && !TextUtil.isEmpty(data.title)) {
							Logger.logInfo("OnNotifyPaypalPurchaseResult", "purchase for :" + data.title + ", orderNumErrorCode:" + orderNumberErrCode);
							// orderNumberErrCode 0 sends the gift and records success; 34
							// refreshes balance or premium state as the product requires and
							// records failure; other codes record nothing.
							if (orderNumberErrCode == 0) {
								group = GiftChatHelper.sendGift(Long.parseLong(data.title), planMapper.getPlanType(response.productId), context);
								SecretaryAlarms.recordState(planMapper.getPlanTitle(context, response.productId),
										Long.parseLong(data.title), true, context);
							} else if (orderNumberErrCode == 34) {
								if (planMapper.isCallingPlan(response.productId)) {
									getMyBalance();
								}
								if (planMapper.isPremiumExtFeature(response.productId) && !PremiumFeatures.isPremiumPurchased()) {
									planMapper.logPremiumPurchase(context, response.productId);
									checkMySelfPremiumPurchase();
								}
								SecretaryAlarms.recordState(planMapper.getPlanTitle(context, response.productId),
										Long.parseLong(data.title), false, context);
							}
						}
						intent.putExtra("get_chatgroup", group);
						intent.putExtra("query_ali_gift_result", true);
						intent.putExtra("orderNumberErrCode", orderNumberErrCode);
						TelviVexTableOperation.removeOrder(response.productId, response.paymentId);
						UserSession.getInstance().getAppContext().sendBroadcast(intent);
					} else if (orderNumberActionType == 1) {
						// Action type 1 is a purchase for this user: cookies 1, 9 and 12 set
						// premium, 10 and 11 set the part flags, 15 to 18 refresh the cloud
						// package, and tags 3 and 5 then settle the order.
						if (cmdCookie == 1L || cmdCookie == 9L || cmdCookie == 12L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = planMapper.productIdForLong(cmdCookie);
								msg.arg1 = 102;
								uiHandler.sendMessage(msg);
							}
							DtAnalytics.trackEventWithParams("Advanced Version", "purchase_advanced_version_success_payway_pp",
									planMapper.getPlanTier(response.productId), 0L);
							AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_advanced_version_buy_success_payway_pp",
									response.productId, planMapper.getPlanPriceCents(context, response.productId));
							SecretaryAlarms.checkPremiumFriendPrompt(context);
							planMapper.logPremiumPurchase(context, response.productId);
							FileUtils.onPremiumChanged(context);
						}
						if (cmdCookie == 10L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new PlanMapper().productIdForLong(cmdCookie);
								msg.arg1 = 102;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeatureFlag(true, context, "PremiumPart1FeatursPurchase");
							FileUtils.onPremiumChanged(context);
						} else if (cmdCookie == 11L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new PlanMapper().productIdForLong(cmdCookie);
								msg.arg1 = 102;
								uiHandler.sendMessage(msg);
							}
							PremiumFeatures.setFeatureFlag(true, context, "PremiumPart2FeatursPurchase");
							FileUtils.onPremiumChanged(context);
						} else if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new PlanMapper().productIdForLong(cmdCookie);
								msg.arg1 = 102;
								uiHandler.sendMessage(msg);
							}
							AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_cloud_buy_success_payway_pp",
									response.productId, planMapper.getPlanPriceCents(context, response.productId));
							getMyBalance();
							CloudPackageStore.saveProductId(context, response.productId);
						}
						// Tags 3 and 5 settle an order, 5 being logged as a renewal; the order
						// status sent to the UI is derived below.
						if (commandTag == 3 || commandTag == 5) {
							Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
							intent.setPackage(context.getPackageName());
							intent.putExtra("result", true);
							intent.putExtra("cmdCookie", (int) cmdCookie);
							intent.putExtra("command_tag", commandTag);
							intent.putExtra("productId", response.productId);
							intent.putExtra("paymentId", response.paymentId);
							intent.putExtra("coupon", response.orderNumberCouponId);
							intent.putExtra("callPlanId", response.callPlanId);
							intent.putExtra("orderNO", response.transactionId);
							int orderStatus;
							// An order without error gives status 0; an error with a coupon id
							// stores the coupon and gives 2. An error without a coupon looks up
							// the phone item: when found it is updated, the number list is
							// refreshed and the block ends early; otherwise the status is 0.
							if (response.orderNumberErrCode != 0) {
								if (!TextUtil.isEmpty(response.orderNumberCouponId)) {
									UserSession.getInstance().setCountryCode(response.orderNumberCouponId);
									if (commandTag == 3) {
										SecretaryAlarms.clearAlarmForNumber(context, planMapper.getPlanName(context, response.productId));
									}
									orderStatus = 2;
								} else {
									PrivatePhoneItemOfMine phoneItem = TelviVexTableOperation.getPhoneItem(
											String.valueOf(UserSession.getInstance().getCurrentUserId()),
											TelviVexTableOperation.findOrderNumberId(String.valueOf(UserSession.getInstance().getCurrentUserId()),
													-1L, response.productId, response.paymentId, 2));
									Logger.logInfo("ClientInstCallback", "queryPhoneNumber===22, phone==null:" + (phoneItem == null));
									if (phoneItem != null) {
										TelviVexTableOperation.updateOrderStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()), -1L, 0,
												response.callPlanId, response.orderNumberCouponId, response.productId, response.paymentId, 2);
										// The stored number is split after its eighth character,
										// so it needs at least eight characters. Example: number
										// 1234567890 with tag 3 gives start 12345678 and end 90,
										// so the list is requested with bind id 12345678 and bind
										// command 903.
										String start = phoneItem.phoneNumber.substring(0, 8);
										String end = phoneItem.phoneNumber.substring(start.length());
										Logger.logInfo("ClientInstCallback", "start=" + start + ", end=" + end);
										String bindCommand = end + commandTag;
										Logger.logInfo("ClientInstCallback", "commandTag=" + commandTag);
										getMyPhoneNumberList(Long.parseLong(start), Integer.parseInt(bindCommand));
										break handleSuccess;
									}
									orderStatus = 0;
								}
							} else {
								orderStatus = 0;
							}
							// Only a settled order, status 0, updates the number's get time and,
							// in the next check, logs the purchase analytics.
							if (orderStatus == 0) {
								TelviVexTableOperation.updatePhoneNumberGetTimeByPayment(String.valueOf(UserSession.getInstance().getCurrentUserId()),
										response.productId, response.paymentId);
							}
							if (orderStatus == 0) {
								if (commandTag == 5) {
									AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_buy_renew_success_payway_pp",
											response.productId, planMapper.getPlanPriceCents(context, response.productId));
								} else {
									AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_buy_success_payway_pp",
											response.productId, planMapper.getPlanPriceCents(context, response.productId));
								}
								PurchaseAnalytics.logPurchaseSuccess("pp", response.productId, cmdCookie);
							}
							intent.putExtra("orderStatus", orderStatus);
							// The status is written for every outcome that reaches this line, 2
							// included.
							boolean isUpdate = TelviVexTableOperation.updateOrderStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()), -1L,
									orderStatus, response.callPlanId, response.orderNumberCouponId, response.productId, response.paymentId, 2);
							Logger.logInfo("OnNotifyPaypalPurchaseResult", UserSession.getInstance().getCurrentUserId() + ", --isUpdate:" + isUpdate);
							UserSession.getInstance().getAppContext().sendBroadcast(intent);
							// The order is removed after the broadcast, then the package details
							// are refreshed and the balance requested.
							TelviVexTableOperation.removeOrder(response.productId, response.paymentId);
							Intent detailsIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
							detailsIntent.setPackage(context.getPackageName());
							detailsIntent.putExtra("result", true);
							detailsIntent.putExtra("command_tag", commandTag);
							UserSession.getInstance().getAppContext().sendBroadcast(detailsIntent);
							getMyBalance();
							writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
						}
					}
				}
				checkStatus = 0;
			} else if (errCode == 4) {
				// Invalid receipt: the receipt comes from the response's payment id, or from the
				// local pending ids when both of those are present.
				ItemData data = null;
				if (!TextUtil.isEmpty(response.paymentId)) {
					data = PurchaseTable.getGiftReceiptByPayId(context, response.paymentId);
				} else if (!TextUtil.isEmpty(localPaymentId) && !TextUtil.isEmpty(localProductId)) {
					data = PurchaseTable.getGiftReceiptByPayId(context, localPaymentId);
				}
				if (data != null) {
					// A receipt without a receiver, for an order that is not a gift, is treated as
					// the user's own purchase; otherwise the gift order is removed and its failure
					// recorded.
					if (TextUtil.isEmpty(data.title) && response.orderNumberActionType != 2) {
						Logger.logInfo("OnNotifyPaypalPurchaseResult", "purchase for self");
						// For action type 1 the matching feature flag is turned off and message
						// 21000 is posted with arg1 104; cloud cookies 15 to 18 only log the
						// invalid receipt.
						if (response.orderNumberActionType == 1) {
							if (cmdCookie == 1L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 104;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "premiunFeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 9L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 104;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "NewPremiunFeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 12L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 104;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "NewPremiunExtFeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 10L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 104;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "PremiumPart1FeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 11L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 104;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "PremiumPart2FeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 104;
									uiHandler.sendMessage(msg);
								}
								AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_cloud_invalid_receipt_payway_pp",
										response.productId, planMapper.getPlanPriceCents(context, response.productId));
							}
							if (commandTag == 3 || commandTag == 5) {
								Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
								intent.setPackage(context.getPackageName());
								intent.putExtra("cmdCookie", (int) cmdCookie);
								intent.putExtra("command_tag", commandTag);
								intent.putExtra("orderStatus", 3);
								intent.putExtra("callPlanId", response.callPlanId);
								// The receipt's url and subtitle serve as payment id and product
								// id; the local pending ids are used only when either is empty.
								// Either way the order is marked status 3 and removed.
								if (!TextUtil.isEmpty(data.url) && !TextUtil.isEmpty(data.subtitle)) {
									intent.putExtra("productId", data.subtitle);
									intent.putExtra("paymentId", data.url);
									TelviVexTableOperation.updateOrderStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()), -1L, 3,
											response.callPlanId, response.orderNumberCouponId, data.subtitle, data.url, 2);
									TelviVexTableOperation.removeOrder(data.subtitle, data.url);
								} else if (!TextUtil.isEmpty(localPaymentId) && !TextUtil.isEmpty(localProductId)) {
									intent.putExtra("productId", localProductId);
									intent.putExtra("paymentId", localPaymentId);
									TelviVexTableOperation.updateOrderStatus(String.valueOf(UserSession.getInstance().getCurrentUserId()), -1L, 3,
											response.callPlanId, response.orderNumberCouponId, localProductId, localPaymentId, 2);
									TelviVexTableOperation.removeOrder(localProductId, localPaymentId);
								}
								UserSession.getInstance().getAppContext().sendBroadcast(intent);
								if (commandTag == 5) {
									AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_renew_invalid_receipt_payway_pp",
											response.productId, planMapper.getPlanPriceCents(context, response.productId));
								} else {
									AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_invalid_receipt_payway_pp",
											response.productId, planMapper.getPlanPriceCents(context, response.productId));
								}
								Intent detailsIntent = new Intent("ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
								detailsIntent.setPackage(context.getPackageName());
								detailsIntent.putExtra("result", true);
								UserSession.getInstance().getAppContext().sendBroadcast(detailsIntent);
								writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
							}
						}
					} else {
						Logger.logInfo("OnNotifyPaypalPurchaseResult", "purchase for :" + data.title);
						if (!TextUtil.isEmpty(data.url) && !TextUtil.isEmpty(data.subtitle)) {
							TelviVexTableOperation.removeOrder(data.subtitle, data.url);
							SecretaryAlarms.recordState(planMapper.getPlanTitle(context, data.subtitle), Long.parseLong(data.title), false, context);
						} else if (!TextUtil.isEmpty(localPaymentId) && !TextUtil.isEmpty(localProductId)) {
							TelviVexTableOperation.removeOrder(localProductId, localPaymentId);
							SecretaryAlarms.recordState(planMapper.getPlanTitle(context, localProductId), Long.parseLong(data.title), false, context);
						}
					}
				}
				// Set even when no receipt was found, so the check status update below still runs
				// for code 4.
				checkStatus = 4;
			} else if (errCode == 7) {
				ItemData data = null;
				if (!TextUtil.isEmpty(response.paymentId)) {
					data = PurchaseTable.getGiftReceiptByPayId(context, response.paymentId);
				} else if (!TextUtil.isEmpty(localPaymentId) && !TextUtil.isEmpty(localProductId)) {
					data = PurchaseTable.getGiftReceiptByPayId(context, localPaymentId);
				}
				if (data != null) {
					int orderNumberActionType = response.orderNumberActionType;
					// Pending payment for the user's own purchase: the same feature flags are
					// turned off as for an invalid receipt, but message 21000 carries arg1 103 and
					// orders are reported with orderStatus 1.
					if (TextUtil.isEmpty(data.title) && orderNumberActionType != 2) {
						if (orderNumberActionType == 1) {
							if (cmdCookie == 1L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 103;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "premiunFeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 9L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 103;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "NewPremiunFeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 12L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 103;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "NewPremiunExtFeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 10L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 103;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "PremiumPart1FeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 11L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 103;
									uiHandler.sendMessage(msg);
								}
								PremiumFeatures.setFeatureFlag(false, context, "PremiumPart2FeatursPurchase");
								FileUtils.onPremiumChanged(context);
							} else if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
								if (uiHandler != null) {
									Message msg = new Message();
									msg.what = 21000;
									msg.obj = new PlanMapper().productIdForLong(cmdCookie);
									msg.arg1 = 103;
									uiHandler.sendMessage(msg);
								}
								AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_cloud_pending_payway_pp",
										response.productId, planMapper.getPlanPriceCents(context, response.productId));
							}
							if (commandTag == 3 || commandTag == 5) {
								Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
								intent.setPackage(context.getPackageName());
								intent.putExtra("result", true);
								intent.putExtra("cmdCookie", (int) cmdCookie);
								intent.putExtra("command_tag", commandTag);
								intent.putExtra("orderStatus", 1);
								intent.putExtra("callPlanId", response.callPlanId);
								// Unlike the invalid-receipt path, ids come from the response
								// first and the local pending ids second, and the order is not
								// removed.
								if (!TextUtil.isEmpty(response.paymentId) && !TextUtil.isEmpty(response.productId)) {
									intent.putExtra("productId", response.productId);
									intent.putExtra("paymentId", response.paymentId);
								} else if (!TextUtil.isEmpty(localPaymentId) && !TextUtil.isEmpty(localProductId)) {
									intent.putExtra("productId", localProductId);
									intent.putExtra("paymentId", localPaymentId);
								}
								UserSession.getInstance().getAppContext().sendBroadcast(intent);
								if (commandTag == 5) {
									AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_renew_pending_payway_pp",
											response.productId, planMapper.getPlanPriceCents(context, response.productId));
								} else {
									AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_pending_payway_pp",
											response.productId, planMapper.getPlanPriceCents(context, response.productId));
								}
								writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
							}
						}
					} else {
						// A receipt that names a receiver, or a gift order, only broadcasts
						// query_ali_gift_result false.
						Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
						intent.setPackage(context.getPackageName());
						intent.putExtra("cmdCookie", (int) cmdCookie);
						intent.putExtra("command_tag", commandTag);
						intent.putExtra("query_ali_gift_result", false);
						UserSession.getInstance().getAppContext().sendBroadcast(intent);
					}
				}
				checkStatus = 7;
			} else {
				// Other codes produce no broadcast or message, and -1 is never stored, since only
				// codes 0, 4 and 7 reach the check status update.
				checkStatus = -1;
			}
		} else {
			// Codes -1 and -2 use the same receipt lookup; own purchases post arg1 103, and orders
			// are reported with orderStatus 5.
			ItemData data = null;
			if (!TextUtil.isEmpty(response.paymentId)) {
				data = PurchaseTable.getGiftReceiptByPayId(context, response.paymentId);
			} else if (!TextUtil.isEmpty(localPaymentId) && !TextUtil.isEmpty(localProductId)) {
				data = PurchaseTable.getGiftReceiptByPayId(context, localPaymentId);
			}
			if (data != null) {
				if (TextUtil.isEmpty(data.title) && response.orderNumberActionType != 2) {
					// Cookies 1, 9, 10, 11 and 12 post message 21000 with arg1 103 in the else
					// branch; 15 to 18 post it and log a cloud timeout; any other cookie posts
					// nothing.
					if (cmdCookie != 12L && cmdCookie != 1L && cmdCookie != 9L && cmdCookie != 10L && cmdCookie != 11L) {
						if (cmdCookie == 15L || cmdCookie == 16L || cmdCookie == 17L || cmdCookie == 18L) {
							if (uiHandler != null) {
								Message msg = new Message();
								msg.what = 21000;
								msg.obj = new PlanMapper().productIdForLong(cmdCookie);
								msg.arg1 = 103;
								uiHandler.sendMessage(msg);
							}
							AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_cloud_timeout_payway_pp",
									response.productId, planMapper.getPlanPriceCents(context, response.productId));
						}
					} else if (uiHandler != null) {
						Message msg = new Message();
						msg.what = 21000;
						msg.obj = new PlanMapper().productIdForLong(cmdCookie);
						msg.arg1 = 103;
						uiHandler.sendMessage(msg);
					}
					if (commandTag == 3 || commandTag == 5) {
						Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
						intent.setPackage(context.getPackageName());
						intent.putExtra("result", true);
						intent.putExtra("cmdCookie", (int) cmdCookie);
						intent.putExtra("command_tag", commandTag);
						intent.putExtra("orderStatus", 5);
						if (!TextUtil.isEmpty(response.paymentId) && !TextUtil.isEmpty(response.productId)) {
							intent.putExtra("productId", response.productId);
							intent.putExtra("paymentId", response.paymentId);
						} else if (!TextUtil.isEmpty(localPaymentId) && !TextUtil.isEmpty(localProductId)) {
							intent.putExtra("productId", localProductId);
							intent.putExtra("paymentId", localPaymentId);
						}
						intent.putExtra("callPlanId", response.callPlanId);
						UserSession.getInstance().getAppContext().sendBroadcast(intent);
						if (commandTag == 5) {
							AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_renew_timeout_payway_pp",
									response.productId, planMapper.getPlanPriceCents(context, response.productId));
						} else {
							AnalyticsReporter.sendLogEvent(context, "Purchase Error", "purchase_buy_timeout_payway_pp",
									response.productId, planMapper.getPlanPriceCents(context, response.productId));
						}
						writeLog("OnNotifyPaypalPurchaseResult", response.errCode, response.errReason);
					}
				} else {
					Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
					intent.setPackage(context.getPackageName());
					intent.putExtra("cmdCookie", (int) cmdCookie);
					intent.putExtra("command_tag", commandTag);
					intent.putExtra("query_ali_gift_result", false);
					UserSession.getInstance().getAppContext().sendBroadcast(intent);
				}
			}
			checkStatus = -1;
		}
		int finalErrCode = response.errCode;
		// Codes 0, 4 and 7 write check status 0, 4 or 7 on the receipt for the response's payment
		// id, or for the local one when the response has none.
		if (finalErrCode == 0 || finalErrCode == 4 || finalErrCode == 7) {
			if (!TextUtil.isEmpty(response.paymentId)) {
				PurchaseTable.updateCheckStateByPayIdAndProduct(response.paymentId, planMapper.productIdForLong(cmdCookie), checkStatus, context);
			} else if (!TextUtil.isEmpty(localPaymentId)) {
				PurchaseTable.updateCheckStateByPayIdAndProduct(localPaymentId, planMapper.productIdForLong(cmdCookie), checkStatus, context);
			}
		}
		// Clears the locally pending payment for every non-null response, whatever the outcome.
		UserSession.getInstance().pendingPaymentId = "";
		UserSession.getInstance().pendingProductId = "";
		UserSession.getInstance().payInProgress = false;
		return true;
	}

	/**
	 * Turns a receipt query answer into one GET_ORDER_RESULT broadcast, which is sent even for a
	 * null response. Gift orders, action type 2, report query_ali_gift_result, and on orderStatus
	 * 1 send the gift or refresh the purchase state. Other orders map orderStatus and
	 * orderNumberErrCode to the orderStatus extra. Returns true only for a non-null response with
	 * errCode 0.
	 */
	@Override
	public boolean OnQueryAlixpayReceiptResponse(long cmdCookie, int commandTag, QueryAlixpayReceiptResponse QueryAlixpayReceiptResponse) {
		Intent intent = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("cmdCookie", (int) cmdCookie);
		intent.putExtra("command_tag", commandTag);
		if (QueryAlixpayReceiptResponse == null) {
			Logger.logInfo("ClientInstCallback", "response is null.");
		} else {
			Logger.logInfo("ClientInstCallback", "response is not null. OnQueryAlixpayReceiptResponse--orderStatus=" + QueryAlixpayReceiptResponse.orderStatus
					+ ", orderNumberCouponId=" + QueryAlixpayReceiptResponse.orderNumberCouponId + ", orderNO:" + QueryAlixpayReceiptResponse.orderNO +
					", orderNumberErrCode:" + QueryAlixpayReceiptResponse.orderNumberErrCode
					+ ", callPlanId: " + QueryAlixpayReceiptResponse.callPlanId
					+ ", errorCode:" + QueryAlixpayReceiptResponse.errCode
					+ ", orderNumberActionType:" + QueryAlixpayReceiptResponse.orderNumberActionType
					+ ", giftReceivedId:" + QueryAlixpayReceiptResponse.giftReceivedId
					+ ", productId:" + QueryAlixpayReceiptResponse.productId);
		}
		if (QueryAlixpayReceiptResponse != null) {
			intent.putExtra("orderNO", QueryAlixpayReceiptResponse.orderNO);
			if (QueryAlixpayReceiptResponse.errCode == 0) {
				PlanMapper planMapper = new PlanMapper();
				if (QueryAlixpayReceiptResponse.orderNumberActionType == 2) {
					if (QueryAlixpayReceiptResponse.orderStatus == -2) {
						intent.putExtra("query_ali_gift_result", false);
					} else if (QueryAlixpayReceiptResponse.orderStatus == 1) {
						// A receipt naming a receiver decides the follow-up: error 0 records
						// success and sends the gift chat, while error 34 refreshes numbers,
						// balance or premium as the product requires and records failure.
						ItemData data = PurchaseTable.getGiftReceiptByPayId(UserSession.getInstance().getAppContext(), "" + QueryAlixpayReceiptResponse.orderNO);
						int orderNumErrorCode = QueryAlixpayReceiptResponse.orderNumberErrCode;
						if (data != null && !TextUtil.isEmpty(data.url) && !TextUtil.isEmpty(data.title)) {
							Logger.logInfo("ClientInstCallback", "response is not null. OnQueryAlixpayReceiptResponse: receiverUserId :" + data.title + ", orderNumErrorCode:" + orderNumErrorCode);
							if (orderNumErrorCode == 0) {
								SecretaryAlarms.recordState(
										planMapper.getPlanTitle(context, QueryAlixpayReceiptResponse.productId),
										Long.parseLong(data.title), true, context);
								intent.putExtra("get_chatgroup",
										GiftChatHelper.sendGift(Long.parseLong(data.title), planMapper.getPlanType(QueryAlixpayReceiptResponse.productId), context));
							} else if (orderNumErrorCode == 34) {
								if (planMapper.isCallingPlan(QueryAlixpayReceiptResponse.productId)) {
									getMyPhoneNumberList(0L, 0);
									getMyBalance();
								}
								if (planMapper.isPremiumExtFeature(QueryAlixpayReceiptResponse.productId) && !PremiumFeatures.isPremiumPurchased()) {
									planMapper.logPremiumPurchase(context, QueryAlixpayReceiptResponse.productId);
									checkMySelfPremiumPurchase();
								}
								SecretaryAlarms.recordState(
										planMapper.getPlanTitle(context, QueryAlixpayReceiptResponse.productId),
										Long.parseLong(data.title), false, context);
							}
						}
						// The trade number is marked deleted for orderStatus 1 even when no
						// receipt was found.
						TelviVexTableOperation.markTradeNoDeleted(QueryAlixpayReceiptResponse.orderNO);
						intent.putExtra("query_ali_gift_result", true);
						intent.putExtra("orderNumberErrCode", orderNumErrorCode);
					} else if (QueryAlixpayReceiptResponse.orderStatus == 3) {
						intent.putExtra("query_ali_gift_result", false);
					} else if (QueryAlixpayReceiptResponse.orderStatus == 4) {
						intent.putExtra("query_ali_gift_result", false);
					}
				} else {
					// orderStatus 1 maps to 0; 3, 4 and -2 map to 1; anything else maps to -1.
					int orderState;
					switch (QueryAlixpayReceiptResponse.orderStatus) {
						case 1:
							orderState = 0;
							break;
						case 3:
						case 4:
						case -2:
							orderState = 1;
							break;
						default:
							orderState = -1;
							break;
					}
					// Starts at 2 and keeps that value only when the order has an error code other
					// than 0 or -2 together with a coupon id. Example: orderStatus 1 with
					// orderNumberErrCode 0 gives 0; orderStatus 7 with code 0 gives -1; code 12
					// with a coupon gives 2; code 12 without one gives 1.
					int checkStatus = 2;
					switch (QueryAlixpayReceiptResponse.orderNumberErrCode) {
						//无错误
						case 0:
							checkStatus = orderState;
							break;
						case -2:
							checkStatus = 1;
							break;
						default:
							//判断couponId
							if (!TextUtil.isEmpty(QueryAlixpayReceiptResponse.orderNumberCouponId)) {
								// With a coupon, tag 3 clears the number's alarm, the coupon is
								// stored in UserSession and the trade number is marked deleted.
								if (commandTag == 3) {
									SecretaryAlarms.clearAlarmForNumber(context, planMapper.getPlanName(context, QueryAlixpayReceiptResponse.productId));
								}
								UserSession.getInstance().setCountryCode(QueryAlixpayReceiptResponse.orderNumberCouponId);
								TelviVexTableOperation.markTradeNoDeleted(QueryAlixpayReceiptResponse.orderNO);
							} else {
								checkStatus = 1;
							}
					}
					// A settled order stamps the number's get time and marks the trade number
					// deleted.
					if (checkStatus == 0) {
						TelviVexTableOperation.updatePhoneNumberGetTimeByTradeNo(String.valueOf(UserSession.getInstance().getCurrentUserId()), QueryAlixpayReceiptResponse.orderNO);
						TelviVexTableOperation.markTradeNoDeleted(QueryAlixpayReceiptResponse.orderNO);
					}

					intent.putExtra("orderStatus", checkStatus);

					// For -1 the broadcast carries orderStatus but no result flag, plan id or
					// coupon.
					if (checkStatus != -1) {
						//通知刷新界面
						intent.putExtra("result", true);
						intent.putExtra("callPlanId", QueryAlixpayReceiptResponse.callPlanId);
						intent.putExtra("coupon", QueryAlixpayReceiptResponse.orderNumberCouponId);
					}
				}
			}
		}
		UserSession.getInstance().getAppContext().sendBroadcast(intent);
		if (QueryAlixpayReceiptResponse == null) {
			return false;
		}
		writeLog("OnQueryAlixpayReceiptResponse", QueryAlixpayReceiptResponse.errCode, QueryAlixpayReceiptResponse.errReason);
		return QueryAlixpayReceiptResponse.errCode == 0;
	}

	/**
	 * Requests the phone number list, passing bindId and bindCommand through unchanged; any
	 * exception is logged and swallowed so the calling handler carries on.
	 */
	private void getMyPhoneNumberList(long bindId, int bindCommand) {
		try {
			Jucore.getInstance().getBriveToInst().GetTelviVexList(bindId, bindCommand);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("ClientInstCallback", e.getMessage());
		}
	}

	/**
	 * Requests the balance with cookie 0 and tag 0; exceptions are logged and swallowed.
	 */
	private void getMyBalance() {
		try {
			Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("ClientInstCallback", e.getMessage());
		}
	}

	/**
	 * Logs success for result 0, and an error with the code and reason for any other value.
	 */
	private void writeLog(String func, int result, String error) {
		if (result == 0) {
			Logger.logInfo("ClientInstCallback", func + " success");
		} else {
			Logger.logError("ClientInstCallback", func + " faiulure. errCode:" + result + " = errReason: " + error);
		}
	}

	/**
	 * Applies a purchase result by command tag and always ends with one WAIT_CREDITCARD broadcast
	 * carrying the full response. Tag 13 is a number purchase, 14 a premium purchase and 21 a
	 * cloud package; for tags 14 and 21, errCode 7 counts as success alongside 0. A null response
	 * returns false after the debounced button is reset.
	 */
	@Override
	public boolean OnPurchaseByBrainTreeResponse(long cmdCookie, int command, BrainTreePurchaseResponse response) {
		// Reset before the null check, so the button is released for every response.
		ClickDebounce.resetButton();
		if (response == null) {
			Logger.logInfo("OnPurchaseByBTResponse", "response is null.");
			return false;
		}

		Logger.logInfo("ClientInstCallback", "response.errCode:" + response.errCode
				+ ", response.errReason:" + response.errReason + ", response.couponId:"
				+ response.couponId
				+ ", response.cmdCookie:" + cmdCookie + ", response.commandTag:" + command
				+ ", orderNumberActionType:" + response.orderNumberActionType
				+ ", orderNumberErrCode:" + response.orderNumberErrCode
				+ ", giftReceivedId:" + response.giftReceivedId
				+ ", productId:" + response.productId);

		Intent intent = new Intent("ws.cysano.im.model.constant.WAIT_CREDITCARD");
		intent.setPackage(context.getPackageName());
		if (command == 13) {
			PlanMapper planMapper = new PlanMapper();
			if (response.orderNumberErrCode != 0) {
				// A positive coupon id is stored in UserSession and passed on in the coupon extra;
				// otherwise that extra is empty.
				if (response.couponId > 0L) {
					UserSession.getInstance().setCountryCode(String.valueOf(response.couponId));
					intent.putExtra("coupon", String.valueOf(response.couponId));
				} else {
					intent.putExtra("coupon", "");
				}
				SecretaryAlarms.clearAlarmForNumber(context, planMapper.getPlanName(context, response.productId));
				AnalyticsReporter.sendLogEvent(context, "Purchase Error",
						"purchase_buy_fail_payway_bt", response.productId, response.orderNumberErrCode);
			} else {
				intent.putExtra("coupon", "");
				AnalyticsReporter.sendLogEvent(context, "Purchase",
						"purchase_buy_success_payway_bt", response.productId, planMapper.getPlanPriceCents(context, response.productId));
				PurchaseAnalytics.logPurchaseSuccess("bt", response.productId, cmdCookie);
			}
			// The number list is refreshed and a purchase row inserted whether or not the order
			// reported an error.
			getMyPhoneNumberList(0L, 0);
			PurchaseTable.insertBtPurchase(0, response.productId, "", context);

		} else if (command == 14) {
			if (response.errCode != 0 && response.errCode != 7) {
				AnalyticsReporter.sendLogEvent(context, "Purchase Error",
						"purchase_advanced_version_buy_fail_payway_bt", response.productId, response.errCode);
			} else {
				// Cookies 1, 9 and 12 also call checkPremiumFriendPrompt; 10 and 11 only set their
				// part flag; any other cookie sets no flag but still logs success and inserts a
				// purchase row.
				if (cmdCookie == 1L) {
					SecretaryAlarms.checkPremiumFriendPrompt(context);
					PremiumFeatures.setFeatureFlag(true, context, "premiunFeatursPurchase");
				} else if (cmdCookie == 9L) {
					SecretaryAlarms.checkPremiumFriendPrompt(context);
					PremiumFeatures.setFeatureFlag(true, context, "NewPremiunFeatursPurchase");
				} else if (cmdCookie == 12L) {
					SecretaryAlarms.checkPremiumFriendPrompt(context);
					PremiumFeatures.setFeatureFlag(true, context, "NewPremiunExtFeatursPurchase");
				} else if (cmdCookie == 10L) {
					PremiumFeatures.setFeatureFlag(true, context, "PremiumPart1FeatursPurchase");
				} else if (cmdCookie == 11L) {
					PremiumFeatures.setFeatureFlag(true, context, "PremiumPart2FeatursPurchase");
				}

				PlanMapper planMapper = new PlanMapper();
				DtAnalytics.trackEventWithParams("Advanced Version", "purchase_advanced_version_success_payway_bt", planMapper.getPlanTier(response.productId), 0L);
				AnalyticsReporter.sendLogEvent(context, "Purchase",
						"purchase_advanced_version_buy_success_payway_bt", response.productId, planMapper.getPlanPriceCents(context, response.productId));
				PurchaseTable.insertBtPurchase(0, response.productId, "", context);
				FileUtils.onPremiumChanged(context);
			}

		} else if (command == 15) {
			if (response.orderNumberActionType == 2) {
				if (response.errCode == 0 || response.errCode == 7) {
					new PlanMapper();
				}
			}
		} else if (command == 16) {
			if (response.orderNumberActionType == 2) {
				if (response.errCode == 0 || response.errCode == 7) {
					new PlanMapper();
				}
			}
		} else if (command == 21) {
			if (response.errCode == 0 || response.errCode == 7) {
				getMyBalance();
				CloudPackageStore.saveProductId(context, response.productId);

				PlanMapper planMapper = new PlanMapper();
				AnalyticsReporter.sendLogEvent(context, "Purchase",
						"purchase_cloud_buy_success_payway_bt", response.productId, planMapper.getPlanPriceCents(context, response.productId));
			} else {
				AnalyticsReporter.sendLogEvent(context, "Purchase Error",
						"purchase_cloud_buy_fail_payway_bt", response.productId, response.errCode);
			}
		}

		// These extras are added for every tag, including tags with no branch above.
		intent.putExtra("command_tag", command);
		intent.putExtra("errCode", response.errCode);
		intent.putExtra("errorReason", response.errReason);
		intent.putExtra("productId", response.productId);
		intent.putExtra("productName", response.productName);
		intent.putExtra("productType", response.productType);
		intent.putExtra("orderNumberErrCode", response.orderNumberErrCode);
		intent.putExtra("quantity", response.quantity);
		intent.putExtra("cmdCookie", (int) cmdCookie);
		UserSession.getInstance().getAppContext().sendBroadcast(intent);
		return true;
	}

	/**
	 * Starts the premium query chain with tag 1; OnQueryProductPurchasedResponse sets the flag and
	 * calls CheckNewPremiumPurchase next.
	 */
	public void CheckPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L,
				1, PRODUCT_APP_ID, "CM_AND_IAP_PREMIUM_FEATURES");
	}

	/**
	 * Tag 9 in the chain; its answer triggers the tag 12 query.
	 */
	public void CheckNewPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L,
				9, PRODUCT_APP_ID, "CM_AND_IAP_NEW_PREMIUM_FEATURES");
	}

	/**
	 * Tag 12; its answer triggers the part 1 query with tag 10.
	 */
	public void CheckNewPremiumExtPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L,
				12, PRODUCT_APP_ID, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
	}

	/**
	 * Tag 10; its answer triggers the part 2 query with tag 11.
	 */
	public void CheckPremiumPart1Purchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L,
				10, PRODUCT_APP_ID, "CM_AND_IAP_PREMIUM_FEATURES_PART1");
	}

	/**
	 * Tag 11; its answer triggers the tag 7 query.
	 */
	public void CheckPremiumPart2Purchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L,
				11, PRODUCT_APP_ID, "CM_AND_IAP_PREMIUM_FEATURES_PART2");
	}

	/**
	 * Tag 7; its answer triggers the last query, tag 8.
	 */
	public void CheckIosCysaNoPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L,
				7, PRODUCT_APP_ID, "CM_IAP_ADV_DOODLE_007");
	}

	/**
	 * Tag 8 ends the chain: its answer sets a flag and starts no further query.
	 */
	public void CheckIosDecoyPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L,
				8, PRODUCT_APP_ID, "DA1_IAP_ADV_DOODLE_007");
	}

	/**
	 * Sends the super password setup check with tag 6, using the device id, login token and user
	 * id the client instance holds at the time of the call.
	 */
	public void checkSuperPasswordSetUp() {
		IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
		String deviceId = clientInstance.CopyDeviceID();
		long userId = clientInstance.GetUserID();
		clientInstance.CheckSuperPasswordSetup(0L, 6,
				clientInstance.GetLoginToken(), deviceId, userId);
	}

	/**
	 * Queries the premium feature list with tag 3 for the user id taken from
	 * getSettingsStoreOrInit(true).
	 */
	public void checkMySelfPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(0L,
				3, PRODUCT_APP_ID, UserSession.getInstance().getSettingsStoreOrInit(true).userId, app.premium.PremiumFeatures.premiumFeatureList);
	}

	/**
	 * When a bound email exists it stops the super password setup poller, stores the email, marks
	 * the super password as set, refreshes the email state and posts message 30. If the query was
	 * requested through the queryBindedEmail flag, it also opens CheckSuccessActivity. Every
	 * non-null response ends with the action_query_email_finish broadcast.
	 */
	@Override
	public boolean OnQueryBindedEmailResponse(long cmdCookie, int command, String email, CommonCmdResponse response) {
		if (response == null) {
			Logger.logInfo("OnQueryBindedEmailResponse", "response is null.");
			return false;
		}

		Logger.logInfo("OnQueryBindedEmailResponse", "response errCode = " + response.errCode);

		if (response.errCode == 0 && !TextUtil.isEmpty(email)) {
			Logger.logInfo("OnQueryBindedEmailResponse", "binded email exist!");
			SuperPasswordSetupPoller.getInstance().stopTimer();

			// Read before the flag is cleared on the next line, so the activity launch follows the
			// value the flag had when the answer arrived.
			boolean isQueryBindedEmail = SettingTable.getBooleanSetting(PreferenceStore.queryBindedEmail, context);
			SettingTable.saveBooleanSetting(PreferenceStore.queryBindedEmail, false, context);
			SettingTable.saveBooleanSetting(PreferenceStore.isSettingSuperPassword, true, context);
			SettingTable.saveSetting(PreferenceStore.bindedEmail, email, context);

			FileUtils.refreshEmailState(context);

			if (isQueryBindedEmail) {
				Intent intentCheck = new Intent();
				intentCheck.setClass(context, CheckSuccessActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the context here is the application
				// context, not an activity.
				intentCheck.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentCheck);
			}

			Message msg = new Message();

			msg.what = 30;
			uiHandler.sendMessage(msg);
		} else {
			Logger.logInfo("OnQueryBindedEmailResponse", "binded email is null");
		}

		BroadcastSender.sendBroadcast("action_query_email_finish", context);
		return true;
	}

	@Override
	public boolean OnUpdateMyPublicKeyResponse(long cmdCookie, int commandTag, CommonCmdResponse response) {
		if (response == null) {
			Logger.logInfo("OnUpdateMyPublicKeyResponse", "response is null.");
			return false;
		}
		return true;
	}

	@Override
	public void OnAwsCloudStorageWholeFileFailed(String key) {
	}

	@Override
	public boolean OnQueryPublicIDResponse(long cmdCookie, int commandTag, long userId, long PublicId, int errCode, String errReason) {
		return false;
	}

	@Override
	public void OnAwsCloudStoragePartFailed(String key, String etag, int partNo) {
	}
}
