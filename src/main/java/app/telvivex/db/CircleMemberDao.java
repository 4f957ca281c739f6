/*
 * Reads and writes the circlemember table, whose rows tie a circle id in cId to a kId, a user id
 * in data1, a display name or remark in data2 and a data3 value. Each method that opens the
 * database takes a writable one from DatabaseHelper, runs one delete, insert, update or query, and
 * hands the database and any cursor to DatabaseHelper.closeCursor in a finally block. Most methods
 * call getInstanceForContext first. The three find methods instead read DatabaseHelper.instance
 * directly and depend on an earlier call having set it. Exceptions are printed and swallowed, so
 * the boolean methods return true whenever con is non-null.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.circle.msg.GroupMemberInfo;

import java.util.ArrayList;
import java.util.List;

public class CircleMemberDao {
	/**
	 * Passing a null where clause deletes every row in the table.
	 */
	public static boolean clearAll(Context con) {
		if(con == null){
			return false;
		}
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		try {
			db.delete("circlemember", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}
	
	/**
	 * Example: ids [5, 9, 12] build "cId in(?,?,?)" bound to {"5","9","12"}, which deletes the
	 * members of all three circles in one statement. A null list throws inside the try and is
	 * caught, and true is still returned.
	 */
	public static boolean deleteByIds(List<Long> cIdList,Context con){
		if(con == null){
			return false;
		}
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		StringBuffer where = new StringBuffer();
		try {
			String[] cIds = new String[cIdList.size()];
			where.append("cId");
			where.append(" in(");
			for (int i = 0; i < cIdList.size(); i++) {
				// Every id except the last gets "?," and the last gets "?", so the placeholders
				// match the argument array one to one.
				if(i<cIdList.size()-1){
					where.append("?,");
				}else{
					where.append("?");
				}
				cIds[i] = ""+cIdList.get(i);
			}
			where.append(")");
			db.delete("circlemember", where.toString(), cIds);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}
	
	/**
	 * Removes the rows that pair user data with circle circleId, and both values are bound as
	 * strings.
	 */
	public static boolean deleteByCircleAndData(long circleId,long data,Context con){
		if(con == null){
			return false;
		}
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		StringBuffer where = new StringBuffer();
		try {
			where.append("cId");
			where.append("  = ? and ");
			where.append("data1");
			where.append(" =?");
			db.delete("circlemember", where.toString(), new String[]{circleId+"",data+""});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}
	
	/**
	 * Uses DatabaseHelper.instance directly, so an earlier call must already have run
	 * getInstanceForContext. con is not read here.
	 */
	public static GroupMemberInfo findByCircleAndData(long circleId,long data,Context con){
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		GroupMemberInfo ginfo = null;
		String where = "cId = ? and data1 = ?";
		try {
			// The result takes groupId and userId from the arguments, since those are the matched
			// values, and reads only kId and data2 from the row.
			cursor = db.query("circlemember", null, where, new String[]{circleId+"",data+""}, null, null, null);
			// A null cursor makes the method return null, and the finally block still runs.
			if(cursor == null){
				return null;
			}
			if(cursor.getCount() == 0){
				DatabaseHelper.closeCursor(db, cursor);
				return null;
			}
			// Only the first matching row is read, because the break ends the loop after one pass.
			while (cursor.moveToFirst()) {
				ginfo = new GroupMemberInfo();
				ginfo.groupId = circleId;
				ginfo.ownerId = cursor.getLong(cursor.getColumnIndex("kId"));
				ginfo.userId = data;
				ginfo.displayName = cursor.getString(cursor.getColumnIndex("data2"));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return ginfo;
	}
	
	
	/**
	 * Same precondition on DatabaseHelper.instance as findByCircleAndData. groupId is left unset
	 * on the result.
	 */
	public static GroupMemberInfo findByData(long data,Context con){
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		GroupMemberInfo gm = null;
		String where = "data1 = ?";
		try {
			// When a user belongs to several circles, whichever matching row the cursor holds
			// first supplies the result.
			cursor = db.query("circlemember", null, where, new String[]{""+data}, null, null, null);
			if(cursor == null){
				return null;
			}
			if(cursor.getCount() == 0){
				DatabaseHelper.closeCursor(db, cursor);
				return null;
			}
			while (cursor.moveToFirst()) {
				gm = new GroupMemberInfo();
				gm.ownerId = cursor.getLong(cursor.getColumnIndex("kId"));
				gm.userId = data;
				gm.displayName = cursor.getString(cursor.getColumnIndex("data2"));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return gm;
	}
	
	/**
	 * Same precondition on DatabaseHelper.instance. Here userId is read from data1 because only
	 * kId is known.
	 */
	public static GroupMemberInfo findByKId(long kId,Context con){
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		GroupMemberInfo gm = null;
		String where = "kId = ?";
		try {
			cursor = db.query("circlemember", null, where, new String[]{""+kId}, null, null, null);
			if(cursor == null){
				return null;
			}
			if(cursor.getCount() == 0){
				DatabaseHelper.closeCursor(db, cursor);
				return null;
			}
			while (cursor.moveToFirst()) {
				gm = new GroupMemberInfo();
				gm.ownerId = cursor.getLong(cursor.getColumnIndex("kId"));
				gm.userId = cursor.getLong(cursor.getColumnIndex("data1"));
				gm.displayName = cursor.getString(cursor.getColumnIndex("data2"));
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return gm;
	}
	
	/**
	 * Counts the matching rows with getCount. The moveToNext check only guards the empty case,
	 * where count stays 0. Example: three members in the circle give 3.
	 */
	public static final int countMembers(long groupId, Context con) {
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		int count = 0;
		StringBuffer where = new StringBuffer();
		where.append("cId");
		where.append("  = ?");
		try {
			cursor = db.query("circlemember", null, where.toString(), new String[]{String.valueOf(groupId)}, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return count;

	}

	/**
	 * Returns an empty list when the circle has no rows or the query throws, and returns null only
	 * for a null con.
	 */
	public static ArrayList<GroupMemberInfo> listByCircle(long circleId,Context con){
		if(con == null){
			return null;
		}
		ArrayList<GroupMemberInfo> list = new ArrayList<GroupMemberInfo>();
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		StringBuffer where = new StringBuffer();
		where.append("cId");
		where.append("  = ?");
		try {
			cursor = db.query("circlemember", null, where.toString(), 
					new String[]{String.valueOf(circleId)}, null, null, null);
			if(cursor != null){
				int id = cursor.getColumnIndex("id");
				int cid = cursor.getColumnIndex("cId");
				int kid = cursor.getColumnIndex("kId");
				int data1 = cursor.getColumnIndex("data1");
				int data2 = cursor.getColumnIndex("data2");
				// On an empty cursor moveToFirst leaves it after the last row, so the loop body
				// never runs.
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					GroupMemberInfo gm = new GroupMemberInfo();
					// status receives the value of the "id" column, not a member state.
					gm.status = (cursor.getInt(id));
					gm.groupId = (cursor.getLong(cid));
					gm.ownerId = (cursor.getLong(kid));
					gm.userId = (cursor.getLong(data1));
					gm.displayName = (cursor.getString(data2));
					list.add(gm);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return list;
	}
	
	/**
	 * Returns one data1 value per member of circle id, in cursor order. It returns an empty array
	 * when there are no members or the query throws.
	 */
	public static long[] getDataIdsByCircle(long id,Context con){
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		StringBuffer where = new StringBuffer();
		where.append("cId");
		where.append("  = ?");
		try {
			cursor = db.query("circlemember", null, where.toString(), new String[]{String.valueOf(id)}, null, null, null);
			if(cursor != null && cursor.getCount()>0){
				long[] UId = new long[cursor.getCount()];
				int data1 = cursor.getColumnIndex("data1");
				for(int i =0 ; i< cursor.getCount() ;i++){
					// Positions are visited from 0 to count-1, so UId[i] holds the i-th row's
					// value.
					cursor.moveToPosition(i);
					UId[i] = cursor.getLong(data1);
				}
				return UId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return new long[]{};
	}


	/**
	 * Unlike getDataIdsByCircle, this returns null when the cursor is null or the query throws,
	 * and an empty list when the circle has no members.
	 */
	public static List<Long> getData1ByCircle(long id,Context con){
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		Cursor cursor = null;
		StringBuffer where = new StringBuffer();
		where.append("cId");
		where.append("  = ?");
		List<Long> result = null;
		try {
			cursor = db.query("circlemember", null, where.toString(), 
					new String[]{String.valueOf(id)}, null, null, null);
			if(cursor != null){
				result = new ArrayList<Long>();
				int data1 = cursor.getColumnIndex("data1");
				// A fresh cursor sits before the first row, so the first moveToNext lands on row
				// 0.
				while(cursor.moveToNext()){
					result.add(cursor.getLong(data1));
				}
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		return result;
	}
	
	/**
	 * All three ids are put as decimal strings. The method returns true even when the insert
	 * fails, because SQLiteDatabase.insert reports failure with -1 rather than throwing, and that
	 * result is ignored.
	 */
	public static boolean addMember(long groupId ,long kId,long uId,String remark,Context con){
		if(con == null){
			return false;
		}
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put("cId", "" + groupId);
			values.put("kId", "" + kId);
			values.put("data1", "" + uId);
			values.put("data2", remark);
			db.insert("circlemember", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}
	
	/**
	 * profileId is matched against the kId column, together with cId.
	 */
	public static boolean updateRemark(long groupId ,long profileId,String remark,Context con){
		if(con == null){
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("data2", remark);
		StringBuffer buffer = new StringBuffer();
		buffer.append("cId");
		buffer.append(" "+" = ? and ");
		buffer.append("kId");
		buffer.append(" "+" = ? ");
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		try {
			// The transaction commits only if update returns without throwing. Otherwise
			// endTransaction in the finally block rolls it back.
			db.beginTransaction();
			db.update("circlemember",values,buffer.toString(), new String[] {groupId+"",profileId+""});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}
	
	/**
	 * Matches on kId alone, so every circle row for that kId gets the new data3.
	 */
	public static boolean updateData3ByKId(int data3,long kId,Context con){
		if(con == null){
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("data3", data3);
		StringBuffer buffer = new StringBuffer();
		buffer.append("kId");
		buffer.append(" = ?");
		DatabaseHelper.getInstanceForContext(con);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		try {
			db.beginTransaction();
			db.update("circlemember",values,buffer.toString(), new String[] {kId+""});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return true;
	}

	/** See countMembers. */
	public static int getMemberCount(long groupId, Context con) {
		return countMembers(groupId, con);
	}
}
