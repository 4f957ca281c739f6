/*
 * Caches the phone-number free-chance count in SettingTable for one day. A new trial-number
 * request goes out only when the stored request time is missing or a day old. Otherwise the cached
 * count is loaded into PhoneNumberGiftController before the trial preselection and number lock
 * run.
 */
package app.telvivex.gift;

import android.content.Context;

import app.plan.number.CodeBeanHolder;
import app.plan.number.TrialNumberManager;
import app.telvivex.db.SettingTable;
import app.session.UserSession;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;

public class FreeChanceHelper {

    public static boolean isFreeCallTimeExpired() {
        Context context = UserSession.getInstance().getAppContext();
        long nowtime = System.currentTimeMillis();
        long dbtime = SettingTable.getLongSetting("PhoneNumberFreeChanceCallTime", context);
        // A stored time of 0 means no request was ever recorded.
        if (0 == dbtime) {
            return true;
        } else if (nowtime - dbtime >= 8.64E07F) { // 一天
            return true;
        }
        return false;
    }

    public static void startFreeChanceTrial() {
        Context context = UserSession.getInstance().getAppContext();

        // The time is saved before the request goes out, so another call within the same day takes
        // the cached branch.
        if (isFreeCallTimeExpired()) {
            // 刷新请求时间
            SettingTable.saveLongSetting("PhoneNumberFreeChanceCallTime",
                    System.currentTimeMillis(), context);
            CommonRestCall.requestTrialNumberInfo();
        }else{
            // 未超过一天时直接使用本地保存的免费次数
            PhoneNumberGiftController.getInstance().freeChance = SettingTable.getIntSetting(
                    "PhoneNumberFreeChance", context);
            TrialNumberManager.getInstance().preSelectTrial();
            CodeBeanHolder.getInstance().requestLockPhoneNumber(1);
        }
    }

    public static void setFreeChance(int freeChance) {
        Context context = UserSession.getInstance().getAppContext();

        PhoneNumberGiftController.getInstance().freeChance = freeChance;
        SettingTable.saveIntSetting("PhoneNumberFreeChance", freeChance, context);
        TrialNumberManager.getInstance().preSelectTrial();
    }
}
