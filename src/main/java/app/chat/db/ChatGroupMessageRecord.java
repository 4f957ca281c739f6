/*
 * Maps one row of the chat message table to and from the ChatGroupMessage model. The Cursor
 * constructor loads every column by name. toMessage builds a message, decrypting stored text and
 * decoding flags through BlockEnumConverter; fromMessage fills the row back, encoding through
 * MsgFieldConverter. Types 0, 6, 17, 100 and 104 get per-type handling of message and subPath,
 * while other types store message as given.
 */
package app.chat.db;

import android.content.res.Resources;
import android.database.Cursor;

import app.chat.util.EmoticonSpans;
import app.chat.util.EmojiUtils;
import app.chat.voicemaildata.VoiceMailData;
import app.crypto.file.FileCrypto;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import app.util.TextUtil;

import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * 聊天记录消息表对象
 */
public class ChatGroupMessageRecord {
    public long id;
    public int chatGroupId;
    public long jucoreMsgId;
    public String message;
    public String subMessage;
    public int messageType;
    public String userId;
    public String kexinId;
    public int isSelf;
    public String time;
    public int msgStatus;
    public int msgSubStatus;
    public int lockLevel;
    public String lockTime;
    public String lockBeginOrDeleteTime;
    public int readedCount;
    public int deleteCount;
    public long fileObjectId;
    public int deliverConfirm;
    public String senderReceivedReceiverReadTime;
    public int vcardIsHiddenContact; // 隐藏标记
    public long fileTimeDuration;
    public int requestSaveFlag;
    public String fileDescribeInfo;
    public int giftType;
    public int cloudBlock;
    public int pwdId;

    public ChatGroupMessageRecord() {
    }

    /**
     * Loads the row at the cursor's current position, and every listed column must exist in the
     * query. message and subMessage are kept exactly as stored; toMessage does the decryption.
     */
    public ChatGroupMessageRecord(Cursor cursor) {
        int idx = cursor.getColumnIndex("id");
        id = cursor.getLong(idx);
        idx = cursor.getColumnIndex("chatGroupId");
        chatGroupId = cursor.getInt(idx);
        idx = cursor.getColumnIndex("jucoreMsgId");
        jucoreMsgId = cursor.getLong(idx);
        idx = cursor.getColumnIndex("message");
        message = cursor.getString(idx);
        idx = cursor.getColumnIndex("subMessage");
        subMessage = cursor.getString(idx);
        idx = cursor.getColumnIndex("messageType");
        messageType = cursor.getInt(idx);
        idx = cursor.getColumnIndex("userId");
        userId = cursor.getString(idx);
        idx = cursor.getColumnIndex("kexinId");
        kexinId = cursor.getString(idx);
        idx = cursor.getColumnIndex("isSelf");
        isSelf = cursor.getInt(idx);
        idx = cursor.getColumnIndex("time");
        time = cursor.getString(idx);
        idx = cursor.getColumnIndex("msgStatus");
        msgStatus = cursor.getInt(idx);
        idx = cursor.getColumnIndex("msgSubStatus");
        msgSubStatus = cursor.getInt(idx);
        idx = cursor.getColumnIndex("lockLevel");
        lockLevel = cursor.getInt(idx);
        idx = cursor.getColumnIndex("lockTime");
        lockTime = cursor.getString(idx);
        idx = cursor.getColumnIndex("lockBeginOrDeleteTime");
        lockBeginOrDeleteTime = cursor.getString(idx);
        idx = cursor.getColumnIndex("readedCount");
        readedCount = cursor.getInt(idx);
        idx = cursor.getColumnIndex("deleteCount");
        deleteCount = cursor.getInt(idx);
        idx = cursor.getColumnIndex("fileObjectId");
        fileObjectId = cursor.getLong(idx);
        idx = cursor.getColumnIndex("deliverConfirm");
        deliverConfirm = cursor.getInt(idx);
        idx = cursor.getColumnIndex("senderReceivedReceiverReadTime");
        senderReceivedReceiverReadTime = cursor.getString(idx);
        idx = cursor.getColumnIndex("vcardIsHiddenContact");
        vcardIsHiddenContact = cursor.getInt(idx);
        idx = cursor.getColumnIndex("fileTimeDuration");
        fileTimeDuration = cursor.getLong(idx);

        idx = cursor.getColumnIndex("requestSaveFlag");
        requestSaveFlag = cursor.getInt(idx);

        idx = cursor.getColumnIndex("fileDescribeInfo");
        fileDescribeInfo = cursor.getString(idx);

        idx = cursor.getColumnIndex("giftType");
        giftType = cursor.getInt(idx);

        idx = cursor.getColumnIndex("cloudBlock");
        cloudBlock = cursor.getInt(idx);

        idx = cursor.getColumnIndex("pwdId");
        pwdId = cursor.getInt(idx);

    }

    /**
     * Branches on the converted type mtype, not the stored code. Text is decrypted in two passes:
     * first FileCrypto with pwdId for types 0, 6, 17 and 100, and for the 104 payload. Then, after
     * the per-type rewrites below, LocalCrypto runs over message and subPath for all five of those
     * types. Some fields are fixed whatever the row holds, such as albumLevel 0 and the offline
     * and modify flags.
     */
    public ChatGroupMessage toMessage() throws BlockConvertException {

        ChatGroupMessage chatGroupMessage = new ChatGroupMessage();

        try {
            FileCrypto fileCrypto;
            chatGroupMessage.id = id;
            chatGroupMessage.chatGroupId = chatGroupId;
            chatGroupMessage.jucoreMsgId = jucoreMsgId;
            int mtype = BlockEnumConverter.convertMessageTypeReverse(messageType);
            chatGroupMessage.messageType = mtype;
            // Every type except 0, 6, 17 and 100 enters here, but only 104 does work: message
            // becomes empty and subPath becomes the transaction JSON built from the decrypted row
            // text.
            if ((mtype != 0)
                    && (17 != mtype) && (6 != mtype) && (100 != mtype)) {
                if (104 == mtype) {
                    fileCrypto = new FileCrypto();
                    String talkDataPath = fileCrypto.decryptTextWithId(message, pwdId);

                    VoiceMailData voiceMailData = new VoiceMailData();
                    voiceMailData.parseObjectIdAndTransaction(talkDataPath);
                    String data = voiceMailData.toTransactionJson();

                    chatGroupMessage.message = "";
                    chatGroupMessage.subPath = data;
                }
            } else {
                fileCrypto = new FileCrypto();
                chatGroupMessage.message = fileCrypto.decryptTextWithId(message, pwdId);
                chatGroupMessage.subPath = fileCrypto.decryptTextWithId(subMessage, pwdId);
            }

            // The names cross over: the row's userId becomes the message's kexinId, and the row's
            // kexinId becomes its chatterName. fromMessage reverses the same swap.
            chatGroupMessage.kexinId = userId;
            chatGroupMessage.chatterName = kexinId;
            chatGroupMessage.isSelf = BlockEnumConverter.convertSelfFlag(isSelf);

            // A time that cannot be formatted is dropped, leaving the message's time at its
            // default instead of failing the conversion.
            try {
                chatGroupMessage.time = BlockEnumConverter.formatText(time);
            } catch (Exception e) {
                // do nothing
            }
            chatGroupMessage.isReadedFlag = BlockEnumConverter.convertIsReadFlag(this);
            chatGroupMessage.isDeleteFromRemote = BlockEnumConverter.getReadFlag(this);
            chatGroupMessage.lockLevel = BlockEnumConverter.getKindCode(this);
            chatGroupMessage.lockTime = lockTime;
            chatGroupMessage.lockBeginTime = BlockEnumConverter.getTextContent(this);

            chatGroupMessage.readedCount = readedCount;
            chatGroupMessage.deleteCount = deleteCount;

            chatGroupMessage.fileObjectId = fileObjectId;
            chatGroupMessage.deliverConfirm = BlockEnumConverter.isMediaBlock(this);
            chatGroupMessage.senderReceivedReceiverReadTime = BlockEnumConverter.getRemoteText(this);
            // Type 4 always gets vcardIsHiddenContact 2 instead of the stored column, and type 61
            // never receives fileTimeDuration.
            if (4 == chatGroupMessage.messageType) {
                chatGroupMessage.vcardIsHiddenContact = 2;
            }
            if (61 != chatGroupMessage.messageType) {
                chatGroupMessage.fileTimeDuration = fileTimeDuration;
            }

            chatGroupMessage.requestSaveFlag = requestSaveFlag;
            chatGroupMessage.fileDescribeInfo = BlockEnumConverter.getSuffixText(this);
            chatGroupMessage.giftType = giftType;
            chatGroupMessage.block = cloudBlock;


            // Type 102 gets the fixed value -12 here and again in fileProgress below, while type 6
            // decodes messageHigh from this record.
            if (6 == chatGroupMessage.messageType) {
                chatGroupMessage.messageHigh = BlockEnumConverter.parseGiftCode(this);
            } else if (102 == chatGroupMessage.messageType) {
                chatGroupMessage.messageHigh = -12;
            }

            // Type 0 turns emoji characters into codes, then takes subPath from key 1 and
            // faceIndex from key 2 of the extracted map. Type 17 moves its text into subPath and
            // shows the localized chat_stick_msg_content string as message. Type 3 takes subPath
            // from the raw fileDescribeInfo column.
            if (0 == chatGroupMessage.messageType) {
                chatGroupMessage.message = EmojiUtils.replaceEmojisWithCodes(chatGroupMessage.message);
                HashMap<Integer, String> resultMap = EmoticonSpans.extractCodes(chatGroupMessage.message);
                chatGroupMessage.subPath = resultMap.get(1);
                chatGroupMessage.faceIndex = resultMap.get(2);
            } else if (17 == chatGroupMessage.messageType) {
                chatGroupMessage.subPath = chatGroupMessage.message;
                Resources resources = UserSession.getInstance().getAppContext().getResources();
                chatGroupMessage.message = resources.getString(R.string.chat_stick_msg_content);

            } else if (3 == chatGroupMessage.messageType) {

                chatGroupMessage.subPath = fileDescribeInfo;

            }


            // This pass sees message and subPath as rewritten above, so moving it before those
            // rewrites would change what it is given.
            if (0 == chatGroupMessage.messageType || 17 == chatGroupMessage.messageType || 6 == chatGroupMessage.messageType
                    || 100 == chatGroupMessage.messageType || 104 == chatGroupMessage.messageType) {

                LocalCrypto crypto = new LocalCrypto();

                chatGroupMessage.message = crypto.decryptText(chatGroupMessage.message, pwdId);
                chatGroupMessage.subPath = crypto.decryptText(chatGroupMessage.subPath, pwdId);
            }
            chatGroupMessage.albumLevel = 0;
            // fileProgress becomes -12 for type 102 and -2 for every other nonzero type, and is
            // left at its default for type 0.
            if (102 == chatGroupMessage.messageType) {
                chatGroupMessage.fileProgress = -12;
            } else if (0 != chatGroupMessage.messageType) {
                chatGroupMessage.fileProgress = -2;
            }

            chatGroupMessage.aeskeyDecryptFlag = 0;

            if (18 == chatGroupMessage.messageType)
            {
                chatGroupMessage.talkCanPlay = 1;
            }
            chatGroupMessage.offlineMsg = 0;
            chatGroupMessage.blockModify = 0;
            chatGroupMessage.modifyFlag = 0;
        } finally {
            // do nothing
        }
        return chatGroupMessage;
    }

    /**
     * For type 0 with a faceIndex, this rewrites chatGroupMessage.message in place, turning codes
     * back into emoji, so the caller's object changes too. Text types use FileCrypto with the
     * message's own pwdId: 0, 6 and 100 encrypt message, and 17 encrypts subPath into message.
     * Type 104 copies message and subPath without encryption.
     */
    public void fromMessage(ChatGroupMessage chatGroupMessage) throws BlockConvertException {
        try {

            id = chatGroupMessage.id;
            chatGroupId = chatGroupMessage.chatGroupId;
            jucoreMsgId = chatGroupMessage.jucoreMsgId;

            if (0 == chatGroupMessage.messageType || 17 == chatGroupMessage.messageType ||
                    6 == chatGroupMessage.messageType ||
                    100 == chatGroupMessage.messageType
                    || 104 == chatGroupMessage.messageType
                    ) {

                FileCrypto fileCrypto = new FileCrypto();

                if (chatGroupMessage.messageType == 0) {
                    if (!TextUtil.isEmpty(chatGroupMessage.faceIndex)) {
                        chatGroupMessage.message = EmojiUtils.replaceCodesWithEmojis(chatGroupMessage.message);
                    }
                    message = fileCrypto.encryptTextWithId(chatGroupMessage.message, chatGroupMessage.pwdId);
                }

                if (100 == chatGroupMessage.messageType || 6 == chatGroupMessage.messageType) {
                    message = fileCrypto.encryptTextWithId(chatGroupMessage.message, chatGroupMessage.pwdId);
                }

                if (17 == chatGroupMessage.messageType) {
                    message = fileCrypto.encryptTextWithId(chatGroupMessage.subPath, chatGroupMessage.pwdId);
                }


                if (104 == chatGroupMessage.messageType) {
                    message = chatGroupMessage.message;
                    subMessage = chatGroupMessage.subPath;

                }
            } else {
                // Other types store message unchanged and take subMessage from
                // MsgFieldConverter.getMessagePath rather than from subPath.
                message = chatGroupMessage.message;
                subMessage = MsgFieldConverter.getMessagePath(chatGroupMessage);
            }

            // The remaining columns are filled for every type; pwdId is copied so toMessage can
            // decrypt with the same id.
            messageType = MsgFieldConverter.convertMessageType(chatGroupMessage.messageType);
            userId = chatGroupMessage.kexinId;
            kexinId = chatGroupMessage.chatterName;

            isSelf = MsgFieldConverter.invertFlag(chatGroupMessage.isSelf);

            time = MsgFieldConverter.formatPath(chatGroupMessage.time);

            msgStatus = MsgFieldConverter.convertMsgStatus(chatGroupMessage);
            msgSubStatus = MsgFieldConverter.getRemoteDeleteCode(chatGroupMessage);
            lockLevel = MsgFieldConverter.convertLockLevel(chatGroupMessage);

            lockTime = chatGroupMessage.lockTime;

            lockBeginOrDeleteTime = MsgFieldConverter.getLockBeginText(chatGroupMessage);

            readedCount = MsgFieldConverter.getReadedCount(chatGroupMessage);
            deleteCount = MsgFieldConverter.getDeleteCount(chatGroupMessage);

            fileObjectId = chatGroupMessage.fileObjectId;
            deliverConfirm = chatGroupMessage.deliverConfirm;
            senderReceivedReceiverReadTime = MsgFieldConverter.getReadTimeText(chatGroupMessage);
            vcardIsHiddenContact = chatGroupMessage.vcardIsHiddenContact;

            fileTimeDuration = MsgFieldConverter.getFileDuration(chatGroupMessage);
            requestSaveFlag = chatGroupMessage.requestSaveFlag;
            fileDescribeInfo = MsgFieldConverter.getFileDescribe(chatGroupMessage);

            giftType = MsgFieldConverter.getGiftType(chatGroupMessage);
            cloudBlock = chatGroupMessage.block;
            pwdId = chatGroupMessage.pwdId;



        } finally {
            // do nothing
        }

    }

    /**
     * Lists ids, type, flags and times, but leaves out message, subMessage, fileDescribeInfo and
     * pwdId.
     */
    @Override
    public String toString() {
        return "id = " + id + " cGId = " + chatGroupId + " jMsgId = " + jucoreMsgId + " mType = " + messageType + " userId = " + userId + " kexinId = " + kexinId +
                " isSelf = " + isSelf + " msgStatus = " + msgStatus + " msgSubStatus = " + msgSubStatus + " lockLevel = " + lockLevel + " lockTime = " + lockTime + " lockBeginOrDeleteTime = " + lockBeginOrDeleteTime +
                " readedCount = " + readedCount + " deleteCount = " + deleteCount + " fileObjectId = " + fileObjectId + " senderReceivedReceiverReadTime = " + senderReceivedReceiverReadTime + " cloudBlock = " + cloudBlock;
    }

}
