/*
 * Applies the local and remote effects of deleting, receiving and reading chat messages. Each
 * method checks the message's flags, updates the local database through
 * ChatGroupMessageTableOperation, and notifies the peer through SendMsgUtil. kexinId and the
 * group's groupId are parsed as longs, so they must be numeric.
 */
package app.chat.message;

import android.content.Context;

import app.chat.groupsend.SendMsgUtil;
import app.chat.util.DateTimeUtils;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.session.UserSession;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatGroupMessageHelper {

    /**
     * Deletes a message locally and notifies the other side. For one's own messages, the group is
     * loaded before the local delete, because sendSenderDelete needs its id and type. Messages
     * already deleted remotely skip that notice and only clear a saved file copy. An isSelf value
     * other than 0 or 1 does nothing.
     */
    public static void handleSentMessage(ChatGroupMessage message, Context context) {
        if (1 == message.isSelf) {
            //就是自己发出去的消息
            if (1 == message.isDeleteFromRemote) {
                deleteSavedFile(message);
            } else {
                List<Long> ids = new ArrayList<>();
                ids.add(message.jucoreMsgId);
                ChatGroup group = ChatGroupTable.getById(context, message.chatGroupId);
                SendMsgUtil.sendSenderDelete(Long.parseLong(group.groupId), ids, group.groupType);
            }
            ChatGroupMessageTableOperation.deleteMessageAndPhoto(message, context);
        } else if (0 == message.isSelf) {//自己收到的消息
            ChatGroupMessageTableOperation.deleteMessageAndPhoto(message, context);
            SendMsgUtil.sendDelete(Long.parseLong(message.kexinId), message.jucoreMsgId);//通知好友删除的是哪一条消息
            deleteSavedFile(message);
        }
    }

    public static void deleteSavedFile(ChatGroupMessage message) {
        // Saved copies are removed by fileObjectId, and only for file-type messages with lock
        // level 0 and requestSaveFlag 10.
        if (isFileMessageType(message) && 0 == message.lockLevel
                && 10 == message.requestSaveFlag) {
            ChatGroupMessageTableOperation.deleteByFileObjectId(message.fileObjectId);
        }
    }

    public static boolean isFileMessageType(ChatGroupMessage message) {
        return 5 == message.messageType
                || 60 == message.messageType
                || 2 == message.messageType
                || 61 == message.messageType
                || 18 == message.messageType;
    }

    public static void markReceived(ChatGroupMessage message, Context context) {
        // Flags 1 and 2 mean an acknowledgement is still owed. The flag is then set to 0, so a
        // second call sends nothing. Types 3 and 4 also get the file acknowledgement, although
        // isFileMessageType excludes them. The lock timer starts at the current Unix seconds.
        if (1 == message.receiverReceivedFlag || 2 == message.receiverReceivedFlag) {
            //发送deliverAck
            if (2 == message.messageType
                    || 5 == message.messageType
                    || 4 == message.messageType
                    || 60 == message.messageType
                    || 61 == message.messageType
                    || 3 == message.messageType
                    || 18 == message.messageType
                    ) {
                SendMsgUtil.sendFileDeliverAck(message.jucoreMsgId, Long.parseLong(message.kexinId));
            } else {
                SendMsgUtil.sendDeliverAck(message.jucoreMsgId, Long.parseLong(message.kexinId));
            }
            ChatGroupMessageTableOperation.updateLongColumnById(context, message.id, 0L,
                    "receiverReceivedFlag");

            String nowSeconds = DateTimeUtils.nowUnixSeconds();
            ChatGroupMessageTableOperation.setLockBeginTimeByMsgIdAndKexinId(context, message.jucoreMsgId, nowSeconds, message.kexinId);
        }
    }

    public static void markRead(ChatGroupMessage message, Context context) {
        // Only -2 is acted on. It becomes -1, so the read receipt goes out once, and type 102 gets
        // no receipt.
        if (null != message && -2 == message.isReadedFlag) {
            ChatGroupMessageTableOperation.updateReadedFlag(context, message.jucoreMsgId, -1, message);
            if (102 != message.messageType) {
                SendMsgUtil.sendReadFlag(message, Long.parseLong(message.kexinId));
            }
        }
    }

    public static void markMessageReadById(long msgId, Context context) {
        UserSession session = UserSession.getInstance();
        ChatGroupMessage message = ChatGroupMessageTableOperation.getMessageByMsgId(context, msgId, session.getCurrentUserId());
        if (message != null) {
            // Receipt is handled before read, so the delivery acknowledgement and lock start come
            // before the read receipt.
            ChatGroupMessageHelper.markReceived(message, context);
            ChatGroupMessageHelper.markRead(message, context);
        }
    }

}
