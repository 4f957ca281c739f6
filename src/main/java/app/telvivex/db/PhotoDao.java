/*
 * Keeps encrypted image blobs in the "photo" table, and each row can be found by id or by
 * targetId. DataPacket fields carry the row: timestamp becomes targetId, and length is the
 * authority id, used as the LocalCrypto key and stored beside the blob. reserved receives the new
 * row id. insertPhoto encrypts and stores, the read methods decrypt with the row's stored
 * authorityId, and updatePhoto re-encrypts the blob of the row named by reserved. The three
 * aliases at the end forward to these two.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import j.a.a.g.model.DataPacket;
import app.crypto2.LocalCrypto;

public class PhotoDao {


	public static boolean deletePhoto(long photoId, Context context) {
		if (context == null) {
			return false;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// The result is true whether or not a row had this id; only a null context gives false.
		db.delete("photo", new StringBuffer()
				.append("id").append(" = ? ").toString(),
				new String[] { String.valueOf(photoId) });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	public static Cursor queryPhotos(String[] columns, String selection, String[] selectionArgs, Context context) {
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// The cursor is returned open and the caller closes it; null columns select all, and
		// selection and its args pass through unchanged.
		Cursor c = db.query("photo", columns, selection, selectionArgs, null, null, null);
		return c;
	}

	/**
	 * 根据图片id来获取图片数据
	 * 
	 * @param context
	 * @return
	 */
	public static byte[] getPhotoData(long photoId, Context context) {
		byte[] photoData = null;
		if (context != null) {
			DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			Cursor cursor = db.query("photo",
					new String[] { "data",
							"authorityId" }, "id = ? ",
					new String[] { photoId + "" }, null, null, null);
			// No matching row or a null data blob gives null; otherwise the blob is decrypted with
			// the authorityId stored on the same row.
			if (cursor.moveToFirst()) {

				byte[] photoDataTmp = cursor.getBlob(cursor
						.getColumnIndex("data"));
				int authorityId = cursor.getInt(cursor
						.getColumnIndex("authorityId"));
				if (photoDataTmp != null) {
					LocalCrypto des = new LocalCrypto();
					photoData = des.decryptBytes(photoDataTmp,
							authorityId);
				}
			}
			DatabaseHelper.closeCursor(db, cursor);
		}
		return photoData;

	}

	/**
	 * 根据targetId来获取图片id，成功返回图片id，失败返回0
	 * 
	 * @param targetId
	 * @param context
	 * @return
	 */
	public static int getPhotoIdByTarget(long targetId, Context context) {

		int photoId = 0;

		if (context != null) {

			DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			// targetId is bound as text, matching insertPhoto, which stores packet.timestamp as a
			// string. The first match's id is returned, or 0 when nothing matches or context is
			// null.
			Cursor cursor = db.query("photo", null,
					"targetId = ? ", new String[] { targetId + "" }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					photoId = cursor.getInt(cursor
							.getColumnIndex("id"));

				}
			}
			DatabaseHelper.closeCursor(db, cursor);

		}
		return photoId;
	}

	/**
	 * 根据targetId和type来获取图片id，成功返回图片id，失败返回0
	 * 
	 * @param targetId
	 * @param context
	 * @return
	 */
	public static int getPhotoIdByTargetAndType(long targetId, int photoId,
			Context context) {
		int albumId = 0;
		if (context != null) {

			DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			// The photoId argument is compared against the type column and appended into the SQL
			// as an int, while targetId is bound. albumId holds the matched row's id, or 0 if
			// none.
			Cursor cursor = db.query("photo", null,
					"targetId = ? and type = " + photoId,
					new String[] { targetId + "" }, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					albumId = cursor.getInt(cursor
							.getColumnIndex("id"));
				}
			}
			DatabaseHelper.closeCursor(db, cursor);
		}
		return albumId;
	}

	/**
	 * 根据targetId来获取图片数据
	 * 
	 * @param context
	 * @return
	 */
	public static byte[] getPhotoDataByTarget(long targetId, Context context) {
		byte[] photoData = null;
		if (context != null) {
			DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			Cursor cursor = db.query("photo",
					new String[] { "data",
							"authorityId" }, "targetId = ? ",
					new String[] { targetId + "" }, null, null, null);
			// Decryption works as in getPhotoData, applied to the first row with this targetId.
			if (cursor.moveToFirst()) {

				byte[] photoDataTmp = cursor.getBlob(cursor
						.getColumnIndex("data"));
				int authorityId = cursor.getInt(cursor
						.getColumnIndex("authorityId"));
				if (photoDataTmp != null) {
					LocalCrypto des = new LocalCrypto();
					photoData = des.decryptBytes(photoDataTmp,
							authorityId);
				}
			}
			DatabaseHelper.closeCursor(db, cursor);
		}
		return photoData;
	}

	/**
	 * 插入图片数据
	 * 
	 * @param packet
	 * @param context
	 * @return
	 */
	public static int insertPhoto(DataPacket packet, Context context) {

		int id = 0;
		if (packet == null || context == null) {
			return 0;
		}

		LocalCrypto des = new LocalCrypto();
		// The key is packet.length (the authority id), which is also stored on the row so the read
		// methods can decrypt.
		byte[] secretPhotoData = des.encryptBytes(packet.data,
				packet.length);

		ContentValues values = new ContentValues();

		values.put("type", packet.type);
		// targetId is stored as the decimal string of packet.timestamp.
		values.put("targetId", packet.timestamp + "");
		values.put("data", secretPhotoData);
		values.put("authorityId", packet.length);
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		long result = db.insert("photo", null, values);
		// A failed insert yields -1, which is returned and stored in packet.reserved.
		id = (int) result;
		packet.reserved = (int) result;
		DatabaseHelper.closeCursor(db, null);
		return id;

	}

	/**
	 * 更改图片数据，一次只能更改一个
	 * 
	 * @param packet
	 * @param context
	 * @return
	 */
	public static boolean updatePhoto(DataPacket packet, Context context) {

		if (packet == null || context == null) {
			return false;
		}

		// Only data is rewritten and the row's authorityId column stays unchanged.
		// packet.length (the authority id) must equal the stored one, or the read methods cannot
		// decrypt.
		LocalCrypto des = new LocalCrypto();
		byte[] secretPhotoData = des
				.encryptBytes(packet.data, packet.length);

		ContentValues values = new ContentValues();
        values.put("data", secretPhotoData);

        StringBuffer selection = new StringBuffer();

        selection.append("id").append("  = ?");
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        // The row is chosen by packet.reserved, which insertPhoto fills with the row id; the
        // result is true even when no row matched.
        db.update("photo", values,
                selection.toString(), new String[] { String.valueOf(packet.reserved) });
        DatabaseHelper.closeCursor(db, null);

		return true;
	}

	/** See insertPhoto. */
	public static int savePhoto(DataPacket packet, Context context) {
		return insertPhoto(packet, context);
	}

	/** See insertPhoto. */
	public static int uploadPacket(DataPacket packet, Context context) {
		return insertPhoto(packet, context);
	}

	/** See updatePhoto. */
	public static boolean updatePhotoData(DataPacket packet, Context context) {
		return updatePhoto(packet, context);
	}
}
