package app.telvivex.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.billing.android.CallPlanState;
import app.session.UserSession;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.telvivex.bean.PhoneBean;

public class TelviVexTableOperation {

    /**
     * Synchronized so that two syncs cannot interleave their status and primary-flag updates. It
     * returns false for an empty userId or a null list.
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
            // These lookups read the stored state before the transaction rewrites it. The
            // comparisons below need the old display names and source types.
            phoneMap = queryPhoneBeansByUser(userId);
            allPhoneNumbers = getAllPhoneNumberList();

            primaryMyPhone = getPrimaryPhone(userId);
        }

        SQLiteDatabase mDatabase = openDatabase(UserSession.getInstance().getAppContext());
        try {
            mDatabase.beginTransaction();
            long now = System.currentTimeMillis();
            // A full sync first marks every row of this user in status 0 as status 4. Each phone
            // written below sets status from its sourceType, so only numbers missing from the list
            // keep status 4.
            if (isCompleteDeal) {
                ContentValues cv = new ContentValues();
                cv.put("status", 4);
                mDatabase.update("tb_private_number", cv,
                        "userId=? and status=?",
                        new String[]{userId, String.valueOf(0)});
            }

            // All primary flags of the user are cleared before writing, so only phones flagged in
            // this list end up primary.
            if (isResetPriority) {
                ContentValues cv = new ContentValues();
                cv.put("primaryFlag", 0);
                mDatabase.update("tb_private_number", cv, "userId=? and " +
                        "primaryFlag=?", new String[]{userId, String.valueOf
                        (1)});
            }

            boolean existPrimary = false;
            // The plan list is read once, so every phone in this call is checked against the same
            // snapshot.
            Vector<String> planList = CallPlanState.getInstance().getPlanList();
            for (PhoneBean phone : PhoneNumberList) {
                if (isCompleteDeal) {
                    Logger.logInfo("TelviVexTableOperation", "isAll:" + isCompleteDeal + ", userId:" + userId + ", phone.phoneNumber : " + phone.phoneNumber + " s:" + phone.sourceType
                            + ", !phoneMap.containsKey(phone.phoneNumber):" + !phoneMap.containsKey(phone.phoneNumber) + ", allPhoneNumbers.contains(phone.phoneNumber):" + allPhoneNumbers.contains(phone.phoneNumber));
                    if (!phoneMap.containsKey(phone.phoneNumber) && allPhoneNumbers.contains(phone.phoneNumber)) {
                        // 号码已在表中但不属于该用户当前的号码，跳过
                        continue;
                    }
                    // Only one primary number is kept. If a stored primary exists, only that
                    // number keeps the flag. Otherwise the first flagged phone in list order wins
                    // and later flags are cleared.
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
                    // A stored non-empty name for the same number is reused before a new one is
                    // generated. This keeps names from changing on each sync.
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
                cv.put("expireTime", Long.valueOf(phone.expireTime));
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

                // On a partial write, getNumberTime is set only from a positive lastSyncTime. On a
                // full sync it is stamped with now only when the stored row's sourceType is not 0.
                // Otherwise the column keeps its stored value on update.
                if (!isCompleteDeal) {
                    if (phone.lastSyncTime > 0) {
                        cv.put("getNumberTime", phone.lastSyncTime);
                    }
                } else if (phoneMap.containsKey(phone.phoneNumber) && phoneMap.get(phone.phoneNumber).sourceType != 0) {
                    cv.put("getNumberTime", now);
                }

                // These purchase fields are written only on a partial write. A full sync leaves
                // their stored values untouched. tradeNo comes from updateTime, payWay from status
                // and readFlag from retryCount.
                if (!isCompleteDeal) {
                    cv.put("couponId", phone.couponId);
                    cv.put("tradeNo", phone.updateTime);// 交易号
                    cv.put("productId", phone.productId);
                    cv.put("paymentId", phone.paymentId);
                    cv.put("payWay", phone.status);
                    cv.put("readFlag", phone.retryCount);
                    int pid = phone.planType;
                    // A planType of 0 leaves planId unchanged.
                    if (pid != 0) {
                        cv.put("planId", pid);
                    }

                    cv.put("data1", phone.defaultFlag ? 1 : 0);
                    cv.put("data2", phone.priority);
                }

                // If the number is in the current call plan list, the plan id from CallPlanState
                // replaces any planId set above. A plan id of 0 is ignored.
                int plan = CallPlanState.getInstance().getPlanId();
                if (planList != null && !planList.isEmpty() && planList.contains(phone.phoneNumber)) {
                    if (plan != 0) {
                        cv.put("planId", plan);
                    }
                }

                // This is an upsert keyed on userId plus phoneNumber. It updates first and inserts
                // only when no row matched.
                long result = mDatabase.update("tb_private_number", cv, "userId" +
                                "=? and " +
                                "phoneNumber" + "=?", new String[]{userId, phone.phoneNumber}
                );
                if (result <= 0) {
                    count += mDatabase.insert("tb_private_number", null, cv);
                } else {
                    count += result;
                }
                Logger.logInfo("TelviVexTableOperation", "insert phone nid: " + plan + " phoneNumber:" + phone.phoneNumber + ", displayName:" + phone.displayName + " result=" + result + " s:" + phone.sourceType + " pid:" + phone.planType);

                Vector<String> sms = new Vector<>();
                sms.add(phone.getCountryAndNumber());
                // This asks for the SMS gateway of each written number. It runs inside the loop,
                // so it is issued even if the transaction later rolls back.
                Jucore.getInstance().getBriveToInst().GetSMSGateway(0,100, sms);
            }

            // If anything above throws, this is skipped. endTransaction then rolls back every row
            // written in this call.
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDatabase.endTransaction();
            DatabaseTables.closeCursor(mDatabase, null);
        }
        // This runs outside the transaction, once per changed phone. A failure for one phone is
        // logged and does not stop the rest.
        if (isCompleteDeal) {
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
        return count == PhoneNumberList.size();
    }

    /**
     * This only updates an existing row. No row is created when the user and number pair is
     * missing.
     */
    public final static void updatePlanId(String userId, String number, long id) {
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
            DatabaseTables.closeCursor(mDatabase, null);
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
            // Any earlier row with the same userId and trade number is deleted first. This leaves
            // exactly one row per pair after the insert.
            mDatabase.delete("tb_private_tradeno",
                    "userId=? and tradeno=?",
                    new String[]{userId, String.valueOf(phoneBean.updateTime)});

            cv = new ContentValues();
            cv.put("userId", userId);
            cv.put("is_delete", 0);
            cv.put("tradeno", phoneBean.updateTime);
            cv.put("phone_number", phoneBean.phoneNumber);
            cv.put("productId", phoneBean.productId);
            cv.put("paymentId", phoneBean.paymentId);
            long result = mDatabase.insert("tb_private_tradeno", null, cv);
            count += result;
            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo("TelviVexTableOperation", "insertTradeNo1,e." + e.getMessage());
        } finally {
            mDatabase.endTransaction();
            DatabaseTables.closeCursor(mDatabase, null);
        }

        Logger.logInfo("TelviVexTableOperation", "insertTradeNo1,count:" + count);
        // insert returns -1 on failure and a row id otherwise, so a positive count means the row
        // was written.
        return count > 0;
    }

    /**
     * getNumberTime is set to 0 for one number. It returns true only when a matching row was
     * updated.
     */
    public static final boolean resetGetNumberTime(String userId,
                                                   String phoneNumber) {
        if (TextUtil.isEmpty(userId) || TextUtil.isEmpty(phoneNumber)) {
            return false;
        }
        int count = 0;
        SQLiteDatabase mDatabase = openDatabase(UserSession.getInstance().getAppContext());
        try {
            ContentValues cv = new ContentValues();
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
            DatabaseTables.closeCursor(mDatabase, null);
        }
        return count > 0;
    }

}
