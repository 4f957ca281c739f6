/*
 * Sends a "Purchase" event whose action combines the pay method name with a trial state read from
 * the trialPhoneNumberOrFeatureNumber setting. The order id is sent as the label.
 */
package app.analytics;

import android.content.Context;

import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.telvivex.gift.PhoneNumberGiftController;
import app.util.TextUtil;

public class PurchaseAnalytics {

    /**
     * @describe purchase transaction log for "Purchase" event,
     * split by the trial state.
     */
    public static void logPurchaseSuccess(String nameString, String orderId, long price) {
        UserSession _session = UserSession.getInstance();
        Context context = _session.getAppContext();
        int trialPhoneNumberOrFeatureNumberType = SettingTable.getIntSetting("trialPhoneNumberOrFeatureNumber", context);
        // An empty order id is replaced by the price, so a price of 499 gives the label "499".
        if (TextUtil.isEmpty(orderId)) {
            orderId = price + "";
        }
        // State 0 splits on whether a free gift chance remains, and states 1 and 2 mark feature
        // and normal number trials; any other value sends nothing. Example: state 2 with name
        // "card" sends "purchase_buy_success_payway_card_BeforeTrialNormalNumber".
        if (trialPhoneNumberOrFeatureNumberType == 0) {
            if (PhoneNumberGiftController.getInstance().freeChance > 0) {
                AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_buy_success_payway_" + nameString
                        + "_BeforeNoTrial", orderId, 0);
            } else {
                AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_buy_success_payway_" + nameString
                        + "_NoFreeChance", orderId, 0);
            }
        } else if (1 == trialPhoneNumberOrFeatureNumberType) {
            AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_buy_success_payway_" + nameString
                    + "_BeforeTrialFeatureNumber", orderId, 0);
        } else if (2 == trialPhoneNumberOrFeatureNumberType) {
            AnalyticsReporter.sendLogEvent(context, "Purchase", "purchase_buy_success_payway_" + nameString
                    + "_BeforeTrialNormalNumber", orderId, 0);
        }
    }

}
