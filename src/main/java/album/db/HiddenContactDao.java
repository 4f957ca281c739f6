/*
 * Moves hidden phone contacts from a backup database into the user database's hiddencontactsdetail
 * table. loadHiddenContacts reads the contacts table through getBackupDb and turns label names
 * into numeric category and type codes. saveHiddenContact first asks isContactHidden whether a row
 * with the same rowId, category and typeCode exists, and skips duplicates. Otherwise it inserts
 * the encrypted number and, for category 0, a pair of MD5 digests. Both handles stay cached in
 * DatabaseManager, and only cursors are closed.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cloud.quota.ContactLabelFactory;
import app.contacts.PhoneNumber2;
import app.crypto2.LocalCrypto;
import app.crypto2.Md5Hasher;
import app.crypto.file.SecureMediaStore;
import j.a.a.g.model.IdNameRegistry;
import app.util.ContactLabels;
import app.util.PhoneNumberHelper;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;

public class HiddenContactDao {
    /**
     * 查询隐藏联系人
     */
    public static boolean isContactHidden(Context context, String fullPath, PhoneNumber2 number) {
        SQLiteDatabase userDb = DatabaseManager.getInstance().getUserDb(fullPath);
        Cursor cursor = userDb.query("hiddencontactsdetail",
                null,
                "hcId = ? and type = ? and subType = ?",
                new String[]{number.rowId + "", number.category + "", number.typeCode + ""},
                null, null, null);
        if (cursor != null && cursor.getCount() >= 1) {
            DatabaseManager.closeCursor(userDb, cursor);
            return true;
        }
        DatabaseManager.closeCursor(userDb, cursor);
        return false;
    }

    /**
     * Skips rows whose Contact_field2 label is not a name in the first phone label registry, or
     * whose category has no entry in the label map. A row with an unknown Contact_field3 label is
     * still kept, with typeCode as new PhoneNumber2 set it.
     */
    public static List<PhoneNumber2> loadHiddenContacts(Context context, String fullPath) {
        List<PhoneNumber2> contacts = new ArrayList<PhoneNumber2>();
        SQLiteDatabase backupDb = DatabaseManager.getInstance().getBackupDb(fullPath);
        Cursor cursor = backupDb.rawQuery("select * from contacts", null);
        // The cursor starts before the first row, so moveToNext visits each row once and an empty
        // table gives an empty list.
        while (cursor.moveToNext()) {
            PhoneNumber2 hide = new PhoneNumber2();
            Map<Integer, IdNameRegistry> labelMap = ContactLabelFactory.buildContactLabels(context);
            IdNameRegistry contactTypes = ContactLabels.getPhoneLabels(context).get(0);
            if(!contactTypes.getNames().contains(cursor.getString(cursor.getColumnIndex("Contact_field2")))){
                continue;
            }

            hide.rowId = cursor.getInt(cursor.getColumnIndex("Contact_field1"));
            hide.category = contactTypes.getIdByName(cursor.getString(cursor.getColumnIndex("Contact_field2")));

            IdNameRegistry subTypes = labelMap.get(hide.category);
            if (subTypes == null) {
                continue;
            }
            if (subTypes.getNames().contains(cursor.getString(cursor.getColumnIndex("Contact_field3")))) {
                hide.typeCode = subTypes.getIdByName(cursor.getString(cursor.getColumnIndex("Contact_field3")));
            }
            hide.number = cursor.getString(cursor.getColumnIndex("Contact_field4"));
            contacts.add(hide);
        }
        DatabaseManager.closeCursor(backupDb, cursor);
        return contacts;
    }

    /**
     * 保存隐藏联系人
     */
    public static boolean saveHiddenContact(Context context, PhoneNumber2 hidden, String fullPath, Map<Long, Integer> idAuthorityIdMap) {
        if (hidden == null || context == null) {
            return false;
        }

        if (isContactHidden(context, fullPath, hidden)) {
            return false;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(fullPath);
        if (db == null) {
            return false;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("hcId", hidden.rowId);
            values.put("type", hidden.category);
            values.put("subType", hidden.typeCode);

            //hidden contacts加密
            SecureMediaStore secureMediaStore = new SecureMediaStore();
            // The key is idAuthorityIdMap's value for the contact's rowId, boxed as a Long to
            // match the map's key type.
            String encryptNumber = secureMediaStore.encryptTextByIndex(hidden.number, idAuthorityIdMap.get(Long.valueOf(hidden.rowId)));
            values.put("value", encryptNumber);

            LocalCrypto localCrypto = new LocalCrypto();
            Md5Hasher hasher = new Md5Hasher();
            // The number used for hashing is recovered by decrypting the stored ciphertext with
            // the same key, not taken from hidden.number.
            String number = localCrypto.decryptText(encryptNumber, idAuthorityIdMap.get(Long.valueOf(hidden.rowId)));
            // Only category 0 rows get md5Value; other rows leave that column unset.
            if (hidden.category == 0) {
                String normalized = PhoneNumberHelper.extractDigits(number);
                if (!TextUtil.isEmpty(normalized)) {
                    String md5Val = hasher.md5ToString(normalized.getBytes());
                    String number2 = PhoneNumberHelper.stripCountryCode(normalized, Jucore.getInstance().getPhoneNumberParser().GetCountryCode(normalized));
                    String number2Val = hasher.md5ToString(number2.getBytes());

                    // md5Value is two digests joined by one space: first of the digit string, then
                    // of the same digits after stripCountryCode removes the code the phone number
                    // parser reports.
                    StringBuilder md5FullStr = new StringBuilder();
                    md5FullStr.append(md5Val);
                    md5FullStr.append(" ");
                    md5FullStr.append(number2Val);
                    values.put("md5Value", md5FullStr.toString());
                }
            }
            db.insert("hiddencontactsdetail", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
        return true;
    }

}
