/*
 * Reads the Android contacts provider through the application context held by KexinApp; the
 * Context arguments passed in are not used. queryPhonesByContactId returns one contact's numbers.
 * listContactsWithPhones returns every contact ordered by SORT_KEY_PRIMARY with localized
 * collation, and can attach each contact's numbers. buildSortKeyIndex maps each index letter to
 * its first row in that same ordering, so its positions line up with listContacts while the
 * contacts stay unchanged.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.contacts.search.ContactSearchUtils;
import ws.cysano.im.ui.KexinApp;

public class ContactQuery {
	/**
	 * The queries below pass Phone.CONTENT_URI directly and do not read this field.
	 */
	public static Uri phoneContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

	/**
	 * 查找手机通讯录联系人的电话号码
	 */
	public static List<PhoneNumber2> queryPhonesByContactId(String contactId) {
		// The list is returned empty when the context is null, when the contact has no phone rows,
		// or when the query throws.
		List<PhoneNumber2> phoneNumbers = new ArrayList<PhoneNumber2>();
		Context context = KexinApp.getInstance().getApplicationContext();
		String phoneColumns[] = new String[] {
				Phone.NUMBER, // 0, 电话号码
				Phone.TYPE // 1, 电话号码类型
		};
		// The id is bound as a selection argument, so any string is matched as a value rather than
		// built into the SQL.
		String selection = Phone.CONTACT_ID + "=?";
		String[] selectionArgs = new String[] { contactId };
		if (context != null) {
			Cursor phones = null;
			try {
				ContentResolver resolver = context.getContentResolver();
				phones = resolver.query(Phone.CONTENT_URI, phoneColumns, selection, selectionArgs, null);
				if ((phones != null) && (phones.moveToFirst())) {
					do {
						PhoneNumber2 phoneNumber = new PhoneNumber2();
						phoneNumber.number = phones.getString(0);
						int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
						phoneNumber.typeCode=type;
						phoneNumbers.add(phoneNumber);
					} while (phones.moveToNext());

					// Closing here and checking isClosed again in finally closes the cursor
					// exactly once, whether the loop ends or an exception escapes.
					if (!phones.isClosed()) {
						phones.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (phones != null && !phones.isClosed()) {
					phones.close();
				}
			}
		}
		return phoneNumbers;
	}

	/**
	 * 按排序键列出通讯录联系人
	 */
	public static List<Contact> listContacts(Context context) {
		// This is the same query with the per-contact phone lookup turned off, so no returned
		// Contact has numbers set.
		return listContactsWithPhones(context, false);
	}

	/**
	 * 按排序键列出通讯录联系人，可同时查询电话号码
	 */
	public static List<Contact> listContactsWithPhones(Context context, boolean phoneNeeded) {
		Context appContext = KexinApp.getInstance().getApplicationContext();
		List<Contact> contacts = new ArrayList<Contact>();
		// A null application context yields an empty list.
		if (appContext == null) {
			return contacts;
		}
		Uri contractsContentUri = ContactsContract.Contacts.CONTENT_URI;
		String columns[] = new String[] { ContactsContract.Contacts._ID, // 0
				ContactsContract.Contacts.DISPLAY_NAME, // 1
				ContactsContract.Contacts.PHOTO_ID, // 2
				ContactsContract.Contacts.SORT_KEY_PRIMARY // 3
		};

		String orderBy = ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";
		ContentResolver resolver = appContext.getContentResolver();
		Cursor cursor = resolver.query(contractsContentUri, columns, null, null, orderBy);
		if (cursor.moveToFirst()) {
			do {
				Contact contact = new Contact();
				contact.contactId = cursor.getLong(0);
				contact.displayName = cursor.getString(1);
				long photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
				contact.photoId = photoId;
				String sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
				String indexLetter = ContactSearchUtils.getIndexLetter(sortKey);
				// The letter that ContactSearchUtils derives from the sort key is stored in the
				// contact's email field.
				contact.email = indexLetter;

				if (phoneNeeded) {
					String phoneColumns[] = new String[] {
							Phone.NUMBER, // 0, 电话号码
							Phone.TYPE // 1, 电话号码类型
					};
					// Each contact costs one more provider query, so 200 contacts mean 201 queries
					// in all.
					String selection = Phone.CONTACT_ID + "=" + contact.contactId;
					Cursor phones = null;
					try {
						phones = resolver.query(Phone.CONTENT_URI, phoneColumns, selection, null, null);
						if ((phones != null) && (phones.moveToFirst())) {
							List<PhoneNumber2> phoneNumbers = new ArrayList<PhoneNumber2>();
							do {
								PhoneNumber2 phoneNumber = new PhoneNumber2();
								phoneNumber.number = phones.getString(0);
								int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
								phoneNumber.typeCode = type;
								phoneNumbers.add(phoneNumber);
							} while (phones.moveToNext());
							if (!phones.isClosed()) {
								phones.close();
							}
							// Numbers are attached only when at least one phone row exists. If the
							// lookup throws, the exception is printed and the contact is still
							// added.
							contact.setNumbers(phoneNumbers);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (phones != null && !phones.isClosed()) {
							phones.close();
						}
					}

				}
				contacts.add(contact);
			} while (cursor.moveToNext());

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return contacts;
	}

	/**
	 * 记录每个索引字母在排序后的联系人列表中第一次出现的位置
	 */
	public static HashMap<String, Integer> buildSortKeyIndex(Context context) {
		Context appContext = KexinApp.getInstance().getApplicationContext();
		Uri contractsContentUri = ContactsContract.Contacts.CONTENT_URI;
		String columns[] = new String[] { 
				ContactsContract.Contacts._ID,					// 0
				ContactsContract.Contacts.DISPLAY_NAME,			// 1
				ContactsContract.Contacts.PHOTO_ID,				// 2
				ContactsContract.Contacts.SORT_KEY_PRIMARY,				// 3
		};
		
		String orderBy = ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC";
		ContentResolver resolver = appContext.getContentResolver();
		Cursor cursor = resolver.query(contractsContentUri, columns, null, null, orderBy);
		HashMap<String, Integer> keyIndex = new HashMap<String, Integer>();
		// On an empty result the cursor is already after the last row, so the loop never runs and
		// the map stays empty.
		cursor.moveToFirst();
		int i = 0;
		for ( ; !cursor.isAfterLast(); cursor.moveToNext(), i++) {
			String sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
			
			String januar = ContactSearchUtils.getIndexLetter(sortKey);
			// Only the first row for each letter is kept: sorted letters A, A, B, C, C give {A=0,
			// B=2, C=3}.
			if (!keyIndex.containsKey(januar)) {
				keyIndex.put(januar, i);
			}
		}
		cursor.close();
		return keyIndex;
	}
}
