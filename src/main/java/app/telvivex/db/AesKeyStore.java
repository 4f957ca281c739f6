/*
 * Stores and reads chat AES key records in the aesKeyChain table of the database that
 * DatabaseHelper opens for a Context. Each record holds the chatId, the key's bytes as keyBytes
 * and the KeyRecord's keySize as authorityId. Every method obtains the DatabaseHelper instance,
 * works on its writable database and then closes through DatabaseHelper.closeCursor.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto.KeyRecord;
import app.util.TextUtil;

import java.util.HashMap;

/**
 * Chat AES keys in the shared DatabaseHelper database, keyed by chatId.
 */
public class AesKeyStore {
	/**
	 * Insert a new aes key into keychain.
	 * 
	 * @param chatId
	 * @param keyRecord
	 * @param context
	 * @return true if the input was valid and the insert was attempted
	 */
	public static boolean insertAesKey(String chatId, KeyRecord keyRecord, Context context) {
		if (!TextUtil.isEmpty(chatId) && keyRecord !=null && context !=null) {
			ContentValues values = new ContentValues();
			values.put("chatId", chatId);
			values.put("keyBytes", keyRecord.encryptedKey);
			values.put("authorityId", keyRecord.keySize);
			DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
			db.insert("aesKeyChain", null, values);
			DatabaseHelper.closeCursor(db, null);
			return true;
		}
		return false;
	}
	
	/**
	 * delete aes keys of given authorityId;
	 * 
	 * @param authorityId
	 * @param context
	 */
	public static void deleteByAuthority(String authorityId, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		// Removes every key row whose authorityId matches, across all chats.
		db.execSQL("delete from aesKeyChain where authorityId = ?", new String[]{authorityId});
		DatabaseHelper.closeCursor(db, null);
	}
	
	/**
	 * Removes all key rows for this chat, so a later getAesKey for it returns null.
	 */
	public static void deleteByChatId(String chatId, Context context) {
		SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		db.execSQL("delete from aesKeyChain where chatId = ?", new String[]{chatId});
		DatabaseHelper.closeCursor(db, null);
	}
	
	public static HashMap<String, KeyRecord> loadAllAesKeys(Context context) {
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		HashMap<String, KeyRecord> map = null;
		Cursor cursor = db.rawQuery(
				new StringBuffer().append("select * from aesKeyChain").toString(),
				null);
		// The map is created even when the table is empty, so callers get an empty map rather than
		// null. Rows with an empty chatId or null keyBytes are skipped. When several rows share a
		// chatId, the last one read replaces the earlier ones.
		map = new HashMap<String, KeyRecord>();
		if (cursor.getCount() > 0) {
			while(cursor.moveToNext()) {
				String chatId = cursor.getString(cursor.getColumnIndex("chatId"));
				int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
				byte[] encryptedKey = cursor.getBlob(cursor.getColumnIndex("keyBytes"));
				
				if (!TextUtil.isEmpty(chatId) && encryptedKey != null) {
					KeyRecord keyRecord = new KeyRecord();
					keyRecord.keySize = authorityId;
					keyRecord.encryptedKey = encryptedKey;
					map.put(chatId, keyRecord);
				}
			}
		}
		DatabaseHelper.closeCursor(db, cursor);
		return map;
	}

	public static KeyRecord getAesKey(String chatId, Context context) {
		if (TextUtil.isEmpty(chatId)) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = db.rawQuery(
				new StringBuffer().append("select * from aesKeyChain where chatId = ? ").toString(),
				new String[]{chatId});
		KeyRecord keyRecord = null;
		// Only the first matching row is used. The result is null for an empty chatId, for no
		// match, or for a row whose keyBytes is null.
		if (cursor.moveToFirst()) {
			int authorityId = cursor.getInt(cursor.getColumnIndex("authorityId"));
			byte[] encryptedKey = cursor.getBlob(cursor.getColumnIndex("keyBytes"));
			if (encryptedKey != null) {
				keyRecord = new KeyRecord();
				keyRecord.keySize = authorityId;
				keyRecord.encryptedKey = encryptedKey;
			}
		}
		DatabaseHelper.closeCursor(db, cursor);
		return keyRecord;
	}
}
