/*
 * Keeps the local user profile in the myProfile table of the DatabaseHelper database and moves it
 * to and from a UserProfile. loadProfile, loadProfileSummary and getPublicUserId read only the
 * first row. saveProfile inserts a new row, updateProfile and updateProfileForUser rewrite rows
 * matched by userId, and updateHeadPath rewrites headPath in every row. Text columns pass through
 * CryptoFacade: decryptText is applied to values going into the table and encryptText to values
 * coming out, and the head path is also converted between relative and full form by PathUtil. The
 * region is stored as countryId and resolved back through CountryList.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import j.a.a.g.model.Country;
import j.a.a.g.model.CountryList;
import j.a.a.g.crypto.CryptoFacade;
import user.profile.UserProfile;
import app.util.Logger;
import app.util.PathUtil;
import app.util.TextUtil;

public class ProfileDb {
	
	public static void clearProfile(Context context){
		SQLiteDatabase db =DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
		// Deletes every row, so countProfiles returns 0 and getPublicUserId returns null until
		// saveProfile adds a row.
		db.delete("myProfile", null, null);
		DatabaseHelper.closeCursor(db, null);
	}

	/**
	 * get country by its id
	 * 
	 * @param countryId
	 *            the id of country
	 * @return a country object
	 */
	public static Country getCountryById(int countryId, Context context) {
		// A new CountryList is built on each call, including every profile load.
		CountryList countryList = new CountryList(context);
		return countryList.getCountry(countryId);
	}
	
	public static int countProfiles(Context context){
		int count = 0;
		Cursor cursor = null;
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		cursor = db.rawQuery(
				new StringBuffer().append(
						"select count(*) from myProfile ").toString(), null);

		// count(*) returns one row even for an empty table, so the result there is 0.
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		DatabaseHelper.closeCursor(db, cursor);
		return count;
	}
	
	public static String getPublicUserId(Context context){
		String publicUserId=null;
		Cursor cursor = null;
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		cursor = db.rawQuery(
				new StringBuffer().append("select * from myProfile").toString(), null);

		// Reads kexinId from the first row as a long and returns it as text. Returns null when the
		// table is empty.
		if (cursor.getCount() > 0 && cursor.moveToFirst()) {
			publicUserId = String.valueOf(cursor.getLong(cursor.getColumnIndex("kexinId")));
		}
		DatabaseHelper.closeCursor(db, cursor);
		return publicUserId;
	}
	
	/**
	 * load all profile information
	 * 
	 * @param profile
	 */
	public static void loadProfile(UserProfile profile, Context context) {
		if (profile == null) {
			profile = new UserProfile();
		}
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			DatabaseHelper.getInstanceForContext(context);
			db = DatabaseHelper.instance.getWritableDatabase();
			cursor = db.rawQuery(
					new StringBuffer().append(
							"select * from myProfile").toString(), null);

			CryptoFacade crypto = new CryptoFacade();

			// Only the first row is read. The catch block is empty, so if a read throws partway,
			// profile keeps whatever fields were set before the failure, and the finally block
			// still closes the database.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				String localHeadPath = cursor.getString(cursor
						.getColumnIndex("headPath"));
				String fullName = cursor.getString(cursor
						.getColumnIndex("fullName"));
				String bDate = cursor.getString(cursor
						.getColumnIndex("birthday"));
				String mobile = cursor.getString(cursor
						.getColumnIndex("mobile"));
				String email = cursor.getString(cursor
						.getColumnIndex("email"));
				String city = cursor.getString(cursor
						.getColumnIndex("city"));
				String state = cursor.getString(cursor
						.getColumnIndex("state"));
				String company = cursor.getString(cursor
						.getColumnIndex("company"));
				String aboutMe = cursor.getString(cursor
						.getColumnIndex("aboutme"));

				// Numeric columns and gender are copied as stored; only the text columns below
				// pass through CryptoFacade.
				profile.userId = cursor.getLong(cursor
						.getColumnIndex("userId"));
				profile.publicUserId = cursor.getLong(cursor
						.getColumnIndex("kexinId"));
				profile.gender = cursor.getString(cursor
						.getColumnIndex("gender"));
				profile.profileVersion = cursor.getInt(cursor
						.getColumnIndex("versionCode"));
				profile.status = cursor.getInt(cursor
						.getColumnIndex("friendVersionCode"));


				// An empty or null column leaves the matching profile field untouched, so values
				// the caller set earlier survive. The head path goes through encryptText and then
				// PathUtil.toFullPath, the reverse of the order the save methods use.
				if (!TextUtil.isEmpty(localHeadPath)) { 
                    String localPhotoPath = PathUtil.toFullPath(crypto.encryptText(localHeadPath));
                    profile.photoPath = localPhotoPath;
                }
				
				
				
				if (!TextUtil.isEmpty(fullName)) {
					profile.nickName = crypto.encryptText(fullName);
				}
				if (!TextUtil.isEmpty(bDate)) {
					profile.birthday = crypto.encryptText(bDate);
				}
				if (!TextUtil.isEmpty(mobile)) {
					profile.mobile = crypto.encryptText(mobile);
				}
				if (!TextUtil.isEmpty(email)) {
					profile.email = crypto.encryptText(email);
				}
				if (!TextUtil.isEmpty(city)) {
					profile.city = crypto.encryptText(city);
				}
				if (!TextUtil.isEmpty(state)) {
					profile.state = crypto.encryptText(state);
				}
				if (!TextUtil.isEmpty(company)) {
					profile.company = crypto.encryptText(company);
				}
				if (!TextUtil.isEmpty(aboutMe)) {
					profile.aboutMe = crypto.encryptText(aboutMe);
				}
				// A countryId of 0, which saveProfile writes when no region is known, is still
				// passed to getCountryById, and whatever CountryList returns becomes the region.
				int countryId = cursor.getInt(cursor
						.getColumnIndex("countryId"));
				
				Country country = getCountryById(countryId, context);
				profile.region = country;
			}

		} catch (Exception e) {
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
	}

    /**
     * Fills only the id, gender, version, status and region fields, with no CryptoFacade step, for
     * callers that do not need the text fields.
     */
    public static void loadProfileSummary(UserProfile profile, Context context) {
        if (profile == null) {
            profile = new UserProfile();
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        Cursor cursor = db.rawQuery(
                new StringBuffer().append(
                        "select * from myProfile").toString(), null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            profile.userId = cursor.getLong(cursor
                    .getColumnIndex("userId"));
            profile.publicUserId = cursor.getLong(cursor
                    .getColumnIndex("kexinId"));
            profile.gender = cursor.getString(cursor
                    .getColumnIndex("gender"));
            profile.profileVersion = cursor.getInt(cursor
                    .getColumnIndex("versionCode"));
            profile.status = cursor.getInt(cursor
                    .getColumnIndex("friendVersionCode"));
            int countryId = cursor.getInt(cursor
                    .getColumnIndex("countryId"));
            Country country = getCountryById(countryId, context);
            profile.region = country;
        }
        DatabaseHelper.closeCursor(db, cursor);
    }

	/**
	 * save the profile to the local database
	 * 
	 * @param profile
	 * @param context
	 * @return
	 */
	public static boolean saveProfile(UserProfile profile, Context context) {
		if (profile == null || context == null)
			return false;
		CryptoFacade crypto = new CryptoFacade();
		String localHeadPath = profile.photoPath;// for local database
		// The head path is made relative before decryptText, mirroring loadProfile, which applies
		// encryptText and then toFullPath.
		localHeadPath = PathUtil.toRelativePath(localHeadPath);
		localHeadPath = crypto.decryptText(localHeadPath);

		String fullName = crypto.decryptText(profile.nickName);
		String bDate = crypto.decryptText(profile.birthday);
		String mobile = crypto.decryptText(profile.mobile);
		String email = crypto.decryptText(profile.email);
		String city = crypto.decryptText(profile.city);
		String state = crypto.decryptText(profile.state);
		String company = crypto.decryptText(profile.company);
		String aboutMe = crypto.decryptText(profile.aboutMe);

		// the user columns
		ContentValues cv = new ContentValues();
		cv.put("userId", profile.userId);

		cv.put("kexinId", profile.publicUserId);
		cv.put("gender", profile.gender);
		cv.put("versionCode", profile.profileVersion);
		cv.put("friendVersionCode", profile.status);
		cv.put("aboutme", aboutMe);
		cv.put("birthday", bDate);
		cv.put("city", city);
		cv.put("company", company);
		// When the profile has no region, the row gets countryId 0.
		if(profile.getRegion(context)!=null){
			cv.put("countryId", profile.getRegion(context).id);
		}else{
			Logger.logInfo("MyProfileTableOperation", "-----------------setMyProfile addresscountry is null-------");
			cv.put("countryId", 0);
		}
		cv.put("email", email);
		cv.put("fullName", fullName);
		cv.put("headPath", localHeadPath);
		cv.put("mobile", mobile);
		cv.put("state", state);

		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// insert adds a row rather than replacing one. Calling this while a row exists leaves
		// several rows, and the readers above keep using the first. insert returns -1 on failure,
		// which makes this method return false.
		long id = db.insert("myProfile", null, cv);
		DatabaseHelper.closeCursor(db, null);
		if (id < 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * update the user's local header path
	 * 
	 * @param context
	 * @param newHeaderPath
	 *            the complete path to the new header
	 * @return
	 */
	public static boolean updateHeadPath(String newHeaderPath, Context context) {
		if (newHeaderPath == null || context == null) {
			return false;
		}
		CryptoFacade crypto = new CryptoFacade();
		// The path is stored in the same relative, decryptText form that saveProfile writes.
		String encryptedPath = PathUtil.toRelativePath(newHeaderPath);
		encryptedPath = crypto.decryptText(encryptedPath);

		ContentValues cv = new ContentValues();
		cv.put("headPath", encryptedPath);
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// With no selection, every myProfile row gets the new headPath. The method returns true
		// whenever both inputs are non-null, whatever the update changed.
		db.update("myProfile", cv, null,
				null);
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	/**
	 * update one's profile
	 * 
	 * @param profile
	 *           which has been modified
	 * @param context
	 */
	public static boolean updateProfile(UserProfile profile, Context context) {
		if (profile == null || context == null) {
			return false;
		}
		CryptoFacade crypto = new CryptoFacade();
		String localHeadPath = profile.photoPath;// for local database
		localHeadPath = PathUtil.toRelativePath(localHeadPath);
		localHeadPath = crypto.decryptText(localHeadPath);

		String fullName = crypto.decryptText(profile.nickName);
		String bDate = crypto.decryptText(profile.birthday);
		String mobile = crypto.decryptText(profile.mobile);
		String email = crypto.decryptText(profile.email);
		String city = crypto.decryptText(profile.city);
		String state = crypto.decryptText(profile.state);
		String company = crypto.decryptText(profile.company);
		String aboutMe = crypto.decryptText(profile.aboutMe);


		// the user columns
		ContentValues cv = new ContentValues();
		cv.put("aboutme", aboutMe);
		cv.put("birthday", bDate);
		cv.put("city", city);
		cv.put("company", company);
		// Without a region, the stored countryId is left as it is. userId and kexinId are not
		// written, so the row keeps its identity.
		if(profile.getRegion(context)!=null){
			cv.put("countryId", profile.getRegion(context).id);
		}
		
		cv.put("email", email);
		cv.put("fullName", fullName);
		cv.put("gender", profile.gender);
		cv.put("headPath", localHeadPath);
		cv.put("mobile", mobile);
		cv.put("state", state);
		cv.put("versionCode", profile.profileVersion);
		cv.put("friendVersionCode", profile.status);
		
		String selection = "userId = ?";
		String[] selectionArgs = { "" + profile.userId };
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// Returns false when no row has profile.userId.
		int rows = db.update("myProfile", cv, selection, selectionArgs);
		DatabaseHelper.closeCursor(db, null);
		return rows > 0;

	}
	
	
	public static boolean updateProfileForUser(UserProfile profile, Context context, long userId) {
		if (profile == null || context == null) {
			return false;
		}
		CryptoFacade crypto = new CryptoFacade();
		String localHeadPath = profile.photoPath;// for local database
		localHeadPath = PathUtil.toRelativePath(localHeadPath);
		localHeadPath = crypto.decryptText(localHeadPath);

		String fullName = crypto.decryptText(profile.nickName);
		String bDate = crypto.decryptText(profile.birthday);
		String mobile = crypto.decryptText(profile.mobile);
		String email = crypto.decryptText(profile.email);
		String city = crypto.decryptText(profile.city);
		String state = crypto.decryptText(profile.state);
		String company = crypto.decryptText(profile.company);
		String aboutMe = crypto.decryptText(profile.aboutMe);


		// the user columns
		ContentValues cv = new ContentValues();
		cv.put("aboutme", aboutMe);
		cv.put("birthday", bDate);
		cv.put("city", city);
		cv.put("company", company);
		cv.put("countryId", profile.getRegion(context).id);
		cv.put("email", email);
		cv.put("fullName", fullName);
		cv.put("gender", profile.gender);
		cv.put("headPath", localHeadPath);
		cv.put("mobile", mobile);
		cv.put("state", state);
		cv.put("versionCode", profile.profileVersion);
		cv.put("friendVersionCode", profile.status);
		// Unlike updateProfile, this matches on the userId argument and also writes the profile's
		// kexinId and userId, so the matched row can be moved to a new userId. It returns true
		// whatever the update changed.
		cv.put("kexinId", profile.publicUserId);
		cv.put("userId", profile.userId);
		
		String selection = "userId = ?";
		String[] selectionArgs = { "" + userId };
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.update("myProfile", cv, selection, selectionArgs);
		DatabaseHelper.closeCursor(db, null);
		Logger.logInfo("MyProfileTableOperation", "-----------------updateMyProfileEx---------------");
		return true;

	}

	/** The user's public id; see getPublicUserId. */
	public static String getKexinId(Context context) {
		return getPublicUserId(context);
	}
}
