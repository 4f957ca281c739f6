/*
 * Provides static helpers over the SQLite "chatgroup" table and the "chatgroupmessage" and
 * "chatgroupmember" rows tied to it by local group id. Each method gets its database from the
 * shared DatabaseHelper, runs its query, update or delete, and then hands the database and any
 * cursor to DatabaseHelper.closeCursor. Most filters tie rows to an authorityId, which several
 * methods take from the current user in UserSession. The delete methods first collect local ids,
 * then remove dependent messages (and members) with an IN list, and only then remove the chatgroup
 * rows. The insert method numbers each new row in data8 by reading the highest stored value first.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;

import app.notify.NotificationCanceller;
import app.guide.GuideKeys;
import app.crypto2.LocalCrypto;
import app.session.FileLog;
import app.session.UserSession;
import app.util.Logger;
import ws.cysano.im.model.messages.ChatGroup;

public class ChatGroupTable {
    /**
     * Prefix for log lines written by this class.
     */
    public static String TAG = "ChatGroupTableOperation";

    /**
     * Returns false without touching the database when id is 0 or context is null. Otherwise it
     * returns true whether or not a row matched.
     */
    public static boolean deleteById(int id, Context context) {
        if (id == 0 || null == context) {
            return false;
        }

        SQLiteDatabase db = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("id");
        selection.append("  = ?");

        // Called for its effect only; the next line reads the static DatabaseHelper.instance field
        // rather than a return value.
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        // The id is bound as a string argument, for example 12 becomes "12".
        db.delete("chatgroup", selection.toString(), new String[] { id + "" });
        DatabaseHelper.closeCursor(db, null);
        return true;
    }
    
    /**
     * Deletes every chatgroup row with this server-side groupId for the current user, along with
     * those rows' messages.
     */
    public static void deleteByGroupId(long groupId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Local row ids must be gathered before the chatgroup rows go, because messages are linked
        // by chatgroupid and could not be found afterwards.
        HashSet<Integer> idSet = getGroupIds(groupId, db);

        int count = 0;

        // construct chat group message delete sql
        StringBuffer buffer = null;
        // Builds one IN list: the first id opens the statement, and each later id is joined by " ,
        // ". The last id, found when count reaches the set size, closes the list. For {4, 7} this
        // gives "delete from chatgroupmessage where chatgroupid in ( 4 , 7 )".
        for (int groupIdTemp : idSet) {
            if (count == 0) {
                buffer = new StringBuffer("delete from chatgroupmessage where chatgroupid in ( ");
            }
            buffer.append(groupIdTemp + "");
            count++;
            if (count == idSet.size()) {
                buffer.append(" )");
            } else {
                buffer.append(" , ");
            }
        }

        // execute deleting messages sql
        if (null != buffer) {
            db.execSQL(buffer.toString());
        }

        db.delete("chatgroup", "groupId = ? ", new String[] { groupId
                + "" });

        DatabaseHelper.closeCursor(db, null);
    }
    
    /**
     * Cancels notifications for and removes the groups returned by getGroupsByOwner, then deletes
     * their messages and members. Finally it deletes chatgroup rows whose groupId equals the given
     * value.
     */
    public static void deleteGroupWithMembers(Context context, long groupId) {
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        NotificationCanceller cancelPMNotification = new NotificationCanceller();
        HashSet<ChatGroup> groupSet = getGroupsByOwner(context, groupId, db);
        int i = 0;
        StringBuffer buffer = null;
        StringBuffer buffer1 = null;
        for (ChatGroup group : groupSet) {
            // Cancelling runs per group before any delete, while the ChatGroup objects still
            // describe existing rows.
            cancelPMNotification.cancelGroupNotification(context, group);
            int groupIdTemp = group.id;
            // Two IN lists are built in step, one for messages and one for members, so both hold
            // the same ids in the same order. For ids {3, 5} each ends in "in ( 3 , 5 )".
            if (i == 0) {
                buffer = new StringBuffer("delete from chatgroupmessage where chatgroupid in ( ");
                buffer1 = new StringBuffer("delete from chatgroupmember where chatGroupId in ( ");
            }
            buffer.append(groupIdTemp + "");
            buffer1.append(groupIdTemp + "");
            i++;
            if (i == groupSet.size()) {
                buffer.append(" )");
                buffer1.append(" )");
            } else {
                buffer.append(" , ");
                buffer1.append(" , ");
            }
        }
        // Both buffers are created together on the first group, so checking one covers both. With
        // no groups, neither statement runs.
        if (buffer != null) {
            db.execSQL(buffer.toString());
            db.execSQL(buffer1.toString());
        }
        db.delete("chatgroup", "groupId = ? ", new String[] { groupId + "" });
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Deletes only messages whose kexinId is in array and whose isself is 0, within the current
     * user's groups that carry this groupId. Messages with isself not 0 stay.
     */
    public static void deleteGroupMessages(Context context, long groupId, JSONArray array) {
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        HashSet<Integer> idSet = getGroupIds(groupId, db);

        int count = 0;

        // construct chat group message delete sql
        StringBuffer buffer = null;
        for (int groupIdTemp : idSet) {
            if (count == 0) {
                buffer = new StringBuffer("delete from chatgroupmessage where chatgroupid in ( ");
            }
            buffer.append(groupIdTemp + "");
            count++;
            // The group list closes straight into the kexinId clause, so the kexinId values are
            // appended next.
            if (count == idSet.size()) {
                buffer.append(" ) and kexinId in ( ");
            } else {
                buffer.append(" , ");
            }
        }
        if (null != buffer) {
            // For local ids {4} and array [100, 101] the statement becomes "delete from
            // chatgroupmessage where chatgroupid in ( 4 ) and kexinId in ( 100 , 101 ) and isself
            // = 0". Each element is read with optLong.
            for (int i = 0; i < array.length(); i++) {
                buffer.append(array.optLong(i) + "");
                if (i == array.length() - 1) {
                    buffer.append(" ) and isself = 0");
                } else {
                    buffer.append(" , ");
                }
            }
            Logger.logInfo(TAG + " deleteChatGroupByGroupId ", buffer.toString());
            db.execSQL(buffer.toString());
        }
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Deletes messages of the given local group ids using the caller's open database. It does not
     * release the database, so the caller stays responsible for it.
     */
    public static void deleteMessagesForGroups(List<Integer> authorityGroup, SQLiteDatabase db) {
        // An empty list runs nothing. For [3, 5] the statement ends "in   ( 3 , 5 )".
        if (authorityGroup.size() > 0) {
            StringBuffer messageBuff = new StringBuffer("delete from chatgroupmessage where chatgroupid in  ");
            StringBuffer temp = null;
            int i = 0;
            for (int groupIdTemp : authorityGroup) {
                if (i == 0) {
                    temp = new StringBuffer(" ( ");
                }
                temp.append(groupIdTemp + "");
                i++;
                if (i == authorityGroup.size()) {
                    temp.append(" )");
                } else {
                    temp.append(" , ");
                }
            }
            db.execSQL(messageBuff.toString() + temp.toString());
        }
    }

    /**
     * Removes all chat groups of one authority together with their messages. Messages go first
     * because their group ids are read from the chatgroup rows about to be deleted.
     */
    public static void deleteByAuthority(Context context, int authorityId) {
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        List<Integer> authorityGroupIds = new ArrayList<Integer>();
        Cursor cursor = db.rawQuery("select * from chatgroup where authorityId = " + authorityId, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Each row is turned into a ChatGroup only to read its id field.
            authorityGroupIds.add(new ChatGroup(cursor).id);
            cursor.moveToNext();
        }
        deleteMessagesForGroups(authorityGroupIds, db);
        db.execSQL("delete from chatgroup where authorityId = " + authorityId);
        DatabaseHelper.closeCursor(db, cursor);
    }

    /**
     * Get all chat groups of the current user.
     */
    public static ArrayList<ChatGroup> getAllGroups() {
        int authorityNumberId = UserSession.getInstance().getCurrentUserId();
        ArrayList<ChatGroup> groups = new ArrayList<ChatGroup>();
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("authorityId");
        selection.append("  = ? ");

        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(),
                new String[] { authorityNumberId + "" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            ChatGroup group = new ChatGroup(queryCursor);
            groups.add(group);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);
        return groups;
    }

    /**
     * Returns null when no row has this id. Otherwise the loop keeps the last matching row.
     */
    public static ChatGroup getById(Context context, int id) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("id");
        selection.append(" = ?");
        
        ChatGroup group = null;
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(),
                new String[] { id + "" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            group = new ChatGroup(queryCursor);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);
        return group;
    }

    /**
     * Matches on groupId and groupType across all authorities. When several rows match, the last
     * one the cursor yields is returned; with none it returns null.
     */
    public static ChatGroup getByGroupIdAndType(Context context, long groupId, int type) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("groupId");
        selection.append("  = ? and ");
        selection.append("groupType");
        selection.append(" = ? ");
        
        ChatGroup group = null;
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(), 
                new String[] { groupId + "", type + "" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            group = new ChatGroup(queryCursor);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);

        return group;
    }
    
    /**
     * Same lookup as getByGroupIdAndType, narrowed to one authorityId.
     */
    public static ChatGroup getByGroupIdTypeAuthority(Context context, long groupId, int type, int authorityId) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("groupId");
        selection.append("  = ? and ");
        selection.append("groupType");
        selection.append(" = ? and ");
        selection.append("authorityId");
        selection.append(" = ?");
        
        ChatGroup group = null;
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(), 
                new String[] { groupId + "", type + "", authorityId + "" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            group = new ChatGroup(queryCursor);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);

        return group;
    }

    /**
     * The authorityId filter is "!= 0", so rows stored under authority 0 are never returned. The
     * last matching row wins, and null means no match.
     */
    public static ChatGroup getOwnedGroup(Context context, long groupId, long owner, int type) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("groupId");
        selection.append("  = ? and ");
        selection.append("groupType");
        selection.append(" = ? and ");
        selection.append("groupOwnerId");
        selection.append(" = ? and ");
        selection.append("authorityId");
        selection.append(" != ?");
        
        ChatGroup group = null;
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(), 
                new String[] { groupId + "", type + "", owner + "", "0" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            group = new ChatGroup(queryCursor);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);

        return group;
    }

    /**
     * Requires all four columns to match. It returns null when none do, or the last matching row
     * otherwise.
     */
    public static ChatGroup getByGroupAndOwner(Context context, long groupId, long owner, int type,
            int authorityId) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("groupId");
        selection.append("  = ? and ");
        selection.append("groupType");
        selection.append(" = ? and ");
        selection.append("authorityId");
        selection.append(" = ? and ");
        selection.append("groupOwnerId");
        selection.append(" = ?");
        
        ChatGroup currentGroup = null;
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(), new String[] {
                groupId + "", type + "", authorityId + "", owner + "" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            currentGroup = new ChatGroup(queryCursor);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);

        return currentGroup;
    }

    /**
     * Selects rows whose data7 is null or 0 and whose groupType is not 9. Each row is loaded
     * through createChatGroupForCloud instead of the cursor constructor, so these objects are
     * filled differently from those returned by getAllGroups.
     */
    public static ArrayList<ChatGroup> getCloudGroups() {
        ArrayList<ChatGroup> groups = new ArrayList<ChatGroup>();
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("( ");
        selection.append("data7");
        selection.append(" is null or ");
        selection.append("data7");
        selection.append("  = ? ) and ");
        selection.append("groupType");
        selection.append(" != ? ");
        
        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(),
                new String[] { 0 + "", 9 + "" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            ChatGroup group = new ChatGroup();
            group.createChatGroupForCloud(queryCursor);
            groups.add(group);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);
        return groups;
    }

    /**
     * Returns the local ids of type-9 groups with this owner and authority, or an empty list.
     */
    public static List<Integer> getPrivateGroupIds(long owner, int authorityId) {
        List<Integer> groupIds = new ArrayList<Integer>();
        Cursor queryCursor = null;
        SQLiteDatabase db = null;
        
        StringBuffer selection = new StringBuffer();
        selection.append("groupOwnerId");
        selection.append(" = ? and ");
        selection.append("authorityId");
        selection.append(" = ? and ");
        selection.append("groupType");
        selection.append(" = ?");
        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(), new String[] {
                owner + "", authorityId + "", "9" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            groupIds.add(queryCursor.getInt(queryCursor.getColumnIndex("id")));
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);
        return groupIds;
    }

    /**
     * groupId is matched with LIKE and wildcards on both sides, so any groupId containing the text
     * counts. For input "555" both "555" and "1555" match. It returns the local id of the last
     * matching row, or 0 when none match.
     */
    public static int getPrivateGroupIdByName(String phoneNumberName, int authorityId) {
        SQLiteDatabase db = null;
        Cursor queryCursor = null;
        int id = 0;
        
        StringBuffer selection = new StringBuffer();
        selection.append("groupId");
        selection.append(" LIKE ? ");
        selection.append(" and ");
        selection.append("groupType");
        selection.append(" = ? and ");
        selection.append("authorityId");
        selection.append(" = ?");
        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();
        queryCursor = db.query("chatgroup", null, selection.toString(), new String[] {
                "%" + phoneNumberName + "%", "9", authorityId + "" }, null, null, null);

        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            id = queryCursor.getInt(queryCursor.getColumnIndex("id"));
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db, queryCursor);
        return id;
    }

    /**
     * Reads the data8 value of the row with the highest local id among rows whose data8 is set,
     * and returns -1 when there is none. Errors are logged and also give -1. The order is by id,
     * not by data8, so the value is the newest row's data8, not necessarily the largest data8.
     */
    public static int getMaxId() {

        SQLiteDatabase db = null;
        int maxId = -1;

        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();

        Cursor cursor = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("select * from ");
            sb.append("chatgroup");
            sb.append(" where ");
            sb.append("data8");
            sb.append(" is not null");
            sb.append(" order by ");
            sb.append("id");
            sb.append(" desc ");
            sb.append(" limit 1 ");

            cursor = db.rawQuery(sb.toString(), null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The query already excludes null data8, so this check only guards the read.
                if (!cursor.isNull(cursor.getColumnIndex("data8"))) {
                    maxId = cursor.getInt(cursor.getColumnIndex("data8"));
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.logError(TAG, "getMaxId exception:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        return maxId;
    }
    
    /**
     * Returns the set of local ids for rows with this groupId under the current user. It hands db
     * and the cursor to closeCursor before returning.
     */
    public static HashSet<Integer> getGroupIds(long groupId, SQLiteDatabase db) {
        int authorityNumberId = UserSession.getInstance().getCurrentUserId();
        Cursor queryCursor = null;
        HashSet<Integer> idSet = new HashSet<Integer>();
        StringBuffer selection = new StringBuffer();
        selection.append("groupId");
        selection.append("  = ? and ");
        selection.append("authorityId");
        selection.append(" = ?");
        
        queryCursor = db.query("chatgroup", new String[] { "id" }, selection.toString(), new String[] {
                groupId + "", authorityNumberId + "" }, null, null, null);
        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            int groupIdTemp = queryCursor.getInt(queryCursor.getColumnIndex("id"));
            idSet.add(groupIdTemp);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db,queryCursor);
        return idSet;
    }
    
    /**
     * The value in the groupId parameter is compared with the groupOwnerId column, scoped to the
     * current user's authority. Results are full ChatGroup objects in a HashSet.
     */
    public static HashSet<ChatGroup> getGroupsByOwner(Context context, long groupId, SQLiteDatabase db) {
        int authorityNumberId = UserSession.getInstance().getCurrentUserId();
        Cursor queryCursor = null;
        HashSet<ChatGroup> groupSet = new HashSet<ChatGroup>();
        StringBuffer selection = new StringBuffer();
        selection.append("groupOwnerId");
        selection.append("  = ? and ");
        selection.append("authorityId");
        selection.append(" = ?");
        
        queryCursor = db.query("chatgroup", null, selection.toString(), new String[] {
                groupId + "", authorityNumberId + "" }, null, null, null);
        queryCursor.moveToFirst();
        while (!queryCursor.isAfterLast()) {
            ChatGroup group = new ChatGroup(queryCursor);
            groupSet.add(group);
            queryCursor.moveToNext();
        }
        DatabaseHelper.closeCursor(db,queryCursor);
        return groupSet;
    }
    
    /**
     * Returns the new row id cast to int. It returns 0 for a null group or context or when the
     * insert throws, and -1 when SQLite reports a failed insert.
     */
    public static int insert(ChatGroup group, Context context) {
        long groupId = 0;
        if (group == null || null == context) {
            return (int) groupId;
        }

        // A stack trace is logged on every insert, before any database work.
        FileLog.logStackTrace();
        // getMaxId opens and releases the database on its own, so it must run before this method
        // opens its own handle below. If the newest numbered row has data8 = 41, the new row gets
        // 42.
        int localId = getMaxId();
        ContentValues value = new ContentValues();
        value.put("serverId", group.serverId);
        value.put("groupType", group.groupType);
        value.put("groupName", group.groupName);
        value.put("authorityId", group.authorityId);
        value.put("groupId", group.groupId);
        value.put("groupOwnerId", group.groupOwnerId);
        value.put("lastLockLevel", group.lastLockLevel);
        value.put("lastLockTime", group.lastLockTime);

        // data8 continues the highest stored local sequence number
        if (-1 != localId) {
            value.put("data8", localId + 1);
        }
        // The chat-guide setting is stored as shown before the insert, so it is set even if the
        // insert later fails.
        SettingTable.saveBooleanSetting(GuideKeys.CHAT_GUIDE_SHOWN, true, context);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = null;
        try {
            db = DatabaseHelper.instance.getWritableDatabase();
            groupId = db.insert("chatgroup", null, value);
        } catch (Exception e) {
            Logger.logError("MSG", e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, null);
            Logger.logInfo(TAG, "id = " + groupId);
        }

        return (int) groupId;
    }
    
    /**
     * Writes one integer into the column named by columnKey for the row with this local id. The
     * column name is used as given.
     */
    public static void updateIntColumn(Context context, long id, int data, String columnKey) {
        SQLiteDatabase db = null;
        StringBuffer selection = new StringBuffer();
        selection.append("id");
        selection.append(" = ?");
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(columnKey, data);
        db.update("chatgroup", value, selection.toString(), new String[] { id + "" });
        DatabaseHelper.closeCursor(db, null);
    }
    
    /**
     * String counterpart of updateIntColumn. The text goes into the column named by columnKey for
     * the matching local id.
     */
    public static void updateStringColumn(Context context, long id, String data, String columnKey) {
        SQLiteDatabase db = null;
        StringBuffer selection = new StringBuffer();
        selection.append("id");
        selection.append(" = ?");
        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put(columnKey, data);
        db.update("chatgroup", value, selection.toString(), new String[] { id + "" });
        DatabaseHelper.closeCursor(db, null);
    }
    
    /**
     * Sets both lock fields in a single update, so they change together.
     */
    public static void updateLockLevelAndTime(Context context, int id, int level, int time) {
        Logger.logInfo(TAG, "updateChatGroupLockLevelAndTime");
        SQLiteDatabase db = null;

        StringBuffer selection = new StringBuffer();
        selection.append("id");
        selection.append(" = ?");

        DatabaseHelper.getInstanceForContext(context);
        db = DatabaseHelper.instance.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("lastLockLevel", level);
        value.put("lastLockTime", time);
        db.update("chatgroup", value, selection.toString(), new String[] { id + "" });
        DatabaseHelper.closeCursor(db, null);
    }
    
    /**
     * The plain text never reaches the table. It is encrypted with LocalCrypto using number, and
     * only the result is stored in data3.
     */
    public static void updateEncryptedData(long id, String data, int number) {
        SQLiteDatabase db = null;

        StringBuffer selection = new StringBuffer();
        selection.append("id");
        selection.append(" = ?");

        DatabaseHelper.getInstance();
        db = DatabaseHelper.instance.getWritableDatabase();
        LocalCrypto crypt = new LocalCrypto();
        String encryptedText = crypt.encryptText(data, number);
        ContentValues value = new ContentValues();
        value.put("data3", encryptedText);
        db.update("chatgroup", value, selection.toString(), new String[] { id + "" });
        DatabaseHelper.closeCursor(db, null);
    }

    /** See updateIntColumn. */
    public static void updateColumn(Context context, long id, int data, String columnKey) {
        updateIntColumn(context, id, data, columnKey);
    }

    /** See updateStringColumn. */
    public static void updateColumn(Context context, long id, String data, String columnKey) {
        updateStringColumn(context, id, data, columnKey);
    }

    /** See deleteById. */
    public static boolean deleteGroup(int id, Context context) {
        return deleteById(id, context);
    }

    /** See getById. */
    public static ChatGroup findGroup(Context context, int id) {
        return getById(context, id);
    }
}
