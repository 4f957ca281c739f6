/*
 * Reads and writes per-friend profile rows in the friendDetail SQLite table, keyed by the kId
 * column. insertDetail and updateDetail encrypt city, state, email, birthday, company and aboutMe
 * with LocalCrypto, keyed by the current user ID from UserSession, before they are stored.
 * updatePresence stores a friend's presence message in data1, encrypted with that friend's
 * authorityId instead. getDetail and loadDetail hand the first matching row to
 * FriendDetail.readFromCursor2 to fill the object.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.crypto2.LocalCrypto;
import app.friends.FriendDetail;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.model.friends.Friend;

public class FriendDetailDao {


    /**
     * Returns false for a zero kid or a null context. Otherwise it returns true after the delete,
     * whether or not a row existed.
     */
    public static boolean deleteDetail(long kid, Context context) {
        if (0 == kid || context == null)
            return false;
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context)
                .getWritableDatabase();

        StringBuffer whereClauseBuffer = new StringBuffer();
        whereClauseBuffer.append("kId" + "  = ? ");

        db.delete("friendDetail", whereClauseBuffer.toString(),
                new String[]{String.valueOf(kid)});
        DatabaseHelper.closeCursor(db, null);
        return true;

    }

    /**
     * get friendDetail
     */
    public static FriendDetail getDetail(long kID, Context context) {
        if (context == null) {
            return null;
        }
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        StringBuffer selectId = new StringBuffer();
        selectId.append("kId" + "  = ? ");
        Cursor c = db.query("friendDetail", null, selectId.toString(),
                new String[]{String.valueOf(kID)}, null, null, null);
        FriendDetail detail;

        // Returns null when no row has this kId. When several rows share it, only the first one is
        // read.
        if (c.getCount() == 0) {
            detail = null;
        } else {
            detail = new FriendDetail();
            if (c.moveToFirst()) {
                detail.readFromCursor2(c);
            }
        }
        DatabaseHelper.closeCursor(db, c);
        return detail;
    }

    /**
     * load friendDetail by its kID
     */
    public static boolean loadDetail(FriendDetail detail, Context context) {
        // Fills the passed object in place from the row matching detail.kID. It returns true even
        // when no row exists, and then detail keeps its previous field values.
        if (detail == null || context == null) {
            return false;
        }
        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        StringBuffer selectId = new StringBuffer();
        selectId.append("kId" + "  = ? ");
        Cursor c = db.query("friendDetail", null, selectId.toString(), new String[]{String.valueOf(detail.kID)}, null, null, null);
        if (c.moveToFirst()) {
            detail.readFromCursor2(c);
        }
        DatabaseHelper.closeCursor(db, c);
        return true;
    }

    /**
     * insert FriendDetail
     */
    public static boolean insertDetail(FriendDetail detail, Context context) {
        if (detail == null || context == null) {
            return false;
        }
        // The same current-user key is used in updateDetail, so both paths store these six fields
        // encrypted the same way.
        int currentUserId = UserSession.getInstance().getCurrentUserId();
        LocalCrypto crypto = new LocalCrypto();
        String city = crypto.encryptText(detail.city, currentUserId);
        String state = crypto.encryptText(detail.state, currentUserId);
        String email = crypto.encryptText(detail.email, currentUserId);
        String birthday = crypto.encryptText(detail.birthday, currentUserId);
        String company = crypto.encryptText(detail.company, currentUserId);
        String aboutMe = crypto.encryptText(detail.aboutMe, currentUserId);

        ContentValues values = new ContentValues();
        values.put("kId", detail.kID);
        values.put("gender", detail.gender);
        // Concatenation stores these as text; a null countryName becomes the string "null".
        values.put("countryId", "" + detail.countryId);
        values.put("countryName", "" + detail.countryName);
        values.put("city", city);
        values.put("state", state);
        values.put("email", email);
        values.put("birthday", birthday);
        values.put("company", company);
        values.put("aboutMe", aboutMe);

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        // A failed insert leaves -1 in detail.id, and the method returns false.
        detail.id = (int) db.insert("friendDetail", null, values);
        DatabaseHelper.closeCursor(db, null);
        return detail.id != -1;
    }

    /**
     * update FriendDetail
     */
    public static boolean updateDetail(FriendDetail detail, Context context) {
        // Rewrites the profile columns of the row with detail.kID, leaving kId itself unchanged.
        // It returns true whatever the number of rows updated.
        if (detail == null || context == null) {
            return false;
        }
        int currentUserId = UserSession.getInstance().getCurrentUserId();
        LocalCrypto crypto = new LocalCrypto();
        String city = crypto.encryptText(detail.city, currentUserId);
        String state = crypto.encryptText(detail.state, currentUserId);
        String email = crypto.encryptText(detail.email, currentUserId);
        String birthday = crypto.encryptText(detail.birthday, currentUserId);
        String company = crypto.encryptText(detail.company, currentUserId);
        String aboutMe = crypto.encryptText(detail.aboutMe, currentUserId);
        // rawData is encrypted only when non-empty.
        String data = detail.rawData;
        if (!TextUtil.isEmpty(data)) {
            data = crypto.encryptText(data, currentUserId);
        } else {
            data = "";
        }

        ContentValues values = new ContentValues();
        values.put("countryId", "" + detail.countryId);
        values.put("countryName", "" + detail.countryName);
        values.put("gender", detail.gender);
        values.put("city", city);
        values.put("state", state);
        values.put("email", email);
        values.put("birthday", birthday);
        values.put("company", company);
        values.put("aboutMe", aboutMe);
        // An empty or null rawData leaves the stored data1 untouched rather than clearing it, so a
        // presence message saved by updatePresence survives.
        if (!TextUtil.isEmpty(detail.rawData)) {
            values.put("data1", data);
        }

        StringBuffer whereClause = new StringBuffer();
        whereClause.append("kId" + "  = ?");

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        db.update("friendDetail", values, whereClause.toString(),
                new String[]{String.valueOf(detail.kID)});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

    /**
     * update the stored presence message of a friend
     */
    public static boolean updatePresence(UserPresenceChangedIndication user, Context context) {
        // Returns false without writing when the presence message is empty or the sender is not in
        // the session's own friend list; only the missing-friend case is logged.
        if (user == null || context == null || TextUtil.isEmpty(user.pszPresenceMsg)) {
            return false;
        }
        Friend friendById = UserSession.getInstance().getOwnFriends().getFriendById(user.Friend);
        if (friendById == null) {
            Logger.logError("updateFriendPresence", "friend not found:" + user.Friend);
            return false;
        }
        int authorityid = friendById.authorityId;
        LocalCrypto crypto = new LocalCrypto();
        // The key is the friend's authorityId, unlike the current-user key used by insertDetail
        // and updateDetail for the other encrypted columns.
        String presence = crypto.encryptText(user.pszPresenceMsg, authorityid);

        ContentValues values = new ContentValues();
        values.put("data1", presence);
        StringBuffer whereClause = new StringBuffer();
        whereClause.append("kId" + "  = ?");

        SQLiteDatabase db = DatabaseHelper.getInstanceForContext(context).getWritableDatabase();
        // The row is chosen by the kID of the friend found in the session, not by the indication's
        // Friend value directly.
        db.update("friendDetail", values, whereClause.toString(),
                new String[]{String.valueOf(friendById.kID)});
        DatabaseHelper.closeCursor(db, null);
        return true;
    }

}
