/*
 * Applies an edited text message to a message row that is already stored locally. receiveText uses
 * MessageSenderInfo to work out the sender's authority and role, and drops messages that fail the
 * checks for their sub-type. It then finds the stored row by main message id and sender. Split
 * pieces collect in the static pendingSplits map until every piece of the message has arrived.
 * Only then is a ChatGroupMessage rebuilt, given the stored row's id, written through
 * updateMessageForReceiver and announced through the service callback.
 */
package app.chat.groupsend;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chatgroup.ChatGroupMember;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;

public class EditTextMessageReceiver {
    /**
     * Shared by every instance of this class. It maps a main message id to a map from split index
     * to that piece, and entries stay until removePendingSplits runs for their key.
     */
    public static Map<Long, HashMap<Integer, IncomingMessage>> pendingSplits = new HashMap<>();

    /**
     * The piece is cached first, so a message with splitCount 1 still leaves an entry. With
     * splitCount 3, pieces arriving in index order 0, 2, 1 return false, false, true.
     */
    public boolean receiveSplit(MsgMeta meta, IncomingMessage incomingMessage) {
        int totalSplitNum = meta.splitCount;
        cacheSplit(meta, incomingMessage);

        // 如果总片数是1，证明没有分片，则不需要进行聚合，直接返回true
        // 有分片的情况下，只有收齐所有分片才返回true
        if (1 == totalSplitNum) {
            return true;
        } else {
            return isAllSplitsReceived(meta);
        }
    }

    /**
     * A repeated split index replaces the earlier piece instead of adding one, so duplicates never
     * raise the received count.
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
        // size throw. Completion is judged by count alone, so any distinct indices count, whatever
        // their values.
        int receivedSplitNum = pendingSplits.get(mainMsgId).size();
        return (tatalSplitNum == receivedSplitNum);
    }

    /**
     * Drops the whole cached set for the key; a key that is not present is ignored.
     */
    public void removePendingSplits(long msgID) {
        if (pendingSplits.containsKey(msgID)) {
            pendingSplits.remove(msgID);
        }
    }

    /**
     * Assumes the map already holds msgID, which cacheSplit checks before calling here.
     */
    public void putSplit(IncomingMessage incomingMessage, long msgID, int splitNum) {
        pendingSplits.get(msgID).put(splitNum, incomingMessage);
    }

    public void receiveText(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback cb, IncomingGroupMessage igm) {
        // 从Jucore获取到的 发消息人的id
        long senderUserId = incomingMessage.fromUser.userID;

        Logger.logInfo("ReceiverEditTextMsg dealTextMsg+++++++++++++++++++++++++++++ sender user id",
                senderUserId + "");

        MessageSenderInfo msi = new MessageSenderInfo();
        // Sets role from the friend's authority level, and takes authorityId from the friend
        // record or, failing that, from the friend control table.
        msi.resolveAuthority(senderUserId, context);

        MsgMeta meta = new MsgMeta(incomingMessage.msg.pUTF8_Meta);
        int msgType = incomingMessage.msg.msgSubType;

        // 1.secret chat
        if (30 == msgType) {
            // May add an unknown sender as a friend, which sets authorityId. If authorityId is
            // still -1 or 0 afterwards, the edit is ignored.
            msi.addFriendIfMissing(senderUserId, meta.kexinId, context);
            if (-1 == msi.authorityId || 0 == msi.authorityId) {// 非好友的消息不处理
                Logger.logInfo("ReceiverEditTextMsg", "initReceiveTextMsg authorityId = -1");
                return;
            }
        }
        Logger.logInfo("ReceiverEditTextMsg", "receive msg in initReceiveTextMsg  jucoreMsgId = " + incomingMessage.msg.msgId);

        // 2.circle chat or mix chat
        if (32 == msgType || 31 == msgType || 33 == msgType) {

            // The assignment stores the group id in meta.targetId, which later selects the chat
            // group. resolveGroupRole only does work while both role and authorityId are still -1.
            msi.resolveGroupRole(meta.targetId = igm.toGroupID, context, msgType);

            if (32 == msgType || 31 == msgType) {
                if (-1 == msi.authorityId || 0 == msi.authorityId) {
                    Logger.logInfo("ReceiverEditTextMsg", "mix or circle chat authrorityId = -1");
                    return;
                }
            }

            // Applies to sub-types 31, 32 and 33 alike: meta without a version ends processing.
            if (null == meta.version) {
                Logger.logInfo("ReceiverEditTextMsg", "initReceiveTextMsg old circle");
                return;
            }
        }

        // An edit needs its original message, looked up by main message id and sender. If none is
        // stored, the edit is discarded before any piece is cached.
        ChatGroupMessage tempCgm = ChatGroupMessageTableOperation.getMessageByMsgIdAndKexinId(context, meta.mainMsgID, senderUserId);
        if (null == tempCgm) {
            Logger.logInfo("ReceiverEditTextMsg", "old cgm inexist! id = " + meta.mainMsgID);
            return;
        }

        // Returns while pieces are still missing. The call that completes the set carries on with
        // that piece's meta and message.
        if (!receiveSplit(meta, incomingMessage)) {
            return;
        }

        ChatGroup chatGroup = null;
        if (30 == msgType) {
            // Each sub-type uses its own group type code and owner. Sub-type 30 uses the sender as
            // group id, 31 takes the owner from effectiveUserId, and 32 also records the sender's
            // invite.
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

        // A sender with no authority of their own takes the group's.
        if (-1 == msi.authorityId) {
            msi.authorityId = chatGroup.authorityId;
        }
        ChatGroupMessage cgm = new ChatGroupMessage();
        // Passes true here, where TextMessageReceiver passes false for new messages.
        cgm.compositeChatGroupMessage(meta, incomingMessage, chatGroup, senderUserId, true);
        int chatGroupType = chatGroup.groupType;
        // 单聊 RSA 解密失败时通知发送方
        if (0 == chatGroupType &&
                (-2 == cgm.aeskeyDecryptFlag)){
            // For group type 0 with decrypt flag -2, the sender gets a failure notice and nothing
            // is updated.
            Logger.logInfo("ReceiverEditTextMsg", "rsa decrypt failed . msgId = " + cgm.jucoreMsgId);
            SendMsgUtil.sendSendFailedNotice(senderUserId, cgm.jucoreMsgId);
            return;
        }
        // cgm is freshly built and has no row id of its own, so it takes the id of the stored
        // original before the update.
        cgm.id = tempCgm.id;
        ChatGroupMessageTableOperation.updateMessageForReceiver(cgm, context, chatGroup.authorityId, chatGroupType);

        // Only roles 0, 1 and -1 with decrypt flag 0 trigger the command callback; role 2 is
        // updated without notification.
        if (0 == msi.role || 1 == msi.role || -1 == msi.role) {
            if (0 == cgm.aeskeyDecryptFlag) {
                cb.newCmdMessage();
            }
        }
        removePendingSplits(cgm.jucoreMsgId);
    }
}
