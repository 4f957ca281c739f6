/*
 * Stores and queries friend-control message rows in the FriendControlMsg SQLite table, getting the
 * database each time from the per-context DatabaseHelper instance. saveMessage maps a
 * MessageRecord to columns and writes the new row ID back into its messageId, and deleteMessage
 * later matches that value against the id column. Rows are filtered by authorityId, userId and the
 * isReceive flag. The two list queries also require msgType 10 and msgSubType 65, with isReceive 1
 * for getReceivedList and 0 for getSentWithData.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.friends.MessageRecord;
import app.util.Logger;

import java.util.ArrayList;

/**
 * FriendControlMsg table
 */
public class FriendControlDao {

    /**
     * Removes every row whose userId and isReceive both match; authorityId plays no part in the
     * filter. Returns true once delete returns, whether zero or many rows went.
     */
    public static boolean deleteByUserAndReceive(int authorityid, long userId, int isReceive, Context context) {
        Logger.logDebug("FriendCtrlMsg", "delete(int authorityid, long userId,int isReceive,Context context)");
        boolean result = false;
        String whereClause;
        String[] whereArgs;
        whereClause = "userId = ? and isReceive = ? ";
        // Selection arguments must be strings, so the numbers are turned into text by
        // concatenation, e.g. userId 42 and isReceive 1 give {"42", "1"}.
        whereArgs = new String[]{"" + userId, "" + isReceive};

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        db.delete("FriendControlMsg", whereClause, whereArgs);

        result = true;
        return result;
    }


    /**
     * Removes all rows for one authorityId, both sent and received, and returns true regardless of
     * how many rows matched.
     */
    public static boolean deleteByAuthority(int authorityid, Context context) {
        Logger.logDebug("FriendCtrlMsg", "delete....delete(int authorityid,Context context)");
        boolean result = false;
        String whereClause;
        String[] whereArgs;
        whereClause = "authorityId = ? ";
        whereArgs = new String[]{"" + authorityid};

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        db.delete("FriendControlMsg", whereClause, whereArgs);

        result = true;
        return result;
    }

    /**
     * With a null where clause, SQLiteDatabase.delete removes every row in FriendControlMsg, for
     * all authorities and users.
     */
    public static boolean deleteAll(Context context) {
        Logger.logDebug("FriendCtrlMsg", "delete....delete(Context context)");
        boolean result = false;

        String whereClause = null;
        String[] whereArgs = null;

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        db.delete("FriendControlMsg", whereClause, whereArgs);

        result = true;
        return result;
    }

    /**
     * Returns false only when the record or context is null. Otherwise it returns true after the
     * delete, even if no row had that id.
     */
    public static boolean deleteMessage(MessageRecord friendControlMsg, Context context) {
        Logger.logDebug("FriendCtrlMsg", "delete....delete(FriendControlMsg friendControlMsg,Context context)");
        boolean result = false;
        if (friendControlMsg == null || context == null) return result;
        // messageId is the value saveMessage took from insert, so a record that was never saved
        // (or whose insert failed and left -1) matches nothing.
        int entityId = friendControlMsg.messageId;
        String whereClause = "id = ? ";
        String[] whereArgs = new String[]{"" + entityId};
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        db.delete("FriendControlMsg", whereClause, whereArgs);

        result = true;

        return result;
    }

    /**
     * Builds one MessageRecord per received row (isReceive 1) of type 10/65 for the authority.
     * orderBy is null, so the list follows whatever order SQLite returns.
     */
    public static ArrayList<MessageRecord> getReceivedList(int authorityid, Context context) {
        ArrayList<MessageRecord> list = new ArrayList<MessageRecord>();

        String whereClause = "msgType = ? and msgSubType = ? and authorityId = ? and isReceive = ? ";
        String[] whereArgs = new String[]{"10", "65", "" + authorityid, "1"};
        String orderBy = null;

        MessageRecord msg = null;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
        Cursor cursor = db.query("FriendControlMsg", null, whereClause, whereArgs, null, null, orderBy);
        while (cursor.moveToNext()) {
            msg = new MessageRecord(cursor);

            list.add(msg);
        }

        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * Like getReceivedList but for sent rows (isReceive 0) that have a data1 value. Grouping by
     * userId yields one row per user; for the non-aggregated columns SQLite takes them from one
     * row of that group without a defined choice.
     */
    public static ArrayList<MessageRecord> getSentWithData(int authorityid, Context context) {
        ArrayList<MessageRecord> list = new ArrayList<MessageRecord>();

        String whereClause = "msgType = ? and msgSubType = ? and authorityId = ? and isReceive = ?  and data1 is not null ";
        String[] whereArgs = new String[]{"10", "65", "" + authorityid, "0"};
        String groupBy = "userId";

        MessageRecord msg = null;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getReadableDatabase();
        Cursor cursor = db.query("FriendControlMsg", null, whereClause, whereArgs, groupBy, null, null);
        while (cursor.moveToNext()) {
            msg = new MessageRecord(cursor);
            // data1 holds the timestamp field written by saveMessage (for a sent request, the
            // receiver's public ID) and replaces whatever MessageRecord(cursor) set. Rows whose
            // data1 reads as 0 are dropped.
            msg.timestamp = cursor.getLong(cursor.getColumnIndex("data1"));
            if (0L != msg.timestamp) {
                list.add(msg);
            }
        }

        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * Collects the userIds of sent rows (isReceive 0) for the authority, keeping the first
     * occurrence of each in cursor order. No msgType filter applies here, unlike the list queries.
     */
    public static ArrayList<Long> getUserIds(int authorityid, Context context) {
        ArrayList<Long> list = new ArrayList<Long>();

        String whereClause = "authorityId = ? and isReceive = ? ";
        String[] whereArgs = new String[]{"" + authorityid, "0"};
        String orderBy = null;

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        Cursor cursor = db.query("FriendControlMsg", null, whereClause, whereArgs, null, null, orderBy);
        while (cursor.moveToNext()) {
            long userId = cursor.getLong(cursor.getColumnIndex("userId"));
            // The long is boxed to Long, and contains compares with equals, so duplicates are
            // found by value. For example, userIds 5, 9, 5 give [5, 9].
            if (!list.contains(userId)) {
                list.add(userId);
            }
        }
        DatabaseHelper.closeCursor(db, cursor);
        return list;
    }

    /**
     * Returns the authorityId of the first row matching userId and isReceive, or -1 when none
     * matches. No order is given, so with several matches the row chosen is not defined.
     */
    public static int getAuthorityId(long userId, int isReceive, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        Cursor cursor = db.query("FriendControlMsg", new String[]{"authorityId"}, "userId = ? and isReceive = ? ", new String[]{"" + userId, "" + isReceive}, null, null, null);
        int authorityId = -1;
        if (cursor.moveToFirst()) {
            authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
        }
        DatabaseHelper.closeCursor(db, cursor);
        return authorityId;
    }

    /**
     * True when at least one row matches userId and isReceive. Each matching row is fully built
     * into a MessageRecord before the count is checked.
     */
    public static boolean hasMessage(int authorityid, long userId, int isReceive, Context context) {
        ArrayList<MessageRecord> list = new ArrayList<MessageRecord>();

        String whereClause = "userId = ? and isReceive = ? ";
        String[] whereArgs = new String[]{"" + userId, "" + isReceive};
        String orderBy = null;

        MessageRecord msg = null;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        Cursor cursor = db.query("FriendControlMsg", null, whereClause, whereArgs, null, null, orderBy);
        while (cursor.moveToNext()) {
            msg = new MessageRecord(cursor);

            list.add(msg);
        }

        DatabaseHelper.closeCursor(db, cursor);
        return (list.size() >= 1);
    }

    /**
     * Returns 0 without writing when the record or context is null. Otherwise it returns the row
     * ID from insert cast to int; that is -1 when insert fails, and the same value is stored in
     * the record's messageId.
     */
    public static int saveMessage(MessageRecord friendControlMsg, Context context) {
        Logger.logDebug("FriendCtrlMsg", "save....");
        int messageId = 0;
        if (friendControlMsg == null || context == null) return messageId;

        ContentValues values = new ContentValues();
        values.put("msgType", friendControlMsg.msgType);
        values.put("msgSubType", friendControlMsg.msgSubType);
        // meta is written under the column named mateData; readers must use that column name.
        values.put("mateData", friendControlMsg.meta);

        values.put("authorityId", friendControlMsg.authorityId);
        values.put("userId", friendControlMsg.userId);
        values.put("isReceive", friendControlMsg.isReceive);
        values.put("data1", friendControlMsg.timestamp);

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        messageId = (int) db.insert("FriendControlMsg", null, values);
        friendControlMsg.messageId = messageId;

        return messageId;
    }

}
