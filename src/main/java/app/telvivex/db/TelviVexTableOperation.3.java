package app.telvivex.db;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.ContactsContract;

import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

    /**
     * Returns null for an empty number, when no row matches, or when the query throws. Only the
     * first matching row is used.
     */
    public static final Callplan findCallPlan(String phoneNum) {
        if (TextUtil.isEmpty(phoneNum)) {
            return null;
        }

        SQLiteDatabase database = openDatabase(UserSession.getInstance().getAppContext());

        Cursor cursor = null;
        Callplan callplan = null;

        try {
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

                // The number is copied from the argument, not read from the row. It equals the
                // row's phoneNumber because the query matched on it.
                callplan.phoneNum = phoneNum;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeCursor(database, cursor);
        }

        return callplan;

    }

    /**
     * Maps phoneNumber to planId for this user's trial-call rows that have a positive endTime. The
     * result is never null; it is empty when there are no rows, the cursor is null, or the query
     * fails.
     */
    public static final HashMap<String, String> getCallPlanMap(String userId) {
        Logger.logError("TelviVexTableOperation", "queryCallPlan1, queryCallPlan,userId:"+userId);
        HashMap<String, String> callPlanMap = new HashMap<String, String>();
        SQLiteDatabase database = openDatabase(UserSession.getInstance().getAppContext());

        Cursor cursor = null;

        try {
            String where = "userId=? and endTime>0";
            String[] whereArgs = new String[] {userId};
            cursor = database.query("tb_private_trialcall", null, where, whereArgs, null, null, null);

            if (cursor != null) {
                int phoneNumberIndex = cursor.getColumnIndex("phoneNumber");
                int planIdIndex = cursor.getColumnIndex("planId");
                while (cursor.moveToNext()) {
                    String phoneNumber = cursor.getString(phoneNumberIndex);
                    String planId = cursor.getString(planIdIndex);
                    // If several rows share a phone number, the last row read overwrites the
                    // earlier ones.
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
            DatabaseUtil.closeCursor(database, cursor);
        }
        Logger.logInfo("TelviVexTableOperation", "queryCallPlan1= callPlanMap:"+callPlanMap.size());
        return callPlanMap;
    }

    /**
     * Finds the first contact that owns phoneNumber and lists all of that contact's numbers.
     * Entries equal to phoneNumber come first. Returns an empty list when no contact matches or a
     * lookup fails.
     */
    public static final List<HistoryBean> getContactHistory(String phoneNumber) {
        final List<HistoryBean> contactHistoryList = new ArrayList<HistoryBean>();

        ContentResolver cResolver = UserSession.getInstance().getAppContext().getContentResolver();
        Cursor cursor = null;

        String[] columns = new String[] {BaseColumns._ID};

        try {
            // Tries the ContactsContract phone lookup first. If it throws, the fallback below uses
            // the older Contacts.Phones filter with the same encoded number.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            cursor = cResolver.query(uri, columns, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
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

        if (cursor.moveToFirst()) {
            try {

                // Only the first matching contact is used. Its id is copied to every entry and is
                // the key for the phone query below.
                final long id = cursor.getLong(0);
                cursor = cResolver.query(android.provider.Contacts.Phones.CONTENT_URI,
                        null,
                        android.provider.Contacts.Phones.PERSON_ID + "=?",
                        new String[] {String.valueOf(id)},
                        android.provider.Contacts.Phones.NAME + " ASC");

                if (cursor == null)
                    return contactHistoryList;

                int phoneComlumn = cursor.getColumnIndexOrThrow(android.provider.Contacts.Phones.TYPE);
                int phoneComlumnNumber = cursor.getColumnIndexOrThrow(android.provider.Contacts.Phones.NUMBER);
                int phoneComlumnLabel = cursor.getColumnIndexOrThrow(android.provider.Contacts.Phones.LABEL);

                String[] phoneType = UserSession.getInstance().getAppContext().getResources().getStringArray(R.array.phone_type);

                Set<HistoryBean> set = new HashSet<HistoryBean>();

                while (cursor.moveToNext()) {
                    final HistoryBean historyBean = new HistoryBean();
                    historyBean.historyId = id;
                    historyBean.rawNumber = "ME";

                    final int type = cursor.getInt(phoneComlumn);

                    // A type of 0 marks a custom type, so its user-supplied label is shown. Other
                    // types are used directly as an index into the phone_type array.
                    if (type == 0) {
                        historyBean.displayNumber = cursor.getString(phoneComlumnLabel);
                    } else {
                        historyBean.displayNumber = phoneType[type];
                    }

                    historyBean.normalizedNumber = cursor.getString(phoneComlumnNumber);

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
                if (Integer.parseInt(Build.VERSION.SDK) < 14) {
                    DatabaseUtil.closeCursor(null, cursor);
                }
            }
        } else {
            if (Integer.parseInt(Build.VERSION.SDK) < 14) {
                DatabaseUtil.closeCursor(null, cursor);
            }
        }

        return contactHistoryList;
    }

    public static final PhoneBean getSecondaryNumber(String timestamp) {
        SQLiteDatabase database = openDatabase(UserSession.getInstance().getAppContext());
        Cursor cursor = null;
        PhoneBean phone = null;

        // The subquery attaches endTime from tb_private_trialcall by phone number. Because this is
        // a LEFT JOIN, a number with no trial-call row still appears, with a null endTime. Rows
        // with primaryFlag 1 are excluded here and again below.
        final String sql = "select * from tb_private_number pn LEFT JOIN (select endTime, phoneNumber phoneNum from tb_private_trialcall where userId=?) pt ON pn.phoneNumber=pt.phoneNum where pn.primaryFlag<>1 and userId=? and status=?";

        try {
            // The same value fills both userId placeholders. The third argument selects status 0,
            // which matches the sourceType check below.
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
            // This digit count is the reference for deciding whether endTime is already in
            // milliseconds. It is 13 for current millisecond timestamps.
            int currentTimeMillisLength = String.valueOf(currentTimeMillis).length();

            // Returns the first row that passes the checks below, or null if none does.
            while (cursor.moveToNext()) {
                phone = new PhoneBean();

                phone.payType = cursor.getInt(payTypeIndex);

                // scale a shorter end time up to milliseconds before comparing
                long endTime = cursor.getLong(endTimeIndex);
                int endTimeLength = String.valueOf(endTime).length();
                if (endTimeLength < currentTimeMillisLength) {
                    // This pads a shorter endTime with trailing zeros until it has as many digits
                    // as the current time. For example, with 13 digits now, 1234567890 becomes
                    // 1234567890000. An endTime of 0 stays 0, so its expireTime is negative and
                    // the row is skipped.
                    endTime = (long) (endTime * Math.pow(10, currentTimeMillisLength - endTimeLength));
                }
                // The result is the remaining time in milliseconds. It is zero or negative once
                // the end time has passed.
                phone.expireTime = (double) (endTime - currentTimeMillis);

                // 0:not primary number; 1:primary number
                int flag = cursor.getInt(primaryFlagIndex);
                // 1:the primary number is true.
                phone.primaryFlag = flag == 1;

                phone.sourceType = cursor.getInt(statusIndex);

                // skip primary, expired or non-valid numbers
                if (phone.primaryFlag || (long) phone.expireTime <= 0
                        || phone.sourceType != 0) {
                    // This is reset so that a rejected last row never returns a half-filled bean.
                    phone = null;
                    continue;
                }

                // The remaining fields are read only for the accepted row.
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
                phone.voicemailId = cursor.getString(voicemailIdIndex);
                phone.autoSMSReply = cursor.getInt(autoReplyIndex);
                phone.autoSMSContent = cursor.getString(smsContentIndex);
                phone.provision = cursor.getInt(provisionIndex);
                phone.planCode = cursor.getString(productIdIndex);
                phone.planDescription = cursor.getString(paymentIdIndex);

                // status is filled from payWay, and planType from planId, rather than from the
                // columns with matching names.
                phone.status = cursor.getInt(payWayIndex);
                phone.lastSyncTime = cursor.getLong(getNumberTimeIndex);
                phone.planType = cursor.getInt(planIdIndex);
                // data1 holds the default flag, data5 the provider id, and data6 the package
                // service id. A value of 1 means the number is the default.
                flag = cursor.getInt(defaultFlagIndex);
                // 1:the default number is true.
                phone.defaultFlag = (flag == 1) ? true : false;
                phone.providerId = cursor.getInt(providerIdIndex);
                phone.packageServiceId = cursor.getString(packageServiceIdIndex);

                // Stops at the first accepted row, so any later matches are ignored.
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 关闭数据库
            DatabaseUtil.closeCursor(database, cursor);
        }

        // 返回
        return phone;
    }
}
