/*
 * Clears and refills three local circle tables from backup data: the delete methods empty
 * circlelist, circledata and chattempcircle, and the insert methods write rows built from
 * GroupInfo and GroupMemberInfo objects. Every method reads the writable database from the static
 * MsgDatabaseSchema.dbHelper right after calling getInstance, and hands it to closeCursor with a
 * null cursor in a finally block. The insert methods never clear a table first, so emptying it is
 * left to the matching delete method. Results are plain booleans, and exceptions are logged under
 * TAG instead of being thrown.
 */
package app.backup.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.circle.msg.GroupMemberInfo;
import app.cloud.quota.BackupUtils;
import app.db.helper.MsgDatabaseSchema;
import app.friends.GroupInfo;
import app.util.Logger;

import java.util.ArrayList;

public class CircleTableOps {

    /**
     * Log tag passed to every Logger.logError call in this class.
     */
    public static String TAG = "CircleCloudTableOperation";

    /**
     * Clears every row of circlelist. Returns false when the delete throws; the exception is
     * logged.
     */
    public static boolean deleteCircleList() {
        boolean result;
        SQLiteDatabase db = null;
        result = true;
        // The return value is discarded; dbHelper is read from the static field on the next line.
        MsgDatabaseSchema.getInstance();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String tableCir = "circlelist";

        try {
            db.delete(tableCir, null, null);
        } catch (Exception e) {
            Logger.logError(TAG, "deleteCircleList exception:" + e.getMessage());
            result = false;
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    /**
     * Empties circledata the same way deleteCircleList empties circlelist, returning false only
     * when the delete throws.
     */
    public static boolean deleteCircleMemberList() {
        boolean result;
        SQLiteDatabase db = null;
        result = true;
        MsgDatabaseSchema.getInstance();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String tableCirData = "circledata";
        try {
            db.delete(tableCirData, null, null);
        } catch (Exception e) {
            Logger.logError(TAG, "deleteCircleMemberList exception:" + e.getMessage());
            result = false;
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    /**
     * Empties chattempcircle, returning false only when the delete throws.
     */
    public static boolean deleteTempCircleList() {
        boolean result;
        SQLiteDatabase db = null;
        result = true;
        MsgDatabaseSchema.getInstance();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String tableTmpCir = "chattempcircle";
        try {
            db.delete(tableTmpCir, null, null);
        } catch (Exception e) {
            Logger.logError(TAG, "deleteTempCircleList exception:" + e.getMessage());
            result = false;
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    /**
     * Returns false for a null or empty list, or when an insert fails or throws. Otherwise it
     * returns true.
     */
    public static boolean insertCircleList(ArrayList<GroupInfo> gList) {
        boolean result = true;
        SQLiteDatabase db = null;
        if (gList == null || gList.isEmpty())
            return false;

        MsgDatabaseSchema.getInstance();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String tableCir = "circlelist";

        // One ContentValues is reused for every row; each iteration puts the same eight keys, so
        // every value from the previous circle is overwritten.
        ContentValues cv = new ContentValues();

        try {
            for (GroupInfo circle : gList) {
                cv.put("Cirlist_field1",
                        circle.circleId);
                cv.put("Cirlist_field2",
                        circle.lastActive);
                // Field 3 stores what BackupUtils.decryptSegment returns for the group name, with
                // the circle's role as the second argument.
                cv.put("Cirlist_field3",
                        BackupUtils.decryptSegment(circle.groupName, circle.role));
                cv.put("Cirlist_field5", circle.role);
                cv.put("Cirlist_field6", circle.ownerId);
                cv.put("Cirlist_field7", circle.inviteState);
                // Fields 8 and 11 get the constants 0 and "" on every row.
                cv.put("Cirlist_field8", 0);
                cv.put("Cirlist_field11", "");
                // SQLiteDatabase.insert signals a failed row by returning -1 rather than throwing,
                // so such rows are skipped and the result is set to false.
                if (db.insert(tableCir, null, cv) == -1)
                    result = false;
            }
        } catch (Exception e) {
            // A throw ends the loop, and rows inserted before it stay in the table.
            result = false;
            Logger.logError(TAG, "insert circle exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    /**
     * Returns false for a null ginfo or a null or empty member list; otherwise false only if the
     * loop throws.
     */
    public static boolean insertCircleMemberList(GroupInfo ginfo, ArrayList<GroupMemberInfo> gmlist) {
        boolean result = true;
        SQLiteDatabase db = null;
        if (ginfo == null || gmlist == null || gmlist.isEmpty())
            return false;

        MsgDatabaseSchema.getInstance();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String tableCirData = "circledata";

        // Reused across rows; each kept member puts the same six keys, so nothing carries over
        // from the previous member.
        ContentValues cv = new ContentValues();
        try {
            long ownerId = ginfo.ownerId;
            long gId = ginfo.circleId;
            long activeTime = ginfo.lastActive;
            long mId = 0;
            for (GroupMemberInfo gm : gmlist) {
                mId = gm.userId;
                // Only members of this circle are written; for a circleId of 7 and members with
                // groupId 7, 7 and 9, two rows are inserted.
                if (gId != gm.groupId)
                    continue;
                cv.put("Cirdata_field1", gId);
                cv.put("Cirdata_field2", activeTime);
                cv.put("Cirdata_field3", mId);
                // Field 4 takes the member's own ownerId, while the owner flag below compares
                // userId against ginfo.ownerId.
                cv.put("Cirdata_field4", gm.ownerId);
                cv.put("Cirdata_field5", ginfo.role);

                // 1 marks the circle's owner
                if (mId == ownerId) {
                    cv.put("Cirdata_field6", 1);
                } else {
                    cv.put("Cirdata_field6", 0);
                }
                db.insert(tableCirData, null, cv);
            }
        } catch (Exception e) {
            // Rows inserted before the throw remain.
            result = false;
            Logger.logError(TAG, "insertCircleMemberList exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

    /**
     * Writes to chattempcircle with the same input checks and groupId filter as
     * insertCircleMemberList, but stores each member's displayName, a constant 0 in field 6 and
     * the role in field 7, with no owner flag.
     */
    public static boolean insertTempCircleMemberList(GroupInfo ginfo, ArrayList<GroupMemberInfo> gmlist) {
        boolean result = true;
        SQLiteDatabase db = null;
        if (ginfo == null || gmlist == null || gmlist.isEmpty())
            return false;

        MsgDatabaseSchema.getInstance();
        db = MsgDatabaseSchema.dbHelper.getWritableDatabase();
        String tableTmpCir = "chattempcircle";
        ContentValues cv = new ContentValues();
        try {
            long gId = ginfo.circleId;
            long activeTime = ginfo.lastActive;
            long mId = 0;
            for (GroupMemberInfo gm : gmlist) {
                mId = gm.userId;
                if (gId != gm.groupId)
                    continue;
                cv.put("Tmpcir_field1", gId);
                cv.put("Tmpcir_field2", activeTime);
                cv.put("Tmpcir_field3", mId);
                cv.put("Tmpcir_field4", gm.ownerId);
                cv.put("Tmpcir_field5", gm.displayName);
                cv.put("Tmpcir_field6", 0);
                cv.put("Tmpcir_field7", ginfo.role);
                db.insert(tableTmpCir, null, cv);
            }
        } catch (Exception e) {
            result = false;
            Logger.logError(TAG, "insertCircleMemberList exception:" + e.getMessage());
        } finally {
            MsgDatabaseSchema.closeCursor(db, null);
        }
        return result;
    }

}
