/*
 * Keeps pending file transfer tasks as opaque byte blobs in the transferTask table, each tagged
 * "download" or "upload" with a message id and an authority id. The add and get wrappers delegate
 * to insertTask and getTasks with a null Context, as the update and delete methods also do. Update
 * and delete match on msgId or authorityId regardless of type. Every boolean method returns true
 * without checking the affected row count.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;

import java.util.ArrayList;

public class TransferTaskDao {

	public static boolean addDownloadTask(long msgId, int authorityId,
			byte[] taskBytes) {
		return insertTask(msgId, authorityId, "download",
				taskBytes, null);
	}

	public static boolean addUploadTask(long msgId, int authorityId,
			byte[] taskBytes) {
		return insertTask(msgId, authorityId, "upload",
				taskBytes, null);
	}

	public static ArrayList<byte[]> getDownloadTasks(int authority) {
		return getTasks(authority, "download", null);
	}

	public static ArrayList<byte[]> getUploadTasks(int authority) {
		return getTasks(authority, "upload", null);
	}

	/**
	 * Replaces the blob of every task with this msgId, upload and download alike.
	 */
	public static boolean updateTaskBytes(long msgid, byte[] newBytes) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("taskBytes", newBytes);
		String whereClause = "msgId = ?";
		String[] whereArgs = new String[] { msgid + "" };
		DatabaseHelper.getInstanceForContext(null);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.update("transferTask", contentValues, whereClause,
				whereArgs);
		return true;
	}

	/**
	 * Removes both the upload and the download tasks of the authority.
	 */
	public static boolean deleteTasksByAuthority(int authorityId) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(null)
				.getWritableDatabase();
		db.execSQL("delete from transferTask where authorityId = ?",
				new String[] { authorityId + "" });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	public static boolean deleteTasksByMsgId(long msgId) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(null)
				.getWritableDatabase();
		db.execSQL("delete from transferTask where msgId = ?",
				new String[] { msgId + "" });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	public static boolean insertTask(long msgId, int authorityId, String type,
			byte[] taskBytes, Context ctx) {
		ContentValues dataToInsert = new ContentValues();
		// msgId is stored as text, and data1 is set to 1, the marker getTasks requires before it
		// returns a row.
		dataToInsert.put("type", type);
		dataToInsert.put("msgId", msgId + "");
		dataToInsert.put("authorityId", authorityId);
		dataToInsert.put("taskBytes", taskBytes);
		dataToInsert.put("data1", 1);
		DatabaseHelper.getInstanceForContext(ctx);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.insert("transferTask", null, dataToInsert);
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	public static ArrayList<byte[]> getTasks(int authorityId, String type,
			Context ctx) {
		DatabaseHelper.getInstanceForContext(ctx);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from transferTask where type = ? and authorityId = ?",
				new String[] { type, authorityId + "" });
		ArrayList<byte[]> tasks = new ArrayList<byte[]>();
		// Rows come back in no set order. A row is kept only if its blob is non-null and data1 is
		// 1, so the list can be shorter than the row count.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				int existsColumnIndex = cursor
						.getColumnIndex("data1");
				int taskColumnIndex = cursor
						.getColumnIndex("taskBytes");
				byte[] blob = cursor.getBlob(taskColumnIndex);
				int exist = cursor.getInt(existsColumnIndex);
				if (blob != null && exist == 1) {
					tasks.add(blob);
				}
			}
		}
		DatabaseHelper.closeCursor(db, cursor);
		Logger.logInfo("readTasks", type + ": " + tasks.size());
		return tasks;
	}
}
