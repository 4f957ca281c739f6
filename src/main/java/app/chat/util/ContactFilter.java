package app.chat.util;

import java.util.ArrayList;

import app.contacts.Contact;

import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity.ContactListItem;

/**
 * The phone contacts (items of type 2 and 3) whose name or sort key holds the search key, in the
 * order of the list, for the contact search of ChooseAllContactsActivity.
 */
public class ContactFilter {

    /** appends the matching contact items to result; returns how many were appended */
    public static int filterContacts(ArrayList<ContactListItem> result, String key, ArrayList<ContactListItem> allItems) {
        if (null == key || null == allItems) {
            return 0;
        }
        String upper = key.toUpperCase();
        int count = 0;
        for (ContactListItem item : allItems) {
            if (null == item || null == item.group || (2 != item.itemType && 3 != item.itemType)) {
                continue;
            }
            Contact contact = item.group;
            String name = null == contact.displayName ? "" : contact.displayName;
            String sortKey = null == contact.sortKey ? "" : contact.sortKey;
            if (name.toUpperCase().contains(upper) || sortKey.toUpperCase().contains(upper)) {
                result.add(item);
                count++;
            }
        }
        return count;
    }
}
