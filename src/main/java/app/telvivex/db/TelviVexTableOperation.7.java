package app.telvivex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

    private static final String TAG = "TelviVexTableOperation";

    /**
     * Deletes the given phone number of the user from the private number and trial call tables.
     *
     * @return true, if any row was deleted
     */
    public static final boolean deletePhoneNumber(String userId,
                                                  String phoneNumbers) {
        // An empty user or number returns false without opening the database.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumbers)) {
            return false;
        }
        int result = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        // Both deletes share one transaction, so the number leaves both tables or neither. If
        // either delete throws, endTransaction rolls back because setTransactionSuccessful was
        // never reached.
        db.beginTransaction();
        try {
            result += db.delete("tb_private_number", "userId=? and phoneNumber=?", new String[]{
                    userId, phoneNumbers});
            result += db.delete("tb_private_trialcall", "userId=? and phoneNumber=?", new String[]{
                    userId, phoneNumbers});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // The rollback undoes any rows the first delete had counted, so the count is reset to
            // make the method report false.
            result = 0;
            Logger.logError(TAG, userId + ", deletePhoneNumber, e:" + e.getMessage());
        } finally {
            // This must run on every path. It commits only when setTransactionSuccessful was
            // called above.
            db.endTransaction();
            DatabaseUtil.closeCursor(db, null);
        }
        Logger.logInfo(TAG, userId + ", deletePhoneNumber: " + phoneNumbers + ", count:" + result);
        return (result > 0);
    }

    /**
     * Clears every user's rows, but only from tb_private_number; the trial call table keeps its
     * rows. Returns false when the table was already empty or the delete threw.
     */
    public static final boolean deleteAllPhoneNumbers() {
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            int result = 0;
            result += db.delete("tb_private_number", null, null);
            return (result > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeCursor(db, null);
        }
        return false;
    }

    public static final List<PhoneBean> getPhoneBeans(String userId) {
        return queryPhoneNumbers(userId, null, 0);
    }

    /**
     * Collects the distinct phone numbers of the private number table and of the trial call table.
     */
    public static final List<String> getAllPhoneNumbers() {
        // The set makes each number appear once across both queries. The list order follows the
        // HashSet, not either table.
        Set<String> phoneNumberSet = new HashSet<>();
        List<String> phoneNumberList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            String sql = "select DISTINCT phoneNumber from tb_private_number";
            c = db.rawQuery(sql, null);
            if (c == null) {
                return phoneNumberList;
            }
            int phoneNumberIndex = c.getColumnIndex("phoneNumber");
            while (c.moveToNext()) {
                phoneNumberSet.add(c.getString(phoneNumberIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryPhoneNumberList1, " + e.getMessage());
        } finally {
            DatabaseUtil.closeCursor(db, c);
        }

        SQLiteDatabase db2 = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            // The subquery drops trial call numbers that already appear in tb_private_number.
            String sql2 = "select DISTINCT phoneNumber from tb_private_trialcall where phoneNumber not in (select phoneNumber from tb_private_number)";
            c = db2.rawQuery(sql2, null);
            // A null cursor here returns the list before the set is copied into it, so the caller
            // gets an empty list.
            if (c == null) {
                return phoneNumberList;
            }
            int phoneNumberIndex = c.getColumnIndex("phoneNumber");
            while (c.moveToNext()) {
                phoneNumberSet.add(c.getString(phoneNumberIndex));
            }
        } catch (Exception e) {
            // An exception in either query is only logged, and whatever the set holds at that
            // point is still returned.
            e.printStackTrace();
            Logger.logError(TAG, "queryPhoneNumberList2, " + e.getMessage());
        } finally {
            DatabaseUtil.closeCursor(db2, c);
        }
        phoneNumberList.addAll(phoneNumberSet);
        phoneNumberSet.clear();
        return phoneNumberList;
    }

    /**
     * Returns the user's private numbers, keyed by phone number.
     */
    public static final HashMap<String, PhoneBean> queryPhoneBeansByUser(
            String userId) {
        HashMap<String, PhoneBean> phoneNumberMap = new HashMap<String, PhoneBean>();
        Cursor c = null;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            String[] selectionArgs = new String[]{userId};
            c = db.query("tb_private_number", null, "userId=?",
                    selectionArgs, null, null, null);
            if (c == null) {
                Logger.logError(TAG, "queryPhoneNumberMap, cursor == null");
                return phoneNumberMap;
            }
            int numberIndex = c.getColumnIndex("phoneNumber");
            int statusIndex = c.getColumnIndex("status");
            int readFlagIndex = c.getColumnIndex("readFlag");
            int displayNameIndex = c.getColumnIndex("displayName");
            int primaryFlag = c.getColumnIndex("primaryFlag");
            while (c.moveToNext()) {
                PhoneBean phoneBean = new PhoneBean();
                phoneBean.phoneNumber = c.getString(numberIndex);
                // The status and readFlag columns are copied into sourceType and retryCount as
                // read, without conversion.
                phoneBean.sourceType = c.getInt(statusIndex);
                phoneBean.retryCount = c.getInt(readFlagIndex);
                phoneBean.displayName = c.getString(displayNameIndex);
                // Only the value 1 counts as primary; any other value is false.
                if (c.getInt(primaryFlag) == 1) {
                    phoneBean.primaryFlag = true;
                } else {
                    phoneBean.primaryFlag = false;
                }
                // Keyed by phone number, so when the same number has several rows for this user,
                // the last row read wins.
                phoneNumberMap.put(phoneBean.phoneNumber, phoneBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryPhoneNumberMap, " + e.getMessage());
        } finally {
            DatabaseUtil.closeCursor(db, c);
        }
        return phoneNumberMap;
    }

    /**
     * Returns the trial call phone numbers of all users other than the given one.
     */
    public static final Set<String> queryTrialCallPhoneNumbers(String userId) {
        // A set, so a number held by several other users appears only once.
        Set<String> phoneNumberList = new HashSet<String>();
        Cursor c = null;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            String[] selectionArgs = new String[]{userId};
            // Selects the rows of every other user. Rows whose userId is NULL never match a <>
            // comparison, so they are left out.
            c = db.query("tb_private_trialcall", null, "userId<>?",
                    selectionArgs, null, null, null);
            if (c == null) {
                Logger.logError(TAG,
                        "queryPhoneNumberMapFromCallPlan, cursor == null");
                return phoneNumberList;
            }
            int phoneNumberIndex = c.getColumnIndex("phoneNumber");
            while (c.moveToNext()) {
                phoneNumberList.add(c.getString(phoneNumberIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG,
                    "queryPhoneNumberMapFromCallPlan, " + e.getMessage());
        } finally {
            DatabaseUtil.closeCursor(db, c);
        }
        return phoneNumberList;
    }

    public static final boolean deleteHistory(String userId) {
        Logger.logInfo(TAG, "deleteHistory22, userId:" + userId);
        // An empty userId returns false without touching the database.
        if (TextUtil.isEmpty(userId)) {
            return false;
        }
        int result = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            result += db.delete("tb_private_history", "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteHistory22, e:" + e.getMessage());
        } finally {
            DatabaseUtil.closeCursor(db, null);
        }
        // False covers both "no history rows" and "the delete threw", because the count stays 0
        // after a logged error.
        return (result > 0);
    }

    public static final boolean deleteTrialCallByUser(String userId) {
        if (TextUtil.isEmpty(userId)) {
            return false;
        }
        int result = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            // Only trial call rows are removed; the user's tb_private_number rows stay. A failure
            // prints the stack trace and returns false.
            result += db.delete("tb_private_trialcall",
                    "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeCursor(db, null);
        }
        return (result > 0);
    }
}
