/*
 * Mirrors the user's current cloud storage package into SettingTable. saveCloudPackage picks one
 * CloudPackage, maps its unifiedProductId to a stored product id, and saves its start, end and
 * lifetime values under PreferenceStore keys. The getters read those same keys back, so getEndTime
 * and getProductId return whatever the last save wrote. Every read and write goes through
 * SettingTable with the caller's Context.
 */
package app.backup.db;

import android.content.Context;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.util.TextUtil;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage;

public class CloudPackageStore {

    /**
     * Returns the value saveCloudPackage stored under cloudPackageEndTime, which is 0 after a
     * reset.
     */
    public static long getEndTime(Context context) {
        return SettingTable.getLongSetting(PreferenceStore.cloudPackageEndTime, context);
    }

    public static long getPrefLong(Context context, String key) {
        return SettingTable.getLongSetting(key, context);
    }

    public static String getProductId(Context context) {
        return SettingTable.getStringSetting(PreferenceStore.cloudProductId,
                context);// from SettingTable
    }

    /**
     * Chooses the first element of cloudPackages, else the first of newCloudPackages, else resets
     * every stored package value.
     */
    public static void saveCloudPackage(Context context,
                                        Vector<CloudPackage> cloudPackages,
                                        Vector<CloudPackage> newCloudPackages) {
        CloudPackage curCloudPackage;
        CloudPackage newCloudPackage;
        String productId = "";

        // newCloudPackages is consulted only when cloudPackages is null, empty or starts with a
        // null element.
        if (cloudPackages != null && !cloudPackages.isEmpty() && cloudPackages.get(0) != null) {
            curCloudPackage = cloudPackages.get(0);
            if (curCloudPackage != null) {
                productId = curCloudPackage.unifiedProductId;
                if (!TextUtil.isEmpty(productId)) {
                    // Both the plain and AR_ ids map to one stored id, so "AR_PREMIUM_VAULT" and
                    // "PREMIUM_VAULT" both save "CM_AND_IAP_PREMIUM_VAULT"; an empty or unmatched
                    // id leaves the stored product id unchanged.
                    if (productId.equals("BASIC_VAULT")
                            || productId.equals("AR_BASIC_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_BASIC_VAULT");
                    } else if (productId.equals("STANDARD_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_STANDARD_VAULT");
                    } else if (productId.equals("PREMIUM_VAULT")
                            || productId.equals("AR_PREMIUM_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_PREMIUM_VAULT");
                    } else if (productId.equals("SUPER_VAULT")
                            || productId.equals("AR_SUPER_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_SUPER_VAULT");
                    }
                }
                // The three times are saved even when the product id matched nothing.
                savePrefLong(context, PreferenceStore.cloudPackageStartTime,
                        curCloudPackage.startTime);
                savePrefLong(context, PreferenceStore.cloudPackageEndTime,
                        curCloudPackage.endTime);
                savePrefLong(context, PreferenceStore.cloudPackageLeftTime,
                        curCloudPackage.lifeTime);
            }
        } else if (newCloudPackages != null && !newCloudPackages.isEmpty() && newCloudPackages.get(0) != null) {
            // Same mapping and time saving as above, applied to the first new package.
            newCloudPackage = newCloudPackages.get(0);
            if (newCloudPackage != null) {
                productId = newCloudPackage.unifiedProductId;
                if (!TextUtil.isEmpty(productId)) {
                    if (productId.equals("BASIC_VAULT")
                            || productId.equals("AR_BASIC_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_BASIC_VAULT");
                    } else if (productId.equals("STANDARD_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_STANDARD_VAULT");
                    } else if (productId.equals("PREMIUM_VAULT")
                            || productId.equals("AR_PREMIUM_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_PREMIUM_VAULT");
                    } else if (productId.equals("SUPER_VAULT")
                            || productId.equals("AR_SUPER_VAULT")) {
                        saveProductId(context, "CM_AND_IAP_SUPER_VAULT");
                    }
                }
                savePrefLong(context, PreferenceStore.cloudPackageStartTime,
                        newCloudPackage.startTime);
                savePrefLong(context, PreferenceStore.cloudPackageEndTime,
                        newCloudPackage.endTime);
                savePrefLong(context, PreferenceStore.cloudPackageLeftTime,
                        newCloudPackage.lifeTime);
            }
        } else {
            // Only this branch writes the expired product id, clearing it along with the product
            // id and zeroing all three times.
            saveProductId(context, "");
            saveAltProductId(context, "");
            savePrefLong(context, PreferenceStore.cloudPackageStartTime, 0);
            savePrefLong(context, PreferenceStore.cloudPackageEndTime, 0);
            savePrefLong(context, PreferenceStore.cloudPackageLeftTime, 0);

        }
    }

    public static void savePrefLong(Context context, String key, long time) {
        SettingTable.saveLongSetting(key, time, context);
    }

    public static void saveProductId(Context context, String productId) {
        SettingTable.saveSetting(PreferenceStore.cloudProductId, productId,
                context);// to SettingTable
    }

    /**
     * Writes under cloudExpiredProductId, separate from the key saveProductId uses.
     */
    public static void saveAltProductId(Context context, String altProductId) {
        SettingTable.saveSetting(PreferenceStore.cloudExpiredProductId,
                altProductId, context);// to SettingTable
    }
}
