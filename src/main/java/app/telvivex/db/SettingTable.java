/*
 * Stores application settings as string values in the SQLite "setting" table, keyed by "key" and
 * stamped with the save time in milliseconds. Typed getters read the string through
 * getStringSetting and parse it, falling back to false or 0; typed setters convert with
 * String.valueOf and go through saveSetting. saveSetting replaces a key by delete plus insert,
 * while saveOrUpdateSetting updates in place and inserts only when no row matched.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;
import app.util.TextUtil;

/**
 * Key/value access to the setting table.
 */
public class SettingTable {

	/**
	 * Delete all settings except the two storage flags.
	 */
	public static boolean clearSettingsExceptStorageFlags(Context context) {
		DatabaseHelper.DatabaseManager dbUtils = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbUtils.getWritableDatabase();
		// Removes every row whose key is not one of the two storage flags named in the arguments;
		// returns false when nothing was deleted, for example when only those two flags exist.
		String where = "key" + " != ?  and " + "key" + " != ? ";
		int deleteCount = db.delete("setting", where, new String[] {"cysanoIsNewAndroidStorage", "cmnIsNewAndroidStorage"});
		DatabaseHelper.closeCursor(db, null);
		return deleteCount > 0;
	}

	public static boolean getBooleanSetting(String key,Context context) {
		String settingString = getStringSetting(key,context);
		// Only the exact, case-sensitive string "true" is true; a missing key ("") or "TRUE" gives
		// false.
		return settingString.equals("true") ? true :false;
	}

	public static int getIntSetting(String key,Context context) {
		String settingString = getStringSetting(key,context);
		try {
			// A missing key, text such as "abc", or a value out of int range such as "3000000000"
			// all give 0, so 0 cannot be told apart from absence.
			return Integer.parseInt(settingString);
		} catch (Exception e) {
		}
		return 0;
	}

	public static long getLongSetting(String key,Context context) {
		String settingString = getStringSetting(key, context);
		try {
			return Long.parseLong(settingString);
		} catch (Exception e) {
		}
		return 0;
	}

	/***
	 * check database has this setting? if has return the value ,else return empty string.
	 */
	public static String getStringSetting(String key,Context context) {
		if (context == null)
			return "";
		String returnString = "";
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = dBcreateTableOperations.getReadableDatabase();
			String[] columnTemp = { "value" };
			cursor = db.query("setting", columnTemp,
					"key" + " = ? ", new String[] { key }, null,
					null, null);
			// From the initial position moveToNext lands on the first row, so moveToFirst stays
			// there and the first matching row's value is used.
			if (null != cursor && cursor.moveToNext())
			{
			    cursor.moveToFirst();
			    returnString = cursor.getString(cursor
			            .getColumnIndex("value"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return returnString;
	}

	public static boolean hasSetting(String key,Context context) {
		// A key stored with an empty value counts as absent.
		return !TextUtil.isEmpty(getStringSetting(key, context));
	}

	public static boolean saveBooleanSetting(String key, boolean value,Context context) {
		return saveSetting(key, String.valueOf(value),context);
	}

	public static boolean saveIntSetting(String key, int value,Context context) {
		return saveSetting(key, String.valueOf(value),context);
	}

	public static boolean saveLongSetting(String key, long value,Context context) {
		return saveSetting(key, String.valueOf(value),context);
	}

	public static boolean saveSetting(String key, String value,Context context){
		if (context == null) {
			return false;
       }

		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		values.put("time", String.valueOf(System.currentTimeMillis()));

		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		long execReturn = -1;
		try {
			db.beginTransaction();
			//before insert ,we must delete the exist setting.
			db.delete("setting", "key" + " = ? ", new String[] { key });
			execReturn = db.insert("setting", null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		}finally{
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		if(execReturn==-1){
			Logger.logError("SettingTableOperation", "saveSetting failed :"+key+" :"+value);
			return false;
		}
		return true;
	}

	public static void saveOrUpdateSetting(String key, String value,Context context){
		if (context == null)
			return;
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		values.put("time", String.valueOf(System.currentTimeMillis()));
		DatabaseHelper.getInstanceForContext(context);
		DatabaseHelper.DatabaseManager dBcreateTableOperations = DatabaseHelper.instance;
		SQLiteDatabase db = dBcreateTableOperations.getWritableDatabase();
		try {
			db.beginTransaction();
			// If no row has the key, update returns 0 and a new row is inserted; errors are
			// swallowed and the caller gets no result.
			if(db.update("setting", values, "key" + " = ? ", new String[] { key })<=0){
				db.insert("setting", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		}finally{
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
	}

	/** See saveSetting. */
	public static boolean putStringSetting(String key, String value, Context context) {
		return saveSetting(key, value, context);
	}

	/** See saveBooleanSetting. */
	public static boolean putBoolean(String key, boolean value, Context context) {
		return saveBooleanSetting(key, value, context);
	}

	/** See getBooleanSetting. */
	public static boolean getBoolean(String key, Context context) {
		return getBooleanSetting(key, context);
	}
}
