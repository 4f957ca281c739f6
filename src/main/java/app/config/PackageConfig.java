/*
 * Chooses which package name strings to offer and caches related server values in SettingTable.
 * parseConfig reads a server JSON string. It takes normal package names, plus media package names
 * chosen by a dp code found in the stored appsflyer_adrInfo string. It then calls savePackages,
 * which writes each name only while that setting is still empty, so the first stored value
 * persists. loadPackages later reads the media pair when adrInfo is non-empty and the normal pair
 * otherwise, fills a default primary and maps names through CallingPlan.mapTrialToPaid whenever
 * freeChance is not 1. The normalPackage and mediaPackage fields carry parsed values from
 * parseConfig to savePackages.
 */
package app.config;

import app.billing3.CallingPlan;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.gift.PhoneNumberGiftController;
import app.util.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.ui.KexinApp;

public class PackageConfig {
    /**
     * Up to three package names in priority order. It is an inner class, so it is created through
     * a PackageConfig instance, as the methods here do.
     */
    public class PackageEntry {
        public String primary;
        public String secondary;
        public String tertiary;
    }

    /**
     * Created on the first getInstance call and returned unchanged after that.
     */
    public static PackageConfig instance;

    public String normalPackage1 = "";
    public String normalPackage2 = "";
    public String mediaPackage1 = "";
    public String mediaPackage2 = "";
    /**
     * The four codes isDefaultDp checks. Codes dp15 to dp20 are handled only by applyDpDefaults.
     */
    public String[] dpCodes = new String[]{"dp05", "dp06", "dp07", "dp08"};

    public PackageConfig() {

    }

    public static PackageConfig getInstance() {
        if (instance == null) {
            instance = new PackageConfig();
        }
        return instance;
    }

    /**
     * Changes the entry in place. An empty primary gets a fixed default, with the trial name when
     * freeChance is 1. A non-empty name is mapped to its paid form unless freeChance is 1. An
     * empty secondary or tertiary becomes "", so null never survives. These defaults differ from
     * the ones in loadPackages.
     */
    public void fixPackageNames(PackageEntry packageEntry) {
        if (TextUtil.isEmpty(packageEntry.primary)) {
            if (1 == PhoneNumberGiftController.getInstance().freeChance) {
                packageEntry.primary = "ar_group_bl_and_callingpack_trial_12_00";
            } else {
                packageEntry.primary = "ar_group_bl_and_callingpack_12_01";
            }
        } else if (1 != PhoneNumberGiftController.getInstance().freeChance) {
            packageEntry.primary = CallingPlan.mapTrialToPaid(packageEntry.primary);
        }
        if (TextUtil.isEmpty(packageEntry.secondary)) {
            packageEntry.secondary = "";
        } else if (1 != PhoneNumberGiftController.getInstance().freeChance) {
            packageEntry.secondary = CallingPlan.mapTrialToPaid(packageEntry.secondary);
        }

        if (TextUtil.isEmpty(packageEntry.tertiary)) {
            packageEntry.tertiary = "";
        } else if (1 != PhoneNumberGiftController.getInstance().freeChance) {
            packageEntry.tertiary = CallingPlan.mapTrialToPaid(packageEntry.tertiary);
        }
    }

    /**
     * An empty result means the normal packages apply. Callers fetch it again each time rather
     * than caching it.
     */
    public String getAdrInfo() {
        KexinApp context = KexinApp.getInstance();
        return PreferenceStore.getString2("appsflyer_adrInfo", context);
    }

    /**
     * Elements 0, 1 and 2 go to primary, secondary and tertiary, and any further elements are
     * ignored. A null array leaves all three null. An exception ends parsing but keeps the slots
     * already filled.
     */
    public PackageEntry parsePackageArray(JSONArray packageArray) {
        KexinApp context = KexinApp.getInstance();

        PackageEntry entry = new PackageEntry();
        try {
            if (null != packageArray) {
                for(int i = 0; i < packageArray.length(); i++) {
                    if(0 == i) {
                        entry.primary = packageArray.getString(i);
                    } else if(1 == i) {
                        entry.secondary = packageArray.getString(i);
                    } else if(2 == i) {
                        entry.tertiary = packageArray.getString(i);
                    }
                }
            }
        } catch (Exception e) {

        }
        return entry;
    }

    /**
     * Tertiary is never set here and stays null.
     */
    public PackageEntry loadPackages() {
        PackageEntry entry = new PackageEntry();
        KexinApp context = KexinApp.getInstance();
        String adrInfo = getAdrInfo();

        String package1 = "";
        String package2 = "";

        // The setting pair read follows adrInfo, matching the pair savePackages writes: the media
        // pair is stored only when adrInfo is non-empty.
        if (TextUtil.isEmpty(adrInfo)) {
            package1 = SettingTable.getStringSetting("normal_package_1", context);
            package2 = SettingTable.getStringSetting("normal_package_2", context);
            entry.primary = package1;
            entry.secondary = package2;
        } else {
            package1 = SettingTable.getStringSetting("media_package_1", context);
            package2 = SettingTable.getStringSetting("media_package_2", context);
            entry.primary = package1;
            entry.secondary = package2;
        }

        // Example: a stored primary "X" with freeChance 0 becomes CallingPlan.mapTrialToPaid("X");
        // an empty one with freeChance 1 becomes the trial default.
        if (TextUtil.isEmpty(entry.primary)) {
            if(1 == PhoneNumberGiftController.getInstance().freeChance) {
                entry.primary = "ar_group_bl_and_callingpack_trial_06_00";
            } else {
                entry.primary = "ar_group_bl_and_callingpack_06_01";
            }
        }else {
            if(1 != PhoneNumberGiftController.getInstance().freeChance) {
                entry.primary = CallingPlan.mapTrialToPaid(entry.primary);
            }
        }
        if (TextUtil.isEmpty(entry.secondary)) {
            entry.secondary = "";
        }else {
            if(1 != PhoneNumberGiftController.getInstance().freeChance) {
                entry.secondary = CallingPlan.mapTrialToPaid(entry.secondary);
            }
        }
        return entry;
    }


    /**
     * Returns true when adrInfo contains none of dp05 to dp08, including when adrInfo is empty,
     * since containsDpCode returns false for empty input.
     */
    public boolean isDefaultDp() {
        boolean isDefault = true;
        String adrInfo = getAdrInfo();
        for(String tmp : dpCodes) {
            if(containsDpCode(adrInfo, tmp)) {
                isDefault = false;
                break;
            }
        }
        return isDefault;
    }

    /**
     * A case-insensitive substring test on adrInfo. Example: "abc_DP06x" contains "dp06". Only
     * adrInfo is lowercased, so callers pass lowercase codes.
     */
    public final boolean containsDpCode(String adrInfo, String dpCode) {
        boolean ret = false;
        if (!TextUtil.isEmpty(adrInfo)) {
            String keyStr = "";
            // The suffix keeps the underscore itself: "a_dp07" gives "_dp07".
            int index = adrInfo.lastIndexOf("_");
            if(-1 == index) {
                keyStr = adrInfo;
            } else {
                keyStr = adrInfo.substring(index);
            }
            if (!TextUtil.isEmpty(keyStr) && keyStr.toLowerCase().contains(dpCode)) {
                ret = true;
            }
            // When the suffix check fails, the search falls back to the whole string, so a code
            // before the last underscore also matches.
            if(!ret) {
                if (adrInfo.toLowerCase().contains(dpCode)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean hasDpCode(String adrInfo, String dpCode) {
        return containsDpCode(adrInfo, dpCode);
    }

    // The price-group names the purchase screens use for the same checks.
    public String getGroupName() {
        return getAdrInfo();
    }

    /**
     * groupName is tested exactly as an adrInfo string would be.
     */
    public boolean isGroup(String groupName, String dpCode) {
        return hasDpCode(groupName, dpCode);
    }

    public boolean isDefaultGroup() {
        return isDefaultDp();
    }

    /**
     * The two try blocks are independent, so a failure while reading the rate array still lets the
     * product array be saved. The rate array is saved only if it is non-empty and nothing is
     * stored yet. The product array is saved even when empty (as "[]"), but only if nothing is
     * stored yet.
     */
    public final void parseGroupRates(String str) {
        KexinApp context = KexinApp.getInstance();
        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.has("and_4_package_group_rate")) {
                JSONArray groupRate = jsonObj.getJSONArray("and_4_package_group_rate");
                String groupRateSet = SettingTable.getStringSetting("and_4_package_group_rate", context);
                if (groupRate != null && groupRate.length() > 0 && TextUtil.isEmpty(groupRateSet)) {
                    SettingTable.saveSetting("and_4_package_group_rate", groupRate.toString(), context);
                }
            }

        } catch (Exception e) {
        }

        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.has("and_4_package_group_product")) {
                JSONArray groupProducts = jsonObj.getJSONArray("and_4_package_group_product");
                String productsSet = SettingTable.getStringSetting("and_4_package_group_product", context);
                if (TextUtil.isEmpty(productsSet) && groupProducts != null) {
                    SettingTable.saveSetting("and_4_package_group_product", groupProducts.toString(), context);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Same write-once rules as parseGroupRates, applied to the _ad keys.
     */
    public final void parseGroupRatesAd(String str) {
        KexinApp context = KexinApp.getInstance();
        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.has("and_4_package_group_rate_ad")) {
                JSONArray groupRate = jsonObj.getJSONArray("and_4_package_group_rate_ad");
                String groupRateSet = SettingTable.getStringSetting("and_4_package_group_rate_ad", context);
                if (groupRate != null && groupRate.length() > 0 && TextUtil.isEmpty(groupRateSet)) {
                    SettingTable.saveSetting("and_4_package_group_rate_ad", groupRate.toString(), context);
                }
            }

        } catch (Exception e) {
        }

        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.has("and_4_package_group_product_ad")) {
                JSONArray groupProducts = jsonObj.getJSONArray("and_4_package_group_product_ad");
                String productsSet = SettingTable.getStringSetting("and_4_package_group_product_ad", context);
                if (TextUtil.isEmpty(productsSet) && groupProducts != null) {
                    SettingTable.saveSetting("and_4_package_group_product_ad", groupProducts.toString(), context);
                }
            }

        } catch (Exception e) {
        }
    }

    public final void parseActCodeRate(String str) {
        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj.has("and_bl_act_code_rate")) {
                // optInt yields 0 when the value is not numeric, and that 0 is stored.
                int act_code_rate = jsonObj.optInt("and_bl_act_code_rate");
                KexinApp context = KexinApp.getInstance();
                // hasSetting checks whether the key exists at all, so once any value is stored it
                // is never replaced, even an empty one.
                boolean ret = SettingTable.hasSetting("and_bl_act_code_rate", context);
                if (!ret) {
                    SettingTable.saveSetting("and_bl_act_code_rate", String.valueOf(act_code_rate), context);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first of dp15 to dp20 found in adrInfo picks the key pair; with no match, the dp15 keys
     * are used. It is reached from parseConfig only after dp05 to dp08 have not matched.
     */
    public final void applyDpDefaults(JSONObject jsonObject, String adrInfo) {
        if (containsDpCode(adrInfo, "dp15")) {
            applyDpPair(jsonObject, "and_dp15_1", "and_dp15_2");
        } else if (containsDpCode(adrInfo, "dp16")) {
            applyDpPair(jsonObject, "and_dp16_1", "and_dp16_2");
        } else if (containsDpCode(adrInfo, "dp17")) {
            applyDpPair(jsonObject, "and_dp17_1", "and_dp17_2");
        } else if (containsDpCode(adrInfo, "dp18")) {
            applyDpPair(jsonObject, "and_dp18_1", "and_dp18_2");
        } else if (containsDpCode(adrInfo, "dp19")) {
            applyDpPair(jsonObject, "and_dp19_1", "and_dp19_2");
        } else if (containsDpCode(adrInfo, "dp20")) {
            applyDpPair(jsonObject, "and_dp20_1", "and_dp20_2");
        } else {
            // Falls back to the dp15 keys when no code matches.
            applyDpPair(jsonObject, "and_dp15_1", "and_dp15_2");
        }
    }

    /**
     * A missing key leaves that field's earlier value. An exception on key1 skips key2.
     */
    public final void applyDpPair(JSONObject jsonObject, String key1, String key2) {
        try {
            if (jsonObject.has(key1)) {
                mediaPackage1 = jsonObject.getString(key1);
            }
            if (jsonObject.has(key2)) {
                mediaPackage2 = jsonObject.getString(key2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Normal names are read before media names. An exception anywhere in the first try block skips
     * savePackages, but the version, activation rate and group parsers below still run, each on
     * its own copy of str.
     */
    public void parseConfig(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            if (jsonObject.has("and_normal_product_1")) {
                normalPackage1 = jsonObject.getString("and_normal_product_1");
            }
            if (jsonObject.has("and_normal_product_2")) {
                normalPackage2 = jsonObject.getString("and_normal_product_2");
            }

            // With an empty adrInfo no media name is chosen, and savePackages also skips the media
            // settings.
            String adrInfo = getAdrInfo();
            if (!TextUtil.isEmpty(adrInfo)) {
                if (containsDpCode(adrInfo, "dp05")) {
                    if (jsonObject.has("and_dp05_1")) {
                        mediaPackage1 = jsonObject.getString("and_dp05_1");
                    }
                    if (jsonObject.has("and_dp05_2")) {
                        mediaPackage2 = jsonObject.getString("and_dp05_2");
                    }
                } else if (containsDpCode(adrInfo, "dp06")) {
                    if (jsonObject.has("and_dp06_1")) {
                        mediaPackage1 = jsonObject.getString("and_dp06_1");
                    }
                    if (jsonObject.has("and_dp06_2")) {
                        mediaPackage2 = jsonObject.getString("and_dp06_2");
                    }
                } else if (containsDpCode(adrInfo, "dp07")) {
                    if (jsonObject.has("and_dp07_1")) {
                        mediaPackage1 = jsonObject.getString("and_dp07_1");
                    }
                    if (jsonObject.has("and_dp07_2")) {
                        mediaPackage2 = jsonObject.getString("and_dp07_2");
                    }
                } else if (containsDpCode(adrInfo, "dp08")) {
                    if (jsonObject.has("and_dp08_1")) {
                        mediaPackage1 = jsonObject.getString("and_dp08_1");
                    }
                    if (jsonObject.has("and_dp08_2")) {
                        mediaPackage2 = jsonObject.getString("and_dp08_2");
                    }
                } else if (isDefaultDp()) {
                    // Reached only when adrInfo is non-empty and matched none of dp05 to dp08.
                    applyDpDefaults(jsonObject, adrInfo);
                }
            }
            // Runs after media selection so the chosen names are the ones written.
            savePackages();

        } catch (Exception e) {
        }

        // Unlike the package names, the version is overwritten every time a non-empty value
        // arrives.
        try {
            JSONObject jObject = new JSONObject(str);
            if (jObject.has("and_bl_client_version")) {
                String version = jObject.getString("and_bl_client_version");
                if (!TextUtil.isEmpty(version)) {
                    SettingTable.saveSetting("and_bl_client_version", version, KexinApp.getInstance());
                }
            }
        } catch (Exception e) {
        }

        parseActCodeRate(str);

        parseGroupRates(str);

        parseGroupRatesAd(str);
    }

    /**
     * Each setting is written only when its stored value is empty and the parsed value is not.
     * Example: stored normal_package_1 "A" with parsed "B" stays "A".
     */
    public final void savePackages() {
        KexinApp context = KexinApp.getInstance();
        String normalPackage1InDb = SettingTable.getStringSetting("normal_package_1", context);
        String normalPackage2InDb = SettingTable.getStringSetting("normal_package_2", context);
        if (TextUtil.isEmpty(normalPackage1InDb) && !TextUtil.isEmpty(normalPackage1)) {
            SettingTable.saveSetting("normal_package_1", normalPackage1, context);
        }
        if (TextUtil.isEmpty(normalPackage2InDb) && !TextUtil.isEmpty(normalPackage2)) {
            SettingTable.saveSetting("normal_package_2", normalPackage2, context);
        }
        // Media names are stored only when adrInfo is non-empty, which is also the case in which
        // loadPackages reads them.
        String adrInfo = getAdrInfo();
        if (!TextUtil.isEmpty(adrInfo)) {
            String mediaPackage1InDb = SettingTable.getStringSetting("media_package_1", context);
            String mediaPackage2InDb = SettingTable.getStringSetting("media_package_2", context);

            if (TextUtil.isEmpty(mediaPackage1InDb) && !TextUtil.isEmpty(mediaPackage1)) {
                SettingTable.saveSetting("media_package_1", mediaPackage1, context);
            }
            if (TextUtil.isEmpty(mediaPackage2InDb) && !TextUtil.isEmpty(mediaPackage2)) {
                SettingTable.saveSetting("media_package_2", mediaPackage2, context);
            }
        }
    }


}
