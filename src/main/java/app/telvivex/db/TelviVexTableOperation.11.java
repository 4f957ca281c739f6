package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Static access to tb_private_number and tb_private_tradeno for the current app context from
 * UserSession. Each method opens the database and closes it in finally. Errors are logged and
 * turned into false, null, 0, "" or an empty list instead of being thrown.
 */
public class TelviVexTableOperation {

    /**
     * Moves the user's numbers from the call plan map that are in status 4 to status 2,
     * with the current coupon id and their plan id.
     *
     * @param userId
     * @return false if there is no coupon, no call plan or a database error
     */
    public static final boolean updateAllPhoneStatus(String userId) {
        if(TextUtil.isEmpty(UserSession.getInstance().getCouponId())) {
            return false;
        }
        HashMap<String, String> callPlanMap = getCallPlanMap(userId);
        Logger.logInfo("TelviVexTableOperation", "updateAllPhoneStatus, callPlanMap.size:" + callPlanMap.size());
        if (callPlanMap.isEmpty()) {
            return false;
        }
        StringBuilder builder = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();
        // The order of queryArgs must match the ? marks in the SQL: userId first, then one number
        // per placeholder, then the status.
        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(userId);
        for (Map.Entry<String, String> entry : callPlanMap.entrySet()) {
            builder.append("'");
            builder.append(entry.getKey());
            builder.append("',");
            placeholders.append("?,");
            queryArgs.add(entry.getKey());
        }
        // Both builders end with a trailing comma here. They cannot be empty, because an empty
        // callPlanMap has already returned.
        builder.deleteCharAt(builder.length() - 1);
        placeholders.deleteCharAt(placeholders.length() - 1);
        queryArgs.add(String.valueOf(4));
        // builder is used only for this log line; the query itself binds the numbers through
        // placeholders.
        Logger.logInfo("TelviVexTableOperation", "updateAllPhoneStatus, builder:" + builder.toString());

        // This set collects the numbers of the call plan map that are in status 4. If it stays
        // empty, the transaction commits nothing and the method still returns true.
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
            return false;
        } finally {
            DatabaseHelper.closeCursor(db, cursor);
        }

        // The updates run in one transaction, so either every waiting number is moved to status 2
        // or, on an exception, none are.
        SQLiteDatabase db1 = openDatabase(UserSession.getInstance().getAppContext());
        db1.beginTransaction();
        try {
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
        return true;
    }

    public static final SQLiteDatabase openDatabase(Context context) {
        // The helper instance is created on first use, so every method here can open the database
        // without earlier setup.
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
            // This removes the rows outright, unlike the is_delete marking in the methods below.
            // It returns false when nothing was deleted or an error occurred.
            num = db.delete("tb_private_tradeno", "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseHelper.closeCursor(db, null);
        }
        return num > 0;
    }

    public static final boolean markTradeNoDeleted(long tradeNo){
        // -1 is taken as "no trade no" and changes nothing.
        if (tradeNo == -1) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        long num = 0;
        try {
            ContentValues values = new ContentValues();
            // This is a soft delete: the row stays and is_delete is set to 1. deleteTradeNosByUser
            // removes rows instead.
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
            values.put("is_delete", 1);
            // Every row with this productId and paymentId pair is marked, not just one. The result
            // is true if at least one row changed.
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
        if (TextUtil.isEmpty(phoneNumber)) {
            return false;
        }
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        try {
            Logger.logInfo("TelviVexTableOperation", "queryTradeNoByPhoneNumber56, userId:" + userId + ", phoneNumber:" + phoneNumber);
            // Any matching row is enough for true. Errors and an empty phoneNumber give false.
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

        List<String> displayNameList = getDisplayNames(userId);

        int displayNameListLength = displayNameList.size();
        Resources resources = UserSession.getInstance().getAppContext().getResources();
        String phoneNumberDisplayName = null;
        // Only names of status 0 rows of this user are counted, via getDisplayNames.
        if (displayNameListLength == 0) {
            // first phone of the user gets index 1
            phoneNumberDisplayName = resources.getString(R.string.private_displayname, 1);
        } else {
            phoneNumberDisplayName = makeUniqueDisplayName(resources, displayNameList);
        }
        return phoneNumberDisplayName;
    }

    public static final String makeUniqueDisplayName(Resources resources, List<String> displayNameList) {
        int displayNameListLength = displayNameList.size();
        // The search starts at the list size and counts up to the first index whose name is
        // unused. With names for 1 and 2, size 2 is taken, so 3 is returned. With names for 1 and
        // 3, size 2 is free and is returned. The loop ends because the list is finite.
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
            // Only status 0 rows are matched. The result is null when there is no such row or the
            // query fails.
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
            // Only status 0 rows are read. DISTINCT and the empty check below mean each non-empty
            // name appears once.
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
            // The LEFT JOIN keeps the primary phone even when it has no tb_private_trialcall row;
            // the joined columns are then null. The subquery renames phoneNumber to phoneNum so it
            // does not clash with pn.phoneNumber.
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

                // Only the first matching row is read, so if several rows have primaryFlag 1, one
                // of them is returned.
                if (cursor.moveToNext()) {
                    phoneBean = new PhoneBean();
                    phoneBean.countryCode = cursor.getInt(countryCodeCol);
                    phoneBean.areaCode = cursor.getInt(areaCodeCol);
                    phoneBean.phoneNumber = cursor.getString(phoneNumberCol);
                    phoneBean.payType = cursor.getInt(payTypeCol);
                    phoneBean.gainTime = cursor.getLong(gainTimeCol);
                    phoneBean.payTime = cursor.getLong(payTimeCol);
                    double tempTime = cursor.getDouble(endTimeCol);
                    // -0.6 is passed through unchanged and a stored 0 is mapped to -0.5, so
                    // callers can tell these two cases from a real remaining time.
                    if (tempTime == -0.6) {
                        phoneBean.expireTime = -0.6;
                    } else if (tempTime == 0) {
                        phoneBean.expireTime = -0.5;
                    } else {
                        // A value from tempTime that is neither -0.6 nor 0 is treated as a
                        // timestamp, and expireTime becomes the time left until it in
                        // milliseconds, negative once it has passed.
                        long endTime = (long) tempTime;
                        // shorter timestamps are scaled up to the length of the current time in millis
                        int deltaLen = currentTimeLength - String.valueOf(endTime).length();
                        if (deltaLen > 0) {
                            endTime = (long) ((double) endTime * Math.pow(10, deltaLen));
                        }
                        phoneBean.expireTime = endTime - currentTime;
                    }

                    // createTime gets the same digit scaling as endTime, so both are in
                    // milliseconds when the stored value is shorter.
                    long gainTime = cursor.getLong(startTimeCol);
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
                    // Several bean fields come from columns with other names: voicemailId from
                    // data4, providerId from data5, packageServiceId from data6, planCode from
                    // productId, planDescription from payWay's neighbours productId/paymentId,
                    // status from payWay and defaultFlag from data1. Keep this mapping in step
                    // with the writers of tb_private_number.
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
                        // A non-numeric data2 throws here. The catch below logs it, and the bean
                        // built so far is still returned with the fields after this line unset.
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
        // handleEvent runs only after the cursor is closed and only when a primary phone was
        // found.
        if (phoneBean != null) {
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
        return getActivePhoneNumbers(userId);
    }

    public static final List<PhoneBean> getPhoneBeansMode1(String simIccId) {
        return queryPrivacyPhoneNumber(simIccId, null, 1);
    }

    public static final List<PhoneBean> getPhoneBeansMode2(String simIccId) {
        return queryPrivacyPhoneNumber(simIccId, null, 2);
    }

    public static ArrayList<PhoneBean> getPhoneBeansForUserFlagged(String userId, String simId, boolean userSubscription) {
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
            // There is no userId filter, so status 0 rows of every user are counted. The count is
            // 0 when nothing matches or the query fails.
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
            // There is no status or userId filter; the first row with this number gives the name.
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
        // The result is never null: a missing row, a null name and an error all give "".
        if (!TextUtil.isEmpty(displayName)) {
            return displayName;
        }
        return "";
    }

}
