/*
 * Static helpers that read and write two SQLite tables, "chatmember" and "msg_bcl", through the
 * writable database taken from MsgDatabaseSchema.dbHelper. Each method calls
 * MsgDatabaseSchema.prepare() before it reads dbHelper and hands the database to
 * MsgDatabaseSchema.closeCursor when done, so callers need no setup of their own. Queries turn
 * each result row into a ChatFileTask built from the cursor. Writers build ContentValues from
 * ChatMessage or ChatFileTask fields or from single values. Methods that use try/catch log or
 * print failures instead of throwing, while the rest let exceptions reach the caller.
 */
package app.backup.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.helper.MsgDatabaseSchema;
import app.util.Logger;
import app.chat.db.ChatFileTask;
import app.chat.db.ChatMessage;

import java.util.ArrayList;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Holds no state, so its static methods can be called in any order from anywhere that can reach
 * MsgDatabaseSchema.
 */
public class MsgCloudBclTable {

    /**
     * Batch insert session into cloud session db table
     */
    public static void batchInsertChatMembers(ArrayList<ChatMessage> chatMessages) {
        // prepare() must run before dbHelper is read; every method in this class keeps that order.
        MsgDatabaseSchema.prepare();
        SQLiteDatabase sqLiteDatabase = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        try {
            // All rows of the batch share one transaction, so they become visible together when
            // endTransaction runs after setTransactionSuccessful.
            sqLiteDatabase.beginTransaction();

            for (ChatMessage message : chatMessages) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("CHAT_field1", message.messageType);
                contentValues.put("CHAT_field2", message.createTime);
                contentValues.put("CHAT_field3", message.sendTime);
                contentValues.put("CHAT_field4", message.receiveTime);

                contentValues.put("CHAT_field5", message.sendState);
                contentValues.put("CHAT_field6", message.groupId);

                contentValues.put("CHAT_field7", message.content);
                // A null mediaPath is written as SQL NULL in CHAT_field8 rather than skipped, so
                // the column is always set for each inserted row.
                if (null == message.mediaPath) {
                    contentValues.putNull("CHAT_field8");
                } else {
                    contentValues.put("CHAT_field8",
                            message.mediaPath);
                }

                contentValues.put("CHAT_field9", message.readState);
                contentValues.put("CHAT_field10", message.deleteState);
                contentValues.put("CHAT_field11", message.flags);
                contentValues.put("CHAT_field12", message.retryCount);
                // thumbnail and remark get the same null handling. Columns CHAT_field13 to
                // CHAT_field17 are not written by this insert.
                if (null == message.thumbnail) {
                    contentValues.putNull("CHAT_field18");
                } else {
                    contentValues.put("CHAT_field18", message.thumbnail);
                }

                if (null == message.remark) {
                    contentValues.putNull("CHAT_field19");
                } else {
                    contentValues.put("CHAT_field19", message.remark);
                }
                // insert() reports a rejected row by returning -1 rather than throwing, so that
                // row is skipped and the loop goes on. An exception thrown elsewhere in the loop,
                // such as from a null element, jumps past setTransactionSuccessful and the whole
                // batch is rolled back.
                sqLiteDatabase.insert("chatmember", null, contentValues);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } catch (final Exception e) {
            Logger.logError("MsgCloudDBTableOperation", "batchInsertSessionTable " + e.getLocalizedMessage());
        } finally {
            // endTransaction sits in finally so the transaction is closed on both paths: committed
            // if marked successful, rolled back otherwise.
            sqLiteDatabase.endTransaction();
            MsgDatabaseSchema.closeCursor(sqLiteDatabase, null);
        }
    }

    /**
     * Deletes the BCL records of the given messages whose module is not 1
     */
    public static void deleteBclByMessages(ArrayList<ChatGroupMessage> cancleTaskList) {
        MsgDatabaseSchema.prepare();
        SQLiteDatabase sqLiteDatabase = MsgDatabaseSchema.dbHelper.getWritableDatabase();

        // A row is deleted only when its metadata equals the message key and its module is not 1,
        // so module 1 rows for the same message survive. For example, a key with rows in modules 1
        // and 2 loses only the module 2 row.
        StringBuilder deleteWhereBuilder = new StringBuilder("BCL_T_METADATA");
        deleteWhereBuilder.append(" = ? ").append(" and ").append("BCL_T_MODULE").append(" != ? ");
        try {
            sqLiteDatabase.beginTransaction();

            for (ChatGroupMessage msg : cancleTaskList) {
                // The key for each message comes from ChatFileTask.buildMessageKey. The module
                // value is bound as the string "1". An empty list commits a transaction that
                // deletes nothing.
                String[] whereArgrs = new String[]{new ChatFileTask().buildMessageKey(msg), "1"};
                sqLiteDatabase.delete("msg_bcl", deleteWhereBuilder.toString(), whereArgrs);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } catch (final Exception e) {
            // Any exception skips setTransactionSuccessful, so deletes already made in this call
            // are rolled back.
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
            MsgDatabaseSchema.closeCursor(sqLiteDatabase, null);
        }
    }

    public static void clearChatMemberTable() {
        MsgDatabaseSchema.prepare();
        SQLiteDatabase sqLiteDatabase = MsgDatabaseSchema.dbHelper.getWritableDatabase();

        // A null where clause deletes every row. No transaction is opened because this is one
        // statement.
        sqLiteDatabase.delete("chatmember", null, null);
        MsgDatabaseSchema.closeCursor(sqLiteDatabase, null);
    }

    public static void clearBclTable() {
        MsgDatabaseSchema.prepare();
        SQLiteDatabase sqLiteDatabase = MsgDatabaseSchema.dbHelper.getWritableDatabase();

        // Removes every row of msg_bcl in a single statement, with no filter and no transaction.
        sqLiteDatabase.delete("msg_bcl", null, null);
        MsgDatabaseSchema.closeCursor(sqLiteDatabase, null);
    }

    /**
     * Get all BCL blocked records
     */
    public static ArrayList<ChatFileTask> queryBclBlockList() {
        Cursor cursor = null;
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ArrayList<ChatFileTask> fileCacheList = new ArrayList<ChatFileTask>();

        try {
            // The filter compares BCL_T_MODULE with the literal 1 written into the SQL, so no bind
            // arguments are needed.
            StringBuffer queryStr = new StringBuffer("select * from ").append("msg_bcl");
            queryStr.append(" where ").append("BCL_T_MODULE");
            queryStr.append(" = ").append("1");
            cursor = db.rawQuery(queryStr.toString(), null);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // The ChatFileTask constructor reads the cursor's current row, so it must be
                // called before moveToNext.
                ChatFileTask fileCache = new ChatFileTask(cursor);
                fileCacheList.add(fileCache);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // After an exception, the rows read so far are still returned, so the list may be
            // partial rather than empty.
            Logger.logError("MsgCloudDBTableOperation", "getBCLBlockList exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, cursor);
        }

        return fileCacheList;
    }

    /**
     * Returns every msg_bcl row with no filter, using the same row-to-ChatFileTask loop and error
     * handling as the other queries.
     */
    public static ArrayList<ChatFileTask> queryAllBcl() {
        Cursor cursor = null;
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ArrayList<ChatFileTask> fileCacheList = new ArrayList<ChatFileTask>();

        try {
            StringBuffer querySb = new StringBuffer("select * from ").append("msg_bcl");
            cursor = db.rawQuery(querySb.toString(), null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ChatFileTask fileCache = new ChatFileTask(cursor);
                fileCacheList.add(fileCache);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("MsgCloudDBTableOperation", "getBCLList exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, cursor);
        }

        return fileCacheList;
    }

    /**
     * Get all BCL records with status 0
     */
    public static ArrayList<ChatFileTask> queryPendingBcl() {
        Cursor cursor = null;
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ArrayList<ChatFileTask> fileCacheList = new ArrayList<ChatFileTask>();

        try {
            StringBuffer queryStr = new StringBuffer("select * from ").append("msg_bcl");
            queryStr.append(" where ").append("BCL_I_STATUS");
            // Only rows whose BCL_I_STATUS equals 0 are selected.
            queryStr.append(" = ").append("0");

            cursor = db.rawQuery(queryStr.toString(), null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ChatFileTask fileCache = new ChatFileTask(cursor);
                fileCacheList.add(fileCache);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("MsgCloudDBTableOperation", "getBCLList exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, cursor);
        }

        return fileCacheList;
    }

    /**
     * Returns the last BCL record with the given metadata, or null
     */
    public static ChatFileTask queryBclByMetadata(String metadata) {
        Cursor cursor = null;
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ChatFileTask fileCache = null;

        try {
            StringBuffer queryStr = new StringBuffer("select * from ").append("msg_bcl");
            queryStr.append(" where ").append("BCL_T_METADATA");
            queryStr.append(" = ? ");

            // The metadata is passed as a bind argument, so quotes or other special characters in
            // it need no escaping.
            cursor = db.rawQuery(queryStr.toString(), new String[]{metadata});
            cursor.moveToFirst();

            // fileCache is overwritten on each row, so with several matches the one read last is
            // returned. With no match, or an exception before the first row, the result stays
            // null.
            while (!cursor.isAfterLast()) {
                fileCache = new ChatFileTask(cursor);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("MsgCloudDBTableOperation", "getBCL exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, cursor);
        }

        return fileCache;
    }

    /**
     * Insert a record into BCL
     */
    public static long insertBcl(final ChatFileTask cacheTask) {
        // The caller gets 0 if an exception is caught before insert returns, -1 if insert rejects
        // the row, and the new row id otherwise.
        long rowId = 0;
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        try {
            values.put("BCL_T_LOCAL_PATH", cacheTask.localPath);
            values.put("BCL_T_CLOUD_PATH", cacheTask.cloudPath);
            values.put("BCL_L_SIZE", cacheTask.fileSize);
            values.put("BCL_I_STATUS", cacheTask.status);
            values.put("BCL_I_OFFSET", cacheTask.offset);
            values.put("BCL_T_VERSION", cacheTask.version);
            values.put("BCL_T_MODULE", cacheTask.moduleType);
            // New rows always start with BCL_I_DELETED set to 0, whatever the task holds.
            // BCL_T_FIELD4 is not written here, although updateBcl writes it.
            values.put("BCL_I_DELETED", 0);
            values.put("BCL_I_DOWNLOADED", cacheTask.downloaded);
            values.put("BCL_T_METADATA", cacheTask.metadata);
            values.put("BCL_F_TIMESTAMP", cacheTask.timestamp);
            values.put("BCL_T_UPLOADID", cacheTask.uploadId);

            // One insert needs no explicit transaction.
            rowId = db.insert("msg_bcl", null,
                    values);
        } catch (Exception e) {
            Logger.logError("MsgCloudDBTableOperation", "insertBCL exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }

        return rowId;
    }

    /**
     * Update bcl
     */
    public static void updateBcl(long updateId, final ChatFileTask cacheTask) {
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();

        try {
            values.put("BCL_T_LOCAL_PATH", cacheTask.localPath);
            values.put("BCL_T_CLOUD_PATH", cacheTask.cloudPath);
            values.put("BCL_L_SIZE", cacheTask.fileSize);
            values.put("BCL_I_STATUS", cacheTask.status);
            values.put("BCL_I_OFFSET", cacheTask.offset);
            values.put("BCL_T_VERSION", cacheTask.version);
            values.put("BCL_T_MODULE", cacheTask.moduleType);
            values.put("BCL_I_DELETED", cacheTask.extraFlag);
            values.put("BCL_I_DOWNLOADED", cacheTask.downloaded);
            values.put("BCL_T_METADATA", cacheTask.metadata);
            values.put("BCL_F_TIMESTAMP", cacheTask.timestamp);
            values.put("BCL_T_UPLOADID", cacheTask.uploadId);
            values.put("BCL_T_FIELD4", cacheTask.spareField);

            // Every column, including BCL_I_DELETED from extraFlag and BCL_T_FIELD4 from
            // spareField, is overwritten on the row whose BCL_I_ID matches. For example, updateId
            // 42 is bound as "42". If no row matches, zero rows change and nothing is reported.
            db.beginTransaction();
            String whereClause = "BCL_I_ID" + " = ? ";
            String[] whereArgrs = new String[]{
                    "" + updateId};

            db.update("msg_bcl", values, whereClause, whereArgrs);
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            MsgDatabaseSchema.closeCursor(db, null);
        }
    }

    /**
     * Updates the paths, size and metadata of a BCL record
     */
    public static void updateBclPaths(long id, String localPath, String cloudPath, long fileSize, String metadata) {
        // Only the two paths, the size and the metadata are changed; status, offset and the other
        // columns keep their stored values. With no try block, an exception from update reaches
        // the caller.
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("BCL_T_LOCAL_PATH", localPath);
        values.put("BCL_T_CLOUD_PATH", cloudPath);
        values.put("BCL_L_SIZE", fileSize);
        values.put("BCL_T_METADATA", metadata);
        StringBuffer whereBuffer = new StringBuffer();

        whereBuffer
                .append("BCL_I_ID")
                .append(" = ?");

        db.update("msg_bcl", values, whereBuffer.toString(),
                new String[]{
                        "" + id
                });
        MsgDatabaseSchema.closeCursor(db, null);
    }

    /**
     * Sets an int column on the module 1 records whose metadata starts with the given prefix
     */
    public static void updateBclColumnByPrefix(String metaPrefix, int value, String column) {
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);
        StringBuffer whereBuffer = new StringBuffer();

        // LIKE with metaPrefix + ":%" matches metadata that starts with the prefix followed by a
        // colon. For example, prefix "abc" matches "abc:1" and "abc:x" but not "abc" or "abcd:1".
        // Any % or _ inside metaPrefix also acts as a wildcard.
        whereBuffer.append("BCL_T_MODULE").append(" = ?")
                .append(" and ")
                .append("BCL_T_METADATA")
                .append(" like ?");

        db.update("msg_bcl", values, whereBuffer.toString(),
                new String[]{
                        "1", metaPrefix + ":%"
                });
        MsgDatabaseSchema.closeCursor(db, null);
    }

    /**
     * Writes one int value into the named column of the row with the given BCL_I_ID. The column
     * name is used as given, and exceptions reach the caller.
     */
    public static void updateBclIntColumn(long id, int value, String column) {
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);

        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer.append("BCL_I_ID").append(" = ?");

        db.update("msg_bcl", values, whereBuffer.toString(),
                new String[]{
                        "" + id
                });
        MsgDatabaseSchema.closeCursor(db, null);
    }

    /**
     * Same as updateBclIntColumn but stores a long, for columns whose values may exceed the int
     * range.
     */
    public static void updateBclLongColumn(long id, long value, String column) {
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(column, value);

        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer.append("BCL_I_ID").append(" = ?");

        db.update("msg_bcl", values, whereBuffer.toString(),
                new String[]{
                        "" + id
                });
        MsgDatabaseSchema.closeCursor(db, null);
    }

    /**
     * Batch update BCL records by ID
     */
    public static void updateBclColumnByIds(ArrayList<Long> ids, int newStatus, String column) {
        // Returning early on an empty list avoids any database work, and sbuffer would otherwise
        // stay null when it is read below.
        if (ids.isEmpty()) {
            return;
        }
        MsgDatabaseSchema.prepare();
        final SQLiteDatabase db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        StringBuffer sbuffer = null;
        int i = 0;

        // builds " ( id1 , id2 , ... )"
        for (long id : ids) {
            // i counts the ids appended so far. The first one opens the list and the last one
            // closes it, so ids 5 and 9 give " ( 5 , 9 )" and a single id 7 gives " ( 7 )".
            if (i == 0) {
                sbuffer = new StringBuffer(" ( ");
            }

            String contactId = id + "";
            sbuffer.append(contactId);
            ++i;
            if (i == ids.size()) {
                sbuffer.append(" )");
            } else {
                sbuffer.append(" , ");
            }
        }

        ContentValues values = new ContentValues();
        values.put(column, newStatus);
        StringBuffer whereBuffer = new StringBuffer();
        whereBuffer
                .append("BCL_I_ID")
                .append(" in ").append(sbuffer.toString());
        // The ids are written into the SQL text as plain numbers, so no bind arguments are passed.
        // A single update sets the column on every listed row at once.
        db.update("msg_bcl", values, whereBuffer.toString(), null);

        MsgDatabaseSchema.closeCursor(db, null);
    }
}
