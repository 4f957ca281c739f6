/*
 * Holds one process-wide calling-plan record, reached through the lazily created getInstance, with
 * public fields for device, account and plan data. applyCallplan derives the remaining text and
 * minute counts from a Callplan's limits and usage, and the has-remaining checks test those
 * counts. The two resolve methods turn known purchase product ids into plan codes stored on the
 * singleton: one set of regular codes and one set of alternative codes.
 */
package app.billing.android;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;

/**
 * Singleton holding the current calling-plan state.
 */
public class CallPlanState {
    public static CallPlanState instance;
    public static boolean ready;

    /**
     * Being synchronized, two threads making the first call at the same time get the same single
     * object.
     */
    public static synchronized CallPlanState getInstance() {
        if (instance == null) instance = new CallPlanState();
        return instance;
    }

    public int planId;
    public String planName;
    public Vector<String> planList;

    public String phoneNumber = "";

    public String countryCode = "";

    public String carrierName = "";
    public String regionName = "";
    public String languageCode = "";


    public String deviceId = "";

    public String accessToken = "";

    public String sessionId = "";

    public String userName = "";

    public String password = "";

    public String email = "";

    public String serverUrl = "";
    public String imsi = "";
    public String iccid = "";
    public String mscCode = "";
    public String networkType = "";
    public String simState = "";
    public String imei = "";
    public String appVersion = "";
    public String osVersion = "";
    public String buildNumber = "";
    public String channelCode = "";
    public String defaultAltPlanCode = "";
    public String plan06AltCode = "";
    public String plan06UpgradeAltCode = "";
    public String plan11AltCode = "";

    /** Minutes remaining in the active plan. */
    public int remainingMinutes;

    /** Texts remaining in the active plan. */
    public int remainingTexts;

    public boolean enabled;

    public boolean selected;

    public boolean pending;

    public String lastError = "";

    /**
     * Updates the remaining texts and minutes from the given call plan.
     * A negative maximum leaves the corresponding count unchanged.
     */
    public void applyCallplan(Callplan callplan) {
        // A null plan leaves both counts as they were.
        if (callplan == null) return;
        // Remaining texts are the limit minus incoming and outgoing use. For example, a limit of
        // 100 with 10 in and 20 out gives 70. Use above the limit gives a negative count.
        if (callplan.maxTotalTexts >= 0)
            remainingTexts = callplan.maxTotalTexts - callplan.usedTextsIn
                    - callplan.usedTextsOut;
        // Minutes follow the same rule. For example, a limit of 300 with 50 in and 100 out leaves
        // 150.
        if (callplan.maxTotalMinutes >= 0)
            remainingMinutes = callplan.maxTotalMinutes - callplan.usedMinutesIn
                    - callplan.usedMinutesOut;
    }

    public int getPlanId() { return planId; }
    public String getPlanName() { return planName; }
    public Vector<String> getPlanList() { return planList; }

    /**
     * When {@code resolve} is true, maps the known calling-plan product ids
     * to the configured plan codes. Any other code is returned unchanged.
     */
    public String resolvePlanCode(String code, boolean resolve) {
        // With resolve false the code passes through untouched, even when it is a known product
        // id.
        if (!resolve) {
            return code;
        }
        // A null code matches no literal here, because the literal is the receiver of equals, so
        // it falls through and is returned as null.
        if ("CM_AND_IAP_CALLINGPLAN_01".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_01".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".equals(code)) {
            // Each mapped code is read from the singleton, not from this object, so the result is
            // the same whichever instance this is called on.
            return CallPlanState.getInstance().defaultPlanCode;
        }
        if ("CM_AND_IAP_CALLINGPLAN_06".equals(code) || "CM_AND_IAP_CALLINGPLAN_06_00".equals(code)) {
            return CallPlanState.getInstance().plan06Code;
        }
        if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(code)) {
            return CallPlanState.getInstance().plan06UpgradeCode;
        }
        if ("CM_AND_IAP_CALLINGPLAN_11".equals(code) || "CM_AND_IAP_CALLINGPLAN_11_00".equals(code)) {
            return CallPlanState.getInstance().plan11Code;
        }
        return code;
    }

    /**
     * Like {@link #resolvePlanCode(String, boolean)}, but maps to the
     * alternative plan codes.
     */
    public String resolveAltPlanCode(String code, boolean resolve) {
        // These are the same id groups as resolvePlanCode, each mapped to its alternative-code
        // field.
        if (!resolve) {
            return code;
        }
        if ("CM_AND_IAP_CALLINGPLAN_01".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_01".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".equals(code)) {
            return CallPlanState.getInstance().defaultAltPlanCode;
        }
        if ("CM_AND_IAP_CALLINGPLAN_06".equals(code) || "CM_AND_IAP_CALLINGPLAN_06_00".equals(code)) {
            return CallPlanState.getInstance().plan06AltCode;
        }
        if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(code)
                || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(code)) {
            return CallPlanState.getInstance().plan06UpgradeAltCode;
        }
        if ("CM_AND_IAP_CALLINGPLAN_11".equals(code) || "CM_AND_IAP_CALLINGPLAN_11_00".equals(code)) {
            return CallPlanState.getInstance().plan11AltCode;
        }
        return code;
    }

    public int getRemainingTexts() { return remainingTexts; }

    public boolean isEnabled() { return enabled; }

    /**
     * This is a strict check, so a count of zero or below, as applyCallplan can produce, counts as
     * having none left.
     */
    public boolean hasRemainingMinutes() { return remainingMinutes > 0; }

    public boolean hasRemainingTexts() { return remainingTexts > 0; }

    public boolean isSelected() { return selected; }

    public void setEnabled(boolean v) { this.enabled = v; }
    public void setSelected(boolean v) { this.selected = v; }

    public void setPlanId(int id) { this.planId = id; }
    public void setPlanName(String name) { this.planName = name; }
    public void setPlanList(Vector<String> list) { this.planList = list; }
    public void setRemainingTexts(int count) { this.remainingTexts = count; }

    /**
     * Each of these starts empty, so a matched product id resolves to an empty string until the
     * field is assigned.
     */
    public String defaultPlanCode = "";
    public String plan06Code = "";
    public String plan06UpgradeCode = "";
    public String plan11Code = "";
}
