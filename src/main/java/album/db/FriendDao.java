/*
 * Copies friend rows between databases. loadFriends reads the friend table of the file whose
 * handle getDbForPath picks from its path, and saveFriends inserts Friend objects into the user
 * database's friend table. Text fields pass through BackupUtils.encryptText, keyed by each row's
 * authority id, as they are loaded, and saveFriends writes them unchanged. Only cursors are
 * closed, so handles stay cached in DatabaseManager.
 */
package album.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.cloud.quota.BackupUtils;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;

public class FriendDao {
    /**
     * Returns null when getDbForPath yields no handle, an empty list for an empty table, and the
     * rows read so far if a later row throws. Column mapping: Friend_field1 to userId,
     * Friend_field2 to kID, Friend_field3 to nickName, Friend_field4 to reserveName, Friend_field5
     * to number, Friend_field10 to authorityId and Friend_field14 to osType.
     */
    public static ArrayList<Friend> loadFriends(String fullPath) {
        Cursor cursor = null;
        ArrayList<Friend> friendList = null;
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (db != null) {
            try {
                cursor = db.query("friend", null, null, null, null, null, null);
                if (cursor != null) {
                    int userId_index = cursor.getColumnIndex("Friend_field1");
                    int kId_index = cursor.getColumnIndex("Friend_field2");
                    int nickName_index = cursor.getColumnIndex("Friend_field3");
                    int reserveName_index = cursor.getColumnIndex("Friend_field4");
                    int number_index = cursor.getColumnIndex("Friend_field5");
                    int authority_index = cursor.getColumnIndex("Friend_field10");
                    cursor.getColumnIndex("Friend_field12");
                    int osType_index = cursor.getColumnIndex("Friend_field14");

                    friendList = new ArrayList<Friend>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Friend friend = new Friend();

                        long kId = cursor.getLong(kId_index);
                        long userId = cursor.getLong(userId_index);
                        int osType = cursor.getInt(osType_index);
                        String number = cursor.getString(number_index);
                        String nickName = cursor.getString(nickName_index);
                        String reserveName = cursor.getString(reserveName_index);
                        int authorityId = cursor.getInt(authority_index);

                        friend.userId = userId;
                        friend.kID = kId;
                        friend.authorityId = authorityId;
                        // authorityId comes from the same row and keys all three encryptText
                        // calls, so each friend's text fields share one key.
                        friend.nickName = BackupUtils.encryptText(nickName, authorityId);
                        friend.reserveName = BackupUtils.encryptText(reserveName, authorityId);
                        friend.number = BackupUtils.encryptText(number, authorityId);
                        friend.osType = osType;

                        friendList.add(friend);

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.closeCursor(db, cursor);
            }
        }
        return friendList;
    }

    /**
     * 插入好友
     */
    public static void saveFriends(ArrayList<Friend> list, String fullPath) {
        // Nothing is written for an empty path or a null or empty list. The handle comes from
        // getUserDb's cache, and each Friend becomes one friend row.
        if(TextUtil.isEmpty(fullPath) || list == null || list.isEmpty()) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(fullPath);
        try {
            ContentValues cvalues;
            for (Friend friend : list) {
                cvalues = new ContentValues();
                cvalues.put("kId", friend.kID);
                cvalues.put("userId", friend.userId);
                cvalues.put("mobile", friend.number);
                cvalues.put("nickname", friend.nickName);
                cvalues.put("reserveName", friend.reserveName);
                // Every inserted friend gets profileVersionCode 0 and confirm 1, independent of
                // the Friend object.
                cvalues.put("profileVersionCode", 0);
                cvalues.put("confirm", 1);
                cvalues.put("authorityId", friend.authorityId);
                cvalues.put("ostype", friend.osType);
                // The -1 that insert returns for a rejected row is not checked. With no
                // transaction, earlier rows stay if a later one throws.
                db.insert("friend", null, cvalues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }
}
