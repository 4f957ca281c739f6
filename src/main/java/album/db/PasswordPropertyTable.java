/*
 * Reads and appends rows of the passwordProperty table in a backup database opened through
 * DatabaseManager by name. queryPasswordItems selects rows by the index in field1 and maps them
 * onto PasswordItem. insertPasswordProperty builds one row from a PasswordItem inside a
 * transaction. Before it inserts, it calls getNextOrderIndex, which reads the current maximum of
 * field3 and adds one, and that number is what the insert returns. Title and account pass through
 * SecureMediaStore.decryptText on the way in, so fields 5 and 6 hold its output, and
 * queryPasswordItems reads them back as stored.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import password.category.PasswordCategoryUtil;
import app.crypto.file.SecureMediaStore;

import java.util.ArrayList;

import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordPropertyTable {
    /**
     * Returns rows whose passwordProperty_field1 equals pwdIndex, or an empty list if none match.
     * emphasisIndex is set only when sourceType is 1 and the stored order is 1.
     */
    public static ArrayList<PasswordItem> queryPasswordItems(Context context,
            String currentDbName, int pwdIndex, int sourceType, int order) {
        ArrayList<PasswordItem> list = new ArrayList<PasswordItem>();
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(currentDbName);
        SQLiteDatabase wdb = db;

        StringBuffer selection = new StringBuffer();
        selection.append("select * from passwordProperty where ");
        selection.append("passwordProperty_field1 = ? ");
        Cursor cursor = wdb.rawQuery(selection.toString(), new String[] {
            "" + pwdIndex
        });

        PasswordItem item;
        while (cursor.moveToNext()) {
            item = new PasswordItem();
            item.title = cursor.getString(cursor.getColumnIndex("passwordProperty_field5"));
            item.account = cursor.getString(cursor.getColumnIndex("passwordProperty_field6"));
            // field4 is where insertPasswordProperty writes the value from
            // PasswordCategoryUtil.getCategory, so version holds that category number.
            item.version = cursor.getInt(cursor.getColumnIndex("passwordProperty_field4"));
            // category comes from the caller's order argument plus one and is the same for every
            // row, not read from the table; for order 2 every item gets category 3.
            item.category = order + 1;
            // field3 feeds both lockLevel and defaultIndex, so the two always start out equal.
            item.lockLevel = cursor.getInt(cursor.getColumnIndex("passwordProperty_field3"));
            item.defaultIndex = cursor.getInt(cursor.getColumnIndex("passwordProperty_field3"));
            if (sourceType == 1 && item.lockLevel == 1) {
                item.emphasisIndex = 1;
            }
            list.add(item);
        }

        DatabaseManager.closeCursor(wdb, cursor);
        return list;
    }

    /**
     * Returns one more than the largest field3 value, or -1 if the query throws. It returns 1 only
     * if rawQuery hands back a null cursor. The aggregate query yields a single row, so the
     * moveToNext branch is the usual path; with a maximum of 4 the result is 5.
     */
    public static final int getNextOrderIndex(Context context, String externalDBname) {
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(externalDBname);
        SQLiteDatabase wdb = db;
        int deviceId = -1;
        Cursor cursor = null;
        try {
            cursor = wdb.rawQuery(
                        "select max(passwordProperty_field3) from passwordProperty", null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    deviceId = cursor.getInt(0);
                    deviceId = deviceId + 1;
                }
                return deviceId;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return deviceId;
        } finally {
            DatabaseManager.closeCursor(wdb, cursor);
        }
        return 1;
    }

    /**
     * Returns the next order index computed before the insert, not the order stored in this row.
     * Returns -1 when the database is missing or the decrypt or the insert throws.
     */
    public static int insertPasswordProperty(Context context, String currentDbName, int maxId,
            PasswordItem passwordItem, boolean isdBType, String randomSixDigitsPassword) {
        // The next index is read before the transaction begins, so it reflects the table without
        // this row.
        int nextOrderIndex = getNextOrderIndex(context, currentDbName);
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(currentDbName);
        if (db == null) {
            return -1;
        }
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("passwordProperty_field1", maxId);
            cv.put("passwordProperty_field2", 1);
            // keepOrder 1 stores lockLevel unchanged, and any other value stores lockLevel + 1;
            // lockLevel 2 becomes 3 unless keepOrder is 1.
            if (passwordItem.keepOrder == 1) {
                cv.put("passwordProperty_field3", passwordItem.lockLevel);
            } else {
                cv.put("passwordProperty_field3", passwordItem.lockLevel + 1);
            }
            int category = PasswordCategoryUtil.getCategory(passwordItem);
            cv.put("passwordProperty_field4", category);
            SecureMediaStore crypto = new SecureMediaStore();

            // If either decryptText call throws, the catch returns -1 and the row is never
            // inserted.
            String decryptTextWithId = crypto.decryptText(passwordItem.title, randomSixDigitsPassword);
            String decryptTextWithId1 = crypto.decryptText(passwordItem.account, randomSixDigitsPassword);
            cv.put("passwordProperty_field5", decryptTextWithId);
            cv.put("passwordProperty_field6", decryptTextWithId1);
            cv.put("passwordProperty_field7", 0);
            // field8 is 1 only for index 1 in a database flagged by isdBType; every other row gets
            // 0.
            if (maxId == 1 && isdBType) {
                cv.put("passwordProperty_field8", 1);
            } else {
                cv.put("passwordProperty_field8", 0);
            }
            // field9 marks category 3 rows with 1 and stores 0 for all other categories.
            cv.put("passwordProperty_field9", category == 3 ? 1
                    : 0);
            db.insert("passwordProperty", null, cv);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning here still runs the finally block, and because setTransactionSuccessful
            // was never reached, endTransaction rolls the transaction back.
            return -1;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        return nextOrderIndex;
    }
}
