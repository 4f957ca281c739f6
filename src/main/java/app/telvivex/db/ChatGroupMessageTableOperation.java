package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import app.session.FileLog;
import app.session.UserSession;
import app.util.PathUtil;
import app.util.DateUtil;
import app.util.Logger;
import app.call.intercept.BroadcastSender;
import app.crypto2.LocalCrypto;
import app.chat.util.DateTimeUtils;
import app.config2.AppContextHolder;
import app.chat.groupsync.BlockMessageSync;
import app.chat.db.BlockInfo;
import app.chat.db.ChatFileTask;
import app.chatgroup.ChatGroupMessageItem;
import app.chatgroup.ChatGroupMessageList;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Static helpers over the chatgroupmessage table, mostly joined to chatgroup on chatGroupId =
 * chatgroup.id. Every method opens the database itself and releases it through
 * DatabaseHelper.closeCursor, passing null when it holds no cursor. DatabaseHelper.getInstance()
 * and getInstanceForContext() are called only for their effect before DatabaseHelper.openHelper is
 * read; their return values are discarded. The rows counted by getShowMessageCount, and returned
 * by most listing queries here, are those with aeskeyDecryptFailed = 0 and data1 = 0. Content
 * updates set block_modify to 1, one of the two conditions getNeedUploadMessages selects on;
 * resetModifyFlagsUpTo and clearModifyFlagsByIds clear it again.
 */
public class ChatGroupMessageTableOperation {

    /**
     * Messages of one chat group that already carry a block number (block != 0), each tagged with
     * the current user id as pwdId. The text from BlockMessageSync.buildFilterSubset() is appended
     * after "and" without a table alias, so it has to be a complete condition on chatgroupmessage
     * columns.
     */
    public static ArrayList<ChatGroupMessage> getBlockedMessages(int chatGroupId) {
        int authorityId = UserSession.getInstance().getCurrentUserId();

        ArrayList<ChatGroupMessage> blockedMessages = new ArrayList<ChatGroupMessage>();

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        // select the messages that block != 0
        String sql = "select * from  chatgroupmessage  where   chatGroupId = " + chatGroupId
                + " and block != 0 and   " + BlockMessageSync.buildFilterSubset();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessage msg = new ChatGroupMessage(cursor, authorityId);
                msg.pwdId = authorityId;
                blockedMessages.add(msg);
            } while (cursor.moveToNext());
        }

        DatabaseHelper.closeCursor(db, cursor);
        return blockedMessages;
    }

    /**
     * Clears both upload flags on every row with _id up to and including id. Rows with a larger
     * _id keep their flags, so rows inserted after id was read are still selected by
     * getNeedUploadMessages later.
     */
    public static void resetModifyFlagsUpTo(long id) {
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("block_modify", 0);
        values.put("modify_flag", 0);

        StringBuffer buffer = new StringBuffer();
        buffer.append("_id");
        buffer.append(" <= ? ");
        db.update("chatgroupmessage", values, buffer.toString(), new String[]{id + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Highest _id in the table, or 0 when the table is empty or the query throws. The loop reads
     * at most one row because of limit 1.
     */
    public static long getMaxMessageId() {
        long maxId = 0;
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        Cursor cursor = null;

        try {
            String sql = "select _id from chatgroupmessage order by _id desc  limit 1";
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                maxId = cursor.getLong(cursor.getColumnIndex("_id"));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getMaxId exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return maxId;
    }

    /**
     * Clears both upload flags for the listed _id values. The ids are written into the in-list as
     * numbers rather than bound, and the closing parenthesis is appended only after the last
     * element.
     */
    public static void clearModifyFlagsByIds(ArrayList<Long> ids) {
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("block_modify", 0);
        values.put("modify_flag", 0);

        int i = 0;
        StringBuffer buffer = new StringBuffer();
        buffer.append("_id");
        buffer.append(" in ( ");
        for (Long id : ids) {
            buffer.append(id);
            ++i;
            if (i == ids.size()) {
                buffer.append(" ) ");
            } else {
                buffer.append(" , ");
            }
        }
        int result = db.update("chatgroupmessage", values, buffer.toString(), null);
        Logger.logInfo("ChatGroupMessageTableOperation", "update rows = " + result + " string = " + buffer.toString());
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * @param context
     * @param chatGroupId : chat group id
     * @return : the messages of the chat group
     */
    public static List<ChatGroupMessage> getMessagesByChatGroupId(Context context, int chatGroupId) {
        // Every row of the group with no shown-row filter and no ordering; each message is tagged
        // with the current user id.
        int authorityId = UserSession.getInstance().getCurrentUserId();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();

        Cursor cursor = db.query("chatgroupmessage", null,
                "chatGroupId" + "  = ?", new String[]{chatGroupId + ""},
                null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ChatGroupMessage msg = new ChatGroupMessage(cursor, authorityId);
            msg.pwdId = authorityId;
            list.add(msg);
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * For own messages (isSelf = 1) with this jucoreMsgId: sets lockBeginTime and
     * isDeleteFromRemote, adds one to deleteCount and queues the row for upload, all in one
     * statement so the increment is done by SQLite. The argument array must follow the placeholder
     * order: nowString, the flag, objectId, then "1".
     */
    public static void lockAndMarkDeletedFromRemote(Context context, long objectId, String nowString, int isReceiverReceivedFlag) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        buffer.append("chatgroupmessage");
        buffer.append(" set ");
        buffer.append("lockBeginTime = ? , isDeleteFromRemote = ? , ");
        buffer.append("deleteCount = deleteCount+1 ,");
        buffer.append("block_modify = 1");
        buffer.append(" where jucoreMsgId = ? and isSelf = ? ");
        db.execSQL(buffer.toString(), new String[]{nowString, "" + isReceiverReceivedFlag, "" + objectId, "1"});
        DatabaseHelper.closeCursor(db, null);

    }

    /**
     * First row with this fileObjectId whose data5 and lockLevel are both 0, or null when there is
     * none.
     */
    public static ChatGroupMessage getUnlockedByFileObjectId(Context context, long objectId, int pwdId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmessage", null,
                "fileObjectId" + "  = ? and " + "data5" + " = ? and " + "lockLevel" + " = ? ",
                new String[]{objectId + "", "0", "0"},
                null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor, pwdId);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }

    /**
     * Sets lockBeginTime on one sender's message; jucoreMsgId is matched together with kexinId,
     * the way received rows are addressed throughout this class.
     */
    public static void setLockBeginTimeByMsgIdAndKexinId(Context context, long messageId, String startCountDownStr, String kexinId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lockBeginTime", startCountDownStr);
        values.put("block_modify", 1);

        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId");
        condition.append(" = ? and ");
        condition.append("kexinId");
        condition.append(" = ?");
        db.update("chatgroupmessage", values, condition.toString(),
                new String[]{messageId + "", kexinId + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * First row other than messageId that shares fileObjectId and has lockLevel 0, or null, so a
     * caller can see whether another unlocked message still refers to the same file.
     */
    public static ChatGroupMessage getOtherMessageByFileObjectId(Context context, long objectId, long messageId, int pwdId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmessage", null,
                "fileObjectId" + "  = ? and " + "jucoreMsgId" + " != ? and " + "lockLevel" + " = ? ",
                new String[]{objectId + "", messageId + "", "0"},
                null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor, pwdId);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }

    /**
     * Own-message counterpart of setLockBeginTimeByMsgIdAndKexinId: matched by jucoreMsgId and
     * isSelf = 1 without kexinId.
     */
    public static void setLockBeginTimeBySelfMsgId(Context context, long messageId, String nowTime) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lockBeginTime", nowTime);
        values.put("block_modify", 1);

        StringBuffer condition = new StringBuffer();
        condition.append("jucoreMsgId");
        condition.append(" = ? and ");
        condition.append("isSelf");
        condition.append(" = ?");
        db.update("chatgroupmessage", values, condition.toString(), new String[]{messageId + "", "1"});

        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * data5 is aliased as requestSaveFlag so the cursor exposes it under that name next to the
     * chatgroup columns. Because of the left join the cg.* columns are NULL when the chat group
     * row is missing. Only the first matching row is used; null when none matches.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageByFileObjectId(long fileObjectId) {
        ChatGroupChatGroupMessage message = null;
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select  ");
        sql.append("cgm.kexinId,cgm.jucoreMsgId,cgm.isSelf,cgm.data5 as requestSaveFlag,cgm.fileObjectId,cgm.messgeType,cgm.lockLevel,cg.*");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");
        sql.append(" where ");
        sql.append("cgm.fileObjectId" + "  = ?  ");
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{fileObjectId + ""});

        if (cursor.moveToFirst()) {
            message = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return message;
    }

    /**
     * Re-encrypts message and subPath with pwdId and writes them with faceIndex and
     * aeskeyDecryptFailed to the row with this _id. Non-text messages (messageType != 0) store
     * relative paths, as insertMessage does. block_modify is not touched, so this change alone
     * does not queue the row for upload.
     */
    public static void updateEncryptedContent(ChatGroupMessage chatGroupMessage, int pwdId) {
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        LocalCrypto crypto = new LocalCrypto();
        String encryptedMessage = crypto.encryptText(chatGroupMessage.message, pwdId);
        String encryptedSubMessage = crypto.encryptText(chatGroupMessage.subPath, pwdId);

        // The values encrypted above are replaced for non-text types; text keeps its full value.
        if (chatGroupMessage.messageType != 0) {
            encryptedMessage = crypto.encryptText(PathUtil.toRelativePath(chatGroupMessage.message), pwdId);
            encryptedSubMessage = crypto.encryptText(PathUtil.toRelativePath(chatGroupMessage.subPath), pwdId);
        }

        ContentValues values = new ContentValues();
        values.put("message", encryptedMessage);
        values.put("subMessage", encryptedSubMessage);
        values.put("faceIndex", chatGroupMessage.faceIndex);
        values.put("aeskeyDecryptFailed", chatGroupMessage.aeskeyDecryptFlag);
        db.update("chatgroupmessage", values, "_id" + " = ?", new String[]{chatGroupMessage.id + ""});
        DatabaseHelper.closeCursor(db, null);
    }


    /**
     * Like getJoinedMessageByFileObjectId but also selects the content columns, with data3 aliased
     * as filetimeduration and data5 as requestSaveFlag, and builds the result with authorityId.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageByFileObjectIdAndAuthority(long fileObjectId, int authorityId) {
        ChatGroupChatGroupMessage message = null;
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("cgm.message,");
        sql.append("cgm.chatGroupId,");
        sql.append("cgm.subMessage,");
        sql.append("cgm.faceIndex,");
        sql.append("cgm.fileProgress,");
        sql.append("cgm.data3 as filetimeduration,");
        sql.append("cgm.kexinId,");
        sql.append("cgm.jucoreMsgId,");
        sql.append("cgm.isSelf,");
        sql.append("cgm.data5 as requestSaveFlag,");
        sql.append("cgm.fileObjectId,");
        sql.append("cgm.messgeType,");
        sql.append("cgm.lockLevel,");
        sql.append("cg.*");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");
        sql.append(" where ");
        sql.append("cgm.fileObjectId" + "  = ?  ");
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{fileObjectId + ""});

        if (cursor.moveToFirst()) {
            message = new ChatGroupChatGroupMessage(cursor, authorityId);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return message;
    }

    /**
     * Writes a long into the caller-named column of the row with this _id and queues the row for
     * upload. The column name goes into ContentValues as given; if it is "block_modify" the later
     * put replaces the value with 1.
     */
    public static void updateLongColumnById(Context context, long messageId, long value, String column) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values, "_id" + " = ?", new String[]{messageId + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Row by local _id, or null.
     */
    public static ChatGroupMessage getMessageById(Context context, long messageId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmessage", null,
                "_id" + "  = ?", new String[]{messageId + ""}, null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }

    /**
     * String variant of updateLongColumnById, with the same block_modify rule; the value is stored
     * as given, not encrypted.
     */
    public static void updateStringColumnById(Context context, long messageId, String value, String column) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values, "_id" + " = ?", new String[]{messageId + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Joined lookup of an own message by jucoreMsgId with isSelf = 1; first match or null.
     */
    public static ChatGroupChatGroupMessage getSelfJoinedMessageByMsgId(long messageId) {
        ChatGroupChatGroupMessage message = null;
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("cgm.kexinId,");
        sql.append("cgm.jucoreMsgId,");
        sql.append("cgm.isSelf,");
        sql.append("cgm.data5 as requestSaveFlag,");
        sql.append("cgm.fileObjectId,");
        sql.append("cgm.messgeType,");
        sql.append("cgm.lockLevel,");
        sql.append("cg.*");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");
        sql.append(" where ");
        sql.append("cgm.jucoreMsgId" + "  = ?  and " + "cgm.isSelf" + "  = ?  ");
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{messageId + "", "1"});

        if (cursor.moveToFirst()) {
            message = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return message;
    }

    /**
     * Sets a caller-named column on own messages with this jucoreMsgId; the value is stored as
     * given, not encrypted.
     */
    public static void updateColumnBySelfMsgId(Context context, long messageId, String value, String column) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);

        values.put("block_modify", 1);
        db.update("chatgroupmessage", values, "jucoreMsgId" + " = ?  and " + "isSelf" + " = ? ", new String[]{messageId + "", "1"});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Joined lookup by jucoreMsgId alone, so own and received rows can both match; the first row
     * returned wins.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageByMsgId(long messageId) {
        ChatGroupChatGroupMessage message = null;
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("cgm.kexinId,");
        sql.append("cgm.jucoreMsgId,");
        sql.append("cgm.isSelf,");
        sql.append("cgm.data5 as requestSaveFlag,");
        sql.append("cgm.fileObjectId,");
        sql.append("cgm.messgeType,");
        sql.append("cgm.lockLevel,");
        sql.append("cg.*");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");
        sql.append(" where ");
        sql.append("cgm.jucoreMsgId" + "  = ?  ");
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{messageId + ""});

        if (cursor.moveToFirst()) {
            message = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return message;
    }

    /**
     * Sets a caller-named column on the rows with this jucoreMsgId and kexinId, whatever isSelf
     * is.
     */
    public static void updateColumnByMsgIdAndKexinId(Context context, long msgId, String value, String column, long kexinIds) {

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        values.put("block_modify", 1);
        StringBuffer buffer = new StringBuffer();
        buffer.append("jucoreMsgId").append(" = ? and ");
        buffer.append("kexinId").append(" = ?  ");
        db.update("chatgroupmessage", values, buffer.toString(), new String[]{msgId + "", kexinIds + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Joined lookup by jucoreMsgId and kexinId; first match or null.
     */
    public static ChatGroupChatGroupMessage getJoinedMessageByMsgIdAndKexinId(long messageId, long kexinIds) {
        ChatGroupChatGroupMessage message = null;
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("cgm.kexinId,");
        sql.append("cgm.jucoreMsgId,");
        sql.append("cgm.isSelf,");
        sql.append("cgm.data5 as requestSaveFlag,");
        sql.append("cgm.fileObjectId,");
        sql.append("cgm.messgeType,");
        sql.append("cgm.lockLevel,");
        sql.append("cg.*");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");
        sql.append(" where ");
        sql.append("cgm.jucoreMsgId" + "  = ?   and " + "cgm.kexinId" + "  = ?  ");
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{messageId + "", kexinIds + ""});

        if (cursor.moveToFirst()) {
            message = new ChatGroupChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return message;
    }

    /**
     * Sets the column of the received type 6 message of the sender with the given data7
     * and broadcasts its _id.
     *
     * @param context
     * @param value
     * @param column
     */
    public static void updateReceivedPhotoColumn(Context context, int value, String column, long senderKexinId, int orderNumber) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        // Only the first matching row is used. _id stays 0 when nothing matches, which skips both
        // the update and the broadcast.
        long _id = 0;
        String sql = "select _id from chatgroupmessage where messageHigh = 0 and kexinId = " + senderKexinId
                + " and messgeType = 6 and isSelf = 0 and data7 = " + orderNumber;

        Logger.logInfo("ChatGroupMessageTableOperation", "query = " + sql);
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            // _id is read with getInt, so it is limited to int range before being widened to long.
            _id = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        if (_id > 0) {
            ContentValues values = new ContentValues();
            values.put(column, value);
            values.put("block_modify", 1);
            StringBuffer buffer = new StringBuffer();

            buffer.append("_id").append(" = ?  ");
            db.update("chatgroupmessage", values, buffer.toString(), new String[]{_id + ""});

            // The broadcast carries the updated row's _id under the key "id".
            Bundle bundle = new Bundle();
            bundle.putLong("id", _id);
            Context appContext = UserSession.getInstance().getAppContext();
            BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_CHAT_UNREAD_MSG_REDEEM, appContext, bundle);
        }

        DatabaseHelper.closeCursor(db, cursor);
    }


    /**
     * Own message by jucoreMsgId, or null.
     */
    public static ChatGroupMessage getSelfMessageByMsgId(Context context, long messageId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "isSelf" + "  = ?",
                new String[]{messageId + "", "1"},
                null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }

    /**
     * Encrypts value with pwdId before writing it to the caller-named column of own messages with
     * this jucoreMsgId; marks them for upload.
     */
    public static void encryptAndUpdateSelfColumn(Context context, long messageId,
                                                  String value, String column, int pwdId) {
        LocalCrypto crypto = new LocalCrypto();
        String encryptedSubMessage = crypto.encryptText(value, pwdId);

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, encryptedSubMessage);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values,
                "jucoreMsgId" + " = ? and " + "isSelf" + " = ?",
                new String[]{messageId + "", "1"});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * As getSelfMessageByMsgId, but the row is read with pwdId.
     */
    public static ChatGroupMessage getSelfMessageByMsgIdAndAuthority(Context context, long messageId, int pwdId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "isSelf" + "  = ?",
                new String[]{messageId + "", "1"},
                null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor, pwdId);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }

    /**
     * Encrypts value with pwdId and writes it to the caller-named column of the row with this _id;
     * marks it for upload.
     */
    public static void encryptAndUpdateColumnById(Context context, long messageId,
                                                  String value, String column, int pwdId) {
        LocalCrypto crypto = new LocalCrypto();
        String encryptedSubMessage = crypto.encryptText(value, pwdId);

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, encryptedSubMessage);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values,
                "_id" + " = ?", new String[]{messageId + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * First row with this jucoreMsgId regardless of isSelf or sender, or null.
     */
    public static ChatGroupMessage getMessageByMsgId(Context context, long messageId, int pwdId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        Cursor cursor = db.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? ",
                new String[]{messageId + ""},
                null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor, pwdId);
        }

        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }

    /**
     * Does nothing when message or context is null. For photo messages (type 2) the album entry is
     * removed first; then the row is kept but isDeleteFromRemote becomes 11, the value
     * markRecalledByMsgIds writes and deleteAllRecalledDeleteMessages later deletes by. The search
     * queries hide received rows carrying 11.
     */
    public static void recallMessageAndDeletePhoto(ChatGroupMessage message, Context context) {
        if (message == null || context == null) {
            return;
        }
        FileLog.logStackTrace();
        Logger.logInfo("updateMessageRecallStatusAndDeleteReceivedPhoto", "jucoreMsgId = " + message.jucoreMsgId);

        if (message.messageType == 2) {
            // delete the stored photo of this message
            AlbumDataTableOperation.deleteByMsgId(message.jucoreMsgId, context);
        }
        ChatGroupMessageTableOperation.updateLongColumnById(context, message.id, 11L, "isDeleteFromRemote");
    }

    /**
     * Rows of one sender whose jucoreMsgId is in msgNoList. The ids are written into the SQL as
     * numbers from optLong, so an entry that is not a number becomes 0; kexinId is the only bound
     * argument.
     */
    public static ArrayList<ChatGroupMessage> getMessagesByMsgIds(Context context, JSONArray msgNoList, long kexinId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer buffer = new StringBuffer("select * from ");
        buffer.append("chatgroupmessage");
        buffer.append(" where ");
        buffer.append("kexinId");
        buffer.append("  = ?  and ");
        buffer.append("jucoreMsgId");
        buffer.append("  in ( ");

        for (int i = 0; i < msgNoList.length(); i++) {
            buffer.append(msgNoList.optLong(i));
            if (i == msgNoList.length() - 1) {
                buffer.append(" )");
            } else {
                buffer.append(" ,");
            }
        }
        Logger.logInfo("getMessageByMsgIdForReceiver list++++++++++++++++++++++", buffer.toString());

        ArrayList<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
        Cursor cursor = db.rawQuery(buffer.toString(), new String[]{kexinId + ""});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(new ChatGroupMessage(cursor));
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * Sets isDeleteFromRemote to 11 for one sender's rows whose jucoreMsgId is listed; an empty
     * list returns without touching the database. Each id is bound, kexinId first, matching the
     * placeholder order.
     */
    public static void markRecalledByMsgIds(ArrayList<String> messageId, String kexinId, Context context) {
        if (messageId != null && messageId.size() == 0) {
            return;
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        List<String> args = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("update chatgroupmessage set isDeleteFromRemote = 11");
        buffer.append("  where ");
        buffer.append("kexinId");
        buffer.append(" = ?");
        args.add(kexinId);
        buffer.append(" and jucoreMsgId in ( ");

        for (int i = 0; i < messageId.size(); i++) {
            buffer.append("?");
            args.add(messageId.get(i));
            if (i == messageId.size() - 1) {
                buffer.append(" )");
            } else {
                buffer.append(" ,");
            }
        }
        Logger.logInfo("updateMessageRecallStatusInMsgIdArray++++++++++++++++++++++", buffer.toString());
        db.execSQL(buffer.toString(), args.toArray());

        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * First row with this jucoreMsgId and kexinId, read with pwdId; null when none.
     */
    public static ChatGroupMessage getMessageByMsgIdKexinAuthority(Context context, long messageId, int pwdId, String kexinId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        Cursor cursor = db.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "kexinId" + "  = ?  ",
                new String[]{messageId + "", kexinId + ""},
                null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor, pwdId);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }

    /**
     * Sets isReadedFlag on the row msg refers to; nothing happens when msg is null. Received rows
     * are matched by messageId, the sender's kexinId and isSelf = 0; own rows only by messageId
     * and isSelf = 1, so the two argument arrays differ in length.
     */
    public static void updateReadedFlag(Context context, long messageId, int flag, ChatGroupMessage msg) {
        if (msg == null) {
            return;
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", flag);
        values.put("block_modify", 1);
        StringBuffer buffer = new StringBuffer();
        buffer.append("jucoreMsgId");
        buffer.append(" = ? ");
        String[] arg = null;
        if (msg.isSelf == 0) {
            buffer.append(" and ");
            buffer.append("kexinId");
            buffer.append(" = ? ");
            buffer.append(" and ");
            buffer.append("isSelf");
            buffer.append(" = ? ");
            arg = new String[]{messageId + "", msg.kexinId, msg.isSelf + ""};
        } else {
            buffer.append(" and ");
            buffer.append("isSelf");
            buffer.append(" = ? ");
            arg = new String[]{messageId + "", msg.isSelf + ""};
        }
        db.update("chatgroupmessage", values, buffer.toString(), arg);
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * First row with this jucoreMsgId and kexinId, or null.
     */
    public static ChatGroupMessage getMessageByMsgIdAndKexinId(Context context, long messageId, long kexinId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmessage", null,
                "jucoreMsgId" + "  = ? and " + "kexinId" + "  = ? ",
                new String[]{messageId + "", kexinId + ""}, null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage msg = null;

        if (!cursor.isAfterLast()) {
            msg = new ChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return msg;
    }


    /**
     * For own messages with this jucoreMsgId: sets isReadedFlag, adds one to readedCount and
     * queues the row for upload in one statement, so the increment is done by SQLite and not from
     * an earlier read.
     */
    public static void incrementReadedCount(Context ct, long messageId, int isReadedFlag) {
        DatabaseHelper.getInstanceForContext(ct);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        buffer.append("chatgroupmessage");
        buffer.append(" set ");
        buffer.append("isReadedFlag = ? , ");
        buffer.append("readedCount = readedCount+1  ,");
        buffer.append("block_modify = 1");
        buffer.append(" where jucoreMsgId = ? and " + "isSelf" + " = ? ");
        db.execSQL(buffer.toString(), new String[]{isReadedFlag + "", messageId + "", 1 + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * select message of type 0, 100 or 9 from all group chat messages of the
     * current authority and keep those that match the text.
     *
     * @param context : context
     * @param text    : text be searched
     * @return : list of ChatGroupMessageItem
     */
    public static List<ChatGroupMessageItem> searchTextMessages(Context context, String text) {
        // The message column is stored encrypted, so the text cannot be matched in SQL; every
        // candidate row becomes an item and is filtered with checkPermission. Errors are logged
        // and the items collected so far are returned.
        int authorityId = UserSession.getOrCreate(context).getCurrentUserId();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select ");
        strBuffer.append("cgm._id,");
        strBuffer.append("cgm.messgeType,");
        strBuffer.append("cgm.chatterName,");
        strBuffer.append("cgm.time,");
        strBuffer.append("cgm.isself,");
        strBuffer.append("cgm.message,");
        strBuffer.append("cgm.chatGroupId,");
        strBuffer.append("cgm.faceIndex,");
        strBuffer.append("cgm.kexinId,");
        strBuffer.append("cgm.submessage,");
        strBuffer.append("cgm.locklevel,");
        strBuffer.append("cgm.isDeleteFromRemote,");
        strBuffer.append("cg.*");
        strBuffer.append(" from ");
        strBuffer.append("chatgroupmessage" + " cgm");
        strBuffer.append(" left join ");
        strBuffer.append("chatgroup" + " cg");
        strBuffer.append(" on cgm.chatGroupId=cg.id ");
        strBuffer.append(" where ");
        strBuffer.append("( ");
        strBuffer.append("cgm.messgeType = ");
        strBuffer.append("0 or ");
        strBuffer.append("cgm.messgeType = ");
        strBuffer.append("100 or ");
        strBuffer.append("cgm.messgeType = ");
        strBuffer.append("9");
        strBuffer.append(" ) ");
        strBuffer.append(" and ");
        strBuffer.append("cgm.aeskeyDecryptFailed = 0");
        strBuffer.append(" and ");
        strBuffer.append("cgm.data1 = 0");

        // With this condition on cg, messages whose chat group row is missing are dropped even
        // though the join is a left join.
        strBuffer.append(" and cg.authorityId = " + authorityId);
        // Own messages are always kept; received ones are hidden once isDeleteFromRemote is 10 or
        // 11, the values deleteAllSoftDeletedMessages and deleteAllRecalledDeleteMessages delete
        // by.
        strBuffer.append(" and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 )");

        strBuffer.append(" order by cgm._id desc");
        String sql = strBuffer.toString();
        List<ChatGroupMessageItem> results = new ArrayList<ChatGroupMessageItem>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    ChatGroupMessageItem tmp = new ChatGroupMessageItem(cursor, authorityId);
                    boolean hasSearchStr = tmp.checkPermission(text);
                    if (hasSearchStr) {
                        results.add(tmp);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getMessageForSearch exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return results;
    }

    /**
     * @param context
     * @param messageId
     * @param isReadedFlag : new flag, set only where the flag is 10
     */
    public static void updateUnreadFlagByMsgId(Context context, long messageId, int isReadedFlag) {
        // Changes isReadedFlag only while it is still 10, so a row that has already moved on keeps
        // its flag. Matches by jucoreMsgId only, own and received rows alike.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", isReadedFlag);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values,
                "jucoreMsgId" + " = ? and " + "isReadedFlag" + " = ?", new String[]{messageId + "", "10"});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * select text messages of a chat group that match the search text.
     *
     * @param context
     * @param searchText
     * @return
     */
    public static List<ChatGroupMessageItem> searchChatGroupMessages(Context context, String searchText, int chatGroupId) {
        // Only type 0 rows of one group, newest first; matching happens after decryption through
        // checkPermission. Unlike searchTextMessages, a query error here is not caught.
        int authorityId = UserSession.getOrCreate(context).getCurrentUserId();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select ");
        strBuffer.append("cgm._id,");
        strBuffer.append("cgm.messgeType,");
        strBuffer.append("cgm.chatterName,");
        strBuffer.append("cgm.time,");
        strBuffer.append("cgm.isself,");
        strBuffer.append("cgm.message,");
        strBuffer.append("cgm.chatGroupId,");
        strBuffer.append("cgm.faceIndex,");
        strBuffer.append("cgm.kexinId,");
        strBuffer.append("cgm.submessage,");
        strBuffer.append("cgm.locklevel,");
        strBuffer.append("cgm.isDeleteFromRemote,");
        strBuffer.append("cg.*");
        strBuffer.append(" from ");
        strBuffer.append("chatgroupmessage" + " cgm");
        strBuffer.append(" left join ");
        strBuffer.append("chatgroup" + " cg");
        strBuffer.append(" on cgm.chatGroupId=cg.id ");
        strBuffer.append(" where ");
        strBuffer.append("cgm.messgeType = ");
        strBuffer.append(0);
        strBuffer.append(" and ");
        strBuffer.append("cgm.chatGroupId = ");
        strBuffer.append(chatGroupId + "");
        strBuffer.append("  and ");
        strBuffer.append("cgm.aeskeyDecryptFailed = 0");
        strBuffer.append(" and ");
        strBuffer.append("cgm.data1 = 0");
        strBuffer.append(" and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 )");

        strBuffer.append(" order by cgm._id desc");
        String sql = strBuffer.toString();

        List<ChatGroupMessageItem> results = new ArrayList<ChatGroupMessageItem>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessageItem tmp = new ChatGroupMessageItem(cursor, authorityId);
                boolean hasSearchStr = tmp.checkPermission(searchText);
                if (hasSearchStr) {
                    results.add(tmp);
                }
            } while (cursor.moveToNext());
        }

        DatabaseHelper.closeCursor(db, cursor);
        return results;
    }


    /**
     * Own message only, and only while isReadedFlag is 10; rows in any other state are left as
     * they are.
     */
    public static void markReadedSelf10(Context context, long messageId, int isReadedFlag) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", isReadedFlag);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values,
                "jucoreMsgId" + " = ?  and " + "isReadedFlag" + " = ? and " + "isSelf" + " = ?",
                new String[]{messageId + "", "10", "1"});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * select messages of type 0, 100 or 9 of a chat group that match the search text.
     *
     * @return
     */
    public static List<ChatGroupMessageItem> searchAllTypeMessages(Context context, String searchText, int chatGroupId) {
        // Same filters as searchTextMessages (types 0, 100 and 9, shown rows, hidden received
        // deletions) restricted to one chat group and not limited by authority.
        int authorityId = UserSession.getOrCreate(context).getCurrentUserId();


        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select ");
        strBuffer.append("cgm._id,");
        strBuffer.append("cgm.messgeType,");
        strBuffer.append("cgm.chatterName,");
        strBuffer.append("cgm.time,");
        strBuffer.append("cgm.isself,");
        strBuffer.append("cgm.message,");
        strBuffer.append("cgm.chatGroupId,");
        strBuffer.append("cgm.faceIndex,");
        strBuffer.append("cgm.kexinId,");
        strBuffer.append("cgm.submessage,");
        strBuffer.append("cgm.locklevel,");
        strBuffer.append("cgm.isDeleteFromRemote,");
        strBuffer.append("cg.*");
        strBuffer.append(" from ");
        strBuffer.append("chatgroupmessage" + " cgm");
        strBuffer.append(" left join ");
        strBuffer.append("chatgroup" + " cg");
        strBuffer.append(" on cgm.chatGroupId=cg.id ");
        strBuffer.append(" where ");
        strBuffer.append("( ");
        strBuffer.append("cgm.messgeType = ");
        strBuffer.append("0 or ");
        strBuffer.append("cgm.messgeType = ");
        strBuffer.append("100 or ");
        strBuffer.append("cgm.messgeType = ");
        strBuffer.append("9");
        strBuffer.append(" ) ");
        strBuffer.append("and ");
        strBuffer.append("cgm.aeskeyDecryptFailed = 0");
        strBuffer.append(" and ");
        strBuffer.append("cgm.data1 = 0");
        strBuffer.append(" and ( (cgm.isDeleteFromRemote != 10 and cgm.isDeleteFromRemote != 11 and isself = 0 ) or isself = 1 ) ");
        strBuffer.append("and ");
        strBuffer.append("cgm.chatGroupId = ");
        strBuffer.append(chatGroupId);
        strBuffer.append(" order by cgm._id desc");
        String sql = strBuffer.toString();

        List<ChatGroupMessageItem> results = new ArrayList<ChatGroupMessageItem>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    ChatGroupMessageItem tmp = new ChatGroupMessageItem(cursor, authorityId);
                    boolean hasSearchStr = tmp.checkPermission(searchText);
                    if (hasSearchStr) {
                        results.add(tmp);
                    }
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getMessageForSearch exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return results;
    }

    /**
     * Sets the readed flag of an own message whose flag is 12.
     *
     * @param context
     * @param messageId
     * @param isReadedFlag
     */
    public static void markReadedSelf12(Context context, long messageId, int isReadedFlag) {
        // Only own rows still at 12 change, so repeating the call after the flag has moved on has
        // no effect.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", isReadedFlag);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values,
                "jucoreMsgId" + " = ? and " + "isReadedFlag" + " = ? and " + "isSelf" + " = ?",
                new String[]{messageId + "", "12", "1"});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * The last message of every chat group of the current authority.
     */
    public static List<ChatGroupMessageItem> getLastMessagePerGroup(Context context) {
        // The inner query picks the highest _id of each chat group over the whole table, before
        // the authority and shown-row filters. A group whose newest row has aeskeyDecryptFailed or
        // data1 other than 0 is left out instead of falling back to an older row.
        UserSession userSession = UserSession.getOrCreate(context);
        List<ChatGroupMessageItem> lastMsgs = new ArrayList<ChatGroupMessageItem>();
        if (userSession == null) {
            Logger.logInfo("getMessageFromJoinTable", "KexinData is null");
            return lastMsgs;
        }
        int authorityId = userSession.getCurrentUserId();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select ");
        strBuffer.append("cgm._id,");
        strBuffer.append("cgm.messgeType,");
        strBuffer.append("cgm.chatterName,");
        strBuffer.append("cgm.faceIndex,");
        strBuffer.append("cgm.time,");
        strBuffer.append("cgm.message,");
        strBuffer.append("cgm.chatGroupId,");
        strBuffer.append("cgm.isself,");
        strBuffer.append("cgm.kexinId,");
        strBuffer.append("cgm.submessage,");
        strBuffer.append("cgm.locklevel,");
        strBuffer.append("cgm.isDeleteFromRemote,");
        strBuffer.append("cgm.isReadedFlag,");
        strBuffer.append("cg.*");
        strBuffer.append(" from ");
        strBuffer.append("(");
        strBuffer.append(" select * from ");
        strBuffer.append("chatgroupmessage where _id");
        strBuffer.append(" in ");
        strBuffer.append("(select max(_id) maxid from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" group by ");
        strBuffer.append("chatGroupId)");
        strBuffer.append("  ) cgm");
        strBuffer.append(" left join ");
        strBuffer.append("chatgroup" + " cg");
        strBuffer.append(" on cgm.chatGroupId=cg.id");

        strBuffer.append(" where cg.authorityId =" + authorityId);

        strBuffer.append(" and ");
        strBuffer.append("cgm.aeskeyDecryptFailed = 0");
        strBuffer.append(" and ");
        strBuffer.append("cgm.data1 = 0");

        strBuffer.append(" order by cgm._id desc");
        String sql = strBuffer.toString();

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessageItem tmp = new ChatGroupMessageItem(cursor, authorityId, true);
                lastMsgs.add(tmp);
            } while (cursor.moveToNext());

        }
        DatabaseHelper.closeCursor(db, cursor);
        return lastMsgs;
    }

    /**
     * Own rows with this jucoreMsgId move to flag only from isReadedFlag 12 or 0; rows in other
     * states keep theirs.
     */
    public static void updateReadedFlagBySelfOrReceived(Context context, long objectId, int flag) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isReadedFlag", flag);
        values.put("block_modify", 1);
        StringBuffer buffer = new StringBuffer();
        buffer.append("jucoreMsgId");
        buffer.append(" = ? and ( ");
        buffer.append("isReadedFlag");
        buffer.append(" = ? or ");
        buffer.append("isReadedFlag");
        buffer.append(" = ? ) and ");
        buffer.append("isSelf");
        buffer.append(" = ?");
        db.update("chatgroupmessage", values, buffer.toString(),
                new String[]{objectId + "", "12", "0", "1"});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Messages of type 2, 102 or 5 of a chat group.
     *
     * @param context
     * @param chatGroupId
     * @return
     */
    public static List<ChatGroupMessage> getMessagesByType(Context context, int chatGroupId) {
        // Rows of one group with messageType 2, 102 or 5 in table order, tagged with the current
        // user id.
        int authorityId = UserSession.getInstance().getCurrentUserId();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();

        StringBuffer selection = new StringBuffer();
        selection.append("chatGroupId" + "  = ? and ( ");
        selection.append("messgeType" + "  = ? ");
        selection.append(" or ");
        selection.append("messgeType" + "  = ? ");
        selection.append(" or ");
        selection.append("messgeType" + "  = ? ) ");

        Cursor cursor = db.query("chatgroupmessage", null,
                selection.toString(),
                new String[]{chatGroupId + "", "2", "102", "5"},
                null, null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            list.add(new ChatGroupMessage(cursor, authorityId));
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * Writes message into subMessage unchanged; no encryption is done here, so the caller passes
     * the stored form.
     */
    public static void updateSubMessage(long messageId, String message) {
        DatabaseHelper.getInstanceForContext(UserSession.getInstance().getAppContext());
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("subMessage", message);
        values.put("block_modify", 1);
        db.update("chatgroupmessage", values,
                "_id" + " = ?", new String[]{messageId + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Messages of the given group whose aes key decryption failed.
     */
    public static List<ChatGroupMessage> getMessagesByGroupOwner(long groupId, long groupOwnerId,
                                                                 int authValue, int groupType) {
        // Rows of one chat group, identified by authority, groupId, owner and groupType, whose
        // aeskeyDecryptFailed is -1, the case in which saveMessage stores text unencrypted. Each
        // row is built with authValue as the authority.
        List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("cgm.*");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");
        sql.append(" where ");
        sql.append("cg.authorityId" + " = ? and ");
        sql.append("cg.groupId" + "  = ? and ");
        sql.append("cg.groupOwnerId" + "  = ? and ");
        sql.append("cg.groupType" + "  = ? and ");
        sql.append("cgm.aeskeyDecryptFailed" + "  = ? ");

        Cursor cursor = db.rawQuery(sql.toString(), new String[]{authValue + "", groupId + "",
                groupOwnerId + "", groupType + "", "-1"});

        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessage message = new ChatGroupMessage(cursor, authValue, true);
                list.add(message);
            } while (cursor.moveToNext());
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * Writes the same value into message and subMessage and sets data1 to 0, which lets the row
     * pass the data1 = 0 filter of the listing queries. block_modify is not set.
     */
    public static void updateMessageAndSubMessage(String message, long messageId) {
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("subMessage", message);
        values.put("data1", 0);
        db.update("chatgroupmessage", values,
                "_id" + " = ?", new String[]{messageId + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * chat groups of the current authority with data7 = 0 that have no messages.
     *
     * @param context : context
     * @return : one item per chat group
     */
    public static List<ChatGroupMessageItem> getNoSoftDeleteGroupLastMessages(Context context) {
        // The left join from chatgroup and the is-null test keep only chat groups with no message
        // row at all; every cgm column comes back NULL. data7 = 0 is the value insertMessage and
        // saveMessage write to the group through ChatGroupTable.updateIntColumn. Grouping by cg.id
        // yields one item per group.
        UserSession userSession = UserSession.getOrCreate(context);
        List<ChatGroupMessageItem> lastMsgs = new ArrayList<ChatGroupMessageItem>();
        if (userSession == null) {
            Logger.logInfo("getMessageNoSoftDeleteFromChatGroupTable", "KexinData is null");
            return lastMsgs;
        }
        int authorityId = userSession.getCurrentUserId();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select ");
        strBuffer.append("cgm._id,");
        strBuffer.append("cgm.messgeType,");
        strBuffer.append("cgm.chatterName,");
        strBuffer.append("cgm.faceIndex,");
        strBuffer.append("cgm.time,");
        strBuffer.append("cgm.message,");
        strBuffer.append("cgm.chatGroupId,");
        strBuffer.append("cgm.isself,");
        strBuffer.append("cgm.kexinId,");
        strBuffer.append("cgm.submessage,");
        strBuffer.append("cgm.locklevel,");
        strBuffer.append("cgm.isDeleteFromRemote,");
        strBuffer.append("cgm.isReadedFlag,");
        strBuffer.append("cg.*");
        strBuffer.append(" from ");
        strBuffer.append("chatgroup" + " cg");
        strBuffer.append(" left join ");
        strBuffer.append("chatgroupmessage" + " cgm");
        strBuffer.append(" on cgm.chatGroupId=cg.id");

        strBuffer.append(" where ");

        strBuffer.append("cg.authorityId =" + authorityId);
        strBuffer.append(" and ");
        strBuffer.append(" cg.data7 = 0");
        strBuffer.append(" and ");
        strBuffer.append("(cgm.chatGroupId is null) ");

        strBuffer.append(" group by ");
        strBuffer.append("cg.id ");

        String sql = strBuffer.toString();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                ChatGroupMessageItem tmp = new ChatGroupMessageItem(cursor, authorityId, true);
                lastMsgs.add(tmp);
            } while (cursor.moveToNext());

        }
        DatabaseHelper.closeCursor(db, cursor);
        return lastMsgs;
    }

    /**
     * Unread count (isReadedFlag = -2) of shown rows for the current authority, keyed by local
     * chat group id.
     */
    public static HashMap<Integer, Integer> getUnreadCountByChatGroupId(Context context) {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        UserSession userSession = UserSession.getOrCreate(context);
        if (userSession == null) {
            return result;
        }
        int authorityId = userSession.getCurrentUserId();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("isReadedFlag");
        builder.append(" = ? ");
        StringBuilder builder1 = new StringBuilder();
        builder1.append("select ");
        builder1.append("cgm._id,");
        builder1.append("count(cgm._id) as messagesum,");
        builder1.append("cgm.time,");
        builder1.append("cgm.message,");
        builder1.append("cgm.chatGroupId,");
        builder1.append("cgm.kexinId,");
        builder1.append("cg.*");
        builder1.append(" from ");
        builder1.append("chatgroupmessage" + " cgm");
        builder1.append(" left join ");
        builder1.append("chatgroup" + " cg");
        builder1.append(" on cgm.chatGroupId=cg.id");
        builder1.append(" where cg.authorityId =" + authorityId);
        builder1.append(" and cgm.isReadedFlag = -2");
        builder1.append(" and cgm.aeskeyDecryptFailed = 0");
        builder1.append(" and cgm.data1 = 0");
        builder1.append(" group by ");
        builder1.append("cgm.chatGroupId");
        builder1.append(" order by ");
        builder1.append("cgm._id desc");

        String sql = builder1.toString();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            do {
                int groupId = cursor.getInt(cursor.getColumnIndex("chatGroupId"));
                int count = cursor.getInt(cursor.getColumnIndex("messagesum"));
                result.put(groupId, count);
            } while (cursor.moveToNext());
        }
        DatabaseHelper.closeCursor(db, cursor);
        return result;
    }

    /**
     * Same count keyed by groupOwnerId; chat groups sharing an owner are summed into one entry.
     */
    public static HashMap<String, Integer> getUnreadCountByGroupOwner(Context context) {
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        UserSession userSession = UserSession.getOrCreate(context);
        if (userSession == null) {
            return result;
        }
        int authorityId = userSession.getCurrentUserId();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuilder builder = new StringBuilder();
        builder.append("isReadedFlag");
        builder.append(" = ? ");

        StringBuilder builder1 = new StringBuilder();
        builder1.append("select ");
        builder1.append("cgm._id,");
        builder1.append("count(cgm._id) as messagesum,");
        builder1.append("cgm.time,");
        builder1.append("cgm.message,");
        builder1.append("cgm.chatGroupId,");
        builder1.append("cgm.kexinId,");
        builder1.append("cg.*");
        builder1.append(" from ");
        builder1.append("chatgroupmessage" + " cgm");
        builder1.append(" left join ");
        builder1.append("chatgroup" + " cg");
        builder1.append(" on cgm.chatGroupId=cg.id");
        builder1.append(" where cg.authorityId =" + authorityId);
        builder1.append(" and cgm.isReadedFlag = -2");
        builder1.append(" and cgm.aeskeyDecryptFailed = 0");
        builder1.append(" and cgm.data1 = 0");
        builder1.append(" group by ");
        builder1.append("cg.groupOwnerId");
        builder1.append(" order by ");
        builder1.append("cgm._id desc");

        String sql = builder1.toString();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                String groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
                int messagesum = cursor.getInt(cursor.getColumnIndex("messagesum"));
                result.put(groupOwnerId, messagesum);
            } while (cursor.moveToNext());
        }
        DatabaseHelper.closeCursor(db, cursor);
        return result;
    }

    /**
     * jucoreMsgId of every own message in all groups; duplicates collapse in the set. On error the
     * set holds whatever was read before it.
     */
    public static HashSet<Long> getSenderMsgIds() {
        HashSet<Long> cache = new HashSet<Long>();
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuilder builder = new StringBuilder();
        builder.append("isSelf");
        builder.append("  = ?");

        Cursor cursor = null;
        try {
            cursor = db.query("chatgroupmessage", null, builder.toString(),
                    new String[]{"1"}, null, null, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                long objectId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
                cache.add(objectId);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "addSenderMsgIdToCache exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return cache;
    }

    /**
     * Unread count per chat group keyed by cg.groupId, with the values bound as arguments and no
     * data1 filter. Two chat groups of the authority with the same groupId end in one entry, the
     * later put winning.
     */
    public static HashMap<Long, Integer> getUnreadCountByGroupId(Context context) {

        HashMap<Long, Integer> result = new HashMap<Long, Integer>();
        UserSession userSession = UserSession.getOrCreate(context);
        if (userSession == null) {
            return result;
        }
        int authorityId = userSession.getCurrentUserId();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder1 = new StringBuilder();
        builder1.append("select ");
        builder1.append("cgm._id,");
        builder1.append("cgm.messgeType,");
        builder1.append("cgm.chatterName,");
        builder1.append("cgm.time,");
        builder1.append("cgm.message,");
        builder1.append("count(cgm._id) messagesum,");
        builder1.append("cgm.chatGroupId,");
        builder1.append("cg.groupId,");
        builder1.append("cg.groupName,");
        builder1.append("cg.groupType,");
        builder1.append("cg.id");
        builder1.append(" from ");
        builder1.append("chatgroupmessage" + " cgm");
        builder1.append(" left join ");
        builder1.append("chatgroup" + " cg");
        builder1.append(" on cgm.chatGroupId=cg.id");
        builder1.append(" where cgm.isReadedFlag=? ");
        builder1.append(" and cgm.aeskeyDecryptFailed=? ");
        builder1.append("and cg.authorityId = ? ");
        builder1.append("group by ");
        builder1.append("cgm.chatGroupId");
        builder1.append(" order by ");
        builder1.append("cgm._id desc");

        String sql = builder1.toString();
        Cursor cursor = db.rawQuery(sql, new String[]{"-2", "0", authorityId + ""});

        if (cursor.moveToFirst()) {
            do {
                long groupId = cursor.getLong(cursor.getColumnIndex("groupId"));
                int num = cursor.getInt(cursor.getColumnIndex("messagesum"));
                result.put(groupId, num);
            } while (cursor.moveToNext());
        }
        DatabaseHelper.closeCursor(db, cursor);
        return result;
    }

    /**
     * delete the messages with data5 = 3 whose file object id is one of the list's.
     *
     * @param list : list of message should be deleted
     * @return : the number of rows affected.
     */
    public static int batchDeleteByFileObjectIdAndReceiverMiddle(ArrayList<ChatGroupMessage> list) {
        // Deletes rows with data5 = 3 whose fileObjectId matches any message in the list; the ids
        // are written into the SQL as numbers and only "3" is bound. Returns the number of rows
        // deleted. No BlockMessageSync call is made here, unlike the single-id variant.
        FileLog.logStackTrace();
        Logger.logInfo("batchDeleteMessageByFileObjectIdAndReceiverMiddleMsg", "list = " + list.size());
        int result = 0;
        DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("data5");
        builder.append(" = ? and ");
        builder.append("fileObjectId");
        builder.append("  in ( ");
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i).fileObjectId);
            if (i == list.size() - 1) {
                builder.append(" )");
            } else {
                builder.append(" , ");
            }
        }
        result = db.delete("chatgroupmessage", builder.toString(),
                new String[]{"3"});
        DatabaseHelper.closeCursor(db, null);
        return result;
    }

    /**
     * Unread chat groups with this groupId for the current authority, keyed by local chat group
     * id; only id, groupId, groupOwnerId, groupType and unreadMsgCount are filled.
     */
    public static HashMap<Integer, ChatGroup> getUnreadChatGroups(String groupId) {
        UserSession userSession = UserSession.getInstance();
        HashMap<Integer, ChatGroup> result = new HashMap<Integer, ChatGroup>();
        if (userSession == null) {
            return result;
        }
        int authorityId = userSession.getCurrentUserId();

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder1 = new StringBuilder();
        builder1.append("select ");
        builder1.append("cgm._id,");
        builder1.append("cgm.messgeType,");
        builder1.append("cgm.chatterName,");
        builder1.append("cgm.time,");
        builder1.append("cgm.message,");
        builder1.append("count(cgm._id) messagesum,");
        builder1.append("cgm.chatGroupId,");
        builder1.append("cg.groupId,");
        builder1.append("cg.groupName,");
        builder1.append("cg.groupType,");
        builder1.append("cg.id,");
        builder1.append("cg.groupOwnerId");
        builder1.append(" from ");
        builder1.append("chatgroupmessage" + " cgm");
        builder1.append(" left join ");
        builder1.append("chatgroup" + " cg");
        builder1.append(" on cgm.chatGroupId=cg.id");
        builder1.append(" where cgm.isReadedFlag=? ");
        builder1.append(" and cgm.aeskeyDecryptFailed=? ");
        builder1.append("and cg.authorityId = ? ");
        builder1.append("and cg.groupId = ? ");
        builder1.append("group by ");
        builder1.append("cgm.chatGroupId");
        builder1.append(" order by ");
        builder1.append("cgm._id desc");

        String sql = builder1.toString();
        String[] selectArgs = new String[]{"-2", "0", authorityId + "", groupId};
        Cursor cursor = db.rawQuery(sql, selectArgs);

        if (cursor.moveToFirst()) {
            do {
                int chatGroupId = cursor.getInt(cursor.getColumnIndex("id"));
                String groupIdStr = cursor.getString(cursor.getColumnIndex("groupId"));
                int unreadCount = cursor.getInt(cursor.getColumnIndex("messagesum"));
                String groupOwnerId = cursor.getString(cursor.getColumnIndex("groupOwnerId"));
                int groupType = cursor.getInt(cursor.getColumnIndex("groupType"));
                if (unreadCount > 0) {
                    ChatGroup chatGroup = new ChatGroup();
                    chatGroup.id = chatGroupId;
                    chatGroup.groupId = groupIdStr;
                    chatGroup.groupOwnerId = groupOwnerId;
                    chatGroup.unreadMsgCount = unreadCount;
                    chatGroup.groupType = groupType;
                    result.put(chatGroupId, chatGroup);
                }
            } while (cursor.moveToNext());
        }
        DatabaseHelper.closeCursor(db, cursor);
        return result;
    }

    /**
     * True when the group has more shown messages than count; false without a context.
     */
    public static boolean hasShowMessagesAbove(int groupId, int count, Context context) {
        if (context == null)
            return false;
        int showMessageCount = getShowMessageCount(context, groupId);
        return showMessageCount > count;
    }

    /**
     * get the messages that have the given block number.
     *
     * @param blk : block number
     * @return list of ChatGroupMessages
     */
    public static ArrayList<ChatGroupMessage> getBlockMessages(int blk) {
        // Rows of one block across all authorities; each message is read with the authority of its
        // own chat group, and groups of type 9 are skipped.
        DatabaseHelper.getInstance();
        ArrayList<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select cgm.*,cg.authorityId");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");

        sql.append(" where ");
        sql.append("cgm.aeskeyDecryptFailed = 0");
        sql.append(" and ");
        sql.append("cgm.data1 = 0");
        sql.append(" and ");
        sql.append("cg.groupType != 9");
        sql.append(" and ");
        sql.append(" cgm.block = " + blk);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
                ChatGroupMessage message = new ChatGroupMessage(cursor, authorityId);
                message.pwdId = authorityId;
                messages.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getMsgByBlock exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return messages;
    }

    /**
     * Milliseconds to seconds as text through Double.toString: 1500 gives "1.5", and results of
     * 10^7 or more use exponent form, e.g. 1,700,000,000,000 ms gives "1.7E9".
     */
    public static String toSecondsString(double lockSeconds) {
        return (lockSeconds / 1000.0) + "";
    }

    /**
     * get all need upload message by join chat group table.
     *
     * @return List<ChatGroupMessage>
     */
    public static ArrayList<ChatGroupMessage> getNeedUploadMessages() {

        // Rows waiting for upload: modify_flag not 0 or block_modify 1, shown rows only, groups of
        // type 9 skipped, newest first. The text from buildFilterAll() follows "cgm.", so it has
        // to start with a chatgroupmessage column name. Each row is read with the authority of its
        // chat group.
        DatabaseHelper.getInstance();
        ArrayList<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("cgm.*,cg.authorityId");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");

        sql.append(" where ");
        sql.append("cgm.aeskeyDecryptFailed = 0");
        sql.append(" and ");
        sql.append("cgm.data1 = 0");
        sql.append(" and ");
        sql.append("cg.groupType != 9");
        sql.append(" and ");
        sql.append("( cgm.modify_flag != 0 ");
        sql.append("or ");
        sql.append("cgm.block_modify = 1 ) ");
        sql.append("and cgm.");

        sql.append(BlockMessageSync.buildFilterAll());
        sql.append(" order by ");
        sql.append("cgm._id desc ");

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql.toString(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
                ChatGroupMessage message = new ChatGroupMessage(cursor, authorityId);
                message.pwdId = authorityId;
                messages.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getNeedUploadMsg exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return messages;
    }

    /**
     * delete all messages of a conversation.
     *
     * @param chatGroupId : ChatGroupTable's id
     * @param context     : context
     * @return : if deleted return true, otherwise return false;
     */
    public static boolean deleteAllByChatGroupId(int chatGroupId, Context context) {
        // Removes the rows outright without a BlockMessageSync call; a zero id or null context
        // returns false, and true is returned even when no row matched.
        if (chatGroupId == 0 || context == null) {
            return false;
        }

        FileLog.logStackTrace();
        Logger.logInfo("delete msg delAllMessage", "groupId = " + chatGroupId);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        db.delete("chatgroupmessage", "chatGroupId" + "  = ?",
                new String[]{chatGroupId + ""});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * received locked messages whose lock time is over and that should be deleted.
     *
     * @param context
     * @return HashMap<kexinId, List<msgId>>
     */
    public static HashMap<Long, List<Long>> getNeededDeleteMessages(Context context) {
        // Received locked messages (lockLevel 1, isSelf 0) of the current authority whose
        // lockBeginTime is set and compares as not above the computed now text, with
        // receiverReceivedFlag 0 and isDeleteFromRemote not 10. Results are grouped by sender
        // kexinId.
        int authorityId = UserSession.getInstance().getCurrentUserId();

        String nowString = toSecondsString(DateUtil.addMinutes(new Date().getTime(),
                AppContextHolder.ignoreCode));
        HashMap<Long, List<Long>> result = new HashMap<Long, List<Long>>();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();

        builder.append("select cgm.* ");
        builder.append("from ");
        builder.append("chatgroupmessage" + " cgm");
        builder.append(" left join ");
        builder.append("chatgroup" + " cg");
        builder.append(" on cgm.chatGroupId=cg.id");

        builder.append(" where ");
        builder.append("cg.authorityId" + " = ? and ");
        builder.append("lockLevel" + "  = ? and ");
        builder.append("isSelf" + "  = ? and ");
        builder.append("lockBeginTime" + " is not null and ");
        builder.append("lockBeginTime" + " <= ? and ");
        builder.append("receiverReceivedFlag" + " = ? and ");
        builder.append("isDeleteFromRemote" + " != ? ");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(builder.toString(), new String[]{authorityId + "", "1",
                    "0", nowString, "0", "10"});

            if (cursor.moveToFirst()) {
                while (true) {
                    String kexinId = cursor.getString(cursor.getColumnIndex("kexinId"));
                    Long messageId = cursor.getLong(cursor.getColumnIndex("jucoreMsgId"));
                    long id = Long.parseLong(kexinId);
                    String lockBeginTime = cursor.getString(cursor.getColumnIndex("lockBeginTime"));
                    String lockTime = cursor.getString(cursor.getColumnIndex("lockTime"));
                    String lockBeginTimePure = null;
                    try {
                        // A row whose lockBeginTime cannot be formatted is skipped; the cursor
                        // still advances, so the loop stops after the last row either way.
                        lockBeginTimePure = DateTimeUtils.formatEpochSecondsDateTimeAlt(lockBeginTime);
                    } catch (Exception e) {
                        if (cursor.moveToNext()) {
                            continue;
                        } else {
                            break;
                        }

                    }

                    long endDeleteTime = DateTimeUtils.getMinutesOffset(lockBeginTimePure, lockTime);

                    if (endDeleteTime >= 0) {
                        if (result.containsKey(id) == true) {
                            List<Long> messageList = result.get(id);
                            messageList.add(messageId);
                        } else {
                            List<Long> messageList = new ArrayList<Long>();
                            messageList.add(messageId);
                            result.put(id, messageList);
                        }
                    }

                    if (cursor.moveToNext()) {
                        continue;
                    } else {
                        break;
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("ChatGroupMessageTableOperation", "getNeededDeleteMsg exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return result;
    }

    /**
     * delete single ChatGroupMessage which has specific  message id.
     *
     * @param messageId : ChatGroupMessage'_id
     * @param context   : context
     * @return
     */
    public static boolean deleteMessageById(long messageId, Context context) {
        if (0 == messageId || context == null) {
            return false;
        }
        FileLog.logStackTrace();
        Logger.logInfo("delete msg delMessage", "id = " + messageId);

        // Runs before the delete, while the row can still be read by its _id.
        BlockMessageSync.syncMessageByIdFallback(messageId);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        db.delete("chatgroupmessage", "_id" + "  = ?",
                new String[]{messageId + ""});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * count the shown messages of a chat group whose _id is not below the given id.
     *
     * @param context   : context
     * @param messageId : chatGroupMessage id
     * @param groupId   : chatgroup id
     * @return : message count from current id on
     */
    public static int getMessageCountFromId(Context context, long messageId, int groupId) {
        // Counts shown rows with _id at or above messageId, so the message itself is included.
        int count = 0;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select count(_id) as messagesum from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" where chatGroupId = " + groupId);
        strBuffer.append(" and aeskeyDecryptFailed = 0");
        strBuffer.append(" and data1 = 0");
        strBuffer.append(" and _id >= " + messageId);
        strBuffer.append(" order by _id asc");
        Cursor cursor = db.rawQuery(strBuffer.toString(), null);

        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("messagesum"));
        }
        DatabaseHelper.closeCursor(db, cursor);
        return count;
    }

    /**
     * Same delete as deleteMessageById but without the BlockMessageSync call.
     */
    public static boolean deleteMessageByIdNotForCloud(long messageId, Context context) {
        if (0 == messageId || context == null) {
            return false;
        }
        FileLog.logStackTrace();
        Logger.logInfo("delete msg delMessage delMessageNotForCloud", "id = " + messageId);

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        db.delete("chatgroupmessage", "_id" + "  = ?",
                new String[]{messageId + ""});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Number of shown rows of one chat group; 0 on error. The paging methods use it as the row
     * total.
     */
    public static int getShowMessageCount(Context context, int currentGroupId) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select count(_id) as messagesum from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" where chatGroupId = " + currentGroupId);
        strBuffer.append(" and aeskeyDecryptFailed = 0");
        strBuffer.append(" and data1 = 0");
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(strBuffer.toString(), null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("messagesum"));
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getShowMsg exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return count;
    }

    /**
     * Delete the messages of the chat group with isDeleteFromRemote = 11.
     */
    public static void deleteAllRecalledDeleteMessages(int chatGroupId) {
        // Removes the rows marked recalled (isDeleteFromRemote 11) in one chat group; ids of 0 or
        // below are rejected.
        if (chatGroupId <= 0) {
            Logger.logInfo("deleteAllRecalledDeleteMessagee", "params error!");
            return;
        }

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("chatGroupId");
        builder.append("  = ? and ");
        builder.append("isDeleteFromRemote");
        builder.append(" = ? ");
        int result = db.delete("chatgroupmessage", builder.toString(), new String[]{chatGroupId + "", "11"});
        DatabaseHelper.closeCursor(db, null);
        Logger.logInfo("deleteAllRecalledDeleteMessage", "delete rows = " + result + " chatGroupTable  Id = " + chatGroupId);
    }

    /**
     * load all shown messages whose _id is not below the given id.
     *
     * @param messages
     * @param id
     * @param pwdId
     */
    public static void loadMessagesFromId(List<ChatGroupMessage> messages, long id, int pwdId) {
        // Not limited to a chat group: every shown row from id upward, oldest first, is appended
        // to messages.
        DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("select * from chatgroupmessage");
        builder.append(" where _id >= " + id);
        builder.append(" and aeskeyDecryptFailed = 0");
        builder.append(" and data1 = 0");
        builder.append(" order by _id asc  ");

        Cursor cursor = db.rawQuery(builder.toString(), null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ChatGroupMessage message = new ChatGroupMessage(cursor, pwdId);
            messages.add(message);
            cursor.moveToNext();
        }

        DatabaseHelper.closeCursor(db, cursor);

    }

    /**
     * delete all soft delete message.
     *
     * @param chatGroupId : chat group table id
     */
    public static void deleteAllSoftDeletedMessages(int chatGroupId) {
        // Soft-deleted rows carry isDeleteFromRemote 10, the same value that hides received rows
        // from the search queries.
        if (chatGroupId <= 0) {
            Logger.logInfo("delete All Soft DeleteMessage", "params error!");
            return;
        }
        Logger.logInfo("delete All Soft DeleteMessage", "chatGroupTable  Id = " + chatGroupId);

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("chatGroupId");
        builder.append("  = ? and ");
        builder.append("isDeleteFromRemote");
        builder.append(" = ? ");
        int result = db.delete("chatgroupmessage", builder.toString(), new String[]{chatGroupId + "", "10"});
        DatabaseHelper.closeCursor(db, null);
        Logger.logInfo("delete All Soft DeleteMessage", "delete rows = " + result);
    }

    /**
     * init msg list from sqlite DB with the last messages of a chat group.
     *
     * @param list    : list of message you want to init.
     * @param groupId : ChatGroupTable id.
     * @param count   : max count of loaded ChatGroupMessage.
     * @param context
     * @return : if list and context parameter are not null return true, otherwise return false.
     */
    public static boolean initMessageList(List<ChatGroupMessage> list, int groupId, int count, Context context, int pwdId, boolean debug) {
        if (context == null || list == null)
            return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        int max = getShowMessageCount(context, groupId);
        // Loads the newest count shown rows in _id order. With max = 120 and count = 50 the offset
        // is 70 and rows 70 to 119 come back; with count above max the offset is clamped to 0 and
        // all rows load. The limit count is max, never smaller than the rows left after the
        // offset.
        int min = max - count;
        if (min < 0) {
            min = 0;
        }
        Logger.logInfo("initChatGroupMessageList", "max = " + max + " min = " + min + " count=" + max
                + " dayInterval=" + count + " chatGroupId=" + groupId + " authorityId=" + pwdId);
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select * from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" where chatGroupId = " + groupId);
        strBuffer.append(" and aeskeyDecryptFailed = 0");
        strBuffer.append(" and data1 = 0");
        strBuffer.append(" order by _id asc");
        strBuffer.append(" limit " + min + "," + max);
        String sql = strBuffer.toString();

        Cursor cursor = null;
        int total = 0;
        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ChatGroupMessage message = new ChatGroupMessage(cursor, pwdId);
                list.add(message);
                // Only the first ten rows are logged, and only when debug is set.
                if (total < 10) {
                    if (debug)
                        Logger.logInfo("initChatGroupMessageList", message.toString());
                }
                total++;
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "initChatGroupMessageList exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return true;
    }

    /**
     * delete message by message id, isSelf and, for received messages, kexinId.
     *
     * @param objectId : jucoreMsgId of the message
     * @param kexinId  : kexinId of the message
     * @param self     : sender message or received message
     * @param context  : context
     * @return : false if objectId is 0, otherwise true
     */
    public static boolean deleteMessage(long objectId, String kexinId, int self, Context context, ChatGroupMessage chatGroupMessage) {
        if (0 == objectId) {
            return false;
        }
        FileLog.logStackTrace();
        Logger.logInfo("delete msg deleteMessage", "jucoreMsgId = " + objectId + " self = " + self + " kexinId = " + kexinId);

        // Runs before the delete, while the row is still in the table.
        BlockMessageSync.syncMessage(chatGroupMessage);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("jucoreMsgId");
        builder.append("  = ? and ");
        builder.append("isSelf");
        builder.append(" = ? ");

        String[] arg = null;
        // Received rows are also matched by kexinId; own rows by jucoreMsgId and isSelf alone.
        if (self == 0) {
            builder.append(" and ");
            builder.append("kexinId");
            builder.append(" = ? ");
            arg = new String[]{objectId + "", self + "", kexinId};
        } else {
            arg = new String[]{objectId + "", self + ""};
        }

        db.delete("chatgroupmessage", builder.toString(), arg);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * load the messages of a chat group from a page of 10 that contains the given message on.
     *
     * @param list        : list of message return
     * @param groupId     : chat group table id
     * @param currentItem : current message id
     * @param context     : context
     * @param pwdId       : authority id
     * @return : if context is not null and list is not null,return true otherwise return false.
     */
    public static boolean loadMessagesForSearchBefore(List<ChatGroupMessage> list, int groupId, Long currentItem, Context context, int pwdId) {
        if (context == null || list == null)
            return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        // Starts the load a whole number of 10-row pages back from the end so the page holding
        // currentItem and every newer row are returned. With max = 45 and 13 rows from currentItem
        // on, offset rounds up to 2 and loading starts at index 25, where currentItem sits at 32.
        // With 7 rows (offset 0) it starts at 35, currentItem at 38. A negative start is clamped
        // to 0.
        int max = getShowMessageCount(context, groupId);
        int msgCount = getMessageCountFromId(context, currentItem, groupId);
        int offset = msgCount / 10;
        int limitIndex = 0;
        if (offset == 0) {
            limitIndex = max - 10;
        } else {
            if (msgCount % 10 != 0) {
                offset = offset + 1;
            }
            limitIndex = max - offset * 10;
        }
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select * from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" where chatGroupId = " + groupId);
        strBuffer.append(" and aeskeyDecryptFailed = 0");
        strBuffer.append(" and data1 = 0");
        strBuffer.append(" order by _id asc");
        strBuffer.append(" limit " + (limitIndex < 0 ? 0 : limitIndex) + "," + max);
        String sql = strBuffer.toString();
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        int temp = 0;
        while (!cursor.isAfterLast()) {
            ChatGroupMessage message = new ChatGroupMessage(cursor, pwdId);
            list.add(message);
            // Only the first ten rows are logged.
            if (temp < 10) {
                Logger.logInfo("getFirst10MsgForSearch", message.toString());
            }
            temp++;
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);

        return true;
    }

    /**
     * delete message, delete photo if message type is 2.
     *
     * @param message : message
     * @param context : context
     * @return : result of deleteMessage if message and context are not null, otherwise false
     */
    public static boolean deleteMessageAndPhoto(ChatGroupMessage message, Context context) {
        // For type 2 the album entry is removed before the row; deleteMessage then runs the sync
        // and the delete.
        if (message == null || context == null) {
            return false;
        }
        FileLog.logStackTrace();
        Logger.logInfo("delete msg deleteMessageAndDeleteReceivedPhoto", "jucoreMsgId = " + message.jucoreMsgId);

        if (message.messageType == 2) {
            AlbumDataTableOperation.deleteByMsgId(message.jucoreMsgId, context);
        }
        return deleteMessage(message.jucoreMsgId, message.kexinId, message.isSelf, context, message);
    }

    /**
     * load the messages of the authority's chat groups of type 2.
     *
     * @param list    : list of message return
     * @param context : context
     * @param pwdId   : user id
     */
    public static void loadType2Messages(List<ChatGroupMessage> list, Context context, int pwdId) {
        // Rows of every type 2 chat group of pwdId, newest first.
        if (context == null || list == null)
            return;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select ");
        strBuffer.append("cgm.*");
        strBuffer.append(" from ");
        strBuffer.append("chatgroupmessage" + " cgm");
        strBuffer.append(" left join ");
        strBuffer.append("chatgroup" + " cg");
        strBuffer.append(" on cgm.chatGroupId=cg.id");
        strBuffer.append(" where ");
        strBuffer.append("cg.authorityId =" + pwdId);
        strBuffer.append(" and ");
        strBuffer.append("cg.groupType = 2");
        strBuffer.append(" and ");
        strBuffer.append("cgm.aeskeyDecryptFailed = 0");
        strBuffer.append(" and ");
        strBuffer.append("cgm.data1 = 0");
        strBuffer.append(" order by cgm._id desc");
        String sql = strBuffer.toString();

        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            list.add(new ChatGroupMessage(cursor, pwdId));
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);
    }

    /**
     * delete message by _id, delete photo if the message type is 2 and it is
     * an own message or a received one with lock level 0 or 3.
     *
     * @param message : message
     * @param context : context
     * @return : if message and context are not null return true, otherwise return false
     */
    public static boolean deleteMessageAndPhotoById(ChatGroupMessage message, Context context) {
        if (message == null || context == null) {
            return false;
        }
        FileLog.logStackTrace();
        Logger.logInfo("delete msg deleteMessageAndDeleteReceivedPhotoById", "jucoreMsgId = " + message.jucoreMsgId);

        // Photo rows (type 2) take their album entry with them when they are own messages, or
        // received ones with lockLevel 0 or 3; other received photos keep it. The row itself is
        // deleted by _id.
        int lockLevel = message.lockLevel;
        if (((lockLevel == 0) || (3 == lockLevel)) && message.isSelf == 0 && message.messageType == 2) {
            AlbumDataTableOperation.deleteByMsgId(message.jucoreMsgId, context);
        }
        if (message.isSelf == 1 && message.messageType == 2) {
            AlbumDataTableOperation.deleteByMsgId(message.jucoreMsgId, context);
        }
        // Runs before the delete, while the row still exists.
        BlockMessageSync.syncMessage(message);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("_id");
        builder.append("  = ?");

        db.delete("chatgroupmessage", builder.toString(), new String[]{message.id + ""});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }


    /**
     * just check if has unread message from database, not
     * load the message.
     *
     * @return
     */
    public static boolean hasUnreadMessages() {
        // Only checks whether any group has a non-zero unread count; any exception returns false.
        UserSession userSession = UserSession.getInstance();
        if (userSession == null) {
            return false;
        }
        try {

            int authorityId = userSession.getCurrentUserId();

            DatabaseHelper.getInstance();
            SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

            StringBuilder builder1 = new StringBuilder();
            builder1.append("select ");
            builder1.append("cgm._id,");
            builder1.append("count(cgm._id) as messagesum ,");
            builder1.append("cgm.chatGroupId,");
            builder1.append("cg.*");
            builder1.append(" from ");
            builder1.append("chatgroupmessage" + " cgm");
            builder1.append(" left join ");
            builder1.append("chatgroup" + " cg");
            builder1.append(" on cgm.chatGroupId=cg.id");
            builder1.append(" where cg.authorityId =" + authorityId);
            builder1.append(" and cgm.isReadedFlag = -2");
            builder1.append(" and cgm.aeskeyDecryptFailed = 0");
            builder1.append(" and cgm.data1 = 0");
            builder1.append(" group by ");
            builder1.append("cgm.chatGroupId");
            builder1.append(" order by ");
            builder1.append("cgm._id desc");

            String sql = builder1.toString();
            Cursor cursor = db.rawQuery(sql, null);
            boolean hasUnread = false;

            if (cursor.moveToFirst()) {
                do {
                    int count = cursor.getInt(cursor.getColumnIndex("messagesum"));

                    if (count > 0) {
                        hasUnread = true;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            DatabaseHelper.closeCursor(db, cursor);
            return hasUnread;
        } catch (Exception e) {
            Logger.logInfo("ChatGroupMessageTableOperation", "getUnreadMsg exception:" + e.toString());
            return false;
        }
    }

    /**
     * delete the messages with the given file object id.
     *
     * @param fileObjectId : file object Id
     */
    public static int deleteByFileObjectId(long fileObjectId) {
        // Logs even when fileObjectId is 0, then returns 0 without touching the table. The sync
        // runs before the delete; the return value is the number of rows deleted.
        FileLog.logStackTrace();
        Logger.logInfo("delete msg deleteMessageByFileObjectId", "objectId = " + fileObjectId);

        if (0 == fileObjectId) {
            return 0;
        }
        BlockMessageSync.syncMessageById(fileObjectId);
        DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("fileObjectId");
        builder.append("  = ?");
        int result = db.delete("chatgroupmessage", builder.toString(),
                new String[]{fileObjectId + ""});
        DatabaseHelper.closeCursor(db, null);
        return result;
    }

    /**
     * load all shown ChatGroupMessages of the group from the given time on.
     *
     * @param messages    : list of message
     * @param currentTime : the search point time
     * @param pwdId       : user id
     * @param context     : context
     * @return : if list and context are not null return true, otherwise return false
     */
    public static boolean loadMessagesFromSearchTime(List<ChatGroupMessage> messages, int groupId, String currentTime, Context context, int pwdId) {
        // Shown rows of the group whose time compares at or above currentTime, in time order.
        // Errors are logged and true is still returned.
        if (context == null || messages == null)
            return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select * from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" where chatGroupId = " + groupId);
        strBuffer.append(" and aeskeyDecryptFailed = 0");
        strBuffer.append(" and data1 = 0");
        strBuffer.append(" and time >= ?");
        strBuffer.append(" order by time asc ");
        String sql = strBuffer.toString();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, new String[]{currentTime + ""});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ChatGroupMessage message = new ChatGroupMessage(cursor, pwdId);
                messages.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation",
                    "loadMsgBySearchTimePointAtFirstTime exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return true;
    }

    /**
     * delete the messages with the given file object id and data5 = 3.
     *
     * @param fileObjectId : file object Id
     */
    public static int deleteByFileObjectIdAndReceiverMiddle(long fileObjectId) {
        // Like deleteByFileObjectId but limited to data5 = 3; BlockMessageSync.syncMessageById
        // still runs for the file id before the narrower delete.
        FileLog.logStackTrace();
        Logger.logInfo("delete msg deleteMessageByFileObjectIdAndReceiverMiddleMsg", "objectId = " + fileObjectId);

        if (0 == fileObjectId) {
            return 0;
        }

        BlockMessageSync.syncMessageById(fileObjectId);
        DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("fileObjectId");
        builder.append("  = ? and ");
        builder.append("data5");
        builder.append(" = ? ");
        int result = db.delete("chatgroupmessage", builder.toString(),
                new String[]{fileObjectId + "", "3"});
        DatabaseHelper.closeCursor(db, null);
        return result;
    }

    /**
     * load the last currentItem shown messages of a chat group ordered by time.
     *
     * @param messages    : target list
     * @param groupId     : chat group message table id
     * @param context     : context
     * @param pwdId       : user id
     * @param currentItem : count of messages to load
     * @return : if messages and context are not null return true, otherwise return false
     */
    public static boolean loadMessagesBySearchTimePoint(List<ChatGroupMessage> messages, int groupId, int currentItem, Context context, int pwdId) {
        // Same offset rule as initMessageList, ordered by time: max = 30 and currentItem = 10 skip
        // 20 rows and return the last 10.
        if (context == null || messages == null)
            return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer builder = new StringBuffer();

        int max = getShowMessageCount(context, groupId);
        int min = max - currentItem;
        if (min < 0) {
            min = 0;
        }
        builder.append("select * from ");
        builder.append("chatgroupmessage");
        builder.append(" where chatGroupId = " + groupId);
        builder.append(" and aeskeyDecryptFailed = 0");
        builder.append(" and data1 = 0");
        builder.append(" order by time asc limit " + min + "," + max + "");
        String sql = builder.toString();

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ChatGroupMessage msg = new ChatGroupMessage(cursor, pwdId);
                messages.add(msg);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "loadMsgBySearchTimePoint exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return true;
    }

    /**
     * delete the messages with the given file object id and data5 of -1, 1 or 2.
     *
     * @param fileObjectId : file object id
     */
    public static int deleteByObjectIdAndSenderMiddle(long fileObjectId) {
        // Deletes the file's rows whose data5 is -1, 1 or 2, leaving data5 = 3 rows to
        // deleteByFileObjectIdAndReceiverMiddle. Returns the number of rows deleted.
        if (0 == fileObjectId) {
            return 0;
        }
        Logger.logInfo("delete msg deleteMessageByObjectIdAndSenderMiddleMsg", "objectId = " + fileObjectId);

        BlockMessageSync.syncMessageById(fileObjectId);
        DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("fileObjectId");
        builder.append("  = ? and ( ");
        builder.append("data5");
        builder.append(" = ? ");
        builder.append("or ");
        builder.append("data5");
        builder.append(" = ? or ");
        builder.append("data5");
        builder.append(" = ? ) ");
        int result = db.delete("chatgroupmessage", builder.toString(),
                new String[]{fileObjectId + "", "-1", "1", "2"});
        DatabaseHelper.closeCursor(db, null);
        return result;
    }

    /**
     * received messages of one-to-one groups (type 0) whose receiverReceivedFlag is 1 or 2.
     *
     * @param pwdId
     * @param context
     * @return
     */
    public static List<ChatGroupMessage> getMessagesForDeliverConfirm(int pwdId, Context context) {
        // pwdId 0 or no context returns an empty list. Each row found is logged.
        List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();
        if (context == null || pwdId == 0) {
            Logger.logInfo("queryMsgForSendDeliverConfirm", "authorityId = " + pwdId);
            return list;
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select ");
        strBuffer.append("cgm.*");
        strBuffer.append(" from ");
        strBuffer.append("chatgroupmessage" + " cgm");
        strBuffer.append(" left join ");
        strBuffer.append("chatgroup" + " cg");
        strBuffer.append(" on cgm.chatGroupId=cg.id");
        strBuffer.append(" where ");
        strBuffer.append("cg.authorityId =" + pwdId);
        strBuffer.append(" and ");
        strBuffer.append("cg.groupType = 0");
        strBuffer.append(" and ");
        strBuffer.append("cgm.isSelf = 0");
        strBuffer.append(" and ");
        strBuffer.append(" cgm.receiverReceivedFlag in ( 2 , 1 ) ");
        strBuffer.append("and ");
        strBuffer.append("cgm.aeskeyDecryptFailed = 0");
        strBuffer.append(" and ");
        strBuffer.append("cgm.data1 = 0");
        strBuffer.append(" order by cgm._id desc");
        String sql = strBuffer.toString();

        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ChatGroupMessage message = new ChatGroupMessage(cursor, pwdId);
            list.add(message);
            Logger.logInfo("queryMsgForSendDeliverConfirm", message.toString());
            cursor.moveToNext();
        }

        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * delete the messages of the chat group whose isReadedFlag is 5.
     *
     * @param groupId : ChatGroupTable id
     * @param context : context
     * @return : if groupId and context are not null return true, otherwise return false
     */
    public static boolean deleteInCancelStatus(int groupId, Context context) {
        // Rows with isReadedFlag 5 in one group; a zero id or null context returns false.
        if (groupId == 0 || context == null) {
            return false;
        }
        FileLog.logStackTrace();
        Logger.logInfo("delete msg deleteMessageInCancelStatus", "chatGroupId = " + groupId);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("chatGroupId");
        builder.append("  = ? and ");
        builder.append("isReadedFlag");
        builder.append("  = ? ");
        db.delete("chatgroupmessage", builder.toString(), new String[]{groupId + "", 5 + ""});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * save ChatGroupMessage.
     *
     * @param message  : the ChatGroupMessage should be saved
     * @param context  : context
     * @param authorId : auth id
     * @return : if message and context are not null return id of this ChatGroupMessage,
     * otherwise return 0.
     */
    public static long insertMessage(ChatGroupMessage message, Context context, int authorId) {
        if (message == null || context == null) {
            return 0;
        }

        LocalCrypto encrypt = new LocalCrypto();
        String encryptedMessage = encrypt.encryptText(message.message, authorId);
        // Non-text types store the relative path, replacing the result encrypted above.
        if (message.messageType != 0) {
            encryptedMessage = encrypt.encryptText(PathUtil.toRelativePath(message.message), authorId);
        }

        ContentValues values = new ContentValues();
        values.put("chatGroupId", message.chatGroupId);
        values.put("jucoreMsgId", message.jucoreMsgId);
        values.put("message", encryptedMessage);
        values.put("messgeType", message.messageType);
        values.put("kexinId", message.kexinId);
        values.put("isSelf", message.isSelf);
        values.put("chatterName", message.chatterName);
        values.put("time", message.time);
        values.put("isReadedFlag", message.isReadedFlag);
        values.put("lockLevel", message.lockLevel);
        values.put("messageHigh", message.messageHigh);
        String encryptedSubMessage = encrypt.encryptText(message.subPath, authorId);

        if (message.messageType != 0) {
            encryptedSubMessage = encrypt.encryptText(PathUtil.toRelativePath(message.subPath), authorId);
        }

        values.put("subMessage", encryptedSubMessage);
        values.put("faceIndex", message.faceIndex);
        values.put("albumlevel", message.albumLevel);
        values.put("lockTime", message.lockTime);
        values.put("readedCount", message.readedCount);
        values.put("deleteCount", message.deleteCount);
        values.put("fileObjectId", message.fileObjectId);
        values.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        // New rows start with data1 = 0 so the listing queries return them.
        values.put("data1", 0);
        values.put("data3", message.fileTimeDuration);
        values.put("data5", message.requestSaveFlag);
        values.put("data7", message.giftType);

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        long id = db.insert("chatgroupmessage", null, values);
        // The new rowid, or -1 when the insert fails, is also written back into message.id.
        message.id = id;
        DatabaseHelper.closeCursor(db, null);

        // The group's data7 is set to 0 after every insert; data7 = 0 is also the group condition
        // in getNoSoftDeleteGroupLastMessages.
        ChatGroupTable.updateIntColumn(context, message.chatGroupId,
                0, "data7");

        return id;
    }

    /**
     * columnStr is placed into the SQL as a column name and kexinId as a number; only the ids are
     * bound.
     */
    public static void deleteMessagesInIdArray(ArrayList<String> idArray, String columnStr, long kexinId, Context context) {
        FileLog.logStackTrace();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        List<String> args = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("delete from chatgroupmessage where ");
        buffer.append("kexinId");
        buffer.append(" = " + kexinId);
        buffer.append(" and  " + columnStr + " in ( ");

        for (int i = 0; i < idArray.size(); i++) {
            Logger.logInfo("delete msg deleteMessageInIdArray", columnStr + " = " + idArray.get(i));
            buffer.append("?");
            args.add(idArray.get(i));
            if (i == idArray.size() - 1) {
                buffer.append(" )");
            } else {
                buffer.append(" ,");
            }
        }

        db.execSQL(buffer.toString(), args.toArray());

        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * save a received ChatGroupMessage to database.
     *
     * @param message  : the message you want to save
     * @param context  : context
     * @param pwdId    : auth id
     * @param groupTpe : chat group type
     * @return : the message's id after insert, if insert fail return -1
     */
    public static long saveMessage(ChatGroupMessage message, Context context, int pwdId, int groupTpe) {
        if (message == null || message.message == null) {
            return 0;
        }
        Logger.logInfo("Trace Msg", "save to DB " + message.toString() + " . authorityId = " + pwdId);

        LocalCrypto encrypt = new LocalCrypto();

        String encryptedMessage;
        String encryptedSubMessage;
        // Non-text: relative paths, encrypted. Text in group types 0 and 9: always encrypted. Text
        // in other groups with aeskeyDecryptFlag -1 is stored as received, and
        // getMessagesByGroupOwner reads such rows back by aeskeyDecryptFailed = -1.
        if (message.messageType != 0) {
            encryptedMessage = encrypt.encryptText(PathUtil.toRelativePath(message.message), pwdId);
            encryptedSubMessage = encrypt.encryptText(PathUtil.toRelativePath(message.subPath), pwdId);
        } else {
            if (groupTpe == 0 || 9 == groupTpe) {
                encryptedMessage = encrypt.encryptText(message.message, pwdId);
                encryptedSubMessage = encrypt.encryptText(message.subPath, pwdId);
            } else {
                if (message.aeskeyDecryptFlag == -1) {
                    encryptedMessage = message.message;
                    encryptedSubMessage = message.subPath;
                } else {
                    encryptedMessage = encrypt.encryptText(message.message, pwdId);
                    encryptedSubMessage = encrypt.encryptText(message.subPath, pwdId);
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("chatGroupId", message.chatGroupId);
        values.put("jucoreMsgId", message.jucoreMsgId);
        values.put("message", encryptedMessage);
        values.put("messgeType", message.messageType);
        values.put("kexinId", message.kexinId);
        values.put("isSelf", message.isSelf);
        values.put("chatterName", message.chatterName);
        values.put("time", message.time);
        values.put("isReadedFlag", message.isReadedFlag);
        values.put("lockLevel", message.lockLevel);
        values.put("messageHigh", message.messageHigh);
        values.put("subMessage", encryptedSubMessage);
        values.put("faceIndex", message.faceIndex);
        values.put("albumlevel", message.albumLevel);
        values.put("lockTime", message.lockTime);
        values.put("readedCount", message.readedCount);
        values.put("deleteCount", message.deleteCount);
        values.put("fileObjectId", message.fileObjectId);
        values.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        values.put("data1", 0);
        values.put("data3", message.fileTimeDuration);
        values.put("data5", message.requestSaveFlag);
        // Rows saved here start with isDeleteFromRemote -2, so they pass the 10 and 11 filters of
        // the searches.
        values.put("isDeleteFromRemote", -2);
        values.put("data6", message.fileDescribeInfo);
        values.put("data7", message.giftType);

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        long id = db.insert("chatgroupmessage", null, values);
        message.id = id;
        DatabaseHelper.closeCursor(db, null);
        // The group's data7 is reset even when the insert failed.
        ChatGroupTable.updateIntColumn(context, message.chatGroupId,
                0, "data7");
        if (-1 == id) {
            Logger.logInfo("Trace Msg", "save to DB failed jucoreMsgId = " + message.jucoreMsgId);
        }
        return id;
    }

    /**
     * Deletes one sender's rows with the listed jucoreMsgIds; an empty list returns early. Ids are
     * bound, kexinId first.
     */
    public static void deleteMessagesInMsgIdArray(ArrayList<String> messageArray, String kexinId, Context context) {
        if (messageArray != null && messageArray.size() == 0) {
            return;
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        List<String> args = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("delete from chatgroupmessage where ");
        buffer.append("kexinId");
        buffer.append(" = ?");
        args.add(kexinId);
        buffer.append(" and jucoreMsgId in ( ");

        for (int i = 0; i < messageArray.size(); i++) {
            buffer.append("?");
            args.add(messageArray.get(i));
            if (i == messageArray.size() - 1) {
                buffer.append(" )");
            } else {
                buffer.append(" ,");
            }
        }
        Logger.logInfo("deleteMessageInMsgIdArray++++++++++++++++++++++", buffer.toString());
        db.execSQL(buffer.toString(), args.toArray());
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * load the unread messages of the chat group older than the first message of the list.
     *
     * @param id       : chat group id
     * @param messages : ChatGroupMessageList
     * @param context  : context
     * @param pwdId    : authority id
     * @return : list of unread messages
     */
    public static ArrayList<ChatGroupMessage> loadMoreUnreadMessages(int id, ChatGroupMessageList messages, Context context, int pwdId) {
        // The first list entry is taken as the oldest loaded message; unread shown rows of the
        // group with a smaller _id are returned. The query has no order by. A null or empty list
        // returns an empty result.
        ArrayList<ChatGroupMessage> results = new ArrayList<ChatGroupMessage>();

        if (context == null || messages == null) {
            return results;
        }

        if (messages.isEmpty()) {
            return results;
        }

        ChatGroupMessage top = messages.get(0);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select * from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" where chatGroupId = " + id);
        strBuffer.append(" and isReadedFlag = -2");
        strBuffer.append(" and aeskeyDecryptFailed = 0");
        strBuffer.append(" and data1 = 0");
        strBuffer.append(" and  _id < " + top.id);
        String sql = strBuffer.toString();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ChatGroupMessage message = new ChatGroupMessage(cursor, pwdId);
                results.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "unreadMsgCountInLoadMore exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        return results;
    }

    /**
     * delete the received messages (isSelf = 0) of the given kexinId.
     *
     * @param kexinId : kexinId
     * @param context : context
     * @return : if kexinId is not 0 and context is not null return true.
     */
    public static boolean deleteMsgByKexinIdAndNoSelf(long kexinId, Context context) {
        // Received rows of one sender across all groups.
        if (0 == kexinId || context == null) {
            return false;
        }
        FileLog.logStackTrace();
        Logger.logInfo("delete msg deleteMsgByKexinIdAndNoSelf", "kexinId = " + kexinId);

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuilder builder = new StringBuilder();
        builder.append("kexinId");
        builder.append("  = ? and ");
        builder.append("isSelf");
        builder.append("  = ? ");
        db.delete("chatgroupmessage", builder.toString(), new String[]{kexinId + "", "0"});

        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * load all unread ChatGroupMessage and save into given list.
     *
     * @param id       : ChatGroupTable'id
     * @param messages : target list
     * @param context  : context
     * @param pwdId    : authority id
     */
    public static void loadUnreadMessages(int id, ChatGroupMessageList messages, Context context, int pwdId) {
        // Unread (isReadedFlag -2) shown rows of one group are appended to messages in no set
        // order.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("select * from ");
        strBuffer.append("chatgroupmessage");
        strBuffer.append(" where chatGroupId = " + id);
        strBuffer.append(" and isReadedFlag = -2");
        strBuffer.append(" and aeskeyDecryptFailed = 0");
        strBuffer.append(" and data1 = 0");
        String sql = strBuffer.toString();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                messages.add(new ChatGroupMessage(cursor, pwdId));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "unreadMsgLoad exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
    }

    /**
     * get joined messages whose message type is 2 or 5.
     *
     * @return : list of ChatGroupChatGroupMessage which be found from database.
     */
    public static ArrayList<ChatGroupChatGroupMessage> getSharedJoinedMessages() {
        // Rows of type 2 or 5 across all authorities; each is built with the authorityId read from
        // its chat group columns.
        ArrayList<ChatGroupChatGroupMessage> result = new ArrayList<ChatGroupChatGroupMessage>();
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append("cgm.message,");
        sql.append("cgm.chatGroupId,");
        sql.append("cgm.subMessage,");
        sql.append("cgm.faceIndex,");
        sql.append("cgm.fileProgress,");
        sql.append("cgm.data3 as filetimeduration,");
        sql.append("cgm.kexinId,");
        sql.append("cgm.jucoreMsgId,");
        sql.append("cgm.isSelf,");
        sql.append("cgm.data5 as requestSaveFlag,");
        sql.append("cgm.fileObjectId,");
        sql.append("cgm.messgeType,");
        sql.append("cgm.lockLevel,");
        sql.append("cgm.kexinId,");
        sql.append("cg.*");
        sql.append(" from ");
        sql.append("chatgroupmessage" + " cgm");
        sql.append(" left join ");
        sql.append("chatgroup" + " cg");
        sql.append(" on cgm.chatGroupId=cg.id");
        sql.append(" where ");
        sql.append("cgm.messgeType");
        sql.append(" in  ( ? ,?)  ");
        Cursor cursor = db.rawQuery(sql.toString(), new String[]{"2", "5"});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int pwdId = cursor.getInt(cursor.getColumnIndex("authorityId"));
            ChatGroupChatGroupMessage message = new ChatGroupChatGroupMessage();
            message.createChatGroupChatGroupMessage(cursor, pwdId);
            result.add(message);
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);
        return result;
    }

    /**
     * set lock begin time and delete status of own messages and mark them modified (block_modify = 1).
     *
     * @param context        : context
     * @param idArray        : json array of message ids
     * @param lockBeginTime  : lock begin time
     * @param isDeleteStatus : delete status
     */
    public static void updateLockAndDeleteBatch(Context context, JSONArray idArray, String lockBeginTime, int isDeleteStatus) {
        // For own rows only: sets lockBeginTime and isDeleteFromRemote, adds one to deleteCount
        // and queues them for upload. The status and ids are written into the SQL as numbers
        // (optLong gives 0 for an entry that is not a number); lockBeginTime is the only bound
        // value.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer buffer = new StringBuffer();
        buffer.append("update ");
        buffer.append("chatgroupmessage");
        buffer.append(" set ");
        buffer.append("lockBeginTime = ? , isDeleteFromRemote = " + isDeleteStatus + " , ");
        buffer.append("block_modify = 1 , ");
        buffer.append("deleteCount = deleteCount+1  ");
        buffer.append(" where ");
        buffer.append("isSelf = 1 " + " and ");
        buffer.append("jucoreMsgId in ( ");
        for (int i = 0; i < idArray.length(); i++) {
            buffer.append(idArray.optLong(i));
            if (i == idArray.length() - 1) {
                buffer.append(" )");
            } else {
                buffer.append(" ,");
            }
        }
        Logger.logInfo("updateBatchLockBeginTimeAndIsDelete++++++++++++++++++++++", buffer.toString());
        db.execSQL(buffer.toString(), new Object[]{lockBeginTime});

        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * get the min _id and the message count of each block.
     *
     * @return : one BlockInfo per block
     */
    public static ArrayList<BlockInfo> getLastBlockAndNums() {
        // One entry per block value, block 0 included, ordered by the _id read for each group.
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        ArrayList<BlockInfo> data = new ArrayList<BlockInfo>();
        StringBuffer buffer = new StringBuffer();
        buffer.append("select *,count(_id) as nums");
        buffer.append(" from (select * from ");
        buffer.append("chatgroupmessage order by _id desc )");
        buffer.append(" group by block  order by _id asc  ");

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(buffer.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    int minId = cursor.getInt(cursor.getColumnIndex("_id"));
                    int nums = cursor.getInt(cursor.getColumnIndex("nums"));
                    int block = cursor.getInt(cursor.getColumnIndex("block"));
                    BlockInfo blockInfo = new BlockInfo(minId, nums, block);
                    data.add(blockInfo);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getlastBlockAndNums exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return data;
    }

    /**
     * Reset block to 0 and mark every message of the table as modified.
     */
    public static void resetBlockAndModifyStatus() {
        // Every row of the table goes back to block 0 and is queued for upload by both flags.
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Logger.logError("ChatGroupMessageTableOperation", "updateBlockAndModify2InitStatus");

        ContentValues values = new ContentValues();
        values.put("block_modify", 1);
        values.put("modify_flag", 1);
        values.put("block", 0);

        db.update("chatgroupmessage", values, null, null);
        DatabaseHelper.closeCursor(db, null);

    }

    /**
     * get the max _id of the first blockSize messages whose _id is not below minId.
     *
     * @param minId:lowerLimit
     * @param blockSize:count of messages in the segment
     */
    public static long getBlockSegmentUpperLimit(long minId, int blockSize) {
        // Rows are taken in _id order from minId. With minId = 100, blockSize = 50 and no gaps in
        // _id the result is 149; gaps push it higher.
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        long upperLimit = 0;
        Cursor cursor = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append("select max(_id) as maxId");
        buffer.append(" from (select * from ");
        buffer.append("chatgroupmessage where _id >= ?");
        buffer.append(" order by _id asc limit ? )");

        try {

            cursor = db.rawQuery(buffer.toString(), new String[]{minId + "", blockSize + ""});
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                upperLimit = cursor.getLong(cursor.getColumnIndex("maxId"));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("ChatGroupMessageTableOperation", "getBlockSegmentUpperLimit exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return upperLimit;

    }

    /**
     * @param start:segment lower limit
     * @param end:segment upper limit
     * @param blockId
     * @return : true
     */
    public static boolean updateBlockRange(long start, long end, int blockId) {

        // Assigns blockId to every row with _id from start to end, both included. Upload flags are
        // not set; always returns true.
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("block", blockId);
        StringBuffer buffer = new StringBuffer();
        buffer.append("_id");
        buffer.append(" >= ? " + " and ");
        buffer.append("_id");
        buffer.append(" <= ? ");
        db.update("chatgroupmessage", values, buffer.toString(), new String[]{start + "", end + ""});
        DatabaseHelper.closeCursor(db, null);

        return true;
    }

    /**
     * get all block numbers in this conversation.
     *
     * @param chGroupId
     * @return
     */

    public static ArrayList<Integer> getBlockNumbers(int chGroupId) {
        // Distinct non-zero block numbers of one chat group; 0 is the value
        // resetBlockAndModifyStatus writes.
        ArrayList<Integer> list = new ArrayList<Integer>();
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();


        String sql = "select block from  chatgroupmessage  where   chatGroupId = " + chGroupId
                + " and block != 0 group by  block";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getInt(cursor.getColumnIndex("block")));

            } while (cursor.moveToNext());
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * writes certain columns of message into the row of updateMessge.
     *
     * @param message      : message with the new content
     * @param context      : context
     * @param authorId     : auth id
     * @param updateMessge : stored message whose row is updated
     */
    public static void updateMessageFields(ChatGroupMessage message, Context context, int authorId, ChatGroupMessage updateMessge) {
        // BlockMessageSync.clearBlockStatus runs with the new message before the row is rewritten.
        // The target row is updateMessge.id, so updateMessge must not be null. jucoreMsgId, time,
        // isReadedFlag, readedCount and deleteCount keep their stored values.
        if (message == null || context == null) {
            return;
        }
        BlockMessageSync.clearBlockStatus(message);
        LocalCrypto encrypt = new LocalCrypto();
        String encryptedMessage = encrypt.encryptText(message.message, authorId);
        if (message.messageType != 0) {
            encryptedMessage = encrypt.encryptText(PathUtil.toRelativePath(message.message), authorId);
        }
        ContentValues values = new ContentValues();
        values.put("chatGroupId", message.chatGroupId);
        values.put("message", encryptedMessage);
        values.put("messgeType", message.messageType);
        values.put("kexinId", message.kexinId);
        values.put("isSelf", message.isSelf);
        values.put("chatterName", message.chatterName);
        values.put("lockLevel", message.lockLevel);

        values.put("messageHigh", message.messageHigh);
        String encryptedSubMessage = encrypt.encryptText(message.subPath, authorId);
        if (message.messageType != 0) {
            encryptedSubMessage = encrypt.encryptText(PathUtil.toRelativePath(message.subPath), authorId);
        }
        values.put("subMessage", encryptedSubMessage);
        values.put("faceIndex", message.faceIndex);
        values.put("albumlevel", message.albumLevel);
        values.put("lockTime", message.lockTime);

        values.put("fileObjectId", message.fileObjectId);
        values.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        values.put("data1", 0);
        values.put("data3", message.fileTimeDuration);
        values.put("data5", message.requestSaveFlag);
        values.put("data7", message.giftType);
        // the lock begin time is set when the message becomes locked and cleared when it is not locked
        int lockLevel = message.lockLevel;
        // When old and new lockLevel are both 1 neither branch runs, so the stored start time is
        // kept.
        if (1 != lockLevel) {
            values.putNull("lockBeginTime");
        } else if (lockLevel != updateMessge.lockLevel) {
            values.put("lockBeginTime", DateTimeUtils.nowUnixSeconds());
        }

        // These columns are reset to NULL on every rewrite.
        values.putNull("fileProgress");
        values.putNull("data2");
        values.putNull("data4");
        values.putNull("data6");
        values.putNull("data8");

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        db.update("chatgroupmessage", values,
                "_id" + " = ?", new String[]{updateMessge.id + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * First row with this fileObjectId, or null.
     */
    public static ChatGroupMessage getMessageByFileObjectId(long fileObjectId) {
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        Cursor cursor = db.query("chatgroupmessage", null,
                "fileObjectId" + "  = ?", new String[]{fileObjectId + ""},
                null, null, null);

        cursor.moveToFirst();
        ChatGroupMessage chatGroupMessage = null;
        if (!cursor.isAfterLast()) {
            chatGroupMessage = new ChatGroupMessage(cursor);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return chatGroupMessage;
    }

    /**
     * update the stored row with the message's _id from a received message.
     *
     * @param message     : received message
     * @param context     : context
     * @param authorityId : authority id
     * @param groupType   : chat group type
     */
    public static void updateMessageForReceiver(ChatGroupMessage message, Context context, int authorityId, int groupType) {
        // Same encryption rules as saveMessage. The row is addressed by message.id; time,
        // isReadedFlag and isDeleteFromRemote keep their stored values while the progress and
        // sender-receipt columns below are cleared.
        if (message == null || message.message == null) {
            return;
        }
        BlockMessageSync.clearBlockStatus(message);
        Logger.logInfo("Trace Msg", "save to DB updateChatGroupMessageForReceiver " + message.toString() + " . authorityId = " + authorityId);

        LocalCrypto encrypt = new LocalCrypto();

        String encryptedMessage;
        String encryptedSubMessage;
        if (message.messageType != 0) {
            encryptedMessage = encrypt.encryptText(PathUtil.toRelativePath(message.message), authorityId);
            encryptedSubMessage = encrypt.encryptText(PathUtil.toRelativePath(message.subPath), authorityId);
        } else {
            if (groupType == 0 || 9 == groupType) {
                encryptedMessage = encrypt.encryptText(message.message, authorityId);
                encryptedSubMessage = encrypt.encryptText(message.subPath, authorityId);
            } else {
                if (message.aeskeyDecryptFlag == -1) {
                    encryptedMessage = message.message;
                    encryptedSubMessage = message.subPath;
                } else {
                    encryptedMessage = encrypt.encryptText(message.message, authorityId);
                    encryptedSubMessage = encrypt.encryptText(message.subPath, authorityId);
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put("chatGroupId", message.chatGroupId);
        values.put("jucoreMsgId", message.jucoreMsgId);
        values.put("message", encryptedMessage);
        values.put("messgeType", message.messageType);
        values.put("kexinId", message.kexinId);
        values.put("isSelf", message.isSelf);
        values.put("chatterName", message.chatterName);
        values.put("lockLevel", message.lockLevel);

        values.put("messageHigh", message.messageHigh);
        values.put("subMessage", encryptedSubMessage);
        values.put("faceIndex", message.faceIndex);
        values.put("albumlevel", message.albumLevel);
        values.put("lockTime", message.lockTime);
        values.put("readedCount", message.readedCount);
        values.put("deleteCount", message.deleteCount);
        values.put("fileObjectId", message.fileObjectId);
        values.put("aeskeyDecryptFailed", message.aeskeyDecryptFlag);
        values.put("data1", 0);
        values.put("data3", message.fileTimeDuration);
        values.put("data5", message.requestSaveFlag);
        values.put("data6", message.fileDescribeInfo);
        values.put("data7", message.giftType);
        values.putNull("fileProgress");
        values.putNull("senderReceivedTime");
        values.putNull("senderReceivedReceiverReadTime");
        values.putNull("data2");
        values.putNull("data4");

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();

        StringBuffer sql = new StringBuffer();
        sql.append("_id");
        sql.append(" = ?");

        db.update("chatgroupmessage", values, sql.toString(),
                new String[]{message.id + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * get the decrypted subMessage of the message of a file task.
     *
     * @param fileTask : file task
     * @return : decrypted subMessage, or "" if no message is found
     */
    public static String getSubMessageDecrypted(ChatFileTask fileTask) {
        // typeCode 0 reads a received row matched by sender (ownerId) with isSelf 0; any other
        // typeCode reads the own row. The two argument arrays follow those placeholder orders.
        String result = "";

        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        StringBuffer sql = new StringBuffer();
        sql.append("jucoreMsgId");
        sql.append(" = ? and ");
        if (fileTask.typeCode == 0) {
            sql.append("kexinId");
            sql.append(" = ? and ");
        }
        sql.append("isSelf");
        sql.append(" = ?");
        int isSelf = 0;
        Cursor cursor = null;
        if (fileTask.typeCode == 0) {
            cursor = db.query("chatgroupmessage", null, sql.toString(),
                    new String[]{fileTask.itemId + "", fileTask.ownerId + "", isSelf + ""},
                    null, null, null);
        } else {
            isSelf = 1;
            cursor = db.query("chatgroupmessage", null, sql.toString(),
                    new String[]{fileTask.itemId + "", isSelf + ""},
                    null, null, null);
        }

        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            String subMsg = cursor.getString(cursor.getColumnIndex("subMessage"));
            LocalCrypto decrypt = new LocalCrypto();
            result = decrypt.decryptText(subMsg, fileTask.pwdId);
        }

        DatabaseHelper.closeCursor(db, cursor);
        return result;
    }


    /**
     * Own rows with this jucoreMsgId; marks them for upload.
     */
    public static void updateDeleteFromRemote(Context context, long msgId, int isDeleteFromRemote) {

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isDeleteFromRemote", isDeleteFromRemote);
        values.put("block_modify", 1);

        StringBuffer buffer = new StringBuffer();
        buffer.append("jucoreMsgId");
        buffer.append(" = ? and ");
        buffer.append("isSelf");
        buffer.append(" = ?");
        db.update("chatgroupmessage", values, buffer.toString(), new String[]{msgId + "", 1 + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Search for ChatGroupMessages whose data1 is -1.
     *
     * @return : all ChatGroupMessage with data1 = -1
     */
    public static List<ChatGroupMessage> getMessagesWithDataFlagMinus1() {
        // Rows with data1 = -1, which every query filtering on data1 = 0 leaves out; the chat
        // group columns come along through cg.*.
        DatabaseHelper.getInstance();
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        List<ChatGroupMessage> list = new ArrayList<ChatGroupMessage>();

        StringBuilder builder = new StringBuilder();

        builder.append("select cgm.*,cg.* from chatgroupmessage cgm left join chatgroup cg on cgm.chatGroupId=cg.id  where ");
        builder.append("cgm.data1");
        builder.append(" = ? ");

        Cursor cursor = db.rawQuery(builder.toString(), new String[]{"-1"});
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ChatGroupMessage msg = new ChatGroupMessage(cursor, true);
            list.add(msg);
            cursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * set isDeleteFromRemote of the message with the given message id and kexinId.
     *
     * @param context            : context
     * @param messageId          : message id
     * @param isDeleteFromRemote : isDeleteFromRemote flag
     * @param kexinId            : kexinId of the message
     */
    public static void updateDeleteFromRemoteByIds(Context context, long messageId, int isDeleteFromRemote, long kexinId) {
        // Matches by jucoreMsgId and kexinId whatever isSelf is; marks the rows for upload.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isDeleteFromRemote", isDeleteFromRemote);
        values.put("block_modify", 1);
        StringBuffer buffer = new StringBuffer();
        buffer.append("jucoreMsgId");
        buffer.append(" = ? and ");
        buffer.append("kexinId");
        buffer.append(" = ? ");
        db.update("chatgroupmessage", values, buffer.toString(), new String[]{messageId + "", kexinId + ""});
        DatabaseHelper.closeCursor(db, null);
    }

    /** Unread messages per chat group; see getUnreadCountByChatGroupId. */
    public static HashMap<Integer, Integer> queryUnreadCounts(Context context) {
        return getUnreadCountByChatGroupId(context);
    }

    /** See searchTextMessages. */
    public static List<ChatGroupMessageItem> querySearchItems(Context context, String text) {
        return searchTextMessages(context, text);
    }

    /** See searchTextMessages. */
    public static List<ChatGroupMessageItem> searchMessagesByKeyword(Context context, String text) {
        return searchTextMessages(context, text);
    }

    /** See searchTextMessages. */
    public static List<ChatGroupMessageItem> searchChatGroupItems(Context context, String text) {
        return searchTextMessages(context, text);
    }

    /** See getMessagesByChatGroupId. */
    public static List<ChatGroupMessage> queryGroupMessages(Context context, int chatGroupId) {
        return getMessagesByChatGroupId(context, chatGroupId);
    }

    /** See deleteAllByChatGroupId. */
    public static boolean deleteByGroup(int chatGroupId, Context context) {
        return deleteAllByChatGroupId(chatGroupId, context);
    }
}
