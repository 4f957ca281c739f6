package app.telvivex.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.ContactsContract;

import app.billing.android.AndroidPaySubsManager;
import app.billing.android.CallPlanState;
import app.data2.TextHolder;
import app.plan.PlanMapper;
import app.session.UserSession;
import app.billing3.CallingPlan;
import app.util.DateUtil;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Queries and updates for private phone numbers, trial calls and trade numbers.
 * <p>
 * Static lookups over tb_private_trialcall, tb_private_number and tb_private_tradeno. Each call
 * opens the database itself and closes it together with its cursor.
 * <p>
 * Builds a user's private number list from two tables: trial calling plans in tb_private_trialcall
 * and owned numbers in tb_private_number.
 * <p>
 * Static helpers over tb_private_number, tb_private_trialcall and tb_private_tradeno. Each method
 * opens the database itself and hands it to DatabaseHelper.closeCursor in a finally block.
 * <p>
 * Loads a user's private phone numbers, joining each number with its trial call details,
 * then sorts and groups them.
 * <p>
 * Static access to tb_private_number and tb_private_tradeno for the current app context from
 * UserSession. Each method opens the database and closes it in finally. Errors are logged and
 * turned into false, null, 0, "" or an empty list instead of being thrown.
 */
public class TelviVexTableOperation {


    /**
     * 是否存在国家码在列表中的号码
     */
    public static boolean hasPhoneNumberInCountryCodes() {
        // There is no try block here, so an exception from rawQuery reaches the caller, and the
        // closeCursor call below does not run in that case.
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        StringBuilder builder = new StringBuilder("select * from ");
        builder.append("tb_private_number");
        builder.append(" where ");
        builder.append("countryCode");
        builder.append("  in ( ");
        // The IN list is written straight into the SQL text from the ints in CallingPlan.codes.
        // The closing parenthesis is added together with the last element, so the query is well
        // formed only when the array has at least one code. With codes {1, 44} the text ends in
        // "countryCode  in ( 1 ,44 )".
        int[] codes = CallingPlan.codes;
        for (int i = 0; i < codes.length; i++) {
            builder.append(codes[i]);
            if (i == codes.length - 1) {
                builder.append(" )");
            } else {
                builder.append(" ,");
            }
        }
        Cursor c = db.rawQuery(builder.toString(), null);
        // The query has no userId filter, so a matching row of any user counts. A null cursor
        // counts as not found.
        boolean found = c != null && c.moveToNext();
        DatabaseHelper.closeCursor(db, c);
        return found;
    }

    /**
     * 根据tradeno更新getnumbertime
     */
    public static final boolean updatePhoneNumberGetTimeByTradeNo(String userId, long tradeNo) {
        // Only an empty userId or a negative trade number is rejected. A trade number of 0 still
        // goes through both steps.
        if (TextUtil.isEmpty(userId) || tradeNo < 0L) {
            return false;
        }
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        String phoneNumber = null;
        int result = 0;
        final ContentValues values = new ContentValues();

        try {
            // Step one reads the phone number recorded for this user and trade number. This table
            // spells its columns tradeno and phone_number, unlike the tradeNo and phoneNumber
            // columns of tb_private_number.
            c = db.query(
                    "tb_private_tradeno",
                    null,
                    "userId=? and tradeno=?",
                    new String[]{
                            userId,
                            String.valueOf(tradeNo)
                    }, null, null, null);
            // Returning from inside try still runs the finally block, so the database is handed to
            // closeCursor on this path too.
            if (c == null) {
                return false;
            }
            // Only the first matching trade row is used. If there are no rows, phoneNumber stays
            // null and step two is skipped.
            if (c.moveToFirst()) {
                phoneNumber = c.getString(c.getColumnIndex("phone_number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }


        Logger.logInfo("TelviVexTableOperation", userId + ", updatePhoneNumberGetTimeByTradeNo, phoneNumber:" + phoneNumber);

        // Step two opens the database again, because step one already handed it to closeCursor.
        if (!TextUtil.isEmpty(phoneNumber)) {
            db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
            try {
                // Clearing getNumberTime and readFlag to 0 touches only the row of this user with
                // that number. Other users holding the same number are left unchanged.
                values.put("getNumberTime", 0);
                values.put("readFlag", 0);
                result = db.update(
                        "tb_private_number",
                        values,
                        "userId=? and phoneNumber=?",
                        new String[]{
                                userId,
                                phoneNumber
                        });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeCursor(db, c);
            }
        }
        Logger.logInfo("TelviVexTableOperation", userId + ", updatePhoneNumberGetTimeByTradeNo, result:" + (result > 0));
        // The result is true only when the update changed at least one row, so a trade row that
        // points at a number this user has no row for gives false.
        return (result > 0);
    }

    /**
     * 查询是否有可用的通话计划
     */
    public static boolean hasValidCallPlan(String userId) {
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        // A plan counts as valid when its endTime is greater than the value from
        // DateUtil.currentTimeSeconds. The value is bound as text, and end times are compared as
        // stored, without the digit padding the list readers apply.
        String nowSec = DateUtil.currentTimeSeconds();
        Cursor c = null;
        int recordCount = 0;
        try {
            c = db.query("tb_private_trialcall", null,
                    "userId=? and endTime > ?", new String[]{userId, nowSec}, null,
                    null, null);
            if (c == null) {
                Logger.logError("TelviVexTableOperation", "isHaveValidCallPlan, c == null ,false");
                return false;
            } else {
                // getCount is read only after a successful move, so an empty result leaves
                // recordCount at 0. Any positive count means true.
                if (c.moveToNext())
                    recordCount = c.getCount();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "isHaveValidCallPlan, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return (recordCount <= 0 ? false : true);
    }

    /**
     * 根据paymentId 更新getnumbertime
     */
    public final static boolean updatePhoneNumberGetTimeByPaymentId(String userId, String productId, String paymentId) {
        // All three keys must be present. This method then does the same two steps as
        // updatePhoneNumberGetTimeByTradeNo, but finds the trade row by product id and payment id
        // instead of the trade number.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(productId) || TextUtil.isEmpty(paymentId)) {
            return false;
        }
        Logger.logInfo("TelviVexTableOperation", "updatePhoneNumberGetTimeByTradeNo, userId:" + userId
                + ", productId:" + productId + ", paymentId:" + paymentId);
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        String phoneNumber = null;
        int result = 0;
        final ContentValues values = new ContentValues();

        try {
            // The trade row must match this user as well as both ids. When several rows match, the
            // first one supplies the number.
            c = db.query(
                    "tb_private_tradeno",
                    null,
                    "userId=? and productId=? and paymentId=?",
                    new String[]{
                            userId,
                            productId,
                            paymentId
                    }, null, null, null);
            if (c == null) {
                return false;
            }
            if (c.moveToFirst()) {
                phoneNumber = c.getString(c.getColumnIndex("phone_number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }

        // Without a recorded number nothing is written and false is returned.
        if (!TextUtil.isEmpty(phoneNumber)) {
            Logger.logInfo("TelviVexTableOperation", "updatePhoneNumberGetTimeByTradeNo, userId:" + userId
                    + ", productId:" + productId + ", paymentId:" + paymentId);
            db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
            try {
                values.put("getNumberTime", 0);
                values.put("readFlag", 0);
                // This resets getNumberTime and readFlag to 0 on the user's own number row only.
                result = db.update(
                        "tb_private_number",
                        values,
                        "userId=? and phoneNumber=?",
                        new String[]{
                                userId,
                                phoneNumber
                        });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DatabaseHelper.closeCursor(db, c);
            }
        }

        return (result > 0);
    }

    public final static List<String> getAllPhoneNumberList() {
        // The set gathers numbers from every user's rows. The order of the returned list comes
        // from the HashSet and is not defined. A null phoneNumber can appear once as a null
        // element.
        Set<String> set = new HashSet<>();
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        int index = 0;
        final String sql = "select DISTINCT phoneNumber from tb_private_number";

        try {
            c = db.rawQuery(sql, null);
            if (c == null) {
                // A null cursor returns the empty list; the finally block still hands the database
                // to closeCursor.
                return list;
            }
            index = c.getColumnIndex("phoneNumber");
            while (c.moveToNext()) {
                set.add(c.getString(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryAllPhoneNumberList, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }

        // The set is copied into the list and then cleared; the caller only ever gets the list.
        list.addAll(set);
        set.clear();
        return list;
    }

    public final static boolean updatePhoneNumberStatus(String userId, String phoneNumber, int status) {
        // Only the number is checked. userId is bound as given, so the update matches only rows
        // stored under exactly that id.
        if (TextUtil.isEmpty(phoneNumber)) {
            Logger.logInfo("TelviVexTableOperation", "updatePhoneNumberStatus pn null");
            return false;
        }
        SQLiteDatabase db = null;
        int result = 0;
        final ContentValues values = new ContentValues();

        db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        try {
            values.put("status", status);
            // The single update runs in its own transaction. endTransaction in finally commits it
            // only if setTransactionSuccessful was reached, so an exception rolls it back and
            // result stays 0.
            db.beginTransaction();
            result = db.update(
                    "tb_private_number",
                    values,
                    "userId=? and phoneNumber=?",
                    new String[]{
                            userId,
                            phoneNumber
                    });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }

        Logger.logInfo("TelviVexTableOperation", userId + ", updatePhoneNumberStatus" + (result > 0)
                + ", phoneNumber:" + phoneNumber);
        // The status value is written as given, with no check of its range. The result is true
        // when at least one row changed.
        return (result > 0);
    }

    public final static ArrayList<PhoneBean> getActivePhoneNumbers(String userId) {
        // An empty userId returns an empty list without touching the database.
        ArrayList<PhoneBean> list = new ArrayList<>();
        if (TextUtil.isEmpty(userId)) {
            return list;
        }
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;

        try {
            // The where clause tests pt.userid, so number rows without a plan row of this user
            // drop out even though the join is a LEFT JOIN. Only status 0 rows are kept, in
            // insertion order by pn._id, and number rows are matched to plans by planId rather
            // than by phone number.
            c = db.rawQuery("select pn.*,pt.expiration,pt.endTime,pt.productId from " +
                    "tb_private_number pn left join tb_private_trialcall pt " +
                    "on pn.planid=pt.planid where pt.userid =? and pn.status = 0 order by pn._id asc",
                    new String[]{userId});

            // The column lookups run once, before the loop. If rawQuery returned null, the first
            // getColumnIndex throws a NullPointerException, and the catch below turns that into an
            // empty list.
            final int INDEX_COLUMN_COUNTRYCODE = c.getColumnIndex("countryCode");
            final int INDEX_COLUMN_AREACODE = c.getColumnIndex("areaCode");
            final int INDEX_COLUMN_PHONENUMBER = c.getColumnIndex("phoneNumber");
            final int INDEX_COLUMN_PAYTYPE = c.getColumnIndex("payType");
            final int INDEX_COLUMN_GAINTIME = c.getColumnIndex("gainTime");
            final int INDEX_COLUMN_PAYTIME = c.getColumnIndex("payTime");
            final int INDEX_COLUMN_EXPIRETIME = c.getColumnIndex("expireTime");
            final int INDEX_COLUMN_REWARDTIME = c.getColumnIndex("rewardTime");
            final int INDEX_COLUMN_DISPLAYNAME = c.getColumnIndex("displayName");
            final int INDEX_COLUMN_PRIMARYFLAG = c.getColumnIndex("primaryFlag");
            final int INDEX_COLUMN_SILENTFLAG = c.getColumnIndex("silentFlag");
            final int INDEX_COLUMN_SUSPENDFLAG = c.getColumnIndex("suspendFlag");
            final int INDEX_COLUMN_CALLFORWARDFLAG = c.getColumnIndex("callForwardFlag");
            final int INDEX_COLUMN_FORWARDNUMBER = c.getColumnIndex("forwardNumber");
            final int INDEX_COLUMN_FORWARDCOUNTRYCODE = c.getColumnIndex("forwardCountryCode");
            final int INDEX_COLUMN_FORWARDDESTCODE = c.getColumnIndex("forwardDestCode");
            final int INDEX_COLUMN_DEFAULTGREETINGS = c.getColumnIndex("defaultGreetings");
            final int INDEX_COLUMN_VOICEMAILSTATUS = c.getColumnIndex("voicemailStatus");
            final int INDEX_COLUMN_VOICEMAILEXPIRETIME = c.getColumnIndex("voicemailExpireTime");
            final int INDEX_COLUMN_USEVOICEMAIL = c.getColumnIndex("useVoicemail");
            final int INDEX_COLUMN_VOICEMAILID = c.getColumnIndex("voicemailId");
            final int INDEX_COLUMN_AUTOSMSREPLY = c.getColumnIndex("autoSMSReply");
            final int INDEX_COLUMN_AUTOSMSCONTENT = c.getColumnIndex("autoSMSContent");
            final int INDEX_COLUMN_PROVISION = c.getColumnIndex("provision");
            final int INDEX_COLUMN_STATUS = c.getColumnIndex("status");
            final int INDEX_COLUMN_TRADENO = c.getColumnIndex("tradeNo");
            final int INDEX_COLUMN_COUPONID = c.getColumnIndex("couponId");
            final int INDEX_COLUMN_PAYMENTID = c.getColumnIndex("paymentId");
            final int INDEX_COLUMN_PAYWAY = c.getColumnIndex("payWay");
            final int INDEX_COLUMN_GETNUMBERTIME = c.getColumnIndex("getNumberTime");
            final int INDEX_COLUMN_ENDTIME = c.getColumnIndex("endTime");
            final int INDEX_COLUMN_READFLAG = c.getColumnIndex("readFlag");
            final int INDEX_COLUMN_PLANID = c.getColumnIndex("planId");
            final int INDEX_COLUMN_DATA1 = c.getColumnIndex("data1");
            final int INDEX_COLUMN_DATA2 = c.getColumnIndex("data2");
            final int INDEX_COLUMN_DATA3 = c.getColumnIndex("data3");
            final int INDEX_COLUMN_DATA4 = c.getColumnIndex("data4");
            final int INDEX_COLUMN_PROVIDER_ID = c.getColumnIndex("data5");
            final int INDEX_COLUMN_PACKAGE_SERVICE_ID = c.getColumnIndex("data6");
            final int INDEX_COLUMN_EXPIRATION = c.getColumnIndex("expiration");
            final int INDEX_COLUMN_PRODUCTID = c.getColumnIndex("productId");

            double expire = 0.0D;
            long expireTime = 0L;
            // The current time and its digit count are taken once, so every row is measured
            // against the same instant.
            final long current_time = System.currentTimeMillis();
            final int current_time_len = String.valueOf(current_time).length();

            while (c.moveToNext()) {
                PhoneBean phoneBean = new PhoneBean();
                phoneBean.countryCode = c.getInt(INDEX_COLUMN_COUNTRYCODE);
                phoneBean.areaCode = c.getInt(INDEX_COLUMN_AREACODE);
                phoneBean.phoneNumber = c.getString(INDEX_COLUMN_PHONENUMBER);
                phoneBean.payType = c.getInt(INDEX_COLUMN_PAYTYPE);
                phoneBean.gainTime = c.getLong(INDEX_COLUMN_GAINTIME);
                phoneBean.payTime = c.getLong(INDEX_COLUMN_PAYTIME);
                // endTime comes from the plan row. The value -0.6 is kept as is, and 0 becomes
                // -0.5, written as -1 / 2.0D. Both are below zero, so callers that test expireTime
                // <= 0, such as isPhoneBeanUsable, treat such beans as not usable.
                expire = c.getDouble(INDEX_COLUMN_ENDTIME);
                if (expire == -0.6D) {
                    phoneBean.expireTime = -0.6D;
                } else if (expire == 0.0D) {
                    phoneBean.expireTime = -1 / 2.0D;
                } else {
                    expireTime = (long) expire;
                    int len = String.valueOf(expireTime).length();
                    // endTime may be stored in a coarser unit; scale it to the digits of the current millis
                    if (len < current_time_len) {
                        expireTime = (long) (expireTime * java.lang.Math.pow(10.0D, (current_time_len - len)));
                    }
                    // With a 10-digit stored end and a 13-digit clock, the end is first multiplied
                    // by 10^3. expireTime is then the milliseconds left, negative once the end has
                    // passed, and endTimeMillis keeps the padded end itself.
                    phoneBean.expireTime = expireTime - current_time;
                    phoneBean.endTimeMillis = expireTime;
                }
                phoneBean.rewardTime = c.getLong(INDEX_COLUMN_REWARDTIME);
                phoneBean.displayName = c.getString(INDEX_COLUMN_DISPLAYNAME);
                // Flag columns hold 0 or 1, and only exactly 1 reads as true.
                phoneBean.primaryFlag = c.getInt(INDEX_COLUMN_PRIMARYFLAG) == 1;
                phoneBean.silentFlag = c.getInt(INDEX_COLUMN_SILENTFLAG) == 1;
                phoneBean.suspendFlag = c.getInt(INDEX_COLUMN_SUSPENDFLAG) == 1;
                phoneBean.callForwardFlag = c.getInt(INDEX_COLUMN_CALLFORWARDFLAG) == 1;
                phoneBean.voicemailStatus = c.getInt(INDEX_COLUMN_VOICEMAILSTATUS);
                phoneBean.forwardNumber = c.getString(INDEX_COLUMN_FORWARDNUMBER);
                phoneBean.forwardCountryCode = c.getInt(INDEX_COLUMN_FORWARDCOUNTRYCODE);
                phoneBean.forwardDestCode = c.getInt(INDEX_COLUMN_FORWARDDESTCODE);
                phoneBean.defaultGreetings = c.getInt(INDEX_COLUMN_DEFAULTGREETINGS);
                phoneBean.voicemailExpireTime = c.getLong(INDEX_COLUMN_VOICEMAILEXPIRETIME);
                phoneBean.useVoicemail = c.getInt(INDEX_COLUMN_USEVOICEMAIL);
                // voicemailId is read from data4, the column updatePhoneNumberSettings writes it
                // to.
                phoneBean.voicemailId = c.getString(INDEX_COLUMN_DATA4);
                phoneBean.autoSMSReply = c.getInt(INDEX_COLUMN_AUTOSMSREPLY);
                phoneBean.autoSMSContent = c.getString(INDEX_COLUMN_AUTOSMSCONTENT);
                phoneBean.provision = c.getInt(INDEX_COLUMN_PROVISION);
                // Several bean fields hold columns stored under other names: sourceType gets
                // status, updateTime gets tradeNo, planName gets couponId, planCode gets
                // productId, planDescription gets paymentId, status gets payWay, lastSyncTime gets
                // getNumberTime, planType gets planId and retryCount gets readFlag. The other
                // readers and insertPhones use the same pairing, so a change to it must be made in
                // all of them.
                phoneBean.sourceType = c.getInt(INDEX_COLUMN_STATUS);
                phoneBean.updateTime = c.getInt(INDEX_COLUMN_TRADENO);
                phoneBean.planName = c.getString(INDEX_COLUMN_COUPONID);
                phoneBean.planCode = c.getString(INDEX_COLUMN_PRODUCTID);
                phoneBean.planDescription = c.getString(INDEX_COLUMN_PAYMENTID);
                phoneBean.status = c.getInt(INDEX_COLUMN_PAYWAY);
                phoneBean.lastSyncTime = c.getLong(INDEX_COLUMN_GETNUMBERTIME);
                phoneBean.planType = c.getInt(INDEX_COLUMN_PLANID);
                phoneBean.retryCount = c.getInt(INDEX_COLUMN_READFLAG);
                phoneBean.planType = c.getInt(INDEX_COLUMN_PLANID);
                // defaultFlag comes from data1, providerId from data5 and packageServiceId from
                // data6, the same data columns insertPhones writes.
                phoneBean.defaultFlag = c.getInt(INDEX_COLUMN_DATA1) == 1;
                phoneBean.providerId = c.getInt(INDEX_COLUMN_PROVIDER_ID);
                phoneBean.packageServiceId = c.getString(INDEX_COLUMN_PACKAGE_SERVICE_ID);
                // remainingMinutes is filled from the plan's expiration column.
                phoneBean.remainingMinutes = c.getInt(INDEX_COLUMN_EXPIRATION);

                // data2 holds the priority as text, and empty or null means 1. A non-numeric value
                // throws NumberFormatException, which ends the loop through the catch and returns
                // the beans read so far.
                String data2Str = c.getString(INDEX_COLUMN_DATA2);
                if (TextUtil.isEmpty(data2Str)) {
                    phoneBean.priority = 1;
                } else {
                    phoneBean.priority = Integer.parseInt(data2Str);
                }
                phoneBean.data3Value = c.getString(INDEX_COLUMN_DATA3);

                // Remaining texts and minutes are not computed in this method; they stay 0 for
                // every bean it returns.
                phoneBean.remainText = 0;
                phoneBean.remainMins = 0;
                // storedExpireTime keeps the raw expireTime column of the number row, apart from
                // the computed expireTime above.
                phoneBean.storedExpireTime = c.getLong(INDEX_COLUMN_EXPIRETIME);

                list.add(phoneBean);
                Logger.logInfo("TelviVexTableOperation", "A BL:  " + userId + ", phonenumber==: " + phoneBean.phoneNumber
                        + ", planid:" + phoneBean.planType + ", expireTime:" + phoneBean.expireTime
                        + ", productId:" + phoneBean.planCode + ", remainText:" + phoneBean.remainText
                        + ", remainMins:" + phoneBean.remainMins + ", phoneStatus:" + phoneBean.sourceType
                        + " ac:" + phoneBean.areaCode + " psi:" + phoneBean.packageServiceId);
            }
        } catch (Exception e) {
            // On any failure the list keeps the beans added before it and is still returned.
            Logger.logError("TelviVexTableOperation", "e:" + e.getLocalizedMessage());
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return list;
    }


    /**
     * Log tag used by the methods that do not spell the class name out.
     */
    private static final String TAG = "TelviVexTableOperation";

    /**
     * Marks a private number of the user as read.
     *
     * @param userId      Current user id.
     * @param phoneNumber The phone number.
     * @return Whether a row was updated.
     */
    public static final boolean markPhoneNumberRead(String userId,
                                                    String phoneNumber) {
        boolean ret = false;
        // Both values must be non-empty; otherwise false is returned without opening the database.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumber)) {
            return false;
        }
        Context context = UserSession.getInstance().getAppContext();
        SQLiteDatabase db = openDatabase(context);
        int result = 0;
        try {
            ContentValues cvalue = new ContentValues();
            cvalue.put("readFlag", 1);
            // The update runs in its own transaction. On an exception, endTransaction without
            // setTransactionSuccessful rolls it back and result stays 0.
            db.beginTransaction();
            result += db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                    new String[]{userId, phoneNumber});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        if (result > 0)
            ret = true;
        return ret;
    }

    /**
     * Reads the call plan of the current user with the highest plan id.
     */
    public static final Callplan queryLatestCallPlan() {
        Context context = UserSession.getInstance().getAppContext();
        Callplan callPlan = null;
        // The user comes from the session rather than from a parameter.
        int userId = UserSession.getInstance().getCurrentUserId();

        SQLiteDatabase db = openDatabase(context);

        Cursor cur = null;
        try {
            // The int user id is concatenated into the selection rather than bound. Rows are
            // sorted by planId descending, so the single row read below is the user's highest plan
            // id.
            cur = db.query("tb_private_trialcall", null, "userId=" + userId, null, null, null, "planId desc");

            if (cur == null)
                return null;

            // DataColumnsShort.column1, column2 and column3 are read into giftFlag, giftSender and
            // subscriptionReceipt.
            int flagColumn = cur
                    .getColumnIndex(DatabaseHelper.DataColumnsShort.column1);
            int senderColumn = cur
                    .getColumnIndex(DatabaseHelper.DataColumnsShort.column2);
            int planidColumn = cur
                    .getColumnIndex("planId");
            int planTypeColumn = cur
                    .getColumnIndex("planType");
            int productidColumn = cur
                    .getColumnIndex("productId");
            int planNameColumn = cur
                    .getColumnIndex("planName");
            int useMinInColumn = cur
                    .getColumnIndex("usedMinutesIn");
            int useMinOutColumn = cur
                    .getColumnIndex("usedMinutesOut");
            int maxMinColumn = cur
                    .getColumnIndex("maxTotalMinutes");
            int useTxtInColumn = cur
                    .getColumnIndex("usedTextsIn");
            int useTxtOutColumn = cur
                    .getColumnIndex("usedTextsOut");
            int maxTxtColumn = cur
                    .getColumnIndex("maxTotalTexts");
            int expColumn = cur
                    .getColumnIndex("expiration");
            int startColumn = cur
                    .getColumnIndex("startTime");
            int endColumn = cur
                    .getColumnIndex("endTime");
            int phoneColumn = cur
                    .getColumnIndex("phoneNumber");

            int subscriptionReceiptColumn = cur
                    .getColumnIndex(DatabaseHelper.DataColumnsShort.column3);

            // Only the first row is read; with no plan rows the method returns null.
            if (cur.moveToNext()) {
                callPlan = new Callplan();
                callPlan.planId = cur.getInt(planidColumn);
                callPlan.planType = cur.getInt(planTypeColumn);
                callPlan.productId = cur.getString(productidColumn);
                callPlan.planName = cur.getString(planNameColumn);
                callPlan.usedMinutesIn = cur.getInt(useMinInColumn);
                callPlan.usedMinutesOut = cur.getInt(useMinOutColumn);
                callPlan.maxTotalMinutes = cur.getInt(maxMinColumn);
                callPlan.usedTextsIn = cur.getInt(useTxtInColumn);
                callPlan.usedTextsOut = cur.getInt(useTxtOutColumn);
                callPlan.maxTotalTexts = cur.getInt(maxTxtColumn);
                callPlan.expiration = cur.getInt(expColumn);
                callPlan.startTime = cur.getLong(startColumn);
                callPlan.endTime = cur.getLong(endColumn);
                callPlan.phoneNum = cur.getString(phoneColumn);
                callPlan.giftFlag = cur.getInt(flagColumn);
                callPlan.giftSender = cur.getLong(senderColumn);

                callPlan.subscriptionReceipt = cur.getString(subscriptionReceiptColumn);
            }

        } catch (Exception e) {
            Logger.logInfo(TAG, "queryCallPlan invalid: " + e.toString());
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cur);
        }

        return callPlan;
    }

    /**
     * Sets the status of the user's phone number to pending (6).
     *
     * @param userId Current user id.
     * @param phone  The phone number.
     * @return The result.
     */
    public static final boolean markPhoneNumberPending(String userId, String phone) {
        boolean ret = false;

        // Only the phone is checked; userId is bound as given.
        if (TextUtil.isEmpty(phone)) {
            Logger.logInfo(TAG, "updatePhoneNumberToPending==null");
            return false;
        }

        Context context = UserSession.getInstance().getAppContext();
        SQLiteDatabase db = openDatabase(context);
        int result = 0;
        try {

            ContentValues cvalue = new ContentValues();
            // Writes status 6 to the user's row for that number, inside a transaction that an
            // exception rolls back.
            cvalue.put("status", 6);
            db.beginTransaction();
            result += db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                    new String[]{userId, phone});

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }

        Logger.logInfo(TAG, userId + ", updatePhoneNumberToPending==result:"
                + (result > 0) + ", phoneNumber:" + phone);
        if (result > 0)
            ret = true;

        return ret;
    }

    /**
     * Reads the call plan with the given plan id.
     */
    public static final Callplan queryCallPlanById(long planId) {
        Context context = UserSession.getInstance().getAppContext();
        Callplan callPlan = null;

        // Negative ids return null without opening the database; 0 is still queried.
        if (planId < 0)
            return null;

        SQLiteDatabase db = TelviVexTableOperation.openDatabase(context);

        Cursor cur = null;
        try {
            // There is no user filter, so if several users' rows share this plan id, whichever row
            // comes first fills the plan.
            cur = db.query("tb_private_trialcall", null, "planId=" + planId, null, null, null, null);

            if (cur == null)
                return null;

            int flagColumn = cur
                    .getColumnIndex(DatabaseHelper.DataColumnsShort.column1);
            int senderColumn = cur
                    .getColumnIndex(DatabaseHelper.DataColumnsShort.column2);
            int planidColumn = cur
                    .getColumnIndex("planId");
            int planTypeColumn = cur
                    .getColumnIndex("planType");
            int productidColumn = cur
                    .getColumnIndex("productId");
            int planNameColumn = cur
                    .getColumnIndex("planName");
            int useMinInColumn = cur
                    .getColumnIndex("usedMinutesIn");
            int useMinOutColumn = cur
                    .getColumnIndex("usedMinutesOut");
            int maxMinColumn = cur
                    .getColumnIndex("maxTotalMinutes");
            int useTxtInColumn = cur
                    .getColumnIndex("usedTextsIn");
            int useTxtOutColumn = cur
                    .getColumnIndex("usedTextsOut");
            int maxTxtColumn = cur
                    .getColumnIndex("maxTotalTexts");
            int expColumn = cur
                    .getColumnIndex("expiration");
            int startColumn = cur
                    .getColumnIndex("startTime");
            int endColumn = cur
                    .getColumnIndex("endTime");
            int phoneColumn = cur
                    .getColumnIndex("phoneNumber");

            int subscriptionReceiptColumn = cur
                    .getColumnIndex(DatabaseHelper.DataColumnsShort.column3);

            // Only the first row is used; if there is none, null is returned.
            if (cur.moveToNext()) {
                callPlan = new Callplan();
                callPlan.planId = cur.getInt(planidColumn);
                callPlan.planType = cur.getInt(planTypeColumn);
                callPlan.productId = cur.getString(productidColumn);
                callPlan.planName = cur.getString(planNameColumn);
                callPlan.usedMinutesIn = cur.getInt(useMinInColumn);
                callPlan.usedMinutesOut = cur.getInt(useMinOutColumn);
                callPlan.maxTotalMinutes = cur.getInt(maxMinColumn);
                callPlan.usedTextsIn = cur.getInt(useTxtInColumn);
                callPlan.usedTextsOut = cur.getInt(useTxtOutColumn);
                callPlan.maxTotalTexts = cur.getInt(maxTxtColumn);
                callPlan.expiration = cur.getInt(expColumn);
                callPlan.startTime = cur.getLong(startColumn);
                callPlan.endTime = cur.getLong(endColumn);
                callPlan.phoneNum = cur.getString(phoneColumn);
                callPlan.giftFlag = cur.getInt(flagColumn);
                callPlan.giftSender = cur.getLong(senderColumn);

                callPlan.subscriptionReceipt = cur.getString(subscriptionReceiptColumn);

                Logger.logInfo(
                        TAG,
                        "phone callplan detail : callplan.productId:"
                                + callPlan.productId + ", callplan.phoneNum:"
                                + callPlan.phoneNum + ", callplan.planName:"
                                + callPlan.planName + ", callplan.usedMinutesIn:"
                                + callPlan.usedMinutesIn + ", callplan.usedMinutesout:"
                                + callPlan.usedMinutesOut + ", callplan.maxTotalMinutes:"
                                + callPlan.maxTotalMinutes + ", callplan.usedTextsIn:"
                                + callPlan.usedTextsIn + ", callplan.usedTextsOut:"
                                + callPlan.usedTextsOut + ", callplan.maxTotalTexts:"
                                + callPlan.maxTotalTexts + ", giftFlag:"
                                + callPlan.giftFlag + ", sender:"
                                + callPlan.giftSender);
            }

        } catch (Exception e) {
            Logger.logInfo(TAG, "callplan detail: " + e.toString());
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cur);
        }

        return callPlan;
    }


    /**
     * Update voicemail setting, voicemailStatus, useVoicemail, voicemailId, forwardFlag,
     * forwardNumber, forwardCountryCode, forwardDestCode etc.
     *
     * @param userId      Current user id.
     * @param phoneBean   The phone bean to save.
     */
    public static final void updatePhoneNumberSettings(String userId, PhoneBean phoneBean) {
        // A null bean returns without writing; userId is not checked.
        if (phoneBean == null) {
            Logger.logInfo(TAG, "updatePhoneNumber==null");
            return;
        }

        Context context = UserSession.getInstance().getAppContext();
        SQLiteDatabase db = openDatabase(context);
        try {

            // Only these settings are written. voicemailId goes into data4, region into data3 and
            // priority into data2, which is where the list readers read them back.
            ContentValues cvalue = new ContentValues();
            cvalue.put("defaultGreetings", phoneBean.defaultGreetings);
            cvalue.put("voicemailStatus", phoneBean.voicemailStatus);
            cvalue.put("useVoicemail", phoneBean.useVoicemail);
            cvalue.put("data4", phoneBean.voicemailId);
            cvalue.put("callForwardFlag", phoneBean.callForwardFlag ? 1 : 0);
            cvalue.put("forwardNumber", phoneBean.forwardNumber);
            cvalue.put("forwardCountryCode", phoneBean.forwardCountryCode);
            cvalue.put("forwardDestCode", phoneBean.forwardDestCode);
            cvalue.put("data3", phoneBean.region);
            cvalue.put("data2", phoneBean.priority);

            db.beginTransaction();
            // The update count is not returned, so the caller cannot tell whether a row for this
            // user and number existed.
            db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                    new String[]{userId, phoneBean.phoneNumber});

            db.setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
    }


    /**
     * Reads the call plan joined with the user's phone number.
     *
     * @param userId   Current user id.
     * @param phoneNum The phone number to query.
     * @return The callplan got.
     */
    public static final Callplan queryCallPlanByPhoneNumber(String userId,
                                                            String phoneNum) {
        Context context = UserSession.getInstance().getAppContext();
        Callplan callPlan = null;
        // Empty arguments return null before the database is opened.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNum)) {
            return null;
        }

        SQLiteDatabase db = TelviVexTableOperation.openDatabase(context);

        Cursor cur = null;
        try {

            Logger.logInfo(TAG, "queryCallPlan, pn:" + phoneNum + ", userId::"
                    + userId);
            // The plan table is the left side of the join. The subquery adds only the planid of
            // the user's number row, and phoneNum and userId are bound into that subquery.
            cur = db.rawQuery("select * from tb_private_trialcall pt LEFT JOIN (select planId planid from tb_private_number where phoneNumber = ?  and userId = ?  ) pn ON pt.planId=pn.planid ",
                    new String[]{phoneNum, userId + ""});

            if (cur == null)
                return null;

            int planidColumn = cur
                    .getColumnIndex("planId");
            int planTypeColumn = cur
                    .getColumnIndex("planType");
            int productidColumn = cur
                    .getColumnIndex("productId");
            int planNameColumn = cur
                    .getColumnIndex("planName");
            int useMinInColumn = cur
                    .getColumnIndex("usedMinutesIn");
            int useMinOutColumn = cur
                    .getColumnIndex("usedMinutesOut");
            int maxMinColumn = cur
                    .getColumnIndex("maxTotalMinutes");
            int useTxtInColumn = cur
                    .getColumnIndex("usedTextsIn");
            int useTxtOutColumn = cur
                    .getColumnIndex("usedTextsOut");
            int maxTxtColumn = cur
                    .getColumnIndex("maxTotalTexts");
            int expColumn = cur
                    .getColumnIndex("expiration");
            int startColumn = cur
                    .getColumnIndex("startTime");
            int endColumn = cur
                    .getColumnIndex("endTime");
            int subscriptionReceiptColumn = cur
                    .getColumnIndex(DatabaseHelper.DataColumnsShort.column3);

            // The first result row fills the plan. phoneNum is copied from the argument rather
            // than read from the table, and the gift columns are not read by this method.
            if (cur.moveToNext()) {
                callPlan = new Callplan();
                callPlan.planId = cur.getInt(planidColumn);
                callPlan.planType = cur.getInt(planTypeColumn);
                callPlan.productId = cur.getString(productidColumn);
                callPlan.planName = cur.getString(planNameColumn);
                callPlan.usedMinutesIn = cur.getInt(useMinInColumn);
                callPlan.usedMinutesOut = cur.getInt(useMinOutColumn);
                callPlan.maxTotalMinutes = cur.getInt(maxMinColumn);
                callPlan.usedTextsIn = cur.getInt(useTxtInColumn);
                callPlan.usedTextsOut = cur.getInt(useTxtOutColumn);
                callPlan.maxTotalTexts = cur.getInt(maxTxtColumn);
                callPlan.expiration = cur.getInt(expColumn);
                callPlan.startTime = cur.getLong(startColumn);
                callPlan.endTime = cur.getLong(endColumn);
                callPlan.phoneNum = phoneNum;

                callPlan.subscriptionReceipt = cur.getString(subscriptionReceiptColumn);

                Logger.logInfo(
                        TAG,
                        "phone callplan detail : callplan.productId:"
                                + callPlan.productId + ", callplan.phoneNum:"
                                + callPlan.phoneNum + ", callplan.planName:"
                                + callPlan.planName + ", callplan.usedMinutesIn:"
                                + callPlan.usedMinutesIn + ", callplan.usedMinutesout:"
                                + callPlan.usedMinutesOut + ", callplan.maxTotalMinutes:"
                                + callPlan.maxTotalMinutes + ", callplan.usedTextsIn:"
                                + callPlan.usedTextsIn + ", callplan.usedTextsOut:"
                                + callPlan.usedTextsOut + ", callplan.maxTotalTexts:"
                                + callPlan.maxTotalTexts);
            }

        } catch (Exception e) {
            Logger.logInfo(TAG, "callplan detail: " + e.toString());
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cur);
        }

        return callPlan;
    }


    /**
     * Sets the current plan id on the phone numbers of the first call plan.
     *
     * @param userId      Current user id.
     * @param callplanses The call plans; only the phone numbers of the first one are used.
     */
    public static final void updatePhoneNumbersCallPlanId(String userId,
                                                          Collection<Callplan> callplanses) {
        Context context = UserSession.getInstance().getAppContext();
        TelviVexTableOperation.openDatabase(context);

        SQLiteDatabase db = openDatabase(context);

        db.beginTransaction();
        try {
            if (callplanses != null && !callplanses.isEmpty()) {
                // The plan id written comes from CallPlanState, not from the collection, whose
                // first element only supplies the phone numbers.
                int id = CallPlanState.getInstance().getPlanId();
                ContentValues cvalue = new ContentValues();
                cvalue.put("planId", id);

                Vector<String> phoneNums = null;
                if (callplanses.iterator().hasNext()) {
                    phoneNums = callplanses.iterator().next().phoneNums;
                }

                // Returning here skips setTransactionSuccessful, so endTransaction rolls back.
                // Nothing has been written yet at this point, so no change is lost.
                if (phoneNums == null || phoneNums.isEmpty()) {
                    return;
                }

                int result = 0;
                // result keeps only the count of the last update, and that is the value the log
                // line reports.
                for (String phoneNumber : phoneNums) {
                    result = db.update("tb_private_number", cvalue, "userId=? and phoneNumber=?",
                            new String[]{userId, phoneNumber});
                }

                Logger.logInfo(TAG, "update C" + result + " nowCId:" + id);
            }
            // Reached also when the collection is null or empty; the empty transaction is then
            // committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "updatePhoneNumbersCallPlanId, e:"
                    + e.getMessage());

        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }

    }


    public static final Callplan findCallPlan(String phoneNum) {
        // An empty number returns null before the database is opened.
        if (TextUtil.isEmpty(phoneNum)) {
            return null;
        }

        SQLiteDatabase database = openDatabase(UserSession.getInstance().getAppContext());

        Cursor cursor = null;
        Callplan callplan = null;

        try {
            // The number is matched across all users' plan rows, without a userId filter.
            String where = "phoneNumber=?";
            String[] selectionArgs = new String[] {phoneNum};
            cursor = database.query("tb_private_trialcall", null, where,
                    selectionArgs, null, null, null);

            if (cursor == null) {
                return null;
            }

            // get cursor column index
            int callPlanIdIndex = cursor.getColumnIndex("planId");
            int callPlanTypeIndex = cursor.getColumnIndex("planType");
            int productIdIndex = cursor.getColumnIndex("productId");
            int planNameIndex = cursor.getColumnIndex("planName");
            int usedMinutesInIndex = cursor.getColumnIndex("usedMinutesIn");
            int usedMinutesOutIndex = cursor.getColumnIndex("usedMinutesOut");
            int maxTotalMinutesIndex = cursor.getColumnIndex("maxTotalMinutes");
            int usedTextsInIndex = cursor.getColumnIndex("usedTextsIn");
            int usedTextsOutIndex = cursor.getColumnIndex("usedTextsOut");
            int maxTotalTextsIndex = cursor.getColumnIndex("maxTotalTexts");
            int expirationIndex = cursor.getColumnIndex("expiration");
            int startTimeIndex = cursor.getColumnIndex("startTime");
            int endTimeIndex = cursor.getColumnIndex("endTime");

            // only the first matching row is read
            if (cursor.moveToNext()) {
                callplan = new Callplan();
                callplan.planId = cursor.getInt(callPlanIdIndex);
                callplan.planType = cursor.getInt(callPlanTypeIndex);
                callplan.productId = cursor.getString(productIdIndex);

                callplan.planName = cursor.getString(planNameIndex);
                callplan.usedMinutesIn = cursor.getInt(usedMinutesInIndex);
                callplan.usedMinutesOut = cursor.getInt(usedMinutesOutIndex);

                callplan.maxTotalMinutes = cursor.getInt(maxTotalMinutesIndex);
                callplan.usedTextsIn = cursor.getInt(usedTextsInIndex);
                callplan.usedTextsOut = cursor.getInt(usedTextsOutIndex);

                callplan.maxTotalTexts = cursor.getInt(maxTotalTextsIndex);
                callplan.expiration = cursor.getInt(expirationIndex);
                callplan.startTime = cursor.getLong(startTimeIndex);
                callplan.endTime = cursor.getLong(endTimeIndex);

                // phoneNum is copied from the argument; the gift and receipt columns are not read
                // by this method.
                callplan.phoneNum = phoneNum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(database, cursor);
        }

        return callplan;

    }

    public static final HashMap<String, String> getCallPlanMap(String userId) {
        Logger.logError("TelviVexTableOperation", "queryCallPlan1, queryCallPlan,userId:"+userId);
        HashMap<String, String> callPlanMap = new HashMap<String, String>();
        SQLiteDatabase database = openDatabase(UserSession.getInstance().getAppContext());

        Cursor cursor = null;

        try {
            // endTime>0 leaves out the rows whose end time is 0 or -0.6. A null userId cannot be
            // bound, so the resulting exception is caught and an empty map is returned.
            String where = "userId=? and endTime>0";
            String[] whereArgs = new String[] {userId};
            cursor = database.query("tb_private_trialcall", null, where, whereArgs, null, null, null);

            if (cursor != null) {
                int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
                int planIdIndex = cursor.getColumnIndex("planId");
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(phoneNumberIndex);
                    String planId = cursor.getString(planIdIndex);
                    // Keys are phone numbers and values the planId as text. When two rows share a
                    // number, the later one replaces the earlier entry; updateAllPhoneStatus uses
                    // this map.
                    callPlanMap.put(phoneNumber, planId);
                    Logger.logInfo("TelviVexTableOperation", "queryCallPlan1= phoneNumber:"+phoneNumber);
                }
            } else {
                Logger.logError("TelviVexTableOperation", "queryCallPlan1, cursor == null" );
                return callPlanMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryCallPlan1, "+e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(database, cursor);
        }
        Logger.logInfo("TelviVexTableOperation", "queryCallPlan1= callPlanMap:"+callPlanMap.size());
        return callPlanMap;
    }

    public static final List<HistoryBean> getContactHistory(String phoneNumber) {
        final List<HistoryBean> contactHistoryList = new ArrayList<HistoryBean>();

        ContentResolver cResolver = UserSession.getInstance().getAppContext().getContentResolver();
        Cursor cursor = null;

        String[] columns = new String[] {BaseColumns._ID};

        try {
            // First asks ContactsContract.PhoneLookup for the contact matching the number,
            // fetching only the _ID column.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            cursor = cResolver.query(uri, columns, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // If the first query throws, the older Contacts.Phones filter URL is tried. If
                // that throws too, cursor becomes null and an empty list is returned.
                Uri uri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phoneNumber));
                cursor = cResolver.query(uri, columns, null, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                cursor = null;
            }
        }

        // do not has the phone
        if (cursor == null)
            return contactHistoryList;

        // With no matching contact, the cursor is closed and the empty list is returned.
        if (cursor.moveToFirst()) {
            try {

                // The contact id from the lookup is used as Contacts.Phones.PERSON_ID to list
                // every number of that contact, ordered by name. The lookup cursor is closed
                // before the variable is reused for the second query.
                final long id = cursor.getLong(0);
                DatabaseHelper.closeCursor(null, cursor);
                cursor = cResolver.query(android.provider.Contacts.Phones.CONTENT_URI,
                        null,
                        android.provider.Contacts.Phones.PERSON_ID + "=?",
                        new String[] {String.valueOf(id)},
                        android.provider.Contacts.Phones.NAME + " ASC");

                if (cursor == null)
                    return contactHistoryList;

                // getColumnIndexOrThrow throws IllegalArgumentException when the provider lacks a
                // column, which the catch below handles by logging and returning what was
                // collected.
                int phoneComlumn = cursor.getColumnIndexOrThrow(android.provider.Contacts.Phones.TYPE);
                int phoneComlumnNumber = cursor.getColumnIndexOrThrow(android.provider.Contacts.Phones.NUMBER);
                int phoneComlumnLabel = cursor.getColumnIndexOrThrow(android.provider.Contacts.Phones.LABEL);

                String[] phoneType = UserSession.getInstance().getAppContext().getResources().getStringArray(R.array.phone_type);

                Set<HistoryBean> set = new HashSet<HistoryBean>();

                while (cursor.moveToNext()) {
                    final HistoryBean historyBean = new HistoryBean();
                    historyBean.historyId = id;
                    // Every entry gets the literal "ME" as rawNumber and the contact id as
                    // historyId.
                    historyBean.rawNumber = "ME";

                    final int type = cursor.getInt(phoneComlumn);

                    // Type 0 shows the custom label. Any other type indexes into
                    // R.array.phone_type, so that array needs an entry at each type value the
                    // provider returns.
                    if (type == 0) {
                        historyBean.displayNumber = cursor.getString(phoneComlumnLabel);
                    } else {
                        historyBean.displayNumber = phoneType[type];
                    }

                    historyBean.normalizedNumber = cursor.getString(phoneComlumnNumber);

                    // Entries whose number equals the searched number go into a set, and after the
                    // loop they are inserted at the head of the list, so the searched number comes
                    // first. HistoryBean's equals and hashCode decide whether such entries
                    // collapse into one.
                    if (historyBean.normalizedNumber.equals(phoneNumber)) {
                        set.add(historyBean);
                    } else {
                        contactHistoryList.add(historyBean);
                    }
                }

                contactHistoryList.addAll(0, set);

                set.clear();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Logger.logError("TelviVexTableOperation", e.getMessage());
            } finally {
                if (cursor != null) {
                    DatabaseHelper.closeCursor(null, cursor);
                }
            }
        } else {
            DatabaseHelper.closeCursor(null, cursor);
        }

        return contactHistoryList;
    }

    public static final PhoneBean getSecondaryNumber(String timestamp) {
        SQLiteDatabase database = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        PhoneBean phone = null;

        // The parameter timestamp is bound as the user id, both in the plan subquery and in the
        // outer filter, and plan rows are joined to number rows by phone number.
        final String sql = "select * from tb_private_number pn LEFT JOIN (select endTime, phoneNumber phoneNum from tb_private_trialcall where userId=?) pt ON pn.phoneNumber=pt.phoneNum where pn.primaryFlag<>1 and userId=? and status=?";

        try {
            // Three arguments fill the three placeholders: the id twice and status 0.
            String[] selectionArgs = new String[] {timestamp, timestamp, String.valueOf(0)};
            cursor = database.rawQuery(sql, selectionArgs);

            if (cursor == null) {
                return null;
            }

            int countryCodeIndex = cursor
                    .getColumnIndex("countryCode");
            int areaCodeIndex = cursor
                    .getColumnIndex("areaCode");
            int phoneNumberIndex = cursor
                    .getColumnIndex("phoneNumber");
            int payTypeIndex = cursor
                    .getColumnIndex("payType");
            int gainTimeIndex = cursor
                    .getColumnIndex("gainTime");
            int payTimeIndex = cursor
                    .getColumnIndex("payTime");
            int expireTimeIndex = cursor
                    .getColumnIndex("expireTime");
            int rewardTimeIndex = cursor
                    .getColumnIndex("rewardTime");
            int displayNameIndex = cursor
                    .getColumnIndex("displayName");
            int primaryFlagIndex = cursor
                    .getColumnIndex("primaryFlag");
            int silentFlagIndex = cursor
                    .getColumnIndex("silentFlag");
            int suspendFlagIndex = cursor
                    .getColumnIndex("suspendFlag");
            int callForwardFlagIndex = cursor
                    .getColumnIndex("callForwardFlag");
            int forwardNumberIndex = cursor
                    .getColumnIndex("forwardNumber");
            int forwardCCindex = cursor
                    .getColumnIndex("forwardCountryCode");
            int forwardDCindex = cursor
                    .getColumnIndex("forwardDestCode");
            int defaultGreetingsIndex = cursor
                    .getColumnIndex("defaultGreetings");
            int voicemailStatusIndex = cursor
                    .getColumnIndex("voicemailStatus");
            int voicemailExpireTimeIndex = cursor
                    .getColumnIndex("voicemailExpireTime");
            int useVoicemailIndex = cursor
                    .getColumnIndex("useVoicemail");
            int voicemailIdIndex = cursor
                    .getColumnIndex("voicemailId");
            int autoReplyIndex = cursor
                    .getColumnIndex("autoSMSReply");
            int smsContentIndex = cursor
                    .getColumnIndex("autoSMSContent");
            int provisionIndex = cursor
                    .getColumnIndex("provision");
            int statusIndex = cursor.getColumnIndex("status");
            int productIdIndex = cursor
                    .getColumnIndex("productId");
            int paymentIdIndex = cursor
                    .getColumnIndex("paymentId");
            int payWayIndex = cursor.getColumnIndex("payWay");
            int getNumberTimeIndex = cursor
                    .getColumnIndex("getNumberTime");
            int endTimeIndex = cursor.getColumnIndex("endTime");
            int planIdIndex = cursor.getColumnIndex("planId");
            int defaultFlagIndex = cursor.getColumnIndex("data1");
            int providerIdIndex = cursor.getColumnIndex("data5");
            int packageServiceIdIndex = cursor.getColumnIndex("data6");

            // Confirm the length of the phoneBean.expireTime
            long currentTimeMillis = System.currentTimeMillis();
            // The current time and its digit count are taken once, before the loop.
            int currentTimeMillisLength = String.valueOf(currentTimeMillis).length();

            while (cursor.moveToNext()) {
                phone = new PhoneBean();

                phone.payType = cursor.getInt(payTypeIndex);

                // scale a shorter end time up to milliseconds before comparing
                long endTime = cursor.getLong(endTimeIndex);
                // A number without a plan row reads its end time as 0. Padding leaves it at 0, so
                // expireTime becomes minus the current time and the row is skipped below.
                int endTimeLength = String.valueOf(endTime).length();
                if (endTimeLength < currentTimeMillisLength) {
                    endTime = (long) (endTime * Math.pow(10, currentTimeMillisLength - endTimeLength));
                }
                // The padded end minus now is the milliseconds left, so a 10-digit end is first
                // multiplied by 1000 against a 13-digit clock.
                phone.expireTime = (double) (endTime - currentTimeMillis);

                // 0:not primary number; 1:primary number
                int flag = cursor.getInt(primaryFlagIndex);
                // 1:the primary number is true.
                phone.primaryFlag = flag == 1;

                phone.sourceType = cursor.getInt(statusIndex);

                // skip primary, expired or non-valid numbers
                if (phone.primaryFlag || (long) phone.expireTime <= 0
                        || phone.sourceType != 0) {
                    // Clearing phone here means that if no later row passes, the method returns
                    // null rather than a half-filled bean.
                    phone = null;
                    continue;
                }

                phone.countryCode = cursor.getInt(countryCodeIndex);
                phone.areaCode = cursor.getInt(areaCodeIndex);
                phone.phoneNumber = cursor.getString(phoneNumberIndex);
                phone.gainTime = cursor.getLong(gainTimeIndex);
                phone.payTime = cursor.getLong(payTimeIndex);

                phone.rewardTime = cursor.getLong(rewardTimeIndex);
                phone.displayName = cursor.getString(displayNameIndex);

                flag = cursor.getInt(silentFlagIndex);
                phone.silentFlag = (flag == 1) ? true : false;
                flag = cursor.getInt(suspendFlagIndex);
                phone.suspendFlag = (flag == 1) ? true : false;
                flag = cursor.getInt(callForwardFlagIndex);
                phone.callForwardFlag = (flag == 1) ? true : false;

                phone.forwardNumber = cursor.getString(forwardNumberIndex);
                phone.forwardCountryCode = cursor.getInt(forwardCCindex);
                phone.forwardDestCode = cursor.getInt(forwardDCindex);
                phone.defaultGreetings = cursor.getInt(defaultGreetingsIndex);
                phone.voicemailStatus = cursor.getInt(voicemailStatusIndex);
                phone.voicemailExpireTime = cursor.getLong(voicemailExpireTimeIndex);
                phone.useVoicemail = cursor.getInt(useVoicemailIndex);
                // Unlike the list readers, which take voicemailId from data4, this method reads it
                // from the voicemailId column.
                phone.voicemailId = cursor.getString(voicemailIdIndex);
                phone.autoSMSReply = cursor.getInt(autoReplyIndex);
                phone.autoSMSContent = cursor.getString(smsContentIndex);
                phone.provision = cursor.getInt(provisionIndex);
                phone.planCode = cursor.getString(productIdIndex);
                phone.planDescription = cursor.getString(paymentIdIndex);

                phone.status = cursor.getInt(payWayIndex);
                phone.lastSyncTime = cursor.getLong(getNumberTimeIndex);
                phone.planType = cursor.getInt(planIdIndex);
                flag = cursor.getInt(defaultFlagIndex);
                // 1:the default number is true.
                phone.defaultFlag = (flag == 1) ? true : false;
                phone.providerId = cursor.getInt(providerIdIndex);
                phone.packageServiceId = cursor.getString(packageServiceIdIndex);

                // The loop stops at the first row that passes. The query has no order by, so which
                // row that is depends on the order SQLite returns.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭数据库
            DatabaseHelper.closeCursor(database, cursor);
        }

        // 返回
        return phone;
    }


    /**
     * 根据userId,giftflag查询出的号码
     */
    public static final List<PhoneBean> queryGiftCallPlanByGiftFlag(String userid, int giftFlag) {
        // The list is empty on a null cursor or on failure, and partly filled if a row throws
        // midway.
        List<PhoneBean> giftPhones = new ArrayList<PhoneBean>();

        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        try {
            String giftFlagColumn = DatabaseHelper.GiftColumns.giftFlag;
            // The gift flag column name comes from DatabaseHelper.GiftColumns, and the flag is
            // bound as text, for example "1".
            String selection1 = "userId = ? and " + giftFlagColumn + " = ? ";
            String[] selectionArgs1 = {userid, giftFlag + ""};
            c = db.query("tb_private_trialcall", null, selection1, selectionArgs1, null, null, null);
            if (c == null) {
                return giftPhones;
            }

            int phoneNumberIndex = c.getColumnIndex("phoneNumber");
            int endTimeIndex = c.getColumnIndex("endTime");
            int usedMinutesIn = c.getColumnIndex("usedMinutesIn");
            int usedMinutesOut = c.getColumnIndex("usedMinutesOut");
            int totalMinutesIndex = c.getColumnIndex("maxTotalMinutes");

            int usedTexts = c.getColumnIndex("usedTextsIn");
            int usedTextsOut = c.getColumnIndex("usedTextsOut");

            int totalTexts = c.getColumnIndex("maxTotalTexts");
            int planTitle = c.getColumnIndex("planName");
            int planIdIndex = c.getColumnIndex("planId");
            int productIdIndex = c.getColumnIndex("productId");

            int isGiftIndex = c.getColumnIndex(giftFlagColumn);

            c.getColumnIndex(DatabaseHelper.GiftColumns.giftOwner);

            long nowTime = System.currentTimeMillis();
            int nowStringLength = String.valueOf(nowTime).length();
            while (c.moveToNext()) {
                PhoneBean phone = new PhoneBean();
                phone.phoneNumber = c.getString(phoneNumberIndex);
                // An empty or null number becomes "", so the bean is still listed.
                if (TextUtil.isEmpty(phone.phoneNumber)) {
                    phone.phoneNumber = "";
                }
                phone.planCode = c.getString(productIdIndex);

                // planType is set only when the planId text is numeric, so other values leave the
                // bean's default.
                String planIdString = c.getString(planIdIndex);
                if (planIdString != null) {
                    if (TelviVexUtil.isNumeric(planIdString)) {
                        phone.planType = Integer.parseInt(planIdString);
                    }
                }


                // seatCount is the minutes left, floored at 0: 100 total with 30 used in and 80
                // used out gives -10, which is stored as 0. maxDevices below does the same with
                // the text columns.
                phone.seatCount = c.getInt(totalMinutesIndex) - c.getInt(usedMinutesIn) - c.getInt(usedMinutesOut);
                if (phone.seatCount < 0) {
                    phone.seatCount = 0;
                }

                phone.maxDevices = c.getInt(totalTexts) - c.getInt(usedTexts) - c.getInt(usedTextsOut);
                if (phone.maxDevices < 0) {
                    phone.maxDevices = 0;
                }

                // The title from PlanMapper for the product id wins, and the stored planName is
                // used when PlanMapper returns none. The title is kept in the bean's ringtone
                // field.
                String tempPlanTitle = new PlanMapper().getPlanTitle(UserSession.getInstance().getAppContext(), phone.planCode);
                // 优先使用本地的数据
                if (TextUtil.isEmpty(tempPlanTitle)) {
                    tempPlanTitle = c.getString(planTitle);
                }
                phone.ringtone = tempPlanTitle;

                int isGift = c.getInt(isGiftIndex);

                // sourceType is 8 for gift flag 1 and 2 otherwise. The -0.6 branch below then
                // overrides it with 4.
                if (isGift != 1) {
                    phone.sourceType = 2;
                } else {
                    phone.sourceType = 8;
                }

                double endTime = c.getDouble(endTimeIndex);
                // sortOrder is 0 only for the -0.6 end time and 1 otherwise. Zero becomes -0.5,
                // and any other end is padded and turned into milliseconds left, as in the other
                // readers.
                if (endTime == -0.6) {
                    phone.expireTime = -0.6;
                    phone.sourceType = 4;
                    phone.sortOrder = 0;
                } else if (endTime == 0) {
                    phone.expireTime = -0.5;
                    phone.sortOrder = 1;
                } else {
                    phone.sortOrder = 1;
                    long longEndTime = (long) endTime;
                    String endTimeString = String.valueOf(longEndTime);
                    int pos = endTimeString.length();
                    // An end time with fewer digits than the current time is scaled up to the same digit count
                    if (pos < nowStringLength) {
                        double pow = Math.pow(10, nowStringLength - pos);
                        longEndTime = (long) (longEndTime * pow);
                    }
                    phone.expireTime = longEndTime - nowTime;
                }
                giftPhones.add(phone);
                Logger.logInfo("TelviVexTableOperation", "query gift : userid:" + userid + ", planid:" + phone.planType +
                        ", productId:" + phone.planCode + ", is gift:" + (isGift == 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryGiftCallPlanByGiftFlag, e.getmessage:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return giftPhones;
    }

    public static final boolean hasTrialCallForUser(String userid) {
        // An empty user id gives false without a query.
        if (TextUtil.isEmpty(userid)) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        boolean isExist = false;
        int number = 0;
        Cursor c = null;
        try {
            String whereClause = "userId=?";
            String[] whereArgs = new String[]{userid};
            c = db.query("tb_private_trialcall", null,
                    whereClause,
                    whereArgs, null, null, null);
            if (null == c) {
                return false;
            }
            // getCount is read only after a successful move, so an empty result leaves number at
            // 0. Any positive count means true.
            if (c.moveToNext()) {
                number = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        if (number > 0) {
            isExist = true;
        }
        return isExist;
    }


    public static final boolean hasTrialCallForPlan(String planid) {
        // The plan id is bound as text and matched across all users; insertCallPlans uses this to
        // decide whether a gift plan row already exists.
        if (TextUtil.isEmpty(planid)) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        boolean isExist = false;
        int number = 0;
        Cursor c = null;
        try {
            String whereClause = "planId = ? ";
            String[] whereArgs = new String[]{planid};
            c = db.query("tb_private_trialcall", null,
                    whereClause,
                    whereArgs, null, null, null);
            if (null == c) {
                return false;
            }
            if (c.moveToNext()) {
                number = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        if (number > 0) {
            isExist = true;
        }
        return isExist;
    }


    public static final boolean hasAnyTrialCall() {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        boolean isExist = false;
        int number = 0;
        Cursor c = null;
        try {
            // Looks at the whole plan table with no filter, so rows of any user count.
            c = db.query("tb_private_trialcall", null, null, null, null, null, null);

            if (null == c) {
                return false;
            }
            if (c.moveToNext()) {
                number = c.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        if (number > 0) {
            isExist = true;
        }
        return isExist;
    }

    public static final boolean hasAnyTelviVex() {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        try {
            // True as soon as the number table has one row of any user.
            c = db.query("tb_private_number", null, null, null, null, null, null);

            if (null == c) {
                return false;
            }
            if (c.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return false;
    }

    /**
     * 判断是否还有可用的号码
     */
    public static final boolean hasActiveTelviVex(String userId) {
        // getPhoneBeans runs the full list query, queryPhoneNumbers in mode 0, so every bucket is
        // walked, including expired and waiting entries.
        List<PhoneBean> tempPhones = TelviVexTableOperation.getPhoneBeans(userId);
        for (PhoneBean tempPhone : tempPhones) {
            // A bean counts when its sourceType is not 3 and its expireTime is positive, so the
            // -0.5 and -0.6 markers never count.
            if (tempPhone.sourceType != 3 && !(tempPhone.expireTime <= 0)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean hasPrimaryNumber() {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        // Uses the session's current user, not a parameter, and any row with primaryFlag 1 counts
        // whatever its status.
        String userid = String.valueOf(UserSession.getInstance().getCurrentUserId());
        String primaryFlag = "1";
        try {
            String whereClause = "userId=? and primaryFlag=?";
            String[] whereArgs = new String[]{userid, primaryFlag};
            c = db.query("tb_private_number", null,
                    whereClause,
                    whereArgs, null, null, null);
            if (c != null) {
                if (c.moveToFirst() == true) {
                    Logger.logInfo("TelviVexTableOperation", "queryHasPrimaryFlag(): true, userid:" + userid);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryHasPrimaryFlag(), e:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        Logger.logInfo("TelviVexTableOperation", "queryHasPrimaryFlag(): false, userid:" + userid);
        return false;
    }

    public static final boolean hasTradeNo(String userId, String phoneNumber) {
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumber)) {
            return false;
        }

        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        try {
            // Rows soft-deleted by markTradeNoDeleted or deleteTradeNoByProductAndPayment
            // (is_delete=1) are ignored here, whereas hasTradeNoForPhone does not filter on
            // is_delete.
            String whereClause = "userId=? and phone_number=? and is_delete=0";
            String[] whereArgs = new String[]{userId, phoneNumber};
            c = db.query("tb_private_tradeno", null, whereClause, whereArgs, null, null, null);

            if (c == null) {
                return false;
            }
            //取出来下一个就表示存在
            if (c.moveToNext() == true) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return false;
    }

    public static final boolean isPrettyNumber(String userId, String phoneNumber) {
        if (TextUtil.isEmpty(userId)) {
            return false;
        }

        boolean isPrettyNumber = false;
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        try {
            String whereClause = "userId=? and phoneNumber=?";
            String[] whereArgs = new String[]{userId, phoneNumber};
            // Only the first plan row for this user and number is checked.
            c = db.query("tb_private_trialcall", null, whereClause, whereArgs, null, null, null);

            if (c != null) {
                int productId = c.getColumnIndex("productId");
                if (c.moveToNext()) {
                    String planCode = c.getString(productId);
                    // A number is treated as pretty only when the plan's product id is one of
                    // these four exact strings; a null product id gives false.
                    if ("CM_AND_IAP_CALLINGPLAN_06".equals(planCode)
                            || "CM_AND_IAP_NEW_CALLINGPLAN_06".equals(planCode)
                            || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(planCode)
                            || "CM_AND_IAP_CALLINGPLAN_11".equals(planCode)) {
                        isPrettyNumber = true;
                    }
                    Logger.logInfo("TelviVexTableOperation", userId + ", queryIsPrettyNumber1 : phone.phoneNumber:" + phoneNumber);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryIsPrettyNumber, e.getmessage:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return isPrettyNumber;
    }

	
	/**
	 * Table names used by queryPhoneNumbers(String, int); the other methods spell the names
	 * inline.
	 */
	private static final String TABLE_NAME = "tb_private_number";
	private static final String TRIAL_CALL_TABLE_NAME = "tb_private_trialcall";

	/**
	 * Queries the private phone numbers of a user, merging trial calling
	 * plans with the numbers stored in the private number table.
	 * 
	 * @param userID the user whose numbers are read
	 * @param type query mode that selects which numbers are returned
	 * @return the numbers, primary number first
	 */
	public static final List<PhoneBean> queryPhoneNumbers(String userID,
			int type) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		// An empty user id returns an empty list before any query.
		if (TextUtil.isEmpty(userID)) {
			return phones;
		}
		// The four buckets are joined in a fixed order at the end: phones, then usingPhones, then
		// freePhones, then trailCallPhones.
		List<PhoneBean> usingPhones = new ArrayList<PhoneBean>();
		List<PhoneBean> freePhones = new ArrayList<PhoneBean>();
		List<PhoneBean> trailCallPhones = new ArrayList<PhoneBean>();
		// Maps each plan's phone number to its bean, so that the number-table pass can find that
		// bean and complete it.
		HashMap<String, PhoneBean> primaryPhones = new HashMap<String, PhoneBean>();
		Cursor cursor = null;
		SQLiteDatabase database = openDatabase(UserSession.getInstance()
				.getAppContext());
		try {
			// Pass one turns the user's plan rows into beans.
			cursor = database.query(TRIAL_CALL_TABLE_NAME, null, "userId=?",
					new String[] { userID }, null, null, null);
			int phonenumberIdx = -1;
			int endTimeIdx = -1;
			int usedMinutesInIdx = -1;
			int usedMinutesOutIdx = -1;
			int maxTotalMinutesIdx = -1;
			int usedTextsInIdx = -1;
			int usedTextsOutIdx = -1;
			int maxTotalTextsIdx = -1;
			int planCodeIdx = -1;
			int planIdIdx = -1;
			int productIdIdx = -1;
			if (cursor != null) {
				phonenumberIdx = cursor.getColumnIndex("phoneNumber");
				endTimeIdx = cursor.getColumnIndex("endTime");
				usedMinutesInIdx = cursor.getColumnIndex("usedMinutesIn");
				usedMinutesOutIdx = cursor.getColumnIndex("usedMinutesOut");
				maxTotalMinutesIdx = cursor.getColumnIndex("maxTotalMinutes");
				usedTextsInIdx = cursor.getColumnIndex("usedTextsIn");
				usedTextsOutIdx = cursor.getColumnIndex("usedTextsOut");
				maxTotalTextsIdx = cursor.getColumnIndex("maxTotalTexts");
				planCodeIdx = cursor.getColumnIndex("planName");
				planIdIdx = cursor.getColumnIndex("planId");
				productIdIdx = cursor.getColumnIndex("productId");
				long currentTimeMillis = System.currentTimeMillis();
				int currentLength = String.valueOf(currentTimeMillis)
						.length();
				while (cursor.moveToNext()) {
					PhoneBean phone = new PhoneBean();
					phone.phoneNumber = cursor.getString(phonenumberIdx);
					// Plan rows without a number are skipped in this method, while
					// queryPhoneNumbers2 keeps them with "".
					if (TextUtil.isEmpty(phone.phoneNumber)) {
						continue;
					}
					String productId = cursor.getString(productIdIdx);
					// A plan without a product id gets the fixed code CM_TRIAL_CALLINGPLAN.
					if (TextUtil.isEmpty(productId)) {
						phone.planCode = "CM_TRIAL_CALLINGPLAN";
					} else {
						phone.planCode = productId;
					}
					String plan_id = cursor.getString(planIdIdx);
					if (plan_id != null) {
						if (TelviVexUtil.isNumeric(plan_id)) {
							phone.planType = Integer.parseInt(plan_id);
						}
					}
					// seatCount is the minutes left (maxTotalMinutes minus both used counts)
					// floored at 0; maxDevices below does the same for texts.
					int usedMins = cursor.getInt(maxTotalMinutesIdx)
							- cursor.getInt(usedMinutesInIdx)
							- cursor.getInt(usedMinutesOutIdx);
					phone.seatCount = usedMins;
					if (phone.seatCount < 0) {
						phone.seatCount = 0;
					}
					int usedSMS = cursor.getInt(maxTotalTextsIdx)
							- cursor.getInt(usedTextsInIdx)
							- cursor.getInt(usedTextsOutIdx);
					phone.maxDevices = usedSMS;
					if (phone.maxDevices < 0) {
						phone.maxDevices = 0;
					}
					phone.ringtone = cursor.getString(planCodeIdx);
					phone.sourceType = 7;
					phone.countryCode = 1;
					// The area code is read from the 2nd to 4th characters of the number, so
					// "15551234567" gives 555. A number shorter than 4 characters throws
					// StringIndexOutOfBoundsException and non-digits throw NumberFormatException;
					// either ends pass one in the catch, keeping the beans already collected.
					phone.areaCode = Integer.parseInt(phone.phoneNumber
							.substring(1, 4));
					double endTime = cursor.getDouble(endTimeIdx);
					// A -0.6 end gives sourceType 4 and sortOrder 0. A positive end is padded and
					// turned into milliseconds left, with sourceType 2. An end of 0 becomes -0.5
					// and keeps sourceType 7.
					if (endTime == -0.6) {
						phone.expireTime = -0.6;
						phone.sourceType = 4;
						phone.sortOrder = 0;
					} else if (endTime != 0){
						long endTimeLong = (long) endTime;
						phone.sortOrder = 1;
						// pad a shorter end time with zeros to the digit count of the current time
						if (String.valueOf(endTimeLong).length() < currentLength) {
							endTimeLong = (long) (endTimeLong * Math.pow(10, currentLength - String.valueOf(endTimeLong).length()));
						}
						phone.expireTime = (endTimeLong - currentTimeMillis);
						phone.sourceType = 2;
					} else {
						phone.expireTime = -0.5;
						phone.sortOrder = 1;
					}
					trailCallPhones.add(phone);
					// If two plan rows share a number, the later one replaces the map entry while
					// both beans stay in trailCallPhones.
					primaryPhones.put(phone.phoneNumber, phone);
					Logger.logInfo(
							TAG,
							userID + ", queryPhoneNumbers1 : phone.phoneNumber:"
									+ phone.phoneNumber);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG,
					"queryPhoneNumbers, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(database, cursor);
		}
		// Pass two reads the user's number rows and merges them with the plan beans from pass one.
		database = openDatabase(UserSession.getInstance().getAppContext());
		try {
			int acountIdx = -1;
			int areadCodeIdx = -1;
			int phonenumberIdx = -1;
			int paytypeIdx = -1;
			int gaintimeIdx = -1;
			int paytimeIdx = -1;
			int rewardtimeIdx = -1;
			int displaynameIdx = -1;
			int primaryflagIdx = -1;
			int silentflagIdx = -1;
			int suspendflagIdx = -1;
			int callForwardFlagIdx = -1;
			int forwardNumberIdx = -1;
			int forwardCountryCodeIdx = -1;
			int forwardDestCodeIdx = -1;
			int defaultGreetingsIdx = -1;
			int voicemailStatusIdx = -1;
			int voicemailExpireTimeIdx = -1;
			int useVoicemailIdx = -1;
			int voicemailIdIdx = -1;
			int autoSMSReplyIdx = -1;
			int autoSMSContentIdx = -1;
			int provisionIdx = -1;
			int sourceTypeIdx = -1;
			int updateTimeIdx = -1;
			int planNameIdx = -1;
			int paymentIdIdx = -1;
			int statusIdx = -1;
			int lastSyncTimeIdx = -1;
			int extraFlagIdx = -1;
			int priorityIdx = -1;
			int retryCountIdx = -1;
			int regionIdx = -1;
			int providerIdIdx = -1;
			int packageServiceIdIdx = -1;
			cursor = database.query(TABLE_NAME, null, "userId=?",
					new String[] { userID }, null, null, null);
			if (cursor != null) {
				acountIdx = cursor.getColumnIndex("countryCode");
				areadCodeIdx = cursor.getColumnIndex("areaCode");
				phonenumberIdx = cursor.getColumnIndex("phoneNumber");
				paytypeIdx = cursor.getColumnIndex("payType");
				gaintimeIdx = cursor.getColumnIndex("gainTime");
				paytimeIdx = cursor.getColumnIndex("payTime");
				cursor.getColumnIndex("expireTime");
				rewardtimeIdx = cursor.getColumnIndex("rewardTime");
				displaynameIdx = cursor.getColumnIndex("displayName");
				primaryflagIdx = cursor.getColumnIndex("primaryFlag");
				silentflagIdx = cursor.getColumnIndex("silentFlag");
				suspendflagIdx = cursor.getColumnIndex("suspendFlag");
				callForwardFlagIdx = cursor.getColumnIndex("callForwardFlag");
				forwardNumberIdx = cursor.getColumnIndex("forwardNumber");
				forwardCountryCodeIdx = cursor
						.getColumnIndex("forwardCountryCode");
				forwardDestCodeIdx = cursor.getColumnIndex("forwardDestCode");
				defaultGreetingsIdx = cursor.getColumnIndex("defaultGreetings");
				voicemailStatusIdx = cursor.getColumnIndex("voicemailStatus");
				voicemailExpireTimeIdx = cursor
						.getColumnIndex("voicemailExpireTime");
				useVoicemailIdx = cursor.getColumnIndex("useVoicemail");
				cursor.getColumnIndex("voicemailId");
				autoSMSReplyIdx = cursor.getColumnIndex("autoSMSReply");
				autoSMSContentIdx = cursor.getColumnIndex("autoSMSContent");
				provisionIdx = cursor.getColumnIndex("provision");
				sourceTypeIdx = cursor.getColumnIndex("status");
				updateTimeIdx = cursor.getColumnIndex("tradeNo");
				planNameIdx = cursor.getColumnIndex("couponId");
				paymentIdIdx = cursor.getColumnIndex("paymentId");
				statusIdx = cursor.getColumnIndex("payWay");
				lastSyncTimeIdx = cursor.getColumnIndex("getNumberTime");
				retryCountIdx = cursor.getColumnIndex("readFlag");
				extraFlagIdx = cursor.getColumnIndex("data1");
				priorityIdx = cursor.getColumnIndex("data2");
				regionIdx = cursor.getColumnIndex("data3");
				voicemailIdIdx = cursor.getColumnIndex("data4");
				providerIdIdx = cursor.getColumnIndex("data5");
				packageServiceIdIdx = cursor.getColumnIndex("data6");
				
				while (cursor.moveToNext()) {
					String tmpPhoneNumber = cursor.getString(phonenumberIdx);
					PhoneBean phone = null;
					// A stored number without a plan gets a fresh bean with expireTime -0.6. A
					// number with a plan reuses that bean and removes it from trailCallPhones, so
					// it is not listed twice.
					if (!primaryPhones.containsKey(tmpPhoneNumber)) {
						phone = new PhoneBean();
						phone.expireTime = -0.6;
						Logger.logInfo(TAG, userID+ ", queryPhoneNumbers2, phonenumber:"+ tmpPhoneNumber);
					} else {
						phone = primaryPhones.get(tmpPhoneNumber);
						trailCallPhones.remove(phone);
					}
					
					phone.countryCode = cursor.getInt(acountIdx);
					phone.areaCode = cursor.getInt(areadCodeIdx);
					phone.phoneNumber = tmpPhoneNumber;
					phone.payType = cursor.getInt(paytypeIdx);
					phone.gainTime = cursor.getLong(gaintimeIdx);
					phone.payTime = cursor.getLong(paytimeIdx);
					phone.rewardTime = cursor.getLong(rewardtimeIdx);
					phone.displayName = cursor.getString(displaynameIdx);
					phone.primaryFlag = cursor.getInt(primaryflagIdx) == 1;
					phone.silentFlag = cursor.getInt(silentflagIdx) == 1;
					phone.suspendFlag = cursor.getInt(suspendflagIdx) == 1;
					phone.callForwardFlag = cursor.getInt(callForwardFlagIdx) == 1;
					phone.forwardNumber = cursor.getString(forwardNumberIdx);
					phone.forwardCountryCode = cursor
							.getInt(forwardCountryCodeIdx);
					phone.forwardDestCode = cursor.getInt(forwardDestCodeIdx);
					phone.defaultGreetings = cursor.getInt(defaultGreetingsIdx);
					phone.voicemailStatus = cursor.getInt(voicemailStatusIdx);
					phone.voicemailExpireTime = cursor
							.getLong(voicemailExpireTimeIdx);
					phone.useVoicemail = cursor.getInt(useVoicemailIdx);
					phone.voicemailId = cursor.getString(voicemailIdIdx);
					phone.autoSMSReply = cursor.getInt(autoSMSReplyIdx);
					phone.autoSMSContent = cursor.getString(autoSMSContentIdx);
					phone.provision = cursor.getInt(provisionIdx);
					// sourceType is overwritten with the number row's status, replacing the value
					// pass one derived from the plan.
					phone.sourceType = cursor.getInt(sourceTypeIdx);
					phone.extraFlag = cursor.getInt(extraFlagIdx) == 1;
					phone.providerId = cursor.getInt(providerIdIdx);
					phone.packageServiceId = cursor.getString(packageServiceIdIdx);
					// a trial number that still has an end time is handled like a running one
					if (phone.sourceType == 4) {
						// sortOrder is 1 only when pass one saw an end time other than -0.6.
						// Numbers without a plan never had it set here.
						if (phone.sortOrder == 1) {
							phone.sourceType = 2;
						}
					}
					phone.updateTime = cursor.getInt(updateTimeIdx);
					phone.planName = cursor.getString(planNameIdx);
					phone.planDescription = cursor.getString(paymentIdIdx);
					phone.status = cursor.getInt(statusIdx);
					phone.lastSyncTime = cursor.getLong(lastSyncTimeIdx);
					phone.retryCount = cursor.getInt(retryCountIdx);
					// An empty priority means 1; non-numeric text throws, and the catch then ends
					// pass two.
					String countStr = cursor.getString(priorityIdx);
					if (TextUtil.isEmpty(countStr)) {
						phone.priority = 1;
					} else {
						phone.priority = Integer.parseInt(countStr);
					}
					phone.region = cursor.getString(regionIdx);
					// In types 0 and 2 a primary number skips the grouping and goes straight into
					// phones. In type 1 it goes through the status checks below.
					if (phone.primaryFlag
							&& (type == 2 || type == 0)) {
						phones.add(phone);
						continue;
					}
					Logger.logInfo(TAG, userID + ", phonenumber3==: " + phone.phoneNumber);
					// Status 0: an expired non-primary number goes to usingPhones in types 0 and 2
					// and is left out in type 1. Others are added to phones, except that type 1
					// leaves out expired ones.
					if (phone.sourceType == 0) {
						if (!phone.primaryFlag && phone.isExpired()) {
							if (type == 0 || type == 2) {
								usingPhones.add(phone);
							}
							continue;
						}
						if (type == 1) {
							if (!phone.isExpired()) {
								phones.add(phone);
							}
						} else {
							phones.add(phone);
						}
					} else if (phone.sourceType == 4 && type == 2) {
						trailCallPhones.add(phone);
					} else if (type == 0) {
						if (phone.sourceType != 4 && phone.sourceType != 7) {
							freePhones.add(phone);
						} else {
							trailCallPhones.add(phone);
						}
					}
				}
			} else {
				Logger.logInfo(TAG, "cursor == null : true");
				// phones is still empty at this point; the finally block still hands the cursor to
				// closeCursor.
				return phones;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError(TAG,
					"queryPhoneNumbers4, e.getmessage:" + e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(database, cursor);
		}
		// In type 0, plan beans that no number row claimed still have sourceType 7 and are moved
		// into phones. Iterating from the end lets remove(i) run without skipping an element.
		if (type == 0) {
			for (int i = trailCallPhones.size() - 1; i >= 0; i--) {
				PhoneBean phone = trailCallPhones.get(i);
				if (phone.sourceType == 7) {
					trailCallPhones.remove(i);
					if (!phones.contains(phone)) {
						phones.add(phone);
					}
				}
			}
		}
		// After sortByPrimaryFlag, the bean at index 0 is held aside when it is primary. The rest
		// get a pinyin alias of displayName and are sorted by sortByPhoneNumber, and the primary
		// is then put back in front.
		TelviVexUtil.sortByPrimaryFlag(phones);
		if (!phones.isEmpty()) {
			PhoneBean primaryPhone = phones.get(0);
			if (primaryPhone.primaryFlag) {
				phones.remove(0);
			}
			for (PhoneBean phone : phones) {
				String pinyinStr;
				try {
					// A failed conversion gives an empty alias instead of ending the method.
					pinyinStr = TelviVexUtil.toPinyin(phone.displayName);
				} catch (Exception e) {
					Logger.logError(TAG,"getPinYin exception:" + e.toString());
					pinyinStr = "";
				}
				phone.setAlias(pinyinStr);
			}
			TelviVexUtil.sortByPhoneNumber(phones);
			if (primaryPhone.primaryFlag) {
				phones.add(0, primaryPhone);
			}
		}
		// Type 1 lists no plan-only entries.
		if(type == 1){
			trailCallPhones.clear();
		}
		// freePhones is sorted by sortByType before it is appended.
		phones.addAll(usingPhones);
		TelviVexUtil.sortByType(freePhones);
		phones.addAll(freePhones);
		phones.addAll(trailCallPhones);
		freePhones.clear();
		usingPhones.clear();
		trailCallPhones.clear();
		Logger.logInfo(TAG, "==phones.size:" + phones.size());
		return phones;
	}


	public static final List<Long> queryNotValidTradeNos(String userId) {
		// An empty user id returns an empty list.
		List<Long> tradeNos = new ArrayList<Long>();

		Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers0, userId:" + userId);

		if (TextUtil.isEmpty(userId)) {
			return tradeNos;
		}

		Set<Long> tradeNosSet = new HashSet<Long>();

		Cursor cursor = null;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			// The first source is the user's number rows with status 1 and payWay 1, fetching only
			// the tradeNo column.
			cursor = db.query("tb_private_number",
			    new String[] {"tradeNo" },
			    "userId=? and status=? and payWay=?",
			    new String[] { userId, String.valueOf(1), String.valueOf(1) },
			    null, null, null);
			if (cursor != null) {
				int tradeNoIndex = cursor.getColumnIndex("tradeNo");
				while (cursor.moveToNext()) {
					long tradeNo = cursor.getLong(tradeNoIndex);

					Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers1, tradeNo:" + tradeNos.size());

					// Only positive trade numbers are kept, and the set drops duplicates across
					// both sources.
					if (tradeNo > 0L)
						tradeNosSet.add(Long.valueOf(tradeNo));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers1, Exception:" + e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}
		db =
		    openDatabase(UserSession.getInstance().getAppContext());
		try {
			// The second source is the user's trade rows that are not soft-deleted. That table
			// names the column tradeno.
			cursor = db.rawQuery("select * from tb_private_tradeno where userId=? and is_delete = 0 ",
			    new String[] { userId });
			if (cursor != null) {
				int tradeNoIndex = cursor.getColumnIndex("tradeno");
				while (cursor.moveToNext()) {
					long tradeNo = cursor.getLong(tradeNoIndex);

					Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers2, tradeNo:" + tradeNos.size());

					if (tradeNo > 0L)
						tradeNosSet.add(Long.valueOf(tradeNo));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers2, Exception:" + e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}

		// The set order carries over, so the returned list has no defined order.
		tradeNos.addAll(tradeNosSet);

		Logger.logInfo("TelviVexTableOperation", "queryNotValidPhoneNumbers, userId:" + userId + ", tradeNos:" + tradeNos.size());

		return tradeNos;
	}

	public static final ArrayList<TextHolder> queryNotificationSettings(String phoneNumber) {
		ArrayList<TextHolder> notifications = new ArrayList<TextHolder>();

		// An empty number returns an empty list without a query.
		if (TextUtil.isEmpty(phoneNumber)) {
			return notifications;
		}

		Cursor cursor = null;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor = db.query("tb_private_infonotification", null,
			    "phoneNumber=?",
			    new String[] { phoneNumber },
			    null, null, null);
			if (cursor != null) {
				int typeIndex = cursor.getColumnIndex("notification_type");
				int resultIndex = cursor.getColumnIndex("result");
				// Each stored row becomes one holder, with the type as key and result as value.
				while (cursor.moveToNext()) {
					TextHolder notification = new TextHolder();
					notification.key = cursor.getString(typeIndex);
					notification.value = cursor.getString(resultIndex);
					notifications.add(notification);
				}

				// Exactly 7 rows is handled by the upgrade branch below; more than 7 rows are
				// returned as stored.
				if (notifications.size() < 7) {
					// Incomplete settings: replace them with the defaults
					notifications.clear();

					TextHolder notification = new TextHolder();
					notification.key = "cm:private_sms";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_sms_content";
					notification.value = null;
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_sms_choice";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_sms_voice";
					notification.value = "1";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_call";
					notification.value = null;
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_call_choice";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					// This key has no "cm:" prefix, and queryNotificationSettings and
					// queryNotificationSetting both use exactly this spelling.
					notification.key = "private_phone_missed_call";
					notification.value = null;
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_missed_call_choice";
					notification.value = "0";
					notifications.add(notification);

					notification = new TextHolder();
					notification.key = "cm:private_phone_ring";
					notification.value = "default";
					notifications.add(notification);

					// The ten defaults are written back through saveNotifications, which deletes
					// and reinserts each type, so the next call finds ten rows and takes neither
					// branch.
					saveNotifications(phoneNumber, notifications);
				} else if (notifications.size() == 7) {
					// Older settings: add the matching choice entries
					ArrayList<TextHolder> notificationsClone = (ArrayList<TextHolder>) notifications.clone();

					// Iterating over a shallow clone lets the loop append to notifications without
					// a ConcurrentModificationException. Because the clone shares the TextHolder
					// objects, setting notification.value to null also changes the entry that is
					// returned.
					for (TextHolder notification : notificationsClone) {
						if (notification.key.equals("private_phone_missed_call")) {
							TextHolder missedCallNum = new TextHolder();
							missedCallNum.key = "cm:private_phone_missed_call_choice";
							// "default" becomes choice "0" and clears the content. Any other value
							// gives choice "1" and keeps it. A null value throws here, the catch
							// ends the upgrade, and nothing is saved.
							if (notification.value.equals("default")) {
								missedCallNum.value = "0";
								notification.value = null;
							} else {
								missedCallNum.value = "1";
							}
							notifications.add(missedCallNum);
						} else if (notification.key.equals("cm:private_phone_call")) {
							TextHolder callNum = new TextHolder();
							callNum.key = "cm:private_phone_call_choice";
							if (notification.value.equals("default")) {
								callNum.value = "0";
								notification.value = null;
							} else {
								callNum.value = "1";
							}
							notifications.add(callNum);
						} else if (notification.key.equals("cm:private_sms_content")) {
							TextHolder smsNum = new TextHolder();
							smsNum.key = "cm:private_phone_sms_choice";
							if (notification.value.equals("default")) {
								smsNum.value = "0";
								notification.value = null;
							} else {
								smsNum.value = "1";
							}
							notifications.add(smsNum);
						}
					}

					// Seven rows plus the three choice entries are saved, giving ten rows.
					saveNotifications(phoneNumber, notifications);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}

		return notifications;
	}

	public static final TextHolder queryNotificationSetting(String phoneNumber, String notificationType) {
		TextHolder notification = new TextHolder();

		// Returns null only for an empty number. Otherwise a holder is returned, and it stays as
		// constructed if the query throws.
		if (TextUtil.isEmpty(phoneNumber)) {
			return null;
		}

		Cursor cursor = null;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			cursor = db.query("tb_private_infonotification", null,
			    "phoneNumber=? and notification_type=?",
			    new String[] { phoneNumber, notificationType },
			    null, null, null);
			if (cursor != null) {
				int typeIndex = cursor.getColumnIndex("notification_type");
				int resultIndex = cursor.getColumnIndex("result");
				// If several rows match, the last one read wins.
				while (cursor.moveToNext()) {
					notification.key = cursor.getString(typeIndex);
					notification.value = cursor.getString(resultIndex);
				}

				if (cursor.getCount() == 0) {
					// No stored row: fall back to the default value for this type
					notification.key = notificationType;
					// These defaults mirror the ones written by queryNotificationSettings. A type
					// not listed, such as cm:private_sms_voice, gets "1", the same as its default
					// there.
					if ((notificationType.equals("cm:private_sms")) ||
					    (notificationType.equals("cm:private_phone"))) {
						notification.value = "0";
					} else if (notificationType.equals("cm:private_phone_ring")) {
						notification.value = "default";
					} else if ((notificationType.equals("cm:private_sms_content")) ||
					    (notificationType.equals("cm:private_phone_call")) ||
					    (notificationType.equals("private_phone_missed_call"))) {
						notification.value = null;
					} else if ((notificationType.equals("cm:private_phone_call_choice")) ||
					    (notificationType.equals("cm:private_phone_missed_call_choice")) ||
					    (notificationType.equals("cm:private_phone_sms_choice"))) {
						notification.value = "0";
					} else {
						notification.value = "1";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}

		return notification;
	}

	public static final String queryPhoneNumberByTradeNo(String userId, long tradeNo, String productId,
	                                                        String paymentId, int payWay) {

		Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo===, tradeNo:" + tradeNo + ", productId:" + productId +
		           ", paymentId:" + paymentId + ", payWay:" + payWay);

		// userId is not used by either lookup; they match purchases across all users.
		String phoneNumber = null;

		// payWay 1 looks up the trade number, first in the number table (column tradeNo) and then
		// in the trade table (column tradeno).
		if (payWay == 1) {
			SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
			Cursor cursor = null;
			try {
				cursor = db.query("tb_private_number", null,
				    "tradeNo=?",
				    new String[] { String.valueOf(tradeNo) },
				    null, null, null);
				if ((cursor != null) && (cursor.moveToFirst())) {
					phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));

					Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, phoneNumber:" + phoneNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();

				Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, e:" + e.getMessage());
			} finally {
				DatabaseHelper.closeCursor(db, cursor);
			}
			// The trade table is tried only when the number table gave no number.
			if (TextUtil.isEmpty(phoneNumber)) {
				db = openDatabase(UserSession.getInstance().getAppContext());
				try {
					cursor = db.query("tb_private_tradeno", null,
					    "tradeno=?",
					    new String[] { String.valueOf(tradeNo) },
					    null, null, null);
					if ((cursor != null) && (cursor.moveToFirst())) {
						phoneNumber = cursor.getString(cursor
						    .getColumnIndex("phone_number"));

						Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, phoneNumber:" + phoneNumber);
					}
				} catch (Exception e) {
					e.printStackTrace();

					Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo23, e:" + e.getMessage());
				} finally {
					DatabaseHelper.closeCursor(db, cursor);
				}
			}
		} else if ((payWay == 2) || (payWay == 5)) {
			SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
			Cursor cursor = null;
			try {
				cursor = db.query("tb_private_number", null,
				    "productId=? and paymentId=?",
				    new String[] { productId,
				        paymentId },
				    null, null, null);
				if ((cursor != null) && (cursor.moveToFirst())) {
					phoneNumber = cursor.getString(cursor.getColumnIndex("phoneNumber"));

					Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo21, phoneNumber:" + phoneNumber);
				}
			} catch (Exception e) {
				e.printStackTrace();

				Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo21, e:" + e.getMessage());
			} finally {
				DatabaseHelper.closeCursor(db, cursor);
			}

			if (TextUtil.isEmpty(phoneNumber)) {
				db = openDatabase(UserSession.getInstance().getAppContext());
				try {
                    cursor = db.query("tb_private_tradeno", null,
                            "productId=? and paymentId=?",
                            new String[] { productId,
                                    paymentId },
                            null, null, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        phoneNumber = cursor.getString(cursor
                                .getColumnIndex("phone_number"));

                        Logger.logInfo("TelviVexTableOperation", "queryPhoneNumberByTradeNo22, phoneNumber:" + phoneNumber);
                    }
				} catch (Exception e) {
					e.printStackTrace();

					Logger.logError("TelviVexTableOperation", "queryPhoneNumberByTradeNo22, e:" + e.getMessage());
				} finally {
					DatabaseHelper.closeCursor(db, cursor);
				}
			}
		}

		return phoneNumber;
	}

	public static final boolean isPhoneBeanUsable(String userId, PhoneBean phoneBean) {
		// A null bean, or a non-primary bean whose expireTime is 0 or below (including the -0.5
		// and -0.6 markers), is not usable.
		if ((phoneBean == null) ||
		    (((!phoneBean.primaryFlag) && (phoneBean.expireTime <= 0L)))) {
			return false;
		}
		// The user also needs at least one number row with status 0, 1 or 2.
		if (countPrivateNumbers(userId) <= 0) {
			return false;
		}

		// A primary number is usable only while getSecondaryNumber finds another non-primary,
		// status 0 number with time left.
		if ((phoneBean.primaryFlag) && (getSecondaryNumber(userId) == null)) {
			return false;
		}

		return true;
	}


	public static final PhoneBean queryFirstPhoneBean(String userId, String uuid) {
		// uuid is used as the phone number. An empty one sends queryPhones to
		// queryPhoneNumbers2(userId, 0), so the result is the first entry of the whole sorted
		// list.
		List<PhoneBean> phones = queryPhones(userId, uuid, 0);
		if (phones.isEmpty()) {
			return null;
		}

		return phones.isEmpty() ? null : phones.get(0);
	}

	public static final PhoneBean queryActivePhoneBean(String userId, String uuid) {
		// An empty uuid sends queryPhoneNumbers to queryPhoneNumbers(userId, 0), so the result is
		// the first entry of that list.
		List<PhoneBean> phones = queryPhoneNumbers(userId, uuid, 0);
		if (phones.isEmpty()) {
			return null;
		}

		return phones.isEmpty() ? null : phones.get(0);
	}

	public static final int countPrivateNumbers(String userId) {
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		Cursor cursor = null;
		try {
			// Counts the user's rows in status 0, 1 or 2. A null cursor or an exception gives 0.
			cursor = db.query("tb_private_number", null, "userId=? and status in (?, ?, ?)",
            new String[] { userId, String.valueOf(0), String.valueOf(1), String.valueOf(2) }, null, null, null);

			if (cursor != null) {
				int numRows = 0;
				if (cursor.moveToNext()) {
					numRows = cursor.getCount();
				}
				return numRows;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}

		return 0;
	}

	public static final boolean deleteAllTrialCalls()
	{
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		int numRows = 0;
		try {
			// Deletes plan rows of every user, outside a transaction. The result is true when any
			// row went.
			numRows += db.delete("tb_private_trialcall", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}

		return numRows > 0;
	}

	public static final void deleteTrialCallByPlan(String userId, long planId)
	{
		// An empty user id returns without opening the database.
		if (TextUtil.isEmpty(userId)) {
			return;
		}

		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		db.beginTransaction();
		try {
			Logger.logInfo("TelviVexTableOperation", userId + ", delete plan id,: " + planId);
			// The plan id is bound as text, e.g. 42 becomes "42".
			db.delete("tb_private_trialcall", "userId = ? and planId=?", new String[] { userId, "" + planId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();

			Logger.logError("TelviVexTableOperation", userId + ", delete plan id, e:" + e.getMessage());
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
	}


    /**
     * Deletes the given phone number of the user from the private number and trial call tables.
     *
     * @return true, if any row was deleted
     */
    public static final boolean deletePhoneNumber(String userId,
                                                  String phoneNumbers) {
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumbers)) {
            return false;
        }
        int result = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        db.beginTransaction();
        try {
            // Both deletes run in one transaction. On an exception result is reset to 0 and
            // endTransaction rolls both back.
            result += db.delete("tb_private_number", "userId=? and phoneNumber=?", new String[]{
                    userId, phoneNumbers});
            result += db.delete("tb_private_trialcall", "userId=? and phoneNumber=?", new String[]{
                    userId, phoneNumbers});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
            Logger.logError(TAG, userId + ", deletePhoneNumber, e:" + e.getMessage());
        } finally {
            db.endTransaction();
            DatabaseHelper.closeCursor(db, null);
        }
        Logger.logInfo(TAG, userId + ", deletePhoneNumber: " + phoneNumbers + ", count:" + result);
        return (result > 0);
    }

    public static final boolean deleteAllPhoneNumbers() {
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            int result = 0;
            // Deletes number rows of every user. Returning from inside try still runs the finally
            // block.
            result += db.delete("tb_private_number", null, null);
            return (result > 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return false;
    }

    public static final List<PhoneBean> getPhoneBeans(String userId) {
        // The null number makes queryPhoneNumbers(String, String, int) hand the call to
        // queryPhoneNumbers(userId, 0).
        return queryPhoneNumbers(userId, null, 0);
    }

    /**
     * Collects the distinct phone numbers of the private number table and of the trial call table.
     */
    public static final List<String> getAllPhoneNumbers() {
        Set<String> phoneNumberSet = new HashSet<>();
        List<String> phoneNumberList = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            // The first query collects every user's stored numbers.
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
            DatabaseHelper.closeCursor(db, c);
        }

        SQLiteDatabase db2 = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            // The second query adds plan numbers that have no number row.
            String sql2 = "select DISTINCT phoneNumber from tb_private_trialcall where phoneNumber not in (select phoneNumber from tb_private_number)";
            c = db2.rawQuery(sql2, null);
            // A null cursor here returns the list before the set is copied into it, so the list is
            // still empty.
            if (c == null) {
                return phoneNumberList;
            }
            int phoneNumberIndex = c.getColumnIndex("phoneNumber");
            while (c.moveToNext()) {
                phoneNumberSet.add(c.getString(phoneNumberIndex));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryPhoneNumberList2, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db2, c);
        }
        // The result merges both sources without duplicates, in HashSet order.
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
            // Reads every row of the user, whatever its status.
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
                // sourceType holds the status column and retryCount the readFlag column, the same
                // pairing as the list readers.
                phoneBean.sourceType = c.getInt(statusIndex);
                phoneBean.retryCount = c.getInt(readFlagIndex);
                phoneBean.displayName = c.getString(displayNameIndex);
                if (c.getInt(primaryFlag) == 1) {
                    phoneBean.primaryFlag = true;
                } else {
                    phoneBean.primaryFlag = false;
                }
                // If two rows share a number, the later one replaces the earlier; insertCallPlans
                // and insertPhones use this map's keys as the user's own numbers.
                phoneNumberMap.put(phoneBean.phoneNumber, phoneBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryPhoneNumberMap, " + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, c);
        }
        return phoneNumberMap;
    }

    /**
     * Returns the trial call phone numbers of all users other than the given one.
     */
    public static final Set<String> queryTrialCallPhoneNumbers(String userId) {
        Set<String> phoneNumberList = new HashSet<String>();
        Cursor c = null;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            String[] selectionArgs = new String[]{userId};
            // The filter userId<>? returns the plan numbers of every other user; insertCallPlans
            // uses them to skip numbers already owned elsewhere.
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
            DatabaseHelper.closeCursor(db, c);
        }
        return phoneNumberList;
    }

    public static final boolean deleteHistory(String userId) {
        Logger.logInfo(TAG, "deleteHistory22, userId:" + userId);
        // An empty user id gives false without opening the database.
        if (TextUtil.isEmpty(userId)) {
            return false;
        }
        int result = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            // Deletes the user's rows in tb_private_history, outside a transaction.
            result += db.delete("tb_private_history", "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "deleteHistory22, e:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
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
            // Deletes every plan row of the user, outside a transaction.
            result += db.delete("tb_private_trialcall",
                    "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return (result > 0);
    }


	/**
	 * @param userId user ID
	 * @return all available phoneNumbers. those in trial/temp period are sorted in the end.
	 */
	public final static List<PhoneBean> queryPhoneNumbers2(String userId, int filterType) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		
		// An empty user id returns an empty list before any query.
		if (TextUtil.isEmpty(userId)) {
			return phones;
		}
		
		// The final order is phones, then phonesOthers, then phonesOnlyPaid sorted by type, then
		// phonesTemp.
		List<PhoneBean> phonesOnlyPaid = new ArrayList<PhoneBean>();
		List<PhoneBean> phonesOthers = new ArrayList<PhoneBean>();
		List<PhoneBean> phonesTemp = new ArrayList<PhoneBean>();
		//trial numbers by plan id
		HashMap<Integer, PhoneBean> phonesOfPaid = new HashMap<Integer, PhoneBean>();
		
		//quary trial number first
		Cursor cursor1 = null;
		SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
		try {
			// Pass one turns the user's plan rows into beans.
			cursor1 = db.query("tb_private_trialcall", null,
					"userId=?",
					new String[] { userId }, null, null, null);
			if (cursor1 != null) {
				int phoneNumberIndex = cursor1.getColumnIndex("phoneNumber");
				int endTimeIndex = cursor1.getColumnIndex("endTime");
                int usedMinutesInIndex = cursor1.getColumnIndex("usedMinutesIn");
                int usedMinutesOutIndex = cursor1.getColumnIndex("usedMinutesOut");
                int maxTotalMinutesIndex = cursor1.getColumnIndex("maxTotalMinutes");
                int usedTextsInIndex = cursor1.getColumnIndex("usedTextsIn");
                int usedTextsOutIndex = cursor1.getColumnIndex("usedTextsOut");
                int maxTotalTestsIndex = cursor1.getColumnIndex("maxTotalTexts");
                int productIdIndex = cursor1.getColumnIndex("productId");
				int planNameIndex = cursor1.getColumnIndex("planName");
				//plan type
				int planIdIndex = cursor1.getColumnIndex("planId");
				int expirationIndex = cursor1.getColumnIndex("expiration");

				long now = System.currentTimeMillis();
				long endTime = 0;

				int current = String.valueOf(now).length();

				while (cursor1.moveToNext()) {
					PhoneBean phone = new PhoneBean();
					phone.phoneNumber = cursor1.getString(phoneNumberIndex);
					// A plan without a number is kept with "" as its number, unlike in
					// queryPhoneNumbers(String, int).
					if (TextUtil.isEmpty(phone.phoneNumber)) {
						phone.phoneNumber = "";
					}
					
					// planType is set only from numeric planId text, and it is the key used to
					// match number rows below.
					String tmpPlanId = cursor1.getString(planIdIndex);
					if (tmpPlanId != null) {
						if (TelviVexUtil.isNumeric(tmpPlanId)) {
							phone.planType = Integer.parseInt(tmpPlanId);
						}
					}
					
					// seatCount is the minutes left (total minus used in and out) floored at 0,
					// and maxDevices is the same for texts.
					phone.seatCount = cursor1.getInt(maxTotalMinutesIndex) - cursor1.getInt(usedMinutesInIndex) - cursor1.getInt(usedMinutesOutIndex);
					if (phone.seatCount < 0) {
						phone.seatCount = 0;
					}
					phone.maxDevices = cursor1.getInt(maxTotalTestsIndex) - cursor1.getInt(usedTextsInIndex) - cursor1.getInt(usedTextsOutIndex);
					if (phone.maxDevices < 0) {
						phone.maxDevices = 0;
					}
					phone.planCode = cursor1.getString(productIdIndex);
					phone.planName = cursor1.getString(planNameIndex);
					phone.sourceType = 7;
					
					phone.countryCode = 1;
					// The area code is taken from the 2nd to 4th characters only when there is a
					// number, e.g. "15551234567" gives 555.
					if (!TextUtil.isEmpty(phone.phoneNumber)) {
						String number = phone.phoneNumber;
						phone.areaCode = Integer.parseInt(number.substring(1, 4));
					}
					// messageQuota keeps the raw maxTotalTexts, and remainingMinutes takes the
					// expiration column.
					phone.messageQuota = cursor1.getInt(maxTotalTestsIndex);
					phone.remainingMinutes = cursor1.getInt(expirationIndex);

					double endTimeValue = cursor1.getDouble(endTimeIndex);
					// A -0.6 end gives sourceType 4 and trialActive 0. An end of 0 gives -0.5 and
					// trialActive 1, keeping sourceType 7. A positive end is padded to the clock's
					// digit count and becomes milliseconds left, with sourceType 2.
					if (endTimeValue == -0.6) {
						phone.expireTime = -0.6;
						phone.sourceType = 4;
						phone.trialActive = 0;
					} else if (endTimeValue == 0) {
						phone.expireTime = -0.5;
						phone.trialActive = 1;
					} else {
						phone.trialActive = 1;
						endTime = (long) endTimeValue;
						int endtime = String.valueOf(endTime).length();

						// scale the stored end time up to millisecond precision
						if (endtime < current) {
							endTime = (long) (endTime * Math.pow(10,(current - endtime)));
						}

						phone.expireTime = endTime - now;
						phone.sourceType = 2;
					}

					phonesTemp.add(phone);
					// Beans are keyed by plan id, so two plans with the same id leave only the
					// later one in the map, while both stay in phonesTemp.
					phonesOfPaid.put(phone.planType, phone);
					Logger.logInfo("TelviVexTableOperation", userId + ", queryPhoneNumbers1 pn:"+phone.phoneNumber+"eT: " + endTime +" t:"+ now+" exT:" + phone.expireTime + " s:"+phone.sourceType);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("TelviVexTableOperation", "queryPhoneNumbers, e.getmessage:"+ e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor1);
		}

		Cursor cursor = null;
		db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
		try {
			// Pass two reads the user's number rows and merges them with the plan beans by plan
			// id.
			cursor = db.query("tb_private_number", null, "userId=?",new String[] { userId }, null, null, null);
			// phones is still empty here; the finally block still closes the cursor.
			if (cursor == null) {
				Logger.logInfo("TelviVexTableOperation", "cursor == null : true");
				return phones;
			}

			int countryCodeIndex = cursor.getColumnIndex("countryCode");
			int areaCodeIndex = cursor.getColumnIndex("areaCode");
			int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
            int payTypeIndex = cursor.getColumnIndex("payType");
			int gainTimeIndex = cursor.getColumnIndex("gainTime");
			int payTimeIndex = cursor.getColumnIndex("payTime");
			int expireTimeIndex = cursor.getColumnIndex("expireTime");
			int rewardTimeIndex = cursor.getColumnIndex("rewardTime");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int primaryFlagIndex = cursor.getColumnIndex("primaryFlag");
            int silentFlagIndex = cursor.getColumnIndex("silentFlag");
            int suspendFlagIndex = cursor.getColumnIndex("suspendFlag");
            int callForwardFlagIndex = cursor.getColumnIndex("callForwardFlag");
            int forwardNumberIndex = cursor.getColumnIndex("forwardNumber");
            int forwardCountryCodeIndex = cursor.getColumnIndex("forwardCountryCode");
            int forwardDestCodeIndex = cursor.getColumnIndex("forwardDestCode");
            int defaultGreetingsIndex = cursor.getColumnIndex("defaultGreetings");
            int voicemailStatusIndex = cursor.getColumnIndex("voicemailStatus");
            int voicemailExpireTimeIndex = cursor.getColumnIndex("voicemailExpireTime");
	        int useVoicemailIndex = cursor.getColumnIndex("useVoicemail");
	        cursor.getColumnIndex("voicemailId");
            int autoSMSReplyIndex = cursor.getColumnIndex("autoSMSReply");
            int autoSMSContentIndex = cursor.getColumnIndex("autoSMSContent");
            int provisionIndex = cursor.getColumnIndex("provision");
            int statusIndex = cursor.getColumnIndex("status");
            int tradeNoIndex = cursor.getColumnIndex("tradeNo");
            int couponIdIndex = cursor.getColumnIndex("couponId");
            int productIdIndex = cursor.getColumnIndex("productId");
            int paymentIdIndex = cursor.getColumnIndex("paymentId");
			int payWayIndex = cursor.getColumnIndex("payWay");
			int getNumberTimIndex = cursor.getColumnIndex("getNumberTime");
			int readFlagIndex = cursor.getColumnIndex("readFlag");
			//plan type
			int planIdIndex = cursor.getColumnIndex("planId");
			
			int data1Index = cursor.getColumnIndex("data1");
			int data2Index = cursor.getColumnIndex("data2");
			int data3Index = cursor.getColumnIndex("data3");
			int data4Index = cursor.getColumnIndex("data4");
			int data5Index = cursor.getColumnIndex("data5");
			int data6Index = cursor.getColumnIndex("data6");
			
			while (cursor.moveToNext()) {
				PhoneBean phone;
				String callplanphonenumber = cursor.getString(phoneNumberIndex);
				// A number row takes over the plan bean whose plan id equals its planId column,
				// and the bean's number is replaced with the row's number.
				int callplanId = cursor.getInt(planIdIndex);
				
				//no trial entry for this plan
				if (!phonesOfPaid.containsKey(callplanId)) {
					//init
					phone = new PhoneBean();
		            phone.expireTime = -0.6;
		            Logger.logInfo("TelviVexTableOperation", userId + ", queryPhoneNumbers2, callplanId:"+ callplanphonenumber+" "+ callplanId);
				} else {
					//replace
					phone = phonesOfPaid.get(callplanId);
					phonesTemp.remove(phone);
                }
				phone.countryCode = cursor.getInt(countryCodeIndex);
				phone.areaCode = cursor.getInt(areaCodeIndex);
				phone.phoneNumber = callplanphonenumber;
				phone.payType = cursor.getInt(payTypeIndex);
				phone.gainTime = cursor.getLong(gainTimeIndex);
				phone.payTime = cursor.getLong(payTimeIndex);
				phone.rewardTime = cursor.getLong(rewardTimeIndex);
                phone.displayName = cursor.getString(displayNameIndex);
                phone.primaryFlag = (cursor.getInt(primaryFlagIndex) == 1);
                phone.silentFlag = (cursor.getInt(silentFlagIndex) == 1);
                phone.suspendFlag = (cursor.getInt(suspendFlagIndex) == 1);
                phone.callForwardFlag = (cursor.getInt(callForwardFlagIndex) == 1);
                phone.forwardNumber = cursor.getString(forwardNumberIndex);
                phone.forwardCountryCode = cursor.getInt(forwardCountryCodeIndex);
                phone.forwardDestCode = cursor.getInt(forwardDestCodeIndex);
		        phone.defaultGreetings = cursor.getInt(defaultGreetingsIndex);
                phone.voicemailStatus = cursor.getInt(voicemailStatusIndex);
                phone.voicemailExpireTime = cursor.getLong(voicemailExpireTimeIndex);
		        phone.useVoicemail = cursor.getInt(useVoicemailIndex);
		        // the voicemail id is read from the data4 column
		        phone.voicemailId= cursor.getString(data4Index);
                phone.autoSMSReply = cursor.getInt(autoSMSReplyIndex);
                phone.autoSMSContent = cursor.getString(autoSMSContentIndex);
                phone.provision = cursor.getInt(provisionIndex);
    
                phone.sourceType = cursor.getInt(statusIndex);

		        phone.defaultFlag = cursor.getInt(data1Index) == 1;

				// A status 4 number whose plan is active (trialActive 1) is listed as status 2.
				if (phone.sourceType == 4) {
					if (phone.trialActive == 1) {
						phone.sourceType = 2;
					}
				}
				
				phone.updateTime = cursor.getInt(tradeNoIndex);
				phone.planName = cursor.getString(couponIdIndex);

		        String productId = cursor.getString(productIdIndex);
		        // A product id already set from the plan wins, and the number row's productId only
		        // fills an empty one.
		        if(TextUtil.isEmpty(phone.planCode)){
			        phone.planCode = productId;
		        }
		        phone.planDescription = cursor.getString(paymentIdIndex);
		        phone.status = cursor.getInt(payWayIndex);
		        phone.lastSyncTime = cursor.getLong(getNumberTimIndex);
		        // A plan id from pass one wins; the number row's planId fills it only while it is
		        // still 0.
		        if(phone.planType == 0){
			        phone.planType = cursor.getInt(planIdIndex);
		        }
		        
		        phone.providerId = cursor.getInt(data5Index);
		        phone.packageServiceId = cursor.getString(data6Index);
		        phone.retryCount = cursor.getInt(readFlagIndex);

				// An empty priority means 1; non-numeric text throws, and the catch ends pass two.
				String priority = cursor.getString(data2Index);
				if(TextUtil.isEmpty(priority)){
					phone.priority = 1;
				}else{
					phone.priority = Integer.parseInt(priority);
				}

		        phone.region = cursor.getString(data3Index);

		        // lastBillTime keeps the number row's raw expireTime column.
		        phone.lastBillTime = cursor.getLong(expireTimeIndex);
				// In filter types 0 and 2 the primary number goes straight into phones.
				if(phone.primaryFlag && (filterType == 2 || filterType == 0)){
					phones.add(phone);
				}else{
					Logger.logInfo("TelviVexTableOperation", userId + ", phonenumber3==: " + phone.phoneNumber);
					// Nonzero status: in type 2 only status 4 is kept (in phonesTemp). In type 0,
					// statuses 4 and 7 go to phonesTemp and the rest to phonesOnlyPaid. Type 1
					// keeps none here.
					if (phone.sourceType != 0) {
						if (phone.sourceType == 4 && filterType == 2) {
							phonesTemp.add(phone);
							continue;
						}
						if (filterType == 0) {
							if (phone.sourceType == 4 || phone.sourceType == 7) {
								phonesTemp.add(phone);
								continue;
							}
							phonesOnlyPaid.add(phone);
						}
					} else {
						// Status 0: an expired non-primary number goes to phonesOthers in types 0
						// and 2. Type 1 keeps only unexpired ones, and other types keep all.
						if (!phone.primaryFlag && phone.isExpired()) {
							if (filterType == 0 || filterType == 2) {
								phonesOthers.add(phone);
							}
						} else if (filterType == 1) {
							if (!phone.isExpired()) {
								phones.add(phone);
							}
						} else {
							phones.add(phone);
						}
					}

					// expired group package numbers are still listed for filter type 1
					if(AndroidPaySubsManager.isArGroupPackage(phone.planCode)) {
						// Only filter type 1 adds here, and only expired beans without the -0.6
						// marker, which the status 0 branch above never adds in that type.
						if (phone.expireTime != -0.6) {
							if (phone.isExpired()) {
								if (filterType == 1) {
									phones.add(phone);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("TelviVexTableOperation", "queryPhoneNumbers4, e.getmessage:"+ e.getMessage());
		} finally {
			DatabaseHelper.closeCursor(db, cursor);
		}

		// move status 7 numbers from the temporary list into the result
		if(filterType == 0){
			// Iterating from the end lets remove(i) run without skipping an element; contains
			// keeps a bean from being added twice.
			for (int i = phonesTemp.size() - 1; i >= 0; i--) {
				PhoneBean phone = phonesTemp.get(i);
				if (phone.sourceType == 7) {
					phonesTemp.remove(i);
					if(!phones.contains(phone)){
						phones.add(phone);
					}
				}
			}
		}

		// The bean at index 0 after sortByPrimaryFlag is held aside when it is primary. The rest
		// get pinyin aliases and are sorted by number, and the primary is then put back in front.
		TelviVexUtil.sortByPrimaryFlag(phones);
		if (!phones.isEmpty()) {
			PhoneBean firstPhone = phones.get(0);
			if (firstPhone.primaryFlag) {
				phones.remove(0);
			}
			String pinyinStr = "";
			for (PhoneBean phone: phones) {
				try {
					pinyinStr = TelviVexUtil.toPinyin(phone.displayName);
				} catch (Exception e) {
					Logger.logError("TelviVexTableOperation", "getPinYin exception:" + e.toString());
					pinyinStr = "";
				}
				phone.setAlias(pinyinStr);
			}

			TelviVexUtil.sortByPhoneNumber(phones);
			if (firstPhone.primaryFlag) {
				phones.add(0, firstPhone);
			}
		}

		// Type 1 lists no plan-only or waiting entries.
		if(filterType == 1){
			phonesTemp.clear();
		}

		phones.addAll(phonesOthers);
		TelviVexUtil.sortByType(phonesOnlyPaid);
		phones.addAll(phonesOnlyPaid);
		phones.addAll(phonesTemp);

		Logger.logInfo("TelviVexTableOperation", "==phones.size:"+phones.size()+" "+phonesOthers.size()+" "+phonesOnlyPaid.size()+" "+phonesTemp.size());
		phonesOnlyPaid.clear();
		phonesOthers.clear();
		phonesTemp.clear();
		return phones;
	}


    /**
     * delete all phone numbers of user
     *
     * @param userId String user id
     * @return boolean true/false
     */
    public static final boolean deleteNumbersByUser(String userId) {
        // An empty user id gives false without opening the database.
        if (TextUtil.isEmpty(userId)) {
            return false;
        }
        int i = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        try {
            // Deletes every number row of the user, outside a transaction.
            i += db.delete("tb_private_number", "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return i > 0;

    }

    /**
     * Returns one user's numbers, grouped and ordered for display. An empty phoneNumber hands the
     * whole query to queryPhoneNumbers(userId, mode). mode selects which expired and nonzero-status rows are
     * included.
     */
    public static final List<PhoneBean> queryPhoneNumbers(String userId, String phoneNumber, int mode) {
        if (TextUtil.isEmpty(phoneNumber)) {
            // An empty number hands the whole query to queryPhoneNumbers(userId, mode), so the
            // branch below that builds the per-user join is reached only with a number.
            return queryPhoneNumbers(userId, mode);
        }
        List<PhoneBean> list = new ArrayList<PhoneBean>();
        // With a number but an empty user id, an empty list is returned.
        if (TextUtil.isEmpty(userId)) {
            return list;
        }
        List<PhoneBean> proNumber = new ArrayList<PhoneBean>();
        List<PhoneBean> otherNumber = new ArrayList<PhoneBean>();
        List<PhoneBean> unionNumber = new ArrayList<PhoneBean>();
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            if (TextUtil.isEmpty(phoneNumber)) {
                Logger.logInfo(TAG, "queryPhoneNumbers, phoneNumber:" + phoneNumber + ", userId:" + userId);
                cursor = db.rawQuery("select * from tb_private_number pn" +
                                " LEFT JOIN " +
                                "(select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, " +
                                "usedTextsIn, usedTextsOut, maxTotalTexts, expiration, phoneNumber phoneNum " +
                                "from tb_private_trialcall" +
                                " where userId=? and phonenum in " +
                                "(select phoneNumber from tb_private_number where userId=?)) pt " +
                                "ON pn.phoneNumber=pt.phoneNum where pn.userId=? order by pn._id asc",
                        new String[]{userId, userId, userId});
            } else {
                Logger.logInfo(TAG, "queryPhoneNumbers, phoneNumber:" + phoneNumber + ", userId::" + userId);
                // Plan rows are joined by planId, and the result is filtered only by
                // pn.phoneNumber, so rows of any user with that number are returned.
                cursor = db.rawQuery("select * from tb_private_number pn" +
                                " LEFT JOIN " +
                                "(select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, " +
                                "usedTextsIn, usedTextsOut, maxTotalTexts, expiration, planId planid " +
                                "from tb_private_trialcall" +
                                " ) pt " +
                                "ON pn.planId=pt.planid where pn.phoneNumber=?",
                        new String[]{phoneNumber});
            }
            if (null == cursor) {
                Logger.logInfo(TAG, "cursor == null : true");
                return list;
            }

            int countryCodeIndex = cursor.getColumnIndex("countryCode");
            int areaCodeIndex = cursor.getColumnIndex("areaCode");
            int numberIndex = cursor.getColumnIndex("phoneNumber");
            int payTypeIndex = cursor.getColumnIndex("payType");
            int gainTimeIndex = cursor.getColumnIndex("gainTime");
            int payTimeIndex = cursor.getColumnIndex("payTime");
            int expireIndex = cursor.getColumnIndex("expireTime");
            int rewardTimeIndex = cursor.getColumnIndex("rewardTime");
            int displayNameIndex = cursor.getColumnIndex("displayName");
            int primaryFlagIndex = cursor.getColumnIndex("primaryFlag");
            int silentFlagIndex = cursor.getColumnIndex("silentFlag");
            int suspendFlagIndex = cursor.getColumnIndex("suspendFlag");
            int callForwardFlagIndex = cursor.getColumnIndex("callForwardFlag");
            int forwardNumberIndex = cursor.getColumnIndex("forwardNumber");
            int forwardCountryCodeIndex = cursor.getColumnIndex("forwardCountryCode");
            int forwardDestCodeIndex = cursor.getColumnIndex("forwardDestCode");
            int defaultGreetingsIndex = cursor.getColumnIndex("defaultGreetings");
            int voicemailStatusIndex = cursor.getColumnIndex("voicemailStatus");
            int voicemailExpireTimeIndex = cursor.getColumnIndex("voicemailExpireTime");
            int useVoicemailIndex = cursor.getColumnIndex("useVoicemail");
            int voicemailIdIndex = cursor.getColumnIndex("voicemailId");
            int autoSMSReplyIndex = cursor.getColumnIndex("autoSMSReply");
            int autoSMSContentIndex = cursor.getColumnIndex("autoSMSContent");
            int provisionIndex = cursor.getColumnIndex("provision");

            int statusIndex = cursor.getColumnIndex("status");
            int tradeNo = cursor.getColumnIndex("tradeNo");
            int couponId = cursor.getColumnIndex("couponId");
            int productId = cursor.getColumnIndex("productId");
            int payIdIndex = cursor.getColumnIndex("paymentId");
            int payWayIndex = cursor.getColumnIndex("payWay");
            int getNumberTime = cursor.getColumnIndex("getNumberTime");
            // The index named purchaseTime points at the plan's endTime column.
            int purchaseTime = cursor.getColumnIndex("endTime");
            int readFlagIndex = cursor.getColumnIndex("readFlag");
            int planid = cursor.getColumnIndex("planId");
            int defaultNumber = cursor.getColumnIndex("data1");
            int priority = cursor.getColumnIndex("data2");
            int region = cursor.getColumnIndex("data3");
            int provider = cursor.getColumnIndex("data4");
            int availableSMS = cursor.getColumnIndex("data5");
            int packageServiceId = cursor.getColumnIndex("data6");

            int usedMinutesInIndex = cursor.getColumnIndex("usedMinutesIn");
            int usedMinutesOutIndex = cursor.getColumnIndex("usedMinutesOut");
            int maxTotalMinutesIndex = cursor.getColumnIndex("maxTotalMinutes");

            int usedTextsInIndex = cursor.getColumnIndex("usedTextsIn");
            int usedTextsOutIndex = cursor.getColumnIndex("usedTextsOut");
            int maxTotalTextsIndex = cursor.getColumnIndex("maxTotalTexts");

            int expirationIndex = cursor.getColumnIndex("expiration");

            long currentTime = System.currentTimeMillis();
            int currnetTimeLength = String.valueOf(currentTime).length();
            while (cursor.moveToNext()) {
                PhoneBean bean = new PhoneBean();
                bean.countryCode = cursor.getInt(countryCodeIndex);
                bean.areaCode = cursor.getInt(areaCodeIndex);
                bean.phoneNumber = cursor.getString(numberIndex);
                bean.payType = cursor.getInt(payTypeIndex);
                bean.gainTime = cursor.getLong(gainTimeIndex);
                bean.payTime = cursor.getLong(payTimeIndex);
                // -0.6 is kept as is and 0 becomes -0.5. Otherwise a 10-digit end against a
                // 13-digit clock is multiplied by 1000, and expireTime gets the milliseconds left
                // while lastCallTime gets the padded end.
                double last_alignTime = cursor.getDouble(purchaseTime);
                if (last_alignTime == -0.6) {
                    bean.expireTime = -0.6;
                } else if (last_alignTime == 0) {
                    bean.expireTime = -0.5;
                } else {
                    long last_alignTime_long = (long) last_alignTime;
                    int last_alignTimeLength = String.valueOf(last_alignTime_long).length();
                    // pad a shorter stored time (e.g. seconds) to the length of the current millisecond time
                    if (last_alignTimeLength < currnetTimeLength) {
                        last_alignTime_long = (long) (last_alignTime_long * Math.pow(10, (currnetTimeLength
                                - last_alignTimeLength)));
                    }

                    bean.expireTime = last_alignTime_long - currentTime;
                    bean.lastCallTime = last_alignTime_long;
                }
                bean.rewardTime = cursor.getLong(rewardTimeIndex);
                bean.displayName = cursor.getString(displayNameIndex);
                bean.primaryFlag = (cursor.getInt(primaryFlagIndex) == 1);
                bean.silentFlag = (cursor.getInt(silentFlagIndex) == 1);
                bean.suspendFlag = (cursor.getInt(suspendFlagIndex) == 1);
                bean.callForwardFlag = (cursor.getInt(callForwardFlagIndex) == 1);
                bean.forwardNumber = cursor.getString(forwardNumberIndex);
                bean.forwardCountryCode = cursor.getInt(forwardCountryCodeIndex);
                bean.forwardDestCode = cursor.getInt(forwardDestCodeIndex);
                bean.defaultGreetings = cursor.getInt(defaultGreetingsIndex);
                bean.voicemailStatus = cursor.getInt(voicemailStatusIndex);
                bean.voicemailExpireTime = cursor.getLong(voicemailExpireTimeIndex);
                bean.useVoicemail = cursor.getInt(useVoicemailIndex);
                // voicemailId comes from data4 (index named provider) and providerId from data5
                // (index named availableSMS), the columns insertPhones and
                // updatePhoneNumberSettings use.
                bean.voicemailId = cursor.getString(provider);
                bean.autoSMSReply = cursor.getInt(autoSMSReplyIndex);
                bean.autoSMSContent = cursor.getString(autoSMSContentIndex);
                bean.provision = cursor.getInt(provisionIndex);
                bean.sourceType = cursor.getInt(statusIndex);
                bean.updateTime = cursor.getInt(tradeNo);
                bean.planName = cursor.getString(couponId);
                bean.planCode = cursor.getString(productId);
                bean.planDescription = cursor.getString(payIdIndex);
                bean.status = cursor.getInt(payWayIndex);
                bean.lastSyncTime = cursor.getLong(getNumberTime);
                bean.planType = cursor.getInt(planid);
                bean.retryCount = cursor.getInt(readFlagIndex);
                bean.planType = cursor.getInt(planid);
                bean.defaultFlag = (cursor.getInt(defaultNumber) == 1);
                bean.providerId = cursor.getInt(availableSMS);
                bean.packageServiceId = cursor.getString(packageServiceId);

                bean.messageQuota = cursor.getInt(maxTotalTextsIndex);
                bean.remainingMinutes = cursor.getInt(expirationIndex);
                // usedMessages takes maxTotalMinutes and messageQuota takes maxTotalTexts, both
                // from the plan row; without a matching plan they read as 0.
                bean.usedMessages = cursor.getInt(maxTotalMinutesIndex);
                String priorityStr = cursor.getString(priority);
                if (!TextUtil.isEmpty(priorityStr)) {
                    bean.priority = Integer.parseInt(priorityStr);
                } else {
                    bean.priority = 1;
                }
                bean.region = cursor.getString(region);

                // minutes and texts left: total minus used in and out, floored at 0
                bean.seatCount = cursor.getInt(maxTotalMinutesIndex) - cursor.getInt(usedMinutesInIndex) - cursor.getInt(usedMinutesOutIndex);
                if (bean.seatCount < 0) {
                    bean.seatCount = 0;
                }
                bean.maxDevices = cursor.getInt(maxTotalTextsIndex) - cursor.getInt(usedTextsInIndex) - cursor.getInt(usedTextsOutIndex);
                if (bean.maxDevices < 0) {
                    bean.maxDevices = 0;
                }
                // Nonzero status is listed only in mode 0: status 4 in unionNumber, which goes
                // last, and the others in otherNumber.
                if (bean.sourceType != 0) {
                    if (mode == 0) {
                        if (bean.sourceType == 4) {
                            unionNumber.add(bean);
                            continue;
                        } else {
                            otherNumber.add(bean);
                        }

                    }
                } else {
                    // Status 0 and usable, or primary: mode 1 keeps only unexpired ones. Mode 0
                    // keeps unexpired ones and moves an expired primary to proNumber. Other modes
                    // keep all.
                    if (bean.primaryFlag || !bean.isExpired()) {
                        if (mode == 1) {
                            if (!bean.isExpired()) {
                                list.add(bean);
                            }
                        } else if (mode == 0) {
                            if (!bean.isExpired()) {
                                list.add(bean);
                            } else if (bean.sourceType == 0 && bean.primaryFlag) {
                                proNumber.add(bean);
                            }
                        } else {
                            list.add(bean);
                        }
                    } else if ((mode == 0) || (mode == 2)) {
                        proNumber.add(bean);
                    }

                }
                Logger.logInfo(TAG, userId + ", phonenumber==: " + bean.phoneNumber + ", planid:" + bean.planType + ", expireTime:" + bean.expireTime + ", productId:" + bean.planCode + ", remainText:" + bean.maxDevices + ", remainMins:" + bean.seatCount + ", phoneStatus:" + bean.sourceType + " ac:" + bean.areaCode + " psi:" + bean.packageServiceId);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError(TAG, "queryPhoneNumbers, e.getmessage:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        TelviVexUtil.sortByPrimaryFlag(list);
        if (!list.isEmpty()) {
            PhoneBean primaryBean = list.get(0);
            if (primaryBean.primaryFlag) {
                list.remove(0);
            }
            for (PhoneBean bean : list) {
                // toPinyin is not wrapped in a try here, so an exception from it reaches the
                // caller instead of giving an empty alias.
                bean.setAlias(TelviVexUtil.toPinyin(bean.displayName));
            }
            TelviVexUtil.sortByPhoneNumber(list);
            if (primaryBean.primaryFlag) {
                list.add(0, primaryBean);
            }
        }
        // The final order is list (primary first, then by number), proNumber, otherNumber sorted
        // by type, and unionNumber.
        list.addAll(proNumber);
        TelviVexUtil.sortByType(otherNumber);
        list.addAll(otherNumber);
        list.addAll(unionNumber);
        otherNumber.clear();
        proNumber.clear();
        unionNumber.clear();
        Logger.logInfo(TAG, "phones.size:" + list.size());
        return list;
    }

    /**
     * delete all records of tb_private_tradeno
     *
     * @return true if any record was deleted
     */
    public static final boolean deleteAllTradeNos() {
        long i = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        try {
            // Hard-deletes every trade row of every user, while markTradeNoDeleted and
            // deleteTradeNoByProductAndPayment only set is_delete.
            i += db.delete("tb_private_tradeno", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return i > 0;
    }


    public static final List<PhoneBean> queryPhones(String userId, String phoneNum, int mode) {
        Cursor cursor = null;

        if (TextUtil.isEmpty(phoneNum)) {
            // An empty number hands the call to queryPhoneNumbers2, so only the number-specific
            // branch below is reached.
            return queryPhoneNumbers2(userId, mode);
        }

        List<PhoneBean> phoneList = new ArrayList<PhoneBean>();
        // With a number but an empty user id, an empty list is returned.
        if (TextUtil.isEmpty(userId)) {
            return phoneList;
        }
        List<PhoneBean> expiredList = new ArrayList<PhoneBean>();
        List<PhoneBean> phoneNumbers = new ArrayList<PhoneBean>();
        List<PhoneBean> waitingList = new ArrayList<PhoneBean>();

        SQLiteDatabase db = openDatabase(UserSession.getInstance()
                .getAppContext());
        try {
            String sql;
            if(!TextUtil.isEmpty(phoneNum)){
                Logger.logInfo("TelviVexTableOperation", "queryPhoneNumbers, phoneNumber:"+phoneNum+", userId:"+userId);
                sql = "select * from "
                        + "tb_private_number"
                        + " pn "
                        + "LEFT JOIN ("
                        + "select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, usedTextsIn, "
                        + "usedTextsOut, maxTotalTexts, phoneNumber phoneNum from "
                        + "tb_private_trialcall"
                        + " where  phonenum=?) pt ON pn.phoneNumber=pt.phoneNum where pn.phoneNumber=?";
                // The same number is bound twice: once to pick plan rows by number and once to
                // pick number rows. Rows of any user with that number are returned.
                cursor = db.rawQuery(sql, new String[] { phoneNum, phoneNum });
            }else{
                Logger.logInfo("TelviVexTableOperation", "queryPhoneNumbers, phoneNumber:"+phoneNum+", userId:"+userId);
                sql = "select * from "
                        + "tb_private_number"
                        + " pn "
                        + "LEFT JOIN ("
                        + "select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, usedTextsIn, "
                        + "usedTextsOut, maxTotalTexts, phoneNumber phoneNum from "
                        + "tb_private_trialcall"
                        + " where userId=? and phonenum in ("
                        + "select phoneNumber from tb_private_number where userId=?)) pt "
                        + "ON pn.phoneNumber=pt.phoneNum where pn.userId=? order by pn._id asc";
                cursor = db.rawQuery(sql, new String[] { userId, userId, userId });
            }
            if(cursor == null){
                Logger.logInfo("TelviVexTableOperation", "cursor == null : "+(cursor == null));
                return phoneList;
            }

            int contryCodeCol, areaCodeCol, numberCol, feeTypeCol, checkInTimeCol, paidTimeCol, expireTimeCol, renewTimeCol, displayNameCol, primaryFlagCol, silentFlagCol, suspendFlagCol, callForwardCol;
            int forwardNumberCol, forwardCountryCodeCol, forwardDestCodeCol, defaultExGreetingsCol, vmStatusCol, vmExpireTimeCol, useVoicemailCol, autoSMSFlagCol, autoSMSContentCol, provisionStatusCol, productIdCol;
            int orderNoCol, paymentCodeCol, phoneStatusCol, lastUpdateCol, payWayCol, getNumberTimeCol, endTimeCol, readFlag, planIdCol;
            contryCodeCol = cursor.getColumnIndex("countryCode");
            areaCodeCol = cursor.getColumnIndex("areaCode");
            numberCol = cursor.getColumnIndex("phoneNumber");
            feeTypeCol = cursor.getColumnIndex("payType");
            checkInTimeCol = cursor.getColumnIndex("gainTime");
            paidTimeCol = cursor.getColumnIndex("payTime");
            expireTimeCol = cursor.getColumnIndex("expireTime");
            renewTimeCol = cursor.getColumnIndex("rewardTime");
            displayNameCol = cursor.getColumnIndex("displayName");
            primaryFlagCol = cursor.getColumnIndex("primaryFlag");
            silentFlagCol = cursor.getColumnIndex("silentFlag");
            suspendFlagCol = cursor.getColumnIndex("suspendFlag");
            callForwardCol = cursor.getColumnIndex("callForwardFlag");
            forwardNumberCol = cursor.getColumnIndex("forwardNumber");
            forwardCountryCodeCol = cursor.getColumnIndex("forwardCountryCode");
            forwardDestCodeCol = cursor.getColumnIndex("forwardDestCode");
            defaultExGreetingsCol = cursor.getColumnIndex("defaultGreetings");
            vmStatusCol = cursor.getColumnIndex("voicemailStatus");
            vmExpireTimeCol = cursor.getColumnIndex("voicemailExpireTime");
            useVoicemailCol = cursor.getColumnIndex("useVoicemail");
            cursor.getColumnIndex("voicemailId");
            autoSMSFlagCol = cursor.getColumnIndex("autoSMSReply");
            autoSMSContentCol = cursor.getColumnIndex("autoSMSContent");
            provisionStatusCol = cursor.getColumnIndex("provision");
            phoneStatusCol = cursor.getColumnIndex("status");
            lastUpdateCol = cursor.getColumnIndex("tradeNo");
            orderNoCol = cursor.getColumnIndex("couponId");
            productIdCol = cursor.getColumnIndex("productId");
            paymentCodeCol = cursor.getColumnIndex("paymentId");
            payWayCol = cursor.getColumnIndex("payWay");
            getNumberTimeCol = cursor.getColumnIndex("getNumberTime");
            endTimeCol = cursor.getColumnIndex("endTime");
            readFlag = cursor.getColumnIndex("readFlag");
            planIdCol = cursor.getColumnIndex("planId");

            
            int prioritycol = cursor.getColumnIndex("data1");
            int alias = cursor.getColumnIndex("data2");
            int regioncol = cursor.getColumnIndex("data3");
            int subnumcol = cursor.getColumnIndex("data4");
            int supcol = cursor.getColumnIndex("data5");
            int cpacol = cursor.getColumnIndex("data6");
            
            int minutesInCol = cursor.getColumnIndex("usedMinutesIn");
            int minutesOutCol = cursor.getColumnIndex("usedMinutesOut");
            int minutesTotalCol = cursor.getColumnIndex("maxTotalMinutes");
            int textInCol = cursor.getColumnIndex("usedTextsIn");
            int textOutCol = cursor.getColumnIndex("usedTextsOut");
            int textTotalCol = cursor.getColumnIndex("maxTotalTexts");

            long nowTime = System.currentTimeMillis();
            int nowLength = String.valueOf(nowTime).length();
            while (cursor.moveToNext()) {
                PhoneBean phone = new PhoneBean();
                phone.countryCode = cursor.getInt(contryCodeCol);
                phone.areaCode = cursor.getInt(areaCodeCol);
                phone.phoneNumber = cursor.getString(numberCol);
                phone.payType = cursor.getInt(feeTypeCol);
                phone.gainTime = cursor.getLong(checkInTimeCol);
                phone.payTime = cursor.getLong(paidTimeCol);

                // -0.6 is kept as is, a zero end time becomes -0.5
                double endTime = cursor.getDouble(endTimeCol);
                if (endTime == -0.6) {
                    phone.expireTime = -0.6;
                } else if (endTime == 0) {
                    phone.expireTime = -0.5;
                } else {
                    // scale the stored end time up to the digit count of the current time
                    long endTimeLong = (long) endTime;
                    int endLength = String.valueOf(endTimeLong).length();
                    if (endLength < nowLength) {
                        double v = Math.pow(10,
                                (nowLength - endLength));
                        endTimeLong = (long) (endTimeLong * v);
                    }

                    // expireTime is the milliseconds left after padding, e.g. a 10-digit end times
                    // 1000 against a 13-digit clock; lastCallTime keeps the padded end.
                    phone.expireTime = endTimeLong - nowTime;
                    phone.lastCallTime = endTimeLong;
                }

                phone.rewardTime = cursor.getLong(renewTimeCol);
                phone.displayName = cursor.getString(displayNameCol);
                phone.primaryFlag = (1 == cursor.getInt(primaryFlagCol));
                phone.silentFlag = (1 == cursor.getInt(silentFlagCol));
                phone.suspendFlag = (1 == cursor.getInt(suspendFlagCol));
                phone.callForwardFlag = (1 == cursor.getInt(callForwardCol));
                phone.forwardNumber = cursor.getString(forwardNumberCol);
                phone.forwardCountryCode = cursor.getInt(forwardCountryCodeCol);
                phone.forwardDestCode = cursor.getInt(forwardDestCodeCol);
                phone.defaultGreetings = cursor
                        .getInt(defaultExGreetingsCol);
                phone.voicemailStatus = cursor.getInt(vmStatusCol);
                phone.voicemailExpireTime = cursor.getLong(vmExpireTimeCol);
                phone.useVoicemail = cursor.getInt(useVoicemailCol);
                // voicemailId is read from data4, the column updatePhoneNumberSettings writes it
                // to.
                phone.voicemailId = cursor.getString(subnumcol);
                phone.autoSMSReply = cursor.getInt(autoSMSFlagCol);
                phone.autoSMSContent = cursor.getString(autoSMSContentCol);
                phone.provision = cursor.getInt(provisionStatusCol);
                phone.sourceType = cursor.getInt(phoneStatusCol);


                phone.updateTime = cursor.getInt(lastUpdateCol);
                phone.planName = cursor.getString(orderNoCol);
                phone.planCode = cursor.getString(productIdCol);
                phone.planDescription = cursor.getString(paymentCodeCol);
                phone.status = cursor.getInt(payWayCol);
                phone.lastSyncTime = cursor.getLong(getNumberTimeCol);
                phone.planType = cursor.getInt(planIdCol);
                phone.retryCount = cursor.getInt(readFlag);
                phone.planType = cursor.getInt(planIdCol);
                // data1 holds the default flag, and only exactly 1 reads as true.
                int data1 = cursor.getInt(prioritycol);
                phone.defaultFlag = (1 == data1);
                // lastBillTime keeps the number row's raw expireTime column.
                phone.lastBillTime = cursor.getLong(expireTimeCol);
                phone.providerId = cursor.getInt(supcol);
                phone.packageServiceId = cursor.getString(cpacol);
                // An empty data2 means priority 1; non-numeric text throws and ends the loop
                // through the catch.
                String priority = cursor.getString(alias);
                if (TextUtil.isEmpty(priority)) {
                    phone.priority = 1;
                } else {
                    phone.priority = Integer.parseInt(priority);
                }

                phone.region = cursor.getString(regioncol);

                if (phone.sourceType == 0) {
                    // An expired non-primary status 0 number goes to expiredList in modes 0 and 2
                    // and is left out in mode 1.
                    if ((!phone.primaryFlag) && phone.isExpired()) {
                        if ((mode == 0) || (mode == 2)) {
                            expiredList.add(phone);
                        }
                    } else if (mode == 1) {
                        if (!phone.isExpired()) {
                            // Remaining minutes and texts are computed only for beans added in
                            // modes 0 and 1, as total minus used in and out floored at 0. Beans
                            // from other paths keep the PhoneBean defaults.
                            phone.seatCount = (cursor
                                    .getInt(minutesTotalCol)
                                    - cursor.getInt(minutesInCol) - cursor
                                    .getInt(minutesOutCol));
                            if (phone.seatCount < 0) {
                                phone.seatCount = 0;
                            }
                            phone.maxDevices = (cursor
                                    .getInt(textTotalCol)
                                    - cursor.getInt(textInCol) - cursor
                                    .getInt(textOutCol));
                            if (phone.maxDevices < 0) {
                                phone.maxDevices = 0;
                            }
                            phoneList.add(phone);
                        }
                    } else if (mode != 0) {
                        // Modes other than 0 and 1 keep every remaining status 0 number without
                        // computing counters.
                        phoneList.add(phone);
                    } else if (!phone.isExpired()) {
                        phone.seatCount = (cursor.getInt(minutesTotalCol)
                                - cursor.getInt(minutesInCol) - cursor
                                .getInt(minutesOutCol));
                        if (phone.seatCount < 0) {
                            phone.seatCount = 0;
                        }
                        phone.maxDevices = (cursor.getInt(textTotalCol)
                                - cursor.getInt(textInCol) - cursor
                                .getInt(textOutCol));
                        if (phone.maxDevices < 0) {
                            phone.maxDevices = 0;
                        }
                        phoneList.add(phone);
                    } else {
                        // In mode 0 an expired primary number is listed after the current ones, in
                        // expiredList.
                        expiredList.add(phone);
                    }
                } else if (mode == 0) {
                    // In mode 0, status 4 goes to waitingList, listed last, and other nonzero
                    // statuses go to phoneNumbers. Other modes leave them out.
                    if (phone.sourceType == 4) {
                        // numbers of status 4 go last and are not logged
                        waitingList.add(phone);
                        continue;
                    }
                    phoneNumbers.add(phone);
                }

                Logger.logInfo("TelviVexTableOperation", userId + " Ex , phonenumber==: " + phone.phoneNumber + ", planid:" 
                        + phone.planType + ", expireTime:"+phone.expireTime+", productId:"+phone.planCode
                        +", remainText:"+phone.maxDevices+", remainMins:"
                        + phone.seatCount+", phoneStatus:"+phone.sourceType);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryPhoneNumbers, e.getmessage:"+e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        TelviVexUtil.sortByPrimaryFlag(phoneList);
        if (!phoneList.isEmpty()) {
            PhoneBean primaryNumber = phoneList.get(0);
            if (primaryNumber.primaryFlag) {
                phoneList.remove(0);
            }

            for (PhoneBean phonenumber : phoneList) {
                String alias = TelviVexUtil.toPinyin(phonenumber.displayName);
                phonenumber.setAlias(alias);
            }

            TelviVexUtil.sortByPhoneNumber(phoneList);
            if (primaryNumber.primaryFlag) {
                phoneList.add(0, primaryNumber);
            }
        }
        // The final order is phoneList (primary first, then by number), expiredList, phoneNumbers
        // sorted by type, and waitingList.
        phoneList.addAll(expiredList);

        TelviVexUtil.sortByType(phoneNumbers);

        phoneList.addAll(phoneNumbers);

        phoneList.addAll(waitingList);


        phoneNumbers.clear();
        expiredList.clear();
        waitingList.clear();
        Logger.logInfo("TelviVexTableOperation", "phones.size:"+phoneList.size());
        return phoneList;
    }


    /**
     * Moves the user's numbers from the call plan map that are in status 4 to status 2,
     * with the current coupon id and their plan id.
     *
     * @param userId
     * @return false if there is no coupon, no call plan or a database error
     */
    public static final boolean updateAllPhoneStatus(String userId) {
        // Without a coupon id in the session nothing is done; the same coupon id is written into
        // every updated row below.
        if(TextUtil.isEmpty(UserSession.getInstance().getCouponId())) {
            return false;
        }
        // Only plans with a positive endTime are in the map, keyed by phone number.
        HashMap<String, String> callPlanMap = getCallPlanMap(userId);
        Logger.logInfo("TelviVexTableOperation", "updateAllPhoneStatus, callPlanMap.size:" + callPlanMap.size());
        if (callPlanMap.isEmpty()) {
            return false;
        }
        // builder, with quoted numbers, is only logged. The query itself uses the placeholders and
        // the bound arguments.
        StringBuilder builder = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(userId);
        // For two numbers the text becomes "phoneNumber in (?,?) and status=?" with arguments
        // [userId, n1, n2, "4"]; the trailing commas are removed after the loop.
        for (Map.Entry<String, String> entry : callPlanMap.entrySet()) {
            builder.append("'");
            builder.append(entry.getKey());
            builder.append("',");
            placeholders.append("?,");
            queryArgs.add(entry.getKey());
        }
        builder.deleteCharAt(builder.length() - 1);
        placeholders.deleteCharAt(placeholders.length() - 1);
        queryArgs.add(String.valueOf(4));
        Logger.logInfo("TelviVexTableOperation", "updateAllPhoneStatus, builder:" + builder.toString());

        Set<String> waitingPhoneList = new HashSet<String>(); // numbers of the call plan map that are in status 4
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            String sql = "select * from tb_private_number where userId=? and phoneNumber in (" + placeholders.toString() + ") and status=?";
            cursor = db.rawQuery(sql, queryArgs.toArray(new String[0]));
            if (cursor != null) {
                int phoneNumberCol = cursor.getColumnIndex("phoneNumber");
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(phoneNumberCol);
                    waitingPhoneList.add(phoneNumber);
                    Logger.logInfo("TelviVexTableOperation", "updateAllPhoneStatus1, phone:" + phoneNumber);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "updateAllPhoneStatus1, e.getmessage:" + e.getMessage());
            // Returning false inside catch still runs finally, and the update step is skipped.
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        SQLiteDatabase db1 = openDatabase(UserSession.getInstance().getAppContext());
        db1.beginTransaction();
        try {
            // Each status 4 number of the user moves to status 2, gets the session coupon id and
            // takes the plan id the map holds for that number; all updates share one transaction.
            for (String phoneNumber : waitingPhoneList) {

                ContentValues values = new ContentValues();
                values.put("status", 2);
                values.put("couponId", UserSession.getInstance().getCouponId());
                values.put("planId", callPlanMap.get(phoneNumber));
                db1.update("tb_private_number", values, "userId=? and phoneNumber=?", new String[]{userId, phoneNumber});
            }
            db1.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "updateAllPhoneStatus2, e.getmessage:" + e.getMessage());
            return false;
        } finally {
            db1.endTransaction();
            DatabaseHelper.closeCursor(db1, cursor);
        }
        // True once the transaction committed, even when no number was in status 4.
        return true;
    }

    public static final SQLiteDatabase openDatabase(Context context) {
        // The helper instance is created on demand from the context, and each call asks it for the
        // writable database again.
        DatabaseHelper.ensureInstance(context);
        return DatabaseHelper.instance.getWritableDatabase();
    }

    public static final boolean deleteTradeNosByUser(String userId) {
        if (TextUtil.isEmpty(userId)) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        long num = 0;

        try {
            // Hard-deletes every trade row of the user.
            num = db.delete("tb_private_tradeno", "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return num > 0;
    }

    public static final boolean markTradeNoDeleted(long tradeNo){
        // Only -1 is rejected; other negative trade numbers are still used in the update.
        if (tradeNo == -1) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        long num = 0;
        try {
            ContentValues values = new ContentValues();
            // A soft delete: is_delete is set to 1 on every row with that trade number, across
            // users. hasTradeNo and queryNotValidTradeNos then skip those rows.
            values.put("is_delete", 1);

            num = db.update("tb_private_tradeno", values, "tradeno=?",
                    new String[] { String.valueOf(tradeNo) });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        Logger.logInfo("TelviVexTableOperation", "deleteTradeNo, tradeNo:" + tradeNo + ", result: " + (num > 0));
        return num > 0;
    }

    public static final boolean deleteTradeNoByProductAndPayment(String productId, String paymentId) {
        Logger.logInfo("TelviVexTableOperation", "deleteTradeNo222, productId:" + productId + ", paymentId:" + paymentId);
        if (TextUtil.isEmpty(productId) || TextUtil.isEmpty(paymentId)) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        long num = 0;
        try {
            ContentValues values = new ContentValues();
            // Also a soft delete, matching the product and payment id pair across all users.
            values.put("is_delete", 1);
            num = db.update("tb_private_tradeno", values, "productId=? and paymentId=?",
                    new String[] { productId, paymentId });

        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "deleteTradeNo111, e:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }

        Logger.logInfo("TelviVexTableOperation", "deleteTradeNo333, count:" + num);
        return num > 0;
    }

    public static final boolean hasTradeNoForPhone(String userId, String phoneNumber) {
        // Only the number is checked. Soft-deleted rows still count here, unlike in hasTradeNo.
        if (TextUtil.isEmpty(phoneNumber)) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            Logger.logInfo("TelviVexTableOperation", "queryTradeNoByPhoneNumber56, userId:" + userId + ", phoneNumber:" + phoneNumber);
            cursor = db.query("tb_private_tradeno", null, "userId=? and phone_number=?", new String[] { userId, phoneNumber }, null, null, null);
            if (cursor == null) {
                return false;
            }

            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryTradeNoByPhoneNumber55, e:" + e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return false;
    }

    public static final String generateDisplayName() {
        String userId = String.valueOf(UserSession.getInstance().getCurrentUserId());

        // Uses the current session user's distinct, non-empty names of status 0 numbers.
        List<String> displayNameList = getDisplayNames(userId);

        int displayNameListLength = displayNameList.size();
        Resources resources = UserSession.getInstance().getAppContext().getResources();
        String phoneNumberDisplayName = null;
        if (displayNameListLength == 0) {
            // first phone of the user gets index 1
            phoneNumberDisplayName = resources.getString(R.string.private_displayname, 1);
        } else {
            // The first number of a user gets index 1, and later numbers search for a free index
            // from the count of names.
            phoneNumberDisplayName = makeUniqueDisplayName(resources, displayNameList);
        }
        return phoneNumberDisplayName;
    }

    public static final String makeUniqueDisplayName(Resources resources, List<String> displayNameList) {
        int displayNameListLength = displayNameList.size();
        // The search starts at the number of names and counts up. With names for 1 and 2 stored,
        // it tries 2, finds it used, and returns the name for 3. Names not built from
        // R.string.private_displayname do not block an index.
        String phoneNumberDisplayName = resources.getString(R.string.private_displayname, displayNameListLength);
        while (displayNameList.contains(phoneNumberDisplayName)) {
            // raise the index until the name is not used yet
            displayNameListLength++;
            phoneNumberDisplayName = resources.getString(R.string.private_displayname, displayNameListLength);
        }
        return phoneNumberDisplayName;
    }

    public static final String getUserIdByPhone(String phoneNumber) {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            // Only status 0 rows count, and the first matching row supplies the user id. No match,
            // a null cursor or an exception gives null.
            cursor = db.query("tb_private_number", new String[] { "userId" }, "phoneNumber=? and status=?", new String[]{phoneNumber, String.valueOf(0)}, null, null, null);
            if (cursor == null) {
                return null;
            }
            int index = cursor.getColumnIndex("userId");
            String userId = null;
            if (cursor.moveToFirst()) {
                userId = cursor.getString(index);
            }
            return userId;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return null;
    }

    public static final List<String> getDisplayNames(String userId) {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        List<String> displayNames = new ArrayList<String>();

        try {
            // DISTINCT plus the empty check returns each non-empty name once. The list order is
            // the order SQLite returns.
            cursor = db.rawQuery("select DISTINCT displayName from tb_private_number where userId=? and status = ? ", new String[]{userId, String.valueOf(0)});
            if (cursor != null) {
                int displayNameCol = cursor.getColumnIndex("displayName");
                while (cursor.moveToNext()) {
                    String displayName = cursor.getString(displayNameCol);
                    if (!TextUtil.isEmpty(displayName)) {
                        displayNames.add(displayName);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        return displayNames;
    }

    public static final List<PhoneBean> getAllPhoneBeans(String simId) {
        // simId is passed on as the user id.
        return queryPhoneNumbers(simId, 0);
    }

    /**
     * get the primary phone number of the user, joined with its trial call times
     *
     * @return the primary phone, or null if there is none
     */
    public static final PhoneBean getPrimaryPhone(String simId) {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        PhoneBean phoneBean = null;
        try {
            // simId fills the plan subquery and the outer user filter, and plan rows are joined by
            // phone number. Only the first primary row is used.
            cursor = db.rawQuery("select * from tb_private_number pn LEFT JOIN (select startTime, endTime, phoneNumber phoneNum from tb_private_trialcall where userId=?) pt ON pn.phoneNumber=pt.phoneNum where pn.primaryFlag=? and userId=?", new String[]{simId, "1", simId});
            if (cursor != null) {
                int countryCodeCol = cursor.getColumnIndex("countryCode");
                int areaCodeCol = cursor.getColumnIndex("areaCode");
                int phoneNumberCol = cursor.getColumnIndex("phoneNumber");
                int payTypeCol = cursor.getColumnIndex("payType");
                int gainTimeCol = cursor.getColumnIndex("gainTime");
                int payTimeCol = cursor.getColumnIndex("payTime");
                int expireTimeCol = cursor.getColumnIndex("expireTime");
                int rewardTimeCol = cursor.getColumnIndex("rewardTime");
                int displayNameCol = cursor.getColumnIndex("displayName");
                int primaryFlagCol = cursor.getColumnIndex("primaryFlag");
                int silentFlagCol = cursor.getColumnIndex("silentFlag");
                int suspendFlagCol = cursor.getColumnIndex("suspendFlag");
                int callForwardFlagCol = cursor.getColumnIndex("callForwardFlag");
                int forwardNumberCol = cursor.getColumnIndex("forwardNumber");
                int forwardCountryCodeCol = cursor.getColumnIndex("forwardCountryCode");
                int forwardDestCodeCol = cursor.getColumnIndex("forwardDestCode");
                int defaultGreetingCol = cursor.getColumnIndex("defaultGreetings");
                int voicemailStatusCol = cursor.getColumnIndex("voicemailStatus");
                int voicemailExpireTimeCol = cursor.getColumnIndex("voicemailExpireTime");
                int useVoicemailCol = cursor.getColumnIndex("useVoicemail");
                int voicemailIdCol = cursor.getColumnIndex("voicemailId");
                int autoSMSReplyCol = cursor.getColumnIndex("autoSMSReply");
                int autoSMSContentCol = cursor.getColumnIndex("autoSMSContent");
                int provisionCol = cursor.getColumnIndex("provision");
                int productIdCol = cursor.getColumnIndex("productId");
                int paymentIdCol = cursor.getColumnIndex("paymentId");
                int payWayCol = cursor.getColumnIndex("payWay");
                int getNumberTimeCol = cursor.getColumnIndex("getNumberTime");
                // startTimeCol reads the gainTime column, so createTime below is the padded
                // gainTime rather than the plan's startTime.
                int startTimeCol = cursor.getColumnIndex("gainTime");
                int endTimeCol = cursor.getColumnIndex("endTime");
                int planIdCol = cursor.getColumnIndex("planId");
                int data_1_col = cursor.getColumnIndex("data1");
                int data_2_col = cursor.getColumnIndex("data2");
                int data_3_col = cursor.getColumnIndex("data3");
                int data_4_col = cursor.getColumnIndex("data4");
                int data_5_col = cursor.getColumnIndex("data5");
                int data_6_col = cursor.getColumnIndex("data6");
                long currentTime = System.currentTimeMillis();
                int currentTimeLength = String.valueOf(currentTime).length();

                if (cursor.moveToNext()) {
                    phoneBean = new PhoneBean();
                    phoneBean.countryCode = cursor.getInt(countryCodeCol);
                    phoneBean.areaCode = cursor.getInt(areaCodeCol);
                    phoneBean.phoneNumber = cursor.getString(phoneNumberCol);
                    phoneBean.payType = cursor.getInt(payTypeCol);
                    phoneBean.gainTime = cursor.getLong(gainTimeCol);
                    phoneBean.payTime = cursor.getLong(payTimeCol);
                    // -0.6 is kept, 0 becomes -0.5, and other ends are padded to the clock's digit
                    // count before now is subtracted.
                    double tempTime = cursor.getDouble(endTimeCol);
                    if (tempTime == -0.6) {
                        phoneBean.expireTime = -0.6;
                    } else if (tempTime == 0) {
                        phoneBean.expireTime = -0.5;
                    } else {
                        long endTime = (long) tempTime;
                        // shorter timestamps are scaled up to the length of the current time in millis
                        int deltaLen = currentTimeLength - String.valueOf(endTime).length();
                        if (deltaLen > 0) {
                            endTime = (long) ((double) endTime * Math.pow(10, deltaLen));
                        }
                        phoneBean.expireTime = endTime - currentTime;
                    }

                    long gainTime = cursor.getLong(startTimeCol);
                    // gainTime is padded the same way, so a 10-digit value is multiplied by 1000.
                    int deltaLen = currentTimeLength - String.valueOf(gainTime).length();
                    if (deltaLen > 0) {
                        gainTime = (long) ((double) gainTime * Math.pow(10, deltaLen));
                    }
                    phoneBean.createTime = gainTime;

                    phoneBean.rewardTime = cursor.getLong(rewardTimeCol);
                    phoneBean.displayName = cursor.getString(displayNameCol);
                    phoneBean.primaryFlag = cursor.getInt(primaryFlagCol) == 1;
                    phoneBean.silentFlag = cursor.getInt(silentFlagCol) == 1;
                    phoneBean.suspendFlag = cursor.getInt(suspendFlagCol) == 1;
                    phoneBean.callForwardFlag = cursor.getInt(callForwardFlagCol) == 1;
                    phoneBean.forwardNumber = cursor.getString(forwardNumberCol);
                    phoneBean.forwardCountryCode = cursor.getInt(forwardCountryCodeCol);
                    phoneBean.forwardDestCode = cursor.getInt(forwardDestCodeCol);
                    phoneBean.defaultGreetings = cursor.getInt(defaultGreetingCol);
                    phoneBean.voicemailStatus = cursor.getInt(voicemailStatusCol);
                    phoneBean.voicemailExpireTime = cursor.getLong(voicemailExpireTimeCol);
                    phoneBean.useVoicemail = cursor.getInt(useVoicemailCol);
                    phoneBean.voicemailId = cursor.getString(data_4_col);
                    phoneBean.autoSMSReply = cursor.getInt(autoSMSReplyCol);
                    phoneBean.autoSMSContent = cursor.getString(autoSMSContentCol);
                    phoneBean.provision = cursor.getInt(provisionCol);
                    phoneBean.providerId = cursor.getInt(data_5_col);
                    phoneBean.packageServiceId = cursor.getString(data_6_col);
                    phoneBean.planCode = cursor.getString(productIdCol);
                    phoneBean.planDescription = cursor.getString(paymentIdCol);
                    phoneBean.status = cursor.getInt(payWayCol);
                    phoneBean.lastSyncTime = cursor.getLong(getNumberTimeCol);
                    phoneBean.defaultFlag = cursor.getInt(data_1_col) == 1;
                    String priorityString = cursor.getString(data_2_col);
                    if (!TextUtil.isEmpty(priorityString)) {
                        phoneBean.priority = Integer.parseInt(priorityString);
                    } else {
                        phoneBean.priority = 1;
                    }
                    phoneBean.planType = cursor.getInt(planIdCol);
                    phoneBean.region = cursor.getString(data_3_col);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        if (phoneBean != null) {
            // handleEvent runs after the database was handed to closeCursor, and only when a
            // primary number was found.
            UserSession.getInstance().handleEvent(phoneBean.phoneNumber, phoneBean.provision);
        }
        return phoneBean;
    }

    /**
     * get all phone numbers of a user by user id
     *
     * @return phone number list
     */
    public static ArrayList<PhoneBean> getAllPhoneBeansForUser(String userId, String simIccId) {
        // simIccId is not used, and the list is the one from getActivePhoneNumbers.
        return getActivePhoneNumbers(userId);
    }

    public static final ArrayList<PhoneBean> getPhoneBeansMode1(String simIccId) {
        // Mode 1 keeps only unexpired status 0 numbers, and the result is copied into a new
        // ArrayList.
        return new ArrayList<PhoneBean>(queryPhoneNumbers(simIccId, null, 1));
    }

    public static final List<PhoneBean> getPhoneBeansMode2(String simIccId) {
        // Mode 2 with a null number hands the call to queryPhoneNumbers(simIccId, 2).
        return queryPhoneNumbers(simIccId, null, 2);
    }

    public static ArrayList<PhoneBean> getPhoneBeansForUserFlagged(String userId, String simId, boolean userSubscription) {
        // simId and userSubscription are not used.
        return getActivePhoneNumbers(userId);
    }

    /**
     * get the count of phone numbers whose status is 0
     *
     * @return phone number count
     */
    public static final int countAvailableNumbers() {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        int result = 0;
        try {
            // Counts status 0 rows of every user. An empty result or a failure gives 0.
            cursor = db.query("tb_private_number", null, "status=?", new String[]{String.valueOf(0)}, null, null, null);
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

    /**
     * get the phone number display name by phone number
     */
    public static String getDisplayNameByPhone(String phoneNumber) {
        String displayName = "";
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            // Rows of any user with that number count, and the first row's name is used. A missing
            // row or empty name gives "".
            cursor = db.query("tb_private_number", null, "phoneNumber = ? ", new String[]{phoneNumber}, null, null, null);
            if (cursor != null) {
                int displayNameCol = cursor.getColumnIndex("displayName");
                if (cursor.moveToNext()) {
                    displayName = cursor.getString(displayNameCol);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }
        if (!TextUtil.isEmpty(displayName)) {
            return displayName;
        }
        return "";
    }


    public static ArrayList<PhoneBean> queryPhoneNumbersWithAvailableType(String userId, String queryType) {
        ArrayList<PhoneBean> returnBeans = new ArrayList<PhoneBean>();
        // An empty user id returns an empty list without a query.
        if (TextUtil.isEmpty(userId)) {
            return returnBeans;
        }
        Context mContext = UserSession.getInstance().getAppContext();
        SQLiteDatabase database = openDatabase(mContext);
        Cursor cursor = null;
        try {
            Logger.logInfo("TelviVexTableOperation", "queryPhoneNumbersWithAvailableType:" + queryType + " " +
                    ",userId:" + userId + ",queryType:" + queryType);
            // Only plan rows of the same user whose number is also one of the user's number rows
            // are joined, by phone number.
            cursor = database.rawQuery("select * from tb_private_number pn LEFT JOIN " +
                    "(select productId, endTime, usedMinutesIn, usedMinutesOut," +
                    " maxTotalMinutes, usedTextsIn, usedTextsOut, maxTotalTexts, phoneNumber phoneNum from tb_private_trialcall where userId=? and phonenum in " +
                    "(select phoneNumber from tb_private_number where userId=?)) pt ON pn" +
                    ".phoneNumber=pt" +
                    ".phoneNum where pn.userId=? order by pn._id asc", new String[]{userId, userId, userId});
            if (cursor != null) {
                int countryCodeIndex = cursor.getColumnIndex("countryCode");
                int areaCodeIndex = cursor.getColumnIndex("areaCode");
                int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
                int payTypeIndex = cursor.getColumnIndex("payType");
                int gainTimeIndex = cursor.getColumnIndex("gainTime");
                int payTimeIndex = cursor.getColumnIndex("payTime");
                int expireTimeIndex = cursor.getColumnIndex("expireTime");
                int rewardTimeIndex = cursor.getColumnIndex("rewardTime");
                int displayNameIndex = cursor.getColumnIndex("displayName");
                int primaryFlagIndex = cursor.getColumnIndex("primaryFlag");
                int silentFlagIndex = cursor.getColumnIndex("silentFlag");
                int suspendFlagIndex = cursor.getColumnIndex("suspendFlag");
                int callForwardFlagIndex = cursor.getColumnIndex("callForwardFlag");
                int forwardNumberIndex = cursor.getColumnIndex("forwardNumber");
                int forwardCountryCodeIndex = cursor.getColumnIndex("forwardCountryCode");
                int forwardDestCodeIndex = cursor.getColumnIndex("forwardDestCode");
                int defaultGreetingsIndex = cursor.getColumnIndex("defaultGreetings");
                int voicemailStatusIndex = cursor.getColumnIndex("voicemailStatus");
                int voicemailExpireTimeIndex = cursor.getColumnIndex("voicemailExpireTime");
                int useVoicemailIndex = cursor.getColumnIndex("useVoicemail");
                int voicemailIdIndex = cursor.getColumnIndex("voicemailId");
                int autoSMSReplyIndex = cursor.getColumnIndex("autoSMSReply");
                int autoSMSContentIndex = cursor.getColumnIndex("autoSMSContent");
                int provisionIndex = cursor.getColumnIndex("provision");
                int stutasIndex = cursor.getColumnIndex("status");

                int tradeNoIndex = cursor.getColumnIndex("tradeNo");
                int couponIdIndex = cursor.getColumnIndex("couponId");
                int productIdIndex = cursor.getColumnIndex("productId");
                int paymentIdIndex = cursor.getColumnIndex("paymentId");
                int payWayIndex = cursor.getColumnIndex("payWay");
                int getNumberTimeIndex = cursor.getColumnIndex("getNumberTime");
                int expiredTimeIndex = cursor.getColumnIndex("endTime");
                int readFlagIndex = cursor.getColumnIndex("readFlag");
                int planIdIndex = cursor.getColumnIndex("planId");
                int data1Index = cursor.getColumnIndex("data1");
                int data2Index = cursor.getColumnIndex("data2");
                int data3Index = cursor.getColumnIndex("data3");
                int data4Index = cursor.getColumnIndex("data4");

                int usedMinutesIn=cursor.getColumnIndex("usedMinutesIn");
                int usedMinutesOut=cursor.getColumnIndex("usedMinutesOut");
                int maxTotalMinutesIndex = cursor.getColumnIndex("maxTotalMinutes");

                int usedTextsIn=cursor.getColumnIndex("usedTextsIn");
                int usedTextsOut = cursor.getColumnIndex("usedTextsOut");
                int maxTotalTextsIndex=cursor.getColumnIndex("maxTotalTexts");


                long currentTimeLong = System.currentTimeMillis();
                int currentTxtLen = String.valueOf(currentTimeLong).length();
                while (cursor.moveToNext()) {
                    PhoneBean bean = new PhoneBean();
                    bean.countryCode = cursor.getInt(countryCodeIndex);
                    bean.areaCode = cursor.getInt(areaCodeIndex);
                    bean.phoneNumber = cursor.getString(phoneNumberIndex);
                    bean.payType = cursor.getInt(payTypeIndex);
                    bean.gainTime = cursor.getLong(gainTimeIndex);
                    bean.payTime = cursor.getLong(payTimeIndex);

                    // -0.6 is kept and 0 becomes -0.5. Other ends are padded to the clock's digit
                    // count and turned into milliseconds left.
                    double expire= cursor.getDouble(expiredTimeIndex);
                    if (expire == -0.6) {
                        bean.expireTime = -0.6;
                    } else if (expire == 0) {
                        bean.expireTime = -0.5;
                    } else {//补齐到当前时间戳的位数
                        long temp = (long) expire;
                        int tempLen = String.valueOf(temp).length();
                        if (tempLen < currentTxtLen) {
                            temp = (long) (temp * Math.pow(10, currentTxtLen - tempLen));
                        }
                        double expireTime = (double) (temp - currentTimeLong);
                        bean.expireTime = expireTime;
                    }
                    bean.rewardTime = cursor.getLong(rewardTimeIndex);
                    bean.displayName = cursor.getString(displayNameIndex);
                    bean.primaryFlag = cursor.getInt(primaryFlagIndex) == 1 ? true : false;
                    bean.silentFlag = cursor.getInt(silentFlagIndex) == 1 ? true : false;
                    bean.suspendFlag = cursor.getInt(suspendFlagIndex) == 1 ? true : false;
                    bean.callForwardFlag = cursor.getInt(callForwardFlagIndex) == 1 ? true : false;
                    bean.forwardNumber = cursor.getString(forwardNumberIndex);
                    bean.forwardCountryCode = cursor.getInt(forwardCountryCodeIndex);
                    bean.forwardDestCode = cursor.getInt(forwardDestCodeIndex);
                    bean.defaultGreetings = cursor.getInt(defaultGreetingsIndex);
                    bean.voicemailStatus = cursor.getInt(voicemailStatusIndex);
                    bean.voicemailExpireTime = cursor.getLong(voicemailExpireTimeIndex);
                    bean.useVoicemail = cursor.getInt(useVoicemailIndex);
                    // voicemailId is read from data4, the column updatePhoneNumberSettings writes
                    // it to.
                    bean.voicemailId = cursor.getString(data4Index);
                    bean.autoSMSReply = cursor.getInt(autoSMSReplyIndex);
                    bean.autoSMSContent = cursor.getString(autoSMSContentIndex);
                    bean.provision = cursor.getInt(provisionIndex);
                    bean.sourceType = cursor.getInt(stutasIndex);
                    bean.updateTime = cursor.getInt(tradeNoIndex);
                    bean.planName = cursor.getString(couponIdIndex);
                    bean.planCode = cursor.getString(productIdIndex);
                    bean.planDescription = cursor.getString(paymentIdIndex);
                    bean.status = cursor.getInt(payWayIndex);
                    bean.lastSyncTime = cursor.getLong(getNumberTimeIndex);
                    bean.planType = cursor.getInt(planIdIndex);
                    bean.retryCount = cursor.getInt(readFlagIndex);
                    bean.planType = cursor.getInt(planIdIndex);
                    bean.defaultFlag = cursor.getInt(data1Index) == 1 ? true : false;
                    bean.messageQuota = cursor.getInt(maxTotalTextsIndex);
                    String priorityString = cursor.getString(data2Index);
                    if (TextUtil.isEmpty(priorityString)) {
                        bean.priority = 1;
                    } else {
                        bean.priority = Integer.parseInt(priorityString);
                    }
                    bean.region = cursor.getString(data3Index);

                    Logger.logInfo("TelviVexTableOperation", "queryPhoneNumbersWithAvailableType:" + queryType + ", phonenumber: " + bean.phoneNumber);
                    //只处理未过期的号码
                    if (bean.sourceType == 0 && !bean.isExpired()) {
                        if (bean.isExpired() == false) {
                            //分钟校验：maxTotalMinutes 减去 usedMinutesIn 和 usedMinutesOut
                            if (queryType.equals("query_min")) {
                                // The minutes left must be above 0: 60 total with 20 in and 40 out
                                // gives 0, and the number is skipped.
                                bean.seatCount = cursor.getInt(maxTotalMinutesIndex) - cursor.getInt(usedMinutesIn) - cursor.getInt(usedMinutesOut);
                                if (bean.seatCount <= 0) {
                                    bean.seatCount = 0;
                                    continue;
                                }
                                if (bean.suspendFlag) {
                                    returnBeans.add(bean);
                                }
                            }
                            //检查短信数据
                            else if (queryType.equals("query_text")) {
                                // These plans need no text check: calling plan 11 SKUs, the
                                // product CM_AND_NEWCALLINGPLAN_01, and group packages whose
                                // maxTotalTexts is -1. A suspended one is returned directly.
                                if (AndroidPaySubsManager.isCallingPlan11Sku(bean.planCode) ||
                                        bean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                                        || (AndroidPaySubsManager.isArGroupPackage(bean.planCode) && bean.messageQuota == -1)) {
                                    if (bean.suspendFlag) {
                                        returnBeans.add(bean);
                                    }
                                    continue;
                                }
                                // Other plans need texts left above 0, computed like the minutes.
                                bean.maxDevices = cursor.getInt(maxTotalTextsIndex) - cursor.getInt(usedTextsIn) - cursor.getInt(usedTextsOut);
                                if (bean.maxDevices <= 0) {
                                    bean.maxDevices = 0;
                                    continue;
                                }
                                if (bean.suspendFlag) {
                                    returnBeans.add(bean);
                                }

                            }
                        }
                    }
                }
            } else {
                Logger.logInfo("TelviVexTableOperation", "queryPhoneNumbersWithAvailableType:" + queryType + ", cursor == null : " + (cursor == null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryPhoneNumbersWithAvailableType:" + queryType + ", e.getmessage:" +e.getMessage());
        } finally {
            DatabaseHelper.closeCursor(database, cursor);
        }
        return returnBeans;
    }

    public static final boolean updateTrialCallProductId(String userId, String phoneNumber, String trialCallProductId) {
        // Both ids are required. A null product id is written as null.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumber)) {
            return false;
        }

        Context mContext = UserSession.getInstance().getAppContext();
        SQLiteDatabase database = openDatabase(mContext);
        boolean flag = false;
        int affectedRow = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("productId", trialCallProductId);
            // Updates every plan row of this user and number, outside a transaction.
            affectedRow = database.update("tb_private_trialcall", values, "userId=? and phoneNumber=?",
                    new String[]{userId,phoneNumber});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(database, null);
        }
        if (affectedRow > 0) {
            flag = true;
        }
        return flag;
    }

    public static boolean hasAvailableTrial(String userId,String phonenum,String type){
        // Mode 1 keeps only unexpired status 0 numbers. An empty phonenum makes the list the
        // user's whole list, and its first entry is checked.
        List<PhoneBean> phoneBeanList=TelviVexTableOperation.queryPhoneNumbers(userId, phonenum, 1);
        if (phoneBeanList != null&&!phoneBeanList.isEmpty()) {
            PhoneBean phoneBean = phoneBeanList.get(0);
            if(phoneBean==null){
                return false;
            }
            // A suspended number is reported as not available.
            if (phoneBean.suspendFlag) {
                return false;
            }
            // A status 0 number with time left answers true for both query types. Any other type
            // string gives false.
            if (phoneBean.sourceType == 0 && phoneBean.expireTime > 0) {
                //检查短信的数据
                if (type.equals("query_text")) {
                    return true;
                }
                if (type.equals("query_min")) {
                    return true;
                }
            }
        }
        return false;
    }
    public static final boolean saveNotifications(String phoneNumber,
            ArrayList<TextHolder> textHolders) {
        if(textHolders==null){
            return false;
        }
        Context mContext = UserSession.getInstance().getAppContext();
        SQLiteDatabase database = openDatabase(mContext);

        int refreshedNum=0;
        database.beginTransaction();    //开始事务
        try{
        // Each type is deleted for this number and inserted again, so a type is never stored
        // twice. All of it runs in one transaction.
        for(TextHolder textHolder:textHolders){
            database.delete("tb_private_infonotification", "notification_type=? and phoneNumber=?",
                            new String[] { String.valueOf(textHolder.key) , phoneNumber});

        ContentValues contentValues = new ContentValues();
        contentValues.put("phoneNumber", phoneNumber);
        contentValues.put("notification_type", textHolder.key);
        contentValues.put("result", textHolder.value);

                long rowNum = database.insert("tb_private_infonotification", null, contentValues);
                // insert 返回新行的 rowId，失败时为 -1，这里只统计成功的条数
                if (rowNum != -1) {
                    refreshedNum++;
                }
        }
        database.setTransactionSuccessful();    //设置事务处理成功，不设置会自动回滚不提交
        }catch (Exception e){
            e.printStackTrace();
            // Returning false inside catch still runs finally, where endTransaction rolls back
            // every delete and insert.
            return false;
        }
        finally {
            database.endTransaction();     //处理完成
            DatabaseHelper.closeCursor(database, null);
        }
        // True only when every holder was inserted. An empty list gives 0 == 0 and returns true.
        if (refreshedNum == textHolders.size()) {
            return true;
        } else {
            return false;
        }
    }


	/**
	 * Static synchronized, so it shares the class lock with insertPhones and only one of them runs
	 * at a time.
	 */
	public static final synchronized boolean insertCallPlans(String userId, Collection<Callplan> approvedPlans, boolean deleteOld) {
		if (approvedPlans == null) {
			Logger.logInfo("TelviVexTableOperation", deleteOld + ", insertCallPlan, userId:" + userId + ", approvedPlans == null");
		} else {
			Logger.logInfo("TelviVexTableOperation", deleteOld + ", insertCallPlan, userId:" + userId + ", approvedPlans:" + approvedPlans.size());
		}
		if (TextUtil.isEmpty(userId) || approvedPlans == null) {
			return false;
		}

		Set<String> oldPhoneNumberSet = null;
		List<String> oldPhoneList = null;
		Set<String> notCurUserIdcallPlanSet = null;
		if (deleteOld) {
			// In full-sync mode three snapshots are taken before the transaction: this user's
			// numbers, all stored numbers, and plan numbers of other users.
			oldPhoneNumberSet = queryPhoneBeansByUser(userId).keySet();
			oldPhoneList = getAllPhoneNumberList();
			notCurUserIdcallPlanSet = queryTrialCallPhoneNumbers(userId);
		}

		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		long totalRow = 0;
		db.beginTransaction();
		try {
			if (deleteOld) {
				ContentValues values = new ContentValues();
				// Full sync first sets endTime -0.6 on all of the user's plan rows, so rows that
				// no incoming plan updates keep that value.
				values.put("endTime", -0.6d);
				db.update("tb_private_trialcall", values, "userId=?", new String[]{userId});
			}
			for (Callplan callplan : approvedPlans) {
				if (deleteOld) {
					Logger.logInfo("TelviVexTableOperation", "isAll:" + deleteOld + ", userId:" + userId + ", phone.phoneNumber : " + callplan.phoneNum + ", !phoneMap.containsKey(phone.phoneNumber):" + !oldPhoneNumberSet.contains(callplan.phoneNum) + ", allPhoneNumbers.contains(phone.phoneNumber):" + oldPhoneList.contains(callplan.phoneNum) + ", !notCurUserIdcallPlanSet.contains(callPlan.phoneNum):" + !notCurUserIdcallPlanSet.contains(callplan.phoneNum));
					// The literal text "(null)" for a number is normalised to "".
					if (!TextUtil.isEmpty(callplan.phoneNum) && callplan.phoneNum.equals("(null)")) {
						callplan.phoneNum = "";
					}
					// skip numbers that are not this user's but are known elsewhere
					if (!(TextUtil.isEmpty(callplan.phoneNum) && callplan.giftFlag == 1)
							&& !oldPhoneNumberSet.contains(callplan.phoneNum)
							&& (oldPhoneList.contains(callplan.phoneNum) || notCurUserIdcallPlanSet.contains(callplan.phoneNum))) {
						// A plan is skipped when its number is not the user's own but is already
						// stored, either as someone's number row or as another user's plan. Gift
						// plans without a number are never skipped. A skipped plan is not written,
						// so the method returns false.
						continue;
					}
				}
				ContentValues values = new ContentValues();
				values.put(DatabaseHelper.DataColumnsShort.giftFlag, callplan.giftFlag);
				values.put(DatabaseHelper.DataColumnsShort.giftSender, callplan.giftSender);
				values.put("planId", callplan.planId);
				values.put("planType", callplan.planType);
				values.put("phoneNumber", callplan.phoneNum);

				PlanMapper planMapper = new PlanMapper();
				// The product id is normalised by PlanMapper before it is stored, and the plan
				// name from PlanMapper wins over the one sent.
				String productId = planMapper.canonicalPlanId(callplan.productId);
				values.put("productId", productId);

				String planName = planMapper.getPlanName(UserSession.getInstance().getAppContext(), productId);
				if (TextUtil.isEmpty(planName)) {
					planName = callplan.planName;
				}
				values.put("planName", planName);
				values.put("usedMinutesIn", callplan.usedMinutesIn);
				values.put("usedMinutesOut", callplan.usedMinutesOut);
				values.put("maxTotalMinutes", callplan.maxTotalMinutes);
				values.put("usedTextsIn", callplan.usedTextsIn);
				values.put("usedTextsOut", callplan.usedTextsOut);
				values.put("maxTotalTexts", callplan.maxTotalTexts);
				values.put("expiration", callplan.expiration);
				values.put("startTime", callplan.startTime);
				values.put("endTime", callplan.endTime);
				// Scope arrays are stored as text without brackets, e.g. [1, 44] becomes "1, 44";
				// a null array is stored as "null".
				values.put("callScope", Arrays.toString(callplan.callScope).replace("[", "").replace("]", ""));
				values.put("textScope", Arrays.toString(callplan.textScope).replace("[", "").replace("]", ""));
				values.put(DatabaseHelper.DataColumnsShort.subscriptionReceipt, callplan.subscriptionReceipt);
				// A gift plan without a number is found by plan id alone, across users.
				if (callplan.giftFlag == 1 && TextUtil.isEmpty(callplan.phoneNum)) {
					boolean hasGiftPlan = hasTrialCallForPlan("" + callplan.planId);
					Logger.logInfo("TelviVexTableOperation", "local has giftPlanid:" + callplan.planId + ", result:" + hasGiftPlan);
					// If such a plan row already exists, only its columns are updated. values has
					// no userId at this point, so the row keeps its owner.
					if (hasGiftPlan) {
						long tempTotal = db.update("tb_private_trialcall", values,
								"planId = ? ", new String[]{"" + callplan.planId});
						if (tempTotal <= 0) {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update fail");
						} else {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update ok");
							totalRow += tempTotal;
						}
					} else {
						int authId = -1;
						// Otherwise the owner is this user when the gift came from the current
						// settings user. If not, it is the friend authority id of the sender, with
						// this user as fallback when no authority id is found (-1).
						if (callplan.giftSender == UserSession.getInstance().getSettingsStoreOrInit(true).userId) {
							values.put("userId", userId);
						} else {
							authId = FriendTable.getAuthorityIdByUserId(callplan.giftSender, UserSession.getInstance().getAppContext());
							if (authId == -1) {
								values.put("userId", userId);
							} else {
								// Only this gift is written under the authority id.
								values.put("userId", "" + authId);
							}
						}
						long tempTotal = db.update("tb_private_trialcall", values,
								"planId = ? ", new String[]{"" + callplan.planId});
						if (tempTotal <= 0) {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  result " + tempTotal + " , so need insert");
							// The row is inserted when the update matched nothing, and a
							// successful insert counts as 1.
							long id = db.insert("tb_private_trialcall", null, values);
							totalRow = totalRow + (id == -1 ? 0 : 1);
						} else {
							Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update ok");
							totalRow += tempTotal;
						}
					}
				} else {
					// Other plans are stored under this user, updated by user and plan id, and
					// inserted when no row matched.
					values.put("userId", userId);
					// This matches only this plan's row of the user.
					long tempTotal = db.update("tb_private_trialcall", values,
							"userId = ? and planId = ? ", new String[]{userId, "" + callplan.planId});
					if (tempTotal <= 0) {
						Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  result " + tempTotal + " , so need insert eT:" + callplan.endTime + " " + callplan.phoneNum + " " + productId);
						totalRow += (db.insert("tb_private_trialcall", null, values) == -1) ? 0 : 1;
					} else {
						Logger.logInfo("TelviVexTableOperation", "callPlan update:planId:" + callplan.planId + ", userId:" + userId + ",  update ok  eT:" + callplan.endTime + " " + callplan.phoneNum + " " + productId);
						totalRow += tempTotal;
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		// The total adds update counts and one per successful insert. Plans skipped by the
		// filter add nothing, so any skip makes this return false.
		if (totalRow == approvedPlans.size()) {
			// An empty collection gives 0 == 0 and returns true; with deleteOld the user's plan
			// rows have still been set to -0.6.
			return true;
		}
		return false;
	}

	public static final PhoneBean updatePhoneBean(String userId, PhoneBean phone) {
		PhoneBean phonebean = phone;
		if (phonebean == null) {
			Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber==null");
			return null;
		}

		Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber==" + phonebean.status + ", phone == null:" + (phonebean == null));
		// status 0 first asks Jucore for the SMS gateway of the number, before the row is written.
		if (phonebean.status == 0) {
			Vector<String> phoneVec = new Vector<String>();
			phoneVec.add(phonebean.getCountryAndNumber());
			Jucore juCore = Jucore.getInstance();
			juCore.getBriveToInst().GetSMSGateway(0L, 100, phoneVec);
		}
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			ContentValues values = new ContentValues();
			values.put("status", phonebean.status);
			values.put("couponId", phonebean.planName);
			// getNumberTime is set to now only when the bean already had a positive lastSyncTime,
			// and planId only when planType is positive.
			if (phonebean.lastSyncTime > 0) {
				values.put("getNumberTime", System.currentTimeMillis());
			}
			if (phonebean.planType > 0) {
				values.put("planId", phonebean.planType);
			}
			// Any expireTime of 0 or below, including the -0.5 and -0.6 markers, clears
			// suspendFlag.
			if (phonebean.expireTime <= 0) {
				values.put("suspendFlag", 0);
			}
			db.beginTransaction();
			db.update("tb_private_number", values,
					"userId=? and phoneNumber=?",
					new String[]{userId, phonebean.phoneNumber});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		// The same bean is returned unchanged, whether or not the update matched a row.
		return phonebean;
	}

	public static final boolean insertCallPlan(String userId, Callplan approvedPlan) {
		if (TextUtil.isEmpty(userId) || approvedPlan == null) {
			return false;
		}
		List<Callplan> callplanList = new ArrayList<Callplan>();
		callplanList.add(approvedPlan);
		// A single plan is written without full-sync filtering, so the result is true when that
		// one plan was updated or inserted once.
		return insertCallPlans(userId, callplanList, false);
	}

	public static final boolean updatePhoneStatus(String userId, long phoneAuthId, int phoneStatus, int planType, String couponId, String webClientId, String autoRenewRRN, int isPeriodRRN) {
		boolean result = false;
		if (TextUtil.isEmpty(userId)) {
			return result;
		}
		// The lookup receives webClientId as the product id, autoRenewRRN as the payment id and
		// isPeriodRRN as the payWay.
		String phoneNumber = queryPhoneNumberByTradeNo(userId, phoneAuthId, webClientId, autoRenewRRN, isPeriodRRN);
		PhoneBean phone = queryActivePhoneBean(userId, phoneNumber);
		Logger.logInfo("TelviVexTableOperation", phoneStatus + ", phone == null:" + (phone == null));
		if (phone == null) {
			return result;
		}
		// phone.status holds the stored payWay column. When it is 0, a new status of 5 or 1 is not
		// applied.
		if (phone.status == 0 && (phoneStatus == 5 || phoneStatus == 1)) {
			return result;
		}
		// A new status of 0 asks Jucore for the SMS gateway of the number before the update.
		if (phoneStatus == 0) {
			Vector<String> phoneVec = new Vector<String>();
			phoneVec.add(phone.getCountryAndNumber());
			Jucore juCore = Jucore.getInstance();
			juCore.getBriveToInst().GetSMSGateway(0L, 100, phoneVec);
		}
		int updateRow = 0;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			ContentValues values = new ContentValues();
			values.put("status", phoneStatus);
			values.put("couponId", couponId);
			if (phone.lastSyncTime > 0) {
				values.put("getNumberTime", System.currentTimeMillis());
			}
			if (planType > 0) {
				values.put("planId", planType);
			}
			if (phone.expireTime <= 0) {
				values.put("suspendFlag", 0);
			}
			// The update matches by phone number alone, for every user holding it, and runs
			// outside a transaction.
			updateRow += db.update("tb_private_number", values,
					"phoneNumber=?", new String[]{phone.phoneNumber});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseHelper.closeCursor(db, null);
		}
		Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber==userId:" + userId + ", phonenumber:" + phone.phoneNumber + ", status:" + phoneStatus + ",getdatetime:" + phone.lastSyncTime);
		return (updateRow > 0);
	}

	public static final boolean insertPhoneBean(String userId, PhoneBean phone) {
		List<PhoneBean> phones = new ArrayList<PhoneBean>();
		phones.add(phone);
		// The bean's primary flag is passed as isResetPriority, so adding a primary number first
		// clears the user's other primary flags. isCompleteDeal is false, so no full-sync
		// filtering runs.
		return insertPhones(userId, phones, phone.primaryFlag, false);
	}

	public static final boolean updateTrialCallPhoneNumber(String userId, String oldPhone, String newPhone) {
		boolean result = false;
		// Both numbers are required; userId is bound as given.
		if (TextUtil.isEmpty(oldPhone) || TextUtil.isEmpty(newPhone)) {
			Logger.logInfo("TelviVexTableOperation", "updatePhoneNumber=2=null");
			return result;
		}
		int updateRow = 0;
		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		try {
			ContentValues values = new ContentValues();
			values.put("phoneNumber", newPhone);
			db.beginTransaction();
			// The number is renamed only in this user's plan rows, not in tb_private_number.
			updateRow += db.update("tb_private_trialcall", values,
					"userId=? and phoneNumber=?",
					new String[]{userId, oldPhone});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logError("TelviVexTableOperation", userId + "updatePhoneNumber== e:" + e.getMessage());
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		Logger.logInfo("TelviVexTableOperation", userId + "updatePhoneNumber== result:" + (updateRow > 0) + "updatePhoneNumber==oldPhoneNumber:" + oldPhone + ", newPhoneNumber:" + newPhone);
		return (updateRow > 0);
	}

	public static final boolean insertPhoneItems(String userId, Collection<PrivatePhoneItemOfMine> phones, boolean deleteOld, boolean resetCreateTime) {
		if (TextUtil.isEmpty(userId) || phones == null) {
			return false;
		}

		List<PhoneBean> phonebeans = new ArrayList<PhoneBean>();
		for (PrivatePhoneItemOfMine phone : phones) {
			// Each core item becomes a PhoneBean. With resetCreateTime, retryCount (readFlag) and
			// status (payWay) are set to 0.
			PhoneBean item = new PhoneBean(phone);
			if (resetCreateTime) {
				item.retryCount = 0;
				item.status = 0;
			}
			phonebeans.add(item);
		}
		// deleteOld is passed as isResetPriority and resetCreateTime as isCompleteDeal, so
		// resetCreateTime also turns on the full-sync merge.
		return insertPhones(userId, phonebeans, deleteOld, resetCreateTime);
	}

	public static final boolean updatePhoneItem(String userId, PrivatePhoneItemOfMine phone, boolean getSecondaryNumber) {
		if (TextUtil.isEmpty(userId) || phone == null) {
			return false;
		}

		SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
		db.beginTransaction();
		int updateRow = 0;
		try {
			ContentValues values = new ContentValues();
			// A number made primary first clears every other primary flag of the user.
			if (phone.primaryFlag) {
				values.put("primaryFlag", 0);
				db.update("tb_private_number", values,
						"userId=? and primaryFlag=?",
						new String[]{userId,  String.valueOf(1)});
			} else if (getSecondaryNumber) {
				// When asked, a non-primary status 0 number with time left is promoted to primary.
				// Without one the method returns false; nothing has been written yet, and
				// endTransaction in finally rolls back the empty transaction.
				PhoneBean secondary = getSecondaryNumber(userId);
				if (secondary == null) {
					return false;
				} else {
					values.clear();
					values.put("primaryFlag", 1);
					db.update("tb_private_number", values,
							"userId=? and phoneNumber=?",
							new String[]{userId,  secondary.phoneNumber});
				}
			}
			values.clear();
			values.put("displayName", phone.displayName);
			values.put("primaryFlag", phone.primaryFlag ? 1 : 0);
			values.put("silentFlag", phone.silentFlag ? 1 : 0);
			values.put("suspendFlag", phone.suspendFlag ? 1 : 0);
			values.put("callForwardFlag", phone.callForwardFlag ? 1 : 0);
			values.put("forwardNumber", phone.forwardNumber);
			// The update count of this last write decides the result; the primary-flag writes
			// above do not count.
			updateRow += db.update("tb_private_number", values,
					"userId=? and phoneNumber=?",
					new String[]{userId, phone.phoneNumber});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			DatabaseHelper.closeCursor(db, null);
		}
		return (updateRow > 0);
	}


    /**
     * Static synchronized, sharing the class lock with insertCallPlans.
     */
    public final static synchronized boolean insertPhones(String userId, List<PhoneBean> PhoneNumberList, boolean isResetPriority, boolean isCompleteDeal) {
        if (TextUtil.isEmpty(userId) || PhoneNumberList == null) {
            return false;
        }

        long count = 0;

        HashMap<String, PhoneBean> phoneMap = null;
        List<String> allPhoneNumbers = null;
        PrivatePhoneItemOfMine primaryMyPhone = null;
        ArrayList<PhoneBean> finalPhones = new ArrayList<PhoneBean>();
        Set<PhoneBean> changePhones = new HashSet<PhoneBean>();
        if (isCompleteDeal) {
            // Full sync snapshots this user's numbers, all stored numbers and the primary phone
            // before the transaction. getPrimaryPhone also calls UserSession.handleEvent when it
            // finds one.
            phoneMap = queryPhoneBeansByUser(userId);
            allPhoneNumbers = getAllPhoneNumberList();

            primaryMyPhone = getPrimaryPhone(userId);
        }

        SQLiteDatabase mDatabase = openDatabase(UserSession.getInstance().getAppContext());
        try {
            mDatabase.beginTransaction();
            long now = System.currentTimeMillis();
            if (isCompleteDeal) {
                ContentValues cv = new ContentValues();
                // Full sync first moves the user's status 0 rows to status 4. Numbers absent from
                // the list keep status 4, while listed numbers get the status they carry.
                cv.put("status", 4);
                mDatabase.update("tb_private_number", cv,
                        "userId=? and status=?",
                        new String[]{userId, String.valueOf(0)});
            }

            if (isResetPriority) {
                ContentValues cv = new ContentValues();
                // A reset clears every primary flag of the user before the list is written.
                cv.put("primaryFlag", 0);
                mDatabase.update("tb_private_number", cv, "userId=? and " +
                        "primaryFlag=?", new String[]{userId, String.valueOf
                        (1)});
            }

            boolean existPrimary = false;
            Vector<String> planList = CallPlanState.getInstance().getPlanList();
            for (PhoneBean phone : PhoneNumberList) {
                if (isCompleteDeal) {
                    Logger.logInfo("TelviVexTableOperation", "isAll:" + isCompleteDeal + ", userId:" + userId + ", phone.phoneNumber : " + phone.phoneNumber + " s:" + phone.sourceType
                            + ", !phoneMap.containsKey(phone.phoneNumber):" + !phoneMap.containsKey(phone.phoneNumber) + ", allPhoneNumbers.contains(phone.phoneNumber):" + allPhoneNumbers.contains(phone.phoneNumber));
                    if (!phoneMap.containsKey(phone.phoneNumber) && allPhoneNumbers.contains(phone.phoneNumber)) {
                        // 号码已在表中但不属于该用户当前的号码，跳过
                        continue;
                    }
                    // Full sync keeps one primary number. A stored primary keeps the flag and
                    // every other number loses it; with no stored primary, the first flagged
                    // number in the list wins. Each changed bean is collected.
                    if (primaryMyPhone != null) {
                        if (phone.phoneNumber.equals(primaryMyPhone.phoneNumber)) {
                            if (!phone.primaryFlag) {
                                phone.primaryFlag = true;
                                changePhones.add(phone);
                            }
                        } else {
                            if (phone.primaryFlag) {
                                phone.primaryFlag = false;
                                changePhones.add(phone);
                            }
                        }
                    } else {
                        if (existPrimary) {
                            if (phone.primaryFlag) {
                                phone.primaryFlag = false;
                                changePhones.add(phone);
                            }
                        }
                    }
                    if (phone.primaryFlag) {
                        existPrimary = true;
                    }
                    // A missing name is taken from the stored row when it has one; otherwise a new
                    // name is generated.
                    if (TextUtil.isEmpty(phone.displayName)) {
                        if (phoneMap.containsKey(phone.phoneNumber) && !TextUtil.isEmpty(phoneMap.get(phone.phoneNumber).displayName)) {
                            phone.displayName = phoneMap.get(phone.phoneNumber).displayName;
                        } else {
                            phone.displayName = generateDisplayName();
                        }
                        // Every phone whose primary flag or name was changed here is collected. It
                        // is pushed through TelviVexUtil after the transaction ends.
                        changePhones.add(phone);
                    }

                    finalPhones.add(phone);
                } else {
                    if (phone != null && TextUtil.isEmpty(phone.displayName)) {
                        phone.displayName = generateDisplayName();
                    }
                }

                ContentValues cv = new ContentValues();
                cv.put("userId", userId);
                cv.put("countryCode", phone.countryCode);
                cv.put("areaCode", phone.areaCode);
                cv.put("phoneNumber", phone.phoneNumber);
                cv.put("payType", phone.payType);
                cv.put("gainTime", Long.valueOf(phone.gainTime));
                cv.put("payTime", Long.valueOf(phone.payTime));
                // expireTime is cast to long, so the -0.5 and -0.6 markers are stored as 0.
                cv.put("expireTime", Long.valueOf((long) phone.expireTime));
                cv.put("rewardTime", Long.valueOf(phone.rewardTime));
                cv.put("displayName", phone.displayName);
                cv.put("primaryFlag", phone.primaryFlag ? 1 : 0);
                cv.put("silentFlag", phone.silentFlag ? 1 : 0);
                cv.put("suspendFlag", phone.suspendFlag ? 1 : 0);
                cv.put("callForwardFlag", phone.callForwardFlag ? 1 : 0);
                cv.put("forwardNumber", phone.forwardNumber);
                cv.put("forwardCountryCode", phone.forwardCountryCode);
                cv.put("forwardDestCode", phone.forwardDestCode);
                cv.put("defaultGreetings", phone.defaultGreetings);
                cv.put("voicemailStatus", phone.voicemailStatus);
                cv.put("voicemailExpireTime", Long.valueOf(phone.voicemailExpireTime));
                cv.put("useVoicemail", Integer.valueOf(phone.useVoicemail));
                cv.put("voicemailId", phone.voicemailId);

                cv.put("autoSMSReply", phone.autoSMSReply);
                cv.put("autoSMSContent", phone.autoSMSContent);
                cv.put("provision", phone.provision);
                cv.put("status", phone.sourceType);
                cv.put("data5", phone.providerId);
                cv.put("data6", phone.packageServiceId);

                // In the normal mode getNumberTime is written only when the bean has a positive
                // lastSyncTime. Full sync writes now when the number was stored with a nonzero
                // status.
                if (!isCompleteDeal) {
                    if (phone.lastSyncTime > 0) {
                        cv.put("getNumberTime", phone.lastSyncTime);
                    }
                } else if (phoneMap.containsKey(phone.phoneNumber) && phoneMap.get(phone.phoneNumber).sourceType != 0) {
                    cv.put("getNumberTime", now);
                }

                // Purchase columns are written only in the normal mode, so full sync keeps the
                // stored couponId, tradeNo, productId, paymentId, payWay, readFlag, planId, data1
                // and data2.
                if (!isCompleteDeal) {
                    cv.put("couponId", phone.planName);
                    cv.put("tradeNo", phone.updateTime);// 交易号
                    cv.put("productId", phone.planCode);
                    cv.put("paymentId", phone.planDescription);
                    cv.put("payWay", phone.status);
                    cv.put("readFlag", phone.retryCount);
                    int pid = phone.planType;
                    if (pid != 0) {
                        cv.put("planId", pid);
                    }

                    cv.put("data1", phone.defaultFlag ? 1 : 0);
                    cv.put("data2", phone.priority);
                }

                int plan = CallPlanState.getInstance().getPlanId();
                // A number in CallPlanState's plan list gets its current plan id when that id is
                // nonzero, overriding any planId set above.
                if (planList != null && !planList.isEmpty() && planList.contains(phone.phoneNumber)) {
                    if (plan != 0) {
                        cv.put("planId", plan);
                    }
                }

                // The row is updated by user and number and inserted when nothing matched. A
                // successful insert counts as 1, and an update adds its row count.
                long result = mDatabase.update("tb_private_number", cv, "userId" +
                                "=? and " +
                                "phoneNumber" + "=?", new String[]{userId, phone.phoneNumber}
                );
                if (result <= 0) {
                    count += (mDatabase.insert("tb_private_number", null, cv) == -1) ? 0 : 1;
                } else {
                    count += result;
                }
                Logger.logInfo("TelviVexTableOperation", "insert phone nid: " + plan + " phoneNumber:" + phone.phoneNumber + ", displayName:" + phone.displayName + " result=" + result + " s:" + phone.sourceType + " pid:" + phone.planType);

                Vector<String> sms = new Vector<>();
                sms.add(phone.getCountryAndNumber());
                // Jucore is asked for the SMS gateway of each written number while the transaction
                // is still open.
                Jucore.getInstance().getBriveToInst().GetSMSGateway(0,100, sms);
            }

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
            DatabaseHelper.closeCursor(mDatabase, null);
        }
        if (isCompleteDeal) {
            // Changed beans are pushed through TelviVexUtil only after the transaction ended. A
            // failure for one bean is logged and the rest continue.
            for (PhoneBean phoneBean : changePhones) {
                try {
                    TelviVexUtil.updateTelviVexSetting(phoneBean, phoneBean.displayName, 0, 0);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Logger.logError("TelviVexTableOperation", e1.getMessage());
                }
            }
        }
        changePhones.clear();
        finalPhones.clear();

        Logger.logInfo("TelviVexTableOperation", "phones.size():" + PhoneNumberList.size() + ", count : " + count + ", insertPhone, Success:" + (count == PhoneNumberList.size()));
        // True only when the count equals the list size, so any skipped number in full sync makes
        // it false.
        return count == PhoneNumberList.size();
    }

    public final static void updatePlanId(String userId, String number, long id) {
        // Both ids are required; the plan id is written as given, including 0 or negative values.
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(number)) {
            return;
        }
        SQLiteDatabase mDatabase = openDatabase(UserSession.getInstance().getAppContext());
        mDatabase.beginTransaction();
        try {
            Logger.logInfo("TelviVexTableOperation", userId + ", update PhoneNumber: " + number);
            ContentValues cv = new ContentValues();
            cv.put("planId", id);
            mDatabase
                    .update("tb_private_number",
                            cv,
                            "userId"
                                    + "=? and "
                                    + "phoneNumber"
                                    + "=?",
                            new String[]{userId, number}
                    );
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
            DatabaseHelper.closeCursor(mDatabase, null);
        }
    }

    public static final boolean insertTradeNo2(String userId, PhoneBean phoneBean) {
        if (TextUtil.isEmpty(userId) || phoneBean == null) {
            return false;
        }
        long count = 0;
        ContentValues cv;
        SQLiteDatabase mDatabase = openDatabase(UserSession.getInstance().getAppContext());
        mDatabase.beginTransaction();
        try {
            Logger.logInfo("TelviVexTableOperation", "insertTradeNo(String userId, PhoneBean phoneBean),useId:" + userId + ", phoneBean.tradeNo:" + phoneBean.updateTime + ", phoneBean.phoneNumber:" + phoneBean.phoneNumber);
            // Any earlier row for this user and trade number is deleted first, so the table keeps
            // one row per pair.
            mDatabase.delete("tb_private_tradeno",
                    "userId=? and tradeno=?",
                    new String[]{userId, String.valueOf(phoneBean.updateTime)});

            cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("is_delete", 0);
            cv.put("tradeno", phoneBean.updateTime);
            cv.put("phone_number", phoneBean.phoneNumber);
            cv.put("productId", phoneBean.planCode);
            cv.put("paymentId", phoneBean.planDescription);
            long result = mDatabase.insert("tb_private_tradeno", null, cv);
            // count adds the row id that insert returns, which is -1 on failure and positive
            // otherwise, so count > 0 still means the insert succeeded.
            count += result;
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("TelviVexTableOperation", "insertTradeNo1,e." + e.getMessage());
        } finally {
            mDatabase.endTransaction();
            DatabaseHelper.closeCursor(mDatabase, null);
        }

        Logger.logInfo("TelviVexTableOperation", "insertTradeNo1,count:" + count);
        return count > 0;
    }

    public static final boolean resetGetNumberTime(String userId,
                                                   String phoneNumber) {
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumber)) {
            return false;
        }
        int count = 0;
        SQLiteDatabase mDatabase = openDatabase(UserSession.getInstance().getAppContext());
        try {
            ContentValues cv = new ContentValues();
            // getNumberTime is set to 0 on the user's row for that number, inside a transaction
            // that an exception rolls back.
            cv.put("getNumberTime", 0);
            mDatabase.beginTransaction();
            count += mDatabase.update("tb_private_number",
                    cv, "userId=? and "
                            + "phoneNumber"
                            + "=?", new String[]{userId, phoneNumber});
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
            DatabaseHelper.closeCursor(mDatabase, null);
        }
        return count > 0;
    }

    // The members below are the names some callers use for the checks and lookups above.

    /**
     * Whether the current user already has a primary number. The buy screens pass the negation on
     * as the new number's primary flag (notVIP).
     */
    public static final boolean isVip() {
        // hasPrimaryNumber reads the session's current user, so the answer follows the logged-in
        // user rather than any argument.
        return hasPrimaryNumber();
    }

    /** Whether the current user already has a primary number; see hasPrimaryNumber. */
    public static final boolean hasPurchasedPlan() {
        return hasPrimaryNumber();
    }

    /** Whether the current user already has a primary number; see hasPrimaryNumber. */
    public static final boolean hasPrimaryPhone() {
        return hasPrimaryNumber();
    }

    /** Whether the current user already has a primary number; see hasPrimaryNumber. */
    public static final boolean hasExistingNumbers() {
        return hasPrimaryNumber();
    }

    /** Whether the current user already has a primary number; see hasPrimaryNumber. */
    public static final boolean isPrimaryNumberAvailable() {
        return hasPrimaryNumber();
    }

    /** Whether the current user already has a primary number; see hasPrimaryNumber. */
    public static final boolean isRegionChecked() {
        return hasPrimaryNumber();
    }

    /** The display name for a new number; see generateDisplayName. */
    public static final String getLanguageCode() {
        // Reads the current user's stored names on each call, so the value changes as numbers are
        // added.
        return generateDisplayName();
    }

    /** Whether the user still has a usable number; see hasActiveTelviVex. */
    public static final boolean hasTelviVex(String userId) {
        // Runs the full list query each time it is called.
        return hasActiveTelviVex(userId);
    }

    /** Whether any stored number has a country code from CountryCodeList; see hasPhoneNumberInCountryCodes. */
    public static final boolean hasCountryCodeInList() {
        return hasPhoneNumberInCountryCodes();
    }

    /** The user's pending trade numbers (gifts in progress); see queryNotValidTradeNos. */
    public static final List<Long> getFriendIds(String userId) {
        // The values are positive trade numbers in no defined order, not user or friend ids.
        return queryNotValidTradeNos(userId);
    }

    /** The number bought under a trade number or product and payment id; see queryPhoneNumberByTradeNo. */
    public static final String queryPhoneNumber(String userId, long tradeNo, String productId, String paymentId, int payWay) {
        // payWay 1 searches by trade number, 2 or 5 by the product and payment ids, and anything
        // else returns null.
        return queryPhoneNumberByTradeNo(userId, tradeNo, productId, paymentId, payWay);
    }

    /** See queryPhoneNumberByTradeNo. */
    public static final String findOrderNumberId(String userId, long tradeNo, String productId, String paymentId, int payWay) {
        return queryPhoneNumberByTradeNo(userId, tradeNo, productId, paymentId, payWay);
    }

    /** See updatePhoneStatus. */
    public static final boolean updateOrderStatus(String userId, long phoneAuthId, int phoneStatus, int planType, String couponId, String webClientId, String autoRenewRRN, int isPeriodRRN) {
        return updatePhoneStatus(userId, phoneAuthId, phoneStatus, planType, couponId, webClientId, autoRenewRRN, isPeriodRRN);
    }

    /** Deletes the trade number row of a finished order; see deleteTradeNoByProductAndPayment. */
    public static final boolean removeOrder(String productId, String paymentId) {
        // Only marks the matching trade rows as deleted; the number rows stay.
        return deleteTradeNoByProductAndPayment(productId, paymentId);
    }

    /** See updatePhoneNumberGetTimeByPaymentId. */
    public static final boolean updatePhoneNumberGetTimeByPayment(String userId, String productId, String paymentId) {
        return updatePhoneNumberGetTimeByPaymentId(userId, productId, paymentId);
    }

    /** Deletes one of the user's numbers; see deletePhoneNumber. */
    public static final boolean removePhoneBean(String userId, String phoneNumber) {
        // Removes the number from both the number and plan tables in one transaction.
        return deletePhoneNumber(userId, phoneNumber);
    }

    /**
     * The user's stored number (a PhoneBean is the core's phone item with its plan), or null when
     * it is not stored; see queryFirstPhoneBean.
     */
    public static final PrivatePhoneItemOfMine getPhoneItemOfMine(String userId, String phoneNumber) {
        // With an empty phoneNumber the result is the first entry of queryPhoneNumbers2(userId, 0)
        // rather than a lookup.
        return queryFirstPhoneBean(userId, phoneNumber);
    }

    /** The user's active number, or null when it is not (or no longer) usable; see queryActivePhoneBean. */
    public static final PhoneBean findNumber(String userId, String phoneNumber) {
        // With an empty phoneNumber the result is the first entry of queryPhoneNumbers(userId, 0).
        return queryActivePhoneBean(userId, phoneNumber);
    }

    /** See getPhoneItemOfMine. */
    public static final PrivatePhoneItemOfMine getPhoneItem(String userId, String phoneNumber) {
        // Returns the same object as getPhoneItemOfMine.
        return getPhoneItemOfMine(userId, phoneNumber);
    }
}
