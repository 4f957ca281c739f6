/*
 * Deletes, queries and updates rows of the matchedfriend table, which link a local contact to a
 * found user under an authority id. Rows read come back as Friend objects. isHidden is written as
 * a boolean and read back as true only for 1.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;

/**
 * Static helpers over the "matchedfriend" table. Each call gets the writable database from
 * DatabaseHelper and passes it back through closeCursor when done, with or without a cursor.
 */
public class MatchedFriendTable {

	/**
	 * Removes every row regardless of authority.
	 */
	public static void clearMatchedFriends(Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		db.execSQL("delete from matchedfriend");
		DatabaseHelper.closeCursor(db, null);
	}

	public static void deleteByAuthorityId(int authorityId, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		// The id is passed as a bind argument rather than joined into the SQL text; the other
		// delete methods do the same.
		db.execSQL("delete from matchedfriend where authorityId = ?", new Integer[] { authorityId });
		DatabaseHelper.closeCursor(db, null);
	}

	public static void deleteByLocalId(long localId, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		db.execSQL("delete from matchedfriend where localId = ?", new Long[] { localId });
		DatabaseHelper.closeCursor(db, null);
	}

	public static void deleteById(long id, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		db.execSQL("delete from matchedfriend where id = ?", new Long[] { id });
		DatabaseHelper.closeCursor(db, null);
	}

	public static void deleteByFoundUserId(long foundUserId, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		db.execSQL("delete from matchedfriend where foundUserId = ?", new Long[] { foundUserId });
		DatabaseHelper.closeCursor(db, null);
	}

	public static ArrayList<Friend> getFriendsByAuthorityId(int authorityId, Context context) {
		DatabaseHelper.getInstanceForContext(context);
		// Reads DatabaseHelper.instance directly, so the getInstanceForContext call above must run
		// first.
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		ArrayList<Friend> friends = new ArrayList<Friend>();

		// Column positions are looked up by name below, so the order of this projection can change
		// without breaking the reads.
		Cursor cursor = db.query("matchedfriend", new String[] { "id", "kexinId", "foundUserId", "localId", "isHidden", "matchedPhoneNumber", "matchedEmail",
				"contactName", "authorityId" }, "authorityId = ?", new String[] { authorityId + "" }, null, null, null);

		while (cursor.moveToNext()) {
			Friend friend = new Friend();
			friend.id = cursor.getInt(cursor.getColumnIndex("id"));
			friend.kID = cursor.getLong(cursor.getColumnIndex("kexinId"));
			friend.userId = cursor.getLong(cursor.getColumnIndex("foundUserId"));
			friend.contactsId = cursor.getLong(cursor.getColumnIndex("localId"));
			// Stored booleans come back as integers, and only 1 counts as hidden.
			friend.isHidden = (cursor.getInt(cursor.getColumnIndex("isHidden")) == 1);
			// contactName fills nickName, and matchedPhoneNumber fills number.
			friend.nickName = cursor.getString(cursor.getColumnIndex("contactName"));
			friend.number = cursor.getString(cursor.getColumnIndex("matchedPhoneNumber"));
			friend.authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
			friends.add(friend);
		}
		DatabaseHelper.closeCursor(db, cursor);
		return friends;
	}

	/**
	 * A null context returns false before touching the database. Any query failure is logged and
	 * also gives false, and the finally block hands back db and cursor even if the query threw.
	 */
	public static boolean hasRecord(int authorityId, Context context) {
		if (context == null) {
			return false;
		}

		SQLiteDatabase db = null;
		Cursor cursor = null;
		boolean ret = false;

		String[] columns = new String[] { "id" };
		String[] selectionArgs = new String[] { authorityId + "" };

		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();
			// " limit 1" is appended to the WHERE clause text, so SQLite stops at the first match
			// and the count is 0 or 1.
			cursor = db.query("matchedfriend", columns, "authorityId = ? limit 1", selectionArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				ret = true;
			}
		} catch (Throwable e) {
			Logger.logError("MatchedFriendTableOperation", "has Record error!");
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return ret;
	}

	/**
	 * isHidden goes through ContentValues as a Boolean and is stored as an integer, matching the
	 * == 1 read in getFriendsByAuthorityId. True is returned whenever update returns normally,
	 * however many rows matched id.
	 */
	public static boolean updateLocalIdAndHidden(long id, long localId, boolean isHidden, Context context) {
		ContentValues cv = new ContentValues();
		cv.put("localId", localId);
		cv.put("isHidden", isHidden);

		StringBuffer filter = new StringBuffer();
		filter.append("id").append("  = ?");
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		db.update("matchedfriend", cv, filter.toString(), new String[] { String.valueOf(id) });

		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	/** Deletes the matches of a local contact; see deleteByLocalId. */
	public static void deleteByContactId(long contactId, Context context) {
		deleteByLocalId(contactId, context);
	}
}
