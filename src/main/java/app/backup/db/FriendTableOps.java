/*
 * Clears and refills the local friend table from a backup Friend list. Each row stores the
 * friend's userId, kID and authorityId. It also stores three name and number values passed through
 * BackupUtils.decryptSegmentAlt with the authorityId, and the public key string KeyManager returns
 * for the userId. Database access follows the same pattern as the circle table operations:
 * getInstance, the writable database from dbHelper, and closeCursor in finally.
 */
package app.backup.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.cloud.quota.BackupUtils;
import app.crypto.KeyManager;
import app.db.helper.MsgDatabaseSchema;
import app.util.Logger;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;

public class FriendTableOps {
    /**
     * Log tag passed to Logger.logError by both methods.
     */
    public static String TAG = "FriendCloudTableOperation";

    /**
     * Returns false when the delete throws; the exception is logged.
     */
    public static boolean deleteFriendList() {
        boolean result = true;
        SQLiteDatabase db = null;
        MsgDatabaseSchema.getInstance();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String fndTableName = "friend";

        try {
            db.delete(fndTableName, null, null);
        } catch (Exception e) {
            Logger.logError(TAG, "deleteFriendList exception:" + e.getMessage());
            result = false;
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    /**
     * Returns false for a null or empty list, or if an insert throws partway; rows written
     * before the throw remain. Otherwise it returns true.
     */
    public static boolean insertFriendList(ArrayList<Friend> flist) {
        SQLiteDatabase db = null;
        if (flist == null || flist.isEmpty())
            return false;

        MsgDatabaseSchema.getInstance();
        // A new KeyManager is created on every call and queried once per friend.
        KeyManager keyMgr = new KeyManager();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String tableFriend = "friend";


        // Reused for every friend; all twelve keys are put each iteration, so no value from the
        // previous friend remains.
        ContentValues cv = new ContentValues();

        try {
            for (Friend friend : flist) {
                cv.put("Friend_field1", friend.userId);
                cv.put("Friend_field2", friend.kID);
                cv.put("Friend_field3",
                        BackupUtils.decryptSegmentAlt(friend.nickName,
                                friend.authorityId));
                cv.put("Friend_field4",
                        BackupUtils.decryptSegmentAlt(friend.reserveName,
                                friend.authorityId));
                cv.put("Friend_field5",
                        BackupUtils.decryptSegmentAlt(friend.number,
                                friend.authorityId));
                // Fields 6 through 9 and field 11 get the constants 0 or "" on every row.
                cv.put("Friend_field6", 0);
                cv.put("Friend_field7", "");
                cv.put("Friend_field8", 0);
                cv.put("Friend_field9", 0);
                cv.put("Friend_field10", friend.authorityId);
                cv.put("Friend_field11", 0);
                // The key string is looked up by userId, so it reflects what KeyManager holds
                // locally at insert time.
                String decString  = keyMgr.getFriendPubKeyString(friend.userId);
                cv.put("Friend_field12", decString);
                db.insert(tableFriend, null, cv);
            }
        } catch (Exception e) {
            Logger.logError(TAG, "insert friend exception:" + e.getMessage());
            return false;
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return true;
    }
}
