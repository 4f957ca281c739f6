/*
 * Reads and writes rows of the "album" table in a per-user database that DatabaseManager.getUserDb
 * opens for a key. queryOrderId finds an album's orderId by an exact match on four columns.
 * queryOrderIdByName narrows rows in SQL, then compares names after decrypting them with
 * LocalCrypto. insertAlbum adds a row and, for types 1 and 4, makes its orderId equal to the new
 * row id. Each method returns 0 when the album, the context or the database is missing, and passes
 * the database to DatabaseManager.closeCursor once its work is done.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto2.LocalCrypto;
import app.product.AlbumInfo;

public class AlbumDb {

	/**
	 * Returns the orderId of the first row whose albumName, albumType, defaultFlag and authorityId
	 * all equal the given album's values. It returns 0 when no row matches or when the query
	 * throws. The name is compared exactly as the caller passes it, so it has to be in the same
	 * form the table stores.
	 */
	public static int queryOrderId(AlbumInfo albumInfo, Context context,
			String key) {
		if (albumInfo == null || context == null)
			return 0;
		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(key);
		if (db == null)
			return 0;
		StringBuffer whereCause = new StringBuffer();
		whereCause.append("albumName  = ?");
		whereCause.append(" and ");
		whereCause.append("albumType  = ?");
		whereCause.append(" and ");
		whereCause.append("defaultFlag  = ?");
		whereCause.append(" and ");
		whereCause.append("authorityId  = ? ");

		// Every argument is bound as a string, so "" + albumType turns 3 into "3". The four values
		// line up one-to-one, in order, with the four placeholders above.
		String[] arg = { albumInfo.albumName, "" + albumInfo.albumType, "" + albumInfo.defaultFlag,
				"" + albumInfo.authorityId };

		Cursor cursor = null;
		int returnId = 0;
		try {
			cursor = db.query("album", null,
					whereCause.toString(), arg, null, null, null);
			if (cursor != null) {
				int orderId = cursor
						.getColumnIndex("orderId");
				// Only the first matching row is read, so any later duplicates are ignored.
				if (cursor.moveToFirst()) {
					returnId = cursor.getInt(orderId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(db, cursor);
		}
		return returnId;
	}

	/**
	 * Filters by type, default flag and authority id in SQL and matches the name in Java. Stored
	 * names are compared after decryption, not as raw column text.
	 */
	public static int queryOrderIdByName(AlbumInfo albumInfo, Context context,
			String key) {
		if (albumInfo == null || context == null)
			return 0;
		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(key);
		if (db == null)
			return 0;
		StringBuffer whereCause = new StringBuffer();
		whereCause.append("albumType  = ?");
		whereCause.append(" and ");
		whereCause.append("defaultFlag  = ?");
		whereCause.append(" and ");
		whereCause.append("authorityId  = ? ");

		String[] arg = { "" + albumInfo.albumType, "" + albumInfo.defaultFlag,
				"" + albumInfo.authorityId };

		Cursor cursor = null;
		int returnId = 0;
		try {
			cursor = db.query("album", null,
					whereCause.toString(), arg, null, null, null);
			if (cursor != null) {
				LocalCrypto localCrypto = new LocalCrypto();
				int orderId = cursor
						.getColumnIndex("orderId");
				int nameId = cursor.getColumnIndex("albumName");
				// The requested name is decrypted with the album's authorityId. That key fits
				// every candidate row, because the query already limits rows to that authorityId.
				String fixedName=localCrypto.decryptText(albumInfo.albumName, albumInfo.authorityId);
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
						.moveToNext()) {
					// The first decrypted match sets returnId and ends the loop. With no match, or
					// if decryption throws first, the method returns 0.
					if(fixedName.equals(localCrypto.decryptText(cursor.getString(nameId), albumInfo.authorityId))){
						returnId = cursor.getInt(orderId);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseManager.closeCursor(db, cursor);
		}
		return returnId;
	}

	/**
	 * Leaves albumName out of the row when it is null. It also leaves out albumSubType and
	 * authorityId when they are 0, and field3 or field4 when they are null or empty. Returns the
	 * new row id, or -1 if SQLite rejects the insert.
	 */
	public static int insertAlbum(AlbumInfo albumInfo, Context context, String key) {
		if (albumInfo == null || context == null)
			return 0;
		ContentValues values = new ContentValues();
		if (albumInfo.albumName != null)
			values.put("albumName",
					albumInfo.albumName);
		values.put("albumType", albumInfo.albumType);
		if (albumInfo.albumSubType != 0)
			values.put("albumSubType",
					albumInfo.albumSubType);
		if (albumInfo.authorityId != 0)
			values.put("authorityId",
					albumInfo.authorityId);
		values.put("defaultFlag", albumInfo.defaultFlag);
		values.put("field1", albumInfo.field1);
		values.put("field2", albumInfo.field2);
		if(albumInfo.field3!=null && !"".equals(albumInfo.field3))
			values.put("field3", albumInfo.field3);
		if(albumInfo.field4!=null && !"".equals(albumInfo.field4))
			values.put("field4", albumInfo.field4);

		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(key);
		if (db == null)
			return 0;

		long rowId = db.insert("album", null, values);
		// Writes the row id back into the caller's object. The string round trip narrows the long
		// to an int.
		albumInfo.id = Integer.parseInt("" + rowId);

		// album types 1 and 4 use their row id as order id
		if (albumInfo.albumType == 1 || albumInfo.albumType == 4) {
			ContentValues values2 = new ContentValues();
			values2.put("orderId", rowId);
			StringBuffer whereCause = new StringBuffer();
			whereCause.append("_id  = ?");
			// The update targets the row just inserted by its _id. For example, row 42 gets
			// orderId 42, and albumInfo.orderId is set to match.
			db.update("album", values2,
					whereCause.toString(), new String[] { String.valueOf(rowId) });
			albumInfo.orderId = Integer.parseInt("" + rowId);
		}

		// Hands the database back with no cursor to close.
		DatabaseManager.closeCursor(db, null);
		return Integer.parseInt("" + rowId);
	}
}
