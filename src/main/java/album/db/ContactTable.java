/*
 * Moves contacts between the backup database and the user database. The backup-side methods read
 * and write simplecontacts and contacts through DatabaseManager.getBackupDb. The hidden-contact
 * methods work on hiddencontacts and its hiddencontactsdetail rows through getUserDb.
 * insertHiddenContact calls existsHiddenContact and then deleteHiddenContact, so a contact whose
 * id is already present replaces the old row and its detail rows instead of adding a second one.
 * Names are encrypted with the contact's account id on the way into either database.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cloud.quota.ContactLabelFactory;
import app.contacts.Contact;
import app.contacts.ContactList;
import app.contacts.PhoneNumber2;
import app.crypto.file.SecureMediaStore;
import app.crypto.file.FileCrypto;
import j.a.a.g.model.IdNameRegistry;
import app.util.ContactLabels;
import app.util.TextUtil;

import java.util.Map;

public class ContactTable {

    /**
     * True when at least one hiddencontacts row in the user database has this id; a null cursor
     * counts as no match. The cursor is closed on both paths.
     */
    public static boolean existsHiddenContact(Context context, String keyString, long id) {
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(keyString);
        String[] args = new String[1];
        args[0] = "" + id;

        StringBuffer buffer = new StringBuffer("id");
        buffer.append("  = ? ");
        Cursor cursor = db.query("hiddencontacts", null, buffer.toString(), args, null, null, null);

        if (cursor != null && cursor.getCount() >= 1) {
            DatabaseManager.closeCursor(db, cursor);
            return true;
        }
        DatabaseManager.closeCursor(db, cursor);
        return false;
    }

    public static boolean deleteHiddenContact(long id, Context context, String keyString) {

        // A null context returns false before anything is deleted. The detail rows are removed by
        // their hcId after the contact row. The result is true whenever the context is non-null,
        // whether or not any row matched.
        if (context == null) {
            return false;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(keyString);

        StringBuffer buffer = new StringBuffer("id");
        buffer.append("  = ?");

        db.delete("hiddencontacts", buffer.toString(), new String[]{String.valueOf(id)});

        StringBuffer buffer2 = new StringBuffer("hcId");
        buffer2.append("  = ?");
        db.delete("hiddencontactsdetail", buffer2.toString(), new String[]{String.valueOf(id)});
        DatabaseManager.closeCursor(db, null);
        return true;
    }

    /**
     * Reads every simplecontacts row of the backup database. Field2 holds the encrypted display
     * name written by insertSimpleContact and is loaded unchanged as firstName, so
     * insertHiddenContact later receives it in stored form. An empty table gives an empty list.
     */
    public static ContactList loadContacts(Context context, String keyString) {
        ContactList contacts = new ContactList();
        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
        Cursor cursor = db.rawQuery("select * from simplecontacts", null);
        while (cursor.moveToNext()) {
            Contact contact = new Contact();
            contact.contactId = (cursor.getInt(cursor.getColumnIndex("SimpleContact_field1")));
            contact.modifyTime = cursor.getInt(cursor.getColumnIndex("SimpleContact_field8"));
            contact.firstName =cursor.getString(cursor.getColumnIndex("SimpleContact_field2"));
            contact.lastName  =cursor.getString(cursor.getColumnIndex("SimpleContact_field3"));

            contact.accountId = cursor.getInt(cursor.getColumnIndex("SimpleContact_field5"));

            contact.nickName =  cursor.getString(cursor.getColumnIndex("SimpleContact_field15"));
            contacts.add(contact);
        }
        DatabaseManager.closeCursor(db, cursor);
        return contacts;
    }

    /**
     * Writes one simplecontacts row in the backup database. Returns false on null input, a missing
     * database or an insert that throws. The display name is encrypted with the account id as
     * text; for example, account 7 uses "7".
     */
    public static boolean insertSimpleContact(Context context, Contact c, String keyString) {
        if ((c == null) || (context == null))
            return false;
        ContentValues values = new ContentValues();
        values.put("SimpleContact_field1", c.contactId);

        FileCrypto crypto = new FileCrypto();
        String encrName =crypto.encryptText(c.displayName,String.valueOf( c.accountId));
        values.put("SimpleContact_field2",encrName);
        values.put("SimpleContact_field5", c.accountId);
        // Field6 is a flag: 1 when createTime is positive, 0 for zero or negative values.
        values.put("SimpleContact_field6", c.createTime > 0 ? 1 : 0);
        values.put("SimpleContact_field8", c.modifyTime);
        values.put("SimpleContact_field15", c.nickName);
        // When TextUtil.isEmpty reports the lookup key empty, the column is left out of the row
        // rather than given an empty value.
        if(!TextUtil.isEmpty(c.lookupKey)) {
            values.put("SimpleContact_field4",c.lookupKey );
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);

        if (db == null) {
            return false;
        }

        try {
            db.insert("simplecontacts", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The database is closed in finally, so it is released after a successful insert and
            // also on the early return inside catch.
            DatabaseManager.closeCursor(db, null);
        }
        return true;

    }

    /**
     * Replaces any hidden contact with the same id, then inserts the new row into the user
     * database. Returns false on a null contact or context, a missing database or an insert that
     * throws.
     */
    public static boolean insertHiddenContact(Context context, Contact c, String keyString) {
        if ((c == null) || (context == null))
            return false;

        boolean exists;
        exists = existsHiddenContact(context, keyString, c.contactId);
        // Deleting first also clears the old hiddencontactsdetail rows, so details of the earlier
        // row do not remain under this id.
        if (exists) {
            deleteHiddenContact(c.contactId, context, keyString);
        }

        ContentValues values = new ContentValues();
        values.put("id", c.contactId);

        SecureMediaStore secureMedia = new SecureMediaStore();
        // Names arrive in the stored backup form: encryptTextByIndex decrypts it and encrypts the
        // name again with the local key of the account id, the form HiddenContactDao2 reads.
        String encrFirstName =secureMedia.encryptTextByIndex(c.firstName, c.accountId);
        String encrLastName =secureMedia.encryptTextByIndex(c.lastName, c.accountId);
        values.put("firstName", encrFirstName );
        values.put("lastName", encrLastName);
        values.put("authorityId", c.accountId);
        values.put("data2", c.modifyTime);
        values.put("data1", c.nickName);


        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(keyString);

        if (db == null) {
            return false;
        }

        try {
            db.insert("hiddencontacts", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            DatabaseManager.closeCursor(db, null);
        }

        return true;
    }

    /**
     * Writes one phone number into the backup contacts table inside a transaction. The category
     * selects a registry from ContactLabelFactory's map and, through the first phone-label
     * registry, its own display name. typeCode is then named within the selected registry.
     */
    public static boolean insertContactNumber(PhoneNumber2 pn, Context context, String keyString) {
        if (context == null)
            return false;

        SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            Map<Integer, IdNameRegistry> contactLabels = ContactLabelFactory.buildContactLabels(context);
            IdNameRegistry phoneTypes = ContactLabels.getPhoneLabels(context).get(0);

            values.put("Contact_field1", pn.rowId);
            //get number type
            if ((contactLabels != null)) {
                if (contactLabels.containsKey(pn.category)) {
                    IdNameRegistry numberCategories = contactLabels.get(pn.category);

                    values.put("Contact_field2", phoneTypes.getNameById(pn.category));
                    values.put("Contact_field3", numberCategories.getNameById(pn.typeCode));
                    values.put("Contact_field4", pn.number);
                    db.insert("contacts", null, values);
                    db.setTransactionSuccessful();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            db.endTransaction();
            DatabaseManager.closeCursor(db, null);
        }
        return false;
    }

    /** Copies a contact into the backup database; see insertSimpleContact. */
    public static boolean copyContact(Context context, Contact c, String keyString) {
        return insertSimpleContact(context, c, keyString);
    }

    /** See insertContactNumber. */
    public static boolean copyPhoneNumber(PhoneNumber2 pn, Context context, String keyString) {
        return insertContactNumber(pn, context, keyString);
    }

    /** Restores a contact as hidden contact; see insertHiddenContact. */
    public static boolean saveContact(Context context, Contact c, String keyString) {
        return insertHiddenContact(context, c, keyString);
    }
}
