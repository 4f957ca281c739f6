package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.geometry.Point2;
import app.session.UserSession;
import app.update.UsageStats;
import app.util.Logger;

import java.util.ArrayList;

/**
 * Rows of successloginlogs, one per successful login, read and written as UsageStats:
 * userAccount is the login time, deviceId the face photo path, settings the location,
 * versionCode the isMainPassword flag, networkType the user (authorityId), lastUploadTime and
 * lastSyncTime the data sent and received, and sessionStartTime the row id.
 */
public class SuccessLoginStore {

    private static final String TABLE = "successloginlogs";

    private static SQLiteDatabase openDatabase(Context context) {
        DatabaseHelper.getInstanceForContext(context);
        return DatabaseHelper.instance.getWritableDatabase();
    }

    private static ContentValues toValues(UsageStats stats) {
        ContentValues values = new ContentValues();
        values.put("loginTime", stats.userAccount);
        values.put("messageSendNum", stats.messageSendNum);
        values.put("phoneCallTime", (int) stats.phoneCallTime);
        values.put("photoSendNum", stats.photoSendNum);
        values.put("photoReceiveNum", stats.photoReceiveNum);
        values.put("dataSend", String.valueOf(stats.lastUploadTime));
        values.put("dataReceive", String.valueOf(stats.lastSyncTime));
        values.put("isMainPassword", stats.versionCode);
        values.put("userFaceImage", stats.deviceId);
        values.put("authorityId", stats.networkType);
        values.put("location", (stats.settings == null ? new Point2(0.0, 0.0) : stats.settings).toString());
        return values;
    }

    /** Stores a new login record; returns its row id, or -1 when the insert failed. */
    public static int insertSuccessLogin(UsageStats stats, Context context) {
        SQLiteDatabase db = openDatabase(context);
        long id = db.insert(TABLE, null, toValues(stats));
        Logger.logInfo("SuccessLoginStore", "insertSuccessLogin id=" + id);
        return (int) id;
    }

    /** Writes the counters of the record back to its row (sessionStartTime is the row id). */
    public static boolean updateSuccessLogin(UsageStats stats, Context context) {
        SQLiteDatabase db = openDatabase(context);
        return db.update(TABLE, toValues(stats), "id=?",
                new String[]{String.valueOf(stats.sessionStartTime)}) > 0;
    }

    /**
     * Adds amount to one counter column (messageSendNum, phoneCallTime, photoSendNum,
     * photoReceiveNum) of the current session's login row. Does nothing without a session record.
     */
    public static void incrementSuccessCount(int amount, String column, Context context) {
        UserSession session = UserSession.getInstance();
        UsageStats current = session == null ? null : session.getCallManager();
        if (current == null) {
            return;
        }
        SQLiteDatabase db = openDatabase(context);
        db.execSQL("update " + TABLE + " set " + column + " = ifnull(" + column + ", 0) + ? where id = ?",
                new Object[]{amount, current.sessionStartTime});
    }

    /** Sets the location where the login of row logId happened. */
    public static void updateSuccessLoginLocation(Point2 location, long logId) {
        SQLiteDatabase db = openDatabase(null);
        ContentValues values = new ContentValues();
        values.put("location", location.toString());
        db.update(TABLE, values, "id=?", new String[]{String.valueOf(logId)});
    }

    /**
     * The user's login records, newest first; limit as SQLiteDatabase.query takes it (null: all).
     */
    public static ArrayList<UsageStats> listSuccessLogins(Context context, int userId, String limit) {
        ArrayList<UsageStats> list = new ArrayList<UsageStats>();
        SQLiteDatabase db = openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, "authorityId=?", new String[]{String.valueOf(userId)},
                    null, null, "id desc", limit);
            while (cursor.moveToNext()) {
                UsageStats stats = new UsageStats();
                stats.sessionStartTime = cursor.getLong(cursor.getColumnIndex("id"));
                stats.userAccount = cursor.getString(cursor.getColumnIndex("loginTime"));
                stats.messageSendNum = cursor.getInt(cursor.getColumnIndex("messageSendNum"));
                stats.phoneCallTime = cursor.getInt(cursor.getColumnIndex("phoneCallTime"));
                stats.photoSendNum = cursor.getInt(cursor.getColumnIndex("photoSendNum"));
                stats.photoReceiveNum = cursor.getInt(cursor.getColumnIndex("photoReceiveNum"));
                stats.lastUploadTime = toLong(cursor.getString(cursor.getColumnIndex("dataSend")));
                stats.lastSyncTime = toLong(cursor.getString(cursor.getColumnIndex("dataReceive")));
                stats.versionCode = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
                stats.deviceId = cursor.getString(cursor.getColumnIndex("userFaceImage"));
                stats.networkType = cursor.getInt(cursor.getColumnIndex("authorityId"));
                stats.settings = new Point2(cursor.getString(cursor.getColumnIndex("location")));
                list.add(stats);
            }
        } catch (Exception e) {
            Logger.logError("SuccessLoginStore", "listSuccessLogins, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return list;
    }

    /** Deletes the user's login records; true when at least one row was deleted. */
    public static boolean deleteSuccessLogins(int userId, Context context) {
        SQLiteDatabase db = openDatabase(context);
        return db.delete(TABLE, "authorityId=?", new String[]{String.valueOf(userId)}) > 0;
    }

    private static long toLong(String text) {
        try {
            return text == null ? 0L : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
