/*
 * Reads and writes circle rows on the local SQLite database: deletes, inserts, lookups that build
 * GroupInfo objects, and single-column or whole-row updates. Several columns are shared between
 * methods. data8 is written through encodeField and read back through decodeField. data3 holds a
 * relative path that setCircleExtra writes and getCircleExtra expands. data4 to data7 are the
 * notification flags that both insert methods default and updateCircleFlags overwrites. data9 is
 * read into lastActive by getCircle and passed as the last constructor argument by the list
 * readers. The list queries limit rows to the current user's id in authorityId, except
 * getCirclesByHidden. Every update except clearUnreadFlag wraps its single update in a
 * transaction, while the deletes and inserts do not.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import j.a.a.g.crypto.CryptoFacade;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.util.PathUtil;
import app.util.TextUtil;

import java.util.ArrayList;

/**
 * Static helpers for the "circle" table and its "circlemember" table. Every method fetches the
 * shared DatabaseHelper instance and hands the database back through closeCursor. Rows are
 * addressed either by the local "id" or by "circleId", and each method picks one of the two.
 */
public class CircleDao {
    /**
     * Deletes by circleId: first the circle rows whose circleId matches, then the circlemember
     * rows whose cId holds the same number. Returns false only for a null context, and otherwise
     * true without checking how many rows were removed.
     */
    public static boolean deleteCircle(long circleId, Context context) {
        if (context == null) return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        String circles = "circle";
        String circleCi = "circleId";
        String circlemembers = "circlemember";
        String circlememberi = "cId";

        StringBuffer s = new StringBuffer();
        String where = circleCi + "  = ?";
        String[] whereValue = {circleId + ""};
        s.append(where);
        // Circle rows go before member rows, and the two deletes run outside any transaction.
        db.delete(circles, s.toString(), whereValue);

        s = new StringBuffer();
        where = circlememberi + "  = ?";
        whereValue = new String[]{circleId + ""};
        s.append(where);
        db.delete(circlemembers, s.toString(), whereValue);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Removes every row in circle, since the delete passes no where clause, so rows of all
     * authorities go. circlemember rows are not touched. There is no null-context check, and the
     * method always returns true.
     */
    public static boolean deleteAllCircles(Context context) {
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        String circles = "circle";
        String authority = "authorityId";

        StringBuffer s = new StringBuffer();
        String where = authority + "  = ?";
        s.append(where);
        db.delete(circles, null, null);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Deletes the circle row by its local id, then chooses the member key by ownerId. Example:
     * with localId 7, circleId 4021 and ownerId 0, it deletes circlemember rows with cId 7. The
     * same circle with ownerId 15 deletes rows with cId 4021 instead.
     */
    public static boolean deleteCircleWithMembers(GroupInfo circleInfo, Context context) {
        if (circleInfo == null || context == null) return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        String circles = "circle";
        String circlei = "id";
        String circlemembers = "circlemember";
        String circlememberi = "cId";

        StringBuffer s = new StringBuffer();
        String where = circlei + "  = ?";
        String[] whereValue = {circleInfo.localId + ""};
        s.append(where);
        db.delete(circles, s.toString(), whereValue);

        s = new StringBuffer();
        if (circleInfo.ownerId == 0) {
            where = circlememberi + "  = ?";
            whereValue = new String[]{circleInfo.localId + ""};
        } else {
            where = circlememberi + "  = ?";
            whereValue = new String[]{circleInfo.circleId + ""};
        }
        s.append(where);
        db.delete(circlemembers, s.toString(), whereValue);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Deletes circle rows whose authorityId matches. An authorityId of 0 is rejected and returns
     * false, so rows stored with authority 0 can't be cleared this way. Circle members stay in
     * place.
     */
    public static boolean deleteByAuthority(int authorityId, Context context) {
        if (authorityId == 0 || context == null) return false;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        String circles = "circle";
        String circlei = "authorityId";

        StringBuffer s = new StringBuffer();
        String where = circlei + "  = ?";
        String[] whereValue = {authorityId + ""};
        s.append(where);
        db.delete(circles, s.toString(), whereValue);
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Returns null when no row has this circleId. Otherwise it fills a GroupInfo from the first
     * matching row and then lets loadFromCursor read more from the same cursor row. If an
     * exception is thrown, whatever result held at that point is returned, either null or partly
     * filled. There is no null-context check.
     */
    public static GroupInfo getCircle(long circleId, Context context) {
        DatabaseHelper.DatabaseManager dh = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = dh.getWritableDatabase();
        Cursor c = null;
        GroupInfo result = null;
        try {
            String circles = "circle";
            String circleCi = "circleId";
            c = db.query(circles, null, circleCi + " = ? ", new String[]{circleId + ""}, null, null, null);
            // This early return still runs the finally block, so the cursor and database are
            // released.
            if (c.getCount() == 0) {
                return null;
            }
            if (c.moveToFirst()) {
                result = new GroupInfo();
                result.circleId = circleId;
                result.localId = c.getLong(c.getColumnIndex("id"));
                result.isHidden = c.getInt(c.getColumnIndex("isHidden"));
                result.role = c.getInt(c.getColumnIndex("authorityId"));
                result.groupName = c.getString(c.getColumnIndex("circle_name"));
                result.ownerId = c.getLong(c.getColumnIndex("data1"));
                // data8 is stored through encodeField; decodeField turns it into the full photo
                // path, and an empty column gives "".
                String data8 = c.getString(c.getColumnIndex("data8"));
                result.lastActive = c.getLong(c.getColumnIndex("data9"));
                result.photoPath = decodeField(data8);
                result.loadFromCursor(c);
            }
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return result;
    }

    /**
     * Reads data3 for a circleId. Returns "" for a circleId below 1, a null context or no matching
     * row, and returns null when the column is NULL, as it is after clearData3. Values beginning
     * with "R.drawable" come back unchanged; other values are expanded from the relative form that
     * setCircleExtra stores.
     */
    public static String getCircleExtra(Context context, long circleId) {
        String result = "";
        if (circleId < 1 || context == null) return "";
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        String circles = "circle";
        String circlei = "circleId";
        String circleAvata = "data3";

        StringBuffer s = new StringBuffer();
        String where = circlei + " = ?";
        String[] whereValue = {String.valueOf(circleId)};
        s.append(where);

        Cursor c = null;
        try {
            c = db.query(circles, new String[]{circleAvata}, s.toString(), whereValue, null, null, null);
            if (null != c) {
                if (c.moveToFirst()) {
                    result = c.getString(c.getColumnIndex(circleAvata));
                    if (result != null && !result.startsWith("R.drawable")) {
                        result = PathUtil.toFullPath(result);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return result;
    }

    /**
     * Null or empty input gives "". Otherwise the text goes through CryptoFacade.encryptText, and
     * the result is expanded with PathUtil.toFullPath. A new CryptoFacade is created on each call.
     */
    public static String decodeField(String encoded) {
        if (TextUtil.isEmpty(encoded)) return "";
        CryptoFacade crypto = new CryptoFacade();
        return PathUtil.toFullPath(crypto.encryptText(encoded));
    }

    /**
     * Null or empty input gives "". Otherwise the value is first reduced with
     * PathUtil.toRelativePath and then passed to CryptoFacade.decryptText. updateCircle and
     * updateCircleData8 store this result in data8, which the readers pass back through
     * decodeField.
     */
    public static String encodeField(String value) {
        if (TextUtil.isEmpty(value)) return "";
        CryptoFacade crypto = new CryptoFacade();
        return crypto.decryptText(PathUtil.toRelativePath(value));
    }

    /**
     * Lists rows whose authorityId equals the session's current user id and whose creator column
     * data1 is not 0. Returns null for a null context and an empty list when nothing matches. If
     * reading a row throws, it returns the rows collected up to that point.
     */
    public static ArrayList<GroupInfo> getAllCircles(Context context) {
        if (null == context) {
            return null;
        }
        ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        String circles = "circle";
        String circlei = "id";
        String circleCi = "circleId";
        String circletitlei = "circle_name";
        String gcreater = "data1";
        String gtype = "data2";
        String authority = "authorityId";
        // The session comes from getOrCreate(context), whereas insertHiddenCircle uses
        // getInstance().
        int currentAuthority = UserSession.getOrCreate(context).getCurrentUserId();

        String where = authority + " = ? and " + gcreater + " != ? ";
        String[] whereValue = {currentAuthority + "", 0 + ""};

        Cursor c = null;
        try {

            c = db.query(circles, null, where, whereValue, null, null, null);

            // On an empty cursor, moveToFirst leaves it past the last row, so the loop body never
            // runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Column indexes are looked up again for every row here, while getAllCirclesFull
                // resolves them once before its loop.
                int id = c.getInt(c.getColumnIndex(circlei));
                long circleId = c.getLong(c.getColumnIndex(circleCi));
                String circTitle = c.getString(c.getColumnIndex(circletitlei));
                long creator = c.getLong(c.getColumnIndex(gcreater));
                int type = c.getInt(c.getColumnIndex(gtype));
                String key = c.getString(c.getColumnIndex("data8"));
                key = decodeField(key);
                // This constructor takes no sequence argument, so data9 is not read here.
                ret.add(new GroupInfo(id, circleId, creator, circTitle, type, key));
                c.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return ret;
    }

    /**
     * Uses the same filter as getAllCircles (the current user's authority and data1 not 0), but
     * also reads data9 and passes it to the seven-argument GroupInfo constructor.
     */
    public static ArrayList<GroupInfo> getAllCirclesFull(Context context) {
        if (null == context) {
            return null;
        }
        ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        String circles = "circle";
        String circlei = "id";
        String circleCi = "circleId";
        String circletitlei = "circle_name";
        String gcreater = "data1";
        String gtype = "data2";
        String gauthority = "authorityId";
        String gcid = "data8";
        String gcseq = "data9";
        long user = UserSession.getOrCreate(context).getCurrentUserId();


        String where = gauthority + " = ? and " + gcreater + " != ? ";
        String[] whereValue = {user + "", 0 + ""};

        Cursor c = null;

        try {
            c = db.query(circles, null, where, whereValue, null, null, null);

            if (null != c) {
                int id_index = c.getColumnIndex(circlei);
                int circleid_index = c.getColumnIndex(circleCi);
                int circletitle_index = c.getColumnIndex(circletitlei);
                int creator_index = c.getColumnIndex(gcreater);
                int type_index = c.getColumnIndex(gtype);
                int key_idnex = c.getColumnIndex(gcid);
                int seq_index = c.getColumnIndex(gcseq);

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int id = c.getInt(id_index);
                    long circleId = c.getLong(circleid_index);
                    String circTitle = c.getString(circletitle_index);
                    long creator = c.getLong(creator_index);
                    int type = c.getInt(type_index);
                    String key = c.getString(key_idnex);
                    key = decodeField(key);
                    long seq = c.getLong(seq_index);
                    ret.add(new GroupInfo(id, circleId, creator, circTitle, type, key, seq));
                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return ret;
    }

    /**
     * Appends to gl, instead of returning a list, each row of the current user whose isHidden is
     * 0. There is no creator filter, so rows with data1 0 are included. Returns false only when
     * the context or list is null. A failure while reading still returns true, with the rows added
     * so far left in gl.
     */
    public static boolean fillHiddenCircles(GroupList gl, Context context) {
        if (null == context || null == gl) {
            return false;
        }
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        String circles = "circle";
        String circlei = "id";
        String circleCi = "circleId";
        String circletitlei = "circle_name";
        String gcreater = "data1";
        String gtype = "data2";
        String gauthority = "authorityId";
        String gisHidden = "isHidden";
        long user = UserSession.getOrCreate(context).getCurrentUserId();


        String where = gauthority + " = ? and " + gisHidden + " = ? ";
        String[] whereValue = {user + "", 0 + ""};

        Cursor c = null;

        try {
            c = db.query(circles, null, where, whereValue, null, null, null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int id = c.getInt(c.getColumnIndex(circlei));
                long circleId = c.getLong(c.getColumnIndex(circleCi));
                String circTitle = c.getString(c.getColumnIndex(circletitlei));
                long creator = c.getLong(c.getColumnIndex(gcreater));
                int type = c.getInt(c.getColumnIndex(gtype));
                String key = c.getString(c.getColumnIndex("data8"));
                key = decodeField(key);
                long seq = c.getLong(c.getColumnIndex("data9"));
                gl.add(new GroupInfo(id, circleId, creator, circTitle, type, key, seq));
                c.moveToNext();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return true;
    }

    /**
     * Matches isHidden = hiddenVal across all authorities, with no current-user filter. isHidden
     * and role (the authorityId column) are set after construction because the constructor does not take them.
     */
    public static ArrayList<GroupInfo> getCirclesByHidden(Context context, int hiddenVal) {
        if (null == context) {
            return null;
        }
        ArrayList<GroupInfo> ret = new ArrayList<GroupInfo>();

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        String circles = "circle";
        String circlei = "id";
        String circleCi = "circleId";
        String circletitlei = "circle_name";
        String gcreater = "data1";
        String gtype = "data2";
        String gauthority = "authorityId";
        String gisHidden = "isHidden";
        String gcid = "data8";
        String gcseq = "data9";

        String where = gisHidden + " = ? ";
        String[] whereValue = {hiddenVal + ""};

        Cursor c = null;

        try {
            c = db.query(circles, null, where, whereValue, null, null, null);
            if (null != c) {
                int id_index = c.getColumnIndex(circlei);
                int circleid_index = c.getColumnIndex(circleCi);
                int circletitle_index = c.getColumnIndex(circletitlei);
                int creator_index = c.getColumnIndex(gcreater);
                int type_index = c.getColumnIndex(gtype);
                int key_idnex = c.getColumnIndex(gcid);
                int seq_index = c.getColumnIndex(gcseq);
                int authority_index = c.getColumnIndex(gauthority);
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int id = c.getInt(id_index);
                    long circleId = c.getLong(circleid_index);
                    String circTitle = c.getString(circletitle_index);
                    long creator = c.getLong(creator_index);
                    int type = c.getInt(type_index);
                    String key = c.getString(key_idnex);
                    key = decodeField(key);
                    long seq = c.getLong(seq_index);
                    GroupInfo gi = new GroupInfo(id, circleId, creator, circTitle, type, key, seq);
                    // The where clause only matches rows whose isHidden equals hiddenVal, so the
                    // parameter is copied in place of reading the column.
                    gi.isHidden = hiddenVal;
                    gi.role = c.getInt(authority_index);
                    ret.add(gi);
                    c.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return ret;
    }

    /**
     * True when at least one circle row has this circleId, and false when none does or the query
     * throws. Only the row count is used, and no columns are read.
     */
    public static boolean hasCircle(long circleId, Context context) {
        DatabaseHelper.DatabaseManager dh = DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = dh.getWritableDatabase();
        String circles = "circle";
        String circleCi = "circleId";
        Cursor c = null;

        try {
            c = db.query(circles, null, circleCi + " = ? ", new String[]{circleId + ""}, null, null, null);
            int num = 0;
            if (null != c) {
                num = c.getCount();
            }

            if (num <= 0) {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }

        return true;
    }

    /**
     * Inserts a circle with its name, the type in data2, isHidden 0, data4, data5 and data7 set to
     * "0" and data6 empty. circleId, authorityId and data1 are left unset, so the list queries
     * that filter on authorityId skip this row unless a later update such as updateCircle fills
     * them. Returns the new row id, -1 when SQLite rejects the insert, or 0 for a null title or
     * context or a thrown exception.
     */
    public static long insertCircle(String title, int type, Context context) {
        if ((null == title) || (null == context))
            return 0;
        ContentValues value;
        value = new ContentValues();

        value.put("circle_name", title); //circletile
        value.put("isHidden", "0"); //hidden
        value.put("data2", type + ""); //type

        value.put("data6", "");
        value.put("data4", "0");
        value.put("data5", "0");
        value.put("data7", "0");
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        long ret = 0;
        try {
            ret = db.insert("circle", null, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return ret;
    }

    /**
     * Records a hidden circle (isHidden 1) with the circleId and the current user id in
     * authorityId. Returns 0 without writing when circleId is 0. Otherwise it returns the insert's
     * row id, -1 on rejection, or 0 if the insert throws. The context is used only to reach the
     * database and is not null-checked.
     */
    public static long insertHiddenCircle(long circleId, Context context) {

        if (0 == circleId) {
            return 0;
        }
        ContentValues value;
        value = new ContentValues();

        int hidden = 1;
        long currentUser = UserSession.getInstance().getCurrentUserId();
        // The cast keeps only the low 32 bits of the long user id before it is stored in
        // authorityId.
        int wordlIndex = (int) currentUser;
        long currentAuth = UserSession.getInstance().getSettingsStore().userId;

        value.put("circleId", circleId + "");
        value.put("authorityId", wordlIndex + "");
        value.put("isHidden", hidden + ""); //hidden
        // The creator is the settings store's userId, not the current user id written to
        // authorityId.
        value.put("data1", currentAuth + ""); //creator

        value.put("data6", "");
        value.put("data4", "0");
        value.put("data5", "0");
        value.put("data7", "0");

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        long ret = 0;
        try {
            ret = db.insert("circle", null, value);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return ret;
    }

    /**
     * Sets data2, which the list readers pass to GroupInfo as its type, to 0 on the rows with this
     * circleId. Returns false only for a null context, and true otherwise, whether or not a row
     * matched or the update failed.
     */
    public static boolean resetAuthority(long circleId, Context context) {
        if (null == context) return false;
        ContentValues value = new ContentValues();
        value.put("data2", 0);

        StringBuffer s = new StringBuffer();
        String circles = "circle";
        String circlei = "circleId";

        s.append(circlei).append("  = ? ");
        String where = s.toString();
        String[] whereValue = {circleId + ""};

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        try {
            db.beginTransaction();
            db.update(circles, value, where, whereValue);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Writes the GroupInfo fields to the row chosen by its local id, circleId included, which lets
     * a row made by insertCircle gain a circleId, owner and authority. photoPath goes through
     * encodeField into data8, and lastActive goes to data9, the two columns getCircle reads back.
     * Returns true whenever both inputs are non-null.
     */
    public static boolean updateCircle(GroupInfo circleInfo, Context context) {
        if (null == circleInfo || null == context) return false;
        ContentValues value;
        value = new ContentValues();

        value.put("circle_name", circleInfo.groupName);
        value.put("circleId", circleInfo.circleId);
        value.put("data1", circleInfo.ownerId);
        value.put("authorityId", circleInfo.role);
        value.put("data8", encodeField(circleInfo.photoPath));
        value.put("data9", circleInfo.lastActive);

        String circles = "circle";
        String circlei = "id";
        StringBuffer s = new StringBuffer();
        s.append(circlei).append("  = ? ");
        String where = s.toString();
        String[] whereValue = {circleInfo.localId + ""};

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        try {
            db.beginTransaction();
            db.update(circles, value, where, whereValue);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * Stores the value in data3 as a relative path for the row with this circleId, and
     * getCircleExtra expands it again. A circleId below 1 or a null context is ignored without any
     * write.
     */
    public static void setCircleExtra(Context context, long circleId, String extra) {
        if (circleId < 1 || context == null) return;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put("data3", PathUtil.toRelativePath(extra));

        String circles = "circle";
        String circlei = "circleId";
        StringBuffer s = new StringBuffer();
        s.append(circlei).append(" = ?");
        String where = s.toString();
        String[] whereValue = {String.valueOf(circleId)};

        try {
            db.beginTransaction();
            db.update(circles, value, where, whereValue);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /**
     * Copies the four notification fields of ret into data6, data4, data5 and data7 on the rows
     * whose circleId equals the given string; these are the columns both insert methods default.
     * Returns true for any non-null input, even when no row matched.
     */
    public static boolean updateCircleFlags(String circleId, Context context, GroupInfo ret) {
        if (null == circleId || null == context || null == ret)
            return false;

        StringBuffer s;
        String circles = "circle";
        String circlei = "circleId";
        s = new StringBuffer();

        s.append(circlei).append("  = ? ");
        String where = s.toString();
        String[] whereValue = {circleId + ""};

        ContentValues value = new ContentValues();

        value.put("data6", ret.alertGroupMessage);
        value.put("data4", ret.alertGroupMsgNotification);
        value.put("data5", ret.groupMsgTone);
        value.put("data7", ret.toneEnabled);

        DatabaseHelper.getInstanceForContext(context);

        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        try {
            db.beginTransaction();
            db.update(circles, value, where, whereValue);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        return true;
    }

    /** Clears the circle's unread flag (data10, 0 when read). */
    public static void clearUnreadFlag(long circleId, Context context) {
        // This update runs without a transaction and has no null-context check.
        ContentValues value = new ContentValues();
        value.put("data10", 0);
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        db.update("circle", value, "circleId = ?", new String[]{String.valueOf(circleId)});
        DatabaseHelper.closeCursor(db, null);
    }

    /**
     * Replaces data8 with encodeField(gcid) on the row with this circleId. Returns true only when
     * the update changed at least one row. A missing circle, a thrown exception, a circleId of 0,
     * or a null gcid or context all give false.
     */
    public static boolean updateCircleData8(long circleId, String gcid, Context context) {
        if (null == gcid || null == context || 0 == circleId) {
            return false;
        }
        int ret = 0;
        ContentValues value = new ContentValues();

        value.put("data8", encodeField(gcid));

        StringBuffer s;
        String circles = "circle";
        String circlei = "circleId";
        s = new StringBuffer();
        s.append(circlei).append("  = ? ");
        String where = s.toString();
        String[] whereValue = {circleId + ""};

        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        try {
            db.beginTransaction();
            ret = db.update(circles, value, where, whereValue);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        DatabaseHelper.closeCursor(db, null);
        return ret > 0;
    }

    /**
     * Sets data3 to NULL on every circle row in one transaction, after which getCircleExtra
     * returns null for those circles instead of a path.
     */
    public static void clearData3(Context context) {
        if (context == null) return;
        DatabaseHelper.getInstanceForContext(context);
        SQLiteDatabase db = DatabaseHelper.instance.getWritableDatabase();
        String tableName = "circle";
        ContentValues values = new ContentValues();
        values.putNull("data3");
        try {
            db.beginTransaction();
            db.update(tableName, values, null, null);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /** Clears every circle's chat background (data3); see clearData3. */
    public static void clearAll(Context context) {
        clearData3(context);
    }
}
