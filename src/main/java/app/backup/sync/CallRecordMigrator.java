/*
 * Copies circle data between stores. migrateCallRecords reads two circle lists from CircleDao,
 * selected by passing 0 or 1. It writes the first list and its members into the CircleTableOps
 * tables. For the second list it writes only the members, into the temp member table.
 * clearCallRecords empties those three tables. findRecordValue and moveRecordsData use
 * album.db.CircleDao, whose data is read and written under a string key.
 */
package app.backup.sync;

import android.content.Context;

import app.backup.db.CircleTableOps;
import app.circle.msg.GroupMemberInfo;
import app.friends.GroupInfo;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;

import java.util.ArrayList;

public class CallRecordMigrator {

    public static void migrateCallRecords(Context ctx) {

        // The 0 list is inserted with its members. For the 1 list only the members are written, so
        // its circles are never inserted.
        ArrayList<GroupInfo> groupEntities = CircleDao.getCirclesByHidden(ctx, 0);
        ArrayList<GroupInfo> tempGroupEntities = CircleDao.getCirclesByHidden(ctx, 1);

        CircleTableOps.insertCircleList(groupEntities);
        for (GroupInfo groupEntity : groupEntities) {
            CircleTableOps.insertCircleMemberList(groupEntity, CircleMemberDao.listByCircle(groupEntity.circleId, ctx));
        }

        for (GroupInfo entity2 : tempGroupEntities) {
            CircleTableOps.insertTempCircleMemberList(entity2, CircleMemberDao.listByCircle(entity2.circleId, ctx));
        }

    }

    public static void clearCallRecords() {
        CircleTableOps.deleteCircleList();
        CircleTableOps.deleteTempCircleList();
        CircleTableOps.deleteCircleMemberList();
    }

    /**
     * Returns the ownerId of the first circle under tKey whose circleId equals circleID. It
     * returns 0 when the list is null or has no match, so circleID 7 against circles 3 and 5 gives
     * 0.
     */
    public static long findRecordValue(long circleID, String tKey) {
        long aKey = 0;
        ArrayList<GroupInfo> items = album.db.CircleDao.loadCircles(tKey);
        if (items != null) {
            for (GroupInfo item : items) {
                if (item.circleId == circleID) {
                    aKey = item.ownerId;
                    break;
                }
            }
        }
        return aKey;
    }


    /**
     * Loads all three lists under tKey1 before saving any under tkey2. The temp circles go through
     * saveCircleMembers into the same member store as the regular members.
     */
    public static void moveRecordsData(String tKey1, String tkey2) {
        ArrayList<GroupInfo> items = album.db.CircleDao.loadCircles(tKey1);
        ArrayList<GroupMemberInfo> entities = album.db.CircleDao.loadCircleData(tKey1);
        ArrayList<GroupMemberInfo> tempGroups = album.db.CircleDao.loadChatTempCircles(tKey1);
        album.db.CircleDao.saveCircles(items, tkey2);
        album.db.CircleDao.saveCircleMembers(entities, tkey2);
        album.db.CircleDao.saveCircleMembers(tempGroups, tkey2);
    }
}
