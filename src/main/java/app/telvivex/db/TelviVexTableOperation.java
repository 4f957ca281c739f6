package app.telvivex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.session.telvivex.config.CountryCodeList;
import app.util.DateUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ws.cysano.im.telvivex.bean.PhoneBean;

// Queries and updates for private phone numbers, trial calls and trade numbers.
public class TelviVexTableOperation {

    /**
     * 是否存在国家码在列表中的号码
     */
    public static boolean hasPhoneNumberInCountryCodes() {
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        StringBuilder builder = new StringBuilder("select * from ");
        builder.append("tb_private_number");
        builder.append(" where ");
        builder.append("countryCode");
        builder.append("  in ( ");
        // Each code is an int appended as a bare literal, so codes {1, 44} give "countryCode  in (
        // 1 ,44 )". The closing parenthesis is only added after the last element.
        int[] codes = CountryCodeList.countryCodes;
        for (int i = 0; i < codes.length; i++) {
            builder.append(codes[i]);
            if (i == codes.length - 1) {
                builder.append(" )");
            } else {
                builder.append(" ,");
            }
        }
        Cursor c = db.rawQuery(builder.toString(), null);
        // Any single matching row is enough, so only one step is taken instead of counting rows.
        boolean found = c != null && c.moveToNext();
        DatabaseTables.closeCursor(db, c);
        return found;
    }

    /**
     * 根据tradeno更新getnumbertime
     */
    public static final boolean updatePhoneNumberGetTimeByTradeNo(String userId, long tradeNo) {
        // A blank user or a negative trade number returns false before the database is opened.
        if (TextUtil.isEmpty(userId) || tradeNo < 0L) {
            return false;
        }
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        String phoneNumber = null;
        int result = 0;
        final ContentValues values = new ContentValues();

        try {
            // The trade table names its column phone_number, while tb_private_number uses
            // phoneNumber.
            c = db.query(
                    "tb_private_tradeno",
                    null,
                    "userId=? and tradeno=?",
                    new String[]{
                            userId,
                            String.valueOf(tradeNo)
                    }, null, null, null);
            if (c == null) {
                return false;
            }
            // Only the first matching trade row is used; any further rows for the same trade
            // number are ignored.
            if (c.moveToFirst()) {
                phoneNumber = c.getString(c.getColumnIndex("phone_number"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseTables.closeCursor(db, c);
        }


        Logger.logInfo("TelviVexTableOperation", userId + ", updatePhoneNumberGetTimeByTradeNo, phoneNumber:" + phoneNumber);

        if (!TextUtil.isEmpty(phoneNumber)) {
            // The database is opened again because the first handle was already handed to
            // closeCursor.
            db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
            try {
                // Resetting getNumberTime and readFlag to 0 touches every row of this user that
                // has the looked-up number.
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
                DatabaseTables.closeCursor(db, c);
            }
        }
        Logger.logInfo("TelviVexTableOperation", userId + ", updatePhoneNumberGetTimeByTradeNo, result:" + (result > 0));
        // True only when the update changed at least one row. A missing trade row, an empty number
        // or an exception all give false.
        return (result > 0);
    }

    /**
     * 查询是否有可用的通话计划
     */
    public static boolean hasValidCallPlan(String userId) {
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        // nowSec is in seconds, so this filter assumes endTime is stored in seconds too.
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
                // getCount is read only after a first row exists, so an empty result leaves
                // recordCount at 0.
                if (c.moveToNext())
                    recordCount = c.getCount();

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "isHaveValidCallPlan, " + e.getMessage());
        } finally {
            DatabaseTables.closeCursor(db, c);
        }
        return (recordCount <= 0 ? false : true);
    }

    /**
     * 根据paymentId 更新getnumbertime
     */
    public final static boolean updatePhoneNumberGetTimeByPaymentId(String userId, String productId, String paymentId) {
        // All three identifiers must be non-empty, otherwise false is returned without a query.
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
            // The trade row is matched on user, product and payment together, and only its first
            // row's number is used.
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
            DatabaseTables.closeCursor(db, c);
        }

        // The update is skipped when no trade row or no number was found, which leaves result at 0
        // and returns false.
        if (!TextUtil.isEmpty(phoneNumber)) {
            Logger.logInfo("TelviVexTableOperation", "updatePhoneNumberGetTimeByTradeNo, userId:" + userId
                    + ", productId:" + productId + ", paymentId:" + paymentId);
            db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
            try {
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
                DatabaseTables.closeCursor(db, c);
            }
        }

        return (result > 0);
    }

    public final static List<String> getAllPhoneNumberList() {
        Set<String> set = new HashSet<>();
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        int index = 0;
        // DISTINCT already removes repeats. The set only gathers the values and does not keep the
        // query order.
        final String sql = "select DISTINCT phoneNumber from tb_private_number";

        try {
            c = db.rawQuery(sql, null);
            // A null cursor or any exception yields an empty or partial list, never null.
            if (c == null) {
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
            DatabaseTables.closeCursor(db, c);
        }

        // The list order follows HashSet iteration, not database order.
        list.addAll(set);
        set.clear();
        return list;
    }

    public final static boolean updatePhoneNumberStatus(String userId, String phoneNumber, int status) {
        // Only phoneNumber is checked here. userId goes into the where clause as given.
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
            // If the update throws, setTransactionSuccessful is never reached, so endTransaction
            // in finally rolls the change back.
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
            DatabaseTables.closeCursor(db, null);
        }

        Logger.logInfo("TelviVexTableOperation", userId + ", updatePhoneNumberStatus" + (result > 0)
                + ", phoneNumber:" + phoneNumber);
        return (result > 0);
    }

    public final static ArrayList<PhoneBean> getActivePhoneNumbers(String userId) {
        ArrayList<PhoneBean> list = new ArrayList<>();
        if (TextUtil.isEmpty(userId)) {
            return list;
        }
        SQLiteDatabase db = TelviVexTableOperation.openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;

        try {
            // The condition on pt.userid drops numbers with no matching trial-call row, so the
            // left join keeps only matched rows. Only status 0 numbers are returned, in insertion
            // (_id) order.
            c = db.rawQuery("select pn.*,pt.expiration,pt.endTime,pt.productId from " +
                    "tb_private_number pn left join tb_private_trialcall pt " +
                    "on pn.planid=pt.planid where pt.userid =? and pn.status = 0 order by pn._id asc",
                    new String[]{userId});

            // Column indexes are resolved once, before the loop, rather than per row.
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
            // One timestamp is shared by every row, so all remaining times are measured from the
            // same instant.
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
                expire = c.getDouble(INDEX_COLUMN_ENDTIME);
                // The -0.6 marker in endTime is passed through unchanged as expireTime.
                if (expire == -0.6D) {
                    phoneBean.expireTime = -0.6D;
                } else if (expire == 0.0D) {
                    // An endTime of 0 becomes -0.5 (-1 / 2.0), a value distinct from both -0.6 and
                    // a real remaining time.
                    phoneBean.expireTime = -1 / 2.0D;
                } else {
                    expireTime = (long) expire;
                    int len = String.valueOf(expireTime).length();
                    // endTime may be stored in a coarser unit; scale it to the digits of the current millis
                    if (len < current_time_len) {
                        // With endTime 1700000000 (10 digits) and a 13-digit millis clock, it is
                        // multiplied by 10^3 to give 1700000000000.
                        expireTime = (long) (expireTime * java.lang.Math.pow(10.0D, (current_time_len - len)));
                    }
                    // This is the remaining time in millis and is negative once the end has
                    // passed. endTimeMillis is set only in this branch.
                    phoneBean.expireTime = expireTime - current_time;
                    phoneBean.endTimeMillis = expireTime;
                }
                phoneBean.rewardTime = c.getLong(INDEX_COLUMN_REWARDTIME);
                phoneBean.displayName = c.getString(INDEX_COLUMN_DISPLAYNAME);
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
                // Several fields take differently named columns. voicemailId comes from data4,
                // sourceType from status, updateTime from tradeNo, and planType from planId.
                phoneBean.voicemailId = c.getString(INDEX_COLUMN_DATA4);
                phoneBean.autoSMSReply = c.getInt(INDEX_COLUMN_AUTOSMSREPLY);
                phoneBean.autoSMSContent = c.getString(INDEX_COLUMN_AUTOSMSCONTENT);
                phoneBean.provision = c.getInt(INDEX_COLUMN_PROVISION);
                phoneBean.sourceType = c.getInt(INDEX_COLUMN_STATUS);
                phoneBean.updateTime = c.getInt(INDEX_COLUMN_TRADENO);
                phoneBean.couponId = c.getString(INDEX_COLUMN_COUPONID);
                phoneBean.productId = c.getString(INDEX_COLUMN_PRODUCTID);
                phoneBean.paymentId = c.getString(INDEX_COLUMN_PAYMENTID);
                phoneBean.payWay = c.getInt(INDEX_COLUMN_PAYWAY);
                phoneBean.getNumberTime = c.getLong(INDEX_COLUMN_GETNUMBERTIME);
                phoneBean.planType = c.getInt(INDEX_COLUMN_PLANID);
                phoneBean.readFlag = c.getInt(INDEX_COLUMN_READFLAG);
                phoneBean.planType = c.getInt(INDEX_COLUMN_PLANID);
                phoneBean.data1Flag = c.getInt(INDEX_COLUMN_DATA1) == 1;
                phoneBean.providerId = c.getInt(INDEX_COLUMN_PROVIDER_ID);
                phoneBean.packageServiceId = c.getString(INDEX_COLUMN_PACKAGE_SERVICE_ID);
                phoneBean.expiration = c.getInt(INDEX_COLUMN_EXPIRATION);

                // An empty data2 defaults to 1.
                String data2Str = c.getString(INDEX_COLUMN_DATA2);
                if (TextUtil.isEmpty(data2Str)) {
                    phoneBean.data2Value = 1;
                } else {
                    // A non-numeric data2 throws here. The outer catch then ends the loop and
                    // returns the beans collected so far.
                    phoneBean.data2Value = Integer.parseInt(data2Str);
                }
                phoneBean.data3Value = c.getString(INDEX_COLUMN_DATA3);

                // Remaining texts and minutes are not stored in these tables and always start at
                // 0.
                phoneBean.remainText = 0;
                phoneBean.remainMins = 0;
                // storedExpireTime is the raw pn.expireTime column, separate from the expireTime
                // computed from endTime above.
                phoneBean.storedExpireTime = c.getLong(INDEX_COLUMN_EXPIRETIME);

                list.add(phoneBean);
                Logger.logInfo("TelviVexTableOperation", "A BL:  " + userId + ", phonenumber==: " + phoneBean.phoneNumber
                        + ", planid:" + phoneBean.planType + ", expireTime:" + phoneBean.expireTime
                        + ", productId:" + phoneBean.productId + ", remainText:" + phoneBean.remainText
                        + ", remainMins:" + phoneBean.remainMins + ", phoneStatus:" + phoneBean.sourceType
                        + " ac:" + phoneBean.areaCode + " psi:" + phoneBean.packageServiceId);
            }
        } catch (Exception e) {
            // Any failure is only logged, and the caller gets whatever rows were added before it.
            Logger.logError("TelviVexTableOperation", "e:" + e.getLocalizedMessage());
        } finally {
            DatabaseTables.closeCursor(db, c);
        }
        return list;
    }
}
