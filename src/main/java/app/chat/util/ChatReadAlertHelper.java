package app.chat.util;

import app.chat.groupsend.SendMsgUtil;
import app.util.Logger;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Tells the sender of a received message that it was read (read alert, type 40); the sender's
 * ReadAlertHandler shows it.
 */
public class ChatReadAlertHelper {

    public static void sendReadAlert(ChatGroupMessage message) {
        if (null == message || 1 == message.isSelf) {
            return;
        }
        long senderId;
        try {
            senderId = Long.parseLong(message.kexinId);
        } catch (NumberFormatException e) {
            Logger.logInfo("ChatReadAlertHelper", "no sender id: " + message.kexinId);
            return;
        }
        SendMsgUtil.sendReadAlert(message.jucoreMsgId, senderId);
    }
}
