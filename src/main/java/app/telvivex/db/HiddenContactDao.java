/*
 * Stores a hidden contact's details as encrypted rows of the hiddencontactsdetail table, one row
 * per value, keyed by the contact id in hcId with a type code (0 number, 1 email, 2 IM, 3 address,
 * 4 note, 5 event, 6 photo) and a subType. saveContact and insertPhoto encrypt with LocalCrypto
 * under the contact's account id, and the load methods decrypt with the same id, taken from the
 * ContactDetails or looked up in the UserSession contacts; listAllDetails decrypts with
 * SecureMediaStore instead. Text rows and photo rows are written and read by separate methods.
 * saveContact only inserts, so saving a contact again without a delete adds a second copy of each
 * row.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.contacts.Contact;
import app.contacts.ContactDetails;
import app.contacts.ContactName;
import app.contacts.ContactRow;
import app.contacts.PhoneNumber2;
import app.crypto2.LocalCrypto;
import app.crypto.file.SecureMediaStore;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HiddenContactDao {

	/**
	 * Deletes every detail row of the given contact ids in one statement, photo rows included.
	 * Returns false only for a null context and otherwise true, however many rows were removed. A
	 * null list throws NullPointerException.
	 */
	public static boolean deleteContactsByIds(
			List<Long> deletedContactIds, Context context) {
		if (context == null) {
			return false;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		StringBuffer whereClause = new StringBuffer();
		String[] whereStrArgs;
		whereStrArgs = new String[deletedContactIds.size()];

		// For ids [7, 9] the loop builds "hcId IN(?,?)" with arguments {"7", "9"}, so each id is
		// bound as text rather than spliced into the SQL; an empty list yields "hcId IN()" with no
		// arguments.
		whereClause.append("hcId").append(" IN(");
		for (int i = 0; i < deletedContactIds.size(); i++) {
			if (i < deletedContactIds.size() - 1) {
				whereClause.append("?,");
			} else if (i == deletedContactIds.size() - 1) {
				whereClause.append("?");
			}
			whereStrArgs[i] = deletedContactIds.get(i) + "";
		}
		whereClause.append(")");
		String whereClauseStr = whereClause.toString();
		db.delete("hiddencontactsdetail",
				whereClauseStr, whereStrArgs);
		DatabaseHelper.closeCursor(db,null);
		return true;
	}
	
	/**
	 * Removes all rows of one contact, text and photo alike, with the same return rule as
	 * deleteContactsByIds.
	 */
	public static boolean deleteContact(long deletedContactId, Context context) {
		if (context == null) {
			return false;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		StringBuffer whereClause = new StringBuffer();
		String[] whereStrArgs;
		whereStrArgs = new String[1];

		whereClause.append("hcId").append("  = ?");
		whereStrArgs[0] = String.valueOf(deletedContactId);
			
		String whereClauseStr = whereClause.toString();
		db.delete("hiddencontactsdetail",
				whereClauseStr, whereStrArgs);
		DatabaseHelper.closeCursor(db,null);
		return true;
	}
	
	/**
	 * Returns how many photo rows were removed. The result is 0 when there were none, or when the
	 * delete threw, in which case the exception is printed and swallowed.
	 */
	public static int deleteContactPhoto(long contactId, Context context) {
		int status = 0;
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context)
				.getWritableDatabase();
		try {
			// rows of type 6 hold the contact photo
			status = db.delete(
					"hiddencontactsdetail",
					"hcId = ? AND type = ?",
					new String[] { contactId + "", "6" });
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return status;
	}
	
	/**
	 * Files one decoded row into the typed collections of cd by its category code. Categories 0
	 * (phone numbers) and 6 (photo) fall to default and are not added. A category-4 note
	 * overwrites any earlier one, so the last note row read wins. Addresses reuse ContactRow:
	 * firstName carries the address text and rowId its subtype code.
	 */
	public static void assignDetail(PhoneNumber2 details,
			ContactDetails cd) {
		switch (details.category) {
		case 1:
			cd.emails.add(details);
			break;
		case 2:
			cd.ims.add(details);
			break;
		case 5:
			cd.events.add(details);
			break;
		case 4:
			cd.note = details.number;
			break;
		case 3:
			ContactRow addr = new ContactRow();
			addr.firstName = details.number;
			addr.rowId = details.typeCode;
			cd.addresses.add(addr);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns every non-photo row of the table as a PhoneNumber2 whose rowId holds the owning hcId
	 * and whose searchKey holds the stored md5Value. An empty table gives an empty list, because
	 * isAfterLast is already true after moveToFirst.
	 */
	public static List<PhoneNumber2> listAllDetails(Context context){
		List<PhoneNumber2> details = new ArrayList<PhoneNumber2>();
		
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = db.query("hiddencontactsdetail", null, null,
				null, null, null, null);
		SecureMediaStore secureMediaStore = new SecureMediaStore();
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Long contactId = cursor.getLong(cursor
					.getColumnIndex("hcId"));
			int subType = cursor.getInt(cursor
					.getColumnIndex("subType"));
			int type = cursor.getInt(cursor.getColumnIndex("type"));
			if (6 != type) {
				String value = cursor.getString(cursor
						.getColumnIndex("value"));
				// Linear search of the session contacts for this row's owner. accountId stays -1
				// when hcId matches no loaded contact, and decryptTextByIndex then receives -1.
				int accountId = -1;
				for (Contact contact : UserSession
						.getInstance().getContacts()) {
					if (contact.contactId == contactId.longValue()) {
						accountId = contact.accountId;
						break;
					}
				}
				String valueStr = secureMediaStore.decryptTextByIndex(value, accountId);
				
				String md5Value = cursor.getString(cursor.getColumnIndex("md5Value"));
				
				PhoneNumber2 detail = new PhoneNumber2(type, subType, valueStr);
				detail.rowId = contactId;
				detail.searchKey = md5Value;
				
				details.add(detail);
			}
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return details;
	}

	/**
	 * Appends this contact's rows to contactDetails.items and, through assignDetail, to the
	 * typed lists. Nothing is cleared first, so a second call adds every row again. Returns false
	 * only when an argument is null.
	 */
	public static boolean assignDetailsTo(ContactDetails contactDetails, Context context) {
		if (contactDetails != null && context != null) {
			LocalCrypto localCrypto = new LocalCrypto();
			DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			StringBuffer whereClause = new StringBuffer();
			String[] whereStrArgs;
	
			whereStrArgs = new String[1];
			whereClause.append("hcId").append("  = ? ");
			whereStrArgs[0] = String.valueOf(contactDetails.contactId);
	
			String whereClauseStr = whereClause.toString();
	
			Cursor cursor = db.query("hiddencontactsdetail",
					null, whereClauseStr, whereStrArgs, null, null, null);
			cursor.moveToFirst();
	
			while (!cursor.isAfterLast()) {
				int subType = cursor.getInt(cursor
						.getColumnIndex("subType"));
				String value = cursor.getString(cursor
						.getColumnIndex("value"));
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String md5Value = cursor.getString(cursor.getColumnIndex("md5Value"));
	
				PhoneNumber2 detail = new PhoneNumber2();
				detail.category = type;
				detail.typeCode = subType;
				// Decryption runs on every row, photo rows included, before the filter below, and
				// its result is kept only for rows that pass that filter.
				detail.number = localCrypto.decryptText(value, contactDetails.accountId);
				detail.searchKey = md5Value;
				
				// The emptiness test is on the stored ciphertext, so a row whose value decrypts to
				// an empty string is still added. Type 0 numbers land only in items, because
				// assignDetail has no case for them.
				if (type != 6 && !TextUtil.isEmpty(value)) {
					contactDetails.items.add(detail);
					assignDetail(detail, contactDetails);
				}
				cursor.moveToNext();
			}
	
			DatabaseHelper.closeCursor(db, cursor);
	
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Collects only email rows (type 1) and groups them by hcId: rows (7,a), (7,b), (9,c) become
	 * {7: [a, b], 9: [c]}. A row whose hcId has no account id in the session (-1) is skipped
	 * without creating a key. A contact whose emails all decrypt to empty still gets an empty
	 * list. Values are decrypted with decryptTextLong, taking the account id as a long.
	 */
	public static Map<Long,List<PhoneNumber2>> loadDetailsByContact(Context context){
		Map<Long,List<PhoneNumber2>> values = new HashMap<Long,List<PhoneNumber2>>();
		LocalCrypto localCrypto = new LocalCrypto();
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		StringBuffer whereClause = new StringBuffer();

		whereClause.append("type").append("  = ? ");
		
		Cursor cursor = db.query("hiddencontactsdetail",
				new String[]{"hcId","subType","value"}, whereClause.toString(), new String[]{String.valueOf(1)}, null, null, null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			Long contactId = cursor.getLong(cursor.getColumnIndex("hcId"));
			int subType = cursor.getInt(cursor.getColumnIndex("subType"));									
			String value = cursor.getString(cursor.getColumnIndex("value"));
			
			long accountId = UserSession
					.getInstance().getContacts().getAccountId(contactId);			
			
			if(accountId != -1) {
				String realValue = localCrypto.decryptTextLong(value, accountId);
				List<PhoneNumber2> numbers = null;
				if(!values.containsKey(contactId)){
					numbers = new ArrayList<PhoneNumber2>();
					values.put(contactId, numbers);
				}else{
					numbers = values.get(contactId);
				}
				if(!TextUtil.isEmpty(realValue))
					numbers.add(new PhoneNumber2(1, subType, realValue));
			}
			cursor.moveToNext();
		}
		
		DatabaseHelper.closeCursor(db, cursor);
		return values;
	}
	
	/**
	 * Returns the decrypted bytes of the contact's first type-6 row, or null when there is none or
	 * when any step throws. The account id comes from the same session lookup that insertPhoto and
	 * updatePhoto encrypt with.
	 */
	public static byte[] loadPhoto(long contactId, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(
				context).getWritableDatabase();

		Cursor cursor = null;
		byte[] data = null;
		try {

			LocalCrypto localCrypto = new LocalCrypto();
			int accountId = UserSession
					.getInstance().getContacts().getAccountId(contactId);
			
			String whereClause = "hcId = ? and type = ?";
			String[] whereStrArgs = new String[] { contactId + "",
					"6" };

			cursor = db.query("hiddencontactsdetail",
					new String[] { "photo" }, whereClause, whereStrArgs, null,
					null, null);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					data = cursor.getBlob(cursor.getColumnIndex("photo"));
					data = localCrypto.decryptBytes(data, accountId);
				}
			}
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return data;
	}
	
	/**
	 * 加载一个好友信息,手机端存的是密文
	 * 
	 * @param id
	 *            需要查询的好友的数据库的_id
	 */
	public static boolean loadContact(long id,
			ContactDetails cd, Context context) {
		// Rebuilds cd from its rows, decrypting each with cd.accountId, which must be set before
		// the call. Lists are appended to and never cleared. Only number rows (type 0) get a
		// searchKey, and type 6 or unknown types are skipped. Returns false only for a null cd or
		// context.
		if (cd != null && context != null) {
			LocalCrypto localCrypto = new LocalCrypto();
			DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			StringBuffer whereClause = new StringBuffer();
			String[] whereStrArgs;
	
			whereStrArgs = new String[1];
			whereClause.append("hcId").append("  = ? ");
			whereStrArgs[0] = String.valueOf(id);
	
			String whereClauseStr = whereClause.toString();
	
			Cursor cursor = db.query("hiddencontactsdetail",
					null, whereClauseStr, whereStrArgs, null, null, null);
			ContactName cn = new ContactName();
			cursor.moveToFirst();
	
			while (!cursor.isAfterLast()) {
				int subType = cursor.getInt(cursor
						.getColumnIndex("subType"));
				String value = cursor.getString(cursor
						.getColumnIndex("value"));
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				String md5Value = cursor.getString(cursor.getColumnIndex("md5Value"));
				if (type == 0) {
					PhoneNumber2 phoneNumber = new PhoneNumber2();
					phoneNumber.typeCode = subType;
					phoneNumber.number = localCrypto.decryptText(value, cd.accountId);
					phoneNumber.searchKey = md5Value;
					cd.numbers.add(phoneNumber);
				} else if (1 == type) {
					PhoneNumber2 phoneNumber = new PhoneNumber2();
					phoneNumber.typeCode = subType;
					phoneNumber.number = localCrypto.decryptText(value, cd.accountId);
					cd.emails.add(phoneNumber);
				} else if (2 == type) {
					PhoneNumber2 im = new PhoneNumber2();
					im.typeCode = subType;
					im.number = localCrypto.decryptText(value, cd.accountId);
					cd.ims.add(im);
				} else if (3 == type) {
					ContactRow addr = new ContactRow();
					addr.rowId = subType;
					addr.firstName = localCrypto.decryptText(value, cd.accountId);
					cd.addresses.add(addr);
				} else if (4 == type) {
					cd.note = localCrypto.decryptText(value, cd.accountId);
				} else if (5 == type) {
					PhoneNumber2 event = new PhoneNumber2();
					event.typeCode = subType;
					event.number = localCrypto.decryptText(value, cd.accountId);
					cd.events.add(event);
				}
				cursor.moveToNext();
			}
	
			// cd.name is replaced by a new ContactName that the loop never fills, so any name
			// already held in cd is dropped.
			cd.name = cn;
			
			DatabaseHelper.closeCursor(db, cursor);
	
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inserts one encrypted row per detail of cd under contractId, in the order numbers,
	 * addresses, emails, IMs, events, note, using the type codes loadContact reads back. Only
	 * numbers keep their searchKey in md5Value, and null lists are skipped.
	 */
	public static boolean saveContact(long contractId, ContactDetails cd,
			Context context) {
		if(context == null){
			return false;
		}
		LocalCrypto localCrypto = new LocalCrypto();
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// All inserts share one transaction, so if any encryption or insert throws, none of them
		// are kept. The method returns true only when the transaction was committed.
		boolean saved = false;
		db.beginTransaction();
		try {
			List<PhoneNumber2> phones = cd.numbers;
			if (phones != null) {
				for (PhoneNumber2 phone : phones) {
					ContentValues values = new ContentValues();
					values.put("hcId", contractId);
					values.put("type", 0);
					values.put("subType", phone.typeCode);
					values.put("value",
							localCrypto.encryptText(phone.number, cd.accountId));
					values.put("md5Value", phone.searchKey);
					db.insert("hiddencontactsdetail", null,
							values);
				}
			}
			List<ContactRow> addrs = cd.addresses;
			if (addrs != null) {
				for (ContactRow addr : addrs) {
					ContentValues values = new ContentValues();
					values.put("hcId", contractId);
					values.put("type", 3);
					values.put("subType", addr.rowId);
					values.put("value",
							localCrypto.encryptText(addr.firstName, cd.accountId));
					db.insert("hiddencontactsdetail", null,
							values);
				}
			}
			List<PhoneNumber2> emails = cd.emails;
			if (emails != null) {
				for (PhoneNumber2 email : emails) {
					ContentValues values = new ContentValues();
					values.put("hcId", contractId);
					values.put("type", 1);
					values.put("subType", email.typeCode);
					values.put("value",
							localCrypto.encryptText(email.number, cd.accountId));
					db.insert("hiddencontactsdetail", null,
							values);
				}
			}
			List<PhoneNumber2> ims = cd.ims;
			if (ims != null) {
				for (PhoneNumber2 im : ims) {
					ContentValues values = new ContentValues();
					values.put("hcId", contractId);
					values.put("type", 2);
					values.put("subType", im.typeCode);
					values.put("value",
							localCrypto.encryptText(im.number, cd.accountId));
					db.insert("hiddencontactsdetail", null,
							values);
				}
			}
			List<PhoneNumber2> events = cd.events;
			if (events != null) {
				for (PhoneNumber2 event : events) {
					ContentValues values = new ContentValues();
					values.put("hcId", contractId);
					values.put("type", 5);
					values.put("subType", event.typeCode);
					values.put("value",
							localCrypto.encryptText(event.number, cd.accountId));
					db.insert("hiddencontactsdetail", null,
							values);
				}
			}
			String note = cd.note;
			// A note of only whitespace is not stored. A non-blank note is encrypted untrimmed,
			// with subType 0.
			if (note != null && !"".equals(note.trim())) {
				ContentValues values = new ContentValues();
				values.put("hcId", contractId);
				values.put("type", 4);
				values.put("subType", 0);
				values.put("value",
						localCrypto.encryptText(cd.note,
								cd.accountId));
				db.insert("hiddencontactsdetail", null,
						values);
			}
			db.setTransactionSuccessful();
			saved = true;
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		DatabaseHelper.closeCursor(db, null);
		return saved;
	}

	/**
	 * Adds an encrypted type-6 row and returns its row id: -1 when SQLiteDatabase.insert fails, 0
	 * when an exception is caught. It does not check for an existing photo row, and loadPhoto
	 * reads only the first one, so a contact that already has a photo goes through updatePhoto.
	 */
	public static long insertPhoto(long hcId, byte[] photo, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context)
				.getWritableDatabase();
		db.beginTransaction();
		long kxid = 0;
		try {
			LocalCrypto localCrypto = new LocalCrypto();
			byte[] datas = localCrypto.encryptBytes(photo, UserSession
					.getInstance().getContacts()
					.getAccountId(hcId));
			ContentValues values = new ContentValues();
			values.put("hcId", hcId);
			values.put("type", 6);
			values.put("photo", datas);

			kxid = db.insert("hiddencontactsdetail", null,
					values);
			db.setTransactionSuccessful();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return kxid;
	}

	/**
	 * Re-encrypts the photo and overwrites the photo column of every type-6 row of hcId, returning
	 * the count. A result of 0 means no photo row existed, since update never creates one, or that
	 * an exception was caught.
	 */
	public static int updatePhoto(long hcId, byte[] photo, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context)
				.getWritableDatabase();
		db.beginTransaction();
		int status = 0;
		try {
			LocalCrypto localCrypto = new LocalCrypto();
			byte[] datas = localCrypto.encryptBytes(photo, UserSession
					.getInstance().getContacts()
					.getAccountId(hcId));
			ContentValues values = new ContentValues();
			values.put("photo", datas);
			status = db.update("hiddencontactsdetail",
					values, "hcId = ? and type = ?", new String[] { hcId + "",
							"6" });
			db.setTransactionSuccessful();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return status;
	}

	/** See assignDetailsTo. */
	public static boolean loadDetails(ContactDetails contactDetails, Context context) {
		return assignDetailsTo(contactDetails, context);
	}
}
