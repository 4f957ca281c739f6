/*
 * Stores and reads secretary messages in the secretary SQLite table. insertMessage encrypts the
 * text with LocalCrypto's default key and tags the row with the current user ID in pre1. The read
 * paths build raw SQL from filterByPre1 (the current user's rows plus every type 181 row) and
 * getPendingFilter (pre2 0 or null), and they drop type 125 when AppInstallUtil.isExcmnPackage is
 * true. They then decrypt the content and map the columns onto SecretaryMessage. The count and
 * update helpers build their filters separately, so their scope can differ from what getMessages
 * returns.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.secretary.SecretaryMessage;
import app.chat.util.DateTimeUtils;
import app.crypto2.LocalCrypto;
import app.session.UserSession;
import app.util.AppInstallUtil;
import app.util.TextUtil;

import java.util.ArrayList;

/**
 * secretary message save and read
 *
 */
public class SecretaryDao {

    /* Save a secretary message to database */
    public static long insertMessage(Context context, String message, int level, int sender, int type, String name) {
        // Returns -1 without touching the database for a null context or an empty message.
        // Otherwise it returns the new row ID, or -1 if insert fails.
        if (context == null || TextUtil.isEmpty(message)) return -1;

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        LocalCrypto crypto = new LocalCrypto();
        String encText = crypto.encryptTextDefault(message);
        // If encryption yields null, an empty string is stored in place of null content.
        encText = encText == null ? "" : encText;

        ContentValues values = new ContentValues();
        values.put("content", encText);
        values.put("sender", sender);
        values.put("level", level);
        // New rows start unread: state 0 is what countUnread counts, and markAllRead sets it to 1.
        values.put("state", 0);
        values.put("time", DateTimeUtils.nowDateTimeString());
        values.put("type", type);
        // pre1 ties the row to the current user; filterByPre1 compares against this value on every
        // read.
        values.put("pre1", UserSession.getInstance().getCurrentUserId());

        long id = -1;
        // only these message types carry a name in pre5
        if (105 == type ||
                106 == type ||
                109 == type ||
                110 == type ||
                111 == type ||
                112 == type ||
                113 == type ||
                130 == type ||
                131 == type) {
            values.put("pre5", name);
        }
        // pre2 is not set here, so unless the table gives it a default it stays null, and the row
        // passes getPendingFilter and shows up in getMessages.
        id = db.insert("secretary", null, values);
        DatabaseHelper.closeCursor(db, null);
        return id;
    }

    /* Delete all of message records including secretary's reply message */
    public static boolean deleteAll(Context context) {
        // Deletes rows of every user, not just the current one. It returns true only if at least
        // one row was removed.
        if (context == null) return false;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        int num = db.delete("secretary", null, null);
        DatabaseHelper.closeCursor(db, null);
        return num > 0;
    }

    /* Get the current user's message records including secretary's reply message */
    public static ArrayList<SecretaryMessage> getMessages(Context context) {
        ArrayList<SecretaryMessage> list = new ArrayList<SecretaryMessage>();
        if (context == null) return list;

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();

        StringBuilder query = new StringBuilder();
        query.append("select ");
        query.append("id").append(",");
        query.append("content").append(",");
        query.append("level").append(",");
        query.append("sender").append(",");
        query.append("state").append(",");
        query.append("time").append(",");
        query.append("pre5").append(",");
        query.append("type");
        query.append(" from ").append("secretary");
        query.append(" where ");
        // Combined, the clause keeps rows with (pre1 = current user or type 181) and pre2 0 or
        // null.
        query.append(filterByPre1(UserSession.getInstance().getCurrentUserId()));

        query.append(" and " + getPendingFilter());

        // In this package variant, type 125 messages are left out of the result.
        if (AppInstallUtil.isExcmnPackage(context)) {
            query.append(" and (");
            query.append("type");
            query.append(" != ");
            query.append(125);
            query.append(")");
        }

        String sql = query.toString();

        // Any error during the query or mapping is caught and printed. The method then returns the
        // rows read so far, possibly none, and never null.
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null) {
                LocalCrypto crypto = new LocalCrypto();
                while (c.moveToNext()) {
                    SecretaryMessage message = new SecretaryMessage();
                    message.id = c.getLong(c.getColumnIndex("id"));
                    String content = c.getString(c.getColumnIndex("content"));
                    // Only non-null content is decrypted; a null result from either the column or
                    // decryption becomes an empty message.
                    if (content != null) content = crypto.decryptTextDefault(content);
                    if (content == null) {
                        message.message = "";
                    } else {
                        message.message = content;
                    }
                    // The column-to-field mapping is: sender to flags, level to sortOrder, state
                    // to extraValue, type to statusCode and pre5 to senderName.
                    message.flags = c.getInt(c.getColumnIndex("sender"));
                    message.sortOrder = c.getInt(c.getColumnIndex("level"));
                    message.time = c.getString(c.getColumnIndex("time"));
                    message.extraValue = c.getInt(c.getColumnIndex("state"));
                    message.statusCode = c.getInt(c.getColumnIndex("type"));
                    message.senderName = c.getString(c.getColumnIndex("pre5"));
                    list.add(message);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return list;
    }

    /** Get the latest message */
    public static SecretaryMessage getLatestMessage(Context context) {
        // Always returns an object, never null. When the context is null, no row matches or an
        // error occurs, it returns a freshly built SecretaryMessage with default fields.
        SecretaryMessage message = new SecretaryMessage();
        if (context == null) return message;

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        StringBuilder query = new StringBuilder();
        query.append("select ");
        query.append("id").append(",");
        query.append("content").append(",");
        query.append("level").append(",");
        query.append("sender").append(",");
        query.append("state").append(",");
        query.append("time").append(",");
        // pre5 is not selected here, so senderName keeps its default in the returned message.
        query.append("type");
        query.append(" from ").append("secretary");
        query.append(" where ");
        query.append(filterByPre1(UserSession.getInstance().getCurrentUserId()));

        query.append(" and " + getPendingFilter());

        if (AppInstallUtil.isExcmnPackage(context)) {
            query.append(" and (");
            query.append("type");
            query.append(" != ");
            query.append(125);
            query.append(")");
        }

        // Applies the same filters as getMessages, then keeps the row with the greatest time
        // value.
        query.append(" order by ");
        query.append("time");
        query.append(" desc limit 1");
        String sql = query.toString();
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                LocalCrypto crypto = new LocalCrypto();
                message.id = c.getLong(c.getColumnIndex("id"));
                String content = c.getString(c.getColumnIndex("content"));
                if (content != null) content = crypto.decryptTextDefault(content);
                if (content == null) {
                    message.message = "";
                } else {
                    message.message = content;
                }
                message.flags = c.getInt(c.getColumnIndex("sender"));
                message.sortOrder = c.getInt(c.getColumnIndex("level"));
                message.time = c.getString(c.getColumnIndex("time"));
                message.extraValue = c.getInt(c.getColumnIndex("state"));
                message.statusCode = c.getInt(c.getColumnIndex("type"));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        return message;
    }

    /** Get the count of the current user's secretary messages whose pre2 is -1 */
    public static int countPending(Context context) {
        // Counts rows with pre2 = -1. getPendingFilter keeps only pre2 0 or null, so the rows
        // counted here never appear in getMessages.
        int count = 0;
        if (context == null) return 0;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        String sql = null;

        // The user ID is an int concatenated into the SQL; no selection arguments are bound.
        sql = "select count(0) from secretary where pre2 = -1 and " + SecretaryDao.filterByPre1(UserSession.getInstance().getCurrentUserId());

        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return count;
    }

    /* Get the count of secretary messages which are not being read by user. */
    public static int countUnread(Context context) {
        // Counts rows with state 0 for the current user or type 181. It applies neither the pre2
        // filter nor the type 125 exclusion, so it can differ from the unread rows getMessages
        // would show.
        int count = 0;
        if (context == null) return 0;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        String sql = null;
        sql = "select count(0) from secretary where state = 0 and " + SecretaryDao.filterByPre1(UserSession.getInstance().getCurrentUserId());

        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return count;
    }


    /**
     * Builds a parenthesised OR clause so it can be joined with "and". For example, userId 42
     * gives "( (pre1 = 42 ) or ( type = 181 ))", which makes type 181 rows visible to every user.
     */
    public static String filterByPre1(int userId) {

        StringBuilder sb = new StringBuilder();
        sb.append("( (pre1 = ").append(userId).append(" ) ");
        sb.append("or ( type = ").append(181).append(" ))");
        return sb.toString();
    }

    /**
     * Update one integer field of a message record, such as read status or action status
     */
    public static boolean updateField(Context context, long id, int value, String name) {
        // The name parameter is used as a column name, and id is concatenated into the where
        // clause. Returns true after the update whether or not a row matched.
        if (context == null) return false;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(name, value);
        String where = "id" + "=" + id;
        db.update("secretary", values, where, null);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /* Update message record by message state */
    public static boolean updateState(Context context, SecretaryMessage secretaryMessage) {
        if (context == null || secretaryMessage == null) return false;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        ContentValues values = new ContentValues();

        // The in-memory extraValue maps back to the state column, mirroring how getMessages reads
        // state into extraValue.
        values.put("state", secretaryMessage.extraValue);
        String where = "id" + "=" + secretaryMessage.id;
        db.update("secretary", values, where, null);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /* Set state to read/seen to all of the records which are unread */
    public static boolean markAllRead(Context context) {
        // Sets state 1 on every unread row in the table, for all users rather than only the
        // current one.
        if (context == null) return false;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", 1);
        db.update("secretary", values, "state=0", null);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }


    public static String getPendingFilter() {

        // Used by getMessages and getLatestMessage: only rows with pre2 0 or null are shown.
        return " (pre2 = 0 or pre2 is null ) ";
    }

    /** The number of unread secretary messages; see countUnread. */
    public static int getUnreadCount(Context context) {
        return countUnread(context);
    }

    /** The number of the current user's secretary messages. */
    public static int getCount(Context context) {
        // Runs the full getMessages query, decrypting every row just to take its size. The count
        // therefore follows getMessages' filters, including the pre2 and type 125 rules.
        return getMessages(context).size();
    }
}
