/*
 * Stores and reads per-user key entries in the rsaKeychain table, keyed by a userId string.
 * KeyRecord.encryptedKey goes to the keyBytes blob column and KeyRecord.keySize to the authorityId
 * column, and getAllKeys maps both back the same way. Each call fetches the shared database and
 * releases it through DatabaseHelper.closeCursor.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto.KeyRecord;
import app.util.TextUtil;

import java.util.HashMap;

public class KeyDao {
    /**
     * Inserts one row for caller. Returns false for an empty caller, a null record or context, or
     * when SQLite returns -1 for a rejected insert. Nothing here replaces an existing row for the
     * same caller, so whether several rows per user can exist depends on the table's constraints.
     */
    public static boolean insertKey(String caller, KeyRecord value, Context context) {
        if (TextUtil.isEmpty(caller) || null == value || null == context)
            return false;

        ContentValues valueToInsert = new ContentValues();
        valueToInsert.put("userId", caller);
        valueToInsert.put("keyBytes", value.encryptedKey);
        valueToInsert.put("authorityId", value.keySize);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        long ret = db.insert("rsaKeychain", null, valueToInsert);
        DatabaseHelper.closeCursor(db, null);
        if (ret == -1) return false;
        return true;
    }

    /**
     * Writes the same columns as insertKey plus data1 set to "recommended". The insert result is
     * discarded, so the caller can't tell whether the row was stored. getAllKeys does not read
     * data1, so these rows come back like any other.
     */
    public static void insertRecommendedKey(String caller, KeyRecord value, Context context) {
        if (TextUtil.isEmpty(caller) || null == value || null == context)
            return;

        ContentValues valueToInsert = new ContentValues();
        valueToInsert.put("userId", caller);
        valueToInsert.put("keyBytes", value.encryptedKey);
        valueToInsert.put("authorityId", value.keySize);
        valueToInsert.put("data1", "recommended");

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        db.insert("rsaKeychain", null, valueToInsert);
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Deletes every row for userId, with no checks on userId or context.
     */
    public static void deleteKey(String userId, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        db.delete("rsaKeychain", "userId = ?", new String[]{userId});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Maps each userId to a KeyRecord across all rows, skipping rows with an empty userId or NULL
     * keyBytes. When several rows share a userId, HashMap.put keeps the last one the cursor
     * returns, and with no ORDER BY that order is not fixed.
     */
    public static HashMap<String, KeyRecord> getAllKeys(Context context) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        StringBuffer s = new StringBuffer();
        s.append("select * from rsaKeychain");

        Cursor cursor = db.rawQuery(s.toString(), null);
        HashMap<String, KeyRecord> hm = new HashMap<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex("userId");
                String userId = cursor.getString(index);

                int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
                byte[] keyBytes = cursor.getBlob(cursor.getColumnIndex("keyBytes"));

                if (TextUtil.isEmpty(userId) || null == keyBytes) continue;
                KeyRecord kr = new KeyRecord();
                kr.keySize = authorityId;
                kr.encryptedKey = keyBytes;
                hm.put(userId, kr);
            }
        }
        DatabaseHelper.closeCursor(db, cursor);
        return hm;
    }

    /**
     * Returns the number of rows stored for caller: 0 when there are none, and above 1 when the
     * table holds several key rows for that user.
     */
    public static int countKeys(String caller, Context context) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        StringBuffer s = new StringBuffer();
        s.append("select count(*) from rsaKeychain where userId = ? ");

        Cursor cursor = db.rawQuery(s.toString(), new String[]{caller});
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        DatabaseHelper.closeCursor(db, cursor);
        return count;
    }
}
