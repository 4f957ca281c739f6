/*
 * Tracks save requests in the saverequest SQLite table as rows of entityId, type and status.
 * insertRequest adds a row, updateStatus rewrites the status of every row with the given entityId,
 * and getStatus reads the status from at most one such row. defaultStatus (0) is what getStatus
 * reports when no row exists.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SaveRequestDao {

    /**
     * getStatus returns this value when no row matches the entityId, and also returns 0 for a null
     * context.
     */
    public static int defaultStatus = 0;

    public static int statusNew = 1;

    public static int statusDone = 1;

    public static int defaultType = 3;

    /** The status of an entity with no save request yet (defaultStatus). */
    public static int initType = defaultStatus;

    /**
     * insert save request
     */
    public static boolean insertRequest(long entityId, int type, int status, Context context) {
        // Returns false for a null context. Otherwise it returns true unless insert returned -1.
        if (context == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("entityId", entityId);
        values.put("type", type);
        values.put("status", status);
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        long result = db.insert("saverequest", null, values);
        values.clear();
        DatabaseHelper.closeCursor(db, null);
        return (-1 != result);
    }

    /**
     * update status
     */
    public static boolean updateStatus(long entityId, int status, Context context) {
        if (context == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        StringBuffer whereClauseBuffer = new StringBuffer();
        whereClauseBuffer.append("entityId" + "  = ? ");
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        // Every row with this entityId gets the new status; the method returns true even when none
        // matched.
        db.update("saverequest", values, whereClauseBuffer.toString(),
                new String[]{String.valueOf(entityId)});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * query status
     */
    public static int getStatus(long entityId, Context context) {
        if (context == null) {
            return 0;
        }
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        StringBuffer select = new StringBuffer();
        // The limit is written into the selection text because this query call passes no limit
        // argument. The resulting SQL ends "where entityId = ? limit 1", so at most one row comes
        // back.
        select.append("entityId" + "  = ? limit 1");
        Cursor c = db.query("saverequest", new String[]{"entityId"
                , "status"}
                , select.toString(), new String[]{"" + entityId}, null, null, null);
        int status = 0;
        // A null cursor leaves status at 0, and an empty cursor gives defaultStatus. For example,
        // an entityId with no saved row reads as 0.
        if (c != null) {
            if (c.moveToFirst()) {
                status = c.getInt(c.getColumnIndex("status"));
            } else {
                status = defaultStatus;
            }
        }
        DatabaseHelper.closeCursor(db, c);
        return status;
    }

}
