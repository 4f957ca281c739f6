package app.telvivex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.data2.TextHolder;
import app.billing.android.AndroidPaySubsManager;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

    public static ArrayList<PhoneBean> queryPhoneNumbersWithAvailableType(String userId, String queryType) {
        ArrayList<PhoneBean> returnBeans = new ArrayList<PhoneBean>();
        if (TextUtil.isEmpty(userId)) {
            return returnBeans;
        }
        Context mContext = UserSession.getInstance().getAppContext();
        SQLiteDatabase database = openDatabase(mContext);
        Cursor cursor = null;
        try {
            Logger.logInfo("TelviVexTableOperation", "queryPhoneNumbersWithAvailableType:" + queryType + " " +
                    ",userId:" + userId + ",queryType:" + queryType);
            // The same userId fills all three placeholders, in order: trial rows of this user, the
            // user's own numbers, and the outer filter. The trial phone column is aliased to
            // phoneNum so that "phoneNumber" below resolves to the number table's column. Numbers
            // with no trial row still appear, with null trial columns.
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
                // Taken once so every row is measured against the same instant and digit count.
                int currentTxtLen = String.valueOf(currentTimeLong).length();
                while (cursor.moveToNext()) {
                    PhoneBean bean = new PhoneBean();
                    bean.countryCode = cursor.getInt(countryCodeIndex);
                    bean.areaCode = cursor.getInt(areaCodeIndex);
                    bean.phoneNumber = cursor.getString(phoneNumberIndex);
                    bean.payType = cursor.getInt(payTypeIndex);
                    bean.gainTime = cursor.getLong(gainTimeIndex);
                    bean.payTime = cursor.getLong(payTimeIndex);

                    double expire= cursor.getDouble(expiredTimeIndex);
                    // Two marker values are kept apart from remaining-time values: a stored -0.6
                    // passes through unchanged, and a stored 0 becomes -0.5.
                    if (expire == -0.6) {
                        bean.expireTime = -0.6;
                    } else if (expire == 0) {
                        bean.expireTime = -0.5;
                    } else {//补齐到当前时间戳的位数
                        // endTime may be stored with fewer digits than the current millisecond
                        // clock. It is padded with zeros to the same length. For example,
                        // 1700000000 (10 digits) against a 13-digit clock becomes 1700000000000.
                        // The result is milliseconds left, and it is negative once past.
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
                    bean.voicemailId = cursor.getString(data4Index);
                    bean.autoSMSReply = cursor.getInt(autoSMSReplyIndex);
                    bean.autoSMSContent = cursor.getString(autoSMSContentIndex);
                    bean.provision = cursor.getInt(provisionIndex);
                    bean.sourceType = cursor.getInt(stutasIndex);
                    // These trial and payment columns are read into the bean fields of this query,
                    // not into fields of the same name.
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
                    // An empty data2 defaults to priority 1. A non-numeric value throws, and the
                    // catch below ends the loop, so only the beans collected so far are returned.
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
                                // Remaining minutes equal max minus used in and used out. For
                                // example, 100 - 30 - 80 = -10, which is clamped to 0 and skipped.
                                // Only numbers with minutes left and suspendFlag set are returned.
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
                                // These plans are returned without a text count, as is an Ar group
                                // package whose text quota is -1. Only suspended ones are added.
                                if (AndroidPaySubsManager.isCallingPlan11Sku(bean.planCode) ||
                                        bean.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                                        || (AndroidPaySubsManager.isArGroupPackage(bean.planCode) && bean.messageQuota == -1)) {
                                    if (bean.suspendFlag) {
                                        returnBeans.add(bean);
                                    }
                                    continue;
                                }
                                // Remaining texts are kept in maxDevices. For example, 50 - 20 -
                                // 10 = 20 is kept, and anything at or below 0 is set to 0 and
                                // skipped.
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
            // Only an existing trial row is changed and none is inserted. The result is true only
            // when at least one row matched.
            affectedRow = database.update("tb_private_trialcall", values, "userId=? and phoneNumber=?",
                    new String[]{userId,phoneNumber});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // After an exception affectedRow stays 0, so the method reports false.
            DatabaseHelper.closeCursor(database, null);
        }
        if (affectedRow > 0) {
            flag = true;
        }
        return flag;
    }

    public static boolean hasAvailableTrial(String userId,String phonenum,String type){
        // Only the first match is checked.
        List<PhoneBean> phoneBeanList=TelviVexTableOperation.queryPhoneNumbers(userId, phonenum, 1);
        if (phoneBeanList != null&&!phoneBeanList.isEmpty()) {
            PhoneBean phoneBean = phoneBeanList.get(0);
            if(phoneBean==null){
                return false;
            }
            // A suspended number never counts as an available trial here, although the query above
            // returns only suspended numbers.
            if (phoneBean.suspendFlag) {
                return false;
            }
            // Both query types need the same thing: sourceType 0 and time left. Any other type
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
        // Every delete and insert below share one transaction. A thrown exception returns before
        // setTransactionSuccessful, so endTransaction rolls back the whole batch.
        database.beginTransaction();    //开始事务
        try{
        // Each key replaces its earlier row for this number. If a key appears twice in the list,
        // the last value wins, but both inserts are counted.
        for(TextHolder textHolder:textHolders){
            database.delete("tb_private_infonotification", "notification_type=? and phoneNumber=?",
                            new String[] { String.valueOf(textHolder.key) , phoneNumber});

        ContentValues contentValues = new ContentValues();
        contentValues.put("phoneNumber", phoneNumber);
        contentValues.put("notification_type", textHolder.key);
        contentValues.put("result", textHolder.value);

                // A failed insert returns -1 without throwing. The transaction still commits, and
                // the count check below then reports false.
                long rowNum = database.insert("tb_private_infonotification", null, contentValues);
                // insert 返回新行的 rowId，失败时为 -1，这里只统计成功的条数
                if (rowNum != -1) {
                    refreshedNum++;
                }
        }
        database.setTransactionSuccessful();    //设置事务处理成功，不设置会自动回滚不提交
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        finally {
            database.endTransaction();     //处理完成
            DatabaseHelper.closeCursor(database, null);
        }
        // True only when every holder was inserted. An empty list gives 0 == 0 and returns true
        // without writing anything.
        if (refreshedNum == textHolders.size()) {
            return true;
        } else {
            return false;
        }
    }
  
}
