/*
 * Reads and adds password groups in the backup database's passwordGroup table. insertGroup takes
 * its new id from getMaxGroupId, one above the largest passwordGroup_field1, and returns it.
 * getGroupsByType lists the ids of the groups whose passwordGroup_field4 equals the given type.
 */
package album.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.telvivex.db.DatabaseHelper;
import app.ui.passwordstate.PasswordStateHolder;

import java.util.ArrayList;

public class PasswordGroupTable {

	public static ArrayList<PasswordStateHolder> getGroupsByType(int type, Context context,String keyString) {

		SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
		ArrayList<PasswordStateHolder> groups = new ArrayList<PasswordStateHolder>();

		StringBuffer buf = new StringBuffer("select * from passwordGroup ");
		buf.append("where ");
		buf.append("passwordGroup_field4").append(" = ? ");

		Cursor cursor = db.rawQuery(buf.toString(), new String[]{String.valueOf(type)});

		while (cursor.moveToNext()) {
			PasswordStateHolder group = new PasswordStateHolder();
			// Only the group id column is read, into count; no other column is loaded.
			group.count = cursor.getInt(cursor.getColumnIndex("passwordGroup_field1"));
			groups.add(group);
		}
		DatabaseManager.closeCursor(db,cursor);
		return groups;
	}
	
	/**
	 * Returns one above the current maximum id, for example 4 when the largest is 3. Gives 1 for a
	 * null cursor, and -1 when the query throws or yields no row.
	 */
	public static final int getMaxGroupId(Context context,String keyString) {
		int maxId = -1;
		SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);

		Cursor cursor = null;
		try {
			String sqlStr = "select max(passwordGroup_field1) from passwordGroup";

			cursor = db.rawQuery(sqlStr, null);

			if (cursor == null) {
				return 1;
			}

			if (cursor.moveToNext()) {
				maxId = cursor.getInt(0) + 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally {
            DatabaseHelper.closeCursor(db,cursor);
		}

		return maxId;
	}
	
	public static int insertGroup(Context context, String keyString, String name, int groupType) {
		
		int id = getMaxGroupId(context,keyString);
		SQLiteDatabase db = DatabaseManager.getInstance().getBackupDb(keyString);
		if(db == null) {return -1;}
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("passwordGroup_field1", id);
			values.put("passwordGroup_field2", "");
			values.put("passwordGroup_field4", name);

			// Group type 1 is stored as flag 1 in passwordGroup_field5, and every other type as 0.
			if (groupType == 1) {
				values.put("passwordGroup_field5", 1);
			} else {
				values.put("passwordGroup_field5", 0);
			}
			db.insert("passwordGroup", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			
		} finally {
			db.endTransaction();
			DatabaseManager.closeCursor(db,null);
		}
		return id;
	}

	/** See getGroupsByType. */
	public static ArrayList<PasswordStateHolder> queryGroups(int type, Context context, String keyString) {
		return getGroupsByType(type, context, keyString);
	}
}
