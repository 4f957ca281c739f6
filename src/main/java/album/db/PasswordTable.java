/*
 * Stores password entries in the password table of a backup database, encrypting the remark and
 * both timestamps with FileCrypto under a numeric key id kept in the same row. insertPassword
 * takes the next id from getNextPasswordId, formats the item's create and modify times with
 * formatDateTime, encrypts them and inserts the row inside a transaction. queryPasswordItems
 * reverses this: it decrypts with the row's key id, parses the times back with parseDateTime and
 * maps the stored icon id to a name through the registry from PasswordIconFactory. Timestamps
 * survive the round trip only to whole seconds.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.telvivex.db.DatabaseHelper;
import app.chat.model.SizeInfo;
import app.cloud.quota.PasswordIconFactory;
import app.crypto.file.FileCrypto;
import j.a.a.g.model.IdNameRegistry;
import app.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordTable {
    /**
     * Tries the pattern with seconds first and, on ParseException, the pattern without seconds. It
     * returns epoch milliseconds in the default time zone, or -1 when neither pattern matches. A
     * string with only hours and minutes fails the first pattern and is read by the second with
     * seconds set to zero. A null argument makes parse throw NullPointerException, which neither
     * catch handles.
     */
    public static long parseDateTime(String datetime) {
        // New formatter instances are created on each call because SimpleDateFormat is not
        // thread-safe, so this method can run on several threads at once.
        SimpleDateFormat dft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat dft1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        Date date = null;
        try {
            date = dft.parse(datetime);
        } catch (ParseException e) {
            try {
                date = dft1.parse(datetime);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        if (date != null) {
            return date.getTime();
        } else {
            return -1;
        }
    }

    /**
     * Produces the same seconds pattern that parseDateTime tries first, in the same default time
     * zone, so the text parses back. Milliseconds are dropped, so 1500 comes back from
     * parseDateTime as 1000.
     */
    public static String formatDateTime(long milliseconds) {
        try {
            Date currentTime = new Date(milliseconds);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            String formatted = formatter.format(currentTime);
            return formatted;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads every row. The name and both timestamps are decrypted with that row's own key id
     * (state), so rows written under different keys can be mixed in one table.
     */
    public static ArrayList<PasswordItem> queryPasswordItems(Context context, String externalDBname) {
        ArrayList<PasswordItem> list = new ArrayList<PasswordItem>();
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(externalDBname);
        SQLiteDatabase wdb = db;
        StringBuffer selection = new StringBuffer();
        selection.append("select * from password");
        Cursor cursor = wdb.rawQuery(selection.toString(), null);
        try {

        PasswordItem item;
        while (cursor.moveToNext()) {
            item = new PasswordItem();
            item.itemId = cursor.getInt(cursor.getColumnIndex("password_field1"));
            // field2 holds what insertPassword writes from sizeInfo.width.
            item.category = cursor.getInt(cursor.getColumnIndex("password_field2"));

            FileCrypto crypto = new FileCrypto();
            item.mainFlag = cursor.getInt(cursor.getColumnIndex("password_field11"));
            // state (the key id) must be read before the three decrypt calls below, which use it.
            item.state = cursor.getInt(cursor.getColumnIndex("password_field4"));
            String remark = cursor.getString(cursor.getColumnIndex("password_field3"));
            item.title = crypto.decryptTextWithId(remark, item.state);
            String createTimeS = cursor.getString(cursor.getColumnIndex("password_field16"));
            String modifyTimeS = cursor.getString(cursor.getColumnIndex("password_field17"));
            createTimeS = crypto.decryptTextWithId(createTimeS, item.state);
            modifyTimeS = crypto.decryptTextWithId(modifyTimeS, item.state);
            long createTime = parseDateTime(createTimeS);
            long modifyTime = parseDateTime(modifyTimeS);

            // A timestamp that cannot be parsed is replaced by the current time instead of being
            // left at -1.
            if (createTime == -1) {
                createTime = System.currentTimeMillis();
            }
            if (modifyTime == -1) {
                modifyTime = System.currentTimeMillis();
            }
            item.createTime = createTime;
            item.modifyTime = modifyTime;

            // field8 holds the icon id that insertPassword got from getIdByName, and getNameById
            // turns it back into the icon name.
            int photoId = cursor.getInt(cursor.getColumnIndex("password_field8"));
            item.iconName = PasswordIconFactory.buildPasswordIcons(context).getNameById(photoId);
            list.add(item);
        }
        } finally {
            DatabaseManager.closeCursor(wdb, cursor);
        }
        return list;
    }

    /**
     * Returns max(password_field1) + 1, or -1 when the query throws. It returns 1 only when
     * rawQuery returns a null cursor. insertPassword uses the result as the new row's id.
     */
    public static final int getNextPasswordId(Context context, String externalDBname) {
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(externalDBname);
        SQLiteDatabase wdb = db;
        int deviceId = -1;
        Cursor cursor = null;
        try {
            cursor = wdb.rawQuery("select max(password_field1) from password", null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    deviceId = cursor.getInt(0);
                    deviceId = deviceId + 1;
                }
                return deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("ExternalPMPasswordTableOperation",
                    " queryPMPasswordPhotoItemMaxPhotoId == " + e.getMessage());
            return deviceId;
        } finally {
            DatabaseHelper.closeCursor(wdb, cursor);
        }
        return 1;
    }

    /**
     * Takes the next id before opening the transaction and returns it; returns -1 when there is no
     * database or the encryption or the insert throws. The remark is written to password_field3,
     * which queryPasswordItems reads back as name.
     */
    public static int insertPassword(Context context, PasswordItem passwordItem,
            String currentDbName, int isMainPassword, String voidPasscode, String randomPassword,
            SizeInfo sizeInfo) {
        int maxId = getNextPasswordId(context, currentDbName);
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(currentDbName);
        if (db == null) {
            return -1;
        }
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("password_field1", maxId);
            // sizeInfo.width is stored in field2, which queryPasswordItems returns as category.
            cv.put("password_field2", sizeInfo.width);
            FileCrypto crypto = new FileCrypto();
            IdNameRegistry passwordIcons = PasswordIconFactory.buildPasswordIcons(context);
            String encryptTextWithId = crypto.encryptTextWithId(passwordItem.remark, sizeInfo.height);
            Integer iconName = passwordIcons.getIdByName(passwordItem.iconName);
            cv.put("password_field3", encryptTextWithId);
            // The key id is stored with the row so that queryPasswordItems can decrypt field3,
            // field16 and field17 with the same key.
            cv.put("password_field4", sizeInfo.height);
            cv.put("password_field8", iconName);
            cv.put("password_field11", isMainPassword);
            // randomPassword and voidPasscode are written as passed in; only field3, field16 and
            // field17 go through encryption.
            cv.put("password_field13", randomPassword);
            cv.put("password_field15", voidPasscode);
            FileCrypto cryToo = new FileCrypto();
            // Times are formatted before encryption, so the plaintext inside matches the pattern
            // parseDateTime reads first.
            String createDateS = formatDateTime(passwordItem.createTime);
            String modifyDateS = formatDateTime(passwordItem.modifyTime);
            String createTimeS = cryToo.encryptTextWithId(createDateS, sizeInfo.height);
            String modifyTimeS = cryToo.encryptTextWithId(modifyDateS, sizeInfo.height);
            cv.put("password_field16", createTimeS);
            cv.put("password_field17", modifyTimeS);
            db.insert("password", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The finally block still ends the transaction, and because setTransactionSuccessful
            // was not reached, the insert is rolled back.
            return -1;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        // The returned id equals password_field1 of the new row.
        return maxId;
    }
}
