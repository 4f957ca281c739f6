/*
 * Stores and reads each chat's personal settings in the chatpersonalset table, one row per
 * authorityId holding a background path, a bgimageid and a font size. Paths starting with
 * "R.drawable" are kept verbatim, while other paths are written through PathUtil.toRelativePath
 * and read back through PathUtil.toAbsolutePath. getOrCreate and insertDefault seed a row with the
 * chat_background_01 drawable. The update and reset methods then change that row in place, so an
 * update for an authorityId that has no row changes nothing.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import j.a.a.g.model.NumberInfo;
import app.util.PathUtil;

public class ChatPersonalSettings {
	/**
	 * Reads the new background from numberInfo.label and the target authorityId from
	 * numberInfo.state, the same fields getOrCreate fills. Returns true for any non-null pair,
	 * whether or not a row matched.
	 */
	public static boolean updateBackground(NumberInfo numberInfo,Context con) {
		if (numberInfo != null && con != null ) {
			ContentValues values = new ContentValues();
			if (numberInfo.label != null && numberInfo.label.startsWith("R.drawable")) {
				values.put("bgimagePath",numberInfo.label);
			} else {
				String localBgImagePath = PathUtil.toRelativePath(numberInfo.label);
				values.put("bgimagePath",localBgImagePath);
			}
			values.put("bgimageid",0);
			StringBuffer buffer = new StringBuffer();
			buffer.append("authorityId");
			// Gives "authorityId  = ?", and the id is bound as a string argument rather than
			// written into the SQL.
			buffer.append(" "+" = ?");
			// Called so that DatabaseHelper.instance is set before the next line reads it.
			DatabaseHelper.getInstanceForContext(con);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			db.update("chatpersonalset",values,buffer.toString(), new String[] {numberInfo.state+""});
			DatabaseHelper.closeCursor(db, null);
			return true;
		} else {
			return false;
		}
	}

	public static boolean updateFontSize(Context con,int authorityId,int textSize) {
		if(con == null){
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("fontsize",textSize);
		StringBuffer buffer = new StringBuffer();
		buffer.append("authorityId");
		buffer.append(" "+" = ?");
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.update("chatpersonalset",values,buffer.toString(), new String[] {authorityId+""});
		return true;
	}
	
	public static void deleteByAuthorityId(Context con,int authorityId){
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(con).getWritableDatabase();
		StringBuffer where = new StringBuffer();
		where.append("authorityId");
		where.append("  = ? ");
		db.delete("chatpersonalset", where.toString(), new String[]{authorityId+""});
		DatabaseHelper.closeCursor(db, null);
	}

	/**
	 * When no row is stored, this inserts the default drawable row and returns a fresh NumberInfo
	 * that nothing was read into, so the defaults appear only on a later call. A null con yields
	 * null.
	 */
	public static NumberInfo getOrCreate(Context con,int authorityId){
		if(con == null){
			return null;
		}
		NumberInfo auInfo = new NumberInfo();
		Cursor cursor = null;
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
		StringBuffer buffer = new StringBuffer();
		buffer.append("authorityId");
		buffer.append("  = ? ");
		cursor = database.query("chatpersonalset", null, buffer.toString(), new String[]{authorityId+""}, null, null, null);
		if (cursor.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("bgimagePath","R.drawable.chat_background_01");
			values.put("authorityId",authorityId);
			database.insert("chatpersonalset", null, values);
		}else{
			// The break ends the loop after one pass, so only the first matching row is read.
			while (cursor.moveToFirst()) {
				// Columns map as _id to kind, authorityId to state and bgimageid to count, and
				// below, fontsize maps to extra.
				auInfo.kind = cursor.getInt(cursor.getColumnIndex("_id"));
				auInfo.state = cursor.getInt(cursor.getColumnIndex("authorityId"));
				auInfo.count = cursor.getInt(cursor.getColumnIndex("bgimageid"));
				String bgimagePath = cursor.getString(cursor.getColumnIndex("bgimagePath"));
				if (bgimagePath != null && !bgimagePath.startsWith("R.drawable")) {
					auInfo.label = PathUtil.toAbsolutePath(bgimagePath);
				} else {
					auInfo.label = bgimagePath;
				}
				auInfo.extra = cursor.getInt(cursor.getColumnIndex("fontsize"));
				break;
			}
		}
		DatabaseHelper.closeCursor(database, cursor);
		return auInfo;
	}
	
	/**
	 * Inserts without first checking for an existing row, unlike getOrCreate.
	 */
	public static boolean insertDefault(Context con,int authorityId){
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase database = DatabaseHelper.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("bgimagePath","R.drawable.chat_background_01");
		values.put("authorityId",authorityId);
		values.put("fontsize",0);
		database.insert("chatpersonalset", null, values);
		DatabaseHelper.closeCursor(database, null);
		return true;
	}

	/**
	 * Restores the default drawable and font size 0, and leaves bgimageid as it is.
	 */
	public static boolean resetBackground(Context con,int authorityId){
		if ( con == null) {
			return false;
		} else {
			DatabaseHelper.getInstanceForContext(con);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("bgimagePath","R.drawable.chat_background_01");
			values.put("fontsize",0);
			StringBuffer buffer = new StringBuffer();
			buffer.append("authorityId");
			buffer.append(" "+" = ?");
			db.update("chatpersonalset",values,buffer.toString(), new String[] {authorityId+""});
			DatabaseHelper.closeCursor(db, null);
			return true;
		}
	}
}
