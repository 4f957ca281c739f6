package app.storage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.telvivex.db.DatabaseHelper;
import app.crypto.KeyRecord;
import album.db.DatabaseManager;
import app.util.TextUtil;

/**
 * Per-user RSA keychain rows, read and written through the database DatabaseManager returns for
 * currentUserID.
 */
public class RsaKeyStore {


	/**
	 * Insert a new rsa key into keychain.
	 * 
	 * @param userId
	 * @param keyRecord 
	 * @param context
	 * @return insert success
	 */
	public static boolean insertRsaKey(String userId, KeyRecord keyRecord, Context context, String currentUserID) {
		// An empty userId, a null record or a null context writes nothing and returns false.
		// context is only checked here; the database comes from currentUserID.
		if (!TextUtil.isEmpty(userId) && keyRecord !=null && context !=null) {
			ContentValues values = new ContentValues();
			values.put("userId", userId);
			values.put("keyBytes", keyRecord.encryptedKey);
			// keySize is stored in the authorityId column, the same mapping AesKeyStore uses.
			values.put("authorityId", keyRecord.keySize);
			
			SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentUserID);
			
			long result = db.insert("rsaKeychain", null, values);
		
			DatabaseManager.closeCursor(db, null);
			
			// SQLiteDatabase.insert returns -1 on failure.
			return result != -1;
		}
		return false;
	}
	
	
	/**
	 * delete rsa keys of given userId;
	 * 
	 * @param userId
	 */
	public static void deleteRsaKey(String userId,Context context, String currentUserID){
		
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentUserID);
		
		db.delete("rsaKeychain", "userId = ?", new String[] { userId});
		
		DatabaseManager.closeCursor(db, null);

	}
	
	
	/**
	 * count all the existing rsa records of given userId;
	 * 
	 * @param userId
	 * @param context
	 * @return count
	 */
	public static int countRsaKeys(String userId, Context context, String currentUserID) {
		
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(currentUserID);
		
		int count = 0;
		// count(*) always yields exactly one row, so count is 0 only when no key matches.
		Cursor cursor = db.rawQuery(
				new StringBuffer().append("select count(*) from rsaKeychain where userId = ? ").toString(),
				new String[]{userId});
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		DatabaseManager.closeCursor(db, cursor);
		return count;
	}

	
	
	
}
