/*
 * Dispatches an incoming IM message whose touId matches the stored user id, turning friend
 * invites, invite responses, deletions and deactivations into local state changes and
 * IJucoreServiceCallback calls. Invite metadata arrives as JSON in the message meta and is parsed
 * into InviteFriendResult, whose fields pick a branch by comparing them against fixed marker
 * strings. Along the way it updates UserSession caches, the friend-control DAO and CryptoManager
 * keys, and asks the Jucore client to add friends, query presence or download profiles.
 */
package app.friends;

import android.content.Context;
import android.os.Bundle;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.chat.listview.adapter.FriendHandler;
import app.crypto.CryptoManager;
import app.invite.InviteFriendResult;
import app.telvivex.db.FriendControlDao;
import app.session.ActivityIntentQueue;
import app.session.FileLog;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextCodec;

import java.util.Map;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstanceBase;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.IJucoreServiceCallback;

public class FriendMsgProcessor {
	public static void handleIncomingMessage(Context context,
			IncomingMessage ime, IJucoreServiceCallback sc) {

		DtMessage dtMessage = ime.msg;
		int enumMsgType = dtMessage.enumMsgType;
		final int subType = dtMessage.msgSubType;
		long deviceId = UserSession.getInstance().getSettingsStore().userId;
		// Messages whose touId differs from the settings-store userId are dropped before the type
		// is examined, and types other than 10, 13, 14 and 15 fall through the switch untouched.
		if (deviceId != ime.touId)
			return;
		switch (enumMsgType) {
		case 10: {
			// Meta and content bytes are decoded with the platform default charset; the meta holds
			// the JSON for InviteFriendResult, and the content becomes the friend's additionalMsg.
			final InviteFriendResult ifr = InviteFriendResult.fromJson(new String(
					ime.msg.pUTF8_Meta));
			String note = new String(ime.msg.pUTF8_Content);

			int inviteStatus = ifr.getStatus();
			final int userId = UserSession.getInstance().getCurrentUserId();
			switch (subType) {
			case 65: // add-friend request
				// Invite requests are only acted on when getCountry returns 1_3_0; the branches
				// below are then picked by getShareUrl being 1_4_2, getExtra being 1_6_1, or
				// neither.
				if ("1_3_0".equals(ifr.getCountry())) {
					AnalyticsReporter.sendLogEvent(context, "Friends",
							"\u6536\u5230\u6dfb\u52a0\u597d\u53cb\u8bf7\u6c42",
							null, 0);
					FriendList2 inviteList = UserSession.getInstance()
							.getOwnFriends();
					FriendList2 friendList = UserSession.getInstance()
							.authToken();
					long publicId = ifr.getReceivedTime();
					long kid = ifr.getSentTime();

					Friend friend = new Friend(kid, publicId,
							ifr.getInviteCode(), inviteStatus);
					friend.isInviteFriend = true;
					friend.authorityId = UserSession.getInstance()
							.getCurrentUserId();
					friend.nickName = ifr.getNickname();
					friend.additionalMsg = note;
					if ("1_4_2".equals(ifr.getShareUrl())) {
						long lastSeen = ifr.getVersion();
						// The friend is added locally and sent to the server when lastSeen is
						// nonzero or when the kid is in neither list; a zero lastSeen with an
						// already known kid goes straight to the privacy message.
						if (lastSeen != 0
								|| (friendList.findByKid(kid) == null && inviteList
										.findByKid(kid) == null)) {
							Vector<UserItem> uiv = new Vector<UserItem>();

							UserItem ui = new UserItem();
							ui.displayName = friend.getName();
							ui.userId = friend.userId;
							ui.publicUserID = friend.kID;
							uiv.add(ui);

							UserSession.getInstance().getBlockedFriends()
									.addToCache(friend);
							inviteList.addNewFriend(friend, context);

							long cmdCookie = CmdCookieAndTag.getIncCmdCookie();
							int cmdTag = CmdCookieAndTag.getIncCmdTag();

							// A nonzero lastSeen is stored in the session map under the same
							// cookie passed to AddToFriendList, so code holding that cookie can
							// look it up later.
							if (lastSeen != 0) {
								final Map<Long, Long> cookieMap = UserSession
										.getInstance().getFriendLastSeen();
								cookieMap.put(cmdCookie, lastSeen);
								UserSession.getInstance().setFriendLastSeen(
										cookieMap);
							}
							Jucore.getInstance().getClientInstance()
									.AddToFriendList(cmdCookie, cmdTag, uiv);
						}
						FriendHandler.sendPrivacyToUser(true, friend.userId);
					} else if (ifr.getExtra().equals("1_6_1")) {
						Logger.logInfo("processIncomingMsg",
								"add Reinstalled friend" + ifr.getAvatarUrl());

						// For the 1_6_1 case, every AES key for publicId is dropped and the RSA
						// key is replaced with the value from getAvatarUrl; then the head image
						// and profile are downloaded again.
						CryptoManager cryptoManager = new CryptoManager();
						cryptoManager.removeAllAESKeys(publicId, 0, 0, context);

						if (cryptoManager.hasRSAKey(publicId)) {
							cryptoManager.removeFriendKey(publicId, context);
						}
						cryptoManager.addFriendPubKey(publicId,
								ifr.getAvatarUrl(), context);

						final IClientInstanceBase clientInstance = Jucore
								.getInstance().getClientInstance();
						clientInstance.DownloadHeadImg(0, 0, publicId);
						clientInstance.DownloadProfile(0, 0, publicId);

						FriendHandler.sendPrivacyToFriend(true, friend);
					} else {
						// A userId already present in friendById is stored in blockedById and
						// handling stops here; otherwise blockedById is emptied before the invite
						// is processed.
						if (UserSession.getInstance().friendById
								.containsKey(friend.userId)) {
							// add replace to blocked friend
							UserSession.getInstance().blockedById.put(
									friend.userId, friend);
							return;
						}

						UserSession.getInstance().blockedById.clear();

						// An unknown kid raises newFriendInviteIn. A kid already in either list
						// instead has its AES keys reset, its presence queried and privacy sent,
						// with no callback.
						if (friendList.findByKid(kid) == null
								&& inviteList.findByKid(kid) == null) {
							sc.newFriendInviteIn(null, friend);
						} else {
							new CryptoManager().removeAllAESKeys(publicId, 0,
									0, context);

							long[] publicIds = {publicId};
							IClientInstanceBase clientInstance = Jucore
									.getInstance().getClientInstance();
							clientInstance.QueryFriendsPresence(
									0, 0, publicIds, 1);

							FriendHandler.sendPrivacyToFriend(true, friend);
						}

						if ("1_4_1".equals(ifr.getShareUrl())) {
							Logger.logInfo("FriendMsgInManager", "update new rsa : userId = "
									+ publicId + " rsa = "
									+ ifr.getAvatarUrl());
							CryptoManager cryptoManager = new CryptoManager();
							if (cryptoManager.hasRSAKey(publicId)) {
								Logger.logInfo("FriendMsgInManager", "delete old rsa : userId = "
										+ publicId);
								cryptoManager.removeFriendKey(publicId, context);
							}
							cryptoManager.addFriendPubKey(publicId,
									ifr.getAvatarUrl(), context);
						}
					}
				}
				break;
			case 66: // add-friend response
				if ("1_3_1".equals(ifr.getCountry())) {
					FriendList2 friendList = UserSession.getInstance()
							.getOwnFriends();
					long publicId = ifr.getReceivedTime();
					long kid = ifr.getSentTime();

					Friend friend = new Friend(kid, publicId, null,
							inviteStatus);
					friend.getPhoneNumberAndAuthorityId();

					boolean showReconnectDialog = "1_5_1".equals(ifr
							.getDisplayName());
					friend.nickName = ifr.getNickname();
					friend.sortKey = TextCodec.encodeOrPlaceholder(friend
							.getName());
					// The pending control record tells which authority the response belongs to. A
					// result of -1 means none was found, so only a stack trace is logged.
					// Otherwise that record is deleted before the friend is checked.
					int authorityId = FriendControlDao.getAuthorityId(
							publicId, 0, context);

					if (authorityId == -1) {
						FileLog.logStackTrace();
						return;
					}

					FriendControlDao.deleteByUserAndReceive(authorityId,
							publicId, 0, context);
					friend.authorityId = authorityId;

					// Responses for a kid already in the own-friends list are ignored. Markers
					// 1_4_1 and 1_4_2 notify with the invite code as number. Marker 1_4_0 stores a
					// MessageRecord once per authority and publicId, and notifies only when that
					// authority is the current user.
					if (friendList.findByKid(kid) == null) {
						if ("1_4_1".equals(ifr.getShareUrl())
								|| "1_4_2".equals(ifr.getShareUrl())) {
							friend.number = ifr.getInviteCode();
							sc.newFriendInviteResponse(null,
									showReconnectDialog, friend);
						} else if ("1_4_0".equals(ifr.getShareUrl())) {
							if (!FriendControlDao.hasMessage(authorityId,
									publicId, 1, context)) {
								MessageRecord fm2 = new MessageRecord(
										ime, authorityId, publicId, 1);
								fm2.replaceDb(context);

								if (userId == authorityId) {
									ActivityIntentQueue.getInstance(context)
											.registerHandler(fm2);
									sc.newFriendResponse(fm2.messageId,
											showReconnectDialog, friend);
								} else {
									FileLog.logStackTrace();
								}
							}
						}
					}
				}
				break;
			case 67:
				// Subtype 67 with marker 1_3_1 only deletes the pending control record for this
				// publicId, and returns early if none exists.
				if ("1_3_1".equals(ifr.getCountry())) {
					long publicId = ifr.getReceivedTime();
					long kid = ifr.getSentTime();
					String number = ifr.getInviteCode();

					Friend friend = new Friend(kid, publicId, number,
							inviteStatus);
					boolean showReconnectDialog = "1_5_1".equals(ifr
							.getDisplayName());
					friend.nickName = ifr.getNickname();
					int authorityId = FriendControlDao.getAuthorityId(
							publicId, 0, context);
					if (authorityId == -1)
						return;
					FriendControlDao.deleteByUserAndReceive(authorityId,
							publicId, 0, context);
					friend.authorityId = authorityId;
				}
				break;
			}
		}
		break;
		case 13:
		case 15: { // friend deleted
			final long from = ime.fromUser.userID;
			// Remove the first pending control message from this sender.
			for (MessageRecord record : FriendControlDao.getReceivedList(
					UserSession.getInstance().getCurrentUserId(), context)) {
				if (record.userId != from)
					continue;
				FriendControlDao.deleteMessage(record, context);
				// A messageId of 0 has no queued handler to remove, but the broadcast still goes
				// out with 0 as friendControlMsgId.
				if (record.messageId != 0) {
					ActivityIntentQueue.getInstance(context)
							.removeHandler(record.messageId);
				}
				Bundle bundle = new Bundle();
				bundle.putInt("friendControlMsgId", record.messageId);
				BroadcastSender.sendBroadcastWithBundle(
						BroadcastSender.FRIEND_CONTROL_MSG_REMOVED, context,
						bundle);
				break;
			}

			FriendList2 friendList = UserSession.getInstance()
					.getOwnFriends();
			// If the sender is still in the own-friends list, it is recorded in friendById, which
			// the invite branch checks so that a later re-invite from that userId is stored in
			// blockedById.
			Friend friend = friendList.findByUserId(from);
			if (null != friend) {
				UserSession.getInstance().friendById
						.put(from, friend);
			}

			sc.newFriendDelete(from);
		}
			break;
		case 14: // deactivated
			final long from = ime.fromUser.userID;
			sc.beDeactived(from);
			break;
		}
	}
}
