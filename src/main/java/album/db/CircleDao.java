/*
 * Reads circle, circle-member and temporary chat circle rows from an external database file into
 * GroupInfo and GroupMemberInfo lists, and writes circles and circle members into the user
 * database. Each loader asks DatabaseManager.getDbForPath for a handle, which is picked from the
 * file path, and scans the whole table once with a cursor. The save methods insert one row per
 * list item through the single cached handle from getUserDb. Only cursors are closed here, so the
 * database handles stay cached in DatabaseManager for later calls.
 */
package album.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.circle.msg.GroupMemberInfo;
import app.cloud.quota.BackupUtils;
import app.friends.GroupInfo;
import app.util.TextUtil;

import java.util.ArrayList;

public class CircleDao {
    /**
     * Returns null when getDbForPath yields no handle or the query throws before the list exists,
     * and an empty list for an empty table. Otherwise it returns one GroupInfo per row, and if a
     * row read throws, the rows added so far are still returned.
     */
    public static ArrayList<GroupInfo> loadCircles(String fullPath) {
        Cursor cursor = null;
        ArrayList<GroupInfo> circleList = null;
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (db != null) {
            try {
                cursor = db.query("circlelist", null, null, null, null, null, null);
                if (cursor != null) {
                    int local_id_index = cursor.getColumnIndex("Cirlist_field1");
                    int circle_id_index = cursor.getColumnIndex("Cirlist_field2");
                    int circle_name_index = cursor.getColumnIndex("Cirlist_field3");
                    int secure_colum_index = cursor.getColumnIndex("Cirlist_field5");
                    int owner_k_index = cursor.getColumnIndex("Cirlist_field6");
                    int current_kid_index = cursor.getColumnIndex("Cirlist_field7");

                    circleList = new ArrayList<GroupInfo>();
                    // On an empty table moveToFirst leaves the cursor after the last row, so the
                    // loop body never runs and the list stays empty.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long localId=cursor.getLong(local_id_index);
                        long circleId=cursor.getLong(circle_id_index);
                        long ownerK=cursor.getLong(owner_k_index);
                        int currentKId = cursor.getInt(current_kid_index);
                        int security = cursor.getInt(secure_colum_index);

                        String encryptedCircleName = cursor.getString(circle_name_index);
                        // The stored name is ciphertext, and the row's own Cirlist_field5 value
                        // tells BackupUtils.decryptText how to read it, so security is read from
                        // the same row first.
                        String circleName = BackupUtils.decryptText(encryptedCircleName, security);
                        GroupInfo groupInfo = new GroupInfo(localId, ownerK, circleName, currentKId, "", circleId, security);
                        // Every loaded circle gets status 0 whatever the row holds, and
                        // saveCircles writes this status into the isHidden column.
                        groupInfo.status = 0;
                        circleList.add(groupInfo);

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the cursor is released even when a row
                // read throws.
                DatabaseManager.closeCursor(db, cursor);
            }
        }
        return circleList;
    }

    /**
     * Maps each circledata row to a GroupMemberInfo: Cirdata_field1 to circleId, Cirdata_field3 to
     * data1, Cirdata_field4 to kId and Cirdata_field5 to state. Null, empty and partial results
     * follow the same rules as loadCircles.
     */
    public static ArrayList<GroupMemberInfo> loadCircleData(String fullPath) {
        Cursor cursor = null;
        ArrayList<GroupMemberInfo> circleData = null;
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (db != null) {
            try {
                cursor = db.query("circledata", null, null, null, null, null, null);
                if (cursor != null) {
                    int circle_id_index = cursor.getColumnIndex("Cirdata_field1");
                    cursor.getColumnIndex("Cirdata_field2");
                    int data1_index = cursor.getColumnIndex("Cirdata_field3");
                    int kid_index = cursor.getColumnIndex("Cirdata_field4");
                    int state_index = cursor.getColumnIndex("Cirdata_field5");
                    cursor.getColumnIndex("Cirdata_field6");
                    circleData = new ArrayList<>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        GroupMemberInfo info = new GroupMemberInfo();
                        info.circleId = cursor.getLong(circle_id_index);
                        info.data1 = cursor.getLong(data1_index);
                        info.kId = cursor.getInt(kid_index);
                        info.state = cursor.getInt(state_index);
                        // data2 holds the same Cirdata_field4 value as a decimal string, so a
                        // stored 42 gives kId 42 and data2 "42".
                        info.data2 = cursor.getInt(kid_index) + "";
                        circleData.add(info);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.closeCursor(db, cursor);
            }
        }
        return circleData;
    }

    /**
     * Reuses GroupMemberInfo for chattempcircle rows with a different mapping: Tmpcir_field1 to
     * circleId, Tmpcir_field3 to data1, Tmpcir_field2 to kId, Tmpcir_field7 to state and the
     * Tmpcir_field5 text to data2. Null and partial results follow loadCircles.
     */
    public static ArrayList<GroupMemberInfo> loadChatTempCircles(String fullPath) {
        Cursor cursor = null;
        ArrayList<GroupMemberInfo> chatTempCircleList = null;
        SQLiteDatabase db = DatabaseManager.getInstance().getDbForPath(fullPath);
        if (db != null) {
            try {
                cursor = db.query("chattempcircle", null, null, null, null, null, null);
                if (cursor != null) {
                    int circleId_index = cursor.getColumnIndex("Tmpcir_field1");
                    int createrId_index = cursor.getColumnIndex("Tmpcir_field2");
                    int nickName_index = cursor.getColumnIndex("Tmpcir_field5");
                    int jstatus_index = cursor.getColumnIndex("Tmpcir_field7");
                    int k_index = cursor.getColumnIndex("Tmpcir_field3");

                    chatTempCircleList = new ArrayList<GroupMemberInfo>();
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        long circleId = cursor.getLong(circleId_index);
                        long createrId = cursor.getLong(createrId_index);
                        long friendK = cursor.getLong(k_index);
                        int jStatus = cursor.getInt(jstatus_index);
                        String nickName = cursor.getString(nickName_index);

                        GroupMemberInfo chatTemp = new GroupMemberInfo();
                        chatTemp.circleId = circleId;
                        chatTemp.data1 = friendK;
                        chatTemp.kId= createrId;
                        chatTemp.state = jStatus;
                        chatTemp.data2 = nickName;
                        chatTempCircleList.add(chatTemp);

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseManager.closeCursor(db, cursor);
            }
        }
        return chatTempCircleList;
    }

    /**
     * 插入circle成员
     */
    public static void saveCircleMembers(ArrayList<GroupMemberInfo> list, String fullPath) {
        // An empty path, a null list or an empty list returns before any database is touched.
        if(TextUtil.isEmpty(fullPath) || list == null || list.isEmpty()) {
            return;
        }
        // getUserDb returns whatever user handle is already cached, so fullPath only matters for
        // the first open. With nothing cached and no file at fullPath it returns null, and the
        // first insert throws into the catch block.
        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(fullPath);
        try {
            ContentValues cvalues;
            for (GroupMemberInfo item : list) {
                cvalues = new ContentValues();
                cvalues.put("cId", item.circleId);
                cvalues.put("data1", item.data1);
                cvalues.put("kId", item.kId);
                cvalues.put("data2", item.data2);
                // No transaction wraps the loop, so rows inserted before an exception stay. insert
                // signals a rejected row by returning -1, which is not checked, and the loop moves
                // on.
                db.insert("circlemember", null, cvalues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }

    /**
     * 插入圈组列表(table : circle)
     */
    public static void saveCircles(ArrayList<GroupInfo> list, String fullPath) {
        // Same guard as saveCircleMembers: nothing happens for an empty path or a null or empty
        // list.
        if(TextUtil.isEmpty(fullPath) || list == null || list.isEmpty()) {
            return;
        }

        SQLiteDatabase db = DatabaseManager.getInstance().getUserDb(fullPath);
        try {
            ContentValues cvalues;
            for (GroupInfo item : list) {
                cvalues = new ContentValues();
                cvalues.put("circle_name", item.groupName);
                cvalues.put("circleId", item.circleId);
                cvalues.put("data1", item.ownerId);
                cvalues.put("authorityId", item.role);
                cvalues.put("data8", "");
                cvalues.put("isHidden", item.status);
                cvalues.put("data9", item.lastActive);
                db.insert("circle", null, cvalues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.closeCursor(db, null);
        }
    }
}
