/*
 * Keeps one integer state per message id in the privatedoc table, through insert, update and
 * lookup methods that each return early when context is null. All three prepare DatabaseHelper
 * with the given context before opening the writable database.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MsgStateDao {
	
	public static boolean insertState(long msgId, Context context, int state){
		if(context == null){
			return false;
		}
		ContentValues val = new ContentValues();
		// Both values are put as strings, and getState reads state back with getInt.
		val.put("msgId", String.valueOf(msgId));
		val.put("state", String.valueOf(state));
		DatabaseHelper.prepare(context);
		SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
		db.insert("privatedoc", null, val);
		DatabaseHelper.closeCursor(db, null);
		return true;
		
	}
	
	public static void updateState(long msgId, Context context, int state) {
		if(context == null){
			return;
		}
		ContentValues val = new ContentValues();
		val.put("state", String.valueOf(state));
		DatabaseHelper.prepare(context);
		SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("msgId").append("  = ? ");
		db.update("privatedoc", val, 
				sql.toString(), 
				new String [] { String.valueOf(msgId)});
		DatabaseHelper.closeCursor(db, null);
		
	}

	public static int getState(long msgId, Context context) {
		if(context == null){
			return -1;
		}
		int state = -1;
		DatabaseHelper.prepare(context);
		SQLiteDatabase db = DatabaseHelper.openHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer();
		sql.append("msgId").append("  = ? ");
		Cursor cursor = db.query("privatedoc", null, sql.toString(), new String []{String.valueOf(msgId)} , null, null, null);
		// Only the first row is read; with no matching row, state stays -1, the same value
		// returned for a null context.
		if(cursor.moveToFirst()){
			state = cursor.getInt(cursor.getColumnIndex("state"));
		}
		cursor.close();
		DatabaseHelper.closeCursor(db, null);
		return state;
	}

}
