package ws.cysano.im.model.messages;

import android.database.Cursor;

import java.io.Serializable;

import app.crypto2.LocalCrypto;
import app.util.BurnerlinePathUtil;
import app.util.DateUtil;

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
            subPath = BurnerlinePathUtil.toBurnerlinePath(subPath);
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
     * As the other getInstance, stamped with the server timestamp (milliseconds) of the incoming
     * message instead of now.
     */
    public static ChatGroupMessage getInstance(String message, int messageType, int isSelf, String kexinId,
            int isReadedFlag, int lockLevel, int chatGroupId, String chatterName, String subPath,
            int requestSaveFlag, String faceIndex, String lockTime, long jucoreMsgId, long timestamp) {
        ChatGroupMessage cgm = getInstance(message, messageType, isSelf, kexinId, isReadedFlag, lockLevel,
                chatGroupId, chatterName, subPath, requestSaveFlag, faceIndex, lockTime, jucoreMsgId);
        if (timestamp > 0) {
            cgm.time = DateUtil.formatDateTime(new java.util.Date(timestamp));
        }
        return cgm;
    }

    @Override
    public String toString() {
        return "id = " + id + " chatGroupId = " + chatGroupId + " jucoreMsgId = " + jucoreMsgId
                + " messageType = " + messageType + " kexinId = " + kexinId + " isSelf = " + isSelf
                + " time = " + time + " isReadedFlag = " + isReadedFlag + " lockLevel = " + lockLevel
                + " fileObjectId = " + fileObjectId + " deliverConfirm = " + deliverConfirm;
    }
}
