/*
 * Reads and writes albums in the "album" table, with album contents in "albumdata" linked by aId.
 * Each method that touches the database first calls DatabaseHelper.getInstanceForContext and then
 * reads DatabaseHelper.instance. Every method except the two cursor methods and updateAlbumName
 * releases the database with closeCursor before returning. Album names are stored encrypted
 * through LocalCrypto: insertAlbum keys them by the album's authorityId and updateAlbumName by the
 * session's. getAlbum decrypts with the session key, and getAlbumList uses decryptTextWithKey with
 * userId. insertAlbum gives albums of type 1 or 4 an orderId, which the two cursor queries sort
 * on.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.product.AlbumInfo;
import app.crypto2.LocalCrypto;
import app.session.UserSession;

import java.util.ArrayList;

public class AlbumDao {
	/**
	 * 查询否存在默认相册或者默认类型的相册，如果存在，返回true；
	 * 否则返回false
	 * @param context
	 * @return
	 */
	public static boolean hasDefaultAlbum(Context context,int albumType) {

		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db =DatabaseHelper.instance.getReadableDatabase();
		boolean hasDefaultAlbum = false;

		StringBuffer selection = new StringBuffer();
		// The match is on defaultFlag and albumType only, not on any authority id, so a default
		// album of that type belonging to any account makes the result true.
		selection.append("defaultFlag")
				.append("  = ? and ")
				.append("albumType")
				.append("  = ?  ");
		Cursor cursor = null;
		try{
			cursor = db.query("album", null,
					selection.toString(),
					new String[] { "1", albumType + "" },
					null, null, null);
			if (cursor == null) {
				hasDefaultAlbum = false;
			} else {
				if (cursor.getCount() > 0) {
					hasDefaultAlbum = true;
				} else {
					hasDefaultAlbum = false;
				}
			}
		}catch(Exception e){
			// A query failure is logged and reported as false, the same as finding no row.
			hasDefaultAlbum = false;
			e.printStackTrace();
		}finally{
			DatabaseHelper.closeCursor(db, cursor);
		}
		
		return hasDefaultAlbum;
	}

	public static boolean deleteAlbum(int id, Context context) {

		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// The album row is deleted first and its albumdata rows, matched by aId, second; the
		// result is true whatever either delete removed.
		db.delete("album", new StringBuffer()
				.append("_id").append("  = ?").toString(),
				new String[] { String.valueOf(id) });
		db.delete("albumdata", new StringBuffer()
				.append("aId").append("  = ?")
				.toString(), new String[] { String.valueOf(id) });
		DatabaseHelper.closeCursor(db, null);
		return true;
	}

	/**
	 * 查询指定的相册，返回相册id
	 * albumType : 查询相册的类型,1:图片相册;2:视频相册
	 * @param context
	 * @return
	 */
	public static int getAlbumId(String authorityId, int albumType, Context context) {

		int albumId = 0;
		if (context == null) {
			return albumId;
		}


		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		Cursor cursor;
		// The caller's type 2 is matched against stored albumType 4, so getAlbumId(a, 2, ctx)
		// reads the first type-4 album of authority a; with no match albumId stays 0.
		if (albumType == 1) {
			cursor = db.rawQuery("select _id from album where albumType = 1 and authorityId = ? ", new String[]{authorityId});
		}
		else if (albumType == 2) {
			cursor = db.rawQuery("select _id from album where albumType = 4 and authorityId = ? ", new String[]{authorityId});
		}
		else {
			cursor = db.rawQuery("", new String[]{authorityId});
		}
		if (cursor.moveToFirst()) {
			albumId = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		DatabaseHelper.closeCursor(db, cursor);
		return albumId;
	}
	
	/**
	 * 查询默认相册的地址，返回默认相册的id
	 * albumType : 查询相册的类型,1:图片相册;2:视频相册
	 * @param context
	 * @return
	 */
	public static int getDefaultAlbumId(String authorityId, int albumType, Context context) {

		int albumId = 0;
		if (context == null) {
			return albumId;
		}


		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		Cursor cursor;
		// This is the same type mapping as getAlbumId, narrowed to rows with defaultFlag 1; a
		// result of 0 means no default album of that type was found.
		if (albumType == 1) {
			cursor = db.rawQuery("select _id from album where albumType = 1 and authorityId = ? and defaultFlag = 1", new String[]{authorityId});
		}
		else if (albumType == 2) {
			cursor = db.rawQuery("select _id from album where albumType = 4 and authorityId = ? and defaultFlag = 1", new String[]{authorityId});
		}
		else {
			cursor = db.rawQuery("", new String[]{authorityId});
		}
		if (cursor.moveToFirst()) {
			albumId = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		DatabaseHelper.closeCursor(db, cursor);
		return albumId;
	}

	public static AlbumInfo getAlbum(String authorityId, long albumId,
                                     Context context) {

		if (context == null) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

		AlbumInfo albumInfo = null;
		Cursor cursor = db.query(
				"album", null,
				new StringBuffer().append("albumType")
						.append("  = ? and ")
						.append("albumSubType")
						.append("  = ? ").toString(),
				new String[] { authorityId, String.valueOf(albumId) }, null,
				null, null);
		if (cursor.moveToFirst()) {

			albumInfo = new AlbumInfo();

			String albumName = cursor.getString(cursor
					.getColumnIndex("albumName"));

			// The stored name is decrypted with the session's authority id, not the authorityId
			// argument, so it matches insertAlbum's key only when the album was created under the
			// session's authority.
			LocalCrypto des = new LocalCrypto();
			String albumInfoName = des.decryptText(
					albumName, UserSession.getInstance().getAuthorityId());
			albumInfo.albumName = albumInfoName;

			albumInfo.id = cursor.getInt(cursor
					.getColumnIndex("_id"));

		}

		DatabaseHelper.closeCursor(db, cursor);

		return albumInfo;
	}

	public static ArrayList<AlbumInfo> getAlbumList(String authorityId,
			 String userId, Context context) {
		// The list is created before the null-context check, but a null context still returns null
		// rather than the empty list.
		ArrayList<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		if (context == null) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();

		StringBuffer selection = new StringBuffer();
		selection.append("albumType").append("  = ? and ").append("authorityId").append("  = ? ");
		Cursor cursor = db.query(
				"album", new String[]
						{
								"albumSubType",    //index = 0
								"albumName",       //index = 1
								"_id",             //index = 2
								"field1"           //index = 3
						}, selection.toString(),
				new String[] { authorityId, userId }, null,
				null, null);
		// One LocalCrypto decrypts every row's name with userId as the key; an empty result never
		// enters the loop and returns an empty list.
		LocalCrypto des = new LocalCrypto();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			AlbumInfo info = new AlbumInfo();
			long albumSubType = cursor.getLong(cursor.getColumnIndex("albumSubType"));
			String albumInfoName = cursor.getString(
							cursor.getColumnIndex("albumName"));
			String albumInfoNameTmp = des.decryptTextWithKey(
					albumInfoName, userId);
			int albumId = cursor.getInt(cursor.getColumnIndex("_id"));
			int filed1 =  cursor.getInt(cursor.getColumnIndex("field1"));
			info.albumSubType = albumSubType;
			info.albumName = albumInfoNameTmp;
			info.id = albumId;
			info.field1 = filed1;
			albums.add(info);

			cursor.moveToNext();
		}

		DatabaseHelper.closeCursor(db, cursor);
		return albums;
	}

	public static Cursor getPhotoAlbumCursor(String authorityId, String userId, Context context) {
		if (context == null) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// The left join keeps albums with no albumdata rows, which get a count of 0; rows are
		// grouped per album and ordered by the orderId that insertAlbum sets. The cursor is
		// returned open and the caller must close it.
		sql.append("select al._id,al.orderId,al.albumName,alb.imageUrl,count(alb._id),al.defaultFlag from album al left join  albumdata alb on alb.aId=al._id where al.albumType = 1 and al.authorityId = ? ");
		sql.append("group by al._id order by al.orderId");
		Cursor c=db.rawQuery(sql.toString(), new String[]{userId});
		return c;

	}

	public static Cursor getVideoAlbumCursor(String authorityId, String userId, Context context) {
		if (context == null) {
			return null;
		}
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		// This is the same query as getPhotoAlbumCursor, run over type-4 albums and taking
		// videoUrl from the joined rows; the caller closes the returned cursor.
		sql.append("select al._id,al.orderId,al.albumName,alb.videoUrl,count(alb._id),al.defaultFlag from album al left join  albumdata alb on alb.aId=al._id where al.albumType = 4 and al.authorityId = ? ");
		sql.append("group by al._id order by al.orderId");
		Cursor c=db.rawQuery(sql.toString(), new String[]{userId});
		return c;
	}


	/**
	 * 插入相册数据，成功返回相册ID，参数为空时返回0
	 * 
	 * @param album
	 * @param context
	 * @return
	 */
	public static int insertAlbum(AlbumInfo album, Context context) {

		if (album == null || context == null) {
			return 0;
		}
		ContentValues values = new ContentValues();

		// A null name is left out of the row rather than encrypted.
		if (album.albumName != null) {// 相册名称
			String albumName = album.albumName;

			LocalCrypto des = new LocalCrypto();
			String albumNameTmp = des.encryptText(albumName,
					album.authorityId);
			values.put("albumName", albumNameTmp);
		}
		values.put("albumType", album.albumType);// 相册类型
		// A zero subtype or zero authority id is omitted, which leaves that column to the table's
		// default.
		if (album.albumSubType != 0) {// 相册类型二级分类
			values.put("albumSubType", album.albumSubType);
		}
		if (album.authorityId != 0) {// 相册所属的用户ID
			values.put("authorityId", album.authorityId);
		}

		values.put("defaultFlag", album.defaultFlag);// 设置是否是默认文件夹
		values.put("field1", album.field1);
		values.put("field2", album.field2);
		// Null and empty field3 and field4 values are skipped alike.
		if (album.field3 != null && !"".equals(album.field3)) {
			values.put("field3", album.field3);
		}
		if (album.field4 != null && !"".equals(album.field4)) {
			values.put("field4", album.field4);
		}

		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		// insert returns -1 on failure, and that value then becomes album.id and the return value.
		long rowId = db.insert("album", null, values);
		album.id = Integer.parseInt(rowId + "");

		// Only types 1 and 4 get an orderId, set equal to the new row id; for example, row 7 gets
		// orderId 7, so new albums sort last in the cursor queries.
		if (album.albumType == 1
				|| album.albumType == 4) {
			values = new ContentValues();
			values.put("orderId", rowId);

			StringBuffer selection = new StringBuffer();

			selection.append("_id").append("  = ?");
			DatabaseHelper.getInstanceForContext(context);

			db.update("album", values,
					selection.toString(), new String[] { String.valueOf(rowId) });
			album.orderId = Integer.parseInt(rowId + "");
		}
		DatabaseHelper.closeCursor(db, null);
		return Integer.parseInt(rowId + "");

	}

	/**
	 * 更改相册名称，一次只能更新一个
	 * 
	 * @param albumName
	 * @param albumId
	 * @param context
	 * @return
	 */
	public static boolean updateAlbumName(String albumName, int albumId,
			Context context) {

		ContentValues values = new ContentValues();

		LocalCrypto des = new LocalCrypto();
		// The name is encrypted with the session's authority id, the same key getAlbum decrypts
		// with; the result is true whatever row count the update matched.
		String albumNameTmp = des.encryptText(albumName, UserSession.getInstance().getAuthorityId());

		values.put("albumName", albumNameTmp);

		StringBuffer selection = new StringBuffer();

		selection.append("_id").append("  = ?");
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		db.update("album", values,
				selection.toString(), new String[] { String.valueOf(albumId) });
		return true;
	}

}
