/*
 * Sends purchase analytics events in the "purchase_number" category, naming each one with a prefix
 * built from two static tags. Each save method builds "primary_secondary_" from whichever tags are
 * non-empty and sends the event under the prefixed name. When a prefix exists, it then sends the
 * same event again under the bare name, so one event goes out with no tags and two with any tag.
 * The tags are changed through recordPrimaryPurchase, recordSecondaryPurchase or the two setters.
 * The setters ignore empty values, so they can replace a tag but never clear it. The store and
 * record methods forward to the save methods unchanged.
 */
package app.analytics;

import app.util.TextUtil;

import java.util.Map;

public class PurchaseTracker {
    /**
     * Shared by every caller in the process; an empty value contributes nothing to the prefix.
     */
    public static String primaryTag = "";
    public static String secondaryTag = "";

    public static void savePurchaseNumber(String purchaseNumber) {
        StringBuffer stringBuffer = new StringBuffer();
        //current tag
        if (!TextUtil.isEmpty(primaryTag)) {
            stringBuffer.append(primaryTag);
            stringBuffer.append("_");
        }
        if (!TextUtil.isEmpty(secondaryTag)) {
            stringBuffer.append(secondaryTag);
            stringBuffer.append("_");
        }
        // Captured before the buffer is extended with the event name, because append changes the
        // same buffer that later forms the prefixed name.
        String preTag = stringBuffer.toString();
        //analytics
        DtAnalytics.trackEventNoLabel("purchase_number", stringBuffer.append(purchaseNumber).toString());
        if (!TextUtil.isEmpty(preTag)) {
            DtAnalytics.trackEventNoLabel("purchase_number", purchaseNumber);
        }
    }

    public static void savePurchasePrice(String number, String value) {
        StringBuffer stringBuffer = new StringBuffer();
        //current tag
        if (!TextUtil.isEmpty(primaryTag)) {
            stringBuffer.append(primaryTag);
            stringBuffer.append("_");
        }
        if (!TextUtil.isEmpty(secondaryTag)) {
            stringBuffer.append(secondaryTag);
            stringBuffer.append("_");
        }
        String preTag = stringBuffer.toString();
        //analytics
        DtAnalytics.trackLabeledEvent("purchase_number", stringBuffer.append(number).toString(), value);
        if (!TextUtil.isEmpty(preTag)) {
            DtAnalytics.trackLabeledEvent("purchase_number", number, value);
        }
    }

    public static void savePurchaseCount(String number, int count) {
        StringBuffer stringBuffer = new StringBuffer();
        //current tag
        if (!TextUtil.isEmpty(primaryTag)) {
            stringBuffer.append(primaryTag);
            stringBuffer.append("_");
        }
        if (!TextUtil.isEmpty(secondaryTag)) {
            stringBuffer.append(secondaryTag);
            stringBuffer.append("_");
        }
        String preTag = stringBuffer.toString();
        //analytics
        DtAnalytics.trackLabeledEvent("purchase_number", stringBuffer.append(number).toString(), String.valueOf(count));
        if (!TextUtil.isEmpty(preTag)) {
            DtAnalytics.trackLabeledEvent("purchase_number", number, String.valueOf(count));
        }
    }

    public static void savePurchaseEvent(String number, Map<String, String> params) {
        StringBuffer stringBuffer = new StringBuffer();
        //current tag
        if (!TextUtil.isEmpty(primaryTag)) {
            stringBuffer.append(primaryTag);
            stringBuffer.append("_");
        }
        if (!TextUtil.isEmpty(secondaryTag)) {
            stringBuffer.append(secondaryTag);
            stringBuffer.append("_");
        }
        String preTag = stringBuffer.toString();
        //analytics
        DtAnalytics.trackEventWithParams("purchase_number", stringBuffer.append(number).toString(), "", 0L, params);
        if (!TextUtil.isEmpty(preTag)) {
            DtAnalytics.trackEventWithParams("purchase_number", number, "", 0L, params);
        }
    }

    public static void storePurchaseNumber(String purchaseNumber) {
        savePurchaseNumber(purchaseNumber);
    }

    public static void storePurchaseValue(String number, String value) {
        savePurchasePrice(number, value);
    }

    public static void storePurchaseCount(String number, int count) {
        savePurchaseCount(number, count);
    }

    public static void storeOrderCount(String number, int count) {
        // Records exactly like storePurchaseCount, through savePurchaseCount.
        savePurchaseCount(number, count);
    }

    public static void storePurchaseEvent(String number, Map<String, String> params) {
        savePurchaseEvent(number, params);
    }

    public static String joinTag(String prefix, String number) {
        // Joins with no separator, so joinTag("a_", "p1") gives "a_p1".
        return new StringBuffer().append(prefix).append(number).toString();
    }

    public static void recordPurchaseNumber(String purchaseNumber) {
        savePurchaseNumber(purchaseNumber);
    }

    // "primary_secondary_" prefix built from the tags that are set
    public static String buildTagPrefix() {
        StringBuffer stringBuffer = new StringBuffer();
        if (!TextUtil.isEmpty(primaryTag)) {
            stringBuffer.append(primaryTag);
            stringBuffer.append("_");
        }
        if (!TextUtil.isEmpty(secondaryTag)) {
            stringBuffer.append(secondaryTag);
            stringBuffer.append("_");
        }
        // Returns "" when neither tag is set.
        return stringBuffer.toString();
    }

    public static void recordPrimaryPurchase(String purchaseNumber, String currentChannelSettingsValues) {
        // Sent with the bare number and no prefix; the tag is updated afterwards, so only later
        // save calls carry it.
        DtAnalytics.trackEventNoLabel("purchase_number", purchaseNumber);
        setPrimaryTag(currentChannelSettingsValues);
    }

    public static void recordSecondaryPurchase(String purchaseNumber, String count) {
        DtAnalytics.trackEventNoLabel("purchase_number", purchaseNumber);
        setSecondaryTag(count);
    }


    public static void setSecondaryTag(String value) {
        // An empty value leaves the current tag unchanged.
        if (!TextUtil.isEmpty(value)) {
            secondaryTag = value;
        }
    }

    public static void setPrimaryTag(String value) {
        if (!TextUtil.isEmpty(value)) {
            primaryTag = value;
        }
    }

}
