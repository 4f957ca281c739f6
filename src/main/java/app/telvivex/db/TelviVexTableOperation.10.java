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

// Loads a user's private phone numbers, joining each number with its trial call details,
// then sorts and groups them.
public class TelviVexTableOperation {

    /**
     * Returns one user's numbers, or the single number given, grouped by status and by mode. With
     * no number, the work is delegated to queryPhoneNumbers2.
     */
    public static final List<PhoneBean> queryPhones(String userId, String phoneNum, int mode) {
        Cursor cursor = null;

        if (TextUtil.isEmpty(phoneNum)) {
            return queryPhoneNumbers2(userId, mode);
        }

        List<PhoneBean> phoneList = new ArrayList<PhoneBean>();
        // No user means an empty list, even though a number was given.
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
                // The number is bound twice, once to filter the trial call subquery and once to
                // filter the private number table.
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

            // Read once so every row is measured against the same current time and digit count.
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
                // Exact double comparison, so only values stored as exactly -0.6 or 0 take these
                // sentinel branches.
                if (endTime == -0.6) {
                    phone.expireTime = -0.6;
                } else if (endTime == 0) {
                    phone.expireTime = -0.5;
                } else {
                    // scale the stored end time up to the digit count of the current time
                    long endTimeLong = (long) endTime;
                    int endLength = String.valueOf(endTimeLong).length();
                    // Example: a stored end time of 1234567890 has 10 digits against a 13-digit
                    // current time, so it is multiplied by 10^3 to 1234567890000. The expiry then
                    // becomes that value minus the current time, which is negative once it has
                    // passed.
                    if (endLength < nowLength) {
                        double v = Math.pow(10,
                                (nowLength - endLength));
                        endTimeLong = (long) (endTimeLong * v);
                    }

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
                // The voicemail id is read from the data4 column, not from voicemailId.
                phone.voicemailId = cursor.getString(subnumcol);
                phone.autoSMSReply = cursor.getInt(autoSMSFlagCol);
                phone.autoSMSContent = cursor.getString(autoSMSContentCol);
                phone.provision = cursor.getInt(provisionStatusCol);
                phone.sourceType = cursor.getInt(phoneStatusCol);


                // Several fields are filled from columns with other names: tradeNo, couponId,
                // productId, paymentId, payWay, readFlag and expireTime.
                phone.updateTime = cursor.getInt(lastUpdateCol);
                phone.planName = cursor.getString(orderNoCol);
                phone.planCode = cursor.getString(productIdCol);
                phone.planDescription = cursor.getString(paymentCodeCol);
                phone.status = cursor.getInt(payWayCol);
                phone.lastSyncTime = cursor.getLong(getNumberTimeCol);
                phone.planType = cursor.getInt(planIdCol);
                phone.retryCount = cursor.getInt(readFlag);
                phone.planType = cursor.getInt(planIdCol);
                int data1 = cursor.getInt(prioritycol);
                phone.defaultFlag = (1 == data1);
                phone.lastBillTime = cursor.getLong(expireTimeCol);
                phone.providerId = cursor.getInt(supcol);
                phone.packageServiceId = cursor.getString(cpacol);
                String priority = cursor.getString(alias);
                // An empty data2 means priority 1. Text that is not an integer throws, which ends
                // the loop at the catch below, and the rows read before it are still returned.
                if (TextUtil.isEmpty(priority)) {
                    phone.priority = 1;
                } else {
                    phone.priority = Integer.parseInt(priority);
                }

                phone.region = cursor.getString(regioncol);

                // Grouping by status and mode: for status 0, an expired number that is not primary
                // goes to the expired group in modes 0 and 2 and is dropped in any other mode.
                // Otherwise mode 1 keeps only unexpired numbers, other non-zero modes keep all of
                // them without remaining counts, and mode 0 sends an expired primary number to the
                // expired group. Numbers with another status are kept only in mode 0.
                if (phone.sourceType == 0) {
                    if ((!phone.primaryFlag) && phone.isExpired()) {
                        if ((mode == 0) || (mode == 2)) {
                            expiredList.add(phone);
                        }
                    } else if (mode == 1) {
                        if (!phone.isExpired()) {
                            // Remaining minutes are the maximum minus inbound and outbound use,
                            // floored at 0. For example, 100 - 30 - 80 gives -10, which is stored
                            // as 0. The text count below follows the same rule.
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
                        expiredList.add(phone);
                    }
                } else if (mode == 0) {
                    if (phone.sourceType == 4) {
                        // numbers of status 4 go last and are not logged
                        waitingList.add(phone);
                        continue;
                    }
                    phoneNumbers.add(phone);
                }

                // Rows that the mode filter drops are still logged. Only status 4 rows skip this
                // line.
                Logger.logInfo("TelviVexTableOperation", userId + " Ex , phonenumber==: " + phone.phoneNumber + ", planid:" 
                        + phone.planType + ", expireTime:"+phone.expireTime+", productId:"+phone.planCode
                        +", remainText:"+phone.maxDevices+", remainMins:"
                        + phone.seatCount+", phoneStatus:"+phone.sourceType);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("TelviVexTableOperation", "queryPhoneNumbers, e.getmessage:"+e.getMessage());
        } finally {
            DatabaseTables.closeCursor(db, cursor);
        }

        // The sorted list is checked only at index 0. If that number is primary, it is taken out,
        // the rest get a pinyin alias and are sorted by phone number, and it is put back on top.
        // The primary number never gets an alias set.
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
        // Final order: active numbers, then expired ones, then other statuses sorted by type, then
        // status 4.
        phoneList.addAll(expiredList);

        TelviVexUtil.sortByType(phoneNumbers);

        phoneList.addAll(phoneNumbers);

        phoneList.addAll(waitingList);


        // The lists were already copied into phoneList, so clearing them leaves the result
        // unchanged.
        phoneNumbers.clear();
        expiredList.clear();
        waitingList.clear();
        Logger.logInfo("TelviVexTableOperation", "phones.size:"+phoneList.size());
        return phoneList;
    }
}
