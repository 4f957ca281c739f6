/*
 * Receives the client instance's responses and indications through IClientInstCallback and turns
 * each into session changes, database writes, Intent broadcasts or Messages posted to a registered
 * UI Handler. Most handlers read a reply's errCode, update the UserSession singleton or a DAO,
 * then notify listeners; many others only return a fixed boolean. Replies are matched to requests
 * by cookie and commandTag, either by value or through cookie-keyed maps held in UserSession.
 * registHandler has to run before any callback that posts to uiHandler without a null check. A
 * successful login starts a chain of product-purchase queries in which each reply issues the next
 * query.
 */
package ws.cysano.im.JucoreAdp.CbImplement.vault;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.call.intercept.NetworkManager;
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
import app.chat.message.click.ChatKeyDistributor;
import app.premium.util.PremiumFeatures;
import app.sync.tasks.FriendSync;
import app.session.FileLog;
import app.session.UserSession;
import app.circle.msg.GroupManager;
import app.circle.msg.GroupMemberInfo;
import app.config2.AppContextHolder;
import app.crypto.CryptoManager;
import j.a.a.g.model.DataPacket;
import j.a.a.g.model.IntPair;
import app.friends.FriendDetail;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.download.MessageSender;
import app.plan.PlanMapper;
import app.plan.RequestSigner;
import user.profile.UserProfile;
import app.config.ProtocolJson;
import app.notification.push.PushManager;
import app.util.ActivationHelper;
import app.util.ClickDebounce;
import app.util.FileUtils;
import app.util.HandlerManager;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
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
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.util.RegisterUtil;

/**
 * Holds the application context, the UI Handler and the automatic-upload command tag; all three
 * are public fields. Callback methods pick their branch from commandTag, cookie and errCode, and
 * share state only through these fields and the UserSession singleton.
 */
public class VaultClientInstCallback implements IClientInstCallback {

	private static final String TAG = "VaultClientInstCallback";

	/**
	 * Application context from the constructor, used for DAO calls, broadcasts and preference
	 * writes throughout; since the field is public, replacing it changes where all of those go.
	 */
	public Context context;

	/**
	 * Target for UI Messages; null until registHandler runs. Most callbacks call sendMessage on it
	 * directly and would throw NullPointerException while it is still null, whereas the payment
	 * callbacks check for null first.
	 */
	public Handler uiHandler;

	/**
	 * OnQuerySystemContactsResponse handles only replies whose commandTag equals this value; it
	 * starts at 0, so a reply tagged 0 matches until it is set.
	 */
	public int mAutoUploadCMDTag;

	public VaultClientInstCallback(Context context) {
		// getApplicationContext keeps the application-wide context rather than the caller's, so
		// this long-lived callback does not hold on to an Activity or Service.
		this.context = context.getApplicationContext();
	}

	/**
	 * Replaces any earlier handler; Messages posted after this call go only to the new one.
	 */
	public void registHandler(Handler uiHandler) {
		this.uiHandler = uiHandler;
	}

	/**
	 * Runs the post-login steps in order: mark the number verified, announce the connection,
	 * refresh the number list, resend pending uploads, resume friend sync from the login reply,
	 * register push and fetch offline messages. OnLoginResponse is its only caller in this class.
	 */
	private void onLoginResponseValueIsZero(LoginResponse response) {

		UserSession user = UserSession.getInstance();
		Logger.logInfo(TAG, "onLoginResponseValueIsZero success");
		// Set before the broadcasts go out, so the flag is already true when their receivers run.
		user.hasVerifiedNumber = true;
		BroadcastSender.sendBroadcast(
				BroadcastSender.ACTION_CONNECT_STATE, context);
		BroadcastSender.sendBroadcast(
				BroadcastSender.ACTION_CONNECT_STATE_REACHABLE, context);
		getMyBalance();
		getMyPhoneNumberList(0, 0);
		Intent intent = new Intent(
				"ws.cysano.im.model.constant.REFRESH_PHONE_NUMBER");

		// Sent through the UserSession app context rather than this.context; getAppContext has to
		// return non-null here or sendBroadcast throws.
		Context appContext = UserSession.getInstance().getAppContext();
		appContext.sendBroadcast(intent);

		// Unsent items are resent only when the pending list exists and has at least one entry; a
		// null list is treated like an empty one.
		if ((user.pendingUploads != null) && (user.pendingUploads.size() > 0)) {
			FriendSync.sendUnsentMessages(this.context);
		}

		// In landscape mode, transfers in MessageSender are paused right after login.
		if (UserSession.getInstance().isLandscape) {
			MessageSender.pauseAll();
		}

		// The whole login reply is handed on, after the resend of pending uploads above.
		FriendSync.onLoginResponse(response, this.context);

		PushManager.registerPushToken();

		if ((response.serverCommand == 1024L) || (UserSession.getInstance().isPremium)
				|| (!PushManager.isPushTokenRegistered(this.context))) {
			UserSession.getInstance().isPremium = false;
		}

		NetworkManager.networkChanging = false;

		FileUtils.resetAfterLogin();

		if (UserSession.getInstance().getBillingHelper().cDelegate) {
			BroadcastSender.sendBroadcast(
					BroadcastSender.ACTION_CONNECT_PUSHVOIP, context);
		}

		// Offline messages are fetched when either the user or the device count is positive; both
		// at zero skips the request. Example: user count 0 and device count 3 still fetch them.
		if ((response.user_offlineMsgCount > 0) || (response.device_offlineMsgCount > 0)) {
			Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0L, 0, true);
		}
	}

	/**
	 * Each Check method sends one QueryProductPurchased with cookie 0, its own command tag, the
	 * same account number and a product id; OnQueryProductPurchasedResponse switches on that tag
	 * to store the result and send the next query. Tag 7 is sent after the tag 13 reply, and its
	 * reply sends tag 8.
	 */
	public void CheckIosCysaNoPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 7, 6754958L, "CM_IAP_ADV_DOODLE_007");
	}

	/**
	 * Tag 8 is the last query of the chain; its reply broadcasts WAIT_PREMIUM instead of sending
	 * another query.
	 */
	public void CheckIosDecoyPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 8, 6754958L, "DA1_IAP_ADV_DOODLE_007");
	}

	/**
	 * Tag 12 is sent after the tag 9 reply; its reply sends tag 10.
	 */
	public void CheckNewPremiumExtPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0L, 12, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
	}

	/**
	 * Tag 13 is sent after the tag 10 reply unless that reply returns early; its reply sends tag
	 * 7.
	 */
	public void CheckNewPremiumPart1Purchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0L, 13, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1");
	}

	/**
	 * Tag 9 is sent after the tag 1 reply; its reply sends tag 12.
	 */
	public void CheckNewPremiumPurchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0L, 9, 6754958L, "CM_AND_IAP_NEW_PREMIUM_FEATURES");
	}

	/**
	 * Tag 10 is sent after the tag 12 reply.
	 */
	public void CheckPremiumPart1Purchase() {
		Jucore.getInstance().getClientInstance()
				.QueryProductPurchased(0L, 10, 6754958L, "CM_AND_IAP_PREMIUM_FEATURES_PART1");
	}

	/**
	 * Tag 1 starts the chain; OnLoginResponse calls this on every successful login, and the
	 * replies then walk tags 9, 12, 10, 13, 7 and 8.
	 */
	public void CheckPremiumPurchase() {
		Jucore.getInstance().getClientInstance().QueryProductPurchased(0L, 1, 6754958L, "CM_AND_IAP_PREMIUM_FEATURES");
	}

	public boolean OnActivatePhoneNumberResponse(long cookie,
			int commandTag, CommonCmdResponse response) {
		return true;
	}

	/**
	 * The code -70867086 becomes what 16 with no data; every other code, 0 included, becomes what
	 * 2 with the code under errorCode, so the receiver has to read errorCode to tell success from
	 * failure.
	 */
	public boolean OnActivatePrimaryPhoneNumberResponse(long cookie, int commandTag,
			CommonCmdResponse response) {

		Message message = new Message();

		if (response.errCode == -70867086) {
			message.what = 16;
		} else {
			Bundle bundle = new Bundle();
			bundle.putInt("errorCode", response.errCode);
			message.setData(bundle);
			message.what = 2;

		}

		this.uiHandler.sendMessage(message);

		return true;
	}

	/**
	 * True only when map holds cookie with the value cmdTag. The matching entry is removed,
	 * so a second call with the same pair returns false.
	 */
	private boolean shouldNotify(long cookie, int cmdTag, Map<Long, Integer> map) {

		// The null check comes before the comparison because comparing the Integer from map.get
		// with an int unboxes it, which would throw on a missing key.
		if ((map != null) && (map.get(cookie) != null)
				&& (map.get(cookie) == cmdTag)) {
			map.remove(cookie);
			return true;

		}

		return false;

	}

	/**
	 * A name counts as mixed when it ends with _tempCircle, or when it is numeric and greater than
	 * 1325350860000. Examples: "abc_tempCircle" and "1400000000000" give true, "1000" and "Family"
	 * give false. data must be non-null.
	 */
	private boolean isCircleMixed(String data) {

		if (data.endsWith("_tempCircle")) {
			return true;
		}

		if (TextUtil.isNumeric(data)) {
			String tag = "downloadFriendListResponse";
			Logger.logInfo(tag, "circle----name ---->" + data);

			if (Long.valueOf(data) > 1325350860000L) {
				Logger.logInfo(tag, "circle---- num > 1325350860000l----->" + data);

				return true;
			}
		}
		return false;
	}

	/**
	 * Gives the opposite answer to shouldNotify over the map from currentUserEmail: false, with
	 * the entry removed, only when cookie maps to cmdTag; a null map, a missing cookie or another
	 * tag gives true and leaves the map unchanged. Example: map {5=9} and call (5, 9) gives false
	 * and empties the map; a repeat call gives true.
	 */
	private boolean needNotify(long cookie, int cmdTag) {

		Map<Long, Integer> map = UserSession.getInstance().currentUserEmail();

		if ((map == null) || (map.get(cookie) == null)
				|| (map.get(cookie) != cmdTag)) {
			return true;
		}
		map.remove(cookie);
		return false;
	}

	/**
	 * Same test and removal as shouldNotify, applied to the map from getBadgeCounts: true once per
	 * matching cookie and cmdTag, after which the entry is gone.
	 */
	private boolean isCricleRecommendNotify(long cookie, int cmdTag) {

		Map<Long, Integer> map = UserSession.getInstance().getBadgeCounts();

		if ((map == null) || (map.get(cookie) == null)
				|| (map.get(cookie) != cmdTag)) {
			return false;
		}
		map.remove(cookie);
		return true;
	}

	public boolean OnActivationPasswordResponse(long cookie, int commandTag,
			ActivationResponse response) {
		return false;
	}

	/**
	 * The failure code -70867086 posts what 16 and a responseFailed action. Any other code posts
	 * what 2 and sends onActivationResponseOk with the same bundle, where hasRegist is true when
	 * at least one device is listed as already activated; a null or empty device list gives false.
	 */
	public boolean OnActivationResponse(long cookie, int commandTag,
			ActivationResponse response) {
		Message message = new Message();
		if (response.errCode == -70867086) {
			message.what = 16;
			RegisterUtil.sendAction("responseFailed", context);

		} else {
			Bundle bundle = new Bundle();
			bundle.putLong("publicUserID", response.publicUserID);
			bundle.putLong("userID", response.userID);
			bundle.putInt("errorCode", response.errCode);

			Vector<DeviceElement> deviElements = response.aDevicesAlreadyActived;

			if ((deviElements == null) || (deviElements.size() <= 0)) {
				bundle.putBoolean("hasRegist", false);
			} else {
				bundle.putBoolean("hasRegist", true);
			}

			message.setData(bundle);
			message.what = 2;
			RegisterUtil.sendActionWithExtras(
					"onActivationResponseOk", context, bundle);

		}
		this.uiHandler.sendMessage(message);

		return false;
	}

	public boolean OnAddGroupResponse(long cookie, int commandTag, AddGroupResponse response) {
		return false;
	}

	/**
	 * On success with added ids, the cookie is looked up in getFriendLastSeen to find the invite
	 * id, which AutoAddFriendDao turns into an authority id. An id other than -1 and the current
	 * one moves the confirmed blocked friends to that authority; otherwise they join the current
	 * account's own friends, after which presence is queried and analytics and a friends-data
	 * broadcast follow.
	 */
	public boolean OnAddToFriendListResponse(long cookie, int commandTag,
			AddToFriendListResponse response) {

		IClientInstanceBase instance = Jucore.getInstance().getClientInstance();
		FileLog.write("OnAddToFriendListResponse");

		// Holds friendListVersionCode; friends are moved only when it is positive, so a reply with
		// version 0 changes nothing even when ids are present.
		int addToFriend = 0;

		if ((response != null)
				&& (response.errCode == 0)) {

			// get params from response
			addToFriend = response.friendListVersionCode;
			int num = response.numOfAddedIds;
			// confirmAddedIds has to be non-null whenever numOfAddedIds is positive, because both
			// loops iterate it without a check; the loops walk the whole array, not just num
			// entries.
			long[] conIds = response.confirmAddedIds;

			if (num > 0) {
				UserSession user = UserSession.getInstance();

				int id = 0;
				
				FriendList2 friends = user.getBlockedFriends();

				FriendList2 ownFriends = user.getOwnFriends();

				long friId = 0;

				// A cookie with no entry leaves friId at 0, and that 0 is still passed to the DAO.
				if (user.getFriendLastSeen().get(cookie) != null) {
					friId = user.getFriendLastSeen().get(cookie);
				}

				id = AutoAddFriendDao.getAuthorityIdByInviteId(friId, context);
				int currentAuth = user.getCurrentUserId();

				// A result of -1 from the DAO falls through to the current-account branch, just
				// like a match with getCurrentUserId.
				if ((id != -1) && (id != currentAuth)) {
                    FileLog.write("OnAddToFriendListResponse to other account");
					// In this branch the friend record is rewritten with the new authorityId and
					// dropped from the blocked list, but it is not added to ownFriends and no
					// presence query is sent.
					for (long conId : conIds) {
						Friend friend = friends.findByUserId(Long.valueOf(conId));
						if (friend != null) {
							if (addToFriend > 0) {
								friend.authorityId = id;
								FriendTable.updateFriend(friend, this.context);
								friends.removeById(friend.kID);
							}
						}
					}

				} else {

                    FileLog.write("OnAddToFriendListResponse to current account");
					// Each confirmed id found in the blocked list is added to ownFriends and
					// removed from the blocked list, with one version sync per friend moved; ids
					// not in the blocked list are skipped.
					for (long conId : conIds) {
						Friend friend = friends.findByUserId(Long.valueOf(conId));

						if (friend != null) {

							if (addToFriend > 0) {
								ownFriends.addFriend(friend, this.context);
								friends.removeById(friend.kID);
								FriendSync.syncVersions(0, addToFriend, false,
										this.context);
							}
						}
					}

					// Analytics, the broadcast and the presence query run once after the loop,
					// even if no friend was moved.
					AnalyticsReporter.trackFirstInstall(this.context,
							"hasFriend_ga", "Friends", "add_a_friend_successfully", null);
					AnalyticsReporter.trackFirstTimeMarkets(
							this.context, "Validate");
					BroadcastSender.sendBroadcast(
							BroadcastSender.ACTION_UPDATE_FRIENDS_DATA,
							this.context);

					// send presence ind for the added friends
					instance.QueryFriendsPresence(0L, 0, conIds, num);
					
				}
			}

		}
		return false;
	}

	public boolean OnBindSocialAccountResponse(long cookie,
			int commandTag, CommonCmdResponse response) {
		return false;
	}

	public boolean OnBlockMeResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	public boolean OnChangeAppPasswordResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	public boolean OnCheckActivatedUserResponse(long cookie, int commandTag,
			CheckActivatedUserResponse response) {
		return false;
	}

	/**
	 * Result 5 stops the connection at once. Otherwise the local address ids are stored, then
	 * results 9 and -70867086 report failure with what 19 while all other results report success
	 * with what 100000 and the indication. A second check logs in on result 0 when isPremium is
	 * false, and disconnects for every result outside 0, 9 and -70867086.
	 */
	public boolean OnClientConnected(ClientConnectedIndication connectInd) {
		UserSession user = UserSession.getInstance();

		Logger.logInfo(
				"OnClientConnected",
				"-------------connectInd.result ="
						+ connectInd.result);
		// Result 5 sets isSecondaryNumber to 4 and posts what 555819297 with arg1 1, the same pair
		// OnLoginResponse posts for store state 1 and for error 60501, then returns.
		if (connectInd.result == 5) {
			KexinApp.isInForeground = true;
			Jucore.getInstance().getClientInstance().Disconnect();
			Message message = new Message();
			message.what = 555819297;
			message.arg1 = 1;
			user.isSecondaryNumber = 4;
			this.uiHandler.sendMessage(message);
			RegisterUtil.sendAction("responseFailed", context);
			return true;
		}
		IClientInstance instance = Jucore
				.getInstance().getClientInstance();

		// Stored before the remaining result checks, so failing connects overwrite h32Id and l32Id
		// as well.
		user.getBillingHelper().h32Id = connectInd.H32_localAddrID;
		user.getBillingHelper().l32Id = connectInd.L32_localAddrID;
		int result = connectInd.result;
		// Example: result 7 passes this test, so the success Message and
		// onClientConnectedResponseOk go out, and the later check then also disconnects and sends
		// responseFailed.
		if ((result != -70867086)
				&& (result != 9)) {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("connect", connectInd);
			message.setData(bundle);
			message.what = 100000;
			this.uiHandler.sendMessage(message);
			RegisterUtil.sendActionWithExtras(
					"onClientConnectedResponseOk", this.context, bundle);
		} else {
			user.isSecondaryNumber = 0;
			Message message = new Message();
			message.what = 19;
			this.uiHandler.sendMessage(message);
			RegisterUtil.sendAction("responseFailed", context);
		}
		int result1 = connectInd.result;
		if ((result1 == 0)
				|| (result1 == -70867086)
				|| (result1 == 9)) {
			// Only result 0 sets isSecondaryNumber to 2 and records serverID as lastMessageTime; 9
			// and -70867086 do nothing further here.
			if (result1 == 0) {
				user.isSecondaryNumber = 2;
				user.lastMessageTime = connectInd.serverID;
				// The login carries presence 2 and a status JSON. If building the JSON throws, the
				// presence message is the empty string and the login is still sent.
				if (!user.isPremium) {
					LoginCmd loginCmd = new LoginCmd();
					loginCmd.enum_PRESENCE = 2;

					ProtocolJson protocolJson = new ProtocolJson();
					String buffer = "";
					try {
						buffer = protocolJson.buildStatusJson();
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}

					loginCmd.presenceMessage = buffer;
					instance.Login(0, 0, loginCmd);

				}
			}
		} else {
			instance.Disconnect();
			RegisterUtil.sendAction("responseFailed", context);
		}

		return true;
	}

	/**
	 * Session flags are cleared before the broadcast, which carries reason, and Disconnect is
	 * called here on every notice.
	 */
	public boolean OnClientDisconnected(int reason) {
		UserSession user = UserSession.getInstance();
		user.hasVerifiedNumber = false;
		user.isSecondaryNumber = 0;
		BroadcastSender.sendBroadcastWithInt(
				BroadcastSender.ACTION_CONNECT_STATE, context, reason);
		Jucore.getInstance().getClientInstance().Disconnect();

		return true;
	}

	public boolean OnCommonRestCallResponse(long cookie, int commandTag, String responseString,
			int responseStringLength) {
		return false;
	}

	public boolean OnDeActiveOthersResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	public boolean OnDeActiveResponse(long cookie, int commandTag,
			DeActiveResponse response) {
		return false;
	}

	public boolean OnDelGroupResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	/**
	 * Runs only for errCode 0 with at least one confirmed id. Each id is looked up in FriendTable,
	 * and ids not found are skipped. A found friend is deleted from the database, its notification
	 * is cancelled, it is told through a type 15 message unless commandTag is 996, and it is
	 * removed from whichever in-memory list holds it, ownFriends first.
	 */
	public boolean OnDeleteFriendsResponse(long cookie, int commandTag,
			DeleteFriendsResponse response) {

		if ((response != null)
				&& (response.errCode == 0)
				&& (response.numOfDeleted > 0)
				&& (response.confirmDeletedIds != null)) {

			IMessageInstance instance = Jucore.getInstance()
					.getMessageInstance();
			UserSession user = UserSession.getInstance();
			FriendList2 ownFriends = user.getOwnFriends();
			FriendList2 otherFriends = user.authToken();

			for (long l : response.confirmDeletedIds) {
				Friend friend = FriendTable.getFriendByUserId(l, context);
				if (friend == null)
					continue;
				friend.deleteDb(this.context);
				NotificationManager notiManager = GenericService.notificationManager;

				if (notiManager != null)
					notiManager.cancel((int) friend.kID);
				// Each type 15 message gets a fresh id from AllocMessageID and is sent with 0x300
				// as the third argument.
				if (commandTag != 996) {
					DtMessage dtMessage = new DtMessage();
					dtMessage.enumMsgType = 15;
					dtMessage.msgId = Jucore.getInstance()
							.getMessageInstance().AllocMessageID();
					instance.SendMsgToUser(l, dtMessage, 0x300);
				}
				// A user found in ownFriends is removed there and the loop moves on, so the list
				// from authToken is checked only when ownFriends lacks the id.
				if (ownFriends.findByUserId(l) != null) {
					ownFriends.removeById(friend.kID);
					continue;
				}
				if (otherFriends.findByUserId(l) == null)
					continue;
				otherFriends.removeById(friend.kID);
			}

			String tag = "OnDeleteFriendsResponse";
			Logger.logInfo(tag, "OnDeleteFriendsResponse");
			BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, this.context);
			BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
		}

		return true;
	}

	public boolean OnDeleteGroupResponse(long cookie, int commandTag,
			DeleteGroupResponse response) {
		return true;
	}

	public boolean OnDeleteMyHeadImageResponse(long cookie,
			int commandTag, UpdateProfileResponse response) {
		Message message = new Message();
		// Only errCode 0 reaches the success branch, which posts what 21 with deleteSuccess; any
		// other code, -70867086 included, posts what 22 with OnUpdateFail.
		if ((response.errCode == 0)
				&& (response.errCode != -70867086)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("deleteSuccess", true);
			message.setData(bundle);
			message.what = 21;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("OnUpdateFail", true);
			message.setData(bundle);
			message.what = 22;
		}

		this.uiHandler.sendMessage(message);
		return false;
	}

	public boolean OnDeviceActivation(DeviceActivationIndication indication) {
		return true;
	}

	public boolean OnDeviceBindSocial(DeviceBindSocialIndication indication) {
		return true;
	}

	public boolean OnDownloadFriendListResponse(long cookie, int commandTag, DownloadFriendListResponse response) {
		// FriendSync gets the whole reply on success; failures are ignored and still return true.
		if ((response != null) && (response.errCode == 0)) {
			FriendSync.syncFriendList(response, context);
		}
		return true;
	}

	/**
	 * A failed reply removes the group from GroupManager's cache when it carries a positive group
	 * id. A successful one is kept only if the current user's userId is among childUsers;
	 * otherwise the group is deleted remotely. The authority id saved for this cookie and tag
	 * decides the owner, and -1 stops processing; then the group list, head image, contact entry
	 * and two broadcasts follow, and what 23 is posted with an empty bundle.
	 */
	public boolean OnDownloadGroupResponse(long cookie, int cmdTag,
			DownloadGroupResponse response) {

		Message message = new Message();
		// Any nonzero errCode takes this branch.
		if ((response.errCode != 0)
				|| (response.errCode == -70867086)) {

			if ((response.groupUser != null)
					&& (response.groupUser.groupID > 0)) {
				long groupId = response.groupUser.groupID;
				GroupManager.removeGroupFromCache(groupId);
			}
			return false;
		}
		DTGroup group = response.groupUser;
		long localGroupID = group.groupID;
		long publicGroupId = group.publicGroupId;
		String localGroupName = group.groupName;
		long localGroupOwner = group.groupOwner;
		// childUsers has to be non-null; the loop below reads it without a check.
		Vector<GroupContact> childUsers = group.childUsers;
		boolean isCotains = false;
		long userId = UserSession.getInstance().getSettingsStore().userId;
		// The loop keeps checking after a match; all it settles is whether any userID equals the
		// current one.
		for (GroupContact usr : childUsers) {
			if (userId == usr.userID) {
				isCotains = true;
			}
		}

		if (!isCotains) {
			GroupManager.deleteFriendsRemote(localGroupID);
			return false;
		}

		int id = getAuthorityID(cookie, cmdTag);
		Logger.logDebug("DownloadGroup", "commandTag=" + cmdTag + "    groupID="
				+ localGroupID + "getAuthorityID=" + id);
		// No stored authority id, or a stored value of 0 or less, means the reply is not applied
		// even though membership was confirmed.
		if (id == -1) {
			return false;
		}

		UserSession user = UserSession.getInstance();
		GroupList groupList = user.getGroupList();

		Logger.logInfo(
				"DownloadGroup",
				"downLoadGroupResponse----->groupName=" + localGroupName
						+ "    groupID=" + localGroupID + " groupOwner="
						+ localGroupOwner + "getAuthorityID=" + id);
		groupList.updateGroup(localGroupName, localGroupID,
				publicGroupId, localGroupOwner, id, childUsers);
		GroupManager.downloadGroupHeadImg(localGroupID, id);
		GroupManager.updateGroupContact(localGroupID, publicGroupId,
				localGroupName, this.context);
		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE,
				this.context);

		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_CIRCLE_NEW_DATA,
				this.context);

		message.what = 23;
		Bundle bundle = new Bundle();
		message.setData(bundle);
		this.uiHandler.sendMessage(message);
		return true;

	}

	public boolean OnDownloadHeadImageResponse(long cookie, int cmdTag,
			DownloadHeadImageResponse response) {

		// Null or failed replies return at once. The bytes are decoded only for a positive UserId
		// and non-empty base64 text, so arr stays null for an empty image, and the branches below
		// treat null as removal or no change.
		if ((response == null)
				|| (response.errCode != 0)) {
			return true;
		}

		long userId = response.UserId;
		byte[] arr = null;

		if ((userId > 0) && (!TextUtil.isEmpty(response.base64_ImgStr))) {
			arr = Base64.decode(response.base64_ImgStr, Base64.NO_WRAP);
		}

		// For tag 994 the cookie carries the group id, narrowed to int. A type 4 photo is stored
		// for the recommended public id only if none exists yet, followed by a circle-member-head
		// broadcast. Tag 994 then also falls into the final else below, so the own-friend photo
		// path runs for the same user.
		if (cmdTag == 994) {
			int groupId = (int) cookie;
			long publicId = GroupRecommendDao.getRecommendedPublicId(userId, groupId, context);
			if ((publicId > 0) && (PhotoDao.getPhotoIdByTargetAndType(publicId, 4, context) <= 0)) {
				DataPacket photo = new DataPacket(4, publicId, arr, groupId);
				PhotoDao.insertPhoto(photo, context);

				Bundle bundle = new Bundle();
				bundle.putInt("operate", 10002);

				BroadcastSender.sendBroadcastWithBundle(
						BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_HEAD, context, bundle);

			}
		}

		// Tag 997 always broadcasts, with head set to the decoded bytes or to null.
		if (cmdTag == 997) {
			Bundle bundle = new Bundle();
			bundle.putInt("operate", 10002);
			bundle.putByteArray("head", arr);

			BroadcastSender.sendBroadcastWithBundle(
					BroadcastSender.ACTION_DOWNLOAD_ADD_FRIEND_HEAD, this.context,
					bundle);

		} else if (cmdTag == 998) {
			// For tag 998, a known circle member with bytes gets them stored and broadcast;
			// without bytes, a positive lastResult is reset and the broadcast goes out without
			// head. Unknown members are ignored.
			GroupMemberInfo member = CircleMemberDao.findByData(userId, this.context);

			if (member != null) {
				if (arr != null) {
					member.uploadPayload(arr, member.ownerId, this.context);
					Bundle bundle = new Bundle();
					bundle.putInt("operate", 10002);
					bundle.putByteArray("head", arr);

					BroadcastSender.sendBroadcastWithBundle(
							BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_HEAD,
							context, bundle);

				} else {
					int lastResult = member.lastResult;
					if (lastResult > 0) {
						member.resetUnread(lastResult, this.context);
						Bundle bundle = new Bundle();
						bundle.putInt("operate", 10002);

						BroadcastSender.sendBroadcastWithBundle(
								BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_HEAD,
								this.context, bundle);
					}
				}
			}
		} else {
			// Every other tag updates an own friend: bytes replace the photo, while no bytes
			// delete an existing photo (phoId above 0). A friend with neither a photo nor bytes
			// gets no broadcast.
			Friend friend = UserSession.getInstance().getOwnFriends().findByUserId(userId);

			if (friend != null) {
				Logger.logDebug("downloadHeadImg", "friend.userId=" + friend.userId);
				if (arr != null) {
					friend.setPhoto(arr, this.context);

					Bundle bundle = new Bundle();
					bundle.putInt("operate", 10002);
					bundle.putByteArray("head", arr);

					BroadcastSender.sendBroadcastWithBundle(
							BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context, bundle);
				} else if (friend.phoId > 0L) {
					friend.deletePhoto(this.context);

					Bundle bundle = new Bundle();
					bundle.putInt("operate", 10002);

					BroadcastSender.sendBroadcastWithBundle(
							BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, context, bundle);
				}
			}
		}
		return true;
	}

	/**
	 * The key joins cookie and commandTag as text, so cookie 12 and tag 998 give "12998". Only a
	 * stored value above 0 is returned; a missing key, a null map or a stored 0 or negative value
	 * gives -1. The entry is read, not removed, so repeated replies with the same pair get the
	 * same id.
	 */
	private int getAuthorityID(long cookie, int commandTag) {
		Map<String, Integer> map = UserSession.getInstance().getContactNames();

		int r = -1;

		if (map != null) {
			Integer stored = map.get(cookie + "" + commandTag);
			r = (stored != null) ? stored : -1;
			if (r > 0) {
				return r;
			}
		}

		return -1;
	}

	/**
	 * commandTag picks the target: 997 broadcasts address and gender with
	 * ACTION_DOWNLOAD_ADD_FRIEND_PROFILE, 998 stores details for a circle member, 995 updates a
	 * group recommendation, and any other tag updates an own friend. Every branch requires a
	 * profile with userID above 0 and profileVersionCode of 0 or more; response itself has to be
	 * non-null, since retProfile is read first.
	 */
	public boolean OnDownloadProfileResponse(long cookie, int commandTag, DownloadProfileResponse response) {

		UserProfileInfo userProfileInfo = response.retProfile;
		Bundle bundle;

		// auto add
		if (commandTag == 997) {
			if ((userProfileInfo != null) && (userProfileInfo.userID > 0) && (userProfileInfo.profileVersionCode >= 0)) {

				bundle = new Bundle();
				bundle.putString("addressCountry", userProfileInfo.address_country);
				bundle.putString("addressState", userProfileInfo.address_state);
				bundle.putString("addressCity", userProfileInfo.address_city);
				bundle.putInt("gender", userProfileInfo.enum_gender_type);

				BroadcastSender.sendBroadcastWithBundle(
						BroadcastSender.ACTION_DOWNLOAD_ADD_FRIEND_PROFILE, this.context,
						bundle);

			}
			// circle detail member
		} else if (commandTag == 998) {

			if ((userProfileInfo != null) && (userProfileInfo.userID > 0) && (userProfileInfo.profileVersionCode >= 0)) {

				GroupMemberInfo member = CircleMemberDao.findByData(
						userProfileInfo.userID, this.context);

				if (member != null) {
					FriendDetail friendDetail = FriendDetailDao
							.getDetail(member.ownerId, this.context);

					// An existing detail row is updated in place; otherwise a new one is built
					// from the member and inserted. The broadcast follows in both cases, but not
					// when the member is unknown.
					if (friendDetail != null) {
						friendDetail.updateFromProfile(userProfileInfo, this.context);
						FriendDetailDao.updateDetail(friendDetail, this.context);
					} else {
						friendDetail = new FriendDetail(member);
						friendDetail.updateFromProfile(userProfileInfo, this.context);
						FriendDetailDao.insertDetail(friendDetail, this.context);
					}

					BroadcastSender.sendBroadcast(
							BroadcastSender.ACTION_DOWNLOAD_CIRCLE_MEMBER_DETAIL, this.context);
				}
			}
			// circle recommend
		} else if (commandTag == 995) {

			if ((userProfileInfo != null) && (userProfileInfo.userID > 0) && (userProfileInfo.profileVersionCode >= 0)) {

				// The public id comes from response.UserId, not from the profile's userID.
				long publicUserId = response.UserId;

				String country = userProfileInfo.address_country;

				// Null text fields are turned into empty strings, so updateRecommended always
				// receives non-null name, city, state and country.
				if (country == null) {
					country = "";
				}
				String fullName = userProfileInfo.fullName;

				if (fullName == null) {
					fullName = "";
				}
				String city = userProfileInfo.address_city;

				if (city == null) {
					city = "";
				}

				String state = userProfileInfo.address_state;
				if (state == null) {
					state = "";
				}

				GroupRecommendDao.updateRecommended(publicUserId,
						userProfileInfo.enum_gender_type, fullName, city,
						state, country, this.context);

				BroadcastSender.sendBroadcast(
						BroadcastSender.ACTION_CIRCLE_RECOMMEND_DOWNLOAD, this.context);
			}
			// friends
		} else {

			if ((userProfileInfo == null)
					|| (userProfileInfo.userID <= 0L)
					|| (userProfileInfo.profileVersionCode < 0)) {
				return true;
			}
			FriendList2 friends = UserSession.getInstance().getOwnFriends();

			Friend friend = friends.findByUserId(userProfileInfo.userID);

			if (friend == null) {
				return true;
			}

			// newVersion is read after updateFromProfile, while oldVersion comes from the
			// in-memory friend.
			FriendDetail friendDetail = new FriendDetail(friend);
			friendDetail.updateFromProfile(userProfileInfo, this.context);

			int oldVersion = friend.profileVersionCode;
			int newVersion = friendDetail.profileVersionCode;

			// Examples: old 5 and new 5 return with no write; old 5 and new 6 update; old 0 and
			// new 3 insert with writeDb. A new value of 0 never returns here, so old 5 with new 0
			// updates and old 0 with new 0 inserts.
			if ((newVersion <= oldVersion) && (newVersion != 0)) {
				return true;
			}

			if (oldVersion == 0) {
				friendDetail.writeDb(this.context);
			} else if (oldVersion != newVersion) {
				friendDetail.updateDb(this.context);
			}

			// The profile broadcast uses operate 10001 with the detail under profile, while
			// head-image broadcasts in this class use 10002.
			bundle = new Bundle();
			bundle.putSerializable("profile", friendDetail);
			bundle.putInt("operate", 10001);

			BroadcastSender.sendBroadcastWithBundle(
					BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, this.context, bundle);

		}

		return true;

	}

	public boolean OnFindNearbyFriendsResponse(long cookie, int commandTag,
			FindNearbyResponse response) {
		return true;
	}

	public boolean OnFindNearbyUsersResponse(long cookie, int commandTag,
			FindNearbyResponse response) {
		return true;
	}

	@Override
	public boolean OnGetFriendsPresenceResponse(long cookie, int commandTag,
			RequestFriendsPresenceResponse response) {
		return false;
	}

	public void OnHeartbeatRequest(int clientId) {
	}

	public boolean OnLinkEmailAccountResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	/**
	 * errCode 0 starts the purchase-query chain, marks activation, requests the VersionCode.Config
	 * property list and checks the store version. 60501 disconnects and posts what 555819297 with
	 * arg1 1. 60011 and 60014 broadcast deactivation and clear the stored mobile number. Any other
	 * code disconnects and resets isSecondaryNumber to 0 without a UI message.
	 */
	public boolean OnLoginResponse(long cookie, int cmdTag,
			LoginResponse loginResponse) {

		Logger.logInfo("OnLoginResponse", "-------------response.errCode = "
				+ loginResponse.errCode);
		int errCode = loginResponse.errCode;
		Message message;
		boolean isSusscess = false;

		if (errCode == 0) {

			// Because the chain starts here, every successful login queries every product again,
			// whatever the store-version state turns out to be.
			CheckPremiumPurchase();

			ActivationHelper.markActivated(context);
			AppVersion appVersion = loginResponse.latestProductStoreVer;
			ClickDebounce.resetButton();

			Jucore.getInstance().getClientInstance().GetConfigPropertyList(0, 0, "VersionCode.Config");

			int state = FileUtils.checkProductStoreVersion(this.context, appVersion);
			// Example: state 3 with serverCommand 256 runs the notice check and the post-login
			// steps in the block below; state 3 with any other command runs neither.
			switch (state) {
			case 0:
				onLoginResponseValueIsZero(loginResponse);
				break;
			case 1:
				// KexinApp.isInForeground is set before disconnecting, as result 5 in
				// OnClientConnected also does.
				KexinApp.isInForeground = true;
				Jucore.getInstance().getClientInstance().Disconnect();
				message = new Message();
				message.what = 555819297;
				message.arg1 = 1;
				this.uiHandler.sendMessage(message);
				isSusscess = true;
				break;
			case 2:
				// State 2 posts arg1 2 only when shouldShowLoginNotice is true, but runs the
				// post-login steps either way.
				if (FileUtils.shouldShowLoginNotice(this.context)) {
					message = new Message();
					message.what = 555819297;
					message.arg1 = 2;
					this.uiHandler.sendMessage(message);
				}
				onLoginResponseValueIsZero(loginResponse);
				isSusscess = true;
				break;
			}

			// isSusscess is set only in states 1 and 2, so this runs after state 0 or an unmatched
			// state when the server command is 256; state 0 has already run the post-login steps.
			if ((!isSusscess) && (loginResponse.serverCommand == 256L)) {
				if (FileUtils.shouldShowLoginNotice(this.context)) {
					message = new Message();
					message.what = 555819297;
					message.arg1 = 2;
					this.uiHandler.sendMessage(message);
				}
				if (state != 0) {
					onLoginResponseValueIsZero(loginResponse);
				}
			}
			return true;
		}
		
		// The same disconnect and what 555819297 with arg1 1 as store state 1, but the method
		// returns false here.
		if (loginResponse.errCode == 60501) {
			KexinApp.isInForeground = true;
			Jucore.getInstance().getClientInstance().Disconnect();
			message = new Message();
			message.what = 555819297;
			message.arg1 = 1;
			this.uiHandler.sendMessage(message);
			return false;
		}

		// The deactivation broadcast is sent first; then, when a profile exists, its mobile is set
		// to null and the deactivated flag saved before isValid is called.
		if ((loginResponse.errCode == 60011)
				|| (loginResponse.errCode == 60014)) {
			BroadcastSender.sendBroadcast(
					BroadcastSender.ACTION_BE_DEACTIVATED, this.context);
			UserSession user = UserSession.getInstance();

			if (user != null) {
				UserProfile profile = user.getSettingsStore();

				if (profile != null) {
					profile.mobile = null;
					profile.setHasDeactivate(true, this.context);
					profile.isValid(this.context);
				}
			}

			Logger.logInfo(
					"OnLoginResponse",
					"-------------enum_general_errorcode_login_fail ------------------");
			return false;
		}

		// All remaining error codes end here: the connection is dropped and isSecondaryNumber
		// reset to 0, and uiHandler gets no message.
		Logger.logInfo("OnLoginResponse",
				"-------------Login failed reconnect ------------------");
		IClientInstance instance = Jucore.getInstance().getClientInstance();
		UserSession user = UserSession.getInstance();

		instance.Disconnect();
		user.isSecondaryNumber = 0;

		return false;
	}

	@Override
	public boolean OnModifyGroupResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	/**
	 * commandTags 1, 3 and 5 are order replies: -1 and -2 broadcast orderStatus 5, 0 asks for the
	 * receipt with QueryAlixpayReceipt, 5 and 6 mark the trade deleted and broadcast orderStatus
	 * 3, and other codes broadcast without a status. With any other tag, cookies 10 and 13 report
	 * premium results to uiHandler. Every errCode 0 then marks the purchase row checked.
	 */
	public boolean OnNotifyAlixpayPurchaseResult(long cookie, int commandTag,
			int result, long tradeNo, int errCode, String errReason) {

		String tag = "OnNotifyAlixpayPurchaseResult";
		Logger.logInfo(tag, "commandTag: " + commandTag + ", result:" + result
				+ ", tradeNo:" + tradeNo + ", errCode:" + errCode + ", "
				+ errReason);

		if ((commandTag == 3) || (commandTag == 5) || (commandTag == 1)) {
			if ((errCode == -2) || (errCode == -1)) {
				Intent localIntent3 = new Intent(
						"ws.cysano.im.model.constant.GET_ORDER_RESULT");
				// The cookie is narrowed to int for cmdCookie, as in every GET_ORDER_RESULT
				// broadcast in this class.
				localIntent3.putExtra("cmdCookie", (int) cookie);
				localIntent3.putExtra("command_tag", commandTag);

				localIntent3.putExtra("orderStatus", 5);
				Context localContext6 = UserSession.getInstance().getAppContext();
				localContext6.sendBroadcast(localIntent3);

			} else if (errCode == 0) {
				try {
					// The receipt query reuses this commandTag; if it throws, the error is logged
					// and no broadcast goes out for this reply.
					Jucore.getInstance().getClientInstance().QueryAlixpayReceipt(0L,
							commandTag, tradeNo);
				} catch (Exception e) {
					e.printStackTrace();
					Logger.logError("VaultClientInstCallback", e.getMessage());
				}
			} else if ((errCode == 5) || (errCode == 6)) {
				TelviVexTableOperation.markTradeNoDeleted(tradeNo);
				Intent localIntent4 = new Intent(
						"ws.cysano.im.model.constant.GET_ORDER_RESULT");
				localIntent4.putExtra("cmdCookie", (int) cookie);
				localIntent4.putExtra("command_tag", commandTag);
				localIntent4.putExtra("result", true);
				localIntent4.putExtra("orderNO", tradeNo);
				localIntent4.putExtra("orderStatus", 3);
				Context localContext7 = UserSession.getInstance().getAppContext();
				localContext7.sendBroadcast(localIntent4);
			} else {
				Intent localIntent5 = new Intent(
						"ws.cysano.im.model.constant.GET_ORDER_RESULT");
				localIntent5.putExtra("cmdCookie", (int) cookie);
				localIntent5.putExtra("command_tag", commandTag);

				Context localContext8 = UserSession.getInstance().getAppContext();
				localContext8.sendBroadcast(localIntent5);
			}
			writeLog("OnNotifyAlixpayPurchaseResult", errCode, errReason);
		} else if (cookie == 10L) {
			if (errCode == 0) {
				if (this.uiHandler != null) {
					Message localMessage3 = new Message();
					localMessage3.what = 21000;
					localMessage3.arg1 = 102;
					this.uiHandler.sendMessage(localMessage3);
				}
				PremiumFeatures.setFeatureFlag(true, context, "PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (this.uiHandler != null) {
				Message localMessage2 = new Message();
				localMessage2.what = 21000;
				localMessage2.arg1 = 103;
				this.uiHandler.sendMessage(localMessage2);
			}
		} else if (cookie == 13L) {
			if (errCode == 0) {
				if (this.uiHandler != null) {
					Message localMessage1 = new Message();
					localMessage1.what = 21000;
					localMessage1.arg1 = 102;
					this.uiHandler.sendMessage(localMessage1);
				}
				PremiumFeatures.setFeatureFlag(true, context, "NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (this.uiHandler != null) {
				Message localMessage = new Message();
				localMessage.what = 21000;
				localMessage.arg1 = 103;
				this.uiHandler.sendMessage(localMessage);
			}
		}

		// Runs for every errCode 0, whichever branch ran above; the product id comes from
		// PlanMapper for the cookie, and the trade number is passed as text.
		if (errCode == 0) {
			PurchaseTable.updateCheckStateByPayIdAndProduct(tradeNo + "",
					new PlanMapper().productIdForLong(cookie), 0, this.context);
		}

		return true;
	}

	public boolean OnNotifyPaypalPurchaseResult(long cookie, int commandTag,
			NotifyPaypalPurchaseReslutResponse paramNotifyPaypalPurchaseReslutResponse) {

		// A null reply returns false without clearing the session values that every other path
		// resets at the end.
		if (paramNotifyPaypalPurchaseReslutResponse == null) {
			Logger.logInfo("OnNotifyPaypalPurchaseResult", "response is null.");
			return false;
		}

		int orderStatus = -1;

		UserSession localUserSession = UserSession.getInstance();
		// lastQuery is the fallback payment id for the purchase table below; it and lastNumber are
		// cleared at the end of every non-null reply.
		String lastQueryTradeNo = localUserSession.lastQuery;
		String lastQueryPackage = localUserSession.lastNumber;

		Logger.logInfo(
				"OnNotifyPaypalPurchaseResult",
				", paymentId:"
						+ paramNotifyPaypalPurchaseReslutResponse.paymentId
						+ ", transId:"
						+ paramNotifyPaypalPurchaseReslutResponse.transactionId
						+ ", orderNumberErrCode:"
						+ paramNotifyPaypalPurchaseReslutResponse.orderNumberErrCode
						+ ", couponId="
						+ paramNotifyPaypalPurchaseReslutResponse.orderNumberCouponId
						+ ", response.callPlanId:"
						+ paramNotifyPaypalPurchaseReslutResponse.callPlanId
						+ ", response.productId:"
						+ paramNotifyPaypalPurchaseReslutResponse.productId
						+ ", errCode:" + paramNotifyPaypalPurchaseReslutResponse.errCode
						+ ", " + paramNotifyPaypalPurchaseReslutResponse.errReason
						+ ", commandTag:" + commandTag + ", localPaymentId:"
						+ lastQueryTradeNo + ", localProductId:"
						+ lastQueryPackage);

		Intent ints = null;
		int oldErrCode = paramNotifyPaypalPurchaseReslutResponse.errCode;
		// errCode 1 and 3 are rewritten to 7 on the response object itself, which changes every
		// later read. Example: errCode 3 becomes 7, so case 7 runs, writeLog logs 7 and the
		// purchase table receives orderStatus 7. Codes other than -2, -1, 0, 4 and 7 keep
		// orderStatus at -1 and reach only the cleanup at the end.
		switch (oldErrCode) {
		case 1:
		case 3:
			paramNotifyPaypalPurchaseReslutResponse.errCode = 7;
			break;
		}

		int errCode = paramNotifyPaypalPurchaseReslutResponse.errCode;

		switch (errCode) {
		case -2:
		case -1:
			orderStatus = 5;
			// Cookies 10 and 13 post arg1 103 here whatever the commandTag, without changing any
			// premium flag.
			if ((cookie == 10L) || (cookie == 13L)) {
				if (this.uiHandler != null) {
					Message localMessage2 = new Message();
					localMessage2.what = 21000;
					localMessage2.arg1 = 103;
					this.uiHandler.sendMessage(localMessage2);
				}
			}
			// Only commandTags 3 and 5 get a GET_ORDER_RESULT broadcast in this case.
			if ((commandTag == 3) || (commandTag == 5)) {

				ints = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				ints.putExtra("result", true);
				ints.putExtra("cmdCookie", (int) cookie);
				ints.putExtra("command_tag", commandTag);
				ints.putExtra("orderStatus", orderStatus);
				ints.putExtra("productId", paramNotifyPaypalPurchaseReslutResponse.productId);
				ints.putExtra("paymentId", paramNotifyPaypalPurchaseReslutResponse.paymentId);
				ints.putExtra("callPlanId", paramNotifyPaypalPurchaseReslutResponse.callPlanId);
				Context localContext2 = UserSession.getInstance().getAppContext();
				localContext2.sendBroadcast(ints);
				writeLog("OnNotifyPaypalPurchaseResult",
						paramNotifyPaypalPurchaseReslutResponse.errCode,
						paramNotifyPaypalPurchaseReslutResponse.errReason);
			}
			break;
		case 0:
			orderStatus = 0;
			// Cookies 10 and 13 turn the matching part-1 flag on and refresh premium state before
			// any order broadcast.
			if (cookie == 10L) {
				if (this.uiHandler != null) {
					Message localMessage1 = new Message();
					localMessage1.what = 21000;
					localMessage1.arg1 = 102;
					this.uiHandler.sendMessage(localMessage1);
				}
				PremiumFeatures.setFeatureFlag(true, context,
						"PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (cookie == 13L) {
				if (this.uiHandler != null) {
					Message localMessage = new Message();
					localMessage.what = 21000;
					localMessage.arg1 = 102;
					this.uiHandler.sendMessage(localMessage);
				}
				PremiumFeatures.setFeatureFlag(true, context, "NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			}
			if ((commandTag == 3) || (commandTag == 5)) {
				ints = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				ints.putExtra("result", true);
				ints.putExtra("cmdCookie", (int) cookie);
				ints.putExtra("command_tag", commandTag);
				ints.putExtra("productId", paramNotifyPaypalPurchaseReslutResponse.productId);
				ints.putExtra("paymentId", paramNotifyPaypalPurchaseReslutResponse.paymentId);
				ints.putExtra("coupon", paramNotifyPaypalPurchaseReslutResponse.orderNumberCouponId);
				ints.putExtra("callPlanId", paramNotifyPaypalPurchaseReslutResponse.callPlanId);
				ints.putExtra("orderNO", paramNotifyPaypalPurchaseReslutResponse.transactionId);

				// numberStatus rule: orderNumberErrCode 0 gives 0; a nonzero code with a coupon id
				// gives 2 and stores the coupon as country code; a nonzero code without one looks
				// up the number bought with this product and payment and gives 0 when none is
				// found.
				int numberStatus;
				int j = paramNotifyPaypalPurchaseReslutResponse.orderNumberErrCode;
				if (j != 0) {
					if (!TextUtil.isEmpty(paramNotifyPaypalPurchaseReslutResponse.orderNumberCouponId)) {
						numberStatus = 2;
						UserSession.getInstance().setCountryCode(
								paramNotifyPaypalPurchaseReslutResponse.orderNumberCouponId);
					} else {

						long userId = UserSession.getInstance().getCurrentUserId();
						PrivatePhoneItemOfMine phoneItem = TelviVexTableOperation.getPhoneItemOfMine(
								userId + "",
								TelviVexTableOperation.queryPhoneNumberByTradeNo(
										userId + "", -1L,
										paramNotifyPaypalPurchaseReslutResponse.productId,
										paramNotifyPaypalPurchaseReslutResponse.paymentId, 2));
						Logger.logInfo("VaultClientInstCallback",
								"queryPhoneNumber===22, phone==null:" + (phoneItem == null));

						// When the bought number is found, its row is set to status 0 and the
						// number list is requested, then the break leaves the switch: no
						// GET_ORDER_RESULT broadcast, trade-number delete or balance call happens
						// for this reply, while the purchase-table update and session cleanup
						// below still run.
						if (phoneItem != null) {
							TelviVexTableOperation.updatePhoneStatus(userId + "", -1L, 0, paramNotifyPaypalPurchaseReslutResponse.callPlanId, paramNotifyPaypalPurchaseReslutResponse.orderNumberCouponId,
									paramNotifyPaypalPurchaseReslutResponse.productId,
									paramNotifyPaypalPurchaseReslutResponse.paymentId, 2);
							// phoneNumber needs at least eight characters, and both parts have to
							// be digits for the parses. Example: "12345678901" with commandTag 3
							// gives start "12345678" and cmd "9013", so the call receives 12345678
							// and 9013.
							String start = phoneItem.phoneNumber.substring(0, 8);
							String end = phoneItem.phoneNumber.substring(start.length());
							Logger.logInfo("VaultClientInstCallback", "start=" + start + ", end=" + end);
							String cmd = end + commandTag;
							Logger.logInfo("VaultClientInstCallback", "commandTag=" + commandTag);
							getMyPhoneNumberList(Long.parseLong(start), Integer.parseInt(cmd));
							break;
						}
						numberStatus = 0;
					}

				} else {
					numberStatus = 0;
				}

				// A status of 0 also stamps the get time on the number row for this product and
				// payment; status 2 skips that.
				if (numberStatus == 0) {
					TelviVexTableOperation.updatePhoneNumberGetTimeByPaymentId(
							UserSession.getInstance().getCurrentUserId() + "",
							paramNotifyPaypalPurchaseReslutResponse.productId,
							paramNotifyPaypalPurchaseReslutResponse.paymentId);
				}

				ints.putExtra("orderStatus", numberStatus);
				// The row gets numberStatus, 0 or 2, and the same value goes out as orderStatus.
				boolean isUpdate = TelviVexTableOperation.updatePhoneStatus(
						UserSession.getInstance().getCurrentUserId() + "", -1L, numberStatus,
						paramNotifyPaypalPurchaseReslutResponse.callPlanId,
						paramNotifyPaypalPurchaseReslutResponse.orderNumberCouponId,
						paramNotifyPaypalPurchaseReslutResponse.productId,
						paramNotifyPaypalPurchaseReslutResponse.paymentId, 2);

				Logger.logInfo("OnNotifyPaypalPurchaseResult",
						UserSession.getInstance().getCurrentUserId() + ", --isUpdate:"
								+ isUpdate);

				UserSession.getInstance().getAppContext().sendBroadcast(ints);

				TelviVexTableOperation.deleteTradeNoByProductAndPayment(
						paramNotifyPaypalPurchaseReslutResponse.productId,
						paramNotifyPaypalPurchaseReslutResponse.paymentId);
				Intent localIntent1 = new Intent(
						"ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
				localIntent1.putExtra("result", true);
				UserSession.getInstance().getAppContext()
						.sendBroadcast(ints);
				getMyBalance();
				writeLog("OnNotifyPaypalPurchaseResult",
						paramNotifyPaypalPurchaseReslutResponse.errCode,
						paramNotifyPaypalPurchaseReslutResponse.errReason);
			}
			break;
		case 7:
			// Case 7 turns the part-1 flag off and posts arg1 103 for cookies 10 and 13; the order
			// broadcast for tags 3 and 5 carries orderStatus 1, not 7.
			orderStatus = 7;
			if (cookie == 10L) {
				if (this.uiHandler != null) {
					Message localMessage = new Message();
					localMessage.what = 21000;
					localMessage.arg1 = 103;
					this.uiHandler.sendMessage(localMessage);
				}
				PremiumFeatures.setFeatureFlag(false, context, "PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (cookie == 13L) {
				if (this.uiHandler != null) {
					Message localMessage = new Message();
					localMessage.what = 21000;
					localMessage.arg1 = 103;
					this.uiHandler.sendMessage(localMessage);
				}
				PremiumFeatures.setFeatureFlag(false, context, "NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			}
			if ((commandTag == 3) || (commandTag == 5)) {
				ints = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				ints.putExtra("result", true);
				ints.putExtra("cmdCookie", (int) cookie);
				ints.putExtra("command_tag", commandTag);
				ints.putExtra("orderStatus", 1);
				ints.putExtra("productId", paramNotifyPaypalPurchaseReslutResponse.productId);
				ints.putExtra("paymentId", paramNotifyPaypalPurchaseReslutResponse.paymentId);
				ints.putExtra("callPlanId", paramNotifyPaypalPurchaseReslutResponse.callPlanId);
				Context localContext1 = UserSession.getInstance().getAppContext();
				localContext1.sendBroadcast(ints);
				writeLog("OnNotifyPaypalPurchaseResult",
						paramNotifyPaypalPurchaseReslutResponse.errCode,
						paramNotifyPaypalPurchaseReslutResponse.errReason);
			}
			break;
		case 4:
			// Case 4 turns the part-1 flag off and posts arg1 104 for cookies 10 and 13; for tags
			// 3 and 5 it sets the number row to status 3, broadcasts orderStatus 3 and deletes the
			// stored trade number.
			orderStatus = 4;
			if (cookie == 10L) {
				if (this.uiHandler != null) {
					Message localMessage = new Message();
					localMessage.what = 21000;
					localMessage.arg1 = 104;
					this.uiHandler.sendMessage(localMessage);
				}
				PremiumFeatures.setFeatureFlag(false, context, "PremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			} else if (cookie == 13L) {
				if (this.uiHandler != null) {
					Message localMessage = new Message();
					localMessage.what = 21000;
					localMessage.arg1 = 104;
					this.uiHandler.sendMessage(localMessage);
				}
				PremiumFeatures.setFeatureFlag(false, context, "NewPremiumPart1FeatursPurchase");
				FileUtils.refreshPremiumState(context);
			}
			if ((commandTag == 3) || (commandTag == 5)) {
				ints = new Intent("ws.cysano.im.model.constant.GET_ORDER_RESULT");
				ints.putExtra("cmdCookie", (int) cookie);
				ints.putExtra("command_tag", commandTag);
				ints.putExtra("orderStatus", 3);
				ints.putExtra("productId", paramNotifyPaypalPurchaseReslutResponse.productId);
				ints.putExtra("paymentId", paramNotifyPaypalPurchaseReslutResponse.paymentId);
				ints.putExtra("callPlanId", paramNotifyPaypalPurchaseReslutResponse.callPlanId);
				TelviVexTableOperation.updatePhoneStatus(
						UserSession.getInstance().getCurrentUserId() + "", -1L,
						3, paramNotifyPaypalPurchaseReslutResponse.callPlanId,
						paramNotifyPaypalPurchaseReslutResponse.orderNumberCouponId,
						paramNotifyPaypalPurchaseReslutResponse.productId,
						paramNotifyPaypalPurchaseReslutResponse.paymentId, 2);
				UserSession.getInstance().getAppContext().sendBroadcast(ints);
				TelviVexTableOperation.deleteTradeNoByProductAndPayment(
						paramNotifyPaypalPurchaseReslutResponse.productId,
						paramNotifyPaypalPurchaseReslutResponse.paymentId);
				Intent intent = new Intent(
						"ws.cysano.im.model.constant.GET_PRIVATE_NUMBER_PACKAGE_DETAILS");
				intent.putExtra("result", true);
				UserSession.getInstance().getAppContext().sendBroadcast(ints);
				writeLog("OnNotifyPaypalPurchaseResult",
						paramNotifyPaypalPurchaseReslutResponse.errCode,
						paramNotifyPaypalPurchaseReslutResponse.errReason);
			}
			break;
		}

		int params = paramNotifyPaypalPurchaseReslutResponse.errCode;

		// Only 0, 4 and 7 are written to the purchase table. The reply's paymentId takes
		// precedence; an empty one falls back to lastQuery, and if that is empty too nothing is
		// written.
		if ((params == 0) || (params == 4) || (params == 7)) {
			if (!TextUtil.isEmpty(paramNotifyPaypalPurchaseReslutResponse.paymentId)) {
				PurchaseTable.updateCheckStateByPayIdAndProduct(paramNotifyPaypalPurchaseReslutResponse.paymentId, new PlanMapper().productIdForLong(cookie), orderStatus, context);
			} else {
				if (!TextUtil.isEmpty(lastQueryTradeNo)) {
					PurchaseTable.updateCheckStateByPayIdAndProduct(lastQueryTradeNo, new PlanMapper().productIdForLong(cookie), orderStatus, context);
				}
			}
		}

		// Reached by every non-null reply, including the early break for a found number.
		UserSession.getInstance().lastQuery = "";
		UserSession.getInstance().lastNumber = "";
		UserSession.getInstance().isDeleting = false;
		return true;
	}

	/**
	 * errCode 0 logs at info level as a success; any other code logs at error level with code and
	 * reason.
	 */
	private void writeLog(String tag, int errCode, String errReason) {
		if (errCode == 0) {
			Logger.logInfo("VaultClientInstCallback", tag + " success");
		} else {
			Logger.logError("VaultClientInstCallback", tag
					+ " faiulure. errCode:" + errCode + " = errReason: "
					+ errReason);
		}
	}

	public boolean OnPingRespond(PingRespond pingRespond) {

		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", pingRespond.errorCode);
		UserSession user = UserSession.getInstance();
		user.isSecondaryNumber = 3;
		// A non-negative errorCode connects to bestServerPing on nPort and leaves
		// isSecondaryNumber at 1; a negative code sets it to 0, posts what 100002 and sends
		// onPingResponse carrying errorCode.
		if (pingRespond.errorCode >= 0) {
			bundle.putInt("port", pingRespond.nPort);
			bundle.putString("serverPing", pingRespond.bestServerPing);
			IClientInstance instance = Jucore.getInstance().getClientInstance();
			instance.Connect(pingRespond.bestServerPing, pingRespond.nPort);
			user.isSecondaryNumber = 1;
		} else {
			user.isSecondaryNumber = 0;
			message.setData(bundle);
			message.what = 100002;
			this.uiHandler.sendMessage(message);
			RegisterUtil.sendActionWithExtras("onPingResponse", context, bundle);

		}
		return false;
	}

	public boolean OnPostMyPositonResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return true;
	}

	public boolean OnPresenceChanged(DtPresense presence, int status) {
		return false;
	}

	/**
	 * The GET_ORDER_RESULT broadcast always goes out, even for a null reply, which then carries
	 * only cmdCookie and command_tag. The method returns true only for a non-null reply with
	 * errCode 0.
	 */
	public boolean OnQueryAlixpayReceiptResponse(long cookie, int commandTag,
			QueryAlixpayReceiptResponse response) {

		Intent localIntent = new Intent(
				"ws.cysano.im.model.constant.GET_ORDER_RESULT");

		localIntent.putExtra("cmdCookie", (int) cookie);
		localIntent.putExtra("command_tag", commandTag);
        
		if (response == null) {
			Logger.logInfo("VaultClientInstCallback", "response is null.");
		} else {
			Logger.logInfo("VaultClientInstCallback",
					"response is not null. OnQueryAlixpayReceiptResponse--"
							+ "orderStatus=" + response.orderStatus
							+ ", orderNumberCouponId="
							+ response.orderNumberCouponId + ", orderNO:"
							+ response.orderNO + ", orderNumberErrCode:"
							+ response.orderNumberErrCode + ", callPlanId: "
							+ response.callPlanId);
		}

		if (response != null) {
			localIntent.putExtra("orderNO", response.orderNO);

			if (response.errCode == 0) {
				// orderStatus maps first: -2, 3 and 4 give 1, 1 gives 0, anything else gives -1.
				// orderNumberErrCode then overrides: -2 gives 1, and any other nonzero code gives
				// 1 without a coupon id or 2 with one. Example: orderStatus 1 with number code 0
				// gives 0; orderStatus 9 with number code 5 and a coupon gives 2.
				int status = 0;
				int tradeStatus = response.orderStatus;
				if (tradeStatus == -2) {
					status = 1;
				} else if (tradeStatus == 1) {
					status = 0;
				} else if ((tradeStatus != 3) && (tradeStatus != 4)) {
					status = -1;
				} else {
					status = 1;
				}

				int numberErrCode = response.orderNumberErrCode;
				if (numberErrCode == -2) {
					status = 1;
				} else if (numberErrCode != 0) {
					if (TextUtil
							.isEmpty(response.orderNumberCouponId)) {
						status = 1;
					} else {
						status = 2;
						UserSession.getInstance().setCountryCode(
								response.orderNumberCouponId);
						TelviVexTableOperation.markTradeNoDeleted(response.orderNO);
					}
				}

				// Status 0 stamps the get time for this trade and marks it deleted; for status 2
				// the mark was already set above.
				if (status == 0) {
					TelviVexTableOperation.updatePhoneNumberGetTimeByTradeNo(UserSession.getInstance().getCurrentUserId() + "", response.orderNO);
					TelviVexTableOperation.markTradeNoDeleted(response.orderNO);
				}

				localIntent.putExtra("orderStatus", status);
				// Status -1 still sends orderStatus -1 but without result, callPlanId or coupon; a
				// nonzero errCode sends no orderStatus at all.
				if ((status != -1)) {
					localIntent.putExtra("result", true);
					localIntent.putExtra("callPlanId", response.callPlanId);
					localIntent.putExtra("coupon",
							response.orderNumberCouponId);
				}
			}
		}

		UserSession.getInstance().getAppContext()
				.sendBroadcast(localIntent);

		if (response == null) {
			return false;
		}

		writeLog("OnQueryAlixpayReceiptResponse", response.errCode, response.errReason);

		if (response.errCode == 0) {
			return true;
		}

		return false;
	}

	public boolean OnQueryBindedEmailResponse(long cookie, int commandTag, String bindedEmail,
			CommonCmdResponse response) {
		return false;
	}

	public boolean OnQueryFriendListPresenceResponse(long cookie, int commandTag,
			QueryFriendPresenceResponse response) {
		return true;
	}

	public boolean OnQueryFriendsPresenceResponse(long cookie, int commandTag,
			QueryFriendPresenceResponse response) {

		// For every presence entry of an own friend, the stored public key is replaced by the one
		// in the reply, and downloads are requested for the parts of profileVersionCode that grew.
		// A friends-data broadcast and what 21 with the whole presence vector follow, even when no
		// entry matched.
		if (response == null || response.errCode != 0) {
			return true;
		}

		Vector<FriendPresence> presences = response.frends;
		if (presences == null) {
			return true;
		}

		IClientInstanceBase instance = Jucore.getInstance().getClientInstance();
		FriendList2 friends = UserSession.getInstance().getOwnFriends();
		CryptoManager cryptoManager = new CryptoManager();

		for (FriendPresence friendPre : presences) {

			if (friends == null) {
				continue;
			}

			Friend friend = friends.findByUserId(friendPre.userId);
			if (friend == null) {
				continue;
			}

			// Any existing key is removed before the new one is added, so the key added last for
			// the friend is the one from this reply.
			if (cryptoManager.hasRSAKey(friend.userId)) {
				cryptoManager.removeFriendKey(friend.userId, this.context);
			}

			cryptoManager.addFriendPubKey(friend.userId, friendPre.publicKey,
					this.context);

			int newVersion = friendPre.profileVersionCode;
			// profileVersionCode packs two counters: the low 16 bits drive DownloadProfile and the
			// high bits DownloadHeadImg. Example: new 0x00030005 against old 0x00020005 gives 3 >
			// 2 and 5 = 5, so only the head image is fetched. The shift is signed, so a negative
			// value yields a negative high part.
			int newVersion1 = 0xFFFF & newVersion;
			int newVersion2 = newVersion >> 16;
			int oldVersion = friend.profileVersionCode;
			int oldVersion1 = oldVersion & 0xFFFF;
			int oldVersion2 = oldVersion >> 16;
			if (newVersion2 > oldVersion2) {
				instance.DownloadHeadImg(0L, 0, friendPre.userId);
			}

			if (newVersion1 > oldVersion1) {
				instance.DownloadProfile(0L, 0, friendPre.userId);
			}
		}

		BroadcastSender.sendBroadcast(
				BroadcastSender.ACTION_UPDATE_FRIENDS_DATA, this.context);

		Message message = new Message();
		message.obj = presences;
		message.what = 21;
		this.uiHandler.sendMessage(message);

		return true;
	}

	/**
	 * A product counts as bought only when purchased is 1 and RequestSigner accepts the user id,
	 * product id, account id as text and token. Each known tag stores its own flag and sends the
	 * next query in the order 1, 9, 12, 10, 13, 7, 8; tag 8 ends with a WAIT_PREMIUM broadcast.
	 * Unknown tags change nothing.
	 */
	public boolean OnQueryProductPurchasedResponse(long cookie, int commandTag,
			String token, long accountID, String productId, int purchased,
			int errCode, String errReason) {

		Logger.logInfo("OnQueryProductPurchasedResponse", " commandTag:"
				+ commandTag + "," + productId + ", TrackCode:" + accountID
				+ ", status:" + purchased + ", errCode:" + errCode + ", " + errReason);

		// getSettingsStore has to return non-null here; its userId is read without a check.
		UserProfile userProfile = UserSession.getInstance().getSettingsStore();
		long userId = userProfile.userId;
		String orderID = String.valueOf(accountID);
		boolean flag = RequestSigner.signRequest(userId, productId, orderID, token);

		if (commandTag == 1) {
			if ((purchased == 1) && (flag)) {
				PremiumFeatures.setFeatureFlag(true, this.context, "premiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, this.context, "premiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse",
						"check premium purchase got failed!");
			}
			CheckNewPremiumPurchase();

		} else if (commandTag == 9) {
			if ((purchased == 1) && (flag)) {
				PremiumFeatures.setFeatureFlag(true, this.context, "NewPremiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, this.context, "NewPremiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse",
						"check new premium purchase got failed!");
			}
			CheckNewPremiumExtPurchase();

		} else if (commandTag == 12) {
			if ((purchased == 1) && (flag)) {
				PremiumFeatures.setFeatureFlag(true, this.context, "NewPremiunExtFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, this.context, "NewPremiunExtFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse",
						"check new premium ext purchase got failed!");
			}
			CheckPremiumPart1Purchase();
		} else if (commandTag == 10) {
			if ((purchased == 1) && (flag)) {
				PremiumFeatures.setFeatureFlag(true, this.context, "PremiumPart1FeatursPurchase");
			} else {
				IntPair ipair = new IntPair();
				ipair = PremiumFeatures
						.getConfig("CM_AND_IAP_PREMIUM_FEATURES_PART1");
				// For tag 10, a failed check returns with the flag unchanged when the config pair
				// for the part-1 product has second 4 and first 0; that return also ends the
				// chain, so tags 13, 7 and 8 are not queried.
				if ((ipair.second == 4) && (ipair.first == 0)) {
					Logger.logInfo("OnQueryProductPurchasedResponse",
							"check premium part1 purchase got failed but chinamobile pay!");
					return true;
				}
				PremiumFeatures.setFeatureFlag(false, this.context, "PremiumPart1FeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse",
						"check premium part1 purchase got failed!");
			}
			CheckNewPremiumPart1Purchase();
		} else if (commandTag == 13) {
			if ((purchased == 1) && (flag)) {
				PremiumFeatures.setFeatureFlag(true, this.context,
						"NewPremiumPart1FeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, this.context,
						"NewPremiumPart1FeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse",
						"check new premium part1 purchase got failed!");
			}
			CheckIosCysaNoPremiumPurchase();
		} else if (commandTag == 7) {
			if ((purchased == 1) && (flag)) {
				PremiumFeatures.setFeatureFlag(true, this.context,
						"IOSCysaNoPremiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, this.context,
						"IOSCysaNoPremiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse",
						"check ios cysano premium purchase got failed!");
			}
			CheckIosDecoyPremiumPurchase();

		} else if (commandTag == 8) {
			if ((purchased == 1) && (flag)) {
				PremiumFeatures.setFeatureFlag(true, this.context,
						"IOSDecoyPremiunFeatursPurchase");
			} else {
				PremiumFeatures.setFeatureFlag(false, this.context,
						"IOSDecoyPremiunFeatursPurchase");
				Logger.logInfo("OnQueryProductPurchasedResponse",
						"check ios decoy premium purchase got failed!");
			}
			Intent localIntent = new Intent("ws.cysano.im.model.constant.WAIT_PREMIUM");
			UserSession.getInstance().getAppContext().sendBroadcast(localIntent);

		}
		return true;
	}

	@Override
	public boolean OnQuerySocialContactsResponse(long cookie, int commandTag,
			QuerySocialContactsResponse response) {
		return true;
	}

	@Override
	public boolean OnQuerySystemContactsResponse(long cookie, int commandTag,
			QuerySystemContactsResponse response) {

		// Only the reply to the automatic upload command is handled. A nonzero errCode stores
		// isUploadFinish as false, while success leaves it as it was. Either way, what 17 with
		// code "1" and the whole reply goes to HandlerManager under 130.
		if (this.mAutoUploadCMDTag == commandTag) {
			Object message = new Message();
			if ((response.errCode != 0)
					|| (response.errCode == -70867086)) {
				PreferenceStore.putBoolean2("isUploadFinish", false, this.context);
			}
			Bundle bundle = new Bundle();
			bundle.putString("code", "1");
			bundle.putSerializable("querySystemContactsResponse", response);

			((Message) message).what = 17;
			((Message) message).setData(bundle);

			HandlerManager.sendMessage(130, (Message) message);
		}

		return true;
	}

	@Override
	public boolean OnQueryPublicIDResponse(long cookie, int commandTag, long publicID,
			long timeStamp, int requestLength, String sigUsrPubKey) {
		return false;
	}

	@Override
	public boolean OnQueryRegistedPhoneNumberResponse(long cookie, int commandTag,
			int pin, String randomString, Vector<String> registedPhones) {
		return false;
	}

	@Override
	public boolean OnQuitGroupResponse(long cookie, int commandTag,
			long circleId, CommonCmdResponse commonCmdResponse) {

		Message message = new Message();
		// -70867086 posts what 16; any other code, failures included, posts what 24.
		if (commonCmdResponse.errCode == -70867086) {
			message.what = 16;
		} else {
			message.what = 24;
		}
		this.uiHandler.sendMessage(message);

		return false;
	}

	@Override
	public boolean OnRegisterPhoneNumberResponse(long cookie, int commandTag, int status,
			CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnRegisterPrimaryPhoneNumberResponse(long cookie,
			int commandTag, int status, CommonCmdResponse commonCmdResponse) {

		Message message = new Message();
		// Only errCode 0 posts what 1 with cmdCookie and errorCode; every other code posts what 16
		// with no data.
		if ((commonCmdResponse.errCode == 0)
				&& (commonCmdResponse.errCode != -70867086)) {
			Bundle bundle = new Bundle();
			bundle.putLong("cmdCookie", cookie);

			bundle.putInt("errorCode", commonCmdResponse.errCode);
			message.setData(bundle);
			message.what = 1;
		} else {
			message.what = 16;
		}
		this.uiHandler.sendMessage(message);
		return true;
	}

	@Override
	public boolean OnRegistPushTokenResponse(long cookie, int commandTag,
			CommonCmdResponse response) {

		// Only a zero errCode marks the push token as registered; a failure leaves the stored
		// state unchanged, and onLoginResponseValueIsZero reads it through isPushTokenRegistered.
		if(response.errCode == 0){
			PushManager.setPushTokenRegistered(context, true);
		}
		
		return true;
	}

	@Override
	public boolean OnRegisterResponse(long cookie, int commandTag,
			RegisterResponse response) {
		Message message = new Message();
		// Success puts cmdCookie and returnedActiveCode in one bundle used both for what 1 and for
		// the onRegisterResponseOk action; any nonzero code posts what 16 and sends
		// responseFailed.
		if (response.errCode == 0 && response.errCode != -70867086){

			int returnCode = response.returnedActiveCode;
			Bundle bundle = new Bundle();
			bundle.putLong("cmdCookie", cookie);
			bundle.putInt("returnedActiveCode", returnCode);

			message.setData(bundle);
			message.what = 1;

			Logger.logInfo("VaultClientInstCallback", "OnRegisterResponse success, returnedcode="
					+ returnCode);
			RegisterUtil.sendActionWithExtras(
					"onRegisterResponseOk", this.context, bundle);

		} else {

			Logger.logInfo("VaultClientInstCallback", "OnRegisterResponse WHAT_Response_Timeout");
			message.what = 16;
			RegisterUtil.sendAction("responseFailed", this.context);
		}

		this.uiHandler.sendMessage(message);

		return true;
	}

	@Override
	public boolean OnRenewtokenResponse(long cookie, int commandTag,
			RenewTokenResponse response) {
		return false;
	}

	@Override
	public boolean OnSearchUserResponse(long cookie, int commandTag,
			SearchUserResponse response) {
		return true;
	}

	@Override
	public boolean OnSendEmailResponse(long cookie, int commandTag,
			CommonCmdResponse commonCmdResponse) {

		// The Message comes from uiHandler.obtainMessage, so uiHandler has to be set before this
		// call; what 1 goes out with arg1 0 on success and -1 otherwise, and the return value
		// follows the same test.
		Message message = this.uiHandler.obtainMessage();
		message.what = 1;

		if (commonCmdResponse.errCode == 0) {
			message.arg1 = 0;
			this.uiHandler.sendMessage(message);
			return true;
		}

		message.arg1 = -1;
		this.uiHandler.sendMessage(message);

		return false;
	}

	@Override
	public boolean OnSetChildUsersOfGroupResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnSetPresenceResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUnregisterEmailResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUnregisterPrimaryPhoneNumberResponse(long cookie,
			int commandTag, CommonCmdResponse response) {

		Message message = new Message();
		Bundle bundle = new Bundle();
		// unregister is true only for errCode 0; what 26 is posted either way.
		if (response.errCode != 0) {
			bundle.putBoolean("unregister", false);
		} else {
			bundle.putBoolean("unregister", true);
		}
		message.setData(bundle);
		message.what = 26;
		this.uiHandler.sendMessage(message);
		return false;
	}

	@Override
	public boolean OnUpdateFollowersResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateGroupHeadImageResponse(long cookie, int commandTag,
			UpdateProfileResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateGroupNameResponse(long cookie, int commandTag,
			UpdateGroupResponse response) {
		return true;
	}

	@Override
	public boolean OnUpdateGroupUsersResponse(long cookie, int commandTag,
			UpdateGroupResponse response) {

		long groupID =  response.groupID;
		Message message = new Message();
		// isCricleRecommendNotify runs first and consumes a matching badge-count entry even when
		// tag 999 is then taken. Tag 999 adds the pending members and shares the group key; a
		// recommend match saves one member from the settings map; anything else posts what 9 or
		// 16.
		boolean isCircleRecommendNotify = isCricleRecommendNotify(cookie,
				commandTag);

		if (commandTag == 999) {
			// CircleDao has to return the circle for groupID, since group.circleId is read below
			// without a null check.
			GroupInfo group = CircleDao.getCircle(groupID, context);
			UserSession.getInstance().getGroupList();
			ArrayList<GroupMemberInfo> userToAdd = UserSession.getInstance().getAlbums();
			Logger.logDebug("userToAdd", "userToAdd.size=" + userToAdd.size());

			List<Long> userIDList = new ArrayList<Long>();
			int len = userToAdd.size();
			long[] userIDsAdd = new long[len];

			// Pending entries for this group are consumed from the list returned by getAlbums, and
			// the i-- after remove(i) keeps the next entry from being skipped. Entries for other
			// groups stay. userIDsAdd is then cut to the ids filled in.
			// Example: three pending entries, two of them for this group with user ids 7 and 9,
			// give userIDsAdd {7, 9}.
			for (int i = 0; i < userToAdd.size(); i++) {
				long userID = userToAdd.get(i).userId;
				if (userToAdd.get(i).groupId == groupID) {
					GroupMemberInfo byData = CircleMemberDao.findByCircleAndData(groupID, userID, context);
					if (byData == null && userID != 0) {
						CircleMemberDao.addMember(group.circleId, userToAdd.get(i).ownerId, userID, "", context);
					}
					if (userID != 0) {
						userIDsAdd[userIDList.size()] = userID;
						userIDList.add(userID);
					}
					userToAdd.remove(i);
					i--;
				}
			}
			userIDsAdd = Arrays.copyOf(userIDsAdd, userIDList.size());
			// userIDs lists every member of the circle after the additions above; all of them
			// receive the member list and a type 29 message, while userIDsAdd goes as the last
			// argument of sendGroupMembers.
			long[] userIDs = CircleMemberDao.getDataIdsByCircle(group.circleId, context);
			Logger.logDebug("autoCircleInviteUpdateGroupUsers", "circleId = " + groupID + "userIDsAdd.size" + len);
			GroupManager.sendGroupMembers(groupID, userIDs, null, userIDsAdd);
			for (long uuid : userIDs) {
				app.circle.msg.MessageSender.sendType29Message(uuid);
			}

			ChatKeyDistributor chatKeyDistributor = new ChatKeyDistributor();
			long myPublicId = UserSession.getInstance().getSettingsStore().userId;
			int myAuthToken = UserSession.getInstance().getCurrentUserId();
			// Key type 3 for this group: an existing key goes through ensureKey, otherwise
			// refreshKey is used. Both receive userIDsAdd.
			if (chatKeyDistributor.hasKey(groupID, myPublicId, 3)) {
				chatKeyDistributor.ensureKey(groupID, myPublicId, 3, context, myAuthToken, userIDsAdd);
			} else {
				chatKeyDistributor.refreshKey(groupID, myPublicId, 3, context, myAuthToken, userIDsAdd);
			}
		} else if (isCircleRecommendNotify) {
			// The settings-map value under cookie plus tag as text is split on commas, and its
			// first two parts are parsed as longs. Example: "123,4" calls saveGroupMember(123, 4).
			// A value with fewer than two parts, or a part that is not a number, throws.
			String userIds = UserSession.getInstance().getSettingsMap().get(cookie + "" + commandTag);
			if (userIds != null) {
				String[] userIdAuthorityIds = userIds.split(",");
				GroupManager.saveGroupMember(Long.parseLong(userIdAuthorityIds[0]), Long.parseLong(userIdAuthorityIds[1]), context);
			}
		} else {
			// needNotify runs before the errCode test, so a matching entry is removed even for a
			// failed reply. Only errCode 0 posts what 9 with circleId; every other code posts what
			// 16.
			boolean needNotify = needNotify(cookie, commandTag);
			if ((response.errCode == 0)
					&& ((response.errCode != -70867086) || (!needNotify))) {
				message.what = 9;
				Bundle bundle = new Bundle();
				bundle.putLong("circleId", groupID);
				message.setData(bundle);
			} else {
				message.what = 16;
			}
			this.uiHandler.sendMessage(message);
		}
		return true;
	}

	@Override
	public boolean OnUpdateMyHeadImageResponse(long cookie,
			int commandTag, UpdateProfileResponse response) {
		return true;
	}

	@Override
	public boolean OnUpdateMyProfileResponse(long cookie, int commandTag,
			UpdateProfileResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateMyPublicKeyResponse(long cookie, int commandTag,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateSocialContactsResponse(long cookie, int commandTag,
			UpdateSocialContactsResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateSysContactsResponse(long cookie, int commandTag,
			UpdateSystemContactsResponse response) {
		return false;
	}

	@Override
	public boolean SetSecInfo(String infoOne, String infoTwo) {
		// The two values are stored crosswise: infoOne goes to pendingTextTwo and infoTwo to
		// pendingTextOne, and code reading them has to use that mapping.
		AppContextHolder.pendingTextTwo = infoOne;
		AppContextHolder.pendingTextOne = infoTwo;

		return true;
	}
     
	private void getMyBalance() {

	}

	private void getMyPhoneNumberList(long start, int cmd) {

	}

	@Override
	public void OnAwsCloudStorageUploadProgress(String fileName, double progress, double uploadFileLength) {
		
	}

	@Override
	public void OnAwsCloudStoragePartCompleted(String fileName, String partId,
			int partNumber, String etag) {
		
	}

	@Override
	public void OnAwsCloudStoragePartFailed(String fileName, String partId,
			int partNumber) {
		
	}

	@Override
	public void OnAwsCloudStorageDownloadProgress(String fileName, double progress, double downloadFileLength) {
		
	}

	@Override
	public void OnAwsCloudStorageWholeFileCompleted(String fileName) {
		
	}

	@Override
	public void OnAwsCloudStorageWholeFileFailed(String fileName) {
		
	}

	@Override
	public boolean OnFriendActivation(FriendActivationIndication friendActivationInd) {
		return true;
	}

	@Override
	public boolean OnDevicePresenceChanged(DevicePresenceChangedInd ind) {
		return true;
	}

	@Override
	public boolean OnFindUserResponse(long clientCookie,
			int timeoutRetryCounter, FindUserResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFriendListResponse(long clientCookie,
			int timeoutRetryCounter, RequestFriendListResponse friendListResp) {
		return false;
	}

	@Override
	public boolean OnGetFriendDisplayNameResponse(long clientCookie,
			int timeoutRetryCounter, RequestFriendDisplayNameResponse response) {
		return false;
	}

	@Override
	public boolean OnUserPresenceChanged(UserPresenceChangedIndication ind) {
		ind.Friend = 10006L;
		ind.status = 2;
		Message message = new Message();
		message.obj = ind;
		message.what = 1000;
		
		return true;
	}

	@Override
	public boolean OnFriendBindSocial(FriendBindSocialIndication ind) {
		return true;
	}

	@Override
	public boolean OnGroupChangeIndication(GroupChangeIndication indication) {
		return true;
	}

	@Override
	public boolean OnGetFollowerListResponse(long clientCookie,
			int timeoutRetryCounter, RequestFollowerListResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupInfoResponse(long clientCookie,
			int timeoutRetryCounter, RequestGroupInfoResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupOwnerResponse(long clientCookie,
			int timeoutRetryCounter, GetGroupOwnerResponse response) {
		return true;
	}

	@Override
	public boolean OnPurchaseByBrainTreeResponse(long cookie, int commandTag,
			BrainTreePurchaseResponse response) {

		// The button debounce is reset before the null check, so even a null reply frees it. Only
		// commandTag 14 with cookie 13 and errCode 0 or 7 turns the new part-1 flag on. The
		// WAIT_CREDITCARD broadcast goes out for every non-null reply, failures included, with the
		// cookie narrowed to int.
		ClickDebounce.resetButton();
		
		if (response == null) {
			Logger.logInfo("OnPurchaseByBTResponse", "response is null.");
			return false;
		} else {
			Logger.logInfo("VaultClientInstCallback",
					"OnPurchaseByBTResponse : response.errCode:"
							+ response.errCode + ", response.errReason:"
							+ response.errReason + ", " + cookie + "/"
							+ commandTag);
		}

		if (commandTag != 13) {
			if (commandTag == 14) {
				if (((response.errCode == 0) || (response.errCode == 7)) && (cookie == 13)) {
					PremiumFeatures.setFeatureFlag(true, this.context, "NewPremiumPart1FeatursPurchase");
					FileUtils.refreshPremiumState(this.context);
				}
			}
		}

		if ((response.errCode == 0) || (response.errCode == 7)) {
			new PlanMapper();
		}

		Intent intent = new Intent("ws.cysano.im.model.constant.WAIT_CREDITCARD");
		intent.putExtra("command_tag", commandTag);
		intent.putExtra("errCode", response.errCode);
		intent.putExtra("errorReason", response.errReason);
		intent.putExtra("productId", response.productId);
		intent.putExtra("productName", response.productName);
		intent.putExtra("productType", response.productType);
		intent.putExtra("quantity", response.quantity);
		intent.putExtra("couponId", response.couponId);
		intent.putExtra("cmdCookie", (int) cookie);
		UserSession.getInstance().getAppContext().sendBroadcast(intent);

		return true;
	}

	@Override
	public boolean OnGetNewProductReceiptResponse(long cookie, int commandTag,
			GetNewProductReceiptResponse response) {

		// response has to be non-null; only errCode 0 posts what 21000 with arg1 101 and the
		// receipt fields in a bundle, and nothing is sent on failure.
		Logger.logInfo("OnGetNewProductReceiptResponse", "errCode:" + response.errCode
				+ ", " + response.errReason);

		if (response.errCode == 0) {
			Message message = new Message();
			message.what = 21000;
			message.arg1 = 101;

			Bundle bundle = new Bundle();
			bundle.putString("appId", response.appId);
			bundle.putString("countryCode", response.countryCode);
			bundle.putString("dataString", response.dataString);
			bundle.putString("productId", response.productId);
			bundle.putString("randomKey", response.randomKey);
			bundle.putString("serverSign", response.serverSign);
			bundle.putLong("userId", response.userId);
			bundle.putLong("quantity", response.quantity);

			message.setData(bundle);
			this.uiHandler.sendMessage(message);
		}

		return true;
	}

	@Override
	public boolean OnGetConfigPropertyListResponse(long clientCookie,
			int timeoutRetryCounter, String propertyList, int errCode,
			CommonCmdResponse response) {
		// errCode here is an argument separate from response.errCode. It is stored as
		// "CysaNoVaultTransferFormalVersion" only when the call succeeded and propertyList is not
		// empty.
		if (response == null) {
			return false;
		} else {
			String tag = "OnGetConfigPropertyListResponse";
			Logger.logInfo(tag, "errCode:" + response.errCode + ", errReason:" + response.errReason 
					+ ", newVer" + propertyList + ", localversion:"
					+ ", stransferTrigger" + errCode);
		}

		// refreshConfig runs for every successful reply, before the empty-list check; the method
		// returns false on every path.
		if (response.errCode == 0) {
			FileUtils.refreshConfig(this.context);
			if (TextUtil.isEmpty(propertyList)) {
				return false;
			}

			if (propertyList.length() > 3) {
				propertyList.substring(2);
			}
			PreferenceStore.putInt2("CysaNoVaultTransferFormalVersion", errCode, this.context);

		}

		return false;
	}
}
