/*
 * Reads and writes rows of the invitefriend table in the DatabaseHelper database. Each method gets
 * the writable database through DatabaseHelper.getInstanceForContext, runs a single statement or
 * query, and then hands the database to DatabaseHelper.closeCursor. Loading turns matching rows
 * into Friend objects flagged as invite friends and adds them to a FriendList3 the caller
 * supplies. Saving inserts one Friend and writes the new row id back into that same object.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.friends.FriendList3;
import app.util.Logger;

import ws.cysano.im.model.friends.Friend;

/**
 * Static helpers for the invitefriend table in the shared DatabaseHelper database. Calls that open
 * no cursor pass null to closeCursor.
 */
public class InviteFriendDao {
    /**
     * Deletes every row in the table, whatever its authorityId or kexinId.
     */
    public static void clearInviteFriends(Context context) {
        DatabaseHelper.DatabaseManager tables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = tables.getWritableDatabase();
        db.execSQL("delete from invitefriend");
        DatabaseHelper.closeCursor(db, null);
    }

    public static void deleteInviteFriendsByAuthority(int authority, Context context) {
        DatabaseHelper.DatabaseManager tables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = tables.getWritableDatabase();
        // The Integer array supplies the value for the single placeholder, so the authority is
        // bound rather than pasted into the SQL text.
        db.execSQL("delete from invitefriend where authorityId = ?", new Integer[] {authority});
        DatabaseHelper.closeCursor(db, null);
    }
    
    public static void deleteInviteFriendsByKexinId(long kexinId, Context context) {
        DatabaseHelper.DatabaseManager tables = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = tables.getWritableDatabase();
        db.execSQL("delete from invitefriend where kexinId = ?", new Long[] {kexinId});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Appends the rows whose authorityId matches to fList without clearing it first, so calling it
     * twice adds duplicates. It returns true whenever no exception is thrown, even when no row
     * matches.
     */
    public static boolean loadInviteFriends(FriendList3 fList, int authorityId, Context context) {
        // The returned value is ignored and the next line reads DatabaseHelper.instance, so keep
        // this call before it.
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        // The selection arguments must be strings, so the int is concatenated with an empty
        // string; for example 3 becomes "3".
        Cursor c = db.query("invitefriend", null, "authorityId = ?", new String[] {authorityId + ""}, null, null, null);
        while (c.moveToNext()) {
            Friend friend = new Friend();
            friend.id= c.getInt(c.getColumnIndex("id"));
            friend.kID = c.getLong(c.getColumnIndex("kexinId"));
            friend.userId = c.getLong(c.getColumnIndex("userId"));
            friend.nickName = c.getString(c.getColumnIndex("nickName"));
            friend.number = c.getString(c.getColumnIndex("phoneNumber"));
            friend.authorityId = c.getInt(c.getColumnIndex("authorityId"));
            friend.additionalMsg = c.getString(c.getColumnIndex("data1"));
            // Every friend built here is flagged as an invite friend, which separates it from
            // friends loaded from other tables.
            friend.isInviteFriend = true;
            fList.add(friend);
            fList.indexFriend(friend);
        }
        DatabaseHelper.closeCursor(db, c);
        return true;
    }

    public static boolean saveInviteFriend(Friend friend, Context context) {
        // With a null friend or context it returns false before any database work.
        if (friend == null || context == null) {
            return false;
        }
        // No id value is put, so the database assigns the row id and insert returns it.
        ContentValues values = new ContentValues();
        values.put("kexinId", friend.kID);
        values.put("userId", friend.userId);
        values.put("nickName", friend.nickName);
        values.put("phoneNumber", friend.number);
        values.put("authorityId", friend.authorityId);
        values.put("osType", friend.osType);
        values.put("data1", friend.additionalMsg);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        long id = db.insert("invitefriend",
                null, values);

        // insert returns -1 on failure, so friend.id is only overwritten for a real row id. The
        // long is converted through a string; for example 42 becomes "42" and then 42, and a value
        // beyond the int range would throw NumberFormatException.
        if (id > 0) {
            friend.id = Integer.parseInt(id + "");
        }

        Logger.logInfo("saveInviteFriend", "saveInviteFriend id=" + id);
        DatabaseHelper.closeCursor(db, null);
        // Returns true even when the insert failed; in that case the log line shows id=-1.
        return true;
    }
}
