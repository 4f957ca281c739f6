/*
 * Maps store product ids for calling plans, premium features and vault tiers onto the values the
 * app uses: a canonical Android id, a tier string, numeric type and code, localized title, name
 * and price text, and a price in cents. Each method is a stateless lookup. The ids are mostly
 * compared by exact string match, with some prefix, suffix or helper-predicate checks, so an
 * unmatched id falls through to a default: an empty string, 0 or false, or the input itself in
 * canonicalPlanId. Several lookups expect the canonical ids, so callers holding other-store or
 * group ids should run canonicalPlanId first. getPlanCode and productIdForCode form a two-way
 * table over codes 1 to 31. getPlanPriceCents parses the text from getPlanPrice.
 */
package app.plan;

import android.content.Context;

import app.billing.android.AndroidPaySubsManager;
import app.billing3.CallingPlan;
import app.premium.util.PremiumFeatures;
import app.util.TextUtil;

import ws.cysano.burnerline.R;

/**
 * Holds no fields, so one instance can serve any number of callers. Each result depends only on
 * the arguments, the Context's string resources and, in logPremiumPurchase, the PremiumFeatures
 * flag store. Every String-taking method dereferences the id before any other check, so a null id
 * throws NullPointerException.
 */
public class PlanMapper {


    // Maps the variant ids of a calling plan (other stores, group ids) onto the Android product id.
    public String canonicalPlanId(String planId) {
        // Branches are tested top to bottom and the first match wins. Group ids are matched by
        // prefix, so any suffix is accepted: "AR_GROUP_DA1_IAP_CALLINGPLAN_06" followed by any
        // text yields "CM_AND_IAP_CALLINGPLAN_06".
        String productId;
        // The id that is already canonical for this plan maps to itself, so calling the method
        // twice gives the same result as calling it once.
        if (planId.equals("CM_AND_IAP_CALLINGPLAN_01")) {
            productId = "CM_AND_IAP_CALLINGPLAN_01";
        } else if (planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01") ||
                planId.equals("CM_IAP_CALLINGPLAN_01") ||
                planId.equals("DA1_IAP_CALLINGPLAN_01")) {
            // Plain ids from the other stores collapse onto the NEW_01 product rather than onto
            // CM_AND_IAP_CALLINGPLAN_01.
            productId = "CM_AND_IAP_NEW_CALLINGPLAN_01";
        } else if (planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") ||
                planId.equals("CM_IAP_CALLINGPLAN_01_UPGRADE") ||
                planId.equals("DA1_IAP_CALLINGPLAN_01_UPGRADE") ||
                planId.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_01") ||
                planId.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_01") ||
                planId.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_01")){
            // Group ids for plan 01 land on the UPGRADE product, not on the plain NEW_01 one.
            productId = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE";
        } else if (planId.equals("CM_AND_IAP_CALLINGPLAN_03") ||
                planId.equals("CM_IAP_CALLINGPLAN_03") ||
                planId.equals("DA1_IAP_CALLINGPLAN_03")) {
            productId = "CM_AND_IAP_CALLINGPLAN_03";
        } else if (planId.equals("CM_AND_IAP_CALLINGPLAN_06") ||
                planId.equals("CM_IAP_CALLINGPLAN_06") ||
                planId.equals("DA1_IAP_CALLINGPLAN_06") ||
                planId.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_06") ||
                planId.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_06") ||
                planId.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_06")){
            productId = "CM_AND_IAP_CALLINGPLAN_06";
        } else if (planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06") ||
                planId.equals("CM_IAP_CALLINGPLAN_08") ||
                planId.equals("DA1_IAP_CALLINGPLAN_08")) {
            // Other-store ids numbered 08 land on the Android NEW_06 product, so the numeric
            // suffixes do not line up across stores.
            productId = "CM_AND_IAP_NEW_CALLINGPLAN_06";
        } else if (planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE") ||
                planId.equals("CM_IAP_CALLINGPLAN_08_UPGRADE") ||
                planId.equals("DA1_IAP_CALLINGPLAN_08_UPGRADE") ||
                planId.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_08") ||
                planId.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_08") ||
                planId.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_08")){
            productId = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE";
        } else if (planId.equals("CM_AND_IAP_CALLINGPLAN_11") ||
                planId.equals("CM_IAP_CALLINGPLAN_11") ||
                planId.equals("DA1_IAP_CALLINGPLAN_11") ||
                planId.startsWith("AR_GROUP_CM_IAP_CALLINGPLAN_11") ||
                planId.startsWith("AR_GROUP_DA1_IAP_CALLINGPLAN_11") ||
                planId.startsWith("AR_GROUP_MMN_IAP_CALLINGPLAN_11")){
            productId = "CM_AND_IAP_CALLINGPLAN_11";
        } else if (planId.equals("CM_TRIAL_CALLINGPLAN")) {
            productId = "CM_TRIAL_CALLINGPLAN";
        } else {
            // Any id not listed, such as a vault or premium-feature id, passes through unchanged.
            // This lets callers canonicalize every id without first checking its kind.
            productId = planId;
        }
        return productId;
    }

    public String getVaultName(Context mContext, String productId){
        // Matches by suffix, so any id ending in a vault id gets that vault's localized name.
        // Returns "" when no vault suffix matches.
        String vaultName = "";
        if (productId.endsWith("CM_AND_IAP_BASIC_VAULT")){
            vaultName = mContext.getString(R.string.Key_6609_product_1g_online_vault);
        } else if (productId.endsWith("CM_AND_IAP_STANDARD_VAULT")){
            vaultName = mContext.getString(R.string.Key_6219_standard_plan);
        } else if (productId.endsWith("CM_AND_IAP_PREMIUM_VAULT")){
            vaultName = mContext.getString(R.string.Key_6610_product_4g_online_vault);
        } else if(productId.endsWith("CM_AND_IAP_SUPER_VAULT")){
            vaultName = mContext.getString(R.string.Key_6611_product_16g_online_vault);
        }
        return vaultName;
    }

    public String getPlanTier(String planId){
        // Only canonical Android ids are recognized. "CM_IAP_CALLINGPLAN_03" returns "" as it is,
        // but after canonicalPlanId it becomes "CM_AND_IAP_CALLINGPLAN_03", which gives
        // "callingplan_small". CM_AND_IAP_NEW_PREMIUM_FEATURES and CM_AND_IAP_PREMIUM_FEATURES
        // also fall through to "".
        if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")){
            return "callingplan_mini";
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")){
            return "callingplan_mini";
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_01")){
            return "callingplan_mini";
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_03")){
            return "callingplan_small";
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_06")){
            return "callingplan_medium";
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")){
            return "callingplan_medium";
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")){
            return "callingplan_medium";
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_11")){
            return "callingplan_large";
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            return "premiumversion";
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")){
            return "premiumversion";
        }else if(planId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")){
            return "premiumversion";
        }
        return "";
    }

    public int getPlanType(String planId){
        // 0 is the default for any unlisted id. The type values are separate from getPlanCode:
        // CM_AND_IAP_NEW_CALLINGPLAN_01 is type 2 here but code 6 there.
        int planType = 0;
        if(planId.equals("CM_AND_IAP_PREMIUM_FEATURES")){
            planType = 1;
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")){
            planType = 1;
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            planType = 1;
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")){
            planType = 2;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_01")){
            planType = 2;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_03")){
            planType = 3;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_06")){
            planType = 4;
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")){
            // The types are not in list order. NEW_06 is 6 while CALLINGPLAN_11 below is 5, so
            // callers must compare against these exact numbers.
            planType = 6;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_11")){
            planType = 5;
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")){
            planType = 7;
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")){
            planType = 8;
        }
        return planType;
    }

    public String getPlanTitle(Context mContext, String planId){
        // Covers fewer ids than getPlanName: the _00 variants, the NEWCALLINGPLAN ids and the
        // trial plan all return "". For the EXT premium id this returns the gift_premium_advance
        // text, whereas getPlanName returns premium_feature.
        String planTitle = "";
        if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")){
            planTitle = mContext.getString(R.string.Key_5065_Mini_Plan);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_01")){
            planTitle = mContext.getString(R.string.Key_5065_Mini_Plan);
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")){
            planTitle = mContext.getString(R.string.small_package);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_03")){
            planTitle = mContext.getString(R.string.private_three_months_package);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_06")){
            planTitle = mContext.getString(R.string.Key_5066_Medium_Plan);
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")){
            planTitle = mContext.getString(R.string.Key_5031_call_plan_180day);
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")){
            planTitle = mContext.getString(R.string.Key_5031_call_plan_180day);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_11")){
            planTitle = mContext.getString(R.string.Key_5065_Unlimited_Plan);
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            planTitle = mContext.getString(R.string.gift_premium_advance);
        }
        return planTitle;
    }

    public String getPlanPrice(Context mContext, String planId){
        // Prices come from string resources, so they follow the device locale rather than a store
        // query. Several ids share one resource, for example CM_AND_NEWCALLINGPLAN_02 and _03 use
        // the six-month price. Unlisted ids give "".
        String planPrice = "";
        if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")){
            planPrice =  mContext.getString(R.string.private_one_desc_package_money);
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_04")){
            planPrice =  mContext.getString(R.string.private_one_desc_package_money);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_01")){
            planPrice =  mContext.getString(R.string.private_one_desc_package_money);
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")){
            planPrice =  mContext.getString(R.string.private_one_desc_package_money_upgrade);
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")){
            planPrice =  mContext.getString(R.string.private_six_desc_package_money_upgrade);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_03")){
            planPrice =  mContext.getString(R.string.private_three_desc_package_money);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_06")){
            planPrice =  mContext.getString(R.string.private_six_desc_package_money);
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_03")){
            planPrice = mContext.getString(R.string.private_six_desc_package_money);
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")){
            planPrice =  mContext.getString(R.string.private_six_desc_package_money);
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_02")){
            planPrice = mContext.getString(R.string.private_six_desc_package_money);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_11")){
            planPrice =  mContext.getString(R.string.private_year_desc_package_money);
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_01")){
            planPrice = mContext.getString(R.string.private_year_desc_package_money);
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            planPrice =  mContext.getString(R.string.advan_ver_price);
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")){
            planPrice =  mContext.getString(R.string.advan_ver_part1_price);
        }else if(planId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")){
            planPrice =  mContext.getString(R.string.advan_ver_part2_price);
        }else if(planId.equals("CM_AND_IAP_BASIC_VAULT")){
            // The vault tag resource must contain at least one comma. The text after the first
            // comma, up to the next comma or the end, is returned, so a tag "A,B" yields "B". A
            // tag without a comma makes index 1 throw ArrayIndexOutOfBoundsException.
            planPrice =  mContext.getString(R.string.cloud_package_basic_tag).split(",")[1];
        }else if(planId.equals("CM_AND_IAP_STANDARD_VAULT")){
            planPrice =  mContext.getString(R.string.cloud_package_standard_tag).split(",")[1];
        }else if(planId.equals("CM_AND_IAP_PREMIUM_VAULT")){
            planPrice =  mContext.getString(R.string.cloud_package_premium_tag).split(",")[1];
        }else if(planId.equals("CM_AND_IAP_SUPER_VAULT")){
            planPrice =  mContext.getString(R.string.cloud_package_super_tag).split(",")[1];
        }
        return planPrice;
    }

    public long getPlanPriceCents(Context mContext, String planId){
        // Builds on getPlanPrice, so the result follows the same resource lookup and the same
        // empty default.
        String planPrice = getPlanPrice(mContext,planId);
        long planPriceCents = 0l;
        if(!TextUtil.isEmpty(planPrice)){
            float planPriceFloat = 0;
            // Text that Float.parseFloat rejects, such as one carrying a currency sign, is ignored
            // here and leaves the value at 0, so the method returns 0 cents.
            try{
                planPriceFloat = Float.parseFloat(planPrice);
            }catch (NumberFormatException e){

            }
            // Multiplies by 100 in float and casts, which truncates toward zero. "2.50" parses to
            // 2.5, becomes 250.0 and gives 250.
            planPriceCents = (long)(planPriceFloat*100);
            return planPriceCents;
        }

        // Reached for an empty price text, which covers every unlisted id, and returns 0.
        return planPriceCents;
    }


    public String getPlanName(Context mContext, String planId){
        // Accepts the widest range of ids among the lookups: canonical ids, the _00 variants, the
        // NEWCALLINGPLAN ids, the trial id, ids accepted by the AndroidPaySubsManager predicates,
        // and finally anything CallingPlan.isAnyPlan accepts. The branch order decides which name
        // wins when an id passes more than one test.
        String planName = "";
        if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")){
            planName = mContext.getString(R.string.Key_5065_Mini_Plan);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_01")){
            planName = mContext.getString(R.string.Key_5065_Mini_Plan);
        }
        else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE") ||
            AndroidPaySubsManager.isCallingPlan01UpgradePackage(planId) ||
            planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00")){
            // The predicate checks run in this order: 01-upgrade, then 06, then upgrade-06, then
            // 11. An id that several predicates accept takes the name of the first branch it
            // reaches.
            planName = mContext.getString(R.string.small_package);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_03")){
            planName = mContext.getString(R.string.private_three_months_package);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_06")
            || AndroidPaySubsManager.isCallingPlan06Package(planId)
            || planId.equals("CM_AND_IAP_CALLINGPLAN_06_00")){
            planName = mContext.getString(R.string.Key_5066_Medium_Plan);
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")
                || planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")
                || AndroidPaySubsManager.isUpgrade06Package(planId)
                || planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00")){
            planName = mContext.getString(R.string.Key_5031_call_plan_180day);
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_11")
            || AndroidPaySubsManager.isCallingPlan11Package(planId)
            || planId.equals("CM_AND_IAP_CALLINGPLAN_11_00")){
            planName = mContext.getString(R.string.Key_5065_Unlimited_Plan);
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            planName = mContext.getString(R.string.premium_feature);
        }else if(planId.equals("CM_TRIAL_CALLINGPLAN")) {
            // A fixed English literal, not a resource, so it is not localized.
            planName = "Trial calling plan";
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_04")){
            planName = mContext.getString(R.string.Key_5065_Mini_Plan);
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_03")){
            planName = mContext.getString(R.string.Key_5066_Medium_Plan);
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_02")){
            planName = mContext.getString(R.string.Key_5031_call_plan_180day);
        }else if(planId.equals("CM_AND_NEWCALLINGPLAN_01")){
            planName = mContext.getString(R.string.Key_5065_Unlimited_Plan);
        }
        else if (CallingPlan.isAnyPlan(planId)) {
            // Consulted only after every listed id and predicate has failed. Its result, whatever
            // it is, becomes the name.
            planName = CallingPlan.getPlanName(mContext,planId,"");
        }
        return planName;
    }

    public boolean isCallingPlan(String planId){

        // Sixteen ids return true. The MC_ ids that getPlanCode knows (codes 29 to 31), the trial
        // id and raw other-store or group ids all return false, so canonicalize first where those
        // can occur.
        if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")){
            return true;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_01")){
            return true;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_03")){
            return true;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_06")){
            return true;
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")){
            return true;
        }else if(planId.equals("CM_AND_IAP_CALLINGPLAN_11")){
            return true;
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")){
            return true;
        }else if(planId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")){
            return true;
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".equals(planId)) {
            return true;
        } else if ("CM_AND_IAP_CALLINGPLAN_06_00".equals(planId)) {
            return true;
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(planId)) {
            return true;
        } else if ("CM_AND_IAP_CALLINGPLAN_11_00".equals(planId)) {
            return true;
        } else if (planId.equals("CM_AND_NEWCALLINGPLAN_04")) {
            return true;
        } else if (planId.equals("CM_AND_NEWCALLINGPLAN_03")) {
            return true;
        } else if (planId.equals("CM_AND_NEWCALLINGPLAN_02")) {
            return true;
        } else if (planId.equals("CM_AND_NEWCALLINGPLAN_01")) {
            return true;
        }
        return false;
    }

    public boolean isPremiumExtFeature(String planId) {
        // True for the EXT id alone. CM_AND_IAP_NEW_PREMIUM_FEATURES and the PART1 and PART2 ids
        // return false.
        if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            return true;
        }else{
            return false;
        }
    }

    public void logPremiumPurchase(Context mContext, String planId) {
        // Three premium ids each set their own flag to true, and any other id, including PART1 and
        // PART2, sets nothing. The flag key strings are used exactly as written, so editing one
        // writes a different flag.
        if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            PremiumFeatures.setFeatureFlag(true, mContext, "NewPremiunExtFeatursPurchase");
        }else if(planId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")){
            PremiumFeatures.setFeatureFlag(true, mContext, "NewPremiunFeatursPurchase");
        }else if(planId.equals("CM_AND_IAP_PREMIUM_FEATURES")){
            PremiumFeatures.setFeatureFlag(true, mContext, "premiunFeatursPurchase");
        }
    }

    public int getPlanCode(String productId){
        // Thirty-one ids map to distinct codes 1 to 31, and each id maps back to the same code in
        // productIdForCode. For example, "CM_AND_IAP_NEW_CALLINGPLAN_06" gives 14, and 14 gives
        // that id again. Unknown ids give 0, which no case in productIdForCode accepts. A new
        // product therefore needs a matching entry in both methods.
        int productCode = 0;
        if(productId.equals("CM_AND_IAP_PREMIUM_FEATURES")){
            productCode = 1;
        }else if(productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES")){
            productCode = 9;
        }else if(productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT")){
            productCode = 12;
        }else if(productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART1")){
            productCode = 10;
        }else if(productId.equals("CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1")){
            productCode = 13;
        }else if(productId.equals("CM_AND_IAP_PREMIUM_FEATURES_PART2")){
            productCode = 11;
        }else if(productId.equals("CM_IAP_ADV_DOODLE_007")){
            productCode = 7;
        }else if(productId.equals("DA1_IAP_ADV_DOODLE_007")){
            productCode = 8;
        }else if(productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01")){
            productCode = 6;
        }else if(productId.equals("CM_AND_IAP_CALLINGPLAN_01")){
            productCode = 2;
        }else if(productId.equals("CM_AND_IAP_CALLINGPLAN_03")){
            productCode = 3;
        }else if(productId.equals("CM_AND_IAP_CALLINGPLAN_06")){
            productCode = 4;
        }else if(productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06")){
            productCode = 14;
        }else if(productId.equals("CM_AND_IAP_CALLINGPLAN_11")){
            productCode = 5;
        }else if(productId.equals("CM_AND_IAP_BASIC_VAULT")){
            productCode = 15;
        }else if(productId.equals("CM_AND_IAP_STANDARD_VAULT")){
            productCode = 16;
        }else if(productId.equals("CM_AND_IAP_PREMIUM_VAULT")) {
            productCode = 17;
        }else if(productId.equals("CM_AND_IAP_SUPER_VAULT")) {
            productCode = 18;
        }else if(productId.equals("CM_AND_NEWCALLINGPLAN_04")) {
            productCode = 19;
        }else if(productId.equals("CM_AND_NEWCALLINGPLAN_03")) {
            productCode = 20;
        }else if(productId.equals("CM_AND_NEWCALLINGPLAN_02")) {
            productCode = 21;
        }else if(productId.equals("CM_AND_NEWCALLINGPLAN_01")) {
            productCode = 22;
        }else if(productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE")) {
            productCode = 23;
        }else if(productId.equals("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE")) {
            productCode = 24;
        }else if ("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".equals(productId)) {
            productCode = 25;
        }else if ("CM_AND_IAP_CALLINGPLAN_06_00".equals(productId)) {
            productCode = 26;
        }else if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(productId)) {
            productCode = 27;
        }else if ("CM_AND_IAP_CALLINGPLAN_11_00".equals(productId)) {
            productCode = 28;
        }else if("MC_CM_AND_IAP_CALLINGPLAN_01".equals(productId)) {
            productCode = 29;
        }else if("MC_CM_AND_IAP_CALLINGPLAN_06".equals(productId)) {
            productCode = 30;
        }else if("MC_CM_AND_IAP_CALLINGPLAN_11".equals(productId)) {
            productCode = 31;
        }
        return productCode;
    }

    public String productIdForLong(long productCode) {
        // The cast keeps only the low 32 bits, so 4294967298L (2^32 + 2) is treated as 2 and
        // returns "CM_AND_IAP_CALLINGPLAN_01".
        return productIdForCode((int)productCode);
    }
    public String productIdForCode(int productCode){
        String productId = "";
        // There is no default case. Codes outside 1 to 31, including the 0 that getPlanCode
        // returns for unknown ids, leave the id as "".
        switch (productCode) {
            case 1:
                productId = "CM_AND_IAP_PREMIUM_FEATURES";
                break;
            case 2:
                productId = "CM_AND_IAP_CALLINGPLAN_01";
                break;
            case 3:
                productId = "CM_AND_IAP_CALLINGPLAN_03";
                break;
            case 4:
                productId = "CM_AND_IAP_CALLINGPLAN_06";
                break;
            case 5:
                productId = "CM_AND_IAP_CALLINGPLAN_11";
                break;
            case 6:
                productId = "CM_AND_IAP_NEW_CALLINGPLAN_01";
                break;
            case 7:
                productId = "CM_IAP_ADV_DOODLE_007";
                break;
            case 8:
                productId = "DA1_IAP_ADV_DOODLE_007";
                break;
            case 9:
                productId = "CM_AND_IAP_NEW_PREMIUM_FEATURES";
                break;
            case 10:
                productId = "CM_AND_IAP_PREMIUM_FEATURES_PART1";
                break;
            case 11:
                productId = "CM_AND_IAP_PREMIUM_FEATURES_PART2";
                break;
            case 12:
                productId = "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT";
                break;
            case 13:
                productId = "CM_AND_IAP_NEW_PREMIUM_FEATURES_PART1";
                break;
            case 14:
                productId = "CM_AND_IAP_NEW_CALLINGPLAN_06";
                break;
            case 15:
                productId = "CM_AND_IAP_BASIC_VAULT";
                break;
            case 16:
                productId = "CM_AND_IAP_STANDARD_VAULT";
                break;
            case 17:
                productId = "CM_AND_IAP_PREMIUM_VAULT";
                break;
            case 18:
                productId = "CM_AND_IAP_SUPER_VAULT";
                break;
            case 19:
                productId = "CM_AND_NEWCALLINGPLAN_04";
                break;
            case 20:
                productId = "CM_AND_NEWCALLINGPLAN_03";
                break;
            case 21:
                productId = "CM_AND_NEWCALLINGPLAN_02";
                break;
            case 22:
                productId = "CM_AND_NEWCALLINGPLAN_01";
                break;
            case 23:
                productId = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE";
                break;
            case 24:
                productId = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE";
                break;
            case 25:
                productId = "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00";
                break;
            case 26:
                productId = "CM_AND_IAP_CALLINGPLAN_06_00";
                break;
            case 27:
                productId = "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00";
                break;
            case 28:
                productId = "CM_AND_IAP_CALLINGPLAN_11_00";
                break;
            case 29:
                productId = "MC_CM_AND_IAP_CALLINGPLAN_01";
                break;
            case 30:
                productId = "MC_CM_AND_IAP_CALLINGPLAN_06";
                break;
            case 31:
                productId = "MC_CM_AND_IAP_CALLINGPLAN_11";
                break;
        }
        return productId;
    }
}
