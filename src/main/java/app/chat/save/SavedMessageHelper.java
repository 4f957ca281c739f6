/*
 * Deletes a chat message found by id, choosing the path from the joined row's isSelf value. Sent
 * messages first send a sender-delete to the group, then delete locally. Received messages delete
 * locally first, then send a delete. For file messages with lockLevel 0, every row sharing the
 * fileObjectId is also removed: received ones need requestSaveFlag 10, and sent ones need 0.
 */
package app.chat.save;

import android.content.Context;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.groupsend.SendMsgUtil;
import app.chat.message.ChatGroupMessageHelper;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class SavedMessageHelper {

    public static void removeMessage(long msgId, Context context) {
        ChatGroupChatGroupMessage joinedMsg = ChatGroupMessageTableOperation.getJoinedMessageByMsgId(msgId);
        // An unknown id does nothing.
        if (joinedMsg == null) {
            return;
        }
        if (1 == joinedMsg.cgm.isSelf) {
            removeSentMessage(msgId, joinedMsg, context);
        } else {
            removeReceivedMessage(msgId, joinedMsg, context);
        }
    }

    public static void removeReceivedMessage(long msgId, ChatGroupChatGroupMessage joinedMsg, Context context) {
        if (joinedMsg == null) {
            return;
        }
        ChatGroupMessage nativeMsg = joinedMsg.cgm;
        ChatGroupMessageTableOperation.deleteMessageAndPhoto(nativeMsg, context);
        // Long.parseLong throws NumberFormatException when kexinId is null or not numeric; by then
        // the local delete has already run.
        SendMsgUtil.sendDelete(Long.parseLong(nativeMsg.kexinId), nativeMsg.jucoreMsgId);
        if (!ChatGroupMessageHelper.isFileMessageType(nativeMsg)) {
            return;
        }
        if (nativeMsg.lockLevel == 0 && 10 == nativeMsg.requestSaveFlag) {
            ChatGroupMessageTableOperation.deleteByFileObjectId(nativeMsg.fileObjectId);
        }
    }

    public static void removeSentMessage(long msgId, ChatGroupChatGroupMessage joinedMsg, Context context) {
        if (joinedMsg == null) {
            return;
        }
        ChatGroupMessage nativeMsg = joinedMsg.cgm;
        ChatGroup group = joinedMsg.cg;
        List<Long> proxyList = new ArrayList<>();
        proxyList.add(msgId);
        String gid = group.groupId;
        // Without a group id the method returns before any remote or local deletion, so the
        // message stays.
        if (gid == null) {
            return;
        }
        // Here the remote request precedes the local delete, the reverse of the order used for
        // received messages.
        SendMsgUtil.sendSenderDelete(Long.parseLong(gid), proxyList, group.groupType);
        ChatGroupMessageTableOperation.deleteMessageAndPhoto(nativeMsg, context);

        if (ChatGroupMessageHelper.isFileMessageType(nativeMsg)
                && nativeMsg.lockLevel == 0 && nativeMsg.requestSaveFlag == 0) {
            ChatGroupMessageTableOperation.deleteByFileObjectId(nativeMsg.fileObjectId);
        }
    }

}
