/*
 * Builds chat protocol messages and sends them through the Jucore message instance: file, document
 * and voice transfer notices, delivery and read acknowledgements, cancel, delete, save-request and
 * agree commands, and typing indicators. Each sender fills a DtMessage with a type, a subtype and
 * a message id. It serialises a JSON array through toNulTerminatedString into the meta bytes, sets
 * the content length to zero and logs the result through logMetaData. It then hands the message to
 * SendMsgToUser, SendMsgToGroup or the routing helper sendByChatType, and the encode helpers
 * supply the shared meta shapes. The class holds no fields, and every method works from its
 * arguments, the session user id and the current time.
 */
package app.chat.groupsend;

import app.session.UserSession;
import app.download.UploadTask;
import app.chat.readalert.ReadAlertHandler;
import app.message.secure.SessionTagBuilder;
import app.chat.util.ChatReadAlertHelper;
import app.chat.util.DateTimeUtils;
import app.chat.util.GroupMessageDeleter;
import app.util.doc.PrivateDocUtils;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.private_doc.PrivateDocData;

public class SendMsgUtil {

    /**
     * Announces a forwarded voice file with a 15-slot meta array whose positions are marked in the
     * trailing comments. Slot 2 is 0 for chatType 0 and the chat id otherwise. The message id is
     * the task's jucoreMsgId rather than a freshly allocated one, so the wire id and slot 9 carry
     * the same value.
     */
    public static void sendVoiceForward(UploadTask task) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = task.messageType;
        dtMessage.msgSubType = 52;
        final JSONArray jsonMessage = new JSONArray();
        jsonMessage.put(0);	//0
        jsonMessage.put(task.fileId);	//1
        if (task.chatType == 0) {
            jsonMessage.put(0);
        } else {//2
            jsonMessage.put(task.chatId);//2
        }
        jsonMessage.put(getIphoneLockLevel(task));	//3
        jsonMessage.put(task.fileName);	//4
        jsonMessage.put(task.fileKey);//5
        jsonMessage.put(0);//6
        jsonMessage.put(task.hash); // 7
        // The tag string in slot 8 is chosen by chatType 0, 1, 3 or 2. For any other chatType
        // nothing is appended here, so every later field lands one index earlier and the array
        // ends with 14 elements.
        if (task.chatType == 0) {
            jsonMessage.put("4_0_6");
        } else if (task.chatType == 1) {
            jsonMessage.put("4_0_7");
        } else if (task.chatType == 3) {
            jsonMessage.put("4_0_4");	//8
        } else if (task.chatType == 2) {
            jsonMessage.put("4_0_5");	//8
        }
        jsonMessage.put(task.jucoreMsgId);	//9
        jsonMessage.put(SessionTagBuilder.buildTag());	//10
        jsonMessage.put(0);//11
        jsonMessage.put(0);//12
        jsonMessage.put("");//13
        jsonMessage.put(getYellowTime(task));//14

        dtMessage.msgId = task.jucoreMsgId;
        // msgMetaLen is taken from the bytes after the NUL has been appended, so it counts the
        // terminator. getBytes uses the platform default charset.
        final String strMessage = toNulTerminatedString(jsonMessage);
        dtMessage.pUTF8_Meta = strMessage.getBytes();
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageVoiceForward", dtMessage);
        sendByChatType(task.chatType, task.chatId, task.ownerId, dtMessage);
    }

    /**
     * Sends the closing notice of a voice transfer with meta [jucoreMsgId, fileKey, hash]. Unlike
     * the first and forward notices, it allocates a new message id, so the upload's id travels
     * only inside the meta.
     */
    public static void sendVoiceLastTransfer(UploadTask task) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = task.messageType;
        dtMessage.msgSubType = 82;
        final JSONArray jsonMessage = new JSONArray();
        jsonMessage.put(task.jucoreMsgId);//0
        jsonMessage.put(task.fileKey);//1
        jsonMessage.put(task.hash);//2
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        final String strMessage = toNulTerminatedString(jsonMessage);
        dtMessage.pUTF8_Meta = strMessage.getBytes();
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageVoiceLastTransfer", dtMessage);
        sendByChatType(task.chatType, task.chatId, task.ownerId, dtMessage);
        Logger.logInfo("sendMessageVoiceLastTransfer meta**************", jsonMessage.toString());
    }

    /**
     * Routes by chatType. For 0 it sends straight to targetId and then clears the
     * read-alert-received state for that user. For 1 it sends to the group when the session user
     * is owerId, and otherwise only to owerId. For 2 and 3 it goes to the group. Any other
     * chatType sends nothing and reports no error.
     */
    public static void sendByChatType(int chatType, long targetId, long owerId, DtMessage dtMessage) {
        // The user id is read from the session settings on every call, so the ownership test for
        // chatType 1 follows whoever is logged in at send time.
        long myId = UserSession.getInstance().getSettingsStore().userId;
        if (chatType == 0) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 769, true);
            ReadAlertHandler.clearReadAlertReceived(targetId);
        } else if (chatType == 1) {
            // only the group owner sends to the group; other members send to the owner
            if (myId == owerId) {
                Jucore.getInstance().getMessageInstance().SendMsgToGroup(targetId, 0, dtMessage, 769, true);
            } else {
                Jucore.getInstance().getMessageInstance().SendMsgToUser(owerId, dtMessage, 769, true);
            }
        } else if ((chatType == 3) || (chatType == 2)) {
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(targetId, 0, dtMessage, 769, true);
        }
    }

    /**
     * Sends a read alert for msgId to userId as meta [msgId] with type 40 and subtype 103. It uses
     * the three-argument send, without the trailing true that most other senders pass.
     */
    public static void sendReadAlert(long msgId, long userId) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 40;
        dtMessage.msgSubType = 103;

        final JSONArray jsonMessage = new JSONArray();
        jsonMessage.put(msgId);

        final String strMessage = toNulTerminatedString(jsonMessage);
        dtMessage.pUTF8_Meta = strMessage.getBytes();
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendReadAlert", dtMessage);

        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMessage, 769);
    }

    /**
     * Asks publicUserId to save a message. originalMsgType selects enumMsgType: 2→22, 5→23, 18→36,
     * 60→24, 61→33. Any other type matches no case and leaves enumMsgType as a new DtMessage holds
     * it. The meta comes from encodeCommand, so id 900, type 5 and version 3 give "[900,3,5]\0".
     */
    public static void sendRequestSave(long publicUserId, long originalMsgId, int originalMsgType, long messageVersion) {
        final DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        switch (originalMsgType) {
            case 2:
                dtMessage.enumMsgType = 22;
                break;
            case 5:
                dtMessage.enumMsgType = 23;
                break;
            case 18:
                dtMessage.enumMsgType = 36;
                break;
            case 60:
                dtMessage.enumMsgType = 24;
                break;
            case 61:
                dtMessage.enumMsgType = 33;
                break;
        }
        dtMessage.msgSubType = 11;
        dtMessage.pUTF8_Meta = encodeCommand(originalMsgId, originalMsgType, messageVersion);
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendRequestSaveCommand", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(publicUserId, dtMessage, 769, true);
        Logger.logInfo("sendRequestSaveCommand","msgId=" + originalMsgId + " msgType=" + originalMsgType);
    }


    /**
     * Serialises the array and appends one NUL character, so [5] becomes the four characters
     * "[5]\0". Every meta payload in this class passes through here, which is why each stored
     * msgMetaLen includes the terminator.
     */
    public static String toNulTerminatedString(JSONArray array) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(array.toString()).append("\0");
        return buffer.toString();
    }

    /**
     * Copies the task's lockLevel and lockTime (as text) into a throwaway ChatGroupMessage, so its
     * convertIphoneLockLevel logic yields slot 3 of the transfer metas. getYellowTime below does
     * the same with getSenderYellowTime for slot 14.
     */
    public static int getIphoneLockLevel(UploadTask task) {
        ChatGroupMessage chatMessage =new ChatGroupMessage();
        chatMessage.lockLevel =task.lockLevel;
        chatMessage.lockTime =task.lockTime +"";
        return chatMessage.convertIphoneLockLevel();
    }
    public static int getYellowTime(UploadTask task) {
        ChatGroupMessage chatMessage =new ChatGroupMessage();
        chatMessage.lockLevel =task.lockLevel;
        chatMessage.lockTime =task.lockTime +"";
        return chatMessage.getSenderYellowTime();
    }

    /**
     * Encodes one id as "[id]\0", so 42 becomes "[42]\0". Delivery acks, the file delivery ack and
     * the send-failed notice use this shape.
     */
    public static byte[] encodeId(long jucoreMsgId) {
        final JSONArray array = new JSONArray();
        array.put(jucoreMsgId);
        final String serializedStr = toNulTerminatedString(array);

        return serializedStr.getBytes();
    }

    /**
     * Encodes a count followed by a nested id list. The ids {7, 9} give "[2,[7,9]]\0", and an
     * empty array gives "[0,[]]\0".
     */
    public static byte[] encodeIdArray(long[] jucoreMsgIdArray) {
        final JSONArray array = new JSONArray();
        array.put(jucoreMsgIdArray.length);
        final JSONArray idsArray = new JSONArray();
        for (long jucoreMsgId: jucoreMsgIdArray) {
            idsArray.put(jucoreMsgId);
        }
        array.put(idsArray);
        final String serializedStr = toNulTerminatedString(array);

        return serializedStr.getBytes();
    }

    /**
     * Appends each id followed by the current Unix seconds, so two ids give four elements [id1, t,
     * id2, t]. The clock is read again for each id, so pairs built across a second boundary can
     * carry different times.
     */
    public static void appendIdsWithTimes(List<Long> jucoreMsgIds, JSONArray array) {
        for (Long jucoreMsgId: jucoreMsgIds) {
            array.put(jucoreMsgId);
            array.put(DateTimeUtils.nowUnixSeconds());
        }
    }

    /**
     * Produces [id, now in Unix seconds], the single-message form of the pairs that
     * appendIdsWithTimes builds for batches.
     */
    public static byte[] encodeIdWithTime(Long jucoreMsgId) {
        final JSONArray array = new JSONArray();
        array.put(jucoreMsgId);
        array.put(DateTimeUtils.nowUnixSeconds());
        final String serializedStr = toNulTerminatedString(array);

        return serializedStr.getBytes();
    }

    /**
     * Encodes the ids as a flat array in list order, with duplicates kept. An empty list yields
     * "[]\0".
     */
    public static byte[] encodeIdList(List<Long> jucoreMsgIdList) {
        final JSONArray array = new JSONArray();
        for (Long jucoreMsgId: jucoreMsgIdList) {
            array.put(jucoreMsgId);
        }
        final String serializedStr = toNulTerminatedString(array);

        return serializedStr.getBytes();
    }

    /**
     * Places the id first and the "3_6_0" tag second. encodeReadFlag below uses the reverse order,
     * tag first.
     */
    public static byte[] encodeIdWithVersionTag(Long jucoreMsgId) {
        final JSONArray array = new JSONArray();
        array.put(jucoreMsgId);
        array.put("3_6_0");
        final String serializedStr = toNulTerminatedString(array);

        return serializedStr.getBytes();
    }

    public static byte[] encodeReadFlag(ChatGroupMessage message) {
        final JSONArray array = new JSONArray();
        array.put("3_3_1");
        array.put(message.jucoreMsgId);
        final String serializedStr = toNulTerminatedString(array);
        return serializedStr.getBytes();
    }

    /**
     * Writes the fields in the order id, version, type, which differs from the parameter order.
     * sendRequestSave and sendAgree both depend on this layout.
     */
    public static byte[] encodeCommand(long originalMsgId, int originalMsgType, long messageVersion) {
        final JSONArray array = new JSONArray();
        array.put(originalMsgId);
        array.put(messageVersion);
        array.put(originalMsgType);

        final String serializedStr = toNulTerminatedString(array);
        return serializedStr.getBytes();
    }

    /**
     * Cancels the given ids with meta from encodeIdArray, type 16 and subtype 50. Routing goes
     * through sendByChatType, so a non-owner in a chatType 1 chat reaches only the owner.
     */
    public static void sendCancel(long[] jucoreMsgIds, int chatType, long targetId, long groupOwnerId) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 16;
        dtMessage.msgSubType = 50;
        dtMessage.pUTF8_Meta = encodeIdArray(jucoreMsgIds);
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("jucoreSendCancelCommand", dtMessage);
        sendByChatType(chatType, targetId, groupOwnerId, dtMessage);
    }

    /**
     * Deletes one message at targetId with meta [id, now seconds]. This type 12, subtype 8 shape
     * matches each batch in sendDeleteBatches, which carries several id/time pairs instead of one.
     */
    public static void sendDelete(Long targetId, Long jucoreMsgId) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 8;
        dtMessage.pUTF8_Meta = encodeIdWithTime(jucoreMsgId);	//meta
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("jucoreSendDeleteMsg", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 768, true);
    }

    /**
     * Tells targetId that its message jucoreMsgId failed to send, using meta [id] with type 12 and
     * subtype 10.
     */
    public static void sendSendFailedNotice(Long targetId, Long jucoreMsgId) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 10;
        dtMessage.pUTF8_Meta = encodeId(jucoreMsgId);	//meta
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("jucoreSendNotifySenderSendFailed", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 768, true);
    }

    /**
     * Deletes the local copy through GroupMessageDeleter before the remote delete is built and
     * sent.
     */
    public static void sendRemoteDelete(Long targetId, Long jucoreMsgId, int chatType) {
        GroupMessageDeleter.deleteSynchronizedMessage(jucoreMsgId, true);
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 6;
        dtMessage.pUTF8_Meta = encodeIdWithVersionTag(jucoreMsgId);	//meta
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("jucoreSendRemoteDeleteMsg", dtMessage);
        // chatType 0 or 9 goes to the user. Every other value goes to the group, including 1,
        // whereas sendByChatType sends a non-owner's chatType 1 message to the owner instead.
        if (chatType == 0 || (9 == chatType)) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 768, true);
        } else {
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(targetId, 0, dtMessage, 768, true);
        }
    }

    /**
     * Works like sendRemoteDelete for many ids. Each id is deleted locally in list order, then one
     * subtype 9 message carries the whole list, routed the same way as sendRemoteDelete.
     */
    public static void sendSenderDelete(long targetId, List<Long> delIds, int chatType) {

        for (Long jucoreMsgId : delIds) {
            GroupMessageDeleter.deleteSynchronizedMessage(jucoreMsgId, true);
        }
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 9;
        dtMessage.pUTF8_Meta = encodeIdList(delIds);	//meta
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("jucoreSenderSendDeleteMsg", dtMessage);
        if (chatType == 0 || (9 == chatType)) {
            Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 768, true);
        } else {
            Jucore.getInstance().getMessageInstance().SendMsgToGroup(targetId, 0, dtMessage, 768, true);
        }
    }

    /**
     * Parses the meta back into JSON only to log it. Payloads that are null or one byte or shorter
     * are skipped. Parse failures are printed and logged as errors and do not propagate, so
     * logging cannot interrupt a send.
     */
    public static void logMetaData(String methonName, DtMessage dtMessage) {
        if (dtMessage.pUTF8_Meta != null && dtMessage.pUTF8_Meta.length > 1) {
            try {
                final JSONArray jsonArray = new JSONArray(new String(dtMessage.pUTF8_Meta));
                Logger.logInfo("send msg util", methonName + " meta data: " + jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.logError("send msg util", methonName + " print meta data failed!");
            }
        }
    }

    /**
     * Keys are user ids as decimal strings, and values are the ids to delete for that user. Each
     * batch goes out as a separate type 12, subtype 8 message to that user. Long.parseLong throws
     * NumberFormatException on a non-numeric key, which ends the loop after earlier batches have
     * already been sent.
     */
    public static void sendDeleteBatches(HashMap<String, ArrayList<Long>> userDeleteMap) {
        Iterator<Map.Entry<String, ArrayList<Long>>> iterator = userDeleteMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ArrayList<Long>> next = iterator.next();
            final String strUserId = next.getKey();
            ArrayList<Long> ouidList = next.getValue();
            // ids are sent in batches of 50 per message
            int batchCount;
            // The batch count is the ceiling of size/50. For example, 120 ids give 120/50+1 = 3
            // batches, 100 ids give exactly 2, and an empty list gives 0, so nothing is sent to
            // that user.
            if (ouidList.size() % 50 == 0) {
                batchCount = (ouidList.size() / 50);
            } else {
                batchCount = (ouidList.size() / 50 + 1);
            }

            for (int i = 0; i < batchCount; i++) {
                final JSONArray array = new JSONArray();
                // The last batch runs from i*50 to the end of the list, so for 120 ids the slices
                // are 0–50, 50–100 and 100–120. Each slice's array holds twice as many elements as
                // ids because a time follows every id.
                if (i == batchCount - 1) {
                    appendIdsWithTimes(ouidList.subList(i * 50, ouidList.size()), array);
                } else {
                    appendIdsWithTimes(ouidList.subList(i * 50, (i + 1) * 50), array);
                }

                DtMessage dtMessage = new DtMessage();
                dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
                dtMessage.enumMsgType = 12;
                dtMessage.msgSubType = 8;

                final String serializedStr = toNulTerminatedString(array);
                dtMessage.pUTF8_Meta = serializedStr.getBytes();
                dtMessage.msgContentLen = 0;
                dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
                logMetaData("jucoreSendDeleteMsg", dtMessage);
                Jucore.getInstance().getMessageInstance().SendMsgToUser(Long.parseLong(strUserId), dtMessage, 768, true);
            }
        }
    }

    /**
     * Sends agreement back to userId. It mirrors sendRequestSave but with its own type mapping
     * (2→25, 5→26, 18→35, 60→27, 61→32) and subtype 12. extra fills the version slot of
     * encodeCommand, and unmatched types leave enumMsgType unset by this code.
     */
    public static void sendAgree(long userId, long msgId, int msgType, long extra) {
        final DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        switch (msgType) {
            case 2:
                dtMessage.enumMsgType = 25;
                break;
            case 5:
                dtMessage.enumMsgType = 26;
                break;
            case 18:
                dtMessage.enumMsgType = 35;
                break;
            case 60:
                dtMessage.enumMsgType = 27;
                break;
            case 61:
                dtMessage.enumMsgType = 32;
                break;
        }
        dtMessage.msgSubType = 12;
        dtMessage.pUTF8_Meta = encodeCommand(msgId, msgType, extra);
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendAgreeCommand", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(userId, dtMessage, 769, true);
    }

    /**
     * Confirms delivery of jucoreMsgId to targetId with meta [id], type 12 and subtype 1, then
     * logs the id.
     */
    public static void sendDeliverAck(long jucoreMsgId, long targetId) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 1;
        dtMessage.pUTF8_Meta = encodeId(jucoreMsgId);	//meta
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageDeliverAckConfirm", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 768, true);
        Logger.logInfo("sendMessageDeliverAckConfirm","jucoreMsgId = " + jucoreMsgId);
    }

    /**
     * Uses the same 15-slot layout as sendFileTransfer with these differences: slot 7 holds the
     * docId of the private doc instead of the hash, slot 13 holds its Base64-encoded name, and
     * slots 11 and 12 are 1 instead of 0. The send is first reported to MessageStats.
     */
    public static void sendDocumentTransfer(UploadTask task) {
        MessageStats.reportSentMessage(task.messageType);
        Logger.logInfo("SendMsgUtil", "sendMessageDocumentFileTransfer, type= " + task.chatType + " userId = " + task.chatId + " chatGroupOwnerId = " + task.ownerId + " msgId = " + task.jucoreMsgId + " messageType=" + task.messageType);
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = task.messageType;
        dtMessage.msgSubType = 52;
        final JSONArray jsonMessage = new JSONArray();
        jsonMessage.put(0); //0
        jsonMessage.put(task.fileId); //1
        if (task.chatType == 0) {
            jsonMessage.put(0);
        } else {
            jsonMessage.put(task.chatId); //2
        }
        jsonMessage.put(getIphoneLockLevel(task)); //3
        jsonMessage.put(task.fileName);//4
        jsonMessage.put(task.fileKey);//5
        jsonMessage.put(task.docSize); //6
        // The private doc is loaded from task.filePath on every call, and its docId and name feed
        // slots 7 and 13.
        PrivateDocData docDatas = PrivateDocUtils.loadPrivateDoc(new File(task.filePath));
        jsonMessage.put(docDatas.docId); //7
        if (task.chatType == 0) {
            jsonMessage.put("4_0_6");
        } else if (task.chatType == 1) {
            jsonMessage.put("4_0_7");
        } else if (task.chatType == 3) {
            jsonMessage.put("4_0_4"); //8
        } else if (task.chatType == 2) {
            jsonMessage.put("4_0_5");	//8
        }
        jsonMessage.put(task.jucoreMsgId); //9
        jsonMessage.put(SessionTagBuilder.buildTag());//10
        jsonMessage.put(1);//11
        jsonMessage.put(1);//12
        String docName = PrivateDocUtils.encodeBase64Text(docDatas.name);
        jsonMessage.put(docName);//13
        jsonMessage.put(getYellowTime(task));//14
        dtMessage.msgId = task.jucoreMsgId;
        final String strMessage = toNulTerminatedString(jsonMessage);
        dtMessage.pUTF8_Meta = strMessage.getBytes();
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageDocumentFileTransfer", dtMessage);
        sendByChatType(task.chatType, task.chatId, task.ownerId, dtMessage);
        Logger.logInfo("sendMessageDocumentFileTransfer meta**************", jsonMessage.toString());
    }

    /**
     * Acknowledges a file delivery with meta [id]. It uses type 16, the same type as the cancel
     * command, but subtype 51.
     */
    public static void sendFileDeliverAck(long jucoreMsgId, long targetId) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 16;
        dtMessage.msgSubType = 51;
        dtMessage.pUTF8_Meta = encodeId(jucoreMsgId);	//meta
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageFileDeliverAckConfirm", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 768, true);
        Logger.logInfo("sendMessageFileDeliverAckConfirm","jucoreMsgId = " + jucoreMsgId);
    }

    /**
     * Announces a file upload. Slot 6 is docSize and slot 7 is the hash. Slot 13 falls back to an
     * empty string when sourcePath is null, so it never holds a JSON null.
     */
    public static void sendFileTransfer(UploadTask task) {
        MessageStats.reportSentMessage(task.messageType);
        Logger.logInfo("SendMsgUtil", "sendMessageFileTransfer, type= " + task.chatType + " userId = " + task.chatId + " chatGroupOwnerId = " + task.ownerId + " msgId = " + task.jucoreMsgId + " messageType=" + task.messageType);
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = task.messageType;
        dtMessage.msgSubType = 52;
        final JSONArray jsonMessage = new JSONArray();
        jsonMessage.put(0); //0
        jsonMessage.put(task.fileId); //1
        if (task.chatType == 0) {
            jsonMessage.put(0);
        } else {
            jsonMessage.put(task.chatId); //2
        }
        jsonMessage.put(getIphoneLockLevel(task)); //3
        jsonMessage.put(task.fileName);//4
        jsonMessage.put(task.fileKey);//5
        jsonMessage.put(task.docSize); //6
        jsonMessage.put(task.hash); //7
        if (task.chatType == 0) {
            jsonMessage.put("4_0_6");
        } else if (task.chatType == 1) {
            jsonMessage.put("4_0_7");
        } else if (task.chatType == 3) {
            jsonMessage.put("4_0_4"); //8
        } else if (task.chatType == 2) {
            jsonMessage.put("4_0_5");	//8
        }
        jsonMessage.put(task.jucoreMsgId); //9
        jsonMessage.put(SessionTagBuilder.buildTag());//10
        jsonMessage.put(0);//11
        jsonMessage.put(0);//12
        jsonMessage.put(null == task.sourcePath ? "" : task.sourcePath);//13 a location's position (addSubPathTask), read back as fileName
        jsonMessage.put(getYellowTime(task));//14
        dtMessage.msgId = task.jucoreMsgId;
        final String strMessage = toNulTerminatedString(jsonMessage);
        dtMessage.pUTF8_Meta = strMessage.getBytes();
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageFileTransfer", dtMessage);
        sendByChatType(task.chatType, task.chatId, task.ownerId, dtMessage);
        Logger.logInfo("sendMessageFileTransfer meta**************", jsonMessage.toString());
    }

    /**
     * Runs ChatReadAlertHelper.sendReadAlert for the message first. It then sends senderUserId a
     * type 12, subtype 2 read flag whose meta from encodeReadFlag puts the tag before the id.
     */
    public static void sendReadFlag(ChatGroupMessage message, long senderUserId) {
        ChatReadAlertHelper.sendReadAlert(message);
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.msgContentLen = 0;
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 2;
        final byte[] encodedMsgs = encodeReadFlag(message);
        dtMessage.pUTF8_Meta = encodedMsgs; //meta
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageReadFlag", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(senderUserId, dtMessage, 768, true);
        Logger.logInfo("sendMessage ReadFlag", "jucoreMsgID = " + message.jucoreMsgId + " usrID=" + senderUserId);
    }

    /**
     * Sends a typing indicator whose only meta element is the "3_2_0" tag. It uses the
     * three-argument send with 512, where the other user sends pass 768 or 769 and true.
     */
    public static void sendTypeIndicator(long targetId) {
        DtMessage dtMessage = new DtMessage();
        dtMessage.msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        dtMessage.enumMsgType = 12;
        dtMessage.msgSubType = 0;
        final JSONArray jsonMessage = new JSONArray();
        jsonMessage.put("3_2_0");//0
        final String strMessage = toNulTerminatedString(jsonMessage);
        dtMessage.pUTF8_Meta = strMessage.getBytes();
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageTypeIndicator", dtMessage);
        Jucore.getInstance().getMessageInstance().SendMsgToUser(targetId, dtMessage, 512);
    }

    /**
     * Sends the first notice of a voice transfer and, like the file and document transfers,
     * reports it to MessageStats. Slot 5 holds the fixed 614400 where the forward notice puts the
     * file key, slots 6 and 7 are 0, and slot 13 is empty.
     */
    public static void sendVoiceFirstTransfer(UploadTask task) {
        MessageStats.reportSentMessage(task.messageType);
        DtMessage dtMessage = new DtMessage();
        dtMessage.enumMsgType = task.messageType;
        dtMessage.msgSubType = 52;
        final JSONArray jsonMessage = new JSONArray();
        jsonMessage.put(0); //0
        jsonMessage.put(task.fileId); //1
        if (task.chatType == 0) {
            jsonMessage.put(0);
        } else {
            jsonMessage.put(task.chatId); //2
        }
        jsonMessage.put(getIphoneLockLevel(task)); //3
        jsonMessage.put(task.fileName);//4
        jsonMessage.put(614400);//5
        jsonMessage.put(0);//6
        jsonMessage.put(0);//7
        if (task.chatType == 0) {
            jsonMessage.put("4_0_6");
        } else if (task.chatType == 1) {
            jsonMessage.put("4_0_7");
        } else if (task.chatType == 3) {
            jsonMessage.put("4_0_4"); //8
        } else if (task.chatType == 2) {
            jsonMessage.put("4_0_5");	//8
        }
        jsonMessage.put(task.jucoreMsgId); //9
        jsonMessage.put(SessionTagBuilder.buildTag());//10
        jsonMessage.put(0);//11
        jsonMessage.put(0);//12
        jsonMessage.put("");//13
        jsonMessage.put(getYellowTime(task));//14
        // The message id is the same task's jucoreMsgId that sendVoiceLastTransfer later places in
        // its slot 0.
        dtMessage.msgId = task.jucoreMsgId;
        final String strMessage = toNulTerminatedString(jsonMessage);
        dtMessage.pUTF8_Meta = strMessage.getBytes();
        dtMessage.msgContentLen = 0;
        dtMessage.msgMetaLen = dtMessage.pUTF8_Meta.length;
        logMetaData("sendMessageVoiceFirstTransfer", dtMessage);
        sendByChatType(task.chatType, task.chatId, task.ownerId, dtMessage);
        Logger.logInfo("sendMessageVoiceFirstTransfer meta**************", jsonMessage.toString());
    }

}
