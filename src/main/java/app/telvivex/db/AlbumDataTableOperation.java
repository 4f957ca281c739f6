/*
 * Stores and removes rows of the local albumdata table, keeps the related album rows in step
 * through AlbumDao, and reads images from the device MediaStore. Database access goes through
 * DatabaseHelper, and every method that uses DatabaseHelper.instance calls getInstanceForContext
 * first to set it, except updateFieldByMsgId, which needs an earlier call to have done so. Rows
 * map onto AlbumData through a fixed pairing of columns to fields: insertAlbumData writes it, and
 * the getters and list methods read it back, with paths made relative on write and full on read.
 * The save methods find or create an album of type 2 or 5 for the right user and insert one row
 * per chat image or video. The delete methods remove rows, the files the rows point to and, when
 * an album empties or a user's data is wiped, the album rows.
 */
package app.telvivex.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import app.analytics.AnalyticsReporter;
import app.call.media.CallPlusManager;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.product.AlbumInfo;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PathUtil;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.albums.VisibleAlbumData;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;

/** Operations on the albumdata table and on the device's media store. */
public class AlbumDataTableOperation {


	/**
	 * Rewrites the aId column of one row by reading the whole row, replacing photoCount (which
	 * insertAlbumData writes to aId), then deleting the row and inserting it again. The msgId
	 * argument is matched against the _id column, not msgId. aId must parse as an int, or
	 * NumberFormatException reaches the caller before anything is deleted. The reinserted row is
	 * written without an _id, so SQLite assigns one and insertAlbumData stores it in data.type;
	 * callers that hold the old _id may no longer find the row.
	 */
	public static boolean updateAId(String aId,String msgId,Context mContext) {



		AlbumData data = getAlbumDataById(msgId,mContext);
		data.photoCount = Integer.parseInt(aId);

		// The old row goes first and the copy is inserted after, so the table never holds both the
		// old and the new aId for this entry.
		deleteAlbumData(msgId,mContext);
		boolean b = insertAlbumData(data, mContext);
		return b;
	}

	/**
	 * Sets backupState to 0 on every albumdata row inside one transaction. Every path returns
	 * false, so the result carries no success signal. Errors are printed and the transaction rolls
	 * back.
	 */
	public static boolean resetAllBackupState(Context mContext){
		DatabaseHelper.getInstanceForContext(mContext);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("backupState",0);
		try {
			db.beginTransaction();

			// A null where clause makes the update cover every row in the table.
			db.update("albumdata",values,null,null);
			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			// endTransaction commits only if setTransactionSuccessful was reached; after an
			// exception it rolls the update back.
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return false;
	}

	/**
	 * Sets backupState to 1 on every row whose imageUrl is in imagePaths, using one UPDATE with an
	 * IN list. The paths are compared with the stored imageUrl text, which insertAlbumData writes
	 * through PathUtil.toRelativePath, so callers must pass paths in that stored form to match.
	 * Every path returns false.
	 */
	public static boolean markImagesBackedUp(Context mContext,ArrayList<String> imagePaths){
		DatabaseHelper.getInstanceForContext(mContext);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		ContentValues values = new ContentValues();
		values.put("backupState",1);
		try {
            StringBuffer imageSB = new StringBuffer();
            imageSB.append("(");
		    // Builds the IN list with each path escaped by sqlEscapeString, which wraps it in
		    // single quotes and doubles any quote inside. For example, a.jpg and b'x.jpg become
		    // ('a.jpg','b''x.jpg'), and the comma is left off after the last entry.
		    for(int i=0;i<imagePaths.size();i++){
		        if(i==imagePaths.size()-1){
                    imageSB.append(DatabaseUtils.sqlEscapeString(String.valueOf(imagePaths.get(i))));
                }else{
                    imageSB.append(DatabaseUtils.sqlEscapeString(String.valueOf(imagePaths.get(i)))+",");
                }
            }
            imageSB.append(");");

			db.beginTransaction();

			db.execSQL("update albumdata set backupState = '1' where imageUrl in "+imageSB.toString());

			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return false;
	}

	/**
	 * Sets field2 of every row whose msgId matches to newField. It uses DatabaseHelper.instance
	 * without calling getInstanceForContext, so another method must already have set that field.
	 * field2 is the column that listOwnType2Albums and listAlbumsByTypeAndAId filter on with
	 * field2 > 0. The result is true whether or not any row matched.
	 */
	public static boolean updateFieldByMsgId(long msgId,Context mContext,int newField){

		ContentValues values = new ContentValues();
		values.put("field2",newField);

		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		StringBuffer selectCondition = new StringBuffer();
		// msgId is a long, so placing it straight into the where text can only yield digits and an
		// optional minus sign.
		selectCondition.append("msgId="+msgId);
		db.update("albumdata", values, selectCondition.toString(), null);
		DatabaseHelper.closeCursor(db, null);

		return true;

	}

	/**
	 * The video form of markVideosBackedUp's image twin: it sets backupState to 1 on rows whose
	 * stored videoUrl is in videoPaths. Paths are escaped and joined as in markImagesBackedUp, and
	 * every path returns false.
	 */
	public static boolean markVideosBackedUp(Context mContext,ArrayList<String> videoPaths){
		DatabaseHelper.getInstanceForContext(mContext);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		try {
			StringBuffer videoSB = new StringBuffer();
			videoSB.append("(");
			for(int i=0;i<videoPaths.size();i++){

				if(i==videoPaths.size()-1){
					videoSB.append(DatabaseUtils.sqlEscapeString(String.valueOf(videoPaths.get(i))));
				}else{
					videoSB.append(DatabaseUtils.sqlEscapeString(String.valueOf(videoPaths.get(i)))+",");

				}
			}
			videoSB.append(");");

			db.beginTransaction();

			db.execSQL("update albumdata set backupState = '1' where videoUrl in "+videoSB.toString());

			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return false;
	}


	/**
	 * Check hidden images count
	 */
	public static boolean canAddImage(Context mContext,String authorityId,int countLimit){
		// Returns false when the albumType 1 rows already number at least 500 minus countLimit.
		// The count covers every albumType 1 row, whatever authorityId is passed. For example,
		// with countLimit 20, 480 rows give 480 >= 480 and so false, while 479 rows go on to the
		// session check.
		DatabaseHelper.getInstanceForContext(mContext);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		StringBuffer selectCondition = new StringBuffer();
		selectCondition.append("albumType");
		selectCondition.append(" = ?");

		Cursor cursor = db.query("albumdata", null, selectCondition.toString(),
				new String[] { "1" }, null, null, null);

		if (null != cursor && cursor.getCount() >= (500-countLimit)) {
			DatabaseHelper.closeCursor(db, cursor);
			return false;
		} else if(UserSession.getInstance().lastLoginTime >= 1024L){
			return false;
		}
		else {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			return true;
		}

	}



	/**
	 * Reports whether the MediaStore image query returns at least one row. count never goes above
	 * 1 because only the first row is checked. Any exception gives false, including a permission
	 * refusal, a null cursor or a context that is not an Activity (it is cast to one). A device
	 * with no images also gives false.
	 */
	public static boolean hasMediaPermission(Context context){

		String[] proj = {MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};
        Cursor cursor = null;
		int count = 0;
		try {
			cursor = ((Activity) context).getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					proj, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
                cursor.moveToNext();
                count++;
			}
			cursor.close();

		}catch (Exception e){
			Logger.logInfo("AlbumDataTableOperation","permission err :"+e.getLocalizedMessage());
		}
		return count > 0;
	}

	/** Check hidden videos count */
	public static boolean canAddVideo(Context mContext,String authorityId,int countLimit) {
		// Same rule as canAddImage, but for albumType 4 rows and a cap of 30 minus countLimit. For
		// example, with countLimit 0, 30 rows give false and 29 go on to the session check.
		DatabaseHelper.getInstanceForContext(mContext);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		StringBuffer selectCondition = new StringBuffer();
		selectCondition.append("albumType");
		selectCondition.append(" = ?");

		Cursor cursor = db.query("albumdata", null, selectCondition.toString(),
				new String[] { "4" }, null, null, null);
		if (null != cursor && cursor.getCount() >= (30-countLimit)) {
			DatabaseHelper.closeCursor(db, cursor);
			return false;
		} else if(UserSession.getInstance().lastLogoutTime >= 3072){
			return false;
		}else {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			return true;
		}

	}

	/**
	 * Deletes the row whose _id equals msgId. It returns false for a null argument or when the
	 * delete throws, and true otherwise, even when no row matched.
	 */
	public static boolean deleteAlbumData(String msgId, Context context) {
		if (msgId == null || context == null) {
			return false;
		}
		try {
			DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			StringBuffer selectCondition = new StringBuffer();
			selectCondition.append("_id");
			selectCondition.append("  = ?");
			db.delete("albumdata", selectCondition.toString(),
					new String[] { msgId });

			DatabaseHelper.closeCursor(db, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("AlbumDataTableOperation",e.getMessage());
		}
		return false;

	}

	/**
	 * Deletes every albumdata row of album albumId. It leaves the album row and the media files in
	 * place; deleteAlbumOfType2 and deleteAlbumOfType5 remove the album row right after.
	 */
	public static void deleteByAlbumId(long albumId,Context context){
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer selectCondition = new StringBuffer();
		selectCondition.append("aId");
		selectCondition.append("  = ?");
		db.delete("albumdata", selectCondition.toString(),
				new String[] { String.valueOf(albumId) });
	}

	/**
	 * Delete album data by message id.
	 *
	 * @param msgId message id
	 * @param context context
	 */
	public static boolean deleteByMsgId(long msgId,Context context) {
		// A msgId of 0 is refused at once. Otherwise the first row with this msgId gives the aId
		// of its album, and when that album holds only this one row, the album row is removed
		// through AlbumDao. All rows with the msgId are then deleted. The result is true even when
		// no row matched.
		if (0 == msgId) {
			return false;
		}
		StringBuffer selectCondition = new StringBuffer();
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query("albumdata", null, selectCondition.append("msgId").append("  = ?").toString(), new String[] { String.valueOf(msgId) }, null, null, null);

		if(cursor.moveToFirst()){
			int aId = cursor.getInt(cursor.getColumnIndex("aId"));
			StringBuffer selectCondition2 = new StringBuffer();
			selectCondition2.append("aId");
			selectCondition2.append("  = ?");
			Cursor c = db.query("albumdata", new String[]{"aId"}, selectCondition2.toString(), new String[]{String.valueOf(aId)}, null, null, null);
			// last item of the album: remove the album too
			if(c.getCount() == 1){
				AlbumDao.deleteAlbum(aId,context);
			}
			c.close();
		// selectCondition still holds "msgId  = ?" from the query above, so the same where clause
		// is used for the delete.
		db.delete("albumdata", selectCondition.toString(),
				new String[]{String.valueOf(msgId)});
		}
		DatabaseHelper.closeCursor(db, cursor);
		return true;
	}

	/**
	 * Removes received chat images (albumType 2 with deleteTimeFlag 1) once DateUtil.daysBetween
	 * puts endTimeToModify and receiveTime at least 2 days apart. For each such row, it deletes
	 * the chat message, the image file, its thumbnail and the row itself. The result is always
	 * true.
	 */
	public static boolean deleteExpiredReceived(String endTimeToModify, Context context) {
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer selectCondition = new StringBuffer();
		selectCondition.append("albumType");
		selectCondition.append("  = ? and ");
		selectCondition.append("deleteTimeFlag");
		selectCondition.append("  = ? ");
		Cursor cursor = db.query("albumdata", null, selectCondition.toString(), new String[] { "2", "1" }, null, null, null);
		cursor.moveToFirst();
		// For an empty result, isAfterLast is already true after moveToFirst, so the loop does not
		// run.
		while (!cursor.isAfterLast()) {
			int days = 0;
			String receiveTime = cursor.getString(cursor.getColumnIndex("receiveTime"));
			days = Integer.valueOf(DateUtil.daysBetween(endTimeToModify,receiveTime));
			if (days >= 2) {
				// This local named aId holds the row's _id column, which deleteAlbumData matches
				// on below.
				String aId = cursor.getString(cursor.getColumnIndex("_id"));
				ChatGroupMessageTableOperation.deleteMessageById(Integer.parseInt(cursor.getString(cursor.getColumnIndex("msgId"))),context);
				String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));
				imageUrl = PathUtil.toFullPath(imageUrl);
				File file = new File(imageUrl);
				// The thumbnail sits under receive/thumbnails. For example, /x/receive/a.jpg
				// becomes /x/receive/thumbnails/a.jpg. replace changes every occurrence of receive
				// in the path, not only the folder name.
				String thumbnailPath = imageUrl.replace("receive", "receive/thumbnails");
				File thumbnail = new File(thumbnailPath);
				FileUtils.deleteFile(file);
				FileUtils.deleteFile(thumbnail);
				AlbumDataTableOperation.deleteAlbumData(String.valueOf(aId),context);
			}
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);

		return true;
	}

	/**
	 * Delete the type 2 album of the given user and its data.
	 * */
	public static void deleteAlbumOfType2(long authorityId,Context context){
		// The data rows are deleted before the album row, using the id of the album found, so no
		// row is left pointing at a removed album. Files on disk are not touched. When no album of
		// type 2 exists for authorityId, nothing happens.
		AlbumInfo info = AlbumDao.getAlbum(2+"",authorityId,context);
		if(info!=null){
			AlbumDataTableOperation.deleteByAlbumId(info.id, context);
			AlbumDao.deleteAlbum(info.id, context);
		}
	}

	/**
	 * Delete the type 5 album of the given user and its data.
	 * */
	public static void deleteAlbumOfType5(long authorityId,Context context){
		// Same order as deleteAlbumOfType2, for the album of type 5. Only database rows are
		// removed.
		AlbumInfo info = AlbumDao.getAlbum(5+"",authorityId,context);
		if(info!=null){
			AlbumDataTableOperation.deleteByAlbumId(info.id, context);
			AlbumDao.deleteAlbum(info.id, context);
		}
	}



	/**
	 * Reports whether any albumType 1 row belongs to an album whose authorityId matches. Because
	 * the where clause tests al.authorityId, rows with no matching album give NULL there and drop
	 * out, so the left join acts like an inner join.
	 */
	public static boolean hasImageAlbumOfAuthority(Context mContext,String authorityId){
		DatabaseHelper.getInstanceForContext(mContext);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();
		String sql ="select alb._id from albumdata alb " +
				"left join album al on al._id=alb.aId " +
				"where alb.albumType = 1 " +
				"and al.authorityId = ? ";
		Cursor cursor = db.rawQuery(sql, new String[]{authorityId});
		if(cursor.getCount()>0){
			DatabaseHelper.closeCursor(db, cursor);

			return true;
		}
		DatabaseHelper.closeCursor(db, cursor);

		return false;
	}

	/**
	 * Reads the row whose _id equals imageId. It returns null only for a null context; when no row
	 * matches, it returns a fresh AlbumData with default field values.
	 */
	public static AlbumData getAlbumDataById(String imageId, Context context) {
		AlbumData info = new AlbumData();
		if (null == context) {
			return null;
		}
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer selectCondition = new StringBuffer();
		selectCondition.append("_id");
		selectCondition.append("  = ? ");
		Cursor cursor = db.query("albumdata", null, selectCondition.toString(), new String[] { imageId }, null,
				null, null);
		if (cursor.moveToFirst()) {
			// Column-to-field pairing, which insertAlbumData writes in reverse: _id to type, aId
			// to photoCount, imageUrl to title, videoFlag to privacy, videoTime to owner, videoUrl
			// to ownerName, authorityId to flag, albumType to coverHeight, field3 to thumbnail,
			// msgId to createTime, field2 to visibility, receiveTime to coverPath, sendOtherFlag
			// to coverWidth, and deleteTimeFlag to sortOrder. The two path columns are stored
			// relative and widened here with toFullPath.
			info.type = cursor.getInt(cursor.getColumnIndex("_id"));
			info.photoCount = cursor.getInt(cursor.getColumnIndex("aId"));
			info.title = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
			info.privacy = cursor.getInt(cursor.getColumnIndex("videoFlag"));
			info.owner = cursor.getString(cursor.getColumnIndex("videoTime"));
			info.ownerName = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
			info.flag = cursor.getInt(cursor.getColumnIndex("authorityId"));
			info.coverHeight = cursor.getInt(cursor.getColumnIndex("albumType"));
			info.thumbnail = cursor.getString(cursor.getColumnIndex("field3"));
			info.createTime = cursor.getLong(cursor.getColumnIndex("msgId"));
			info.visibility = cursor.getInt(cursor.getColumnIndex("field2"));
			info.coverPath = cursor.getString(cursor.getColumnIndex("receiveTime"));
			info.coverWidth = cursor.getInt(cursor.getColumnIndex("sendOtherFlag"));
			info.sortOrder = cursor.getInt(cursor.getColumnIndex("deleteTimeFlag"));
		}
		DatabaseHelper.closeCursor(db, cursor);
		return info;
	}

	/**
	 * Same as getAlbumDataById but matched on the msgId column. This variant does not read
	 * authorityId, receiveTime, sendOtherFlag or deleteTimeFlag.
	 */
	public static AlbumData getAlbumDataByMsgId(long msgId,Context context){
		// Uses the same pairing as getAlbumDataById, but only the first row with this msgId is
		// read. It returns a default AlbumData when none matches, and null for a null context.
		AlbumData info = new AlbumData();
		if (null == context) {
			return null;
		}
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer selectCondition = new StringBuffer();
		selectCondition.append("msgId");
		selectCondition.append("  = ? ");
		Cursor cursor = db.query("albumdata", null, selectCondition.toString(), new String[] { String.valueOf(msgId) }, null,
				null, null);
		if (cursor.moveToFirst()) {
			info.type = cursor.getInt(cursor.getColumnIndex("_id"));
			info.photoCount = cursor.getInt(cursor.getColumnIndex("aId"));
			info.createTime = cursor.getLong(cursor.getColumnIndex("msgId"));
			info.coverHeight = cursor.getInt(cursor.getColumnIndex("albumType"));
			info.title = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
			info.privacy = cursor.getInt(cursor.getColumnIndex("videoFlag"));
			info.owner = cursor.getString(cursor.getColumnIndex("videoTime"));
			info.ownerName = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
			info.visibility = cursor.getInt(cursor.getColumnIndex("field2"));
			info.thumbnail = cursor.getString(cursor.getColumnIndex("field3"));
		}
		DatabaseHelper.closeCursor(db, cursor);
		return info;
	}

	/**
	 * Counts every albumdata row. It stays 0 when the cursor is null or has no row.
	 */
	public static int countAlbumData(Context context) {
		int result = 0;
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		/** count(*)     result */
		Cursor cursor = db.rawQuery("select count(*) from albumdata",null);
		// A fresh cursor sits before its first row, so moveToNext lands on the single count row.
		if (null != cursor && cursor.moveToNext())
			result = cursor.getInt(0);
		DatabaseHelper.closeCursor(db, cursor);
		return result;
	}

	/** Get media albums for hidden list. */
	public static ArrayList<AlbumData> listAlbumsByTypeAndAId(Context context, String aId, String albumType) {
		// Lists the rows of album aId that have the given albumType, newest _id first. It returns
		// null for a null context and an empty list when nothing matches.
		ArrayList<AlbumData> albums = new ArrayList<AlbumData>();
		if (null == context) {
			return null;
		}
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("albumType");
		sb.append("  = ?");
		sb.append(" AND ");
		sb.append("aId");
		sb.append("  = ?");
		Cursor cursor = null;

		// For type 2, rows must also have field2 > 0. saveChatAlbum stores its direction argument
		// in field2, so a row saved with direction 3 is listed and one saved with direction 0 is
		// left out.
		if(!"2".equals(albumType)){
			cursor = db.query("albumdata", null, sb.toString(), new String[] {
					albumType, aId }, null, null,
					"_id desc");
		}else{
			cursor = db.query("albumdata", null, sb
					.append(" AND ").append("field2").append("  > ?")
					.toString(), new String[] { albumType, aId, "0" }, null, null, "_id desc");
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AlbumData info = new AlbumData();
			info.type = cursor.getInt(cursor.getColumnIndex("_id"));
			info.coverHeight = cursor.getInt(cursor.getColumnIndex("albumType"));
			info.photoCount = cursor.getInt(cursor.getColumnIndex("aId"));
			info.title = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
			info.createTime = cursor.getLong(cursor.getColumnIndex("msgId"));
			info.coverWidth = cursor.getInt(cursor.getColumnIndex("sendOtherFlag"));
			info.privacy = cursor.getInt(cursor.getColumnIndex("videoFlag"));
			info.owner = cursor.getString(cursor.getColumnIndex("videoTime"));
			info.ownerName = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
			info.visibility = cursor.getInt(cursor.getColumnIndex("field2"));
			info.thumbnail = cursor.getString(cursor.getColumnIndex("field3"));
			albums.add(info);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return albums;
	}

	/** Load media data by authority id and album type. */
	public static ArrayList<AlbumData> listAlbumsByAuthority(String authorityId, String albumType, Context context) {
		// Lists the rows of one authorityId and albumType, newest _id first. Only _id, imageUrl,
		// videoFlag, videoUrl, msgId, sendOtherFlag and albumType are read, so the other AlbumData
		// fields keep their defaults. It returns null for a null context.
		ArrayList<AlbumData> albums = new ArrayList<AlbumData>();
		if (null == context) {
			return null;
		}
		DatabaseHelper.DatabaseManager dbHelper = DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("authorityId");
		sb.append("  = ?").append(" AND ").append("albumType").append("  = ?");
		Cursor cursor = db.query("albumdata", null, sb.toString(), new String[] {
				authorityId, albumType }, null, null, "_id desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AlbumData info = new AlbumData();
			info.type = cursor.getInt(cursor.getColumnIndex("_id"));
			info.title = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
			info.privacy = cursor.getInt(cursor.getColumnIndex("videoFlag"));
			info.ownerName = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
			info.createTime = cursor.getLong(cursor.getColumnIndex("msgId"));
			info.coverWidth = cursor.getInt(cursor.getColumnIndex("sendOtherFlag"));
			info.coverHeight = cursor.getInt(cursor.getColumnIndex("albumType"));
			albums.add(info);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return albums;
	}

	/**
	 * Lists the current session user's type 2 rows that have field2 > 0, newest first. The user id
	 * is turned into text to bind as a query argument. It returns null for a null context.
	 */
	public static ArrayList<AlbumData> listOwnType2Albums(Context context) {

		String authorityId = UserSession.getInstance().getCurrentUserId() + "";

		ArrayList<AlbumData> albums = new ArrayList<AlbumData>();
		if (null == context) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("albumType").append("  = ?").append(" AND ");
		sb.append("authorityId").append("  = ?").append(" AND ").append("field2").append(" > ?");
		// Binding "0" compares field2 as greater than zero; rows saved with a direction of 0 or
		// below stay hidden.
		Cursor cursor = db.query("albumdata", null, sb.toString(), new String[] {"2", authorityId,"0"}, null, null,
				"_id desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AlbumData info = new AlbumData();
			info.type = cursor.getInt(cursor.getColumnIndex("_id"));
			info.photoCount = cursor.getInt(cursor.getColumnIndex("aId"));
			info.title = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
			info.createTime = cursor.getLong(cursor.getColumnIndex("msgId"));
			info.coverWidth = cursor.getInt(cursor.getColumnIndex("sendOtherFlag"));
			info.privacy = cursor.getInt(cursor.getColumnIndex("videoFlag"));
			info.owner = cursor.getString(cursor.getColumnIndex("videoTime"));
			info.ownerName = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
			info.visibility = cursor.getInt(cursor.getColumnIndex("field2"));
			albums.add(info);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return albums;
	}

	/**
	 * Lists the current user's type 5 rows, newest first, with no field2 filter. saveVideoAlbum
	 * never sets visibility, so such a filter would have nothing to test.
	 */
	public static ArrayList<AlbumData> listOwnType5Albums(Context context) {

		String authorityId = UserSession.getInstance().getCurrentUserId() + "";

		ArrayList<AlbumData> albums = new ArrayList<AlbumData>();
		if (null == context) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("albumType").append("  = ?").append(" AND ");
		sb.append("authorityId").append("  = ?");
		Cursor cursor = db.query("albumdata", null, sb.toString(), new String[] {"5", authorityId}, null, null,
				"_id desc");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AlbumData info = new AlbumData();
			info.type = cursor.getInt(cursor.getColumnIndex("_id"));
			info.photoCount = cursor.getInt(cursor.getColumnIndex("aId"));
			info.title = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("imageUrl")));
			info.createTime = cursor.getLong(cursor.getColumnIndex("msgId"));
			info.coverWidth = cursor.getInt(cursor.getColumnIndex("sendOtherFlag"));
			info.privacy = cursor.getInt(cursor.getColumnIndex("videoFlag"));
			info.owner = cursor.getString(cursor.getColumnIndex("videoTime"));
			info.ownerName = PathUtil.toFullPath(cursor.getString(cursor.getColumnIndex("videoUrl")));
			albums.add(info);
			cursor.moveToNext();
		}
		DatabaseHelper.closeCursor(db, cursor);
		return albums;
	}

	/**
	 * Get all images of device.
	 */
	public static ArrayList<VisibleAlbumData> listDeviceImages(Context context) {
		// Lists the device's MediaStore images, newest _ID first. Only entries whose DATA path is
		// non-null and exists on disk are kept. The context must be an Activity because of the
		// cast. An exception is logged, and the images gathered so far are returned. A null cursor
		// gives an empty list.
		ArrayList<VisibleAlbumData> imageList = new ArrayList<VisibleAlbumData>();

		if (null == context) {
			return null;
		}
		Cursor cursor = null;
		try {
			cursor = ((Activity) context).getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null, null, null, MediaStore.Images.Media._ID + " desc");
			if (null != cursor) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					VisibleAlbumData image = new VisibleAlbumData();
					image.id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					image.path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
					if (null!=image.path && new File(image.path).exists()){
						imageList.add(image);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
		}catch (Exception e){
			Logger.logInfo("AlbumDataTableOperation","permission err :"+e.getLocalizedMessage());
		}
		return imageList;
	}
	/** Get thumbnail info. */
	public static String getThumbnailPath(Context context, int imageId) {
		// Looks up the MediaStore thumbnail of imageId and returns its DATA path. The result is
		// null when there is no row, the DATA column is absent, the file no longer exists, or the
		// query throws.
		String path = null;
		Cursor cursor = null;
			try {

				 StringBuffer condition = new StringBuffer();
				 condition.append(MediaStore.Images.Thumbnails.IMAGE_ID);
				 condition.append("  = ?");
				cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
						null, condition.toString(),
						new String[] {imageId +""},
						null);
				if (null == cursor) {
					return null;
				}
				cursor.moveToFirst();
				int position = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
				// getColumnIndex returns -1 for a missing column, and reading at -1 would throw,
				// so both the row count and the index are checked.
				if (cursor.getCount() > 0 && position >= 0) {
					path = cursor.getString(position);
				}
				cursor.close();

				// MediaStore can list a thumbnail whose file is gone, so the path is checked on
				// disk before it is returned.
				if (path!=null && !new File(path).exists()){
					path=null;
				}
			} catch (Exception e) {
				Logger.logInfo("AlbumDataTableOperation","permission err :"+e.getLocalizedMessage());
			}

		return path;
	}



	/**
	 * Same check as hasImageAlbumOfAuthority, for albumType 4 rows. The where clause on
	 * al.authorityId again drops rows that have no matching album.
	 */
	public static boolean hasVideoAlbumOfAuthority(Context mContext,String authorityId){
		DatabaseHelper.getInstanceForContext(mContext);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();
		String sql ="select alb._id from albumdata alb " +
				"left join album al on al._id=alb.aId " +
				"where alb.albumType = 4 " +
				"and al.authorityId = ? ";
		Cursor cursor = db.rawQuery(sql, new String[]{authorityId});
		if(cursor.getCount()>0){
			DatabaseHelper.closeCursor(db, cursor);
			return true;
		}
		DatabaseHelper.closeCursor(db, cursor);

		return false;
	}

	/**
	 * Works in two phases. First, each entry of albumList is optionally decrypted into public
	 * storage and its row is deleted by _id (held in type). Second, whatever albumList holds,
	 * every remaining albumdata row of authorityId has its files and row deleted, and then every
	 * album row of authorityId is removed. The call therefore wipes all of that user's album data,
	 * not only the listed entries.
	 */
	public static void deleteAlbumList(ArrayList<AlbumData> albumList, boolean isDeleteSaveToPublic, String authorityId,Context context) {
		if (albumList!=null && albumList.size()>0){
			LocalCrypto crypto = new LocalCrypto();
			String publicStorageDirectory = StoragePaths.directory;
			// Creates the public directory when it is missing, so the decrypted copies have
			// somewhere to go.
			if (!new File(publicStorageDirectory).exists() && !new File(publicStorageDirectory).isDirectory()){
				new File(publicStorageDirectory).mkdirs();
			}
			for (int i=0;i<albumList.size();i++){
				// Each copy is named after the current time in milliseconds, appended straight to
				// the directory string, so StoragePaths.directory must end with a path separator.
				String date = String.valueOf(System.currentTimeMillis());
				if (isDeleteSaveToPublic){
					// privacy 0 marks an image stored at title and saved as .jpg; any other value
					// is treated as a video at ownerName and saved as .mp4.
					if (albumList.get(i).privacy==0){
						crypto.decryptFileWithKey(
								albumList.get(i).title,
								publicStorageDirectory+date+".jpg", authorityId);
					} else {
						crypto.decryptFileWithKey(albumList.get(i).ownerName,
								publicStorageDirectory + date + ".mp4", authorityId);
					}
				}
				//delete data
                AlbumDataTableOperation.deleteAlbumData("" + albumList.get(i).type, context);
			}
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        StringBuffer selectCondition = new StringBuffer();
        selectCondition.append("_id");
        selectCondition.append("  = ?");

		String sql = "select ad._id,ad.albumType,ad.imageUrl"
				+",ad.videoUrl"
                +" from albumdata ad where ad.authorityId =?";
		Cursor cursor = db.rawQuery(sql, new String[]{authorityId});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			int type = cursor.getInt(0);
			int albumType = cursor.getInt(1);
			String imageUrl = PathUtil.toFullPath(cursor.getString(2));
			String videoUrl = PathUtil.toFullPath(cursor.getString(3));

			// Thumbnail paths depend on albumType. Types 1 and 4 keep thumbnails under
			// hidden/thumbnails, so /d/hidden/a.jpg pairs with /d/hidden/thumbnails/a.jpg. Types 2
			// and 5 hold chat media, where a non-null imageUrl selects the image branch,
			// /d/fcompress/a.jpg pairs with /d/scompress/a.jpg, and videos swap videos for
			// videothumb. Rows of any other type lose only their database row.
			if(albumType !=2 && albumType!=5) {
                if (albumType == 1) {
                    String imageThumbnail = imageUrl.replace("hidden", "hidden/thumbnails");
                    File thumbnal = new File(imageThumbnail);
                    FileUtils.deleteFile(thumbnal);
                    FileUtils.deleteFile(new File(imageUrl));
                } else if (albumType == 4) {
                    String videoThumbnail = videoUrl.replace("hidden", "hidden/thumbnails");
                    File thumbnal = new File(videoThumbnail);
                    FileUtils.deleteFile(thumbnal);
                    FileUtils.deleteFile(new File(videoUrl));
                }
            }else {
				if (imageUrl != null) {
					String imageThumbnail = imageUrl.replace("fcompress", "scompress");
					File thumbnal = new File(imageThumbnail);
					FileUtils.deleteFile(thumbnal);
					FileUtils.deleteFile(new File(imageUrl));
				} else {
					String videoThumbnail = videoUrl.replace("videos", "videothumb");
					File thumbnal = new File(videoThumbnail);
					FileUtils.deleteFile(thumbnal);
					FileUtils.deleteFile(new File(videoUrl));
				}
			}
            // type holds the _id read at column 0, so each row is deleted as soon as its files are
            // removed.
            db.delete("albumdata", selectCondition.toString(), new String[] { String.valueOf(type) });
			cursor.moveToNext();
		}
        StringBuffer conditions = new StringBuffer();
        conditions.append("authorityId");
        conditions.append("  = ?");
        // Album rows go last, after all of their data rows are removed.
        db.delete("album", conditions.toString(), new String[] { authorityId });
		DatabaseHelper.closeCursor(db, cursor);
	}

	/**
	 * Writes one albumdata row from info using the pairing listed in getAlbumDataById, plus status
	 * into field1 and extra into field4. It returns false only for null arguments and true
	 * otherwise. db.insert returns -1 on failure, and that value lands in info.type, which callers
	 * can check. An analytics event is sent through AnalyticsReporter on every insert.
	 */
	public static boolean insertAlbumData(AlbumData info, Context context) {
		if (null == info || null == context) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("aId", info.photoCount);
		values.put("imageUrl", PathUtil.toRelativePath(info.title));
		values.put("receiveTime", info.coverPath);
		values.put("sendOtherFlag", info.coverWidth);
		values.put("albumType", info.coverHeight);
		values.put("deleteTimeFlag", info.sortOrder);
		values.put("msgId", info.createTime);
		values.put("videoFlag", info.privacy);
		// The video columns are written only when privacy is 1; image rows leave videoTime and
		// videoUrl at the table default.
		if (info.privacy == 1) {
			values.put("videoTime", info.owner);
			values.put("videoUrl", PathUtil.toRelativePath(info.ownerName));
		}
		values.put("authorityId", info.flag);
		values.put("field1", info.status);
		values.put("field2", info.visibility);
		// Empty or null thumbnail and extra values are skipped, so those columns keep their
		// default instead of holding an empty string.
		if(info.thumbnail!=null && !"".equals(info.thumbnail)){
			values.put("field3", info.thumbnail);
		}
		if (info.extra!=null && !"".equals(info.extra))
			values.put("field4", info.extra);
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		long id = db.insert("albumdata", null, values);

		AnalyticsReporter.trackFirstTimeMarkets(context, "Validate");
		info.type = (int) id;
		return true;
	}


	/**
	 * Save a chat image or video to the album of type 2.
	 *
	 * @param sender uid of sender
	 * @param sendFlag send flag
	 * @param filePath file path
	 * @param msgId message id
	 * @param context context
	 * @param currentOwnUserId own uid
	 * @param chatId current chatting uid
	 * @param messageType 0: image 3: video
	 * @param direction 3: stored with send-other flag 0, else 1
	 */

	public static void saveChatAlbum(long sender, int sendFlag, String filePath, long msgId, Context context, long currentOwnUserId,
			long chatId, int messageType, int direction) {

		// Chooses whose type 2 album receives the item. Media the user sent with sendFlag 0 goes
		// to the sender's album. Otherwise it goes to the album of the friend found for chatId or,
		// when no friend matches, to the album keyed on chatId. A missing album is created first,
		// and its id is read straight after AlbumDao.insertAlbum, which must fill that field for
		// aId to be set. messageType 0 stores an image and 3 a video; any other value leaves both
		// path fields unset.
		ChatGroupMessage message = ChatGroupMessageTableOperation.getMessageByMsgId(context, msgId, UserSession.getInstance().getCurrentUserId());
		if (sender == currentOwnUserId && sendFlag==0) {
			AlbumInfo albumInfo = AlbumDao.getAlbum("2", sender, context);
			if (albumInfo == null) {
				albumInfo = new AlbumInfo();
				albumInfo.albumType = 2;
				albumInfo.albumSubType = sender;
				albumInfo.authorityId = UserSession.getInstance().getCurrentUserId();
				albumInfo.status = sendFlag;
				AlbumDao.insertAlbum(albumInfo, context);
			}
			AlbumData albumData = new AlbumData();
            albumData.photoCount = albumInfo.id;
			albumData.coverHeight = 2;
			if (messageType == 0){
				albumData.title = filePath;
                albumData.privacy = 0;
            } else if (messageType == 3){
				albumData.ownerName = filePath;
                if (message!=null){
					// The video duration comes from the stored chat message, so a message that is
					// not found leaves owner, and so videoTime, unset.
					albumData.owner = CallPlusManager.formatDuration(message.fileTimeDuration);
                }
                albumData.privacy = 1;
            }
			albumData.createTime = msgId;
			// direction 3 stores sendOtherFlag 0 and any other value stores 1. direction also goes
			// into field2, so a value of 0 or below hides the row from the type 2 lists.
			if (direction == 3) {
				albumData.coverWidth = 0;
			}else{
				albumData.coverWidth = 1;
			}
			albumData.sortOrder = 0;
			albumData.flag = UserSession.getInstance().getCurrentUserId();
			albumData.status = sendFlag;
			albumData.visibility = direction;
			insertAlbumData(albumData, context);
		} else {
			// The friend list of the current session decides between keying the album on
			// friend.userId and keying it on chatId.
			Friend friend = UserSession.getInstance().getOwnFriends().findByUserId(chatId);
			if (friend != null) {
				AlbumInfo aInfo = AlbumDao.getAlbum("2", friend.userId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 2;
					aInfo.albumSubType = friend.userId;
					aInfo.authorityId = UserSession.getInstance().getCurrentUserId();
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 2;
				if (messageType == 0){
					albumData.title = filePath;
                    albumData.privacy = 0;
				} else if (messageType == 3){
					albumData.ownerName = filePath;
					if (message!=null){
						albumData.owner = CallPlusManager.formatDuration(message.fileTimeDuration);
					}
                    albumData.privacy = 1;
				}
				albumData.createTime = msgId;
				if (direction == 3) {
					albumData.coverWidth = 0;
				}else{
					albumData.coverWidth = 1;
				}
				albumData.sortOrder = 0;
				albumData.flag = UserSession.getInstance().getCurrentUserId();
				albumData.status = sendFlag;
				albumData.visibility = direction;
				insertAlbumData(albumData, context);
			} else {
				AlbumInfo aInfo = AlbumDao.getAlbum("2", chatId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 2;
					aInfo.albumSubType = chatId;
					aInfo.authorityId = UserSession.getInstance().getCurrentUserId();
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 2;
				if (messageType == 0){
					albumData.title = filePath;
                    albumData.privacy = 0;
                } else if (messageType == 3){
					albumData.ownerName = filePath;
					if (message!=null){
						albumData.owner = CallPlusManager.formatDuration(message.fileTimeDuration);
					}
                    albumData.privacy = 1;
				}
				albumData.createTime = msgId;
				if (direction == 3) {
					albumData.coverWidth = 0;
				}else{
					albumData.coverWidth = 1;
				}
				albumData.sortOrder = 0;
				albumData.flag = UserSession.getInstance().getCurrentUserId();
				albumData.status = sendFlag;
				albumData.visibility = direction;
				insertAlbumData(albumData, context);
			}
		}
	}

	public static void saveChatAlbumForGroup(long sender, int sendFlag, String filePath, long msgId, Context context, long currentOwnUserId,
											 long chatId, int messageType, int direction,int myuserId) {

		// Same flow as saveChatAlbum, but the message lookup, the album's authorityId and the
		// row's authorityId all use myuserId instead of the session user. The friend lookup still
		// reads the session user's friend list.
		ChatGroupMessage message = ChatGroupMessageTableOperation.getMessageByMsgId(context, msgId, myuserId);
		if (sender == currentOwnUserId && sendFlag==0) {
			AlbumInfo albumInfo = AlbumDao.getAlbum("2", sender, context);
			if (albumInfo == null) {
				albumInfo = new AlbumInfo();
				albumInfo.albumType = 2;
				albumInfo.albumSubType = sender;
				albumInfo.authorityId = myuserId;
				albumInfo.status = sendFlag;
				AlbumDao.insertAlbum(albumInfo, context);
			}
			AlbumData albumData = new AlbumData();
			albumData.photoCount = albumInfo.id;
			albumData.coverHeight = 2;
			if (messageType == 0){
				albumData.title = filePath;
				albumData.privacy = 0;
			} else if (messageType == 3){
				albumData.ownerName = filePath;
				if (message!=null){
					albumData.owner = CallPlusManager.formatDuration(message.fileTimeDuration);
				}
				albumData.privacy = 1;
			}
			albumData.createTime = msgId;
			if (direction == 3) {
				albumData.coverWidth = 0;
			}else{
				albumData.coverWidth = 1;
			}
			albumData.sortOrder = 0;
			albumData.flag = myuserId;
			albumData.status = sendFlag;
			albumData.visibility = direction;
			insertAlbumData(albumData, context);
		} else {
			Friend friend = UserSession.getInstance().getOwnFriends().findByUserId(chatId);
			if (friend != null) {
				AlbumInfo aInfo = AlbumDao.getAlbum("2", friend.userId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 2;
					aInfo.albumSubType = friend.userId;
					aInfo.authorityId = myuserId;
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 2;
				if (messageType == 0){
					albumData.title = filePath;
					albumData.privacy = 0;
				} else if (messageType == 3){
					albumData.ownerName = filePath;
					if (message!=null){
						albumData.owner = CallPlusManager.formatDuration(message.fileTimeDuration);
					}
					albumData.privacy = 1;
				}
				albumData.createTime = msgId;
				if (direction == 3) {
					albumData.coverWidth = 0;
				}else{
					albumData.coverWidth = 1;
				}
				albumData.sortOrder = 0;
				albumData.flag = myuserId;
				albumData.status = sendFlag;
				albumData.visibility = direction;
				insertAlbumData(albumData, context);
			} else {
				AlbumInfo aInfo = AlbumDao.getAlbum("2", chatId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 2;
					aInfo.albumSubType = chatId;
					aInfo.authorityId = myuserId;
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 2;
				if (messageType == 0){
					albumData.title = filePath;
					albumData.privacy = 0;
				} else if (messageType == 3){
					albumData.ownerName = filePath;
					if (message!=null){
						albumData.owner = CallPlusManager.formatDuration(message.fileTimeDuration);
					}
					albumData.privacy = 1;
				}
				albumData.createTime = msgId;
				if (direction == 3) {
					albumData.coverWidth = 0;
				}else{
					albumData.coverWidth = 1;
				}
				albumData.sortOrder = 0;
				albumData.flag = myuserId;
				albumData.status = sendFlag;
				albumData.visibility = direction;
				insertAlbumData(albumData, context);
			}
		}
	}

	public static void saveVideoAlbum(long sender, int sendFlag, String filePath, long msgId, Context context, long currentOwnUserId,
			long chatId, int messageType, int duration) {
		// Same branch choice as saveChatAlbum, but for a type 5 album. The duration argument is
		// formatted directly, sendOtherFlag is always 0, and visibility is left unset, so field2
		// takes the AlbumData default.
		if (sender == currentOwnUserId && sendFlag==0) {
			AlbumInfo albumInfo = AlbumDao.getAlbum("5", sender, context);
			if (albumInfo == null) {
				albumInfo = new AlbumInfo();
				albumInfo.albumType = 5;
				albumInfo.albumSubType = sender;
				albumInfo.authorityId = UserSession.getInstance().getCurrentUserId();
				albumInfo.status = sendFlag;
				AlbumDao.insertAlbum(albumInfo, context);
			}
			AlbumData albumData = new AlbumData();
			albumData.photoCount = albumInfo.id;
			albumData.coverHeight = 5;
			if (messageType == 0){
				albumData.title = filePath;
                albumData.privacy = 0;
            } else if (messageType == 3){
				albumData.ownerName = filePath;
                albumData.privacy = 1;
                albumData.owner = CallPlusManager.formatDuration(duration);
            }
			albumData.createTime = msgId;
			albumData.coverWidth = 0;
			albumData.sortOrder = 0;
			albumData.flag = UserSession.getInstance().getCurrentUserId();
			albumData.status = sendFlag;
			insertAlbumData(albumData, context);
		} else {
			// Without a friend for chatId, the album is keyed on chatId itself, so media from
			// non-friends still gets an album.
			Friend friend = UserSession.getInstance().getOwnFriends().findByUserId(chatId);
			if (friend != null) {
				AlbumInfo aInfo = AlbumDao.getAlbum("5", friend.userId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 5;
					aInfo.albumSubType = friend.userId;
					aInfo.authorityId = UserSession.getInstance().getCurrentUserId();
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 5;
				if (messageType == 0){
					albumData.title = filePath;
                    albumData.privacy = 0;
                } else if (messageType == 3){
					albumData.ownerName = filePath;
					albumData.owner = CallPlusManager.formatDuration(duration);
                    albumData.privacy = 1;
                }
				albumData.createTime = msgId;
				albumData.coverWidth = 0;
				albumData.sortOrder = 0;
				albumData.flag = UserSession.getInstance().getCurrentUserId();
				albumData.status = sendFlag;
				insertAlbumData(albumData, context);
			} else {
				AlbumInfo aInfo = AlbumDao.getAlbum("5", chatId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 5;
					aInfo.albumSubType = chatId;
					aInfo.authorityId = UserSession.getInstance().getCurrentUserId();
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 5;
				if (messageType == 0){
					albumData.title = filePath;
                    albumData.privacy = 0;
                } else if (messageType == 3){
					albumData.ownerName = filePath;
					albumData.owner = CallPlusManager.formatDuration(duration);
                    albumData.privacy = 1;
                }
				albumData.createTime = msgId;
				albumData.coverWidth = 0;
				albumData.sortOrder = 0;
				albumData.flag = UserSession.getInstance().getCurrentUserId();
				albumData.status = sendFlag;
				insertAlbumData(albumData, context);
			}
		}
	}

	public static void saveVideoAlbumForGroup(long sender, int sendFlag, String filePath, long msgId, Context context, long currentOwnUserId,
											  long chatId, int messageType, int duration,int myuserId) {
		// Same flow as saveVideoAlbum, with myuserId in place of the session user for both the
		// album's and the row's authorityId. The friend lookup still uses the session user's list.
		if (sender == currentOwnUserId && sendFlag==0) {
			AlbumInfo albumInfo = AlbumDao.getAlbum("5", sender, context);
			if (albumInfo == null) {
				albumInfo = new AlbumInfo();
				albumInfo.albumType = 5;
				albumInfo.albumSubType = sender;
				albumInfo.authorityId = myuserId;
				albumInfo.status = sendFlag;
				AlbumDao.insertAlbum(albumInfo, context);
			}
			AlbumData albumData = new AlbumData();
			albumData.photoCount = albumInfo.id;
			albumData.coverHeight = 5;
			if (messageType == 0){
				albumData.title = filePath;
				albumData.privacy = 0;
			} else if (messageType == 3){
				albumData.ownerName = filePath;
				albumData.privacy = 1;
				albumData.owner = CallPlusManager.formatDuration(duration);
			}
			albumData.createTime = msgId;
			albumData.coverWidth = 0;
			albumData.sortOrder = 0;
			albumData.flag = myuserId;
			albumData.status = sendFlag;
			insertAlbumData(albumData, context);
		} else {
			Friend friend = UserSession.getInstance().getOwnFriends().findByUserId(chatId);
			if (friend != null) {
				AlbumInfo aInfo = AlbumDao.getAlbum("5", friend.userId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 5;
					aInfo.albumSubType = friend.userId;
					aInfo.authorityId = myuserId;
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 5;
				if (messageType == 0){
					albumData.title = filePath;
					albumData.privacy = 0;
				} else if (messageType == 3){
					albumData.ownerName = filePath;
					albumData.owner = CallPlusManager.formatDuration(duration);
					albumData.privacy = 1;
				}
				albumData.createTime = msgId;
				albumData.coverWidth = 0;
				albumData.sortOrder = 0;
				albumData.flag = myuserId;
				albumData.status = sendFlag;
				insertAlbumData(albumData, context);
			} else {
				AlbumInfo aInfo = AlbumDao.getAlbum("5", chatId, context);
				if (aInfo == null) {
					aInfo = new AlbumInfo();
					aInfo.albumType = 5;
					aInfo.albumSubType = chatId;
					aInfo.authorityId = myuserId;
					aInfo.status = sendFlag;
					AlbumDao.insertAlbum(aInfo, context);
				}
				AlbumData albumData = new AlbumData();
				albumData.photoCount = aInfo.id;
				albumData.coverHeight = 5;
				if (messageType == 0){
					albumData.title = filePath;
					albumData.privacy = 0;
				} else if (messageType == 3){
					albumData.ownerName = filePath;
					albumData.owner = CallPlusManager.formatDuration(duration);
					albumData.privacy = 1;
				}
				albumData.createTime = msgId;
				albumData.coverWidth = 0;
				albumData.sortOrder = 0;
				albumData.flag = myuserId;
				albumData.status = sendFlag;
				insertAlbumData(albumData, context);
			}
		}
	}

	/** See listOwnType2Albums. */
	public static ArrayList<AlbumData> getOwnType2Albums(Context context) {
		// Delegates to listOwnType2Albums, so it keeps the field2 > 0 filter and returns null for
		// a null context.
		return listOwnType2Albums(context);
	}

	/** See listOwnType5Albums. */
	public static ArrayList<AlbumData> getOwnType5Albums(Context context) {
		// Delegates to listOwnType5Albums and returns the same rows, with no field2 filter.
		return listOwnType5Albums(context);
	}
}
