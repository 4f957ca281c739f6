/*
 * Records automatic friend additions in the "autoaddfriend" table and looks them up by inviteId.
 * insertAutoAddFriend writes a GroupRecordInfo as one row, and the two lookups read rows back by
 * inviteId. saveRecord and saveAutoAddFriend forward to insertAutoAddFriend.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.friends.GroupRecordInfo;

public class AutoAddFriendDao {
	/**
	 * 根据inviteId获取authorityId,若获取到，则返回authorityId；否则，返回-1
	 * @param inviteId
	 * @param context
	 * @return
	 */
	public static int getAuthorityIdByInviteId(long inviteId, Context context){
		// -1 means not found. It is returned for inviteId 0 without touching the database, and
		// also when no row matches; otherwise the first matching row's authorityId is returned.
		int authorityId = -1;
		if(inviteId == 0){
			return authorityId;
		}
		
		
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		
		StringBuffer  selection = new StringBuffer();
	    selection.append("inviteId")
         .append(" = ?");
		
		Cursor cursor = db.query("autoaddfriend", null, 
				selection.toString(), new String[] { inviteId + "" }, null, null, null);
		
		if (cursor.moveToFirst()) {
			authorityId = cursor.getInt(cursor
					.getColumnIndex("authorityId"));
		}
		
		DatabaseHelper.closeCursor(db, cursor);
		return authorityId;
	}
	
	public static boolean hasAutoAddFriend(long inviteId,int authorityId, Context context){ 
		
		DatabaseHelper.getInstanceForContext(context);
		SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
		
		StringBuffer  selection = new StringBuffer();
	    selection.append("inviteId")
         .append(" = ?");
		// The match is on inviteId alone, and the result is true when one or more rows have it.
		Cursor cursor = db.query("autoaddfriend", null, 
				selection.toString(), new String[] { inviteId + ""}, null, null, null);
		boolean hasAutoAddFriend = cursor.getCount() > 0;
		
		DatabaseHelper.closeCursor(db, cursor);
	    return hasAutoAddFriend;
	}
	
	/**
     * 插入自动添加好友的数据
     * @param info
     * @param context
     * @return
     */
    public static boolean insertAutoAddFriend(GroupRecordInfo info,Context context){
        if(info == null || context == null){
            return false;
        }
        
        ContentValues values = new ContentValues();
        
        // info.accountId is written to the kexinId column; the other four fields go to columns of
        // their own names.
        values.put("kexinId",info.accountId);
        values.put("userId",info.userId);
        values.put("inviteId",info.inviteId);
        values.put("circleId",info.circleId);
        values.put("authorityId",info.authorityId);
        
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        long id = db.insert("autoaddfriend", null, values);
        // info.id is set only for a positive row id. The method returns false when insert
        // yields -1.
        if (id > 0)
			info.id = Integer.parseInt(id + "");
		DatabaseHelper.closeCursor(db, null);
        return id != -1;
    }

	/** See insertAutoAddFriend. */
	public static boolean saveRecord(GroupRecordInfo info, Context context) {
		return insertAutoAddFriend(info, context);
	}

	/** See insertAutoAddFriend. */
	public static boolean saveAutoAddFriend(GroupRecordInfo info, Context context) {
		return insertAutoAddFriend(info, context);
	}
}
