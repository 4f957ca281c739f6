/*
 * Stores and reads rows of the kexinuser table. Each row holds a password, an aeskey blob, a data8
 * tag such as "main" or "decoy", a plain data6 hint and five fields data1 to data5 that are kept
 * encrypted. Reads build a FileRecord by mapping columns onto its fields: password to localPath,
 * isMainPassword to size, voicePassword to url, question to md5, answer to fileName, parentId to
 * ownerId, aeskey to data and data8 to tag. saveNew and updateRecord write that same mapping back.
 * The setData methods encrypt with LocalCrypto and getDecryptedFields decrypts with it, both
 * passing the row id as the second argument, so the two must agree on the id.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto2.LocalCrypto;
import user.profile.FileRecord;

import java.util.ArrayList;

/**
 * Static helpers over the "kexinuser" table. Each method fetches the writable database from the
 * shared DatabaseHelper and hands it to DatabaseHelper.closeCursor when done, passing null when no
 * cursor was opened.
 */
public class KexinUserTable{
    /**
     * Binds null to data1 through data5 of the row, wiping its encrypted fields while keeping
     * password, aeskey, data8 and the data6 hint; an id with no row updates nothing and raises no
     * error.
     */
    public static void clearById(int id, Context context){
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        realDb.execSQL(new StringBuffer("update kexinuser")
                .append(" set data5 = ? , ")
                .append("data1 = ? , ")
                .append("data2 = ? , ")
                .append("data4 = ? , ")
                .append("data3 = ? ")
                .append(" where id = ? ")
                .toString(), new Object[] { null, null, null, null, null, id });
        DatabaseHelper.closeCursor(realDb, null);
    }

    /**
     * Counts the rows whose data8 tag is "decoy", returning 0 when there are none.
     */
    public static int countDecoy(Context context){
        int result = 0;
        // The return value is dropped; the static DatabaseHelper.instance is read on the next line
        // instead, so this call must stay before it.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        Cursor cursor = realDb.rawQuery(new StringBuffer().append("select count(*) from kexinuser where ")
                .append("data8")
                .append("= ?")
                .toString(),new String[]{
                    "decoy"
                });
        // count(*) without grouping always returns exactly one row, so this guard only keeps the 0
        // default if the cursor were somehow empty.
        if(cursor.moveToFirst()){
            result = cursor.getInt(0);
        }
        DatabaseHelper.closeCursor(realDb, cursor);
        return result;
    }

    /**
     * Returns the five decrypted values in column order, data1 to data5 at indexes 0 to 4; when no
     * row has this id, all five entries stay null.
     */
    public static String[] getDecryptedFields(int id, Context context){
        String[] result = new String[5];
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ").append("data1").append(", ");
        buffer.append("data2").append(", ");
        buffer.append("data3").append(", ");
        buffer.append("data4").append(", ");
        buffer.append("data5").append(" from ");
        buffer.append("kexinuser").append(" where id=" + id);
        LocalCrypto localCrypto = new LocalCrypto();
        Cursor cursor = realDb.rawQuery(buffer.toString(), null);
        if(cursor.moveToFirst()){
            // Each column is decrypted on its own with the row id, so a stored null, for example
            // after clearById, reaches decryptText as null.
            result[0] = localCrypto.decryptText(cursor.getString(0), id);
            result[1] = localCrypto.decryptText(cursor.getString(1), id);
            result[2] = localCrypto.decryptText(cursor.getString(2), id);
            result[3] = localCrypto.decryptText(cursor.getString(3), id);
            result[4] = localCrypto.decryptText(cursor.getString(4), id);
        }
        DatabaseHelper.closeCursor(realDb, cursor);
        return result;
    }

    /**
     * Reads the unencrypted data6 hint of the first row whose data8 is "main"; returns null when
     * no such row exists or its data6 is null.
     */
    public static String getMainHint(Context context) {
        String result = null;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer buffer = new StringBuffer().append("select * from kexinuser where ")
                .append("data8").append(" = ? ");
        Cursor cursor = realDb.rawQuery(buffer.toString(), new String[]{
                "main"
        });
        if(cursor.moveToFirst()){
            result = cursor.getString(cursor.getColumnIndex("data6"));
        }
        DatabaseHelper.closeCursor(realDb,cursor);
        return result;
    }

    /**
     * Matches on the exact password and maps only the first matching row; returns null when
     * nothing matches. resetPassword and saveNew use it to check whether a password is already
     * stored.
     */
    public static FileRecord getByPassword(String password, Context context){
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer buffer = new StringBuffer().append("select * from kexinuser where ")
                .append("password").append(" = ? ");
        Cursor cursor =
                realDb.rawQuery(buffer.toString(), new String[] { password });
        FileRecord record = null;
        if(cursor.moveToFirst()){
            record = new FileRecord();
            record.recordId = cursor.getInt(cursor.getColumnIndex("id"));
            record.localPath = cursor.getString(cursor.getColumnIndex("password"));
            record.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
            record.url = cursor.getString(cursor.getColumnIndex("voicePassword"));
            record.md5 = cursor.getString(cursor.getColumnIndex("question"));
            record.fileName = cursor.getString(cursor.getColumnIndex("answer"));
            record.ownerId = cursor.getInt(cursor.getColumnIndex("parentId"));
            record.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
            record.tag = cursor.getString(cursor.getColumnIndex("data8"));
        }
        DatabaseHelper.closeCursor(realDb, cursor);
        return record;
    }

    /**
     * Same column mapping as getByPassword, keyed on id; the int is bound as its decimal text, so
     * 7 is passed as "7".
     */
    public static FileRecord getById(int id,Context context){
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer buffer = new StringBuffer().append("select * from kexinuser where ")
                .append("id")
                .append(" = ? ");
        Cursor cursor =
                realDb.rawQuery(buffer.toString(), new String[] { ""+id });
        FileRecord record = null;
        if(cursor.moveToFirst()){
            record = new FileRecord();
            record.recordId = cursor.getInt(cursor.getColumnIndex("id"));
            record.localPath = cursor.getString(cursor.getColumnIndex("password"));
            record.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
            record.url = cursor.getString(cursor.getColumnIndex("voicePassword"));
            record.md5 = cursor.getString(cursor.getColumnIndex("question"));
            record.fileName = cursor.getString(cursor.getColumnIndex("answer"));
            record.ownerId = cursor.getInt(cursor.getColumnIndex("parentId"));
            record.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
            record.tag = cursor.getString(cursor.getColumnIndex("data8"));
        }
        DatabaseHelper.closeCursor(realDb, cursor);
        return record;
    }

    /**
     * Returns the first row whose data8 tag equals the argument, such as "main". The ""+
     * concatenation turns a null argument into the string "null", so it matches a row tagged
     * "null" rather than rows with no tag.
     */
    public static FileRecord getByData8(String data8,Context context){
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer buffer = new StringBuffer().append("select * from kexinuser where ")
                .append("data8")
                .append(" = ? ");
        Cursor cursor =
                realDb.rawQuery(buffer.toString(), new String[] { ""+data8 });
        FileRecord record = null;
        if(cursor.moveToFirst()){
            record = new FileRecord();
            record.recordId = cursor.getInt(cursor.getColumnIndex("id"));
            record.localPath = cursor.getString(cursor.getColumnIndex("password"));
            record.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
            record.url = cursor.getString(cursor.getColumnIndex("voicePassword"));
            record.md5 = cursor.getString(cursor.getColumnIndex("question"));
            record.fileName = cursor.getString(cursor.getColumnIndex("answer"));
            record.ownerId = cursor.getInt(cursor.getColumnIndex("parentId"));
            record.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
            record.tag = cursor.getString(cursor.getColumnIndex("data8"));
        }
        DatabaseHelper.closeCursor(realDb, cursor);
        return record;
    }

    /**
     * Counts every row whatever its data8 tag, so main and decoy rows are both included.
     */
    public static int countAll(Context context){
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        int result = 0;
        Cursor cursor = realDb.rawQuery(new StringBuffer().append("select count(*) from kexinuser ")
                .toString(),null);
        if(cursor.moveToFirst()){
            result = cursor.getInt(0);
        }
        DatabaseHelper.closeCursor(realDb, cursor);
        return result;
    }

    /**
     * A fresh cursor starts before the first row, so moveToNext visits every row; an empty table
     * yields an empty list, never null.
     */
    public static ArrayList<FileRecord> getAll(Context context) {
        ArrayList<FileRecord> result = new ArrayList<>();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        Cursor cursor = realDb.rawQuery("select * from kexinuser", null);
        while(cursor.moveToNext()){
            FileRecord record = new FileRecord();
            record.recordId = cursor.getInt(cursor.getColumnIndex("id"));
            record.localPath = cursor.getString(cursor.getColumnIndex("password"));
            record.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
            record.url = cursor.getString(cursor.getColumnIndex("voicePassword"));
            record.md5 = cursor.getString(cursor.getColumnIndex("question"));
            record.fileName = cursor.getString(cursor.getColumnIndex("answer"));
            record.ownerId = cursor.getInt(cursor.getColumnIndex("parentId"));
            record.tag = cursor.getString(cursor.getColumnIndex("data8"));
            record.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));
            record.tag = cursor.getString(cursor.getColumnIndex("data8"));
            result.add(record);
        }
        DatabaseHelper.closeCursor(realDb, cursor);
        return result;
    }

    /**
     * Per-row counterpart of getMainHint: reads the plain data6 hint for this id, or null when the
     * row is missing.
     */
    public static String getHintById(int id, Context context) {
        String result = null;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
        StringBuffer buffer = new StringBuffer().append("select * from kexinuser where ")
                .append("id").append(" = ? ");
        Cursor cursor = realDb.rawQuery(buffer.toString(), new String[]{
                "" + id
        });
        if(cursor.moveToFirst()){
            result = cursor.getString(cursor.getColumnIndex("data6"));
        }
        DatabaseHelper.closeCursor(realDb,cursor);
        return result;
    }

    /**
     * Returns true at once, without writing, when some row already holds newPassword. Otherwise it
     * replaces password and aeskey on every row whose password equals oldPassword. It succeeds
     * when at least one row changed, so an unknown oldPassword returns false.
     */
    public static boolean resetPassword(String oldPassword, String newPassword, byte[] md5key, Context context){
        boolean isSuccess = false;
        FileRecord record = getByPassword(newPassword, context);
        if(record!=null){
            isSuccess = true;
            return isSuccess;
        }
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("password", newPassword);
        cv.put("aeskey",md5key);
        int updatedCounts = realDb.update("kexinuser", cv,
                "password = ?",
                new String[] { oldPassword });
        DatabaseHelper.closeCursor(realDb, null);
        if (updatedCounts > 0) {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Inserts only when no row already has the record's localPath as its password. When such a row
     * exists it returns true without inserting and leaves record.recordId unchanged. A null record
     * or context returns false.
     */
    public static boolean saveNew(FileRecord record, Context context) {
        if(record==null || context==null){
            return false;
        }
        FileRecord temp = KexinUserTable.getByPassword(record.localPath, context);
        if (temp == null) {
            ContentValues values = new ContentValues();
            values.put("password",record.localPath);
            values.put("isMainPassword", record.size);
            values.put("voicePassword", record.url);
            values.put("question", record.md5);
            values.put("answer", record.fileName);
            values.put("parentId", record.ownerId);
            values.put("aeskey",record.data);
            values.put("data8", record.tag);
            DatabaseHelper.getInstanceForContext(context);
            SQLiteDatabase realDb = DatabaseHelper.instance.getWritableDatabase();
            // SQLiteDatabase.insert returns the new row ID, or -1 on failure, so counts is a row
            // ID rather than a count. It reaches recordId through its decimal text, so 12L becomes
            // 12; a row ID above Integer.MAX_VALUE would make parseInt throw.
            long counts = realDb.insert("kexinuser", null, values);
            DatabaseHelper.closeCursor(realDb, null);
            if(counts>0){
                record.recordId = Integer.parseInt(""+counts);
            }else {
                // insert failed: rebuild the database and try once more
                DatabaseHelper.getInstanceForContext(context)
                        .rebuildDatabase();
                // The retry builds a fresh ContentValues with the same eight columns. A failed
                // retry is the only way to get false once the null checks have passed.
                values = new ContentValues();
                values.put("password",record.localPath);
                values.put("isMainPassword", record.size);
                values.put("voicePassword", record.url);
                values.put("question", record.md5);
                values.put("answer", record.fileName);
                values.put("parentId", record.ownerId);
                values.put("aeskey",record.data);
                values.put("data8", record.tag);
                DatabaseHelper.getInstanceForContext(context);
                // The database is fetched again after rebuildDatabase rather than reusing realDb
                // from the first attempt.
                realDb = DatabaseHelper.instance.getWritableDatabase();
                counts = realDb.insert("kexinuser", null, values);
                DatabaseHelper.closeCursor(realDb,null);
                if(counts>0){
                    record.recordId = Integer.parseInt(""+counts);
                }else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Encrypts the value with the row id before binding it, so data1 is stored encrypted and
     * getDecryptedFields can reverse it with the same id; a missing id updates nothing.
     */
    public static void setData1(int id, Context context,String newData1) {
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        LocalCrypto localCrypto = new LocalCrypto();
        buffer.append("update kexinuser")
                .append(" set ").append("data1").append(" = ?")
                .append(" where ").append("id").append(" = ?");
        newData1 = localCrypto.encryptText(newData1, id);
        realDb.execSQL(buffer.toString(),new Object[] { newData1, id });
        DatabaseHelper.closeCursor(realDb, null);
    }

    /**
     * Same as setData1, but for data2.
     */
    public static void setData2(int id,Context context,String newData2){
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        LocalCrypto localCrypto = new LocalCrypto();
        buffer.append("update kexinuser")
                .append(" set ").append("data2").append(" = ?")
                .append(" where ").append("id").append(" = ?");
        newData2 = localCrypto.encryptText(newData2, id);
        realDb.execSQL(buffer.toString() ,new Object[]{newData2, id});
        DatabaseHelper.closeCursor(realDb, null);
    }

    /**
     * Writes data3 and data4 in a single UPDATE, each encrypted separately with the same row id,
     * so the two change together.
     */
    public static void setData3And4(int id,Context context,String newData3,String newData4){
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        LocalCrypto localCrypto = new LocalCrypto();
        buffer.append("update kexinuser")
                .append(" set ").append("data3").append(" = ? , ")
                .append("data4").append(" = ? ")
                .append(" where ").append("id").append(" = ? ");
        newData3 = localCrypto.encryptText(newData3, id);
        newData4 = localCrypto.encryptText(newData4, id);
        realDb.execSQL(buffer.toString(),new Object[]{newData3, newData4, id});
        DatabaseHelper.closeCursor(realDb,null);
    }

    /**
     * Same encryption and binding as setData1, for data5; clearById nulls it together with data1
     * to data4.
     */
    public static void setData5(int id, Context context,String newData5){
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        StringBuffer buffer = new StringBuffer();
        LocalCrypto localCrypto = new LocalCrypto();
        buffer.append("update kexinuser")
                .append(" set ").append("data5").append(" = ? ")
                .append(" where ").append("id").append(" = ? ");
        newData5 = localCrypto.encryptText(newData5, id);
        realDb.execSQL(buffer.toString(), new Object[]{newData5, id});
        DatabaseHelper.closeCursor(realDb,null);
    }

    /**
     * Overwrites answer, password, question, voicePassword, aeskey and data8 on the row whose id
     * is record.recordId, using the FileRecord mapping. isMainPassword, parentId and data1 to
     * data6 keep their values. recordId picks the row, so it must already be set, for example by a
     * read or by saveNew.
     */
    public static void updateRecord(FileRecord record,Context context){
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        realDb.execSQL(new StringBuffer("update kexinuser")
                .append(" set ")
                .append("answer")
                .append(" = ? , ")
                .append("password")
                .append(" = ? , ")
                .append("question")
                .append(" = ? , ")
                .append("voicePassword")
                .append(" = ? , ")
                .append("aeskey")
                .append(" = ?, ")
                .append("data8")
                .append(" = ? ")
                .append(" where ")
                .append("id")
                .append(" = ? ")
                .toString()
                ,
                new Object[]{
                record.fileName,
                record.localPath,
                record.md5,
                record.url,
                record.data,
                record.tag,
                record.recordId
        }
        );
        DatabaseHelper.closeCursor(realDb, null);
    }

    /**
     * Sets aeskey and password on every row whose data8 is "main"; when there is no main row,
     * nothing changes.
     */
    public static void updateMainKey(Context context, String psw, byte[] md5key) {
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        realDb.execSQL(
                new StringBuffer("update kexinuser")
                .append(" set ")
                .append("aeskey")
                .append(" = ? ,")
                .append("password")
                .append(" = ? ")
                .append(" where ")
                .append("data8")
                .append(" = ? ")
                .toString()
                ,new Object[]{
                md5key,
                psw,
                "main"
        });
        DatabaseHelper.closeCursor(realDb,null);
    }

    /**
     * Stores the hint in data6 exactly as given, without the LocalCrypto step used for data1 to
     * data5.
     */
    public static void setHintById(int id,Context context,String newHint){
        DatabaseHelper.DatabaseManager db =  DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        realDb.execSQL(
                new StringBuffer("update kexinuser")
                        .append(" set ")
                        .append("data6")
                        .append(" = ? ")
                        .append(" where ")
                        .append("id")
                        .append(" = ? ")
                        .toString()
                ,new Object[]{
                newHint,
                id
        });
        DatabaseHelper.closeCursor(realDb, null);
    }

    /**
     * Removes the whole row for this id, including its password, key and data fields; an id with
     * no row is a no-op.
     */
    public static void deleteById(int id,Context context){
        DatabaseHelper.DatabaseManager db =  DatabaseHelper
                .getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        realDb.execSQL("delete from kexinuser where id = ?", new Integer[] {
                id
        });
        DatabaseHelper.closeCursor(realDb,null);
    }

    /**
     * Writes data6 on every row tagged "main" in data8; the hint is stored unencrypted, and
     * getMainHint reads it back.
     */
    public static void setMainHint(Context context, String hint) {
        DatabaseHelper.DatabaseManager db =  DatabaseHelper
                .getInstanceForContext(context);
        SQLiteDatabase realDb = db.getWritableDatabase();
        realDb.execSQL(
                new StringBuffer("update kexinuser")
                        .append(" set ")
                        .append("data6")
                        .append(" = ? ")
                        .append(" where ")
                        .append("data8")
                        .append(" = ? ")
                        .toString()
                , new Object[]{
                hint,
                "main"
        });
        DatabaseHelper.closeCursor(realDb,null);
    }

    /** See setMainHint. */
    public static void saveMainHint(Context context, String hint) {
        setMainHint(context, hint);
    }
}
