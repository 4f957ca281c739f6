package app.telvivex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.session.UserSession;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Static helpers over tb_private_number, tb_private_trialcall and tb_private_tradeno. Each method
 * opens the database itself and hands it to DatabaseTables.closeCursor in a finally block.
 */
public class TelviVexTableOperation {
    private static final String TAG = "TelviVexTableOperation";

    /**
     * delete all phone numbers of user
     *
     * @param userId String user id
     * @return boolean true/false
     */
    public static final boolean deleteNumbersByUser(String userId) {
        // An empty id returns false without opening the database.
        if (TextUtil.isEmpty(userId)) {
            return false;
        }
        int i = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        try {
            i += db.delete("tb_private_number", "userId=?", new String[]{userId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so it also happens when the delete throws.
            DatabaseTables.closeCursor(db, null);
        }
        // False both when no row matched and when the delete threw.
        return i > 0;

    }

    /**
     * Returns one user's numbers, grouped and ordered for display. An empty phoneNumber hands the
     * whole query to queryUserPhoneNumbers. mode selects which expired and nonzero-status rows are
     * included.
     */
    public static final List<PhoneBean> queryPhoneNumbers(String userId, String phoneNumber, int mode) {
        if (TextUtil.isEmpty(phoneNumber)) {
            return queryUserPhoneNumbers(userId, mode);
        }
        List<PhoneBean> list = new ArrayList<PhoneBean>();
        // With a phone number given, an empty userId still yields an empty list, even though the
        // lookup below filters only by phoneNumber.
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
                // Trial-call figures are joined by planId, and the rows are selected by phone
                // number alone, not by user.
                cursor = db.rawQuery("select * from tb_private_number pn" +
                                " LEFT JOIN " +
                                "(select productId, endTime, usedMinutesIn, usedMinutesOut, maxTotalMinutes, " +
                                "usedTextsIn, usedTextsOut, maxTotalTexts, expiration, planId planid " +
                                "from tb_private_trialcall" +
                                " ) pt " +
                                "ON pn.planId=pt.planid where pn.phoneNumber=?",
                        new String[]{phoneNumber});
            }
            // Returning here still passes through finally, so the database is closed.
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

            // Captured once so every row is compared against the same instant, and so the digit
            // count used for padding is fixed for the whole query.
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
                double last_alignTime = cursor.getDouble(purchaseTime);
                // The two sentinel end times stay distinct: -0.6 is kept as it is, and 0 becomes
                // -0.5. In both cases lastCallTime is left unset.
                if (last_alignTime == -0.6) {
                    bean.expireTime = -0.6;
                } else if (last_alignTime == 0) {
                    bean.expireTime = -0.5;
                } else {
                    // Worked example: the current time in milliseconds has 13 digits, so a stored
                    // 10-digit value such as 1700000000 is multiplied by 10^3 to give
                    // 1700000000000 before the subtraction. Any fractional part of the stored
                    // value is dropped by the long cast.
                    long last_alignTime_long = (long) last_alignTime;
                    int last_alignTimeLength = String.valueOf(last_alignTime_long).length();
                    // pad a shorter stored time (e.g. seconds) to the length of the current millisecond time
                    if (last_alignTimeLength < currnetTimeLength) {
                        last_alignTime_long = (long) (last_alignTime_long * Math.pow(10, (currnetTimeLength
                                - last_alignTimeLength)));
                    }

                    // Positive while the stored end time is still ahead of the shared currentTime,
                    // negative once it has passed.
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
                bean.usedMessages = cursor.getInt(maxTotalMinutesIndex);
                String priorityStr = cursor.getString(priority);
                if (!TextUtil.isEmpty(priorityStr)) {
                    // A non-numeric data2 throws here. The outer catch then ends the loop, so only
                    // the rows read before it are returned. An empty value defaults the priority
                    // to 1.
                    bean.priority = Integer.parseInt(priorityStr);
                } else {
                    bean.priority = 1;
                }
                bean.region = cursor.getString(region);
                // Rows with a nonzero status are kept only in mode 0. Status 4 goes to unionNumber
                // and skips the log line; any other status goes to otherNumber. In every other
                // mode these rows are dropped.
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
                    // For status 0: in mode 1 only unexpired rows are kept. In mode 0, unexpired
                    // rows go to list and an expired primary row goes to proNumber. Any other mode
                    // keeps every primary or unexpired row. An expired non-primary row goes to
                    // proNumber in modes 0 and 2 and is dropped otherwise.
                    if (bean.primaryFlag || !bean.isExpired()) {
                        if (mode == 1) {
                            if (!bean.isExpired()) {
                                bean.seatCount = -1;
                                bean.maxDevices = -1;
                                list.add(bean);
                            }
                        } else if (mode == 0) {
                            if (!bean.isExpired()) {
                                bean.seatCount = -1;
                                bean.maxDevices = -1;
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
            DatabaseTables.closeCursor(db, cursor);
        }

        // The primary number is taken off the front so that only the remaining entries get an
        // alias and are sorted by phone number. It is then put back at index 0, which is why it
        // never receives an alias.
        TelviVexUtil.sortByPrimaryFlag(list);
        if (!list.isEmpty()) {
            PhoneBean primaryBean = list.get(0);
            if (primaryBean.primaryFlag) {
                list.remove(0);
            }
            for (PhoneBean bean : list) {
                bean.setAlias(TelviVexUtil.toPinyin(bean.displayName));
            }
            TelviVexUtil.sortByPhoneNumber(list);
            if (primaryBean.primaryFlag) {
                list.add(0, primaryBean);
            }
        }
        // Final order: regular numbers, then the proNumber entries, then otherNumber sorted by
        // type, then the unionNumber entries.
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
        // A null where clause removes every row in the table. The result is true only if at least
        // one row was deleted, and false if the delete threw.
        long i = 0;
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        try {
            i += db.delete("tb_private_tradeno", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseTables.closeCursor(db, null);
        }
        return i > 0;
    }

}
