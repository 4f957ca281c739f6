/*
 * Copies the confirmed friend list between stores. migrateSettings fills a FriendList2 from
 * FriendTable and inserts it through FriendTableOps, and clearSettings deletes that list.
 * moveSettings loads the friends saved under one user id and saves them under another.
 */
package app.backup.sync;

import android.content.Context;

import album.db.FriendDao;
import app.backup.db.FriendTableOps;
import app.friends.FriendList2;
import app.telvivex.db.FriendTable;

public class SettingsMigrator {

    public static void migrateSettings(Context ctx) {

        FriendList2 friends = new FriendList2();
        FriendTable.loadConfirmedFriends(friends, ctx);
        FriendTableOps.insertFriendList(friends);
    }

    public static void clearSettings() {
        FriendTableOps.deleteFriendList();
    }

    public static void moveSettings(String sourceUserId, String targetUserId) {
        FriendDao.saveFriends(FriendDao.loadFriends(sourceUserId), targetUserId);
    }

}
