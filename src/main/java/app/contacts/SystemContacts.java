/*
 * Wraps Android's ContactsContract provider in static helpers that check, read and delete system
 * contacts and turn the rows into the app's Contact, ContactDetails and PhoneNumber2 objects. Most
 * methods that query the provider first pass the gate lacksReadContacts, or lacksReadWriteContacts
 * for deletion, and return null, 0, false or an empty string when it fails. Methods that return a
 * Cursor hand ownership to the caller, who must close it. The other methods walk the cursor
 * themselves, copy rows into objects and close it in a finally block. Query failures are mostly
 * caught as Throwable, logged through Logger and turned into the same fallback values.
 */
package app.contacts;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;

import app.permission.PermissionManager;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 对android系统通讯录的帮助类
 */
public class SystemContacts {
	/**
	 * Log tag passed to Logger by some methods; others pass the same text as a literal.
	 */
	private final static String sTAG = "SystemContactsAccess";

	/**
	 * Phone data content uri
	 */
	public static Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

	/**
	 * @param context
	 * @param contactDetails
	 *            联系人
	 * @return 联系人ID
	 */
	public static long getDetailId(Context context, ContactDetails contactDetails) {
		// Stays 0 unless both arguments are non-null and the gate passes; otherwise whatever
		// contactDetails.insertContact returns is passed back unchanged.
		long contactResult = 0;
		if (context != null && contactDetails != null && lacksReadContacts(context)) {
			contactResult = contactDetails.insertContact(context);
		}
		return contactResult;
	}

	public static boolean lacksReadContacts(Context cxt) {
		// Below Android 6.0 (API 23, M) there are no runtime permissions, so the gate is always
		// open. From M on it is true only when PermissionManager does not report READ_CONTACTS as
		// denied. True means reading may go ahead, and every caller here continues only on true.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : !PermissionManager.isPermissionDenied(cxt, Manifest.permission.READ_CONTACTS);
	}

	public static boolean canReadContacts(Context cxt) {
		// Callers name the check this way; same rule as lacksReadContacts (true when contacts may be read).
		return lacksReadContacts(cxt);
	}

	public static boolean lacksReadWriteContacts(Context cxt) {
		// Same gate for the read and write pair: on M and later it is true only when
		// PermissionManager reports neither READ_CONTACTS nor WRITE_CONTACTS as denied; it is used
		// before deleting.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : !PermissionManager.anyPermissionDenied(cxt, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS});
	}

	public static boolean contactExists(Context context, long localID) {
		if (context != null && lacksReadContacts(context)) {
			boolean result = false;
			Cursor c = null;

			// For localID 42 the selection is "contact_id = 42"; the id is a long written straight
			// into the SQL text.
			StringBuilder where = new StringBuilder(ContactsContract.RawContacts.CONTACT_ID);
			where.append(" = ").append(localID);

			try {
				// Only the raw-contact _ID column is fetched; one or more raw rows linked to the
				// aggregate id are enough to report that the contact exists.
				c = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID}, where.toString(), null, null);
				if (c != null && c.getCount() > 0)
					result = true;
			} catch (Throwable e) {
				// A failed query is logged and reported as not existing, and the finally block
				// still closes the cursor.
				Logger.logError(sTAG, new StringBuilder("contactExist query error! message:").append(e.getMessage()).toString());
			} finally {
				if (c != null && !c.isClosed())
					c.close();
			}
			return result;
		}
		return false;
	}

	/**
	 * Does nothing when either side is null, so callers can pass the result of a failed lookup and
	 * dest keeps its defaults.
	 */
	public static void copyContactFields(Contact src, ContactDetails dest) {
		if (src != null && dest != null) {
			dest.local = src.local;
			dest.displayName = src.displayName;
			dest.contactId = src.contactId;
			dest.photoId = src.photoId;
			// Numbers are appended to dest's list rather than replacing it, so copying the same
			// source twice leaves each number in dest twice.
			dest.numbers.addAll(src.numbers);
		}
	}

	public static int deleteRawContacts(Context context, long contactId) {
		if (context != null && lacksReadWriteContacts(context)) {
			int result = 0;
			try {
				// Deletes every raw contact linked to the aggregate contactId and returns the row
				// count the provider reports. The result is 0 when the gate fails, when nothing
				// matched or when the delete threw.
				result = context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " = " + contactId, null);
			} catch (Throwable e) {
				Logger.logError("SystemContactsAccess", "getContactIdsByPhoneNumber error message:" + e.getMessage());
			}
			return result;
		}
		return 0;
	}

	/**
	 * Returns a live cursor over all aggregate contacts, narrowed by the caller's raw selection
	 * text if one is given. The caller owns the cursor and must close it; null means the gate
	 * failed or the query threw.
	 */
	public static Cursor queryContactDisplayData(Context context, String args) {
		if (context != null && lacksReadContacts(context)) {
			Cursor cursor = null;
			String originalCondition;
			// A null args means no selection, so every contact is returned.
			if (args != null) {
				originalCondition = args;
			} else {
				originalCondition = null;
			}
			// LOCALIZED is Android's locale-aware SQLite collation, so rows follow the device
			// language's ordering of sort keys.
			final String SORT_ORDER = "sort_key COLLATE LOCALIZED ASC";
			// Column order is _ID, PHOTO_ID, DISPLAY_NAME, sort_key, while queryContactsForImport
			// uses _ID, DISPLAY_NAME, PHOTO_ID, sort_key, so callers that read by index must not
			// mix the two cursors.
			final String[] PROJECTION = {ContactsContract.Contacts._ID, Contacts.PHOTO_ID, Contacts.DISPLAY_NAME, "sort_key"};
			try {
				cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, originalCondition, null, SORT_ORDER);
			} catch (Throwable e) {
				Logger.logError("SystemContactsAccess", "getContactDisplayDataCursor error message:" + e.getMessage());
			}
			return cursor;
		}
		return null;
	}

	public static Contact findContactByPhone(Context context, String number) {
		if (!lacksReadContacts(context))
			return null;
		Contact map = null;
		Cursor phones = null;
		final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
		try {
			// The number is bound as an argument and must equal the stored NUMBER text exactly, so
			// a stored "+1 555 0100" is not found by "5550100".
			String where = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
			ContentResolver resolver = context.getContentResolver();
			phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, where, new String[]{number}, null);
			if (phones == null) {
				Logger.logDebug("SystemContactsAccess", "getPeople null");
				return map;
			}
			// Only the first matching row is used; when several contacts share the number, the one
			// returned depends on the provider's row order.
			if (phones.moveToFirst()) {
				// Name and id are read by their positions in PROJECTION (0 and 2), and the photo
				// id by column name, so reordering PROJECTION must keep these indexes in step.
				String name = phones.getString(0);
				long id = phones.getLong(2);
				long photoid = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));

				map = new Contact();
				map.displayName = name;
				map.contactId = id;
				map.photoId = photoid;
			}
		} catch (Throwable ex) {
			// Any failure, including a missing column, yields null, the same as no match.
			map = null;
		} finally {
			if (phones != null && !phones.isClosed()) {
				phones.close();
				phones = null;
			}
		}
		return map;
	}

	/**
	 * Same exact-match lookup as findContactByPhone but returns only the name; the empty string
	 * stands for a closed gate, no match and failure alike.
	 */
	public static String findNameByPhone(Context context, String number) {
		if (!lacksReadContacts(context))
			return "";
		String name = "";
		Cursor phones = null;
		final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		try {
			String where = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
			ContentResolver resolver = context.getContentResolver();
			phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, where, new String[]{number}, null);
			if (phones == null) {
				Logger.logDebug("SystemContactsAccess", "getPeople null");
				return name;
			}
			if (phones.moveToFirst()) {
				// getString gives null when the stored display name is null, so a match can still
				// return null.
				name = phones.getString(0);
			}
		} catch (Throwable ex) {
			name = "";
		} finally {
			if (phones != null && !phones.isClosed()) {
				phones.close();
				phones = null;
			}
		}
		return name;
	}

	/**
	 * Queries contacts for import.
	 */
	public static Cursor queryContactsForImport(Context context, String where) {
		if (context != null && lacksReadContacts(context)) {
			Cursor cursor = null;
			String originalCondition;
			if (where != null) {
				originalCondition = where;
			} else {
				originalCondition = null;
			}
			final String SORT_ORDER = "sort_key COLLATE LOCALIZED ASC";
			final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID, "sort_key"};
			try {
				cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, originalCondition, null, SORT_ORDER);
			} catch (Throwable e) {
				Logger.logError("SystemContactsAccess", "getContactsForImport query error! message:" + e.getMessage());
			}
			// The caller must close the returned cursor; null means the gate failed or the query
			// threw.
			return cursor;
		}
		return null;
	}

	public static ContactDetails loadContactDetail(Context context, long contactId) {
		// Returns null before any query runs when context is null or the gate is closed.
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		ContactDetails details = new ContactDetails();
		// getSimpleContact can return null on a query error; copyContactFields then leaves details
		// at its defaults, and the reads below still run.
		Contact simpleContact = getSimpleContact(context, contactId);
		SystemContacts.copyContactFields(simpleContact, details);
		// Numbers are gathered first into details.items, then readEmails, readIms, readNotes,
		// readAddresses and readEvents fill in the rest, in that order.
		details.collectNumbers(context, details.items);
		details.readEmails(context);
		details.readIms(context);
		details.readNotes(context);
		details.readAddresses(context);
		details.readEvents(context);
		return details;
	}

	public static ContactDetails loadContactDetailUnchecked(Context context, long contactId) {
		// Only context is checked here. The gate still applies inside getSimpleContactWithSortKey,
		// which returns null when it fails; details then keeps its defaults while the read calls
		// below go ahead.
		if (context == null) {
			return null;
		}
		ContactDetails details = new ContactDetails();
		SystemContacts.copyContactFields(getSimpleContactWithSortKey(context, contactId), details);
		details.collectNumbers(context, details.items);
		details.readEmails(context);
		details.readIms(context);
		details.readNotes(context);
		details.readAddresses(context);
		details.readEvents(context);
		return details;
	}

	public static void fillDisplayNameToPhotoId(Context context, HashMap<String, Long> accountIdToPhotoId) {
		// Fills the caller's map from display name to photo id across all contacts. Because keys
		// are names, two contacts with the same name collapse to one entry, and the later row
		// wins.
		if (context != null && accountIdToPhotoId != null && lacksReadContacts(context)) {
			final String[] PROJECTION = {Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID};
			Cursor cursor = null;
			try {
				ContentResolver resolver = context.getContentResolver();
				cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String accountId = null;
						Long photoId = 0L;

						accountId = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
						photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
						// Rows whose name TextUtil.isEmpty rejects are skipped, so such names
						// never become keys.
						if (!TextUtil.isEmpty(accountId)) {
							accountIdToPhotoId.put(accountId, photoId);
						}
					}
				}
			} catch (Throwable e) {
				Logger.logError(sTAG, "getDisplayNameAndPhotoId error message:" + e.getMessage());
			} finally {
				// Closing has its own try, so an error while closing is swallowed instead of
				// escaping the method.
				try {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Query cursor to feed contact email data for invite op.
	 */
	public static Cursor queryEmailInviteData(Context context, String where) {
		if (context == null || !lacksReadContacts(context))
			return null;
		Cursor cursor = null;
		// For a caller where of "contact_id = 5", the text becomes "data1 not null and data1 != ''
		// and contact_id = 5". Empty addresses are therefore dropped before the caller's condition
		// applies.
		StringBuilder whereStatement = new StringBuilder();
		whereStatement.append(ContactsContract.CommonDataKinds.Email.DATA);
		whereStatement.append(" not null and ");
		whereStatement.append(ContactsContract.CommonDataKinds.Email.DATA);
		whereStatement.append(" != '' ");
		if (where != null) {
			whereStatement.append(" and ").append(where);
		}
		final String[] PROJECTION = {ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, "sort_key", ContactsContract.CommonDataKinds.Email.PHOTO_ID};
		try {
			ContentResolver resolver = context.getContentResolver();
			// No sort order is given, so rows come in the provider's default order, unlike the
			// phone queries, which sort by sort_key.
			cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, whereStatement.toString(), null, null);
		} catch (Throwable e) {
			Logger.logError(sTAG, "getEmailInviteDataCursor error message:" + e.getMessage());
			// Null here or from the gate; otherwise the caller must close the cursor.
			cursor = null;
		}
		return cursor;
	}

	/**
	 * Loads contact phone data for invite op, one entry per phone number.
	 */
	public static ArrayList<Contact> getPhoneInviteData(Context context) {
		// Null means the gate failed. Otherwise a list is returned: if the loop throws, the
		// contacts added so far are kept and returned.
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		Cursor cursor = null;
		ArrayList<Contact> items = new ArrayList<Contact>();
		StringBuilder whereStatement = new StringBuilder();
		whereStatement.append(Phone.NUMBER).append(" not null ");
		final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, "sort_key", ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, whereStatement.toString(), null, "sort_key COLLATE LOCALIZED ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// The SQL already drops null numbers; this check also skips those
					// TextUtil.isEmpty rejects, such as an empty string.
					if (TextUtil.isEmpty(number))
						continue;
					// Each phone row becomes its own Contact, so a contact with three numbers
					// appears three times, and contactId is left unset here.
					Contact contact = new Contact();
					contact.local = false;
					contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					contact.sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
					// Built with 0, 0 and the number; getInviteData passes the phone TYPE as the
					// middle value, and 1 as the first value for emails.
					PhoneNumber2 phone = new PhoneNumber2(0, 0, number);
					contact.numbers.add(phone);
					contact.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
					items.add(contact);
				}
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Loads contact phone data for invite op, numbers grouped by contact id.
	 */
	public static ArrayList<Contact> getPhoneInviteDataGrouped(Context context) {
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		Cursor cursor = null;
		ArrayList<Contact> items = new ArrayList<Contact>();
		// map finds the Contact already made for a contact id so that later numbers join it. items
		// keeps first-seen order, which follows the sort_key order of each contact's first number.
		HashMap<Long, Contact> map = new HashMap<Long, Contact>();
		StringBuilder whereStatement = new StringBuilder();
		whereStatement.append(Phone.NUMBER).append(" not null ");
		final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, "sort_key", ContactsContract.CommonDataKinds.Phone.PHOTO_ID};
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, whereStatement.toString(), null, "sort_key COLLATE LOCALIZED ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (TextUtil.isEmpty(number))
						continue;
					long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					// Example: rows (7, "111"), (9, "222"), (7, "333") give two entries, 7 with
					// 111 and 333 and then 9 with 222. Name, sortKey and photo come only from a
					// contact's first row.
					if (!map.containsKey(contactId)) {
						Contact contact = new Contact();
						contact.contactId = contactId;
						contact.local = false;
						contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						contact.sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
						PhoneNumber2 phone = new PhoneNumber2(0, 0, number);
						contact.numbers.add(phone);
						contact.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
						items.add(contact);
						map.put(contactId, contact);
					} else {
						Contact item = map.get(contactId);
						PhoneNumber2 phone = new PhoneNumber2(0, 0, number);
						item.numbers.add(phone);
					}
				}
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * 取邮箱和电话数据
	 */
	public static ArrayList<Contact> getInviteData(Context context) {
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		// Two passes share map, phone rows first and then email rows, and both keep only rows
		// whose IN_VISIBLE_GROUP is not 0.
		Cursor cursor = null;
		ArrayList<Contact> items = new ArrayList<Contact>();
		HashMap<Long, Contact> map = new HashMap<Long, Contact>();
		StringBuilder whereStatement = new StringBuilder();
		whereStatement.append(Phone.NUMBER).append(" not null ");
		final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID, Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, "sort_key", Phone.PHOTO_ID, Contacts.IN_VISIBLE_GROUP, Phone.TYPE};
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, whereStatement.toString(), null, "sort_key COLLATE LOCALIZED ASC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					int inVisible = cursor.getInt(cursor.getColumnIndex(Contacts.IN_VISIBLE_GROUP));
					// Rows of contacts outside visible groups (IN_VISIBLE_GROUP 0) are skipped,
					// along with empty numbers.
					if (TextUtil.isEmpty(number) || inVisible == 0)
						continue;
					long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
					// Unlike the other phone loaders, this one keeps the phone TYPE code in each
					// PhoneNumber2.
					int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					if (!map.containsKey(contactId)) {
						Contact contact = new Contact();
						contact.contactId = contactId;
						contact.local = false;
						contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						contact.sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
						PhoneNumber2 phone = new PhoneNumber2(0, type, number);
						contact.numbers.add(phone);
						contact.photoId = cursor.getLong(cursor.getColumnIndex(Phone.PHOTO_ID));
						items.add(contact);
						map.put(contactId, contact);
					} else {
						Contact item = map.get(contactId);
						PhoneNumber2 phone = new PhoneNumber2(0, type, number);
						item.numbers.add(phone);
					}
				}
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());
			// If the phone pass throws, the method returns at once with what it has, and the email
			// pass never runs; finally still closes the cursor first.
			return items;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// cursor is closed, now subquery email
		cursor = null;
		try {
			// Email rows are fetched unfiltered and unsorted; the loop drops empty addresses,
			// empty names and hidden contacts.
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{Email._ID, Email.DISPLAY_NAME, Email.CONTACT_ID, Email.DATA, "sort_key", Email.PHOTO_ID, Contacts.IN_VISIBLE_GROUP}, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
					String name = cursor.getString(cursor.getColumnIndex(Email.DISPLAY_NAME));
					int inVisible = cursor.getInt(cursor.getColumnIndex(Contacts.IN_VISIBLE_GROUP));
					if (TextUtil.isEmpty(email) || TextUtil.isEmpty(name) || inVisible == 0)
						continue;
					long contactId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
					// A contact first met here has no phone numbers, so it becomes a
					// ContactDetails holding its emails and is appended after all phone contacts.
					if (!map.containsKey(contactId)) {
						ContactDetails detail = new ContactDetails();
						detail.contactId = contactId;
						detail.local = false;
						detail.displayName = name;
						detail.sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
						PhoneNumber2 emailobj = new PhoneNumber2(1, 0, email);
						detail.emails.add(emailobj);
						detail.photoId = cursor.getLong(cursor.getColumnIndex(Email.PHOTO_ID));
						items.add(detail);
						map.put(contactId, detail);
					} else {
						// Contacts made in the phone pass are plain Contact objects, so this check
						// fails for them and their emails are not added; only email-only contacts
						// collect addresses.
						if (map.get(contactId) instanceof ContactDetails) {
							ContactDetails item = (ContactDetails) map.get(contactId);
							item.emails.add(new PhoneNumber2(1, 0, email));
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getEmailInviteData error message:" + e.getMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				cursor = null;
			}
			// map is emptied whether or not the email pass fails, and the returned items still
			// hold the same objects.
			map.clear();
			map = null;
		}
		return items;
	}

	/**
	 * Query cursor to feed contact phone data for invite op.
	 */
	public static Cursor queryPhoneInviteCursor(Context context, String where) {
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		Cursor cursor = null;
		// Same shape as queryEmailInviteData but for phone rows. The caller's where is joined with
		// " and ", e.g. "data1 not null  and contact_id = 5", and the result is sorted by
		// sort_key; the caller closes it.
		StringBuilder whereStatement = new StringBuilder();
		whereStatement.append(Phone.NUMBER).append(" not null ");
		if (where != null) {
			whereStatement.append(" and ").append(where);
		}
		final String[] PROJECTION = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, "sort_key", Phone.PHOTO_ID};
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, whereStatement.toString(), null, "sort_key COLLATE LOCALIZED ASC");
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getPhoneInviteDataCursor error message:" + e.getMessage());
		}
		return cursor;
	}

	public static ArrayList<String> getPhoneNumbers(Context context, long contactId) {
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		// There are three outcomes. The result is null when the gate fails, the cursor is null or
		// the query throws. It is an empty list when the contact has no non-empty numbers.
		// Otherwise it holds the numbers in provider order.
		ArrayList<String> result = null;
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
			if (cursor != null) {
				result = new ArrayList<String>();
				while (cursor.moveToNext()) {
					String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (!TextUtil.isEmpty(number)) {
						result.add(number);
					}
				}
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getPhoneNumbersByContactId error message:" + e.getMessage());
			result = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	public static ArrayList<PhoneNumber2> getPhoneDataItems(Context context, long contactId) {
		if (!lacksReadContacts(context)) {
			return null;
		}
		// Follows the same null versus empty-list rule as getPhoneNumbers, but each entry also
		// carries its type.
		ArrayList<PhoneNumber2> result = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.TYPE, Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
			if (cursor != null) {
				result = new ArrayList<PhoneNumber2>();
				while (cursor.moveToNext()) {
					PhoneNumber2 pn = new PhoneNumber2();
					// Category 0 matches the 0 used for phone rows, and 1 for email rows,
					// elsewhere in this class.
					pn.category = 0;
					// typeCode holds the provider's raw Phone.TYPE value, such as TYPE_MOBILE,
					// with no mapping.
					pn.typeCode = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					pn.number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					if (!TextUtil.isEmpty(pn.number)) {
						result.add(pn);
					}
				}
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getPhoneNumbersContactsDataByContactId error message:" + e.getMessage());
			result = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	public static long getPhotoIdByContactId(Context context, long contactId) {
		if (!lacksReadContacts(context)) {
			return 0;
		}
		// 0 stands for a closed gate, no matching row, an error, or a contact whose stored photo
		// id is 0.
		long photoId = 0;
		final String[] PROJECTION = {ContactsContract.Contacts.PHOTO_ID};
		Cursor cursor = null;
		String where = ContactsContract.Contacts._ID + " = " + contactId;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, where, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getPhotoIdByContactId error message:" + e.getMessage());
			photoId = 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return photoId;
	}

	/**
	 * 根据contactId去系统联系人中去取用户信息
	 * 
	 * @return contact对象
	 */
	public static Contact getSimpleContact(Context context, long contactId) {
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		// The contact is created before the query, so a missing row still returns a non-null
		// Contact with local false and the other fields at their defaults; only an exception
		// returns null.
		Contact contact = new Contact();
		contact.local = false;
		final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, Contacts.PHOTO_ID};
		String selection = ContactsContract.Contacts._ID + " = " + contactId;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, selection, null, null);
			fillContactFromCursor(context, contact, cursor);
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getSimpleContactByContactId query error! message:" + e.getMessage());
			contact = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return contact;
	}

	public static Contact getSimpleContactWithSortKey(Context context, long contactId) {
		if (context == null || !lacksReadContacts(context)) {
			return null;
		}
		Contact contact = new Contact();
		contact.local = false;
		final String[] PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, Contacts.PHOTO_ID, "sort_key"};
		String selection = ContactsContract.Contacts._ID + " = " + contactId;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION, selection, null, null);
			fillContactFromCursor(context, contact, cursor);
			// fillContactFromCursor has already moved to the first row; moving again is harmless
			// and guards the sort_key read when the cursor is empty.
			if (cursor != null && cursor.moveToFirst()) {
				contact.sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
			}
		} catch (Throwable e) {
			Logger.logError("SystemContactsAccess", "getSimpleContactByContactId query error! message:" + e.getMessage());
			contact = null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return contact;
	}

	public static void fillContactFromCursor(Context context, Contact contact, Cursor cursor) {
		// Moves the cursor to its first row itself and returns without touching contact when there
		// is no row; it never closes the cursor, which stays with the caller.
		if (contact == null || cursor == null || !cursor.moveToFirst()) {
			return;
		}
		contact.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		contact.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
		contact.photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
	}

}
