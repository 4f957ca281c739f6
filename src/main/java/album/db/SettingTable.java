/*
 * Keeps string settings as key/value rows in the setting table of a user database chosen by name.
 * The typed getters read through getSetting and convert the text, falling back to false or 0 when
 * the value is missing or cannot be parsed. The typed savers turn the number into a string and
 * call saveSetting. saveSetting deletes any rows for the key and then inserts one new row, stamped
 * with the current time in milliseconds.
 */
package album.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;
import app.util.TextUtil;

public class SettingTable {
    public static boolean getBooleanSetting(String name, String externalDBname) {
        String value = getSetting(name, externalDBname);
        // Only the exact text "true" gives true; an unset key arrives as an empty string and gives
        // false.
        return value.equals("true") ? true : false;
    }

    public static int getIntSetting(String name, String externalDBname) {
        String value = getSetting(name, externalDBname);
        int val = 0;
        try {
            // A missing key or text such as "12a" makes parseInt throw, and the result stays 0;
            // "-7" parses to -7.
            val = Integer.parseInt(value);

        } catch (Exception e) {
        }
        return val;
    }

    public static long getLongSetting(String name, String externalDBname) {
        String value = getSetting(name, externalDBname);
        long val = 0;
        try {
            val = Long.parseLong(value);
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Returns an empty string when the database name is empty, the database cannot be opened, the
     * key is absent or the query throws. If several rows share the key, only the first is read.
     */
    public static String getSetting(String name, String externalDBname) {
        if (TextUtil.isEmpty(externalDBname)) {
            return "";
        }
        String value = "";
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            db = DatabaseManager.getInstance().getUserDb(externalDBname);
            if (db == null) {
                return "";
            }

            c = db.query("setting", new String[] {
                "value"
            }, "key = ? ", new String[] {
                name
            }, null, null, null);
            if (c != null) {
                if (c.moveToNext()) {
                    // After moveToNext succeeds, the cursor already sits on the first row, so
                    // moveToFirst keeps that position.
                    c.moveToFirst();
                    value = c.getString(c.getColumnIndex("value"));
                }
            }
        } catch (Exception ex) {

        } finally {
            DatabaseManager.closeCursor(db, c);
        }
        return value;
    }

    public static boolean saveIntSetting(String key, int value, String externalDBname) {
        return saveSetting(key, String.valueOf(value), externalDBname);
    }

    public static boolean saveLongSetting(String key, long value, String externalDBname) {
        return saveSetting(key, String.valueOf(value), externalDBname);
    }

    public static boolean saveSetting(String key, String value, String externalDBname) {
        if (TextUtil.isEmpty(externalDBname)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        values.put("time", String.valueOf(System.currentTimeMillis()));
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(externalDBname);
        if (db == null) {
            return false;
        }
        try {
            db.beginTransaction();
            // The delete commits in its own transaction before the insert runs, so a failed insert
            // leaves the key with no row.
            db.delete("setting", "key = ? ",
                    new String[] {
                        key
                    });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        long result = -1;
        try {
            // insert returns -1 on failure, and that value decides the boolean result below.
            result = db.insert("setting", null, values);
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        if (result == -1) {
            Logger.logError("SettingTableOperation", "exter setting saveSetting failed :" + key
                    + " :" + value + " :" + externalDBname);
            return false;
        } else {
            return true;
        }
    }
}
