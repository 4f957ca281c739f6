package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.geometry.Point2;
import app.update.UpdateInfo;
import app.util.Logger;

import java.util.ArrayList;

/**
 * Rows of failedloginlogs, one per failed login attempt (the intruder records), read and written
 * as UpdateInfo: url is the attempt's time, version the password typed, name the face photo path,
 * channel which password screen it was ("super" for the master password; kept in data1) and
 * config the location.
 */
public class FailedLoginStore {

    private static final String TABLE = "failedloginlogs";

    private static SQLiteDatabase openDatabase(Context context) {
        DatabaseHelper.getInstanceForContext(context);
        return DatabaseHelper.instance.getWritableDatabase();
    }

    /** Stores a failed attempt; returns its row id, or -1 when the insert failed. */
    public static long insertFailedLogin(UpdateInfo info, Context context) {
        ContentValues values = new ContentValues();
        values.put("loginTime", info.url);
        values.put("failedPassword", info.version);
        values.put("userFaceImage", info.name);
        values.put(DatabaseHelper.DataColumnsShort.column1, info.channel);
        values.put("location", (info.config == null ? new Point2(0.0, 0.0) : info.config).toString());
        return openDatabase(context).insert(TABLE, null, values);
    }

    /** Sets the location where the attempt of row logId happened. */
    public static void updateFailedLoginLocation(Point2 location, long logId) {
        ContentValues values = new ContentValues();
        values.put("location", location.toString());
        openDatabase(null).update(TABLE, values, "id=?", new String[]{String.valueOf(logId)});
    }

    /** Every failed attempt, newest first. */
    public static ArrayList<UpdateInfo> listFailedLogins(Context context) {
        ArrayList<UpdateInfo> list = new ArrayList<UpdateInfo>();
        SQLiteDatabase db = openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, null, null, null, null, "id desc");
            while (cursor.moveToNext()) {
                UpdateInfo info = new UpdateInfo();
                info.url = cursor.getString(cursor.getColumnIndex("loginTime"));
                info.version = cursor.getString(cursor.getColumnIndex("failedPassword"));
                info.name = cursor.getString(cursor.getColumnIndex("userFaceImage"));
                info.channel = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsShort.column1));
                info.config = new Point2(cursor.getString(cursor.getColumnIndex("location")));
                list.add(info);
            }
        } catch (Exception e) {
            Logger.logError("FailedLoginStore", "listFailedLogins, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return list;
    }

    /** Deletes every failed attempt; true when at least one row was deleted. */
    public static boolean clearFailedLogins(Context context) {
        return openDatabase(context).delete(TABLE, null, null) > 0;
    }
}
