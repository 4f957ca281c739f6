/*
 * Static helpers that open SQLite files by path through DatabaseManager and move chat, block, SMS,
 * file-transfer and msg_bcl rows in and out of them. Read methods walk a cursor from first to last
 * row into a new list or record. They return an empty list, null or "" when the file is missing,
 * no database handle is given, or the query throws. Batch writes run inside one transaction and
 * report success as a boolean. Every method takes its own handle and passes it back to
 * DatabaseManager.closeCursor when done, so no database state is held between calls. The only
 * shared state is two constant strings.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.blocktable.MessageRecord;
import app.chat.blocktable.SmsRecord;
import app.chat.blocktable.TransferRecord;
import app.chat.db.ChatFileTask;
import app.chat.db.ChatGroupMessageRecord;
import app.chat.db.ChatMessage;
import app.chat.db.ModuleTypeAscComparator;
import app.chat.db.SortIndexComparator;
import app.chatgroup.ChatGroupMember;
import app.crypto2.LocalCrypto;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ExternalMsgDb {

    /**
     * Log tag passed to every Logger call in this class, so all messages from these helpers can be
     * filtered together.
     */
    private static final String EXTERNAL_MSG_DB_OP = "ExternalMsgDbOperation";

    /**
     * Reads every row of block_table and builds a ChatGroupMessageRecord from each cursor
     * position. The rows are returned in whatever order the query yields, with no ordering clause.
     * insertBlockDataList writes the same record type back into block_table, so the two methods
     * can copy block rows from one file to another.
     */
    public static ArrayList<ChatGroupMessageRecord> getBlockDataList(String dBName) {
        ArrayList<ChatGroupMessageRecord> tempList = new ArrayList<ChatGroupMessageRecord>();

        // A missing file returns the empty list before DatabaseManager is asked for a handle, so
        // no new database file is opened or created for a bad path.
        if (!TelviVexUtil.fileExists(dBName)) {
            return tempList;
        }

        // getDbForPath is used for block and message files, while the chatgroupmessage helpers
        // below use getUserDb; keep each method on the accessor it already uses when changing it.
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return tempList;
        }

        Cursor c = null;
        try {
            // All columns, no filter, grouping or order, so the whole table is loaded into memory
            // at once.
            c = db.query("block_table", null, null, null, null, null, null);

            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // does not run and the empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ChatGroupMessageRecord dataModal = new ChatGroupMessageRecord(c);
                tempList.add(dataModal);
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "getBlockData exception = " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return tempList;
    }

    /**
     * Sets one column, named by fieldName, of matching chatgroupmessage rows to orgData after
     * encrypting it with messageType. The WHERE clause depends on isSelf. For 0 it matches
     * jucoreMsgId, kexinId = userId and isSelf = 0. For any other value it matches jucoreMsgId and
     * isSelf = 1 only. For example, isSelf 0, jucoreMsgId 77 and userId 9 bind {"77","9","0"}.
     * isSelf 2 binds {"77","1"}, which is the same as passing 1.
     */
    public static void updateChatGroupMessageField(Context context, long jucoreMsgId, String orgData, String fieldName,
                                                   int messageType, long userId, int isSelf, String dBName) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);
        if (null == db) {
            return;
        }

        // The value is encrypted before it is stored. prependToMessageData6 below writes its text
        // without this step, so the two methods store differently prepared data.
        LocalCrypto crypto = new LocalCrypto();
        orgData = crypto.encryptText(orgData, messageType);
        ContentValues valuesMsg = new ContentValues();
        valuesMsg.put(fieldName, orgData);

        StringBuffer whereBuf = new StringBuffer();
        whereBuf.append("jucoreMsgId").append(" = ? and ");

        // The clause text and the argument array below must stay in step: the kexinId placeholder
        // is added only when isSelf is 0, and exactly that branch supplies a third argument.
        if (isSelf == 0) {
            whereBuf.append("kexinId").append(" = ? and ");
        }
        whereBuf.append("isSelf").append(" = ?");

        // fieldName goes straight into ContentValues as a column key, so it must name an existing
        // chatgroupmessage column. The update runs outside any try block, so SQL errors reach the
        // caller before closeCursor is called.
        if (isSelf == 0) {
            db.update("chatgroupmessage", valuesMsg, whereBuf.toString(),
                    new String[]{"" + jucoreMsgId, "" + userId, "0"});
        } else {
            db.update("chatgroupmessage", valuesMsg, whereBuf.toString(),
                    new String[]{"" + jucoreMsgId, "1"});
        }

        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Prepends orgData to the data6 column of matching chatgroupmessage rows in one SQL statement.
     * It uses the same isSelf-dependent match as updateChatGroupMessageField. The result is bound
     * text followed by the old data6, so "ab" before "cd" gives "abcd". In SQLite, concatenating
     * with a NULL data6 yields NULL. String.valueOf turns a null orgData into the text "null".
     */
    public static void prependToMessageData6(Context context, long jucoreMsgId, String orgData, String fieldName,
                                             int messageType, long userId, int isSelf, String dBName) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);
        if (null == db) {
            return;
        }

        StringBuilder updateString = new StringBuilder();

        // The prefix ends in " where ", so the WHERE text built below is appended directly. The
        // "?" before || is the first bound argument in both branches.
        updateString.append("update ")
                .append("chatgroupmessage")
                .append(" set ")
                .append("data6")
                .append(" = ?||data6")
                .append(" where ");

        StringBuffer whereBuf = new StringBuffer();

        whereBuf.append("jucoreMsgId").append(" = ? and ");

        if (isSelf == 0) {
            whereBuf.append("kexinId").append(" = ? and ");
        }
        whereBuf.append("isSelf").append(" = ?");

        // The argument order must match the placeholders: the data6 prefix comes first, then
        // jucoreMsgId, then userId only when isSelf is 0, then the isSelf literal.
        if (isSelf == 0) {
            db.execSQL(updateString.toString() + whereBuf.toString(),
                    new String[]{String.valueOf(orgData), "" + jucoreMsgId, "" + userId, "0"});
        } else {
            db.execSQL(updateString.toString() + whereBuf.toString(),
                    new String[]{String.valueOf(orgData), "" + jucoreMsgId, "1"});
        }
        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Copies each ChatGroupMessageRecord field into a block_table row of the same column name,
     * including the explicit id. This is the write side of getBlockDataList. An empty list returns
     * true without touching the file. A null list passes that check, then throws in the loop, is
     * logged, and returns false with nothing committed.
     */
    public static boolean insertBlockDataList(ArrayList<ChatGroupMessageRecord> list, String dBName) {
        // Unlike the readers, this method does not check that the file exists. It only bails out
        // when getDbForPath gives no handle.
        if (list != null && list.size() == 0) {
            return true;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return false;
        }

        // The whole batch is one transaction: any exception skips setTransactionSuccessful, so
        // endTransaction in finally rolls back every row inserted so far.
        try {// 开启事务
            db.beginTransaction();
            for (ChatGroupMessageRecord value1 : list) {
                ChatGroupMessageRecord dataModal = value1;

                ContentValues block = new ContentValues();

                block.put("id", dataModal.id);
                block.put("chatGroupId", dataModal.chatGroupId);
                block.put("jucoreMsgId", dataModal.jucoreMsgId);
                block.put("message", dataModal.message);

                block.put("messageType", dataModal.messageType);
                block.put("userId", dataModal.userId);
                block.put("kexinId", dataModal.kexinId);
                block.put("isSelf", dataModal.isSelf);
                block.put("time", dataModal.time);

                block.put("msgStatus", dataModal.msgStatus);
                block.put("lockLevel", dataModal.lockLevel);
                block.put("subMessage", dataModal.subMessage);
                block.put("lockTime", dataModal.lockTime);
                block.put("lockBeginOrDeleteTime", dataModal.lockBeginOrDeleteTime);

                block.put("msgSubStatus", dataModal.msgSubStatus);
                block.put("readedCount", dataModal.readedCount);
                block.put("deleteCount", dataModal.deleteCount);
                block.put("fileObjectId", dataModal.fileObjectId);

                block.put("deliverConfirm", dataModal.deliverConfirm);

                block.put("senderReceivedReceiverReadTime", dataModal.senderReceivedReceiverReadTime);
                block.put("vcardIsHiddenContact", dataModal.vcardIsHiddenContact);
                block.put("fileTimeDuration", dataModal.fileTimeDuration);
                block.put("requestSaveFlag", dataModal.requestSaveFlag);

                block.put("fileDescribeInfo", dataModal.fileDescribeInfo);
                block.put("giftType", dataModal.giftType);
                block.put("cloudBlock", dataModal.cloudBlock);
                block.put("pwdId", dataModal.pwdId);

                // SQLiteDatabase.insert reports a row-level failure, such as a constraint
                // violation, by returning -1 instead of throwing. Such a row is skipped silently
                // and the batch still commits.
                db.insert("block_table", null, block);
            }

            db.setTransactionSuccessful();// 设置事务成功
        } catch (Exception e) {
            // The return in catch still runs finally, so the transaction is always ended and the
            // handle passed to closeCursor.
            Logger.logError(EXTERNAL_MSG_DB_OP, e.getLocalizedMessage());

            return false;
        } finally {
            // 结束事务
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Holds "block_table". Only insertBlockDataFromMessages uses it; the other block_table methods
     * spell the name out.
     */
    private static final String TABLE_NAME_BLOCK = "block_table";

    /**
     * Loads message rows for conversion. It keeps rows whose MSG_field1 differs from
     * Long.MAX_VALUE and whose MSG_field10 is one of the listed message types. Each row becomes a
     * MessageRecord through readCursor. The type list is literal SQL text, so changing it means
     * editing that string.
     */
    public static ArrayList<MessageRecord> getMessagesForDownloadConvert(String dBName) {
        ArrayList<MessageRecord> list = new ArrayList<MessageRecord>();

        if (!TelviVexUtil.fileExists(dBName)) {
            return list;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return list;
        }

        StringBuilder queryString = new StringBuilder();
        queryString.append("MSG_field1").append(" != ? and ");
        queryString.append("MSG_field10").append(" in ").append("(0,1,2,3,4,5,6,7,8,17,22)");

        Cursor c = null;
        // Math.pow(2, 63) - 1 is computed in double, which cannot hold 2^63-1. The subtraction
        // leaves 2^63, and the cast to long clamps it to 9223372036854775807. That text is what
        // gets bound.
        try {
            // the bound value is Long.MAX_VALUE
            c = db.query("message", null, queryString.toString(), new String[]{(long) (Math.pow(2, 63) - 1) + ""}, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                MessageRecord dataModal = new MessageRecord();
                dataModal.readCursor(c);
                list.add(dataModal);

                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logInfo(EXTERNAL_MSG_DB_OP, "getMessageDataModalForDownloadConvert exception = " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return list;
    }

    /**
     * Reads every sms row and returns them as MessageRecords built by SmsRecord.toMessage. The
     * caller can then treat them like the message rows from getMessagesForDownloadConvert. No
     * filter is applied.
     */
    public static ArrayList<MessageRecord> getSmsForDownloadConvert(String dBName) {
        ArrayList<MessageRecord> list = new ArrayList<MessageRecord>();

        if (!TelviVexUtil.fileExists(dBName)) {
            return list;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return list;
        }

        Cursor c = null;
        try {
            c = db.query("sms", null, null, null, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Each sms row is read as SmsRecord and turned into a MessageRecord, so the
                // list mixes no types.
                SmsRecord dataModal = new SmsRecord();
                dataModal.loadFromCursor(c);
                MessageRecord md = dataModal.toMessage();
                list.add(md);

                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logInfo(EXTERNAL_MSG_DB_OP, "getSmsDataModalForDownloadConvert exception = " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return list;
    }

    /**
     * Writes MessageRecords into block_table using a fixed field-to-column mapping that does not
     * carry file-transfer data. File columns get zeros or a fixed text.
     * insertBlockDataFromMessages differs only in filling those columns from extraRecord. No id is
     * supplied, so the table assigns one. Empty, null and failure handling follow
     * insertBlockDataList.
     */
    public static boolean insertBlockDataFromMessagesSimple(ArrayList<MessageRecord> tempList, String dBName) {
        if (tempList != null && tempList.size() == 0) {
            return true;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return false;
        }

        try {// 开启事务
            db.beginTransaction();
            for (int i = 0; i < tempList.size(); i++) {
                MessageRecord dataModal = tempList.get(i);

                ContentValues block = new ContentValues();

                block.put("chatGroupId", dataModal.groupId);
                block.put("jucoreMsgId", dataModal.cloudId);
                block.put("message", dataModal.content);

                block.put("messageType", dataModal.messageType);
                block.put("userId", dataModal.userId);
                block.put("kexinId", dataModal.friendId);
                block.put("isSelf", dataModal.sourceType);

                // time is stored as the decimal text of amount, so amount 1500 becomes "1500".
                block.put("time", "" + dataModal.amount);

                // groupOwnerId fills both msgStatus and deliverConfirm, so the two columns always
                // hold the same value for rows written here.
                block.put("msgStatus", dataModal.groupOwnerId);
                block.put("lockLevel", dataModal.sendStatus);

                block.put("subMessage", dataModal.title);

                block.put("lockTime", dataModal.retryCount);
                block.put("lockBeginOrDeleteTime", dataModal.extra);

                block.put("readedCount", dataModal.flags);
                block.put("deleteCount", dataModal.sendMode);

                // fileObjectId, vcardIsHiddenContact and fileTimeDuration get zero, and
                // fileDescribeInfo a fixed literal, whatever the record holds.
                block.put("fileObjectId", 0);

                block.put("deliverConfirm", dataModal.groupOwnerId);

                block.put("msgSubStatus", dataModal.msgCategory);

                block.put("senderReceivedReceiverReadTime", dataModal.subject);

                block.put("vcardIsHiddenContact", 0);
                block.put("fileTimeDuration", 0);
                block.put("fileDescribeInfo", "sdfsdsf");

                block.put("giftType", dataModal.statusCode);
                block.put("cloudBlock", dataModal.visibility);

                block.put("pwdId", dataModal.authorityId);

                db.insert("block_table", null, block);
            }

            db.setTransactionSuccessful();// 设置事务成功
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Same block_table mapping as insertBlockDataFromMessagesSimple, except the four file columns
     * come from the record's extraRecord when it is present. For example, a record whose
     * extraRecord has fileSize 2048 writes fileObjectId 2048 and subMessage set to its localPath.
     */
    public static boolean insertBlockDataFromMessages(ArrayList<MessageRecord> tempList, String dBName) {
        // 当列表大小为零时，不应进入插入流程。直接返回true
        if (tempList != null && tempList.size() == 0) {
            return true;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return false;
        }

        try {// 开启事务
            db.beginTransaction();

            TransferRecord transfer = null;

            for (int i = 0; i < tempList.size(); i++) {
                MessageRecord dataModal = tempList.get(i);

                ContentValues block = new ContentValues();

                block.put("chatGroupId", dataModal.groupId);
                block.put("jucoreMsgId", dataModal.cloudId);
                block.put("message", dataModal.content);

                block.put("messageType", dataModal.messageType);
                block.put("userId", dataModal.userId);
                block.put("kexinId", dataModal.friendId);
                block.put("isSelf", dataModal.sourceType);

                block.put("time", "" + dataModal.amount);

                block.put("msgStatus", dataModal.groupOwnerId);
                block.put("lockLevel", dataModal.sendStatus);

                // transfer is reassigned for every record, so a null extraRecord never inherits
                // the previous row's file data. The else branch writes empty text and zeros
                // explicitly.
                transfer = dataModal.extraRecord;
                if (null != transfer) {
                    block.put("subMessage", transfer.localPath);
                    block.put("fileObjectId", dataModal.extraRecord.fileSize);
                    block.put("fileTimeDuration", dataModal.extraRecord.updatedTime);
                    block.put("fileDescribeInfo", dataModal.extraRecord.extraInfo);
                } else {
                    block.put("subMessage", "");
                    block.put("fileObjectId", 0);
                    block.put("fileTimeDuration", 0);
                    block.put("fileDescribeInfo", "");
                }

                block.put("lockTime", dataModal.retryCount);
                block.put("lockBeginOrDeleteTime", dataModal.extra);

                block.put("readedCount", dataModal.flags);
                block.put("deleteCount", dataModal.sendMode);

                block.put("deliverConfirm", dataModal.groupOwnerId);

                block.put("msgSubStatus", dataModal.msgCategory);

                block.put("senderReceivedReceiverReadTime", dataModal.subject);

                block.put("vcardIsHiddenContact", 0);

                block.put("giftType", dataModal.statusCode);
                block.put("cloudBlock", dataModal.visibility);

                block.put("pwdId", dataModal.authorityId);

                db.insert(TABLE_NAME_BLOCK, null, block);
            }

            db.setTransactionSuccessful();// 设置事务成功
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "" + e.getLocalizedMessage());
            return false;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Copies each TransferRecord into one filetransfer row, mapping fields to numbered
     * Transfer_fieldN columns. getUnfinishedFileMsgIds and getFileTransferByMsgId read those same
     * columns back. The empty, null, transaction and failure rules match the other batch inserts.
     */
    public static boolean insertFileTransfers(ArrayList<TransferRecord> tempList, String dBName) {
        // 当列表大小为零时，不应进入插入流程。直接返回true
        if (tempList != null && tempList.size() == 0) {
            return true;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return false;
        }

        try {// 开启事务
            db.beginTransaction();

            for (int i = 0; i < tempList.size(); i++) {
                TransferRecord dataModal = tempList.get(i);

                ContentValues block = new ContentValues();

                // The column numbers are not in field order; keep this mapping in line with
                // TransferRecord.readCursor and the Transfer_field filters used below.
                block.put("Transfer_field1", dataModal.transferId);
                block.put("Transfer_field2", dataModal.sessionId);
                block.put("Transfer_field4", dataModal.userId);
                block.put("Transfer_field5", dataModal.fileSize);

                block.put("Transfer_field11", dataModal.processedSize);
                block.put("Transfer_field13", dataModal.remainingSize);
                block.put("Transfer_field14", dataModal.direction);
                block.put("Transfer_field3", dataModal.category);
                block.put("Transfer_field7", dataModal.fileType);
                block.put("Transfer_field8", dataModal.transferStatus);

                block.put("Transfer_field9", dataModal.localPath);
                block.put("Transfer_field10", dataModal.remotePath);

                block.put("Transfer_field12", dataModal.totalSize);

                // Transfer_field6 gets createdTime. getUnfinishedFileMsgIds returns this column
                // and getFileTransferByMsgId matches msgId against it.
                block.put("Transfer_field6", dataModal.createdTime);
                block.put("Transfer_field15", dataModal.updatedTime);

                block.put("Transfer_field16", dataModal.isActive);
                block.put("Transfer_field17", dataModal.authorityId);
                block.put("Transfer_field18", dataModal.progress);

                block.put("Transfer_field21", dataModal.retryCount);
                block.put("Transfer_field26", dataModal.extraInfo);
                block.put("Transfer_field27", dataModal.thumbnailPath);

                db.insert("filetransfer", null, block);
            }

            db.setTransactionSuccessful();// 设置事务成功
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, e.getLocalizedMessage());

            return false;
        } finally {
            // 结束事务
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Writes each MessageRecord into the message table using numbered MSG_fieldN columns.
     * getMessagesForDownloadConvert filters on MSG_field1 (groupId here) and MSG_field10
     * (messageType here), so rows written by this method can be read back by it. Empty, null and
     * failure rules match the other batch inserts.
     */
    public static boolean insertMessages(ArrayList<MessageRecord> list, String dBName) {
        // 当列表大小为零时，不应进入插入流程。直接返回true
        if (list != null && list.size() == 0) {
            return true;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return false;
        }

        try {// 开启事务
            db.beginTransaction();

            for (MessageRecord dataModal : list) {
                String senderName = dataModal.senderName;
                // The booleans hasContent and hasFile are stored as text, "YES" for true and ""
                // for false, not as 1/0.
                String titleString = dataModal.hasContent ? "YES" : "";
                String hasFile = dataModal.hasFile ? "YES" : "";
                // retryCount is stored as its decimal text, so 3 becomes "3" in MSG_field35.
                String retryCountString = dataModal.retryCount + "";

                ContentValues messageValues = new ContentValues();

                messageValues.put("MSG_field1", dataModal.groupId);
                messageValues.put("MSG_field7", dataModal.groupNumber);
                messageValues.put("MSG_field9", dataModal.groupType);
                messageValues.put("MSG_field5", senderName);
                messageValues.put("MSG_field4", dataModal.userId);
                messageValues.put("MSG_field6", dataModal.friendId);
                messageValues.put("MSG_field3", dataModal.timestamp);
                messageValues.put("MSG_field2", dataModal.cloudId);
                messageValues.put("MSG_field10", dataModal.messageType);
                messageValues.put("MSG_field11", dataModal.content);
                messageValues.put("MSG_field12", dataModal.sourceType);
                messageValues.put("MSG_field15", dataModal.amount);
                messageValues.put("MSG_field13", dataModal.flags);
                messageValues.put("MSG_field14", dataModal.groupOwnerId);
                messageValues.put("MSG_field17", dataModal.sendStatus);
                messageValues.put("MSG_field18", dataModal.fileStatus);
                messageValues.put("MSG_field8", dataModal.msgSource);
                messageValues.put("MSG_field19", dataModal.isRead);
                messageValues.put("MSG_field20", dataModal.authorityId);
                messageValues.put("MSG_field21", dataModal.sendMode);
                messageValues.put("MSG_field22", dataModal.uploadStatus);
                messageValues.put("MSG_field27", dataModal.extra);
                messageValues.put("MSG_field25", dataModal.subType);
                messageValues.put("MSG_field30", dataModal.title);
                messageValues.put("MSG_field26", dataModal.statusCode);
                messageValues.put("MSG_field32", titleString);
                messageValues.put("MSG_field33", hasFile);
                messageValues.put("MSG_field35", retryCountString);
                messageValues.put("MSG_field23", dataModal.isPinned);
                messageValues.put("MSG_field24", dataModal.msgCategory);
                messageValues.put("MSG_field28", dataModal.subject);
                messageValues.put("MSG_field29", dataModal.textValue);
                messageValues.put("MSG_field31", dataModal.isReadOnly);
                messageValues.put("MSG_field38", dataModal.reserved2);
                messageValues.put("MSG_field39", dataModal.visibility);
                messageValues.put("MSG_field40", dataModal.reserved1);

                db.insert("message", null, messageValues);
            }

            db.setTransactionSuccessful();// 设置事务成功
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, e.getLocalizedMessage());

            return false;
        } finally {
            // 结束事务
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Converts each MessageRecord to an SmsRecord via convertToSmsData and writes one sms row from
     * the SmsRecord fields. SMS_field3 is always empty text. SMS_field20 is set only for
     * messageType 1001 of the source record. Empty, null and failure rules match the other batch
     * inserts.
     */
    public static boolean insertSmsMessages(ArrayList<MessageRecord> list, String dBName) {
        // 当列表大小为零时，不应进入插入流程。直接返回true
        if (list != null && list.size() == 0) {
            return true;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return false;
        }

        try {
            db.beginTransaction();

            SmsRecord rdDataModel = null;

            for (MessageRecord dataModal : list) {
                // A fresh SmsRecord is built for every element, so no field carries over between
                // rows.
                rdDataModel = convertToSmsData(dataModal);

                String titleString = rdDataModel.hasAttachment ? "YES" : "";

                ContentValues smsValues = new ContentValues();

                smsValues.put("SMS_field0", rdDataModel.localId);
                smsValues.put("SMS_field1", rdDataModel.remoteId);
                smsValues.put("SMS_field2", rdDataModel.chatIdText);
                smsValues.put("SMS_field3", "");
                smsValues.put("SMS_field4", rdDataModel.body);
                smsValues.put("SMS_field5", rdDataModel.rate);
                smsValues.put("SMS_field6", rdDataModel.state);
                smsValues.put("SMS_field7", rdDataModel.priority);
                smsValues.put("SMS_field8", rdDataModel.direction);
                smsValues.put("SMS_field9", rdDataModel.threadNumber);
                smsValues.put("SMS_field22", rdDataModel.kind);
                smsValues.put("SMS_field10", rdDataModel.address);
                smsValues.put("SMS_field11", rdDataModel.subject);
                smsValues.put("SMS_field12", rdDataModel.thumbnail);
                smsValues.put("SMS_field13", rdDataModel.mediaPath);
                smsValues.put("SMS_field14", rdDataModel.mediaType);
                smsValues.put("SMS_field15", rdDataModel.mimeType);
                smsValues.put("SMS_field16", rdDataModel.fileName);
                smsValues.put("SMS_field17", rdDataModel.checksum);
                smsValues.put("SMS_field23", rdDataModel.attempts);

                // Stored as text: "YES" when hasAttachment is set, otherwise "".
                smsValues.put("SMS_field18", titleString);
                smsValues.put("SMS_field24", rdDataModel.retryCount);
                smsValues.put("SMS_field25", rdDataModel.groupKind);
                smsValues.put("SMS_field26", rdDataModel.flagCode);

                // SMS_field20 is filled from replacedAddress only for messageType 1001. Other rows
                // leave that column to its default.
                if (1001 == dataModal.messageType) {
                    // The type test reads the original MessageRecord, not the converted SmsRecord.
                    smsValues.put("SMS_field20", rdDataModel.replacedAddress);
                }

                db.insert("sms", null, smsValues);
            }

            db.setTransactionSuccessful();// 设置事务成功
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, e.getLocalizedMessage());

            return false;
        } finally {
            // 结束事务
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Builds a new SmsRecord and fills it with SmsRecord.copyFrom, which decides which
     * MessageRecord fields carry over.
     */
    public static SmsRecord convertToSmsData(MessageRecord rdDataModel) {
        SmsRecord sms = new SmsRecord();
        sms.copyFrom(rdDataModel);
        return sms;
    }

    /**
     * Returns one ChatMessage per chatmember row group. The query groups by CHAT_field1, so
     * duplicate CHAT_field1 values collapse to a single row. SQLite takes the other, ungrouped
     * columns from one of that group's rows. On error, the rows read before the failure are
     * returned.
     */
    public static ArrayList<ChatMessage> getSessionList(String fullPath) {
        ArrayList<ChatMessage> tempList = new ArrayList<ChatMessage>();

        if (!TelviVexUtil.fileExists(fullPath)) {
            return tempList;
        }

        SQLiteDatabase mainDb = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (null == mainDb) {
            return tempList;
        }

        Cursor c = null;

        try {
            // The fifth query argument is GROUP BY, so this is grouping, not a filter.
            c = mainDb.query("chatmember", null, null, null, "CHAT_field1", null, null);
            c.moveToFirst();

            while (!c.isAfterLast()) {
                ChatMessage user = new ChatMessage(c);
                tempList.add(user);
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "getSessionFromExternalMainDb " + e.getLocalizedMessage());
            return tempList;
        } finally {
            DatabaseManager.closeCursor(mainDb, c);
        }

        return tempList;
    }

    /**
     * Returns every chatmember row whose CHAT_field5 equals 4, each as a ChatMessage. Unlike
     * getSessionList there is no grouping, so duplicates are kept. Failure returns the rows read
     * so far.
     */
    public static ArrayList<ChatMessage> getSessionMixGroupList(String fullPath) {
        ArrayList<ChatMessage> tempList = new ArrayList<ChatMessage>();

        if (!TelviVexUtil.fileExists(fullPath)) {
            return tempList;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);

        if (null == db) {
            return tempList;
        }

        StringBuffer whereBuf = new StringBuffer();
        // The literal 4 is part of the SQL text, so no selection arguments are passed.
        whereBuf.append("CHAT_field5").append(" = 4");
        Cursor c = null;

        try {
            c = db.query("chatmember", null, whereBuf.toString(), null, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                ChatMessage user = new ChatMessage(c);
                tempList.add(user);
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "getSessionMixGroupDataFromExternalMainDb " + e.getLocalizedMessage());
            return tempList;
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return tempList;
    }

    /**
     * Reads all msg_bcl rows as ChatFileTask and sorts them with ModuleTypeAscComparator before
     * returning. Sorting is in memory, so the order does not depend on the table.
     */
    public static ArrayList<ChatFileTask> getBclDataList(String fullPath) {
        ArrayList<ChatFileTask> tempList = new ArrayList<ChatFileTask>();

        if (!TelviVexUtil.fileExists(fullPath)) {
            return tempList;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (null == db) {
            return tempList;
        }

        Cursor c = null;
        try {
            c = db.query("msg_bcl", null, null, null, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                ChatFileTask user = new ChatFileTask(c);
                tempList.add(user);
                c.moveToNext();
            }

            // The sort is inside the try. If the comparator throws, the unsorted list read so far
            // is returned.
            Collections.sort(tempList, new ModuleTypeAscComparator());
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "getBclDataFromExternalDb " + e.getLocalizedMessage());
            return tempList;
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return tempList;
    }

    /**
     * Like getBclDataList but only for rows with BCL_I_DOWNLOADED = 0, sorted the same way.
     * resetBclDownloadedStatus sets that column to 0 on every row, so right after a reset this
     * returns the whole table.
     */
    public static ArrayList<ChatFileTask> getFailedBclDataList(String fullPath) {
        ArrayList<ChatFileTask> tempList = new ArrayList<ChatFileTask>();

        if (!TelviVexUtil.fileExists(fullPath)) {
            return tempList;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (null == db) {
            return tempList;
        }

        StringBuffer whereBuilder = new StringBuffer();
        whereBuilder.append("BCL_I_DOWNLOADED").append(" = 0");
        Cursor c = null;
        try {
            c = db.query("msg_bcl", null, whereBuilder.toString(), null, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                ChatFileTask user = new ChatFileTask(c);
                tempList.add(user);
                c.moveToNext();
            }

            Collections.sort(tempList, new ModuleTypeAscComparator());
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "getFailedBclDataFromExternalDb " + e.getLocalizedMessage());
            return tempList;
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return tempList;
    }

    /**
     * Returns msg_bcl rows whose BCL_T_MODULE is "1", sorted with SortIndexComparator rather than
     * by module type. All rows share one module, so the module-type order used by the other two
     * readers would not separate them.
     */
    public static ArrayList<ChatFileTask> getBclBlockList(String fullPath) {
        ArrayList<ChatFileTask> tempList = new ArrayList<ChatFileTask>();

        if (!TelviVexUtil.fileExists(fullPath)) {
            return tempList;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);

        if (null == db) {
            return tempList;
        }

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("BCL_T_MODULE").append(" = ? ");

        Cursor c = null;

        try {
            // The module is bound as the text "1". SQLite applies column affinity to the
            // comparison, so a numeric column still matches.
            c = db.query("msg_bcl", null, whereBuilder.toString(), new String[]{"1"}, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                ChatFileTask user = new ChatFileTask(c);
                tempList.add(user);
                c.moveToNext();
            }

            Collections.sort(tempList, new SortIndexComparator());
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "getBclBlockDataFromExternalDb " + e.getLocalizedMessage());
            return tempList;
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return tempList;

    }

    /**
     * Finds the msg_bcl row whose BCL_T_METADATA equals key and whose BCL_T_MODULE equals
     * moduleType. It returns null when nothing matches or on error.
     */
    public static ChatFileTask getBclRecord(String key, int moduleType, String fullPath) {
        ChatFileTask bcl = null;
        if (!TelviVexUtil.fileExists(fullPath)) {
            return bcl;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);

        if (null == db) {
            return bcl;
        }

        StringBuilder querySql = new StringBuilder();
        // moduleType is an int concatenated into the SQL, while key is bound. String.valueOf turns
        // a null key into the text "null".
        querySql.append("select * from ").append("msg_bcl")
                .append(" where ").append("BCL_T_METADATA").append(" = ?")
                .append(" and ").append("BCL_T_MODULE").append(" = ").append(moduleType);

        Cursor c = null;
        try {
            c = db.rawQuery(querySql.toString(), new String[]{String.valueOf(key)});
            c.moveToFirst();
            // Every matching row overwrites bcl, so with several matches the last row the cursor
            // yields is returned.
            while (!c.isAfterLast()) {
                ChatFileTask temp = new ChatFileTask(c);
                bcl = temp;
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "getBCL external exception:" + e.getMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return bcl;
    }

    /**
     * Checks sqlite_master for a table entry whose tbl_name equals tableName. It returns false for
     * a missing file, no handle, or any query error, because the catch block is empty. The =
     * comparison uses SQLite's default case-sensitive collation, so "Sms" does not match "sms".
     */
    public static boolean hasTable(String fullPath, String tableName) {
        boolean flag = false;
        if (!TelviVexUtil.fileExists(fullPath)) {
            return flag;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (null == db) {
            return flag;
        }
        String queryTosqlite_master_sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryTosqlite_master_sql, new String[]{String.valueOf(tableName)});
            // DISTINCT makes the count 0 or 1 for a given name, so any positive count means the
            // table exists.
            if (cursor != null && cursor.getCount() > 0) {
                flag = true;
            }
        } catch (Exception e) {
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return flag;

    }

    /**
     * Overwrites a msg_bcl row from every listed ChatFileTask field. The row is chosen by BCL_I_ID
     * equal to the version argument, not by any id inside bcl. BCL_T_VERSION is written from
     * bcl.version, which can differ from the key used. Errors are printed and the method returns
     * without reporting them.
     */
    public static void updateBclRecord(long version, ChatFileTask bcl, String fullPath) {
        if (!TelviVexUtil.fileExists(fullPath)) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (null == db) {
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.put("BCL_T_LOCAL_PATH", bcl.localPath);
            values.put("BCL_T_CLOUD_PATH", bcl.cloudPath);
            values.put("BCL_L_SIZE", bcl.fileSize);
            values.put("BCL_I_STATUS", bcl.status);
            values.put("BCL_I_OFFSET", bcl.offset);
            values.put("BCL_T_VERSION", bcl.version);
            values.put("BCL_T_MODULE", bcl.moduleType);
            values.put("BCL_I_DELETED", bcl.extraFlag);
            values.put("BCL_I_DOWNLOADED", bcl.downloaded);
            values.put("BCL_T_METADATA", bcl.metadata);
            values.put("BCL_F_TIMESTAMP", bcl.timestamp);
            values.put("BCL_T_UPLOADID", bcl.uploadId);

            db.beginTransaction();
            // When no row has that BCL_I_ID, update changes nothing, and the committed transaction
            // leaves the table unchanged.
            db.update("msg_bcl", values, "BCL_I_ID = ? ", new String[]{"" + version});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Sets BCL_I_DOWNLOADED to 0 on every msg_bcl row in one transaction, so getFailedBclDataList
     * then returns all rows.
     */
    public static void resetBclDownloadedStatus(String fullDbPath) {
        if (!TelviVexUtil.fileExists(fullDbPath)) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullDbPath);
        if (null == db) {
            return;
        }
        ContentValues values = new ContentValues();
        try {
            values.put("BCL_I_DOWNLOADED", 0);
            db.beginTransaction();
            // A null WHERE clause and null arguments make the update apply to the whole table.
            db.update("msg_bcl", values, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Collects Transfer_field6 from filetransfer rows where Transfer_field25 is "0" and
     * Transfer_field11 differs from Transfer_field13. insertFileTransfers fills those last two
     * from processedSize and remainingSize. Each returned value can be passed to
     * getFileTransferByMsgId, which matches on the same Transfer_field6 column.
     */
    public static ArrayList<Long> getUnfinishedFileMsgIds(String fullPath) {
        ArrayList<Long> resultList = new ArrayList<Long>();

        if (!TelviVexUtil.fileExists(fullPath)) {
            return resultList;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);

        if (null == db) {
            return resultList;
        }

        StringBuilder whereBuffer = new StringBuilder();
        // The second condition compares two columns of the same row, so no placeholder is needed
        // for it. For example, 300 and 700 qualify, while 500 and 500 do not.
        whereBuffer.append("Transfer_field25").append(" = ? and ")
                .append("Transfer_field11").append(" != ").append("Transfer_field13");

        Cursor c = null;
        try {
            c = db.query("filetransfer", null, whereBuffer.toString(), new String[]{"0"}, null, null, null);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                // getColumnIndex returns -1 when the column is absent. getLong then throws, and
                // the catch logs it and returns the ids gathered so far.
                long msgId = c.getLong(c.getColumnIndex("Transfer_field6"));
                resultList.add(msgId);
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logInfo(EXTERNAL_MSG_DB_OP, "db name = " + fullPath);
            Logger.logInfo(EXTERNAL_MSG_DB_OP, "getUnFinishedFileDataModalMsgIdForDownloadConvert exception = " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return resultList;
    }

    /**
     * Looks up a filetransfer row by Transfer_field6 = msgId and Transfer_field4 = userId and
     * reads it into a TransferRecord. It returns null when none match. The isSelf argument is not
     * part of the query.
     */
    public static TransferRecord getFileTransferByMsgId(long msgId, long userId, int isSelf, String fullPath) {
        TransferRecord transfer = null;

        if (!TelviVexUtil.fileExists(fullPath)) {
            return transfer;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);

        if (null == db) {
            return transfer;
        }

        StringBuilder whereBuilderString = new StringBuilder();
        whereBuilderString.append("Transfer_field6").append(" = ? and ");// msgId
        whereBuilderString.append("Transfer_field4").append(" = ? ");
        Cursor c = null;
        try {
            c = db.query("filetransfer",
                    null, whereBuilderString.toString(),
                    new String[]{msgId + "", userId + ""},
                    null, null, null);

            c.moveToFirst();
            // transfer is replaced on each row, so with several matches the last row read is
            // returned.
            while (!c.isAfterLast()) {
                TransferRecord dataModal = new TransferRecord();
                transfer = dataModal;
                dataModal.readCursor(c);
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.logInfo(EXTERNAL_MSG_DB_OP, "getFileTranferDataModelWithMsgId exception = " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, c);
        }

        return transfer;
    }

    /**
     * Returns the subMessage text of the chatgroupmessage row for task. task.typeCode plays the
     * role isSelf has in updateChatGroupMessageField: 0 matches itemId, ownerId and isSelf 0, and
     * any other value matches itemId and isSelf 1. It returns "" when the file, handle or row is
     * missing.
     */
    public static String getSubMessage(String exteralDbName, ChatFileTask task) {
        String data = "";
        if (!TelviVexUtil.fileExists(exteralDbName)) {
            return data;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(exteralDbName);
        if (null == db) {
            return data;
        }

        Cursor cursor = null;
        StringBuffer whereBuilderString = new StringBuffer();
        whereBuilderString.append("jucoreMsgId").append(" = ? and ");

        if (task.typeCode == 0) {
            whereBuilderString.append("kexinId").append(" = ? and ");
        }
        whereBuilderString.append("isSelf").append(" = ?");

        // The query is not wrapped in try, so an SQL error reaches the caller and closeCursor is
        // not reached.
        if (task.typeCode == 0) {
            cursor = db.query("chatgroupmessage", null, whereBuilderString.toString(), new String[]{task.itemId + "", task.ownerId + "", "0"}, null, null, null);
        } else {
            cursor = db.query("chatgroupmessage", null, whereBuilderString.toString(), new String[]{task.itemId + "", "1"}, null, null, null);
        }

        cursor.moveToFirst();
        // The break makes the loop read at most the first matching row; a NULL subMessage column
        // yields null rather than "".
        while (!cursor.isAfterLast()) {
            data = cursor.getString(cursor.getColumnIndex("subMessage"));
            break;
        }

        DatabaseManager.closeCursor(db, cursor);
        return data;
    }

    /**
     * Empties the filetransfer, message and sms tables, the three tables filled by
     * insertFileTransfers, insertMessages and insertSmsMessages. The deletes are not in a
     * transaction, so each one stands alone. If a later delete throws, the earlier tables stay
     * empty and the exception is logged.
     */
    public static void deleteIosBlockData(String dBName) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return;
        }

        try {
            db.delete("filetransfer", null, null);
            db.delete("message", null, null);
            db.delete("sms", null, null);
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "deleteIosBlockData  exception = " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Removes every row from block_table. This clears what insertBlockDataList and the
     * insertBlockDataFromMessages variants wrote. Errors are logged, not returned.
     */
    public static void deleteBlockData(String dBName) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(dBName);
        if (null == db) {
            return;
        }

        try {
            db.delete("block_table", null, null);
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "deleteBlockData  exception = " + e.getLocalizedMessage());
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Deletes all chatgroup rows. There is no try block here, so an SQL error propagates to the
     * caller without closeCursor running.
     */
    public static void deleteChatGroups(String dBName) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);
        if (null == db) {
            return;
        }

        db.delete("chatgroup", null, null);

        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Inserts each ChatGroup into chatgroup and repoints chatgroupmessage rows from the group's
     * old id to the new row id. Messages whose group was not re-inserted are then deleted. The
     * returned map links numeric groupId to the new row id, for groupType 2 only. Everything runs
     * in one transaction. An exception, such as a non-numeric groupId in Long.parseLong, rolls it
     * all back. The map may still hold entries added before the failure.
     */
    public static HashMap<Long, Long> restoreChatGroups(String dBName, ArrayList<ChatGroup> list) {
        HashMap<Long, Long> groupIdAndId = new HashMap<Long, Long>();
        if (!TelviVexUtil.fileExists(dBName)) {
            return groupIdAndId;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);

        if (db == null)
            return groupIdAndId;

        long id = 0;

        try {
            db.beginTransaction();
            for (ChatGroup value1 : list) {
                ChatGroup dataModal = value1;
                ContentValues values = new ContentValues();
                values.put("groupType", dataModal.groupType);
                values.put("groupId", dataModal.groupId);
                values.put("groupOwnerId", dataModal.groupOwnerId);
                values.put("authorityId", dataModal.authorityId);
                values.put("lastLockLevel", dataModal.lastLockLevel);
                values.put("lastLockTime", dataModal.lastLockTime);
                values.put("data1", dataModal.synchronizedDelete);
                values.put("data2", dataModal.sendOriginalPhoto);
                values.put("data8", dataModal.iosIdCloud);
                // insert returns the new row id, or -1 on failure. In that case the remap step is
                // skipped for this group, and its messages are removed by the later delete.
                id = db.insert("chatgroup", null, values);

                Logger.logInfo(EXTERNAL_MSG_DB_OP, "restoreSession id = " + id + " groupId = " + dataModal.groupId + " id = " + dataModal.id);
                if (2 == dataModal.groupType && id > 0) {
                    groupIdAndId.put(Long.parseLong(dataModal.groupId), id);
                }

                // Example: old group id 5 inserted as row 12 turns messages 5 into -12. The
                // negative value keeps a later group whose old id is 12 from catching them. The
                // isSelf 1 update below then targets -12.
                if (0 < id) {
                    // remapped messages get the new id negated, so the cleanup below keeps them
                    id = id * (-1);
                    ContentValues chatGroupMessage = new ContentValues();
                    chatGroupMessage.put("chatGroupId", id);
                    db.update("chatgroupmessage", chatGroupMessage, new StringBuffer()
                            .append("chatGroupId").append(" = ? ").toString(), new String[]{"" + dataModal.id});

                    // kexinId -> groupId
                    ContentValues chatGroupMessage2 = new ContentValues();
                    // Only rows of this group with isSelf 1 get kexinId set to the group's groupId
                    // and chatterName cleared.
                    chatGroupMessage2.put("kexinId", dataModal.groupId);
                    chatGroupMessage2.putNull("chatterName");
                    db.update("chatgroupmessage", chatGroupMessage2, new StringBuffer()
                            .append("chatGroupId").append(" = ? and ")
                            .append("isSelf").append(" = ? ").toString(), new String[]{"" + id, "1"});
                }
            }
            // Runs after the loop: every row still non-negative belonged to no re-inserted group
            // and is removed. This depends on all remapped rows being negative at this point.
            db.delete("chatgroupmessage", "chatGroupId >= 0 ", null);

            // Flips the kept rows back to positive group ids, turning -12 into 12. It must run
            // after the delete above, or those rows would be removed too.
            StringBuffer sbUpdateNegativeMessage = new StringBuffer();
            sbUpdateNegativeMessage.append("update ").append("chatgroupmessage").append(" set ")
                    .append("chatGroupId = chatGroupId*(-1) where ").append("chatGroupId < 0 ");
            db.execSQL(sbUpdateNegativeMessage.toString());

            Logger.logInfo(EXTERNAL_MSG_DB_OP, "update negative sql = " + sbUpdateNegativeMessage.toString());

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "restoreSession " + e.getLocalizedMessage());
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }

        return groupIdAndId;
    }

    /**
     * Deletes all chatgroupmessage rows. Exceptions propagate, as in deleteChatGroups.
     */
    public static void deleteChatGroupMessages(String dBName) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);
        if (null == db) {
            return;
        }

        db.delete("chatgroupmessage", null, null);

        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Deletes all chatgroupmember rows. Exceptions propagate, as in deleteChatGroups.
     */
    public static void deleteChatGroupMembers(String dBName) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);
        if (null == db) {
            return;
        }

        db.delete("chatgroupmember", null, null);

        DatabaseManager.closeCursor(db, null);
    }

    /**
     * Inserts each ChatGroupMessage as a chatgroupmessage row in one transaction. On error it logs
     * and rolls back, and the caller is not told. Unlike the other writers it skips the
     * file-existence check. A null list throws inside the try and is logged the same way.
     */
    public static void insertChatGroupMessages(String dBName, ArrayList<ChatGroupMessage> list) {
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);
        if (null == db) {
            return;
        }

        try {
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                ChatGroupMessage msg = list.get(i);
                ContentValues values = new ContentValues();
                values.put("chatGroupId", msg.chatGroupId);
                values.put("jucoreMsgId", msg.jucoreMsgId);
                values.put("message", msg.message);
                values.put("messgeType", msg.messageType);
                values.put("kexinId", msg.kexinId);
                values.put("isSelf", msg.isSelf);
                values.put("chatterName", msg.chatterName);
                values.put("time", msg.time);
                values.put("isReadedFlag", msg.isReadedFlag);
                values.put("lockLevel", msg.lockLevel);
                values.put("messageHigh", msg.messageHigh);
                values.put("subMessage", msg.subPath);
                values.put("faceIndex", msg.faceIndex);
                values.put("albumlevel", msg.albumLevel);
                values.put("lockTime", msg.lockTime);
                values.put("readedCount", msg.readedCount);
                values.put("deleteCount", msg.deleteCount);
                values.put("fileObjectId", msg.fileObjectId);
                // aeskeyDecryptFailed, data1, block_modify and modify_flag are always written as
                // 0, whatever the source message holds.
                values.put("aeskeyDecryptFailed", 0);
                values.put("data1", 0);
                values.put("data3", msg.fileTimeDuration);
                values.put("data5", msg.requestSaveFlag);
                values.put("isDeleteFromRemote", msg.isDeleteFromRemote);
                values.put("data6", msg.fileDescribeInfo);

                values.put("data7", msg.giftType);
                // An empty or missing lockBeginTime is stored as SQL NULL rather than empty text.
                if (TextUtil.isEmpty(msg.lockBeginTime)) {
                    values.putNull("lockBeginTime");
                } else {
                    values.put("lockBeginTime", msg.lockBeginTime);
                }

                values.put("fileProgress", msg.fileProgress);
                values.put("deliverConfirm", msg.deliverConfirm);
                values.put("receiverReceivedFlag", msg.receiverReceivedFlag);
                values.put("senderReceivedReceiverReadTime", msg.senderReceivedReceiverReadTime);
                values.put("data4", msg.talkCanPlay);
                values.put("data8", msg.offlineMsg);
                values.put("block", msg.block);
                values.put("block_modify", 0);
                values.put("modify_flag", 0);
                db.insert("chatgroupmessage", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, e.getLocalizedMessage());
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * Inserts chatgroupmember rows holding only chatGroupId, userId and kexinId, all in one
     * transaction. On error it logs and rolls back without telling the caller.
     */
    public static void insertChatGroupMembers(String dBName, ArrayList<ChatGroupMember> list) {
        if (!TelviVexUtil.fileExists(dBName)) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(dBName);
        if (null == db) {
            return;
        }
        try {
            db.beginTransaction();
            for (ChatGroupMember value : list) {
                ChatGroupMember cgm = value;
                ContentValues values = new ContentValues();
                values.put("chatGroupId", cgm.chatGroupId);
                values.put("userId", cgm.userId);
                values.put("kexinId", cgm.kexinId);
                // insert new chat group member row.
                db.insert("chatgroupmember", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.logError(EXTERNAL_MSG_DB_OP, "" + e.getLocalizedMessage());
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
    }
}
