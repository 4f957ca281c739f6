/*
 * Answers premium-access questions from stored state: purchase flags in PreferenceStore,
 * usage-state integers, and records in PurchaseTable. Each query first takes the application
 * context from the UserSession singleton. When that context is null, the query returns false or a
 * sentinel instead of reaching storage. Which flags count depends on whether AppInstallUtil
 * reports the vault package: that package uses a legacy flag list, while the other also accepts a
 * verified number and a two-part purchase.
 */
package app.premium.util;

import android.content.Context;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.PurchaseTable;
import app.session.UserSession;
import j.a.a.g.model.IntPair;
import app.util.AppInstallUtil;
import app.util.TextUtil;

import java.util.Date;

/**
 * Premium Features Manager
 * Centralized premium feature access control
 */
public class PremiumFeatures {

    // ==================== Module Identifiers ====================

    public static final String[] MODULE_NAMES = {"cmn", "lockScreen", "notification", "decoyPassword", "privateCall", "storage"};

    // ==================== Core Methods ====================

    public static IntPair getConfig(String key) {
        Context ct = UserSession.getInstance().getAppContext();
        if (ct == null || TextUtil.isEmpty(key)) {
            // A missing context or an empty key yields the pair -999999987 and 0 instead of a
            // table lookup; getIntConfig returns the same first value in the same case.
            return new IntPair(-999999987, 0);
        }
        return PurchaseTable.getPurchaseStatus(ct, key);
    }

    public static boolean isPremiumPurchased() {
        Context ct = UserSession.getInstance().getAppContext();
        if (ct == null) {
            return false;
        }

        // The vault package checks only the legacy list, where any Part1 flag alone is enough, and
        // ignores the verified number and Part2.
        if (AppInstallUtil.isVaultPackage(ct)) {
            return checkLegacyPremiumPurchases();
        }

        // Any single flag is enough, except the split purchase: a Part1 key, old or new, counts
        // only together with Part2. So Part1 alone gives false here, though hasAnyPremiumPurchase
        // reports true for it. A verified number in the session also grants premium.
        boolean newVersionPurchase = PreferenceStore.getFlag("premiunFeatursPurchase", ct)
                || isFeaturePurchased("NewPremiunFeatursPurchase")
                || isFeaturePurchased("NewPremiunExtFeatursPurchase")
                || isFeaturePurchased("IOSCysaNoPremiunFeatursPurchase")
                || isFeaturePurchased("IOSDecoyPremiunFeatursPurchase")
                || UserSession.getInstance().hasVerifiedNumber()
                || ((isFeaturePurchased("PremiumPart1FeatursPurchase")
                        || isFeaturePurchased("NewPremiumPart1FeatursPurchase"))
                        && isFeaturePurchased("PremiumPart2FeatursPurchase"));

        return newVersionPurchase;
    }

    /** Same purchase state as isPremiumPurchased; the contact detail screen asks it under this name. */
    public static boolean isPremium() {
        return isPremiumPurchased();
    }

    public static boolean hasAnyPremiumPurchase() {
        Context ct = UserSession.getInstance().getAppContext();
        if (ct == null) {
            return false;
        }

        // Looser than isPremiumPurchased: Part1 alone counts, the verified number and Part2 are
        // ignored, and both packages use the same list.
        boolean newVersionPurchase = PreferenceStore.getFlag("premiunFeatursPurchase", ct)
                || isFeaturePurchased("NewPremiunFeatursPurchase")
                || isFeaturePurchased("NewPremiunExtFeatursPurchase")
                || isFeaturePurchased("IOSCysaNoPremiunFeatursPurchase")
                || isFeaturePurchased("IOSDecoyPremiunFeatursPurchase")
                || isFeaturePurchased("PremiumPart1FeatursPurchase");

        return newVersionPurchase;
    }

    public static boolean isFeaturePurchased(String feature) {
        Context ct = UserSession.getInstance().getAppContext();
        // An empty feature name gives false before storage is touched.
        if (ct == null || TextUtil.isEmpty(feature)) {
            return false;
        }
        return PreferenceStore.getFlag(feature, ct);
    }

    public static boolean isPremiumInUse() {
        Context ct = UserSession.getInstance().getAppContext();
        if (ct == null) {
            return false;
        }

        // The two packages keep their in-use state under different keys; only the value 1 counts
        // as in use.
        if (AppInstallUtil.isVaultPackage(ct)) {
            int oldInt = PreferenceStore.getInt2("PremiumUseState", ct);
            if (oldInt == 1) {
                return true;
            }
        } else {
            // New version
            int newInt = PreferenceStore.getInt2("NewPremiumUseState", ct);
            if (newInt == 1) {
                return true;
            }
        }

        return false;
    }

    public static boolean checkLegacyPremiumPurchases() {
        // Any one set flag returns true, so the order of checks does not change the result.
        if (isFeaturePurchased("premiunFeatursPurchase")) {
            return true;
        } else if (isFeaturePurchased("NewPremiunFeatursPurchase")) {
            return true;
        } else if (isFeaturePurchased("IOSCysaNoPremiunFeatursPurchase")) {
            return true;
        } else if (isFeaturePurchased("IOSDecoyPremiunFeatursPurchase")) {
            return true;
        } else if (isFeaturePurchased("PremiumPart1FeatursPurchase")) {
            return true;
        } else if (isFeaturePurchased("NewPremiumPart1FeatursPurchase")) {
            return true;
        } else if (isFeaturePurchased("NewPremiunExtFeatursPurchase")) {
            return true;
        }
        return false;
    }

    // ==================== Specific Feature Accessors ====================

    public static int getIntConfig(String key) {
        Context ct = UserSession.getInstance().getAppContext();
        if (ct == null || TextUtil.isEmpty(key)) {
            return -999999987;
        }
        return PurchaseTable.getCheckState(ct, key);
    }

    // ==================== Expiry Check ====================

    public static boolean isTrialExpired() {
        Context ct = UserSession.getInstance().getAppContext();
        if (ct == null) {
            return false;
        }
        // The deprecated Date constructor counts years from 1900 and months from 0, and hour 24
        // rolls over to midnight of the next day in the device's time zone. Once that fixed moment
        // has passed, every call returns true.
        Date date = new Date(114, 1, 28, 24, 0, 0);
        if (date.getTime() < System.currentTimeMillis()) {
            return true;
        } else {
            return false;
        }
    }

    public static void setFeatureFlag(boolean enabled, Context ct, String featureKey) {
        if (ct == null || TextUtil.isEmpty(featureKey)) {
            return;
        }
        // A null context or an empty key is ignored without any write; otherwise the value is
        // stored under the key exactly as given.
        PreferenceStore.putBoolean2(featureKey, enabled, ct);
    }
}
