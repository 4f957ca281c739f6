/*
 * Decides whether activateCodeEnabled is on, from a configured percentage rate compared with the
 * last two digits of the user's public id. Once made, the decision is cached in a setting. Helpers
 * mask a number, recognise SMS text that carries a code by keywords and digits, and decide whether
 * a plan is skippable. The singleton runs the check when it is constructed and again on each
 * isPlanSkippable call.
 */
package app.plan.number;

import android.content.Context;

import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import user.profile.UserProfile;
import app.telvivex.db.SettingTable;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.ui.KexinApp;

public class ActivateCodeChecker {
    private static final String TAG = "ActivateCodeChecker";

    public static ActivateCodeChecker instance;

    public Context context;
    public boolean activateCodeEnabled = true;

    /**
     * The constructor reads the application context and evaluates the rate at once, so the first
     * getInstance call reads the settings store.
     */
    public static ActivateCodeChecker getInstance() {
        if (instance == null) {
            instance = new ActivateCodeChecker();
        }
        return instance;
    }

    public ActivateCodeChecker() {
        context = KexinApp.getInstance();
        checkShowActivateCode();
    }

    public final boolean checkShowActivateCode() {
        String rateStr = SettingTable.getStringSetting("and_bl_act_code_rate", context);

        // With no rate configured the flag is on and nothing is cached, so a rate set later still
        // takes effect.
        if (TextUtil.isEmpty(rateStr)) {
            activateCodeEnabled = true;
            return true;
        }

        int showOrHiddenCodeVaule = SettingTable.getIntSetting("receive_activate_code_show_or_hidden_config", context);
        Logger.logInfo(TAG, "db showOrHiddenCodeVaule:" + showOrHiddenCodeVaule);
        // A stored 1 or 2 is a decision made earlier and wins over the current rate; any other
        // value, such as unset, leads to a fresh computation.
        if (showOrHiddenCodeVaule == 1) {
            activateCodeEnabled = true;
            return true;
        } else if (showOrHiddenCodeVaule == 2) {
            activateCodeEnabled = false;
            return false;
        }

        UserProfile userProfile = UserSession.getInstance().getSettingsStore();
        if (userProfile != null) {
            String userId = String.valueOf(userProfile.publicUserId);

            int length = userId.length();
            if (length >= 2) {
                // the last two digits of the id decide whether this user falls within the rate
                String last = userId.substring(length - 2, length);
                // Example: an id ending in "37" with rate "50" gives 50 >= 37, so the flag turns
                // on and 1 is cached, while rate "20" turns it off and caches 2. A rate of 0
                // always turns it off, and a rate of 99 or more always turns it on. rateStr must
                // hold an integer or parseInt throws.
                int num = Integer.parseInt(last);
                int rate = Integer.parseInt(rateStr);

                Logger.logInfo(TAG, "rate:" + rate + " last:" + num);
                if (rate >= num && rate != 0) {
                    SettingTable.saveIntSetting("receive_activate_code_show_or_hidden_config", 1, context);
                    activateCodeEnabled = true;
                    return true;
                } else {
                    SettingTable.saveIntSetting("receive_activate_code_show_or_hidden_config", 2, context);
                    activateCodeEnabled = false;
                    return false;
                }
            }
        }

        // No profile, or an id shorter than two digits, leaves the flag on without caching
        // anything.
        activateCodeEnabled = true;
        return true;
    }

    public String formatNumber(String originalstr) {
        if (!TextUtil.isEmpty(originalstr)) {
            return TelviVexUtil.maskPhoneNumber(originalstr);
        }

        return originalstr;
    }

    /**
     * Case-insensitive keyword match, and the text must also pass TelviVexUtil.hasFourDigits.
     */
    public boolean isVerificationSms(String smsText) {
        // Lowercasing lets "Code" or "OTP" match the keywords.
        if (!TextUtil.isEmpty(smsText)) {
            smsText = smsText.toLowerCase();
            if ((smsText.contains("code") ||
                    smsText.contains("verif") ||
                    smsText.contains("account") ||
                    smsText.contains("otp")) && TelviVexUtil.hasFourDigits(smsText)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPlanSkippable(Callplan plan) {
        // This call may rewrite the cached decision and activateCodeEnabled as a side effect.
        if (!checkShowActivateCode()) {
            return true;
        } else if (plan == null || TextUtil.isEmpty(plan.productId)) {
            return true;
        } else if (AndroidPaySubsManager.isTrialPackage(plan.productId.toLowerCase()) && plan.expiration <= 7) {
            return false;
        } else {
            return true;
        }
    }
}
