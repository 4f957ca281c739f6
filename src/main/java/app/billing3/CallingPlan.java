/*
 * Classifies billing product ids into two families, calling plans (ids containing mc_cm_and_iap)
 * and calling packs (ids containing bl_and_callingpack), using string tests alone, and derives
 * display and billing data from them. For calling packs, separate if-else chains map a paid group
 * id or a fixed trial id to a price, label, duration in days, subscription text, next-tier id or
 * paid counterpart, so adding a pack means editing several chains. For calling plans, exact
 * uppercase ids, lowercase ids and group prefixes are matched by different helpers, and plan
 * parameters come from a stored preference with a string-resource fallback. The class holds no
 * state beyond the public codes array, and several methods read the KexinApp and CallPlanState
 * singletons.
 */
package app.billing3;

import android.content.Context;

import app.billing.android.AndroidPaySubsManager;
import app.billing.android.CallPlanState;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

public class CallingPlan {

    /**
     * Nine integer codes, tested by containsCode with a linear scan; the array is public and can
     * be read or changed in place by other code.
     */
    public static final int[] codes = {32, 61, 31, 33, 60, 45, 48, 43, 46};

    /**
     * Accepts the three plan ids only in lowercase form, since each uppercase literal is
     * lowercased before the exact comparison, or any group or cmn group id. The uppercase
     * "MC_CM_AND_IAP_CALLINGPLAN_06" itself does not pass this first part, although isAnyPlan
     * accepts it.
     */
    public static boolean isCallingPlan(String packageName) {
        return "MC_CM_AND_IAP_CALLINGPLAN_01".toLowerCase().equals(packageName)
                || "MC_CM_AND_IAP_CALLINGPLAN_06".toLowerCase().equals(packageName)
                || "MC_CM_AND_IAP_CALLINGPLAN_11".toLowerCase().equals(packageName) || isMcPlanGroup(packageName) || isMcCmnPlan(packageName);
    }

    /**
     * Uses contains rather than equality, so a group id with a suffix appended, such as the
     * toll-free form built in getPlanId ("ar_group_mc_cm_and_iap_callingplan_06" plus an ISO
     * code), still matches.
     */
    public static boolean isMcPlanGroup(String packageName) {
        if (TextUtil.isEmpty(packageName)) {
            return false;
        }
        return packageName.contains("ar_group_mc_cm_and_iap_callingplan_01")
                || packageName.contains("ar_group_mc_cm_and_iap_callingplan_06")
                || packageName.contains("ar_group_mc_cm_and_iap_callingplan_11");
    }

    /**
     * Delegates entirely to TelviVexTableOperation.hasCountryCodeInList; nothing in this class
     * caches the answer.
     */
    public static boolean isSessionActive() {
        return TelviVexTableOperation.hasCountryCodeInList();
    }

    /**
     * Case-sensitive exact match; the lowercase id and group ids return false here and are handled
     * by isMcLargePlanPrefix.
     */
    public static boolean isMcLargePlanExact(String packageName) {
        if ("MC_CM_AND_IAP_CALLINGPLAN_11".equals(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Covers both the plain group prefix and the cmn group prefix. packageName must be non-null,
     * because startsWith is called on it directly with no empty guard.
     */
    public static boolean isMcLargePlanPrefix(String packageName) {
        return packageName.startsWith("ar_group_mc_cm_and_iap_callingplan_11")
                || packageName.startsWith("ar_group_mc_cm_and_iap_cmn_callingplan_11");
    }

    /**
     * Case-sensitive exact match on the uppercase medium id only.
     */
    public static boolean isMcMediumPlanExact(String packageName) {
        if ("MC_CM_AND_IAP_CALLINGPLAN_06".equals(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Same shape as isMcLargePlanPrefix for the medium tier; a null name throws
     * NullPointerException.
     */
    public static boolean isMcMediumPlanPrefix(String packageName) {
        return packageName.startsWith("ar_group_mc_cm_and_iap_callingplan_06")
                || packageName.startsWith("ar_group_mc_cm_and_iap_cmn_callingplan_06");
    }

    /**
     * Case-sensitive exact match on the uppercase small id only.
     */
    public static boolean isMcSmallPlanExact(String packageName) {
        if ("MC_CM_AND_IAP_CALLINGPLAN_01".equals(packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Same shape as the other prefix tests for the small tier; a null name throws
     * NullPointerException.
     */
    public static boolean isMcSmallPlanPrefix(String packageName) {
        return packageName.startsWith("ar_group_mc_cm_and_iap_callingplan_01")
                || packageName.startsWith("ar_group_mc_cm_and_iap_cmn_callingplan_01");
    }

    /**
     * Returns true as soon as one entry equals index and false after a full pass, so a value
     * listed twice costs nothing extra.
     */
    public static boolean containsCode(int index) {
        int[] codes = CallingPlan.codes;
        for (int code : codes) {
            if (code == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps a trial id for the paid group id of the same pack number, always with suffix _01 (e.g.
     * "ar_group_bl_and_callingpack_trial_06_00" becomes "ar_group_bl_and_callingpack_06_01"). Any
     * other id, including a trial id not listed here, is returned unchanged.
     */
    public static String mapTrialToPaid(String id) {
        if (id.contains("ar_group_bl_and_callingpack_trial")) {
            if ("ar_group_bl_and_callingpack_trial_02_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_02_01";
            } else if ("ar_group_bl_and_callingpack_trial_01_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_01_01";
            } else if ("ar_group_bl_and_callingpack_trial_03_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_03_01";
            } else if ("ar_group_bl_and_callingpack_trial_06_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_06_01";
            } else if ("ar_group_bl_and_callingpack_trial_09_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_09_01";
            } else if ("ar_group_bl_and_callingpack_trial_12_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_12_01";
            } else if ("ar_group_bl_and_callingpack_trial_13_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_13_01";
            } else if ("ar_group_bl_and_callingpack_trial_14_00".equals(id)) {
                id = "ar_group_bl_and_callingpack_14_01";
            }
        }
        return id;
    }

    /**
     * Trial ids need their own equals test because "callingpack_trial_01_00" does not contain the
     * substring "callingpack_01". Packs 10, 11 and 15 have no trial branch, so their trial ids
     * fall through to "". The empty string is returned for any unknown id.
     */
    public static String getBlPrice(String packageName) {
        if (packageName.contains("ar_group_bl_and_callingpack_01") || "ar_group_bl_and_callingpack_trial_01_00".equals(packageName)) {
            return "11.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_06") || "ar_group_bl_and_callingpack_trial_06_00".equals(packageName)) {
            return "49.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_02") || "ar_group_bl_and_callingpack_trial_02_00".equals(packageName)) {
            return "6.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_03") || "ar_group_bl_and_callingpack_trial_03_00".equals(packageName)) {
            return "29.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_09") || "ar_group_bl_and_callingpack_trial_09_00".equals(packageName)) {
            return "71.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_10")) {
            return "9.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_11")) {
            return "18.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_15")) {
            return "15.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_12") || "ar_group_bl_and_callingpack_trial_12_00".equals(packageName)) {
            return "39.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_13") || "ar_group_bl_and_callingpack_trial_13_00".equals(packageName)) {
            return "69.99";
        } else if (packageName.contains("ar_group_bl_and_callingpack_14") || "ar_group_bl_and_callingpack_trial_14_00".equals(packageName)) {
            return "99.99";
        } else {
            return "";
        }
    }

    /**
     * Each branch returns the fixed price label when price is empty and otherwise formats the
     * per-period template with the given price. Packs 10, 11 and 15 share the week and month
     * templates with packs 02 and 01 and differ only in their fixed labels.
     */
    public static String getBlPriceLabel(String packageName, String price) {
        KexinApp app = KexinApp.getInstance();
        if (packageName.contains("ar_group_bl_and_callingpack_01") || "ar_group_bl_and_callingpack_trial_01_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_mini_pack_price) : app.getString(R.string.key_bl_pack_month, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_06") || "ar_group_bl_and_callingpack_trial_06_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_medium_pack_price) : app.getString(R.string.key_bl_pack_6_month, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_02") || "ar_group_bl_and_callingpack_trial_02_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_week_pack_price) : app.getString(R.string.key_bl_pack_week, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_03") || "ar_group_bl_and_callingpack_trial_03_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_3month_pack_price) : app.getString(R.string.key_bl_pack_3_month, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_09") || "ar_group_bl_and_callingpack_trial_09_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_year_pack_price) : app.getString(R.string.key_bl_pack_year, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_10")) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_new_week_pack_price) : app.getString(R.string.key_bl_pack_week, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_11")) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_new_month_pack_price) : app.getString(R.string.key_bl_pack_month, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_15")) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_new_1599_month_pack_price) : app.getString(R.string.key_bl_pack_month, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_12") || "ar_group_bl_and_callingpack_trial_12_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_new_3month_pack_price) : app.getString(R.string.key_bl_pack_3_month, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_13") || "ar_group_bl_and_callingpack_trial_13_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_new_6month_pack_price) : app.getString(R.string.key_bl_pack_6_month, price);
        } else if (packageName.contains("ar_group_bl_and_callingpack_14") || "ar_group_bl_and_callingpack_trial_14_00".equals(packageName)) {
            return TextUtil.isEmpty(price) ? app.getString(R.string.key_bl_new_year_pack_price) : app.getString(R.string.key_bl_pack_year, price);
        } else {
            return "";
        }
    }

    /**
     * Groups packs by period: 30 for 01, 11 and 15; 180 for 06 and 13; 7 for 02 and 10; 90 for 03
     * and 12; 365 for 09 and 14. Their trial ids follow the same groups where listed. Unknown ids
     * give 0, which callers can use to tell that no duration is known.
     */
    public static int getDurationDays(String packageName) {
        if (packageName.contains("ar_group_bl_and_callingpack_01") || "ar_group_bl_and_callingpack_trial_01_00".equals(packageName)
                || packageName.contains("ar_group_bl_and_callingpack_11") || packageName.contains("ar_group_bl_and_callingpack_15")) {
            return 30;
        } else if (packageName.contains("ar_group_bl_and_callingpack_06") || "ar_group_bl_and_callingpack_trial_06_00".equals(packageName)
                || packageName.contains("ar_group_bl_and_callingpack_13") || "ar_group_bl_and_callingpack_trial_13_00".equals(packageName)) {
            return 180;
        } else if (packageName.contains("ar_group_bl_and_callingpack_02") || "ar_group_bl_and_callingpack_trial_02_00".equals(packageName)
                || packageName.contains("ar_group_bl_and_callingpack_10")) {
            return 7;
        } else if (packageName.contains("ar_group_bl_and_callingpack_03") || "ar_group_bl_and_callingpack_trial_03_00".equals(packageName)
                || packageName.contains("ar_group_bl_and_callingpack_12") || "ar_group_bl_and_callingpack_trial_12_00".equals(packageName)) {
            return 90;
        } else if (packageName.contains("ar_group_bl_and_callingpack_09") || "ar_group_bl_and_callingpack_trial_09_00".equals(packageName)
                || packageName.contains("ar_group_bl_and_callingpack_14") || "ar_group_bl_and_callingpack_trial_14_00".equals(packageName)) {
            return 365;
        } else {
            return 0;
        }
    }

    /**
     * Looks up a stored preference keyed by KEY_MC_PARAMS_PREFIX plus the uppercase medium id. A
     * non-empty value wins over the mc_medium_params resource. Both are split on commas, and
     * String.split drops trailing empty fields, so "a,b,," yields two elements.
     */
    public static String[] getMcMediumParams() {
        KexinApp app = KexinApp.getInstance();
        String mc = PreferenceStore.getString2("" + PreferenceStore.KEY_MC_PARAMS_PREFIX + "MC_CM_AND_IAP_CALLINGPLAN_06", app);
        if (!TextUtil.isEmpty(mc)) {
            return mc.split(",");
        } else {
            return app.getString(R.string.mc_medium_params).split(",");
        }
    }

    /**
     * Same lookup and fallback as getMcMediumParams, keyed by the small plan id and falling back
     * to mc_small_params.
     */
    public static String[] getMcSmallParams() {
        KexinApp app = KexinApp.getInstance();
        String mc = PreferenceStore.getString2("" + PreferenceStore.KEY_MC_PARAMS_PREFIX + "MC_CM_AND_IAP_CALLINGPLAN_01", app);
        if (!TextUtil.isEmpty(mc)) {
            return mc.split(",");
        } else {
            return app.getString(R.string.mc_small_params).split(",");
        }
    }

    /**
     * Same lookup and fallback as getMcMediumParams, keyed by the large plan id and falling back
     * to mc_large_params.
     */
    public static String[] getMcLargeParams() {
        KexinApp app = KexinApp.getInstance();
        String mc = PreferenceStore.getString2("" + PreferenceStore.KEY_MC_PARAMS_PREFIX + "MC_CM_AND_IAP_CALLINGPLAN_11", app);
        if (!TextUtil.isEmpty(mc)) {
            return mc.split(",");
        } else {
            return app.getString(R.string.mc_large_params).split(",");
        }
    }


    /**
     * Tiers are tested small, then medium, then large. Each accepts the uppercase exact id or
     * either group prefix and returns that tier's comma-split parameters. A name matching none of
     * them gets an array of four nulls rather than null, so callers can index up to 3 without a
     * length check.
     */
    public static String[] getPlanParams(String planName, String[] planArray, String planParams) {
        KexinApp app = KexinApp.getInstance();
        // isMcSmallPlanPrefix calls startsWith, so a null planName throws NullPointerException
        // here; the equals test before it is short-circuited only for the exact uppercase id.
        if ("MC_CM_AND_IAP_CALLINGPLAN_01".equals(planName) || isMcSmallPlanPrefix(planName)) {
            app.getString(R.string.Key_7253);
            return getMcSmallParams();
        }
        if ("MC_CM_AND_IAP_CALLINGPLAN_06".equals(planName) || isMcMediumPlanPrefix(planName)) {
            app.getString(R.string.Key_7254);
            return getMcMediumParams();
        }
        if ("MC_CM_AND_IAP_CALLINGPLAN_11".equals(planName) || isMcLargePlanPrefix(planName)) {
            app.getString(R.string.Key_7255);
            return getMcLargeParams();
        }
        return new String[4];
    }

    /**
     * Get altPlanId
     */
    public static String getAltPlanId(String planName, boolean tollFreeArea, String isoCode) {
        if (isMcSmallPlanExact(planName)) {
            return CallPlanState.getInstance().osVersion;
        } else if (isMcMediumPlanExact(planName)) {
            return tollFreeArea ? ("ar_group_mc_cm_and_iap_callingplan_06" + isoCode) : CallPlanState.getInstance().buildNumber;
        } else if (isMcLargePlanExact(planName)) {
            return tollFreeArea ? ("ar_group_mc_cm_and_iap_callingplan_11" + isoCode) : CallPlanState.getInstance().channelCode;
        }
        return planName;
    }

    /**
     * Get planID
     */
    public static String getPlanId(String planName, boolean tollFreeArea, String isoCode) {
        if (isMcSmallPlanExact(planName)) {
            return CallPlanState.getInstance().simState;
        } else if (isMcMediumPlanExact(planName)) {
            return tollFreeArea ? ("ar_group_mc_cm_and_iap_callingplan_06" + isoCode) : CallPlanState.getInstance().imei;
        } else if (isMcLargePlanExact(planName)) {
            return tollFreeArea ? ("ar_group_mc_cm_and_iap_callingplan_11" + isoCode) : CallPlanState.getInstance().appVersion;
        }
        return planName;
    }

    /**
     * Get planName
     */
    public static String getPlanName(Context context, String packageName, String isoCode) {
        if ("MC_CM_AND_IAP_CALLINGPLAN_01".equals(packageName) || isMcSmallPlanPrefix(packageName)) {
            return context.getString(R.string.Key_7253);
        } else if ("MC_CM_AND_IAP_CALLINGPLAN_06".equals(packageName) || isMcMediumPlanPrefix(packageName)) {
            return context.getString(R.string.Key_7254);
        } else if ("MC_CM_AND_IAP_CALLINGPLAN_11".equals(packageName) || isMcLargePlanPrefix(packageName)) {
            return context.getString(R.string.Key_7255);
        }
        return "";
    }

    /**
     * Get planDescription
     */
    public static String getPlanDescription(String packageName) {
        KexinApp app = KexinApp.getInstance();
        if (isMcSmallPlanPrefix(packageName)) {
            return app.getString(R.string.Key_7108 ,"1");
        } else if (isMcMediumPlanPrefix(packageName)) {
            return app.getString(R.string.Key_7109 ,"6");
        } else if (isMcLargePlanPrefix(packageName)) {
            return app.getString(R.string.Key_7110 ,"1");
        }
        return "";
    }

    /**
     * Each paid group is matched with contains and each trial id with equals, because trial ids
     * never contain the paid substring. Each branch picks the fixed text when price is empty and
     * the price-formatted variant otherwise. The paid chain 12–14 is tested before the trial ids
     * 12–14; the two sets cannot overlap, so that order is harmless. An id matching no branch
     * gives "".
     */
    public static String getSubsInfo(String packageName, String price, KexinApp app) {
        if (packageName.contains("ar_group_bl_and_callingpack_01")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_month);
            } else {
                return app.getString(R.string.key_bl_subs_info_month_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_01_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_month_ft);
            } else {
                return app.getString(R.string.key_bl_subs_info_month_ft_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_06")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_6month);
            } else {
                return app.getString(R.string.key_bl_subs_info_6month_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_06_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_6month_ft);
            } else {
                return app.getString(R.string.key_bl_subs_info_6month_ft_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_02")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_week);
            } else {
                return app.getString(R.string.key_bl_subs_info_week_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_02_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_week_ft);
            } else {
                return app.getString(R.string.key_bl_subs_info_week_ft_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_03")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_3month);
            } else {
                return app.getString(R.string.key_bl_subs_info_3month_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_03_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_3month_ft);
            } else {
                return app.getString(R.string.key_bl_subs_info_3month_ft_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_09")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_year);
            } else {
                return app.getString(R.string.key_bl_subs_info_year_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_09_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_year_ft);
            } else {
                return app.getString(R.string.key_bl_subs_info_year_ft_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_10")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_week_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_week_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_11")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_month_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_month_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_15")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_1599_month_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_month_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_12")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_3month_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_3month_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_13")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_6month_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_6month_noprice, price);
            }
        } else if (packageName.contains("ar_group_bl_and_callingpack_14")) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_year_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_year_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_12_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_3month_ft_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_3month_ft_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_13_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_6month_ft_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_6month_ft_noprice, price);
            }
        } else if ("ar_group_bl_and_callingpack_trial_14_00".equals(packageName)) {
            if (TextUtil.isEmpty(price)) {
                return app.getString(R.string.key_bl_subs_info_year_ft_new);
            } else {
                return app.getString(R.string.key_bl_subs_info_year_ft_noprice, price);
            }
        }
        return "";
    }

    /** 以100为单位进行除操作 */
    public static int toWholeUnits(int value) {
        return value / 100;
    }

    /** 以100为单位进行除操作 */
    public static String toWholeUnitsText(int value) {
        return String.valueOf(value / 100);
    }

    /** 解析失败时按0处理 */
    public static String parseWholeUnits(String unit) {
        int value = 0;
        try {
            value = Integer.parseInt(unit);
        } catch (Exception e) {}
        return toWholeUnitsText(value);
    }

    /** 以100为单位进行除操作 */
    public static int toWholeUnitsValue(int value) {
        return value / 100;
    }

    /** 以100为单位进行除操作 */
    public static String toWholeUnitsString(int value) {
        return String.valueOf(value / 100);
    }

    /** 解析失败时按0处理 */
    public static String parseWholeUnitsString(String unit) {
        int value = 0;
        try {
            value = Integer.parseInt(unit);
        } catch (Exception e) {}
        return toWholeUnitsString(value);
    }

    /**
     * Builds one text block: the subtitle, then up to three per-pack lines from getSubsInfo,
     * skipping empty ids and empty results. The first pack's line is appended directly after the
     * subtitle, while the second and third are each preceded by "\n", so when pack 1 is absent the
     * next line still starts with a newline. The trial footnote is added once if any of the three
     * ids is a trial per AndroidPaySubsManager.isTrialPackage.
     */
    public static String buildSubsInfo(String packageName1, String packageName2, String packageName3, String price1, String price2, String price3) {
        KexinApp app = KexinApp.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append(app.getString(R.string.key_bl_subs_info_subtitle));
        if (!TextUtil.isEmpty(packageName1)) {
            String subsInfo = getSubsInfo(packageName1, price1, app);
            if (!TextUtil.isEmpty(subsInfo)) {
                sb.append(subsInfo);
            }
        }
        if (!TextUtil.isEmpty(packageName2)) {
            String subsInfo = getSubsInfo(packageName2, price2, app);
            if (!TextUtil.isEmpty(subsInfo)) {
                sb.append("\n").append(subsInfo);
            }
        }
        if (!TextUtil.isEmpty(packageName3)) {
            String subsInfo = getSubsInfo(packageName3, price3, app);
            if (!TextUtil.isEmpty(subsInfo)) {
                sb.append("\n").append(subsInfo);
            }
        }
        if (AndroidPaySubsManager.isTrialPackage(packageName1) || AndroidPaySubsManager.isTrialPackage(packageName2) || AndroidPaySubsManager.isTrialPackage(packageName3)) {
            sb.append("\n").append(app.getString(R.string.key_bl_subs_info_ft));
        }
        return sb.toString();
    }

    /**
     * Gives the id of the next larger pack in two ladders: 02 → 01 → 03 → 06 → 09, and 10 → 11 or
     * 15 → 12 → 13 → 14. A trial id moves up like its paid pack. Packs 09 and 14 are tops and
     * return "", and so does any unknown id.
     */
    public static String mapToNextGroup(String packageName) {
        if (packageName.contains("ar_group_bl_and_callingpack_01") || "ar_group_bl_and_callingpack_trial_01_00".equals(packageName)) {
            return "ar_group_bl_and_callingpack_03_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_06") || "ar_group_bl_and_callingpack_trial_06_00".equals(packageName)) {
            return "ar_group_bl_and_callingpack_09_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_02") || "ar_group_bl_and_callingpack_trial_02_00".equals(packageName)) {
            return "ar_group_bl_and_callingpack_01_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_03") || "ar_group_bl_and_callingpack_trial_03_00".equals(packageName)) {
            return "ar_group_bl_and_callingpack_06_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_09") || "ar_group_bl_and_callingpack_trial_09_00".equals(packageName)) {
            return "";
        } else if (packageName.contains("ar_group_bl_and_callingpack_10")) {
            return "ar_group_bl_and_callingpack_11_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_11") || packageName.contains("ar_group_bl_and_callingpack_15")) {
            return "ar_group_bl_and_callingpack_12_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_12") || "ar_group_bl_and_callingpack_trial_12_00".equals(packageName)) {
            return "ar_group_bl_and_callingpack_13_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_13") || "ar_group_bl_and_callingpack_trial_13_00".equals(packageName)) {
            return "ar_group_bl_and_callingpack_14_01";
        } else if (packageName.contains("ar_group_bl_and_callingpack_14") || "ar_group_bl_and_callingpack_trial_14_00".equals(packageName)) {
            return "";
        } else {
            return "";
        }
    }

    /** A package with no next tier (mapToNextGroup gives "") is the top one. */
    public static boolean isTopPackage(String packageName) {
        return TextUtil.isEmpty(mapToNextGroup(packageName));
    }

    /**
     * Any id containing "callingpack_trial" counts, so a trial id matches whatever its pack
     * number. Names that TextUtil.isEmpty reports empty return false before any contains call.
     */
    public static boolean isBlPlan(String packageName) {
        if (TextUtil.isEmpty(packageName)) {
            return false;
        }
        return packageName.contains("ar_group_bl_and_callingpack_01") || packageName.contains("ar_group_bl_and_callingpack_06")
                || packageName.contains("ar_group_bl_and_callingpack_02") || packageName.contains("ar_group_bl_and_callingpack_03")
                || packageName.contains("ar_group_bl_and_callingpack_09") || packageName.contains("ar_group_bl_and_callingpack_trial")
                || packageName.contains("ar_group_bl_and_callingpack_10") || packageName.contains("ar_group_bl_and_callingpack_11")
                || packageName.contains("ar_group_bl_and_callingpack_12") || packageName.contains("ar_group_bl_and_callingpack_13")
                || packageName.contains("ar_group_bl_and_callingpack_14")
                || packageName.contains("ar_group_bl_and_callingpack_15");
    }

    /**
     * Exactly the two trial ids whose packs sit at the top of a ladder in mapToNextGroup and last
     * 365 days in getDurationDays.
     */
    public static boolean isBlSpecialTrial(String packageName) {
        return "ar_group_bl_and_callingpack_trial_09_00".equals(packageName) || "ar_group_bl_and_callingpack_trial_14_00".equals(packageName);
    }

    /**
     * Substring test on the three cmn group prefixes; like isMcPlanGroup, it also accepts ids with
     * a suffix appended.
     */
    public static boolean isMcCmnPlan(String packageName) {
        if (TextUtil.isEmpty(packageName)) {
            return false;
        }
        return packageName.contains("ar_group_mc_cm_and_iap_cmn_callingplan_01")
                || packageName.contains("ar_group_mc_cm_and_iap_cmn_callingplan_06")
                || packageName.contains("ar_group_mc_cm_and_iap_cmn_callingplan_11");
    }

    /**
     * True only for the three uppercase exact ids; lowercase and group forms return false.
     */
    public static boolean isMcPlan(String packageName) {
        if (TextUtil.isEmpty(packageName)) {
            return false;
        }
        return isMcSmallPlanExact(packageName) || isMcMediumPlanExact(packageName) || isMcLargePlanExact(packageName);
    }

    /** Whether a purchase command cookie (PlanMapper's product code) names one of the MC calling plans. */
    public static boolean isCallingPlanCookie(long cmdCookie) {
        // A new PlanMapper is created on each call. The code it returns must be one of the
        // uppercase exact ids for this to be true, because isMcPlan accepts no other form.
        return isMcPlan(new app.plan.PlanMapper().productIdForLong(cmdCookie));
    }

    /**
     * Accepts the uppercase exact ids and any group or cmn group id, but not the lowercase exact
     * ids that isCallingPlan accepts.
     */
    public static boolean isAnyPlan(String packageName) {
        if (TextUtil.isEmpty(packageName)) {
            return false;
        }
        return isMcPlanGroup(packageName) || isMcCmnPlan(packageName)
                || isMcSmallPlanExact(packageName) || isMcMediumPlanExact(packageName) || isMcLargePlanExact(packageName);
    }

    /**
     * True for 29, 30 and 31 only; every other value, including out-of-range ones such as 0 or 32,
     * gives false.
     */
    public static boolean isEndOfMonthDay(long day) {
        return 29L == day || 30L == day || 31L == day;

    }

}
