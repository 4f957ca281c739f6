/*
 * Sends control messages with no content through the Jucore message instance. Each method
 * allocates a fresh message id and fills a DtMessage with a fixed type and subtype, with content
 * and meta null and zero length. It then sends the message to the target user with a last argument
 * of 1 or 16. The methods differ only in these three numbers, so a method's name is no guide to
 * what it sends: sendSubType41Message uses type 30 with subtype 41, and sendType29Message uses
 * type 29 with the same subtype 41.
 */
package app.circle.msg;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

/**
 * Sends empty control messages of a fixed type and subtype to a user.
 */
public class MessageSender {

    public static void sendSubType41Message(long targetUserId) {
        DtMessage message = new DtMessage();
        // A new id is allocated on every call, so repeated sends go out as separate messages.
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.enumMsgType = 30;
        message.msgSubType = 41;
        // Content and meta lengths are zero to match their null pointers.
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetUserId, message, 1);
    }

    public static void sendSubType66Message(long targetUserId) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.enumMsgType = 28;
        message.msgSubType = 66;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        // This method and sendType10Message pass 16 as the last argument; the other four pass 1.
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetUserId, message, 16);
    }

    public static void sendType29Message(long targetUserId) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        // Same subtype as sendSubType41Message; only the type differs.
        message.enumMsgType = 29;
        message.msgSubType = 41;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetUserId, message, 1);
    }

    public static void sendType20Message(long targetUserId) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        // Type 20 with subtype 46, sent with 1.
        message.enumMsgType = 20;
        message.msgSubType = 46;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetUserId, message, 1);
    }

    public static void sendType21Message(long targetUserId) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.enumMsgType = 21;
        message.msgSubType = 49;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetUserId, message, 1);
    }

    public static void sendType10Message(long targetUserId) {
        DtMessage message = new DtMessage();
        message.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        message.enumMsgType = 10;
        message.msgSubType = 65;
        message.msgContentLen = 0;
        message.pUTF8_Content = null;
        message.pUTF8_Meta = null;
        message.msgMetaLen = 0;
        // Type 10 with subtype 65, sent with 16 like sendSubType66Message.
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetUserId, message, 16);
    }
}
