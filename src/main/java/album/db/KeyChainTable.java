/*
 * Stores and reads key material. insertAesKeys writes AES key entries into the user database's
 * localAesKey table. The other methods use the backup database's KeyChain table, where
 * Keychain_field1 holds FileInfo.length and acts as a record type. loadKeyChain reads type 1 rows,
 * and loadKeyChainRecords reads type 3 rows plus the type 2 rows that match them.
 * insertKeyChainEntry writes a row of whatever type the FileInfo carries, with its name in
 * Keychain_field3, and containsPath lets loadKeyChain keep one entry per path.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.FileLog;
import app.chat.model.FileInfo;
import app.crypto2.AesKeyEntry;
import app.telvivex.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class KeyChainTable {
    /**
     * A null or empty list returns false without touching the database. Otherwise every entry is
     * inserted and the result is true, even when some inserts fail. SQLiteDatabase.insert returns
     * -1 on failure, and that value picks the log line for each entry.
     */
    public static boolean insertAesKeys(List<AesKeyEntry> entries, Context context, String keyString) {
        if ((entries == null) || (entries.size() == 0))
            return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase database = DatabaseManager.getInstance().getUserDb(keyString);
        FileLog.write("\n");
        for (AesKeyEntry entry : entries) {
            ContentValues values = new ContentValues();
            values.put("ownerId", entry.ownerId);
            values.put("secondOwnerId", entry.secondOwnerId);
            values.put("keyBytes", entry.keyBytes);
            long id = database.insert("localAesKey", null, values);
            if (id != -1) {
                FileLog.write("success! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
                        id, entry.ownerId, entry.secondOwnerId);
            } else {
                FileLog.write("failed ! addLocalAESKey - ret:%d, ownerId:%s, secondOwnerId:%s",
                        id, entry.ownerId, entry.secondOwnerId);
            }
        }
        DatabaseManager.closeCursor(database, null);
        return true;
    }

    public static boolean containsPath(List<FileInfo> infos, String path) {
        boolean contains = false;
        // A linear scan that stops at the first equal path. A null path never matches, so the
        // result is false.
        for (FileInfo info : infos) {
            if ((path != null && path.equals(info.path))) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public static List<FileInfo> loadKeyChain(Context context, String keyString) {
        List<FileInfo> infos = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().getBackupDb(keyString);
        String table = "KeyChain";
        StringBuffer selection = new StringBuffer("Keychain_field1");
        selection.append("  = ? ");
        String[] whereValues = new String[]{"1"};
        String groupBy = null;
        String having = null;
        String orderBy = "Keychain_field3 asc";

        Cursor cursor = null;

        cursor = database.query(table, null, selection.toString(), whereValues, groupBy, having, orderBy);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                FileInfo info = new FileInfo();
                // Keychain_field1 is read back as text and parsed. The selection fixes it at "1",
                // so every returned entry has length 1.
                info.length = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Keychain_field1")));
                info.data = cursor.getBlob(cursor.getColumnIndex("Keychain_field2"));
                info.name = cursor.getString(cursor.getColumnIndex("Keychain_field3"));
                if ((info.name != null) && (info.name.startsWith("cysaNo")
                        || info.name.startsWith("comcovermecmn"))) {
                    // The path is the text after the last underscore: "cysaNo_a_b.png" gives
                    // "b.png". Without an underscore, lastIndexOf is -1 and the whole name is
                    // kept.
                    String path = info.name.substring(info.name.lastIndexOf("_") + 1);
                    // An entry whose path is already in the list is skipped. Names arrive in
                    // ascending order, so for two names ending in the same path the earlier one
                    // wins: "cysaNo_a_x" is read before "cysaNo_b_x", and only the first adds "x".
                    if (containsPath(infos, path)) {
                    } else {
                        info.path = path;
                        info.mimeType = cursor.getString(cursor.getColumnIndex("Keychain_field4"));
                        infos.add(info);
                    }
                }

            }
        }
        DatabaseManager.closeCursor(database, cursor);
        return infos;
    }

    /**
     * Loads the type 3 key chain records and the type 2 records that share their name.
     */
    public static List<FileInfo> loadKeyChainRecords(Context context, String keyString) {
        List<FileInfo> infos = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().getBackupDb(keyString);
        String table = "KeyChain";
        StringBuffer selection = new StringBuffer("Keychain_field1").append("=?");
        String[] whereValues = new String[]{"3"};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = null;

        FileInfo fileinfo = null;
        try {
            // Reads all type 3 rows, taking their path from Keychain_field3. A null cursor returns
            // null instead of a list. An exception stops the reading, and the rows read so far are
            // kept.
            cursor = database.query(table, null, selection.toString(), whereValues, groupBy, having, orderBy);
            if (cursor == null) {
                return null;
            }
            // fileinfo is reassigned on each row, so after the loop it holds the last type 3 row,
            // whose path drives the second query.
            fileinfo = new FileInfo();

            while (cursor.moveToNext()) {
                fileinfo = new FileInfo();
                fileinfo.length = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Keychain_field1")));
                fileinfo.data = cursor.getBlob(cursor.getColumnIndex("Keychain_field2"));
                fileinfo.path = cursor.getString(cursor.getColumnIndex("Keychain_field3"));
                infos.add(fileinfo);
            }
        } catch (Exception e) {

        } finally {
            DatabaseManager.closeCursor(database, cursor);
        }

        SQLiteDatabase database2 = DatabaseManager.getInstance().getBackupDb(keyString);

        StringBuffer selection2 = new StringBuffer("Keychain_field1");
        selection2.append("=? and ");
        selection2.append("Keychain_field3");
        selection2.append("  = ? ");

        table = "KeyChain";
        groupBy = null;
        having = null;
        orderBy = null;

        Cursor cursor2 = null;

        try {
            // Type 2 rows are matched on Keychain_field3 equal to that one path; they carry length
            // and data but no path. An exception here is swallowed and the list built so far is
            // returned.
            whereValues = new String[]{"2", fileinfo.path};
            cursor2 = database2.query(table, null, selection2.toString(), whereValues, groupBy, having, orderBy);
            if (cursor2 == null) {
                return null;
            }

            while (cursor2.moveToNext()) {
                FileInfo fileinfo2 = new FileInfo();
                fileinfo2.length = Integer.parseInt(cursor2.getString(cursor2.getColumnIndex("Keychain_field1")));
                fileinfo2.data = cursor2.getBlob(cursor2.getColumnIndex("Keychain_field2"));
                infos.add(fileinfo2);
            }
        } catch (Exception e) {

        } finally {
            DatabaseManager.closeCursor(database, cursor2);
        }
        return infos;
    }

    /**
     * Inserts one KeyChain row in the backup database and returns true. Returns false only for a
     * null info or context or a missing database. Length goes into Keychain_field1, so it decides
     * which loader later sees the row: 1 for loadKeyChain, 2 or 3 for loadKeyChainRecords.
     */
    public static boolean insertKeyChainEntry(FileInfo info, Context context, String keyString) {

        if (info == null || context == null) {
            return false;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);

        if (db == null) {
            return false;
        }

        db.beginTransaction();
        ContentValues values = new ContentValues();

        values.put("Keychain_field1", info.length);
        values.put("Keychain_field2", info.data);
        values.put("Keychain_field3", info.name);
        values.put("Keychain_field4", info.mimeType);
        db.insert("KeyChain", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        DatabaseManager.closeCursor(db, null);
        return true;
    }

    /** See insertKeyChainEntry. */
    public static boolean insert(FileInfo info, Context context, String keyString) {
        return insertKeyChainEntry(info, context, keyString);
    }

    /** The users' key rows; see loadKeyChain. */
    public static List<FileInfo> queryAll(Context context, String keyString) {
        return loadKeyChain(context, keyString);
    }

    /** The RSA key pair rows; see loadKeyChainRecords. */
    public static List<FileInfo> queryRsaKeys(Context context, String keyString) {
        return loadKeyChainRecords(context, keyString);
    }
}
