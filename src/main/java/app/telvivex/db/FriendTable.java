/*
 * Reads and writes rows of the SQLite "friend" table, one row per friend, keyed by kId and in some
 * methods by userId. Every method gets the shared DatabaseHelper manager, opens the writable
 * database and runs one query, insert, update or delete. Phone number, nickname, reserve name and
 * sort key are stored encrypted with a key derived from the friend's authorityId, so reads of
 * those columns must use the same authorityId. A row is inserted with confirm 0 and is only
 * returned by the confirmed loaders after updateFriend sets confirm to 1.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.FileLog;
import app.crypto2.LocalCrypto;
import app.friends.FriendList2;
import app.util.PathUtil;
import app.util.TextUtil;

import ws.cysano.im.model.friends.Friend;

public class FriendTable {

	/**
	 * Sets data2 to SQL NULL in every row, since no where clause is given. Afterwards getPhotoPath
	 * returns null, not "", for existing friends, because Cursor.getString yields null for a NULL
	 * column.
	 */
	public static void clearData2(Context context) {
		if (context == null)
			return;
		
		// Each method calls getInstanceForContext before it reads the static
		// DatabaseHelper.instance, and keeps that order.
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.putNull("data2");
		db.update("friend", values, null, null);
	}
	
	public static boolean deleteAllFriends(Context context) {
		if (context == null)
			return false;
		
		// A stack trace is written to FileLog before the delete, which records where each call to
		// this method came from.
		FileLog.logStackTrace();

		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		db.delete("friend", null, null);
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	/**
	 * Deletes by the friend's kID only; the row is matched even when the other fields of the
	 * passed Friend differ from the stored ones.
	 */
	public static boolean deleteFriend(Friend theFriend, Context context) {
		if (theFriend == null || context == null)
			return false;

		FileLog.logStackTrace();
		
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

		final StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		db.delete("friend", where.toString(), new String[] {String.valueOf(theFriend.kID) });
		DatabaseHelper.closeCursor(db, null);

		return true;
	}

	private static final int INVALID_AID = 0;
	/**
	 * Returns INVALID_AID (0) when no row has this kId, whereas getAuthorityIdByUserId returns -1
	 * for a missing friend, so callers must check the sentinel of the method they use.
	 */
	public static int getAuthorityId(long kic, Context context) {
		int aid = INVALID_AID;
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		final StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(),  new String[] {String.valueOf(kic)}, null, null, null);
		if (cursor.moveToFirst()) {
			int fieldIndex = cursor.getColumnIndex("authorityId");
			aid = cursor.getInt(fieldIndex);
		}
		DatabaseHelper.closeCursor(db, cursor);
		return aid;
	}
	
	public static Friend getFriendByKid(long theKID, Context context) {
		Friend theFriend = null;
		// A kID of 0 is treated as no friend and returns null without running a query.
		if (0 == theKID || context == null)
			return null;
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		final StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { String.valueOf(theKID) }, null, null, null);
		// Only the first matching row is read; any further rows with the same kId are ignored.
		if (cursor.moveToFirst()) {
			theFriend = new Friend();
			theFriend.readFromCursor(cursor);
		}

		DatabaseHelper.closeCursor(db, cursor);

		return theFriend;
	}
	
	/**
	 * Resolves the friend through getFriendByUserId, so a userId of 0 or a null context also gives
	 * -1.
	 */
	public static int getAuthorityIdByUserId(long userId, Context context) {
		Friend theFriend = getFriendByUserId(userId, context);
		if (null == theFriend) {
			return -1;
		} else {
			return theFriend.authorityId;
		}
	}
	public static Friend getFriendByUserId(long theUserId, Context context) {
		Friend theFriend = null;
		if (0 == theUserId || context == null)
			return null;
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		final StringBuffer where = new StringBuffer();
		where.append("userId").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { String.valueOf(theUserId) }, null, null, null);
		if (cursor.moveToFirst()) {
			theFriend = new Friend();
			theFriend.readFromCursor(cursor);
		}

		DatabaseHelper.closeCursor(db, cursor);

		return theFriend;
	}
	
	public static String getPhotoPath(Context context, long userId) {
		// Ids below 1 and a null context give an empty string, but a row whose data2 is NULL gives
		// null.
		if (userId < 1 || context == null)
			return "";
		
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		String photoPath = "";

		StringBuffer where = new StringBuffer();
		where.append("userId").append(" = ?");
		Cursor cursor = db.query("friend", new String[] { "data2" },
		    where.toString(), new String[] { String.valueOf(userId) }, null, null, null);		

		if (cursor != null && cursor.moveToFirst()) {
			final int columnIndex = cursor.getColumnIndex("data2");
			photoPath = cursor.getString(columnIndex);
			
			// built-in drawables are stored as-is, other paths are stored relative
			if (photoPath != null && !photoPath.startsWith("R.drawable")) {
			    photoPath = PathUtil.toAbsolutePath(photoPath);
			}
		}
		DatabaseHelper.closeCursor(db, cursor);

		return photoPath;
	}
	
	/**
	 * Fills authorityId and number of the given Friend in place from its row; if no row has its
	 * kID the object is left unchanged.
	 */
	public static void fillFriendNumber(Friend theFriend, Context context) {
		if (theFriend == null || context == null)
			return;
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		Cursor cursor = db.query("friend", null, where.toString(), new String[] { String.valueOf(theFriend.kID) }, null, null, null);

		if (cursor.moveToFirst()) {
			theFriend.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
			String number = cursor.getString(cursor.getColumnIndex("mobile"));
			// The authorityId read from this same row is the decryption key, so it is assigned
			// before decrypting; an empty stored number sets number to null.
			if (!TextUtil.isEmpty(number)) {
			    theFriend.number = new LocalCrypto().decryptText(number, theFriend.authorityId);
			} else {
			    theFriend.number = null;
			}
		}
		DatabaseHelper.closeCursor(db, cursor);
	}
	
	/**
	 * Appends every row with confirm = 1 to the list without clearing it first, so calling it
	 * twice adds each friend twice; returns true even when no row matches.
	 */
	public static boolean loadConfirmedFriends(FriendList2 friendList, Context context) {
		if (context == null)
			return false;

		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		final StringBuffer selection = new StringBuffer();
		selection.append("confirm").append("  = ?");

		final Cursor cursor = db.query("friend", null, selection.toString(), new String[] { "1" }, null, null, null);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			final Friend theFriend = new Friend(cursor);
			// Each friend is both appended to the list and put into its index, so both views of
			// the list stay in step.
			friendList.add(theFriend);
			friendList.putIntoIndex(theFriend);
		}
		DatabaseHelper.closeCursor(db, cursor);
		return true;
	}

	/**
	 * Same as loadConfirmedFriends, restricted to rows whose authorityId equals aid.
	 */
	public static boolean loadFriendsByAuthority(FriendList2 friendList, Context context, int aid) {
		if (context == null)
			return false;

		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

		final StringBuffer selection = new StringBuffer();
		selection.append("authorityId").append("  = ? and ").append("confirm").append("  = ?");
		

		final Cursor cursor = db.query("friend", null, selection.toString(), new String[] { String.valueOf(aid), "1" }, null, null, null);

		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			final Friend theFriend = new Friend(cursor);
			friendList.add(theFriend);
			friendList.putIntoIndex(theFriend);
		}
		DatabaseHelper.closeCursor(db, cursor);
		return true;
	}

	/**
	 * Unlike the other readers this has no null check on context. If several rows match, the loop
	 * keeps overwriting, so the last row wins; with no match it returns null.
	 */
	public static Friend getConfirmedFriend(Context context, int aid, long kic) {
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

		final StringBuffer selection = new StringBuffer();
		selection.append("authorityId").append("  = ? and ").append("kId").append("  = ? and ").append("confirm").append("  = ?");

		final Cursor cursor = db.query("friend", null, selection.toString(), new String[] { String.valueOf(aid), String.valueOf(kic), "1" }, null, null, null);

		Friend theFriend = null;
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			theFriend = new Friend(cursor);
		}
		DatabaseHelper.closeCursor(db, cursor);
		return theFriend;
		
	}
	
	/**
	 * insert a Friend into database
	 */
	public static boolean insertFriend(Friend theFriend, Context context) {
		if (theFriend == null || context == null)
			return false;
		LocalCrypto theCrypto = new LocalCrypto();
		// The numeric ids are turned into strings by concatenation; authorityId in string form is
		// also the key for the four encrypted fields below.
		final String kic = "" + theFriend.kID;
		final String userId = "" + theFriend.userId;
		final String authorityId = "" + theFriend.authorityId;
		final String ostype = "" + theFriend.osType;
		final String mobile = theCrypto.encryptTextWithKey(theFriend.number, authorityId);
		final String nickName = theCrypto.encryptTextWithKey(theFriend.nickName, authorityId);
		final String reserveName = theCrypto.encryptTextWithKey(theFriend.reserveName, authorityId);
		final String sortKey = theCrypto.encryptTextWithKey(theFriend.sortKey, authorityId);

		final ContentValues values = new ContentValues();
		values.put("kId", kic);
		values.put("userId", userId);
		values.put("mobile", mobile);
		values.put("nickname", nickName);
		values.put("reserveName", reserveName);
		values.put("sort_key", sortKey);
		values.put("contactId", theFriend.contactsId);
		values.put("profileVersionCode", theFriend.profileVersionCode);
		values.put("authorityId", authorityId);
		// New rows start unconfirmed (confirm 0) and with data1 set to 1; updateFriend later sets
		// confirm to 1 and clearData1Flag resets data1 to 0.
		values.put("confirm", 0);
		values.put("ostype", ostype);
		values.put("incomecall", theFriend.incomeCall);
		values.put("incomering", theFriend.incomeRing);
		values.put("missedcall", theFriend.missedCall);
		values.put("msgalerts", theFriend.msgAlert);
		// The data3 to data9 columns hold message, call and alert settings; updateMessageSettings
		// writes the same mapping, so both must change together.
		values.put("data5", theFriend.incomeCallOn);
		values.put("data3", theFriend.msgOn);
		values.put("data4", theFriend.msgRingOn);
		values.put("data9", theFriend.sendReadAlert);
		values.put("data6", theFriend.msgChoice);
		values.put("data7", theFriend.incomeChoice);
		values.put("data8", theFriend.missedChoice);
		values.put("data1", 1);

		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		long ret = db.insert("friend", null, values);
		DatabaseHelper.closeCursor(db, null);
		// SQLiteDatabase.insert returns -1 on failure, so this reports whether the row was
		// written.
		return ret != -1;
	}

	/**
	 * Rewrites the names, sort key, contact id, profile version and authorityId, and marks the row
	 * confirmed. It does not touch mobile, userId or the settings columns. The names are encrypted
	 * with encryptText and the int authorityId rather than with encryptTextWithKey as in
	 * insertFriend. It returns true whether or not any row matched.
	 */
	public static boolean updateFriend(Friend theFriend, Context context) {
		if (theFriend == null || context == null)
			return false;

		int authorityIdInt = theFriend.authorityId;
		LocalCrypto theCrypto = new LocalCrypto();

		final String kic = "" + theFriend.kID;
		final String nickName = theCrypto.encryptText(theFriend.nickName, authorityIdInt);
		final String reserveName = theCrypto.encryptText(theFriend.reserveName, authorityIdInt);
		final String sortKey = theCrypto.encryptText(theFriend.sortKey, authorityIdInt);

		final ContentValues values = new ContentValues();
		values.put("kId", kic);
		values.put("nickname", nickName);
		values.put("reserveName", reserveName);
		values.put("contactId", theFriend.contactsId);
		values.put("sort_key", sortKey);
		values.put("profileVersionCode", theFriend.profileVersionCode);
		values.put("authorityId", authorityIdInt);
		values.put("confirm", 1);

		final StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

		db.update("friend", values, where.toString(), new String[] { String.valueOf(theFriend.kID) });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}
	
	/**
	 * Matches on userId, so id is a user id here, not a kId; the path is stored in relative form
	 * through PathUtil.
	 */
	public static void setPhotoPath(Context context, long id, String head) {
	    if (id < 1 || context == null)
	        return;
	    
        DatabaseHelper.getInstanceForContext(context);
        DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
        SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("data2", PathUtil.toRelativePath(head));

        StringBuffer where = new StringBuffer();
        where.append("userId").append(" = ?");
        db.update("friend", values, where.toString(), new String[] { String.valueOf(id) });
	}
	
	/**
	 * Updates the message, call and alert settings of the friend with the given kId.
	 */
	public static boolean updateMessageSettings(String kic, Friend theFriend, Context context) {
		if (kic == null || context == null || theFriend == null)
			return false;
		final StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		final ContentValues values = new ContentValues();
		values.put("msgalerts", theFriend.msgAlert);
		values.put("data6", theFriend.msgChoice);
		values.put("data4", theFriend.msgRingOn);
		values.put("data3", theFriend.msgOn);
		values.put("data5", theFriend.incomeCallOn);
		values.put("incomecall", theFriend.incomeCall);
		values.put("data7", theFriend.incomeChoice);
		values.put("missedcall", theFriend.missedCall);
		values.put("data8", theFriend.missedChoice);
		values.put("incomering", theFriend.incomeRing);
		values.put("data9", theFriend.sendReadAlert);
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

		db.update("friend", values, where.toString(), new String[] { kic });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}
	
	/**
	 * photo_id is a separate column from the data2 path used by getPhotoPath and setPhotoPath.
	 */
	public static boolean updatePhotoId(Friend theFriend, Context context) {
		if (theFriend == null || context == null)
			return false;

		final ContentValues values = new ContentValues();
		values.put("photo_id", theFriend.phoId);
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();

		final StringBuffer where = new StringBuffer();
		where.append("kId").append(" = ?");
		db.update("friend", values, where.toString(), new String[] { String.valueOf(theFriend.kID) });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}
	
	/**
	 * Resets the data1 flag that insertFriend sets to 1; returns true even if no row has this kId.
	 */
	public static boolean clearData1Flag(long kic, Context context) {
		if (context == null)
			return false;

		final ContentValues values = new ContentValues();
		values.put("data1", 0);
		final StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		
		db.update("friend", values, where.toString(), new String[] { String.valueOf(kic) });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}
	
	/**
	 * The time is stored in data10 of the row with the friend's kID; no other column is changed.
	 */
	public static boolean updateReadPushTime(Friend theFriend, Context context) {
		if (theFriend == null || context == null)
			return false;
		final ContentValues values = new ContentValues();
		values.put("data10", theFriend.readpush5minssendtime);
		final StringBuffer where = new StringBuffer();
		where.append("kId").append("  = ?");
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		db.update("friend", values, where.toString(), new String[] { String.valueOf(theFriend.kID) });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	/** Clears every friend's chat background (data2); see clearData2. */
	public static void clearAll(Context context) {
		clearData2(context);
	}
}
