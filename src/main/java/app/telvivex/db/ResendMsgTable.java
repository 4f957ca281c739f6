/*
 * Stores Java-serialized CachedMsg objects in the ReSendMsgCache table of the DatabaseHelper
 * database, one row per message with its timeStamp and msgId saved as text and the receiver's
 * authority id as an int. saveMessage inserts rows, loadAllMessages reads them back ordered by
 * timeStamp, updateTimeStamp rewrites a message's timestamp, and the two delete methods remove
 * rows by msgId or by authorityId.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import message.cache.CachedMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ResendMsgTable {
    /**
     * Serializes first; if that throws, for example because something in the message is not
     * Serializable, it returns false without touching the database. Once serialization succeeds it
     * returns true whatever the insert reports.
     */
    public static boolean saveMessage(long timestamp, long msgId, int receiverAuthorityId, CachedMsg resendMsg, Context context) {
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(resendMsg);

            oos.flush();
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("timeStamp", String.valueOf(timestamp));
        values.put("msgId", String.valueOf(msgId));
        values.put("authorityId", receiverAuthorityId);
        // toByteArray is read after the object stream is flushed and closed, so all buffered bytes
        // are already in baos.
        values.put("msgBytes", baos.toByteArray());
        // Called for its side effect of setting DatabaseHelper.instance, which the next line
        // reads.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        db.insert("ReSendMsgCache", null, values);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Removes every cached row for that authority id and returns true whether or not any row
     * matched; deleteByMsgId below works the same way by msgId.
     */
    public static boolean deleteByAuthorityId(long authorityId) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        db.execSQL("delete from ReSendMsgCache where authorityId = ?", new String[]{String.valueOf(authorityId)});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    public static boolean deleteByMsgId(long msgId) {
        DatabaseHelper.DatabaseManager databaseTables = DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = databaseTables.getWritableDatabase();
        db.execSQL("delete from ReSendMsgCache where msgId = ?", new String[]{String.valueOf(msgId)});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Deserializes each row on its own: a row with a null blob is skipped, and one whose timeStamp
     * is not a number or whose bytes fail to deserialize is logged and skipped while the rest
     * still load.
     */
    public static ArrayList<CachedMsg> loadAllMessages() {
        DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        StringBuilder queryString = new StringBuilder();
        queryString.append("select * from ReSendMsgCache");
        queryString.append(" order by timeStamp");
        Cursor cursor = db.rawQuery(queryString.toString(), null);
        ArrayList<CachedMsg> messages = new ArrayList<CachedMsg>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                try {
                    long timestamp = Long.parseLong(cursor.getString(cursor.getColumnIndex("timeStamp")));
                    byte[] bytes = cursor.getBlob(cursor.getColumnIndex("msgBytes"));
                    if (bytes != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                        ObjectInputStream inObject = new ObjectInputStream(bis);
                        CachedMsg msg = (CachedMsg) inObject.readObject();
                        // The stored column value replaces cachedTime, so a time written by
                        // updateTimeStamp is what callers see.
                        msg.cachedTime = timestamp;
                        messages.add(msg);
                        inObject.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        DatabaseHelper.closeCursor(db, cursor);
        return messages;
    }

    /**
     * Updates every row with this msgId and returns true whether or not any row matched.
     */
    public static boolean updateTimeStamp(long resendTimestamp, long msgId) {
        ContentValues values = new ContentValues();
        values.put("timeStamp", String.valueOf(resendTimestamp));
        String[] args = new String[]{
            String.valueOf(msgId)
        };
        DatabaseHelper.getInstanceForContext(null);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        db.update("ReSendMsgCache", values, "msgId = ?", args);
        return true;
    }
}
