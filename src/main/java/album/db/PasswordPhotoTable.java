/*
 * Keeps photo file names for password entries in the backup database's passwordPhoto table.
 * insertPhotos files a list of photos under one new group id from getMaxPhotoId. For each photo it
 * writes two rows with consecutive photo ids from getMaxPhotoPhotoId, one with
 * passwordPhoto_field4 set to 0 and one set to 1. getPhotoNames returns the names of a group's
 * rows whose flag is 0.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.telvivex.db.DatabaseHelper;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class PasswordPhotoTable {

	public static ArrayList<String> getPhotoNames(int groupId, Context context,String keyString) {
		ArrayList<String> photoPaths = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
		StringBuffer selectBuf = new StringBuffer("select * from passwordPhoto where ");
		selectBuf.append("passwordPhoto_field2");
		selectBuf.append(" = ? and ");
		selectBuf.append("passwordPhoto_field4");
		selectBuf.append(" = ?  ");
		
		// Only rows with passwordPhoto_field4 equal to 0 are listed, so each pair of rows written
		// by insertPhotos yields its name once.
		Cursor cursor = db.rawQuery(selectBuf.toString(), new String[]{String.valueOf(groupId),String.valueOf(0)});

		while (cursor.moveToNext()) {
			photoPaths.add(cursor.getString(cursor.getColumnIndex("passwordPhoto_field7")));
		}
		DatabaseManager.closeCursor(db,cursor);
		return photoPaths;
	}

	/**
	 * Returns one above the largest group id in passwordPhoto_field2. Gives 0 for a null cursor,
	 * and -1 when the query throws or yields no row.
	 */
	public static final int getMaxPhotoId(Context context,String keyString) {
		int maxId = -1;
		SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);

		Cursor cursor = null;
		try {
			String sqlStr = "select max(passwordPhoto_field2) from passwordPhoto";

			cursor = db.rawQuery(sqlStr, null);

			if (cursor == null) {
				return 0;
			}

			if (cursor.moveToNext()) {
				maxId = cursor.getInt(0) + 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("ExternalPMPasswordPhotoTableOperation"," queryPMPasswordPhotoItemMaxId == "+e.getMessage());
		}
		finally {
			DatabaseHelper.closeCursor(db,cursor);
		}

		return maxId;
	}
	
	/**
	 * Works like getMaxPhotoId but over passwordPhoto_field1, and gives 1 for a null cursor.
	 */
	public static final int getMaxPhotoPhotoId(Context context,String keyString) {
		int maxId = -1;
		SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);

		Cursor cursor = null;
		try {
			String sqlStr = "select max(passwordPhoto_field1) from passwordPhoto";

			cursor = db.rawQuery(sqlStr, null);

			if (cursor == null) {
				return 1;
			}

			if (cursor.moveToNext()) {
				maxId = cursor.getInt(0) + 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("ExternalPMPasswordPhotoTableOperation"," queryPMPasswordPhotoItemMaxPhotoId == "+e.getMessage());

		}finally {
			DatabaseHelper.closeCursor(db,cursor);
		}

		return maxId;
	}
	
	public static int insertPhotos(Context context, String label, ArrayList<String> list, String keyString) {

		
		int id = getMaxPhotoId(context, keyString);
		SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
		db.beginTransaction();
		for (String photoPath : list) {
			// Without a valid group id every path is skipped, the empty transaction is committed
			// and -1 is returned.
			if (id == -1) {
				continue;
			}
			
			File file = new File(photoPath);
			// Example: if the largest photo id is 9, this photo gets rows 10 and 11. Only the file
			// name is stored, not the full path.
			int photoid = getMaxPhotoPhotoId(context, keyString);
			ContentValues values = new ContentValues();
			
			values.put("passwordPhoto_field1", photoid);
			values.put("passwordPhoto_field2", id);
			values.put("passwordPhoto_field3", label);
			values.put("passwordPhoto_field4", 0);
			values.put("passwordPhoto_field7", file.getName());
			db.insert("passwordPhoto", null, values);
			
			// The same ContentValues is reused, and put replaces each key, so the second row
			// differs from the first only in its photo id and the field4 flag.
			values.put("passwordPhoto_field1", photoid + 1);
			values.put("passwordPhoto_field2", id);
			values.put("passwordPhoto_field3", label);
			values.put("passwordPhoto_field4", 1);
			values.put("passwordPhoto_field7", file.getName());
			db.insert("passwordPhoto", null, values);
		}

		try {
			db.setTransactionSuccessful();
		} catch (Exception e) {
			
		} finally {
			db.endTransaction();
			DatabaseManager.closeCursor(db,null);
		}
		return id;
	}
}
