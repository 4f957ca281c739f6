/*
 * Static helpers that bring the session's friend data in line with the server. onLoginResponse
 * passes the server version codes to syncVersions, which compares them with the stored profile and
 * issues friend-list, profile and head-image download requests, then asks for profiles of
 * recommended ids. syncFriendList walks a downloaded friend list. It sends group and circle
 * entries to GroupManager, adds or rekeys friends through CryptoManager and deletes local friends
 * absent from the download. sendUnsentMessages flushes the session's pending queue. Every method
 * shares the UserSession and Jucore singletons and only issues requests; none waits for a reply.
 */
package app.sync.tasks;

import android.content.Context;

import app.circle.msg.GroupManager;
import app.crypto.CryptoManager;
import app.friends.FriendList2;
import app.friends.GroupInfo;
import app.friends.InviteSender;
import app.telvivex.db.CircleDao;
import app.telvivex.db.GroupRecommendDao;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.chatgroup.DtMessageWrapper;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;
import user.profile.UserProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Friend;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;

/**
 * Friend-list and profile synchronization with the server.
 */
public class FriendSync {

	/**
	 * Compare server-supplied friend and profile version codes with locally
	 * stored values and act on any difference.
	 */
	public static void syncVersions(int serverProfileVersionCode, int serverFriendVersionCode,
	                                boolean refreshFriendListWhenChanged, Context context) {
		IClientInstanceBase client = Jucore.getInstance().getClientInstance();
		UserProfile accountInformation = UserSession.getInstance().getSettingsStore();

		// The status field is used here as the local friend-list version code.
		int existingFriendVersionCode = accountInformation.status;
		int existingProfileVersionCode = accountInformation.profileVersion;

		// Even with equal friend versions, the list is requested once until hasGetCirclePublicId
		// is set; the flag is set as soon as the request is sent, not when a reply arrives.
		if (existingFriendVersionCode == serverFriendVersionCode
				&& !SettingTable.getBooleanSetting(PreferenceStore.hasGetCirclePublicId, context)) {
			client.DownloadFriendList(0, 0, true);
			SettingTable.saveBooleanSetting(PreferenceStore.hasGetCirclePublicId, true, context);
		}

		if (existingFriendVersionCode == serverFriendVersionCode && existingProfileVersionCode == serverProfileVersionCode)
			return;

		if (serverFriendVersionCode != existingFriendVersionCode) {
			// The new code is stored even when no refresh is requested, so a later call with equal
			// codes won't download the list.
			accountInformation.status = serverFriendVersionCode;
			Logger.logInfo("compareVersionCode", "localFriendVersionCode:" + existingFriendVersionCode + "serverFriendVersionCode:" + serverFriendVersionCode);
			if (refreshFriendListWhenChanged) {
				client.DownloadFriendList(0, 0, true);
			}
		}

		if (serverProfileVersionCode != existingProfileVersionCode) {
			accountInformation.profileVersion = serverProfileVersionCode;
			// Profile download is skipped once profileLoaded is set, but the head image is
			// requested on every profile version change.
			if (!UserSession.getInstance().settingsStore.profileLoaded)
				downloadProfile(context, accountInformation.userId);
			downloadHeadImg(context, accountInformation.userId);
		}
		// Reached only when at least one version code differed.
		accountInformation.isValid(context);
	}

	/**
	 * Reconcile the local friend list with the downloaded one: add new friends,
	 * refresh keys and profiles, and delete local friends missing from the download.
	 */
	public static void syncFriendList(DownloadFriendListResponse downloadFriendListResponse, Context context) {
		// Own friends decide whether a new entry is needed; the all-friends list decides whether
		// keys are touched at all.
		FriendList2 localFriendLsit = (UserSession.getInstance()).getOwnFriends();
		FriendList2 tempFriendList = new FriendList2();
		Map<Long, ws.cysano.im.model.friends.Friend> needDeleteFriend = new HashMap<Long, ws.cysano.im.model.friends.Friend>();
		FriendList2 localAllFriendLcst = (UserSession.getInstance()).getAllFriends();
		int authorityId = UserSession.getInstance().getCurrentUserId();
		// A null response or list changes nothing, and no local friend is deleted.
		if (downloadFriendListResponse != null && downloadFriendListResponse.frends != null) {
			Logger.logInfo("downloadFriendListResponse", "old friends number : " + downloadFriendListResponse.frends.size());
			IClientInstanceBase client = Jucore.getInstance().getClientInstance();
			CryptoManager cryptoManager = new CryptoManager();
			for (Friend f : downloadFriendListResponse.frends) {
				Logger.logInfo("downloadFriendListResponse-->",
						"; getFlag:" + f.flag + " getFriendId: " + f.userId +
								"; getPublicUserId:" + f.publicUserID +
								"; getFriendName:" + f.displayName +
								"; getFriendType:" + f.type +
								"; getFriendPublicKey:" + f.publicKey);
				ws.cysano.im.model.friends.Friend friend = null;

				// Entries with userId zero or below are skipped and never reach tempFriendList.
				if (f.userId > 0) {
					friend = localFriendLsit.findByUserId(f.userId);

					ws.cysano.im.model.friends.Friend localFriend = localAllFriendLcst.findByUserId(f.userId);

					// Circle entries, and group ids below, get a group download with the stored
					// circle role, or the current user id when no circle is stored; mixed circles
					// are skipped, and neither kind joins tempFriendList.
					if (f.type >= 1) {
						if (!GroupManager.isCircleMixed(f.displayName)) {
							authorityId = UserSession.getInstance().getCurrentUserId();
							GroupInfo tmp = CircleDao.getCircle(f.userId, context);
							if (tmp != null) {
								authorityId = tmp.role;
							}
							GroupManager.downloadGroup(f.userId, authorityId);
						}
						continue;
					}

					if (GroupManager.isGroupId(f.userId)) {
						if (!GroupManager.isCircleMixed(f.displayName)) {
							authorityId = UserSession.getInstance().getCurrentUserId();
							GroupInfo tmp = CircleDao.getCircle(f.userId, context);
							if (tmp != null) {
								authorityId = tmp.role;
							}
							GroupManager.downloadGroup(f.userId, authorityId);
						}
						continue;
					}

					// Key and version handling happens only for users absent from the all-friends
					// list.
					if (localFriend == null) {
						if (friend == null) {
							// Empty key or type -1 leaves friend null, so no versions are checked,
							// yet the entry is still recorded below.
							if (TextUtil.isEmpty(f.publicKey) || f.type == -1) {
								Logger.logInfo("downloadFriendListResponse", "a downloaded friend has no public Key or is invalid!");
							} else {
								Logger.logInfo("downloadFriendListResponse", "a downloaded friend need to be added!");
								InviteSender.sendReinstallInvite(f.userId, context);
								friend = new ws.cysano.im.model.friends.Friend();
								friend.nickName = f.displayName;
								friend.kID = f.publicUserID;
								friend.userId = f.userId;
								friend.authorityId = UserSession.getInstance().getCurrentUserId();
								Logger.logInfo("downloadFriendListResponse", "add to db" + friend.nickName + " authorityId:"
										+ friend.authorityId
										+ "nickNamr:" + friend.nickName
										+ "kexinID:" + friend.kID + "userID:" + friend.userId);
								friend.writeDb(context);
								localFriendLsit.addToCache(friend);

								// A new friend's key is stored only when none exists yet.
								if (!cryptoManager.hasRSAKey(friend.userId)) {
									cryptoManager.addFriendPubKey(friend.userId, f.publicKey, context);
								}
							}
						} else {
							// Removing first lets the downloaded key replace any stored one.
							if (cryptoManager.hasRSAKey(friend.userId)) {
								cryptoManager.removeFriendKey(friend.userId, context);
							}
							cryptoManager.addFriendPubKey(friend.userId, f.publicKey, context);
						}
						if (friend != null) {
							// note: sometimes the friend is null,
							int version = f.profileVersionCode;
							int oldVeriosn = friend.profileVersionCode;
							// The code packs two counters: high 16 bits for the head image, low 16
							// for the profile. Example: new 0x00030005 against old 0x00020005
							// requests the head image (3 > 2) but not the profile (5 = 5).
							int inco_number_version = version & 0x0000FFFF;
							int inco_number_oldVersion = oldVeriosn & 0x0000FFFF;
							if (version >> 16 > oldVeriosn >> 16)
								client.DownloadHeadImg(0, 0, f.userId);

							if (inco_number_version > inco_number_oldVersion)
								client.DownloadProfile(0, 0, f.userId);
						}
					}
					// Every positive-id non-group entry, valid or not, goes into tempFriendList as
					// an unsaved object used only for the deletion check.
					friend = new ws.cysano.im.model.friends.Friend();
					friend.nickName = f.displayName;
					friend.kID = f.publicUserID;
					friend.userId = f.userId;
					friend.authorityId = UserSession.getInstance().getCurrentUserId();
					tempFriendList.add(friend);
				}
			}
			Logger.logInfo("cloudfriend", "tempFriendList size is:" + tempFriendList.size());
			Logger.logInfo("cloudfriend", "localFriendLsit size is:" + localFriendLsit.size());
			// Deletions are collected first and applied after the loop, so the list is not changed
			// while it is iterated; friends sharing a kID collapse into one map entry.
			for (ws.cysano.im.model.friends.Friend f : localFriendLsit) {
				if (!tempFriendList.contains(f)) {
					Logger.logInfo("cloudfriend", "a local friend need delete kid is:" + f.kID);
					needDeleteFriend.put(f.kID, f);
				}
			}
			if (needDeleteFriend.size() > 0) {
				Collection<ws.cysano.im.model.friends.Friend> co = needDeleteFriend.values();
				Iterator<ws.cysano.im.model.friends.Friend> it = co.iterator();
				while (it.hasNext()) {
					ws.cysano.im.model.friends.Friend f = it.next();
					localFriendLsit.deleteFriend(f, context);
				}
			}
		}
	}

	public static void downloadProfile(Context context, long friendId) {
		// A fresh cookie per request with a fixed tag 993; the context is unused.
		long cookie = CmdCookieAndTag.getIncCmdCookie();
		int tag = 993;
		IClientInstanceBase client = Jucore.getInstance().getClientInstance();
		client.DownloadProfile(cookie, tag, friendId);
	}

	public static void downloadHeadImg(Context context, long friendId) {
		long cookie = CmdCookieAndTag.getIncCmdCookie();
		int tag = 992;
		IClientInstanceBase client = Jucore.getInstance().getClientInstance();
		client.DownloadHeadImg(cookie, tag, friendId);
	}

	/**
	 * Request profiles for the stored friend ids of the current user that are
	 * not in the own friend list.
	 */
	public static void downloadMissingProfiles(Context context) {
		UserSession userSession = UserSession.getInstance();
		FriendList2 friendList = userSession.getOwnFriends();
		FriendList2 tempFriendList = new FriendList2();
		// Copying through a HashSet removes duplicate ids but loses their order.
		ArrayList<Long> tmpFriendIds = GroupRecommendDao.getRecommendedIdsByAuthority(userSession.getCurrentUserId(), context);
		HashSet<Long> hSet = new HashSet<Long>(tmpFriendIds);
		tmpFriendIds.clear();
		tmpFriendIds.addAll(hSet);
		for (Long friendId : tmpFriendIds) {
			ws.cysano.im.model.friends.Friend friend = friendList.findByUserId(friendId);
			if (friend == null) {
				long cookie = CmdCookieAndTag.getIncCmdCookie();
				int tag = CmdCookieAndTag.getIncCmdTag();
				IClientInstanceBase client = Jucore.getInstance().getClientInstance();
				client.DownloadProfile(cookie, 995, friendId);
			}
		}
	}

	/**
	 * React to a login response from the server.
	 */
	public static void onLoginResponse(LoginResponse loginResponse, Context context) {
		// A null response does nothing.
		if (loginResponse != null) {
			int serverFriendVersionCode = loginResponse.friendVersionCode;
			int serverProfileVersionCode = loginResponse.profileVersionCode;
			syncVersions(serverProfileVersionCode, serverFriendVersionCode, true, context);
			downloadMissingProfiles(context);
		}
	}

	/**
	 * Send the queued messages and de-activation requests, then clear the queue.
	 */
	public static void sendUnsentMessages(Context context) {
		UserSession userSession = UserSession.getInstance();
		Jucore jucore = Jucore.getInstance();
		IMessageInstance msgInstance = jucore.getMessageInstance();
		IClientInstanceBase clientInstance = jucore.getClientInstance();

		// Type 1 sends a user message and type 2 a de-activation request; other types are dropped.
		// The whole queue is cleared without checking any send result.
		if (userSession.pendingUploads != null) {
			for (DtMessageWrapper d : userSession.pendingUploads) {
				if (d.sendType == 1) {
					msgInstance.SendMsgToUser(d.id, d.message, d.status);
					Logger.logInfo("sendUnSendMessage", "-------------------发送了注销消息给userId：" + d.id + "-----------");
				} else if (d.sendType == 2) {
					clientInstance.DeActive(0, 0, d.status);
					Logger.logInfo("sendUnSendMessage", "-------------------发送了注销请求：" + d.id + "-----------");
				}
			}

			userSession.pendingUploads.clear();
		}
	}
}
