/*
 * Moves rows of the "aeskeytable" table between stores: a list of key records is inserted into the
 * app's message database, the same table is read back from a database file at a given path, and
 * the local table can be emptied. Inserting and clearing use MsgDatabaseSchema after its init;
 * loading opens the file through DatabaseManager. Failures are logged, not thrown.
 */
package app.backup.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.blocktable.AesKeyRecord;
import app.db.helper.MsgDatabaseSchema;
import app.util.Logger;
import app.util.TelviVexUtil;
import album.db.DatabaseManager;

import java.util.ArrayList;
import java.util.Iterator;

public class AesKeyTableOperation {
    /**
     * Returns false only for a null or empty list; otherwise it returns true even when an insert
     * threw and was logged, so true does not prove every row was written.
     */
    public static boolean insertAllAesKeys(ArrayList<AesKeyRecord> keyRecord) {
        if (keyRecord == null || keyRecord.isEmpty()) {
            return false;
        }
        MsgDatabaseSchema.init();
        SQLiteDatabase writableDatabase = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        try {
            Iterator<AesKeyRecord> it = keyRecord.iterator();
            while (it.hasNext()) {
                AesKeyRecord record = it.next();
                ContentValues cv = new ContentValues();
                cv.put("AESKey_field1", Long.valueOf(record.keyId));
                cv.put("AESKey_field2", Integer.valueOf(record.keyType));
                cv.put("AESKey_field3", record.keyValue);
                cv.put("AESKey_field4", Long.valueOf(record.keyTimestamp));
                cv.put("AESKey_field5", Integer.valueOf(record.keyState));
                cv.put("AESKey_field7", Integer.valueOf(record.keyFlags));
                // Each record is its own insert with no surrounding transaction, so an exception
                // partway leaves the earlier rows in the table.
                writableDatabase.insert("aeskeytable", null, cv);
            }
        } catch (Exception e) {
            Logger.logError("AesKeyTableOperation", "insertAllAesKey exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(writableDatabase, null);
        }
        return true;
    }

    public static ArrayList<AesKeyRecord> loadAesKeys(String url) {
        ArrayList<AesKeyRecord> keyRecordList = new ArrayList<>();
        // A missing file or a database that cannot be opened both yield an empty list, the same
        // result as a file whose table has no rows.
        if (!TelviVexUtil.fileExists(url)) {
            return keyRecordList;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(url);
        if (db == null) {
            return keyRecordList;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("aeskeytable", null, null, null, null, null, null);
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
            // never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AesKeyRecord record = new AesKeyRecord();
                record.readFromCursor(cursor);
                keyRecordList.add(record);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError("AesKeyTableOperation", "getIosAesKeyFromExternal exception:" + e.getMessage());
        } finally {
            DatabaseManager.closeCursor(db, cursor);
        }
        return keyRecordList;
    }

    public static void clearAesKeys() {
        MsgDatabaseSchema.init();
        SQLiteDatabase writableDatabase = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        try {
            // A null where-clause removes every row of the table.
            writableDatabase.delete("aeskeytable", null, null);
        } catch (Exception e) {
            Logger.logError("AesKeyTableOperation", "deleteAesKeyTable exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(writableDatabase, null);
        }
    }
}
