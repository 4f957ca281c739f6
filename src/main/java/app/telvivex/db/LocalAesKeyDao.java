/*
 * Keeps AES key entries in the localAesKey table, where each row holds an ownerId, a secondOwnerId
 * and the key bytes as a blob. Entries are inserted in batches, counted, loaded by secondOwnerId,
 * and deleted when either owner column matches an id. Each method opens the writable database
 * through DatabaseHelper and passes it, along with any cursor, to DatabaseHelper.closeCursor when
 * done. Insert outcomes are written to FileLog.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.FileLog;
import app.crypto2.AesKeyEntry;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalAesKeyDao {

    /**
     * Each entry is inserted on its own, with no surrounding transaction, so entries that were
     * stored stay stored when a later one fails. The method returns false only for a null or empty
     * list, and true otherwise, however many inserts failed.
     */
    public static boolean addLocalAesKeys(List<AesKeyEntry> keyEntries, Context context) {
        if (keyEntries == null || keyEntries.size() == 0) {
            return false;
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        // The blank line in FileLog separates this batch's per-entry log lines from earlier
        // output.
        FileLog.write("\n");
        for (AesKeyEntry keyEntry : keyEntries) {
            ContentValues values = new ContentValues();
            values.put("ownerId", keyEntry.ownerId);
            values.put("secondOwnerId", keyEntry.secondOwnerId);
            values.put("keyBytes", keyEntry.keyBytes);
            long ret = db.insert("localAesKey", null, values);
            // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, which
            // decides whether the success or the failure line is logged.
            if (ret != -1) {
                FileLog.write("success! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
                        ret,
                        keyEntry.ownerId,
                        keyEntry.secondOwnerId);
            } else {
                FileLog.write("failed ! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
                        ret,
                        keyEntry.ownerId,
                        keyEntry.secondOwnerId);
            }
        }
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    //delete local aeskeys where the id is the owner or the second owner
    public static void deleteLocalAesKeysByOwner(String ownerId, Context context) {
        DatabaseHelper.DatabaseManager tables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = tables.getWritableDatabase();
        // The same ownerId is passed twice because the statement has two placeholders, one for
        // each owner column.
        db.execSQL("delete from localAesKey where ownerId = ? or secondOwnerId = ? ", new String[]{ownerId, ownerId});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * count(*) yields one row with one column; total stays 0 if that row cannot be reached.
     */
    public static int countLocalAesKeys(Context context) {
        DatabaseHelper.DatabaseManager tables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = tables.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select count(*) from ").append("localAesKey");
        Cursor c = db.rawQuery(sb.toString(), null);
        int total = 0;
        if (c.moveToFirst()) {
            total = c.getInt(0);
        }
        DatabaseHelper.closeCursor(db, c);
        return total;
    }

    /**
     * Filters on secondOwnerId only; ownerId can be anything. The result is never null and is
     * empty when nothing matches.
     */
    public static ArrayList<AesKeyEntry> loadLocalAesKeys(String secondOwnerId, Context context) {
        ArrayList<AesKeyEntry> keyEntries = new ArrayList<>();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer sb = new StringBuffer();
        sb.append("select * from ")
                .append("localAesKey")
                .append(" where secondOwnerId = ?");
        Cursor c = db.rawQuery(sb.toString(), new String[]{secondOwnerId});
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                c.getInt(c.getColumnIndex("id"));
                String ownerId = c.getString(c.getColumnIndex("ownerId"));
                String secondOwnerIdTemp = c.getString(c.getColumnIndex("secondOwnerId"));
                byte[] keyBytes = c.getBlob(c.getColumnIndex("keyBytes"));

                // Rows with an empty ownerId or a null key blob are skipped, so the list can hold
                // fewer entries than the number of matching rows.
                if (TextUtil.isEmpty(ownerId) ||
                        keyBytes == null) {
                    continue;
                }

                AesKeyEntry keyEntry = new AesKeyEntry();
                keyEntry.ownerId = ownerId;
                keyEntry.secondOwnerId = secondOwnerIdTemp;
                keyEntry.keyBytes = keyBytes;
                keyEntries.add(keyEntry);
            }
        }
        DatabaseHelper.closeCursor(db, c);
        return keyEntries;
    }
}
