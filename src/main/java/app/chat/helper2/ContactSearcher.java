/*
 * Filters contact list items against a search key and appends matches to a caller-supplied list in
 * input order. Only items of type 2 and 3 are tested; null entries and other types are skipped.
 * Matching ignores case because both sides are upper-cased, and the return value counts the type-2
 * matches.
 */
package app.chat.helper2;

import app.choosefriend.ContactListAdapter;
import app.contacts.Contact;
import app.contacts.search.ContactSearchUtils;
import app.util.TextUtil;

import java.util.ArrayList;

public class ContactSearcher {

	/**
	 * Appends matches to results and returns how many hidden (type 2) contacts matched. Any null
	 * argument returns 0 and adds nothing.
	 */
	public static int searchContacts(ArrayList<ContactListAdapter.ContactItem> results, String searchKey, ArrayList<ContactListAdapter.ContactItem> items) {
		int contactHiddenCount = 0;
		if (items == null || searchKey == null || results == null) {
			return contactHiddenCount;
		}
		String upperKey = searchKey.toUpperCase();
		for (int i = 0, size = items.size(); i < size; i++) {
			ContactListAdapter.ContactItem item = items.get(i);
			if (item == null) {
				continue;
			}
			switch (item.itemType) {
			case 2: // hidden contacts
				boolean result = matchContact(results, item, upperKey);
				if (result) {
					contactHiddenCount++;
				}
				break;
			case 3: // visible contacts
				matchContact(results, item, upperKey);
				break;
			}
		}
		return contactHiddenCount;
	}

	/**
	 * Expects searchKey to be upper-cased already. On a match it appends the item and returns
	 * true. A contact with an empty sortKey never matches, even if its name or phone number would.
	 */
	public static boolean matchContact(ArrayList<ContactListAdapter.ContactItem> items, ContactListAdapter.ContactItem item, String searchKey) {
		Contact contact = item.contact;
		if (TextUtil.isEmpty(contact.sortKey)) {
			return false;
		}
		// Builds initials and a space-free form of the sort key. For example, "john smith" gives
		// firstLetters "JS" and moveLetters "JOHNSMITH", so a key like "JS" or "NSM" matches
		// across word boundaries.
		String[] keys = contact.sortKey.toUpperCase().split(" ");
		String firstLetters = "";
		String moveLetters = "";
		for (int i = 0; i < keys.length; i++) {
			if (!TextUtil.isEmpty(keys[i])) {
				firstLetters += keys[i].charAt(0);
				moveLetters += keys[i];
			}
		}
		if (firstLetters.contains(searchKey)) {
			items.add(item);
			return true;
		} else {
			if (contact.displayName.toUpperCase().contains(searchKey) || contact.sortKey.toUpperCase().contains(searchKey) || moveLetters.contains(searchKey)
					|| ContactSearchUtils.containsPhoneNumber(contact, searchKey)) {
				items.add(item);
				return true;
			} else {
				return false;
			}
		}
	}
}
