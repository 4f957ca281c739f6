/*
 * Stores and reads per-account private-number call records in the tb_private_history SQLite table,
 * with both phone columns written through HistoryBean.encryptPhoneForLocal and read back through
 * decodeNumber. Every method gets the writable database from getDatabase and passes it to
 * DatabaseHelper.closeCursor in a finally block, and exceptions from the queries are caught and
 * turned into false, 0 or a possibly partial list. Phone-based reads, deletes and read marking
 * match both the encryptPhoneForLocal and the encryptPhoneFallback encodings, except
 * getCallCountWithFriend, which matches only the local form. markMissedCallsRead rewrites
 * call_type 0 to -1 and 4 to -2, which changes the callCount values and counts that the list and
 * count methods report afterwards.
 */
package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.TextUtil;
import app.util.Logger;
import app.util.DateUtil;
import app.session.UserSession;
import app.guide.GuideManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ws.cysano.im.telvivex.bean.HistoryBean;

/**
 * private numbers history record table operation
 * 私密号码通话记录表操作
 *
 */
public class PrivateHistoryTableOperation {

    /**
     * Log tag shared by every logging call in this class.
     */
    private final static String TAG = "PrivateHistoryTableOperation";

    /**
     * insert private number call history
     * 插入私密号通话记录
     *
     * @param userId      用户名
     * @param historyBean 通话记录
     */
    public static final boolean insertHistory(String userId, HistoryBean historyBean) {

        Logger.logInfo(TAG, "insertHistory, userId:" + userId);
        // Returns false without touching the database or the guide flag when either argument is
        // null.
        if (null == userId || null == historyBean) {
            return false;
        }

        // The guide flag is set before the insert is attempted, so it stays set even when the
        // insert later fails or throws.
        GuideManager.setHaveCallGuideShown();

        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        try {
            // Column mapping is fixed: rawNumber goes to myPhone and normalizedNumber to
            // friendPhone, both encoded per userId; lastSeenTime goes to call_time, subType to
            // call_type, firstSeenTime to call_length, countryCodeLength to friend_country_code
            // and areaCodeLength to my_country_code. The read methods below rely on exactly this
            // mapping to rebuild a bean.
            ContentValues values = new ContentValues();
            values.put("userId", userId);
            values.put("myPhone", historyBean.encryptPhoneForLocal(userId,
                    historyBean.rawNumber));
            values.put("friendPhone", historyBean.encryptPhoneForLocal(userId,
                    historyBean.normalizedNumber));
            values.put("call_time", historyBean.lastSeenTime);
            values.put("call_type", historyBean.subType);
            values.put("call_length", historyBean.firstSeenTime);
            values.put("friend_country_code", historyBean.countryCodeLength);
            values.put("my_country_code", historyBean.areaCodeLength);
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, so only a
            // positive id counts as success.
            long count = db.insert("tb_private_history", null, values);
            Logger.logInfo(TAG, userId
                    + ", insertHistory, count:" + count);

            if (count > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "insertHistory, e:"+e.getMessage());
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /**
     * get private call history
     * 获得指定用户的最近联系人列表
     *
     * @param userId 用户名
     */
    public static final List<HistoryBean> getHistoryList(String userId, int maxNumber) {
        // Builds one entry per distinct friend number, newest first, and maxNumber -1 means no
        // limit. A null userId gives an empty list without opening the database.
        List<HistoryBean> historyList = new ArrayList<HistoryBean>();
        if (userId == null) {
            return historyList;
        }

        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            // The descending call_time order matters because the first row seen for a number
            // becomes its entry, so each entry carries the details of the latest call with that
            // number.
            cursor = db.query("tb_private_history", null, "userId=?",
                    new String[]{userId}, null, null, "call_time desc");
            if (cursor != null) {
                int myPhoneId = cursor.getColumnIndex("myPhone");
                int friendPhoneId = cursor.getColumnIndex("friendPhone");
                int callTimeId = cursor.getColumnIndex("call_time");
                int callId = cursor.getColumnIndex("call_type");
                int callLengthId = cursor.getColumnIndex("call_length");

                int friendCountryCodeLength = cursor
                        .getColumnIndex("friend_country_code");
                int myCountryCodeLength = cursor.getColumnIndex("my_country_code");

                Map<String, HistoryBean> contactMap = new HashMap<String, HistoryBean>();
                // The pattern is anchored at both ends, so find() only succeeds when the whole
                // decoded number consists of digits and the characters p, w, #, + and *; a value
                // such as 12a45 is skipped.
                Pattern pattern = Pattern.compile("^[0-9pw#+*]+$");
                while (cursor.moveToNext()) {

                    HistoryBean historyBean = new HistoryBean();
                    historyBean.normalizedNumber = historyBean.decodeNumber(userId, cursor.getString(friendPhoneId));
                    // Rows whose friend number decodes to an empty string, to fewer than 5
                    // characters, or to other characters are dropped before counting, so they add
                    // nothing to any callCount.
                    if (TextUtil.isEmpty(historyBean.normalizedNumber) ||
                            historyBean.normalizedNumber.length() < 5 ||
                            !pattern.matcher(historyBean.normalizedNumber).find()) {
                        continue;
                    }
                    historyBean.subType = cursor.getInt(callId);
                    // Only call types 0 and 4 add to callCount. Rows already rewritten by
                    // markMissedCallsRead to -1 or -2, and every other type, contribute 0.
                    if (historyBean.subType == 0
                            || historyBean.subType == 4) {
                        historyBean.callCount++;
                    }

                    // Older rows for a number already seen only add their callCount to the
                    // existing entry. For example, rows for one number of type 0 at time 300, type
                    // 1 at 200 and type 4 at 100 yield one entry with lastSeenTime 300, subType 0
                    // and callCount 2.
                    if (contactMap.containsKey(historyBean.normalizedNumber)) {
                        HistoryBean b = contactMap
                                .get(historyBean.normalizedNumber);
                        b.callCount += historyBean.callCount;
                        continue;
                    }

                    // The bean is put in the map before its remaining fields are filled. The map
                    // and the list hold the same object, so later increments show up in the
                    // returned entry.
                    contactMap.put(historyBean.normalizedNumber, historyBean);
                    historyBean.firstSeenTime = cursor.getLong(callLengthId);
                    historyBean.rawNumber = historyBean.decodeNumber(userId,
                            cursor.getString(myPhoneId));

                    historyBean.countryCodeLength = cursor
                            .getInt(friendCountryCodeLength);
                    historyBean.areaCodeLength = cursor
                            .getInt(myCountryCodeLength);
                    historyBean.lastSeenTime = cursor.getLong(callTimeId);

                    historyList.add(historyBean);

                    // The limit is checked after adding, so maxNumber 0 still returns one entry.
                    // Once the loop breaks, older rows of numbers already listed are no longer
                    // added to their callCount.
                    if (maxNumber != -1
                            && historyList.size() >= maxNumber) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // On any exception, the entries built so far are returned as they are.
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        return historyList;
    }

    /**
     * get recent contacts list
     * 获得指定用户未接电话记录列表
     *
     * @param userId 用户名
     */
    public static final List<HistoryBean> getRecentMissedHistory(String userId, int maxNumber) {
        // Uses the same grouping, filtering and limit as getHistoryList, but reads only rows of
        // call types -1, 0, 4 and -2. These are both the types markMissedCallsRead looks for and
        // the values it writes in their place.
        List<HistoryBean> historyList = new ArrayList<HistoryBean>();
        if (userId == null) {
            return historyList;
        }

        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId = ? and ( call_type = ? or call_type = ? or call_type = ? or call_type = ? ) ",
                    new String[]{userId, "-1",
                            "0",
                            "4",
                            "-2"
                    }, null,
                    null, "call_time desc");
            if (cursor != null) {
                int myPhoneId = cursor.getColumnIndex("myPhone");
                int friendPhoneId = cursor.getColumnIndex("friendPhone");
                int callTimeId = cursor.getColumnIndex("call_time");
                int callId = cursor.getColumnIndex("call_type");
                int callLengthId = cursor.getColumnIndex("call_length");

                int friendCountryCodeLength = cursor
                        .getColumnIndex("friend_country_code");
                int myCountryCodeLength = cursor.getColumnIndex("my_country_code");

                Map<String, HistoryBean> contactMap = new HashMap<String, HistoryBean>();
                Pattern pattern = Pattern.compile("^[0-9pw#+*]+$");
                while (cursor.moveToNext()) {

                    HistoryBean historyBean = new HistoryBean();
                    historyBean.normalizedNumber = historyBean.decodeNumber(userId, cursor.getString(friendPhoneId));
                    if (TextUtil.isEmpty(historyBean.normalizedNumber) ||
                            historyBean.normalizedNumber.length() < 5 ||
                            !pattern.matcher(historyBean.normalizedNumber).find()) {
                        continue;
                    }
                    historyBean.subType = cursor.getInt(callId);
                    // callCount counts only the still-unread types 0 and 4, so a number whose rows
                    // are all -1 or -2 is listed with callCount 0.
                    if (historyBean.subType == 0
                            || historyBean.subType == 4) {
                        historyBean.callCount++;
                    }

                    // As in getHistoryList, older rows only add to the entry of a number that is
                    // already listed.
                    if (contactMap.containsKey(historyBean.normalizedNumber)) {
                        HistoryBean b = contactMap
                                .get(historyBean.normalizedNumber);
                        b.callCount += historyBean.callCount;
                        continue;
                    }

                    contactMap.put(historyBean.normalizedNumber, historyBean);
                    historyBean.firstSeenTime = cursor.getLong(callLengthId);
                    historyBean.rawNumber = historyBean.decodeNumber(userId,
                            cursor.getString(myPhoneId));

                    historyBean.countryCodeLength = cursor
                            .getInt(friendCountryCodeLength);
                    historyBean.areaCodeLength = cursor
                            .getInt(myCountryCodeLength);
                    historyBean.lastSeenTime = cursor.getLong(callTimeId);

                    historyList.add(historyBean);
                    // maxNumber -1 disables the limit; any other value stops the scan once the
                    // list reaches that many distinct numbers.
                    if (maxNumber != -1
                            && historyList.size() >= maxNumber) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        return historyList;
    }

    /**
     * get private call history
     * 获取与指定用户的通话记录
     */
    public static final List<HistoryBean> getHistoryListWithFriend(String userId, String friendPhone) {
        // Returns every stored call with one friend, newest first, with no grouping, number
        // filtering or limit.
        List<HistoryBean> historyList = new ArrayList<HistoryBean>();
        if (userId == null || friendPhone == null) {
            return historyList;
        }

        // The friend number is encoded both ways, so rows written with either encryptPhoneForLocal
        // or encryptPhoneFallback match the query.
        String friendPhone_normal = new HistoryBean().encryptPhoneForLocal(userId, friendPhone);
        String friendPhone_fallback = new HistoryBean().encryptPhoneFallback(userId, friendPhone);

        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId=? and ( friendPhone=? or friendPhone =? )",
                    new String[]{userId, friendPhone_normal, friendPhone_fallback}, null, null,
                    "call_time desc");
            if (cursor != null) {
                int _id = cursor.getColumnIndex("_id");
                int callTimeId = cursor.getColumnIndex("call_time");
                int callId = cursor.getColumnIndex("call_type");
                int callLengthId = cursor.getColumnIndex("call_length");
                int myPhone = cursor.getColumnIndex("myPhone");
                int friendCountryCodeLength = cursor
                        .getColumnIndex("friend_country_code");
                int myCountryCodeLength = cursor.getColumnIndex("my_country_code");

                Pattern pattern = Pattern.compile("^[0-9pw#+*]+$");
                while (cursor.moveToNext()) {
                    HistoryBean historyBean = new HistoryBean();
                    // The row's _id is stored in the type field, so each returned bean carries the
                    // id of its own row.
                    historyBean.type = cursor.getInt(_id);
                    historyBean.firstSeenTime = cursor.getLong(callLengthId);
                    historyBean.subType = cursor.getInt(callId);
                    historyBean.rawNumber = historyBean.decodeNumber(userId,
                            cursor.getString(myPhone));
                    // friendPhone is not decoded from the row; the caller's own string is copied
                    // into each bean, whichever encoding matched.
                    historyBean.normalizedNumber = friendPhone;
                    historyBean.countryCodeLength = cursor
                            .getInt(friendCountryCodeLength);
                    historyBean.areaCodeLength = cursor
                            .getInt(myCountryCodeLength);
                    historyBean.lastSeenTime = cursor.getLong(callTimeId);

                    // note holds the call time formatted by DateUtil.formatRelativeDate.
                    String formatTime = DateUtil.formatRelativeDate(historyBean.lastSeenTime);
                    historyBean.note = formatTime;

                    historyList.add(historyBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        return historyList;
    }

    /**
     * mark missed call as read whose type is "missed", change type to "missedRead"
     * after user had read them.
     */
    public static final boolean markMissedCallsRead(String userId, String phoneNumber) {
        // Null or empty arguments return false before the database is opened.
        if(TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumber))
            return false;

        String encryptedNumberFallback = new HistoryBean().encryptPhoneFallback(userId, phoneNumber);
        String encryptedNumber = new HistoryBean().encryptPhoneForLocal(userId, phoneNumber);
        int count = 0;
        SQLiteDatabase db = getDatabase(
                UserSession.getInstance().getAppContext());
        // Both updates run in one transaction. If either update throws, setTransactionSuccessful
        // is skipped and endTransaction rolls the changes back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // mark missed call as read
            values.put("call_type", -1);
            // Type 0 rows become -1 and type 4 rows become -2, for both encodings of the number,
            // and count sums the rows changed by the two updates. For example, two type 0 rows and
            // one type 4 row give a count of 3 and a true result.
            count += db.update("tb_private_history", values,
                    "userId=? and (friendPhone = ? or friendPhone =? ) and call_type=?",
                    new String[]{userId, encryptedNumber, encryptedNumberFallback,
                            String.valueOf(0)});

            values.clear();
            values.put("call_type", -2);
            count += db.update("tb_private_history", values,
                    "userId=? and (friendPhone = ? or friendPhone =? ) and call_type=?",
                    new String[]{userId, encryptedNumber, encryptedNumberFallback,
                            String.valueOf(4)});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // endTransaction sits in finally, so the transaction always ends, committed or rolled
            // back, even after an exception.
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        return count > 0;
    }

    /**
     * delete session-related call histories between this user and friend
     * 删除与指定联系人之间的会话通话记录
     */
    public static final boolean deleteHistoryByCallee(String username, String phone) {

        // Deletes this account's rows whose friendPhone matches either encoding of phone. It
        // returns true only when at least one row was removed, so a number with no history gives
        // false.
        Logger.logInfo(TAG, "deleteHistory, userId:" + username);
        if (username == null || phone == null)
            return false;

        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        try {
            int delCount = db.delete("tb_private_history",
                    "userId=? and ( friendPhone=? or friendPhone=? )",
                    new String[]{username, new HistoryBean().encryptPhoneForLocal(username, phone),
                            new HistoryBean().encryptPhoneFallback(username, phone)});

            if (delCount > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteHistory, e:"+e.getMessage());
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /**
     * delete call histories for given user
     * 删除指定用户账户所有通话记录
     */
    public static final boolean deleteHistoryByUser(String username) {
        // Unlike the two phone-based deletes, this method rejects an empty username as well as
        // null. It removes every row of that account, whatever the numbers.
        Logger.logInfo(TAG, "deleteHistory22, userId:" + username);
        if (TextUtil.isEmpty(username))
            return false;
        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        try {
            int delCount = db.delete("tb_private_history",
                    "userId=?",
                    new String[]{username});
            if (delCount > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteHistory22, e:"+e.getMessage());
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /**
     * delete caller-related call histories of given user
     * 删除某主叫号码对应的所有通话记录
     */
    public static final boolean deleteHistoryByCaller(String username, String phone) {


        // Matches on myPhone, the column filled from rawNumber, instead of friendPhone, so every
        // row stored with that own number is removed, whatever the friend number.
        Logger.logInfo(TAG, "deleteHistoryByCaller, userId:" + username);
        if (username == null || phone == null)
            return false;

        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        try {
            int delCount = db.delete("tb_private_history",
                    "userId=? and ( myPhone=? or myPhone=? )",
                    new String[]{username, new HistoryBean().encryptPhoneForLocal(username, phone),
                            new HistoryBean().encryptPhoneFallback(username, phone)});

            if (delCount > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteHistoryByCaller, e:"+e.getMessage());
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /**
     * delete all histories in database
     * 删除数据库中所有的记录
     */
    public static final boolean deleteAllHistory() {
        // There is no where clause, so rows of every account are removed. False is returned
        // whenever the delete reports no rows, including on an empty table.
        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        try {
            int delCount = db.delete("tb_private_history", null, null);

            if (delCount > 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteHistory23, e:"+e.getMessage());
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
    }

    /**
     * Every method here gets its database through this call, which reads the shared
     * DatabaseHelper.instance after getInstanceForContext. Within this class, the context always
     * comes from UserSession.
     */
    public static final SQLiteDatabase getDatabase(Context context) {
        // ensures the shared helper is created before it is used
        DatabaseHelper.getInstanceForContext(context);
        return DatabaseHelper.instance.getWritableDatabase();
    }

    /**
     * check if any call history exists in database
     * 检测是否存在通话记录
     */
    public static final int getCallCount(String userId) {

        // Counts this account's rows of the types that markMissedCallsRead converts, 0 and 4. It
        // returns 0 when nothing matches or the query throws.
        int result = 0;
        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            //call_type is in (0, 4)
            cursor = db.query("tb_private_history", null,
                    "userId=? and call_type in (?, ?, ?)",
                    new String[]{userId, String.valueOf(0),
                            String.valueOf(4)}, null, null, null);
            if (cursor != null) {
                // moveToNext only tells an empty result apart from a non-empty one; getCount then
                // gives the full number of matching rows, so three matching rows return 3.
                if (cursor.moveToNext()) {
                    result = cursor.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return result;
    }

    /**
     * check if any call history exists in database for given friend
     * 检测是否存在该好友的通话记录
     */
    public static final int getCallCountWithFriend(String userId, String friendPhone) {

        // Gives the same count as getCallCount but for one friend. Only the encryptPhoneForLocal
        // form of the number is matched, so rows stored under the fallback encoding are not
        // counted.
        int result = 0;
        SQLiteDatabase db = getDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            cursor = db.query("tb_private_history", null,
                    "userId = ? and friendPhone = ? and call_type in (?, ?)",
                    new String[]{userId,
                            new HistoryBean().encryptPhoneForLocal(userId, friendPhone),
                            String.valueOf(0),
                            String.valueOf(4)}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = cursor.getCount();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return result;
    }
}
