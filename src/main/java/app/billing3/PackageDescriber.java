/*
 * Maps a store product id to a localized price description drawn from the app's string resources.
 * getDescription runs one if/else chain, so only the first branch whose test matches sets the
 * result. Exact product ids are tested first, then AndroidPaySubsManager predicates, then
 * substring tests on base SKUs, and last the CallingPlan lookup. An id that matches nothing is
 * logged and gets an empty string.
 */
package app.billing3;

import android.app.Application;

import app.billing.android.AndroidPaySubsManager;
import app.util.Logger;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

public class PackageDescriber {

    /**
     * 根据产品ID返回套餐的价格描述
     */
    public static String getDescription(String skuName) {
        // Resource strings are read through the application instance, so callers pass only the
        // product id.
        Application context = KexinApp.getInstance();
        // Stays empty when no branch assigns it, including the base-SKU branch when none of its
        // substrings match.
        String des = "";

        if ("CM_AND_IAP_CALLINGPLAN_01".equals(skuName)) {
            des = context.getString(R.string.private_one_desc_package_money);
            String[] oneDaystr = context.getString(R.string.private_one_desc_package_old_tag).split(",");
            String name = context.getString(R.string.Key_5065_Mini_Plan);
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01".equals(skuName)) {
            des = context.getString(R.string.private_one_desc_package_money);
            String[] oneDaystr = context.getString(R.string.private_one_desc_package_tag).split(",");
            String name = context.getString(R.string.Key_5065_Mini_Plan);
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE".equals(skuName) ||
                AndroidPaySubsManager.isCallingPlan01UpgradePackage(skuName)) {
            // Ids matched here, the exact upgrade id or any id AndroidPaySubsManager reports as a
            // plan-01 upgrade, all get the upgrade price string.
            des = context.getString(R.string.private_one_desc_package_money_upgrade);
            String[] oneDaystr = context.getString(R.string.private_one_desc_package_upgrade_tag).split(",");
            String name = context.getString(R.string.small_package);
        } else if ("CM_AND_IAP_CALLINGPLAN_03".equals(skuName)) {
            des = context.getString(R.string.private_three_desc_package_money);
            String[] oneDaystr = context.getString(R.string.private_three_desc_package_tag).split(",");
            String name = context.getString(R.string.private_three_months_package);
        } else if ("CM_AND_IAP_CALLINGPLAN_06".equals(skuName) ||
                AndroidPaySubsManager.isCallingPlan06Package(skuName)) {
            des = context.getString(R.string.private_six_desc_package_money);
            String[] oneDaystr = context.getString(R.string.private_six_desc_package_old_tag).split(",");
            String name = context.getString(R.string.Key_5066_Medium_Plan);
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06".equals(skuName)) {
            des = context.getString(R.string.private_six_desc_package_money);
            String[] oneDaystr = context.getString(R.string.private_six_desc_package_tag).split(",");
            String name = context.getString(R.string.Key_5031_call_plan_180day);
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".equals(skuName)) {
            // For these _00 ids the text comes from AndroidPaySubsManager rather than from
            // resources. Only the part before the first comma is kept, so a text "A,B" gives "A".
            String upgradeText = AndroidPaySubsManager.getOneDescUpgradeText(context, true, skuName);
            des = upgradeText.split(",")[0];
            String name = context.getString(R.string.small_package);
        } else if ("CM_AND_IAP_CALLINGPLAN_06_00".equals(skuName)) {
            String sixDescOldText = AndroidPaySubsManager.getSixDescOldText(context, true, skuName);
            des = sixDescOldText.split(",")[0];
            String playanName = context.getString(R.string.Key_5066_Medium_Plan);
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(skuName)) {
            String upgradeText = AndroidPaySubsManager.getSixDescUpgradeText(context, true, skuName);
            des = upgradeText.split(",")[0];
            String name = context.getString(R.string.Key_5031_call_plan_180day);
        } else if (AndroidPaySubsManager.isBaseSku(skuName)) {
            if (skuName.contains("ar_group_cm_and_iap_new_callingplan_01_upgrade")) {
                // Each tag resource is a comma-separated list whose first entry serves as the
                // description.
                des = context.getString(R.string.private_one_desc_package_upgrade_tag_new).split(",")[0];
            } else if (skuName.contains("ar_group_cm_and_iap_callingplan_06")) {
                des = context.getString(R.string.private_six_desc_package_old_tag_new).split(",")[0];
            } else if (skuName.contains("ar_group_cm_and_iap_new_callingplan_06_upgrade") ||
                      "ar_group_cm_and_iap_callingplan_trial_06_upgrade_00".equals(skuName) ||
                      "ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00".equals(skuName)) {
                des = context.getString(R.string.private_six_desc_package_upgrade_tag_new).split(",")[0];
            } else if (skuName.contains("ar_group_cm_and_iap_callingplan_11")) {
                // The yearly id here takes the full money string, unsplit, like the exact yearly
                // ids further down.
                des = context.getString(R.string.private_year_desc_package_money);
            }
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(skuName)
                || AndroidPaySubsManager.isUpgrade06Package(skuName)) {
            // Reached only when isBaseSku is false, so an ar_group_ base id never gets here even
            // if isUpgrade06Package would accept it.
            des = context.getString(R.string.private_six_desc_package_money_upgrade);
            String[] oneDaystr = context.getString(R.string.private_six_desc_package_upgrade_tag).split(",");
            String name = context.getString(R.string.Key_5031_call_plan_180day);
        } else if ("CM_AND_IAP_CALLINGPLAN_11".equals(skuName)
                || AndroidPaySubsManager.isCallingPlan11Package(skuName) || "CM_AND_IAP_CALLINGPLAN_11_00".equals(skuName)) {
            des = context.getString(R.string.private_year_desc_package_money);
            String[] oneDaystr = context.getString(R.string.private_year_desc_package_tag).split(",");
            String name = context.getString(R.string.Key_5065_Unlimited_Plan);
        } else if ("CM_AND_NEWCALLINGPLAN_04".equals(skuName)) {
            // Ids of the CM_AND_NEWCALLINGPLAN_ series reuse the private_one, private_six and
            // private_year money strings of the IAP plans.
            des = context.getString(R.string.private_one_desc_package_money);
        } else if ("CM_AND_NEWCALLINGPLAN_03".equals(skuName)) {
            des = context.getString(R.string.private_six_desc_package_money);
        } else if ("CM_AND_IAP_CALLINGPLAN_06".equals(skuName)) {
            des = context.getString(R.string.private_six_desc_package_money);
        } else if ("CM_AND_NEWCALLINGPLAN_02".equals(skuName)) {
            des = context.getString(R.string.private_six_desc_package_money);
        } else if ("CM_AND_NEWCALLINGPLAN_01".equals(skuName)) {
            des = context.getString(R.string.private_year_desc_package_money);
        } else if (CallingPlan.isAnyPlan(skuName)) {
            des = CallingPlan.getPlanParams(skuName, null, "")[0];
            String planName = CallingPlan.getPlanName(context, skuName, "");
        } else {
            // Unknown ids are logged and the empty description is returned.
            Logger.logInfo("PackageUtils", "product id :" + skuName);
        }

        return des;
    }
}
