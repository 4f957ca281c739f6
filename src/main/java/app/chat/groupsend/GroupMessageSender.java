/*
 * Sends a chat message to one user or a group by cutting its text into byte chunks, encrypting
 * each chunk and passing it with a JSON metadata header to the Jucore messaging layer. Each send
 * method first calls splitIntoChunks, which fills the instance fields that the meta builders and
 * chunk senders then read. When a message needs more than one chunk, each chunk travels under a
 * freshly allocated wire id and is recorded in the static pendingMessages map under the message's
 * own id. removePendingMessage removes those entries one wire id at a time.
 */
package app.chat.groupsend;

import app.chat.util.EmojiUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import app.crypto.CryptoManager;
import app.chat.readalert.ReadAlertHandler;
import app.chat.secretary.SecretaryAlarms;
import app.message.secure.SessionTagBuilder;
import app.session.UserSession;
import app.update.UsageStats;
import app.util.Logger;
import user.profile.UserProfile;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class GroupMessageSender {

    /**
     * Maximum bytes per chunk. splitIntoChunks divides by it, so it must not be zero, and being
     * static it applies to every instance.
     */
    public static int chunkSize = 110;

    /**
     * The outer key is a message's own id (jucoreMsgId, as the chunk senders call
     * addPendingMessage). The inner map goes from each chunk's allocated wire id to the DtMessage
     * sent under it, and it is shared by all instances.
     */
    public static ConcurrentHashMap<Long, ConcurrentHashMap<Long, DtMessage>> pendingMessages = new ConcurrentHashMap<Long, ConcurrentHashMap<Long, DtMessage>>();

    /**
     * Per-message state written by splitIntoChunks and read by the meta builders and chunk
     * senders; each new split overwrites it, so one instance holds one message's chunks at a time.
     */
    public String content;
    public byte[] contentBytes;
    public int chunkCount;
    public ArrayList<byte[]> chunks;

    /**
     * Returns the outer key when the removed id was its last outstanding chunk (dropping the outer
     * entry too), 0 while other chunks remain, and the argument unchanged when no inner map holds
     * it, as for a one-chunk message that was never registered. Example: message 500 with wire ids
     * 7 and 8: removing 7 returns 0, then removing 8 returns 500.
     */
    public static long removePendingMessage(long msgId) {

        Iterator chatIterator = pendingMessages.entrySet().iterator();

        while (chatIterator.hasNext()) {

            Map.Entry pendingMessageListEntry = (Map.Entry) chatIterator.next();

            Long sessionId = (Long) pendingMessageListEntry.getKey();
            ConcurrentHashMap<Long, DtMessage> pendingMessageList = (ConcurrentHashMap<Long, DtMessage>) pendingMessageListEntry
                    .getValue();

            if (pendingMessageList.containsKey(msgId)) {
                pendingMessageList.remove(msgId);
                if (pendingMessageList.size() == 0) {
                    pendingMessages.remove(sessionId);
                    msgId = sessionId;
                } else {
                    msgId = 0;
                }
                return msgId;
            }
        }
        return msgId;
    }

    /**
     * msgId is the outer key and sessionId the chunk's wire id; the first chunk of a message
     * creates its inner map.
     */
    public final void addPendingMessage(long msgId, long sessionId, DtMessage dtMsg) {
        if (pendingMessages.containsKey(msgId)) {
            pendingMessages.get(msgId).put(sessionId, dtMsg);
        } else {
            ConcurrentHashMap<Long, DtMessage> pendingMessageList = new ConcurrentHashMap<Long, DtMessage>();
            pendingMessageList.put(sessionId, dtMsg);
            pendingMessages.put(msgId, pendingMessageList);
        }
    }

    /**
     * Convert JSONArray object to a null-terminated JSON string
     *
     * @param jsonArray JSONArray object
     * @return JSON string followed by a '\0' character
     */
    public final String toJsonString(JSONArray jsonArray) {
        StringBuffer sbr = new StringBuffer();
        sbr.append(jsonArray.toString());
        String head = "\0";
        sbr.append(head);
        return sbr.toString();
    }

    /**
     * Message types 0, 6 and 17 get a three-value prefix: a tag string, the sender's public id,
     * then 0 for a friend or kexinId when friendOrGroup is 1. Other types begin with the lock
     * level, so every later field sits three places earlier. chunks must already be filled by
     * splitIntoChunks, because its size is written as the part count.
     */
    public final byte[] buildMeta(ChatGroupMessage chatMessage, int friendOrGroup, int subIndex) {
        Logger.logInfo("send message++++++++++++++++", "start");
        UserSession session = UserSession.getInstance();
        UserProfile userProfileInfo = session.getSettingsStore();

        JSONArray messageMeta = new JSONArray();
        if (0 == chatMessage.messageType || 6 == chatMessage.messageType
                || 17 == chatMessage.messageType) {
            if (0 == friendOrGroup) {
                messageMeta.put("3_0_2");
                messageMeta.put(userProfileInfo.publicUserId);
                messageMeta.put(0);
            } else if (1 == friendOrGroup) {
                messageMeta.put("3_0_3");
                messageMeta.put(userProfileInfo.publicUserId);
                messageMeta.put(chatMessage.kexinId);
            }
        }
        messageMeta.put(chatMessage.convertIphoneLockLevel());// lock level
        messageMeta.put(chunks.size());

        messageMeta.put(subIndex);
        messageMeta.put(chatMessage.jucoreMsgId);

        messageMeta.put(SessionTagBuilder.buildTag());

        if (17 == chatMessage.messageType) {
            messageMeta.put(chatMessage.subPath);
        } else {
            messageMeta.put("");
        }

        //gift type
        if (6 == chatMessage.messageType) {
            messageMeta.put(chatMessage.giftType);
        } else {
            messageMeta.put(0);
        }

        // For send message yellow time
        messageMeta.put(chatMessage.getSenderYellowTime());

        Logger.logInfo("send message++++++++++++++++", messageMeta.toString());
        // getBytes uses the platform default charset, and the trailing '\0' added by toJsonString
        // is counted in msgMetaLen.
        return toJsonString(messageMeta).getBytes();
    }

    /**
     * Group counterpart of buildMeta with the same field order. Only types 0 and 17 get the
     * prefix, and its tag depends on groupType 1, 3 or 2; any other groupType gives no prefix. The
     * gift slot is always 0.
     */
    public final byte[] buildGroupMeta(ChatGroupMessage chatMessage, long groupId, int groupType, int subIndex) {

        UserSession session = UserSession.getInstance();
        UserProfile userProfileInfo = session.getSettingsStore();
        JSONArray messageMeta = new JSONArray();
        if (0 == chatMessage.messageType || 17 == chatMessage.messageType) {
            if (1 == groupType) {
                messageMeta.put("3_0_3");
                messageMeta.put(userProfileInfo.publicUserId);
                messageMeta.put(groupId);
            } else if (3 == groupType) {
                messageMeta.put("3_0_0");
                messageMeta.put(userProfileInfo.publicUserId);
                messageMeta.put(groupId);
            } else if (2 == groupType) {
                messageMeta.put("3_0_1");
                messageMeta.put(userProfileInfo.publicUserId);
                messageMeta.put(groupId);
            }
        }
        messageMeta.put(chatMessage.convertIphoneLockLevel());
        messageMeta.put(chunks.size());

        messageMeta.put(subIndex);
        messageMeta.put(chatMessage.jucoreMsgId);

        messageMeta.put(SessionTagBuilder.buildTag());

        if (17 == chatMessage.messageType) {
            messageMeta.put(chatMessage.subPath);
        } else {
            messageMeta.put("");
        }

        //gift type
        messageMeta.put(0);

        // For group message yellow time
        messageMeta.put(chatMessage.getSenderYellowTime());

        Logger.logInfo("send group message++++++++++++++++", messageMeta.toString());
        return toJsonString(messageMeta).getBytes();
    }

    /**
     * Split the messages larger than {@link #chunkSize} bytes into smaller chunks
     */
    public void splitIntoChunks(ChatGroupMessage chatGroupMessage) {
        content = chatGroupMessage.message;

        // Emoji codes are replaced whenever faceIndex is not the empty string, including when it
        // is null.
        if (!"".equals(chatGroupMessage.faceIndex)) {
            content = EmojiUtils.replaceCodesWithEmojis(content);
        }

        contentBytes = content.getBytes();

        int totalBytes = contentBytes.length;
        final int maxOffset = totalBytes;

        // This is one more than the number of full chunks. For example, 250 bytes gives 250/110+1
        // = 3 chunks of 110, 110 and 30 bytes. 100 bytes gives 1, and an empty message gives 1
        // with a single empty chunk.
        chunkCount = (maxOffset) / chunkSize + 1;

        chunks = new ArrayList<byte[]>();

        if (1 != chunkCount) {
            for (int i = 0; i < chunkCount; i++) {
                int offset = i * chunkSize;
                // The last index takes the leftover bytes. With an exact multiple such as 220
                // bytes, chunkCount is 3 but the leftover is 0 and is skipped, so chunks holds 2
                // arrays. 110 bytes likewise gives chunkCount 2 with one array, and the send
                // methods, which test chunkCount, take the multi-part path.
                if (i > 0 && chunkCount == (i + 1)) {
                    int remainingDataSize = totalBytes - i * chunkSize;
                    if (remainingDataSize == 0) {
                        continue;
                    }
                    byte[] chunk = new byte[remainingDataSize];
                    System.arraycopy(contentBytes, offset, chunk, 0, remainingDataSize);
                    chunks.add(chunk);
                } else {
                    byte[] chunk = new byte[chunkSize];
                    System.arraycopy(contentBytes, offset, chunk, 0, chunkSize);
                    chunks.add(chunk);
                }

            } //for

        } else {
            byte[] chunk = new byte[totalBytes];
            System.arraycopy(contentBytes, 0, chunk, 0, totalBytes);
            chunks.add(chunk);
        }
    }

    /**
     * friendOrGroup 0 sends to the friend and 1 sends through ownerId. Any other value leaves the
     * content null, so the chunk is logged and dropped: it is neither sent nor registered, and the
     * caller's loop goes on to the next chunk.
     */
    public void sendChunkToUser(ChatGroupMessage chatGroupMessage, long friendId, long ownerId, int friendOrGroup, byte[] chunk, int subIndex, boolean encryptedFlag) {

        Logger.logInfo("SendMsgUtil", "jucoreSendMsgToUser, type = " + friendOrGroup + " userId = " + friendId + " msgId = " + chatGroupMessage.jucoreMsgId +
                " messageType=" + chatGroupMessage.messageType);
        long sessionId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        DtMessage dtMsg = new DtMessage();
        CryptoManager cryptoManager = new CryptoManager();

        // 101 marks the encrypted variant, which is paired with flag 768 when sending to a friend.
        if (encryptedFlag == true) {
            dtMsg.enumMsgType = 101;
        } else {
            dtMsg.enumMsgType = 1;
        }

        if (friendOrGroup == 0) {
            dtMsg.pUTF8_Content = cryptoManager.rsaEncryptWithFriendKey(friendId, chunk);
            dtMsg.msgSubType = 30;
        } else if (1 == friendOrGroup) {
            long group_id = ownerId;
            // AES is tried with ownerId as the second id first; if that yields null, it is retried
            // with friendId in that slot.
            dtMsg.pUTF8_Content = cryptoManager.aesEncryptById(chunk, friendId, group_id, friendOrGroup);
            if (null == dtMsg.pUTF8_Content) {
                dtMsg.pUTF8_Content = cryptoManager.aesEncryptById(chunk, friendId, friendId, friendOrGroup);
            }
            dtMsg.msgSubType = 33;
        }

        dtMsg.pUTF8_Meta = buildMeta(chatGroupMessage, friendOrGroup, subIndex);

        if (dtMsg.pUTF8_Content == null) {
            String info = "friendId = " + friendId + " ownerId = " + ownerId + " groupType = " + friendOrGroup + "jucoreSendMsg dtMsg.pUTF8_Content is Null";
            Logger.logInfo("SenderTextMsg", info);
            return;
        }

        dtMsg.msgContentLen = dtMsg.pUTF8_Content.length;
        dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;

        // A single-part message travels under its own id. Parts of a longer message travel under
        // their allocated wire ids and are recorded so that removePendingMessage can map them back
        // to jucoreMsgId.
        if (1 == chunkCount) {
            dtMsg.msgId = chatGroupMessage.jucoreMsgId;
        } else {
            dtMsg.msgId = sessionId;
            addPendingMessage(chatGroupMessage.jucoreMsgId, sessionId, dtMsg);
        }

        SendMsgUtil.logMetaData("jucoreSendMsg", dtMsg);

        if (0 == friendOrGroup) {
            if (encryptedFlag == true) {
                Jucore.getInstance().getMessageInstance().SendMsgToUser(friendId, dtMsg, 768);
            } else {
                Jucore.getInstance().getMessageInstance().SendMsgToUser(friendId, dtMsg, 769);
            }
            ReadAlertHandler.clearReadAlertReceived(friendId); // reset read alert received
        } else {
            // Group-type sends on this path go to ownerId with flag 769, whatever encryptedFlag
            // is.
            Jucore.getInstance().getMessageInstance().SendMsgToUser(ownerId, dtMsg, 769);
        }

        SecretaryAlarms.checkMessageCount();
    }

    /**
     * The subtype follows groupType: 3 gives 31, 2 gives 32 and 1 gives 33, while other values
     * keep DtMessage's default. AES is tried with ownerId first, then with groupId in its place.
     * Unlike sendChunkToUser, the meta is built only after encryption succeeds.
     */
    public void sendChunkToGroup(ChatGroupMessage chatMessage, long groupId, long ownerId, int groupType, byte[] chunk, int subIndex) {

        long sessionId = Jucore.getInstance().getMessageInstance().AllocMessageID();
        CryptoManager cryptoManager = new CryptoManager();
        DtMessage dtMsg = new DtMessage();
        dtMsg.enumMsgType = 1;

        if (3 == groupType) {
            dtMsg.msgSubType = 31;
        } else if (2 == groupType) {
            dtMsg.msgSubType = 32;
        } else if (1 == groupType) {
            dtMsg.msgSubType = 33;
        }

        dtMsg.pUTF8_Content = cryptoManager.aesEncryptById(chunk, groupId, ownerId, groupType);
        if (null == dtMsg.pUTF8_Content) {
            dtMsg.pUTF8_Content = cryptoManager.aesEncryptById(chunk, groupId, groupId, groupType);
        }
        if (dtMsg.pUTF8_Content == null) {
            String info = "groupId = " + groupId + " groupOwnerId = " + ownerId + " groupType = " + groupType + " jucoreSendMsgToGroup dtMsg.pUTF8_Content is Null";
            Logger.logInfo("SenderTextMsg", info);
            return;
        }

        dtMsg.pUTF8_Meta = buildGroupMeta(chatMessage, groupId, groupType, subIndex);
        dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
        dtMsg.msgContentLen = dtMsg.pUTF8_Content.length;

        if (1 == chunkCount) {
            dtMsg.msgId = chatMessage.jucoreMsgId;
        } else {
            dtMsg.msgId = sessionId;
            addPendingMessage(chatMessage.jucoreMsgId, sessionId, dtMsg);
        }

        SendMsgUtil.logMetaData("jucoreSendMsgToGroup", dtMsg);

        Jucore.getInstance().getMessageInstance().SendMsgToGroup(groupId, 0, dtMsg, 769);

        SecretaryAlarms.checkMessageCount();
    }

    /**
     * Adds one to the sent count; it is skipped when there is no session or no counter.
     */
    public final void recordMessageSent() {
        UserSession session = UserSession.getInstance();
        if (null != session) {
            UsageStats callManager = session.getCallManager();
            if (callManager != null) {
                callManager.addMessageSendNum(1);
            }
        }
    }

    /**
     * splitIntoChunks must run first so that chunks and chunkCount describe this message. The
     * counter rises once per message rather than per chunk, even when a chunk was dropped.
     */
    public void sendEncryptedToUser(ChatGroupMessage chatGroupMessage, long friendId, long ownerId, int friendOrGroup) {
        splitIntoChunks(chatGroupMessage);
        int subIndex = 1;
        for (byte[] chunk : chunks) {
            sendChunkToUser(chatGroupMessage, friendId, ownerId, friendOrGroup, chunk, subIndex, true);
            subIndex++;
        }
        recordMessageSent();
    }

    /**
     * Same steps as sendEncryptedToUser, but with encryptedFlag false, which gives enumMsgType 1
     * and flag 769.
     */
    public void sendToUser(ChatGroupMessage chatGroupMessage, long friendId, long ownerId, int friendOrGroup) {
        splitIntoChunks(chatGroupMessage);
        int subIndex = 1;
        for (byte[] chunk : chunks) {
            sendChunkToUser(chatGroupMessage, friendId, ownerId, friendOrGroup, chunk, subIndex, false);
            subIndex++;
        }
        recordMessageSent();
    }

    /**
     * Splits the message, sends each chunk with a subIndex counted from 1, then counts one
     * message.
     */
    public void sendToGroup(ChatGroupMessage chatMessage, long groupId, long ownerId, int groupType) {
        splitIntoChunks(chatMessage);
        int subIndex = 1;
        for (byte[] chunk : chunks) {
            sendChunkToGroup(chatMessage, groupId, ownerId, groupType, chunk, subIndex);
            subIndex++;
        }
        recordMessageSent();
    }
}
