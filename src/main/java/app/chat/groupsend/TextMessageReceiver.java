/*
 * Receives a new text message, stores it as a fresh row and notifies the application. receiveText
 * resolves the sender through MessageSenderInfo and rejects messages that fail the authority
 * checks for their sub-type. Split pieces collect in the static pendingSplits map until the
 * message is complete. The finished message is built into a ChatGroupMessage for the matching chat
 * group, saved and marked with its stick and delivery state. It is passed to the callback for
 * roles 0, 1 and -1 when decryption succeeded, and gift messages then trigger premium or balance
 * requests.
 */
package app.chat.groupsend;

import android.content.Context;

import app.call.intercept.BroadcastSender;
import app.premium.util.PremiumFeatures;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.chatgroup.ChatGroupMember;
import app.plan.PlanMapper;
import app.util.AppStateUtil;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;

public class TextMessageReceiver {
	/**
	 * Shared by all instances of this class and kept apart from EditTextMessageReceiver's map. It
	 * maps a main message id to a map from split index to that piece.
	 */
	public static Map<Long, HashMap<Integer, IncomingMessage>> pendingSplits = new HashMap<>();

	/**
	 * A message with splitCount 1 is still cached before true is returned. With splitCount 2, the
	 * first piece returns false and the second returns true.
	 */
	public boolean receiveSplit(MsgMeta meta, IncomingMessage incomingMessage) {
		int totalSplitNum = meta.splitCount;
		cacheSplit(meta, incomingMessage);

		if (1 == totalSplitNum) {// 如果总片数是1，证明没有分片，则不需要进行聚合，直接返回true
			return true;
		} else {
			return isAllSplitsReceived(meta);
		}
	}

	/**
	 * A repeated index overwrites its piece, so resent duplicates alone never reach the required
	 * count.
	 */
	public void cacheSplit(MsgMeta meta, IncomingMessage incomingMessage) {
		long mainMsgId = meta.mainMsgID;
		int splitIndex = meta.splitIndex;
		if (pendingSplits.containsKey(mainMsgId)) {
			putSplit(incomingMessage, mainMsgId, splitIndex);
		} else {
			HashMap<Integer, IncomingMessage> map = new HashMap<>();
			map.put(splitIndex, incomingMessage);
			pendingSplits.put(mainMsgId, map);
		}
	}

	/**
	 * 是否收到了一条消息的所有的分片
	 */
	public boolean isAllSplitsReceived(MsgMeta meta) {
		int tatalSplitNum = meta.splitCount;
		long mainMsgId = meta.mainMsgID;
		// Must follow cacheSplit, because an id missing from the map makes get return null and
		// size throw.
		int receivedSplitNum = pendingSplits.get(mainMsgId).size();
		return (tatalSplitNum == receivedSplitNum);
	}

	public void removePendingSplits(long msgID) {
		if (pendingSplits.containsKey(msgID)) {
			pendingSplits.remove(msgID);
		}
	}

	/**
	 * Assumes an entry for msgID exists, which cacheSplit checks before calling here.
	 */
	public void putSplit(IncomingMessage incomingMessage, long msgID, int splitNum) {
		pendingSplits.get(msgID).put(splitNum, incomingMessage);
	}

	public void receiveText(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback cb, IncomingGroupMessage igm) {
		// 从Jucore获取到的 发消息人的id
		long senderUserId = incomingMessage.fromUser.userID;

		Logger.logInfo("ReceiverTextMsg dealTextMsg+++++++++++++++++++++++++++++ sender user id", senderUserId + "");

		MessageSenderInfo msi = new MessageSenderInfo();
		msi.resolveAuthority(senderUserId, context);

		MsgMeta meta = new MsgMeta(incomingMessage.msg.pUTF8_Meta);
		int msgType = incomingMessage.msg.msgSubType;

		// 1.secret chat
		if (30 == msgType) {
			// For sub-type 30, a sender missing from the friend table is added as a friend first.
			// An authority of -1 or 0 afterwards drops the message.
			msi.addFriendIfMissing(senderUserId, meta.kexinId, context);
			if (-1 == msi.authorityId || 0 == msi.authorityId) {// 非好友的消息不处理
				Logger.logInfo("ReceiverTextMsg", "initReceiveTextMsg authorityId = -1");
				return;
			}
		}
		Logger.logInfo("Trace Msg", "receive msg in initReceiveTextMsg  jucoreMsgId = " + incomingMessage.msg.msgId);

		// 2.circle chat or mix chat
		if (32 == msgType || 31 == msgType ||
				33 == msgType) {

			// Sets meta.targetId to the group id, which the chat group lookup below uses.
			msi.resolveGroupRole(meta.targetId = igm.toGroupID, context, msgType);

			if (32 == msgType || 31 == msgType) {
				if (-1 == msi.authorityId || 0 == msi.authorityId) {
					Logger.logInfo("ReceiverTextMsg", "mix or circle chat authrorityId = -1");
					return;
				}
			}

			// Meta without a version ends processing for sub-types 31, 32 and 33.
			if (null == meta.version) {
				Logger.logInfo("ReceiverTextMsg", "initReceiveTextMsg old circle");
				return;
			}
		}


		// Unlike the edit receiver, no stored original is needed, so pieces are cached for any
		// message that passed the checks above.
		if (!receiveSplit(meta, incomingMessage)) {
			return;
		}

		ChatGroup chatGroup = null;
		// Fires once per completed message, before the chat group is built and even when no group
		// results.
		BroadcastSender.sendBroadcast(BroadcastSender.ACTION_ONLINE_MSG, context);
		if (30 == msgType) {
			chatGroup = IncomingMsgHandler.buildChatGroup(context, senderUserId, 0, msi.authorityId, senderUserId);
		} else if (31 == msgType) {
			long ownerID = msi.effectiveUserId(senderUserId);
			chatGroup = IncomingMsgHandler.buildChatGroup(context, meta.targetId, 3, msi.authorityId, ownerID);

		} else if (32 == msgType) {
			chatGroup = IncomingMsgHandler.buildChatGroup(context, meta.targetId, 2, msi.authorityId, senderUserId);
			new ChatGroupMember().recordInvite(chatGroup, senderUserId, meta.kexinId);
		} else if (33 == msgType) {
			chatGroup = IncomingMsgHandler.buildChatGroup(context, meta.targetId, 1, msi.authorityId, senderUserId);
		}

		if (null == chatGroup) {
			return;
		}

		// A sender with no authority takes the group's, which matters for sub-type 33 since it
		// skips the authority check.
		if (-1 == msi.authorityId) {
			msi.authorityId = chatGroup.authorityId;
		}

		ChatGroupMessage cgm = new ChatGroupMessage();
		// false marks a new message, where the edit receiver passes true.
		cgm.compositeChatGroupMessage(meta, incomingMessage, chatGroup, senderUserId, false);
		int chatGroupType = chatGroup.groupType;

		// 单聊 RSA 解密失败时通知发送方
		if (0 == chatGroupType &&
				(-2 == cgm.aeskeyDecryptFlag)) {
			// For group type 0 with decrypt flag -2, the sender gets a failure notice and nothing
			// is saved.
			Logger.logInfo("ReceiverTextMsg", "rsa decrypt failed . msgId = " + cgm.jucoreMsgId);
			SendMsgUtil.sendSendFailedNotice(senderUserId, cgm.jucoreMsgId);
			return;
		}

		long insertID = ChatGroupMessageTableOperation.saveMessage(cgm, context, chatGroup.authorityId, chatGroupType);

		// data8 becomes 1 only when msgFlag is exactly 16, and 0 otherwise.
		long isStick = (16L == incomingMessage.msgFlag) ? 1L : 0L;
		ChatGroupMessageTableOperation.updateLongColumnById(context, insertID, isStick, "data8");
		updateReceiverStatus(insertID, msi.role, cgm.jucoreMsgId, incomingMessage.fromUser.userID, context);

		// Roles 0, 1 and -1 reach the callback only with decrypt flag 0. Role 2 is stored with
		// isReadedFlag -2 and no callback, and other roles get neither.
		if (0 == msi.role || 1 == msi.role || -1 == msi.role) {
			if (0 == cgm.aeskeyDecryptFlag) {
				cb.newMessage(cgm, chatGroup, null, incomingMessage);
			}
		} else if (2 == msi.role) {
			ChatGroupMessageTableOperation.updateLongColumnById(context, insertID, -2L, "isReadedFlag");
		}
		removePendingSplits(cgm.jucoreMsgId);

		// For message type 6, giftType 1 turns on the premium feature flag, queries purchased
		// products for the current user and calls updateReceivedPhotoColumn for the sender.
		// giftType 2 to 6 requests the balance instead.
		if (6 == cgm.messageType) {
			if (1 == cgm.giftType) {
				PremiumFeatures.setFeatureFlag(true, context,
						"NewPremiunExtFeatursPurchase");

				// 查询已购买的产品
				int paymentProvider = 3;
				long invitorId = 0;
				long subscriberId = UserSession.getInstance().getSettingsStoreOrInit(true).userId;
				Jucore.getInstance().getClientInstance().QueryFriendProductPurchased(invitorId, paymentProvider, 6754958L, subscriberId, app.premium.PremiumFeatures.premiumFeatureList);

				long friendId = senderUserId;
				ChatGroupMessageTableOperation.updateReceivedPhotoColumn(null, 1, "messageHigh", friendId, new PlanMapper()
						.getPlanType("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT"));
			} else if (2 <= cgm.giftType && cgm.giftType <= 6) {
				Jucore.getInstance().getBriveToInst().GetMyBalance(0, 0);
			}
		}
	}

	/**
	 * Sets receiverReceivedFlag from the role and the app state. In the foreground and not locked
	 * out, roles 0, 1 and -1 send a delivery ack and get 0; otherwise they get 1. Any other role
	 * gets 2 in both cases, so role 2 in the foreground sends no ack and stores 2.
	 */
	public void updateReceiverStatus(long msgID, int role, long jucoreMsgId, long impactUserId, Context context) {

		boolean isProcessInBackground = AppStateUtil.isProcessInBackground(context, "ReceiverTextMsg");
		boolean lockout = AppStateUtil.isFeatureEnabled();

		Logger.logInfo("ReceiveTextMsg", "background = " + isProcessInBackground
				+ " lockout=" + lockout
				+ " isCurrentFriend=" + role + " jucoreMsgId=" + jucoreMsgId);

		// 前台且未锁定时发送送达回执
		if ( !isProcessInBackground && !lockout ) {
			if(role == 0 || 1 == role || -1 == role){
				SendMsgUtil.sendDeliverAck(jucoreMsgId, impactUserId);
				ChatGroupMessageTableOperation.updateLongColumnById(context, msgID, 0L, "receiverReceivedFlag");
			}else {
				ChatGroupMessageTableOperation.updateLongColumnById(context, msgID, 2L, "receiverReceivedFlag");
			}
			return;
		}

		if(role == 0 || 1 == role || -1 == role){
			ChatGroupMessageTableOperation.updateLongColumnById(context, msgID, 1L, "receiverReceivedFlag");
		}else {
			ChatGroupMessageTableOperation.updateLongColumnById(context, msgID, 2L, "receiverReceivedFlag");
		}
	}

}
