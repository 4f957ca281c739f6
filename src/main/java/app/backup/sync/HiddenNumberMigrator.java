/*
 * Copies hidden contacts and their phone numbers into ContactTable stores named by a key.
 * moveHiddenNumbers copies the current user's contacts, then every number HiddenContactDao lists,
 * under authKey. moveRecordMappings and moveRecordAttachments copy contacts, then hidden numbers,
 * from one key to another. They share the static idMap, so the mappings call must run first for
 * saveHiddenContact to see the ids.
 */
package app.backup.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import album.db.ContactTable;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.telvivex.db.HiddenContactDao;
import app.telvivex.db.HiddenContactDao2;
import app.session.UserSession;

public class HiddenNumberMigrator {

    /**
     * Maps each copied contact's contactId to its accountId. moveRecordMappings fills it and
     * moveRecordAttachments passes it on. Entries stay across calls because nothing here removes
     * them.
     */
    public static Map<Long, Integer> idMap = new HashMap<Long, Integer>();

    public static void moveHiddenNumbers(Context ctx, String authKey) {

        // Contacts are chosen by the signed-in user's id from UserSession. The phone numbers below
        // are listed with only the context, without that id.
        List<Contact> contacts = HiddenContactDao2.getContactsForAuthority(UserSession.getInstance().getCurrentUserId(), ctx);
        for (Contact contact : contacts) {
            ContactTable.copyContact(ctx, contact, authKey);
        }

        List<PhoneNumber2> phones = HiddenContactDao.listAllDetails(ctx);
        for (PhoneNumber2 phone : phones) {
            ContactTable.copyPhoneNumber(phone, ctx, authKey);
        }
    }

    public static void moveRecordMappings(Context ctx, String tKey1, String tKey2) {
        List<Contact> fromItems = ContactTable.loadContacts(ctx, tKey1);
        for (Contact fromItem : fromItems) {
            idMap.put(fromItem.contactId, fromItem.accountId);
            ContactTable.saveContact(ctx, fromItem, tKey2);
        }
    }

    public static void moveRecordAttachments(Context ctx, String tKey1, String tKey2) {
        List<PhoneNumber2> hiddenEntities = album.db.HiddenContactDao.loadHiddenContacts(ctx, tKey1);

        for (PhoneNumber2 hiddenEntity : hiddenEntities) {

            album.db.HiddenContactDao.saveHiddenContact(ctx, hiddenEntity, tKey2, idMap);
        }
    }
}
