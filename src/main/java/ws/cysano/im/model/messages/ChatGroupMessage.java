package ws.cysano.im.model.messages;

import android.database.Cursor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import app.chat.groupsend.EditTextMessageReceiver;
import app.chat.groupsend.TextMessageReceiver;
import app.chat.util.EmojiUtils;
import app.chat.util.EmoticonSpans;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto2.LocalCrypto;
import app.util.BurnerlinePathUtil;
import app.util.DateUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.meta_model.FileMsgMeta;
import ws.cysano.im.ui.chat.meta_model.FileVoiceMsgMeta;
import ws.cysano.im.ui.chat.meta_model.MsgMeta;
import ws.cysano.im.ui.chat.meta_model.RequestSaveMsgMeta;

/**
 * One row of the chatgroupmessage table (a chat message) in memory. Column names: "messgeType"
 * holds messageType, "subMessage" holds subPath, data3 holds fileTimeDuration, data5
 * requestSaveFlag, data7 giftType and "block" the cloud block number.
 */
public class ChatGroupMessage implements Serializable {

    public long id;
    public int chatGroupId;
    public long jucoreMsgId;
    public String message;
    public int messageType;
    public int messageHigh;
    public String kexinId;
    public int isSelf;
    public String chatterName;
    public String time;
    public int isReadedFlag;
    public String subPath;
    public String faceIndex;
    public int albumLevel;
    public String lockTime;
    public String lockBeginTime;
    public int isDeleteFromRemote;
    public int readedCount;
    public int deleteCount;
    public int fileProgress;
    public long fileObjectId;
    public int deliverConfirm;
    public int receiverReceivedFlag;
    public String senderReceivedTime;
    public String senderReceivedReceiverReadTime;
    /** 0 decrypted, -1 AES key failed, -2 RSA failed (aeskeyDecryptFailed column) */
    public int aeskeyDecryptFlag;
    public int lockLevel;
    public long fileTimeDuration;
    public int requestSaveFlag;
    public int giftType;
    public int vcardIsHiddenContact;
    public String fileDescribeInfo;
    public int block;
    public int blockModify;
    public int modifyFlag;
    public int pwdId;
    /** the authority of the message's chat group, read from a row joined with its chatgroup */
    public int authorityId;
    public int talkCanPlay;
    public int offlineMsg;
    public String receiveActivateCodeMsg;
    public long timeShowScreenForReadDeleteMsg;

    public ChatGroupMessage() {
        time = DateUtil.currentDateTime();
    }

    /**
     * The row as stored: message and subMessage stay encrypted.
     */
    public ChatGroupMessage(Cursor cursor) {
        readColumns(cursor);
        message = getString(cursor, "message");
        subPath = getString(cursor, "subMessage");
    }

    /**
     * The row with message and subMessage decrypted with the authority's key; non-text types
     * (other than 0, 9 and 100) hold paths, stored relative and returned full.
     */
    public ChatGroupMessage(Cursor cursor, int authorityId) {
        readColumns(cursor);
        LocalCrypto localCrypto = new LocalCrypto();
        message = localCrypto.decryptText(getString(cursor, "message"), authorityId);
        subPath = localCrypto.decryptText(getString(cursor, "subMessage"), authorityId);
        if (messageType != 0 && 9 != messageType && 100 != messageType) {
            message = BurnerlinePathUtil.toBurnerlinePath(message);
            if (3 != messageType && 103 != messageType) { // a location's subPath is its position, no path
                subPath = BurnerlinePathUtil.toBurnerlinePath(subPath);
            }
        }
        pwdId = authorityId;
    }

    /**
     * The row as stored, joined with its chat group (cgm.*, cg.*): with joined set, authorityId
     * is the group's.
     */
    public ChatGroupMessage(Cursor cursor, boolean joined) {
        this(cursor);
        if (joined) {
            authorityId = (int) getLong(cursor, "authorityId");
        }
    }

    /**
     * The row of a text whose AES key was missing (aeskeyDecryptFailed -1): with stored set, the
     * message and subMessage are kept as stored (the received ciphertext, Base64), as saveMessage
     * wrote them, for KeyExchangeMessage to decrypt once the key arrives.
     */
    public ChatGroupMessage(Cursor cursor, int authorityId, boolean stored) {
        this(cursor);
        if (!stored) {
            LocalCrypto localCrypto = new LocalCrypto();
            message = localCrypto.decryptText(message, authorityId);
            subPath = localCrypto.decryptText(subPath, authorityId);
        }
        pwdId = authorityId;
    }

    private void readColumns(Cursor cursor) {
        id = getLong(cursor, "_id");
        chatGroupId = (int) getLong(cursor, "chatGroupId");
        jucoreMsgId = getLong(cursor, "jucoreMsgId");
        messageType = (int) getLong(cursor, "messgeType");
        messageHigh = (int) getLong(cursor, "messageHigh");
        kexinId = getString(cursor, "kexinId");
        isSelf = (int) getLong(cursor, "isSelf");
        chatterName = getString(cursor, "chatterName");
        time = getString(cursor, "time");
        isReadedFlag = (int) getLong(cursor, "isReadedFlag");
        faceIndex = getString(cursor, "faceIndex");
        albumLevel = (int) getLong(cursor, "albumlevel");
        lockTime = getString(cursor, "lockTime");
        lockBeginTime = getString(cursor, "lockBeginTime");
        isDeleteFromRemote = (int) getLong(cursor, "isDeleteFromRemote");
        readedCount = (int) getLong(cursor, "readedCount");
        deleteCount = (int) getLong(cursor, "deleteCount");
        fileProgress = (int) getLong(cursor, "fileProgress");
        fileObjectId = getLong(cursor, "fileObjectId");
        fileDescribeInfo = getString(cursor, "data6");
        deliverConfirm = (int) getLong(cursor, "deliverConfirm");
        receiverReceivedFlag = (int) getLong(cursor, "receiverReceivedFlag");
        senderReceivedTime = getString(cursor, "senderReceivedTime");
        senderReceivedReceiverReadTime = getString(cursor, "senderReceivedReceiverReadTime");
        aeskeyDecryptFlag = (int) getLong(cursor, "aeskeyDecryptFailed");
        lockLevel = (int) getLong(cursor, "lockLevel");
        fileTimeDuration = getLong(cursor, "data3");
        requestSaveFlag = (int) getLong(cursor, "data5");
        giftType = (int) getLong(cursor, "data7");
        offlineMsg = (int) getLong(cursor, "data8");
        block = (int) getLong(cursor, "block");
        blockModify = (int) getLong(cursor, "block_modify");
        modifyFlag = (int) getLong(cursor, "modify_flag");
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return 0;
        }
        try {
            return cursor.getLong(index);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * A new message stamped with the current time.
     */
    public static ChatGroupMessage getInstance(String message, int messageType, int isSelf, String kexinId,
            int isReadedFlag, int lockLevel, int chatGroupId, String chatterName, String subPath,
            int requestSaveFlag, String faceIndex, String lockTime, long jucoreMsgId) {
        ChatGroupMessage cgm = new ChatGroupMessage();
        cgm.message = message;
        cgm.messageType = messageType;
        cgm.isSelf = isSelf;
        cgm.kexinId = kexinId;
        cgm.isReadedFlag = isReadedFlag;
        cgm.lockLevel = lockLevel;
        cgm.chatGroupId = chatGroupId;
        cgm.chatterName = chatterName;
        cgm.subPath = subPath;
        cgm.requestSaveFlag = requestSaveFlag;
        cgm.faceIndex = faceIndex;
        cgm.lockTime = lockTime;
        cgm.jucoreMsgId = jucoreMsgId;
        return cgm;
    }

    /**
     * As the other getInstance, stamped with the server timestamp (epoch seconds, as the core's
     * msgTimestamp) of the incoming message instead of now.
     */
    public static ChatGroupMessage getInstance(String message, int messageType, int isSelf, String kexinId,
            int isReadedFlag, int lockLevel, int chatGroupId, String chatterName, String subPath,
            int requestSaveFlag, String faceIndex, String lockTime, long jucoreMsgId, long timestamp) {
        ChatGroupMessage cgm = getInstance(message, messageType, isSelf, kexinId, isReadedFlag, lockLevel,
                chatGroupId, chatterName, subPath, requestSaveFlag, faceIndex, lockTime, jucoreMsgId);
        if (timestamp > 0) {
            cgm.time = DateUtil.formatDateTime(new java.util.Date(timestamp * 1000L));
        }
        return cgm;
    }

    /** the lock level the server and other clients use: see MsgMeta.setLockLevel */
    public int convertIphoneLockLevel() {
        switch (lockLevel) {
            case 0:
                return 0;
            case 1:
                switch (lockMinutes()) {
                    case 5:
                        return 1;
                    case 15:
                        return 2;
                    case 30:
                        return -1;
                    case 60:
                        return 3;
                    case 180:
                        return -2;
                    case 720:
                        return 4;
                    case 1440:
                        return 5;
                    case 10080:
                        return 6;
                    case 43200:
                        return 7;
                    default:
                        return 1;
                }
            case 2:
                return 8;
            case 3:
                return 9;
            default:
                return lockLevel;
        }
    }

    /** minutes a timed (level 1) message stays shown, the meta's "yellow time"; 0 otherwise */
    public int getSenderYellowTime() {
        return 1 == lockLevel ? lockMinutes() : 0;
    }

    private int lockMinutes() {
        try {
            return Integer.parseInt(lockTime == null ? "" : lockTime.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** inverse of convertIphoneLockLevel: sets lockLevel and lockTime from a received level */
    public void setFromIphoneLockLevel(int iphoneLevel) {
        lockTime = "0";
        switch (iphoneLevel) {
            case 0:
                lockLevel = 0;
                break;
            case 8:
                lockLevel = 2;
                break;
            case 9:
                lockLevel = 3;
                break;
            default:
                int[] codes = {1, 2, -1, 3, -2, 4, 5, 6, 7};
                int[] minutes = {5, 15, 30, 60, 180, 720, 1440, 10080, 43200};
                lockLevel = 1;
                lockTime = "5";
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == iphoneLevel) {
                        lockTime = String.valueOf(minutes[i]);
                    }
                }
                break;
        }
    }

    private void setReceivedTime(long timestamp) {
        if (timestamp > 0) {
            // the server stamps in seconds or milliseconds
            time = DateUtil.formatDateTime(new Date(timestamp < 100000000000L ? timestamp * 1000 : timestamp));
        }
    }

    private void setReceivedFrom(ChatGroup chatGroup, long senderUserId, long publicId) {
        chatGroupId = chatGroup.id;
        kexinId = String.valueOf(senderUserId);
        chatterName = String.valueOf(publicId);
        isSelf = 0;
        isReadedFlag = -2;
        pwdId = chatGroup.authorityId;
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A received text (or sticker 17, gift 6): joins its splits in order, decrypts each (RSA with
     * our key in one-to-one chats, else the group's AES key) and takes lock, sticker and gift from
     * the meta. aeskeyDecryptFlag: -2 RSA failed, -1 no AES key yet (the text keeps the
     * ciphertext, Base64), 0 decrypted. edited: the splits are cached by EditTextMessageReceiver.
     */
    public void compositeChatGroupMessage(MsgMeta meta, IncomingMessage incomingMessage, ChatGroup chatGroup,
            long senderUserId, boolean edited) {
        setReceivedFrom(chatGroup, senderUserId, meta.kexinId);
        jucoreMsgId = 0 != meta.mainMsgID ? meta.mainMsgID : incomingMessage.msg.msgId;
        setReceivedTime(incomingMessage.msgTimestamp);
        setFromIphoneLockLevel(meta.lockLevel);

        HashMap<Integer, IncomingMessage> splits = edited ? EditTextMessageReceiver.pendingSplits.get(meta.mainMsgID)
                : TextMessageReceiver.pendingSplits.get(meta.mainMsgID);
        int count = Math.max(1, meta.splitCount);
        CryptoManager crypto = new CryptoManager();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ByteArrayOutputStream cipher = new ByteArrayOutputStream();
        long groupId = parseId(chatGroup.groupId);
        long ownerId = parseId(chatGroup.groupOwnerId);
        aeskeyDecryptFlag = 0;
        for (int i = 1; i <= count; i++) {
            IncomingMessage part = (null == splits || count == 1 && !splits.containsKey(i)) ? incomingMessage : splits.get(i);
            if (null == part || null == part.msg.pUTF8_Content) {
                continue;
            }
            byte[] chunk = part.msg.pUTF8_Content;
            cipher.write(chunk, 0, chunk.length);
            byte[] decrypted;
            if (0 == chatGroup.groupType) {
                decrypted = crypto.rsaDecryptWithMyKey(chunk);
                if (null == decrypted) {
                    aeskeyDecryptFlag = -2;
                }
            } else {
                decrypted = crypto.aesDecryptById(chunk, groupId, ownerId, chatGroup.groupType);
                if (null == decrypted) {
                    decrypted = crypto.aesDecryptById(chunk, groupId, groupId, chatGroup.groupType);
                }
                if (null == decrypted && 0 == aeskeyDecryptFlag) {
                    aeskeyDecryptFlag = -1;
                }
            }
            if (null != decrypted) {
                plain.write(decrypted, 0, decrypted.length);
            }
        }

        if (null != meta.stickerFileName && !"".equals(meta.stickerFileName)) {
            messageType = 17;
        } else if (0 != meta.giftType) {
            messageType = 6;
            giftType = meta.giftType;
        } else {
            messageType = 0;
        }

        if (0 != aeskeyDecryptFlag) {
            message = Base64.encodeToString(cipher.toByteArray(), Base64.NO_WRAP);
            subPath = "";
            faceIndex = "";
        } else {
            try {
                message = EmojiUtils.replaceEmojisWithCodes(new String(plain.toByteArray(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                message = new String(plain.toByteArray());
            }
            HashMap<Integer, String> extras = EmoticonSpans.extractCodes(message);
            subPath = extras.get(1);
            faceIndex = extras.get(2);
        }
        if (17 == messageType) {
            subPath = meta.stickerFileName;
        }
    }

    /**
     * A received file (photo 2, 3, vcard 4, video 5, 60, document 61: the message's enumMsgType):
     * message is the local path it downloads to. aeskeyDecryptFlag -1 when no AES key is known for
     * the chat yet.
     */
    public void compositeChatGroupMessage(FileMsgMeta meta, IncomingMessage inMsg, ChatGroup chatGroup, long senderId) {
        composeFile(inMsg, chatGroup, senderId, meta.publidUsrID, meta.mainMsgID, meta.objectID, meta.lockLevel,
                meta.videoDuration, inMsg.msg.enumMsgType, meta.fileName);
    }

    /**
     * A received voice message (type 18); message is the local path it downloads to.
     */
    public void compositeChatGroupMessage(FileVoiceMsgMeta meta, IncomingMessage inMsg, ChatGroup chatGroup, long senderId) {
        composeFile(inMsg, chatGroup, senderId, meta.publidUsrID, meta.mainMsgID, meta.objectID, meta.lockLevel,
                meta.videoDuration, 18, null);
        talkCanPlay = 1;
    }

    private void composeFile(IncomingMessage inMsg, ChatGroup chatGroup, long senderId, long publicId, long mainMsgId,
            long objectId, int iphoneLockLevel, int duration, int type, String fileName) {
        setReceivedFrom(chatGroup, senderId, publicId);
        jucoreMsgId = 0 != mainMsgId ? mainMsgId : inMsg.msg.msgId;
        setReceivedTime(inMsg.msgTimestamp);
        setFromIphoneLockLevel(iphoneLockLevel);
        messageType = type;
        fileObjectId = objectId;
        fileTimeDuration = duration;
        fileProgress = 0;
        faceIndex = "";
        String name = objectId + fileSuffix(type);
        if (null != fileName && !"".equals(fileName)) {
            name = objectId + "_" + new File(fileName).getName();
            fileDescribeInfo = fileName;
        }
        if (61 == type) {
            // a document is kept as the vault keeps one: its manifest, the data file beside it
            // without the suffix (DownloadTaskHandler, ChatPrivateDocInfoActivity)
            name += ".manifest";
        }
        message = new File(null == StoragePaths.receivePath ? "" : StoragePaths.receivePath, name).getPath();
        if (2 == type && null != StoragePaths.THUMB_DIR) {
            // a photo is kept as a sent one is: its small copy in "scompress", the full one in "fcompress"
            // (DownloadTaskHandler, MsgFieldConverter.getMessagePath)
            message = new File(StoragePaths.THUMB_DIR, name).getPath();
        }
        subPath = 3 == type ? fileName : message + ".thumb"; // a location's subPath is its position (ChatMessageClickHandler)
        long groupId = parseId(chatGroup.groupId);
        long ownerId = parseId(chatGroup.groupOwnerId);
        if (CryptoManager.hasAESKey(groupId, ownerId, chatGroup.groupType)
                || CryptoManager.hasAESKey(groupId, groupId, chatGroup.groupType)
                || (0 == chatGroup.groupType && CryptoManager.hasAESKey(0, groupId, 0))) { // a friend's key is (0, friend)
            aeskeyDecryptFlag = 0;
        } else {
            aeskeyDecryptFlag = -1;
        }
    }

    private static String fileSuffix(int type) {
        switch (type) {
            case 2:
                return ".jpg";
            case 4:
                return ".vcf";
            case 5:
                return ".mp4";
            case 18:
                return ".amr";
            default:
                return "";
        }
    }

    /**
     * A friend asks to save a file we sent (requestSaveFlag 3, the "receiver middle" row the
     * table deletes by file object id); it points at our message's file.
     */
    public void compositeRequestSaveChatGroupMessage(ChatGroupChatGroupMessage original, RequestSaveMsgMeta meta,
            IncomingMessage incomingMessage, long friendId, Friend friend) {
        composeRequestSave(original, meta, incomingMessage, friendId, friend, 3);
    }

    /**
     * A friend agreed to our save request (requestSaveFlag 4).
     */
    public void compositeReceiveAgreeRequestSaveChatGroupMessage(ChatGroupChatGroupMessage original,
            RequestSaveMsgMeta meta, IncomingMessage incomingMessage, long friendId, Friend friend) {
        composeRequestSave(original, meta, incomingMessage, friendId, friend, 4);
    }

    private void composeRequestSave(ChatGroupChatGroupMessage original, RequestSaveMsgMeta meta,
            IncomingMessage incomingMessage, long friendId, Friend friend, int flag) {
        setReceivedFrom(original.cg, friendId, null == friend ? 0 : friend.kID);
        jucoreMsgId = incomingMessage.msg.msgId;
        setReceivedTime(incomingMessage.msgTimestamp);
        messageType = original.cgm.messageType;
        fileObjectId = meta.objectId;
        lockLevel = original.cgm.lockLevel;
        lockTime = "0";
        requestSaveFlag = flag;
        message = null == original.cgm.message ? "" : original.cgm.message;
        subPath = original.cgm.subPath;
        faceIndex = "";
        fileTimeDuration = original.cgm.fileTimeDuration;
    }

    /**
     * A circle system message (types 1101 to 1104): the text "sourceId,kexinId" names who did it.
     */
    public void compositeReceiveCircleSystemMsg(ChatGroup chatGroup, String text, IncomingMessage incomingMessage,
            int msgSubType) {
        setReceivedFrom(chatGroup, incomingMessage.fromUser.userID, 0);
        chatterName = "";
        jucoreMsgId = incomingMessage.msg.msgId;
        setReceivedTime(incomingMessage.msgTimestamp);
        messageType = msgSubType;
        message = text;
        subPath = "";
        faceIndex = "";
        lockLevel = 0;
        lockTime = "0";
    }

    /**
     * A notice of the virtual-number service in its type 10 chat (105: refill).
     */
    public void compositeReceiveBriveToRefillNotificationMsg(String text, String fromId, ChatGroup chatGroup,
            long timeMillis, int type) {
        chatGroupId = chatGroup.id;
        kexinId = fromId;
        chatterName = fromId;
        isSelf = 0;
        isReadedFlag = -2;
        messageType = type;
        message = text;
        subPath = "";
        faceIndex = "";
        lockLevel = 3;
        lockTime = "0";
        setReceivedTime(timeMillis);
    }

    @Override
    public String toString() {
        return "id = " + id + " chatGroupId = " + chatGroupId + " jucoreMsgId = " + jucoreMsgId
                + " messageType = " + messageType + " kexinId = " + kexinId + " isSelf = " + isSelf
                + " time = " + time + " isReadedFlag = " + isReadedFlag + " lockLevel = " + lockLevel
                + " fileObjectId = " + fileObjectId + " deliverConfirm = " + deliverConfirm;
    }
}
