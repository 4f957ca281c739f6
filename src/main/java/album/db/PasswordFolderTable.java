/*
 * Saves password folders into the backup database's PasswordFolder table and reads them back.
 * saveFolders renumbers each folder and encrypts the names of folders with category above 7 with
 * the owner's user id. It also records the new number and user id per item id in the shared static
 * map sizeInfos. getFolders decrypts those names with the id stored alongside them.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.chat.model.SizeInfo;
import app.crypto.file.FileCrypto;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordFolderTable {
    /**
     * Maps an item id to its stored folder id (width) and user id (height). The map is static and
     * not cleared here, so entries from earlier saveFolders calls stay, and a repeated item id
     * overwrites the older entry.
     */
    public static HashMap<Integer, SizeInfo> sizeInfos = new HashMap<Integer, SizeInfo>();
    /** The same map as sizeInfos. */
    public static HashMap<Integer, SizeInfo> typeInfoMap = sizeInfos;

    /**
     * Rows are ordered by passworGroup_field4, which holds the authority id. Names of folders
     * stored with ids from 101 on are decrypted with that id.
     */
    public static ArrayList<PasswordItem> getFolders(Context context, String keyString) {
        ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
        StringBuffer selestBuf = new StringBuffer("select * from PasswordFolder");
        selestBuf.append(" order by ");
        selestBuf.append("passworGroup_field4");
        selestBuf.append(" asc");

        Cursor cursor = db.rawQuery(selestBuf.toString(), null);

        while (cursor.moveToNext()) {
            PasswordItem item = new PasswordItem();
            item.category = (cursor.getInt(cursor.getColumnIndex("passworGroup_field1")));
            item.title = (cursor.getString(cursor.getColumnIndex("passworGroup_field2")));
            item.parentIndex = (cursor.getInt(cursor.getColumnIndex("passworGroup_field3")));
            item.state = (cursor.getInt(cursor.getColumnIndex("passworGroup_field4")));
            // When saveFolders wrote the row, only categories above 7 got ids above 100 (8 becomes
            // 101), so exactly those titles were encrypted and need decrypting.
            if (item.category > 100) {
                FileCrypto s = new FileCrypto();
                item.title = s.decryptTextWithId(item.title,item.state);
            }
            items.add(item);
        }
        DatabaseManager.closeCursor(db, cursor);
        return items;
    }

    /**
     * Writes all items in one transaction and skips category 1.
     */
    public static boolean saveFolders(Context context, ArrayList<PasswordItem> items, String keyString) {
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
        if (db == null) {
            return false;
        }
        db.beginTransaction();
        for (PasswordItem item : items) {
            if(item.category == 1){ continue;}
            // folders above 7 are moved to ids from 101 on and their names are encrypted
            if (item.category > 7) {
                ContentValues values = new ContentValues();
                SizeInfo sizeInfo = new SizeInfo();
                sizeInfo.width = (item.category - 7 + 100);
                sizeInfo.height = item.userId;
                PasswordFolderTable.sizeInfos.put(item.itemId, sizeInfo);
                values.put("passworGroup_field1", sizeInfo.width);
                FileCrypto s = new FileCrypto();
                // item.title is replaced with the encrypted text, so the caller's item changes too.
                item.title = s.encryptTextWithId(item.title,item.userId);
                values.put("passworGroup_field2", item.title);
                // Both branches put category - 2 in passworGroup_field3 and the user id in
                // passworGroup_field4, the id getFolders sorts on and decrypts with.
                values.put("passworGroup_field3", item.category - 2);
                values.put("passworGroup_field4", item.userId);
                db.insert("PasswordFolder", null, values);
            } else {
                ContentValues values = new ContentValues();
                SizeInfo sizeInfo = new SizeInfo();
                sizeInfo.width=(item.category - 1);
                sizeInfo.height=(item.userId);
                sizeInfos.put(item.itemId, sizeInfo);
                values.put("passworGroup_field1", item.category - 1);
                values.put("passworGroup_field2", item.title);
                values.put("passworGroup_field3", item.category - 2);
                values.put("passworGroup_field4", item.userId);
                db.insert("PasswordFolder", null, values);
            }
        }
        try {
            // setTransactionSuccessful runs only after all inserts, so endTransaction commits the
            // whole batch at once.
            db.setTransactionSuccessful();
        } catch (Exception e) {

        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        return false;
    }

    /** See saveFolders. */
    public static boolean insertFolders(Context context, ArrayList<PasswordItem> items, String keyString) {
        return saveFolders(context, items, keyString);
    }

    /** See getFolders. */
    public static ArrayList<PasswordItem> queryFolders(Context context, String keyString) {
        return getFolders(context, keyString);
    }
}
