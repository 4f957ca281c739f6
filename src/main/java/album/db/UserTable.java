/*
 * Manages user rows in two stores: the kexinuser table of a user database and the pwdTable of a
 * backup database, both opened through DatabaseManager by name. queryUserByPassword and insertUser
 * share one mapping between kexinuser columns and FileRecord fields. insertUser first checks for
 * an existing password, then attaches a versioned AES key taken from a matching FileInfo. The main
 * password row (isMainPassword = 1) carries a token in data6, and checkMainPasswordProtection
 * fills it from UserSession when it is empty by encrypting the session token with the key for that
 * row's id. queryUserList and insertExternalUser move the same five FileRecord fields in and out
 * of pwdTable.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import j.a.a.g.crypto.AesStringCodec;
import app.chat.model.FileInfo;
import app.crypto2.KeyManager;
import app.crypto.file.VersionedCipher;
import user.profile.FileRecord;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class UserTable {
    /**
     * Writes the token only when the stored one is empty and the session holds one. In every other
     * case it just logs whether the session token is empty and leaves data6 unchanged.
     */
    public static void checkMainPasswordProtection(Context c, String currentDbName) {
        // check if needs to protect MainPassword
        String passwordToken = getMainPasswordToken(c, currentDbName);
        String passwordTokenT = UserSession.getInstance().mainPasswordToken;
        int userId = -1;
        if (TextUtil.isEmpty(passwordToken) && !TextUtil.isEmpty(passwordTokenT)) {

            // If no main row exists, getMainUserId returns 0 and the update targets id 0.
            userId = getMainUserId(c, currentDbName);
            refreshMainPasswordToken(c, userId, currentDbName);
        } else {
            Logger.logInfo("chekToProtectMainPassword", "passwordToken null = "
                    + TextUtil.isEmpty(passwordTokenT));
        }
    }

    /**
     * Returns the id of the first row with isMainPassword 1, or 0 when there is none or the query
     * throws.
     */
    public static int getMainUserId(Context c, String currentDbName) {

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentDbName);
        SQLiteDatabase wdb = db;
        String passwordToken = null;
        int userId = 0;

        StringBuffer sb = new StringBuffer();
        sb.append("select * from kexinuser where ");
        sb.append("isMainPassword = ? ");

        Cursor cursor = null;
        try {
            cursor = wdb.rawQuery(sb.toString(), new String[] {
                "1"
            });
            if (cursor.moveToFirst()) {
                passwordToken = cursor.getString(cursor.getColumnIndex("data6"));

                userId = cursor.getInt(cursor.getColumnIndex("id"));
            }
        } catch (Exception e) {
        }
        DatabaseManager.closeCursor(wdb, cursor);
        return userId;
    }

    /**
     * Matches on the password column, maps only the first hit and returns null when nothing
     * matches. FileRecord fields are reused for user data: localPath is the password, size the
     * isMainPassword flag, url the voice password, md5 the question, fileName the answer, ownerId
     * the parentId and data the aeskey blob.
     */
    public static FileRecord queryUserByPassword(String password, Context c, String currentDbName) {
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentDbName);
        SQLiteDatabase wdb = db;
        StringBuffer sb = new StringBuffer();
        sb.append("select * from kexinuser where ");
        sb.append("password = ? ");

        Cursor cursor = wdb.rawQuery(sb.toString(), new String[] {
            password
        });
        FileRecord userItem = null;
        if (cursor.moveToFirst()) {
            userItem = new FileRecord();
            userItem.recordId = cursor.getInt(cursor.getColumnIndex("id"));
            userItem.localPath = cursor.getString(cursor.getColumnIndex("password"));
            userItem.size = cursor.getInt(cursor.getColumnIndex("isMainPassword"));
            userItem.url = cursor.getString(cursor.getColumnIndex("voicePassword"));
            userItem.md5 = cursor.getString(cursor.getColumnIndex("question"));
            userItem.fileName = cursor.getString(cursor.getColumnIndex("answer"));
            userItem.ownerId = cursor.getInt(cursor.getColumnIndex("parentId"));
            userItem.data = cursor.getBlob(cursor.getColumnIndex("aeskey"));

        }
        DatabaseManager.closeCursor(wdb, cursor);
        return userItem;
    }

    /**
     * Returns null when the backup database cannot be opened and an empty list when pwdTable has
     * no rows, so callers must handle both cases.
     */
    public static ArrayList<FileRecord> queryUserList(Context c, String externalDBname) {
        ArrayList<FileRecord> userlist = new ArrayList<FileRecord>();
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(externalDBname);

        if (db == null) {
            Logger.logInfo("ExrernalDb", "getUserList external db is null");
            return null;
        }

        SQLiteDatabase wdb = db;

        StringBuffer sb = new StringBuffer();
        sb.append("select * from pwdTable");
        Cursor cursor = wdb.rawQuery(sb.toString(), null);
        FileRecord userItem;
        while (cursor.moveToNext()) {
            userItem = new FileRecord();
            // The column pairing here (PWD_field1 to recordId, 2 to localPath, 3 to size, 12 to
            // md5, 11 to fileName) matches what insertExternalUser writes.
            userItem.recordId = cursor.getInt(cursor.getColumnIndex("PWD_field1"));
            userItem.localPath = cursor.getString(cursor.getColumnIndex("PWD_field2"));
            userItem.size = cursor.getInt(cursor.getColumnIndex("PWD_field3"));
            userItem.md5 = cursor.getString(cursor.getColumnIndex("PWD_field12"));
            userItem.fileName = cursor.getString(cursor.getColumnIndex("PWD_field11"));

            userlist.add(userItem);
        }
        DatabaseManager.closeCursor(wdb, cursor);
        return userlist;
    }

    /**
     * Returns data6 of the first main-password row, or null when there is none or the query
     * throws.
     */
    public static String getMainPasswordToken(Context c, String currentDbName) {
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentDbName);
        SQLiteDatabase wdb = db;
        String passwordToken = null;
        int userId = 0;
        StringBuffer sb = new StringBuffer();
        sb.append("select * from kexinuser where ");
        sb.append("isMainPassword = ? ");

        Cursor cursor = null;
        try {
            cursor = wdb.rawQuery(sb.toString(), new String[] {
                "1"
            });
            if (cursor.moveToFirst()) {
                passwordToken = cursor.getString(cursor.getColumnIndex("data6"));

                userId = cursor.getInt(cursor.getColumnIndex("id"));
            }
        } catch (Exception e) {
        }
        DatabaseManager.closeCursor(wdb, cursor);
        return passwordToken;
    }

    /**
     * The token is encrypted with the key that KeyManager returns for userId and stored as Base64
     * text through updateMainPasswordToken.
     */
    public static void refreshMainPasswordToken(Context c, int userId, String currentDbName) {
        KeyManager keyManager = new KeyManager();
        AesStringCodec aes = new AesStringCodec();

        byte[] keyBytes = keyManager.getKeyByAuthority(userId);
        String valueT = UserSession.getInstance().mainPasswordToken;

        valueT = aes.encryptToBase64(valueT, keyBytes);
        updateMainPasswordToken(userId, c, valueT, currentDbName);
    }

    /**
     * Inserts the user unless one with the same password already exists.
     */
    public static boolean insertUser(FileRecord userItem, Context c, String currentDbName,
            List<FileInfo> listT) {
        // Returns false only for a null record or context; both a skipped duplicate and a
        // completed insert return true.
        if (userItem == null || c == null) {
            return false;
        }

        // The duplicate check uses the password, so a second record with a different id but the
        // same password is not inserted.
        FileRecord record = queryUserByPassword(userItem.localPath, c, currentDbName);

        if (record == null) {
            ContentValues cv = new ContentValues();
            cv.put("password", userItem.localPath);
            cv.put("id", userItem.recordId);
            cv.put("isMainPassword", userItem.size);
            cv.put("voicePassword", userItem.url);
            cv.put("question", userItem.md5);
            cv.put("answer", userItem.fileName);
            cv.put("parentId", userItem.ownerId);
            cv.put("data8", userItem.tag);
            // A main password always gets the label "main", overriding userItem.tag.
            if (userItem.size == 1) {
                cv.put("data8", "main");
            }
            VersionedCipher aes = new VersionedCipher();
            byte[] aesT = null;
            FileInfo infoT = null;
            // listT must not be null, since its size is read unconditionally.
            for (int i = 0; i < listT.size(); i++) {

                infoT = listT.get(i);
                // Integer.valueOf is unboxed, so this compares numbers. A non-numeric path
                // throws NumberFormatException out of this method. If several entries match, the
                // last one's key is stored; if none match, aeskey is left unset.
                if (userItem.recordId == Integer.valueOf(infoT.path)) {
                    aesT = infoT.data;
                    // The key bytes from the matching FileInfo pass through addVersionHeader
                    // before they are stored in aeskey.
                    aesT = aes.addVersionHeader(aesT);

                    cv.put("aeskey", aesT);
                }
            }

            SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentDbName);
            db.insert("kexinuser", null, cv);
            DatabaseManager.closeCursor(db, null);
        }
        return true;
    }

    /**
     * Returns false for null input or a missing backup database, and true once insert has been
     * called.
     */
    public static boolean insertExternalUser(FileRecord userItem, Context c, String externalDBname) {
        if (userItem == null || c == null) {
            return false;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(externalDBname);
        if (db == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("PWD_field2", userItem.localPath);
        cv.put("PWD_field3", userItem.size);
        cv.put("PWD_field1", userItem.recordId);
        cv.put("PWD_field12", userItem.md5);
        cv.put("PWD_field11", userItem.fileName);
        db.insert("pwdTable", null, cv);
        DatabaseManager.closeCursor(db, null);
        return true;
    }

    /**
     * The token and userId are bound as arguments to execSQL; if no row has that id, nothing
     * changes.
     */
    public static void updateMainPasswordToken(int userId, Context c, String valueT,
            String currentDbName) {
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentDbName);

        StringBuffer sb = new StringBuffer();
        sb.append("update kexinuser");
        sb.append(" set ");
        sb.append("data6 = ? ");
        sb.append(" where id = ? ");

        db.execSQL(sb.toString(), new Object[] {
                valueT, userId
        });
        DatabaseManager.closeCursor(db, null);
    }
}
