package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;

import java.util.ArrayList;

import ws.cysano.im.model.albums.LockScreenData;

/**
 * The lock screen pictures chosen by the user, in the lockscreen table: type is imageType
 * (1 a built-in picture, 2 and 4 a picture with its own file, 3 an album), path is imagePath
 * ("R.drawable.lockout_N" for the built-in ones), index, bucketId and title are kept in data1,
 * data2 and data3, and imageName and resId as named.
 */
public class LockScreenStore {

    private static final String TABLE = "lockscreen";

    private static SQLiteDatabase openDatabase(Context context) {
        DatabaseHelper.getInstanceForContext(context);
        return DatabaseHelper.instance.getWritableDatabase();
    }

    /** Every chosen picture, in the order they were saved. */
    public static ArrayList<LockScreenData> listLockScreens(Context context) {
        ArrayList<LockScreenData> list = new ArrayList<LockScreenData>();
        SQLiteDatabase db = openDatabase(context);
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE, null, null, null, null, null, "_id asc");
            while (cursor.moveToNext()) {
                LockScreenData data = new LockScreenData();
                data.id = cursor.getInt(cursor.getColumnIndex("_id"));
                data.type = cursor.getInt(cursor.getColumnIndex("imageType"));
                data.resId = cursor.getInt(cursor.getColumnIndex("resId"));
                data.imageName = cursor.getString(cursor.getColumnIndex("imageName"));
                data.path = cursor.getString(cursor.getColumnIndex("imagePath"));
                data.index = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsShort.column1));
                data.bucketId = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsShort.column2));
                data.title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.DataColumnsShort.column3));
                list.add(data);
            }
        } catch (Exception e) {
            Logger.logError("LockScreenStore", "listLockScreens, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return list;
    }

    /** Adds one picture to the choice. */
    public static long saveLockScreen(LockScreenData data, Context context) {
        ContentValues values = new ContentValues();
        values.put("imageType", data.type);
        values.put("resId", data.resId);
        values.put("imageName", data.imageName);
        values.put("imagePath", data.path);
        values.put(DatabaseHelper.DataColumnsShort.column1, data.index);
        values.put(DatabaseHelper.DataColumnsShort.column2, data.bucketId);
        values.put(DatabaseHelper.DataColumnsShort.column3, data.title);
        return openDatabase(context).insert(TABLE, null, values);
    }

    /** Removes one picture from the choice. */
    public static void deleteLockScreen(int id, Context context) {
        openDatabase(context).delete(TABLE, "_id=?", new String[]{String.valueOf(id)});
    }

    /** Removes every picture from the choice. */
    public static void clearLockScreen(Context context) {
        openDatabase(context).delete(TABLE, null, null);
    }

    /**
     * Puts back the three built-in pictures that the version-3 upgrade of the database seeds:
     * imageType 1 with imagePath R.drawable.lockout_2, _3 and _6.
     */
    public static void insertDefaultLockScreens(Context context) {
        SQLiteDatabase db = openDatabase(context);
        ContentValues values = new ContentValues();
        values.put("imageType", Integer.valueOf(1));
        values.put("imagePath", "R.drawable.lockout_2");
        db.insert(TABLE, null, values);
        values.put("imagePath", "R.drawable.lockout_3");
        db.insert(TABLE, null, values);
        values.put("imagePath", "R.drawable.lockout_6");
        db.insert(TABLE, null, values);
    }
}
