package app.telvivex.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.plan.PlanMapper;
import app.session.UserSession;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Static lookups over tb_private_trialcall, tb_private_number and tb_private_tradeno. Each call
 * opens the database itself and closes it together with its cursor.
 */
public class TelviVexTableOperation {

    /**
     * 根据userId,giftflag查询出的号码
     */
    public static final List<PhoneBean> queryGiftCallPlanByGiftFlag(String userid, int giftFlag) {
        // Rows are collected here. A null cursor or any exception yields the list built so far,
        // and never null.
        List<PhoneBean> giftPhones = new ArrayList<PhoneBean>();

        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        try {
            String giftFlagColumn = DatabaseHelper.GiftColumns.giftFlag;
            String selection1 = "userId = ? and " + giftFlagColumn + " = ? ";
            // The int flag is passed as text because selection arguments are strings.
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
            // The digit count of the current time is taken once and used to scale every row's end
            // time.
            int nowStringLength = String.valueOf(nowTime).length();
            while (c.moveToNext()) {
                PhoneBean phone = new PhoneBean();
                phone.phoneNumber = c.getString(phoneNumberIndex);
                if (TextUtil.isEmpty(phone.phoneNumber)) {
                    phone.phoneNumber = "";
                }
                phone.planCode = c.getString(productIdIndex);

                String planIdString = c.getString(planIdIndex);
                if (planIdString != null) {
                    if (TelviVexUtil.isNumeric(planIdString)) {
                        phone.planType = Integer.parseInt(planIdString);
                    }
                }


                // seatCount holds the minutes left: total minus used-in minus used-out, floored at
                // 0. For example, 100 - 30 - 80 = -10 becomes 0.
                phone.seatCount = c.getInt(totalMinutesIndex) - c.getInt(usedMinutesIn) - c.getInt(usedMinutesOut);
                if (phone.seatCount < 0) {
                    phone.seatCount = 0;
                }

                // maxDevices holds the texts left, computed and floored the same way as minutes.
                phone.maxDevices = c.getInt(totalTexts) - c.getInt(usedTexts) - c.getInt(usedTextsOut);
                if (phone.maxDevices < 0) {
                    phone.maxDevices = 0;
                }

                // The title from PlanMapper takes precedence. The stored planName is used only
                // when that title is empty.
                String tempPlanTitle = new PlanMapper().getPlanTitle(UserSession.getInstance().getAppContext(), phone.planCode);
                // 优先使用本地的数据
                if (TextUtil.isEmpty(tempPlanTitle)) {
                    tempPlanTitle = c.getString(planTitle);
                }
                phone.ringtone = tempPlanTitle;

                int isGift = c.getInt(isGiftIndex);

                // Only a giftFlag of exactly 1 gives sourceType 8. Any other value gives 2, and
                // the end-time branch below may still override it.
                if (isGift != 1) {
                    phone.sourceType = 2;
                } else {
                    phone.sourceType = 8;
                }

                // The exact values -0.6 and 0 are stored markers and are compared exactly. Only
                // -0.6 overrides sourceType to 4 and gets sortOrder 0. A stored 0 becomes
                // expireTime -0.5. Both marker results are non-positive.
                double endTime = c.getDouble(endTimeIndex);
                if (endTime == -0.6) {
                    phone.expireTime = -0.6;
                    phone.sourceType = 4;
                    phone.sortOrder = 0;
                } else if (endTime == 0) {
                    phone.expireTime = -0.5;
                    phone.sortOrder = 1;
                } else {
                    phone.sortOrder = 1;
                    // The cast drops any fraction before the digits are counted.
                    long longEndTime = (long) endTime;
                    String endTimeString = String.valueOf(longEndTime);
                    int pos = endTimeString.length();
                    // An end time with fewer digits than the current time is scaled up to the same digit count
                    if (pos < nowStringLength) {
                        double pow = Math.pow(10, nowStringLength - pos);
                        longEndTime = (long) (longEndTime * pow);
                    }
                    // This is the remaining time in milliseconds. It is negative once the end time
                    // has passed.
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
            // This runs on every exit, including the early return on a null cursor, and releases
            // both the cursor and the database.
            DatabaseHelper.closeCursor(db, c);
        }
        return giftPhones;
    }

    public static final boolean hasTrialCallForUser(String userid) {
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
            // getCount is read only after a first row exists, so number stays 0 for an empty
            // result. Exceptions also leave the answer false.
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
            c = db.query("tb_private_number", null, null, null, null, null, null);

            if (null == c) {
                return false;
            }
            // One row is enough to answer true.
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
        List<PhoneBean> tempPhones = TelviVexTableOperation.getPhoneBeans(userId);
        for (PhoneBean tempPhone : tempPhones) {
            // A phone counts only when sourceType is not 3 and expireTime is strictly positive.
            // Expired rows and the negative marker values are therefore inactive.
            if (tempPhone.sourceType != 3 && !(tempPhone.expireTime <= 0)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean hasPrimaryNumber() {
        SQLiteDatabase db = openDatabase(UserSession.getInstance().getAppContext());
        Cursor c = null;
        // This always checks the current session user, not a caller-supplied id. primaryFlag is
        // matched as the string "1".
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
            // Rows marked deleted are ignored. This table uses phone_number, not the phoneNumber
            // column used in the other tables.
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
            c = db.query("tb_private_trialcall", null, whereClause, whereArgs, null, null, null);

            if (c != null) {
                int productId = c.getColumnIndex("productId");
                // Only the first matching row decides. It is a pretty number only when its
                // productId is one of the four codes listed.
                if (c.moveToNext()) {
                    String planCode = c.getString(productId);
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


}
