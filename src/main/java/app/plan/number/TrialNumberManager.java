/*
 * Fetches one random trial number for the user's stored city. preSelectTrial checks the session
 * and the one-time flags, loads the area codes for the city, and sends command 23 through the
 * BriveTo client. The reply arrives in onPrivatePhoneNumberListCallBack, which keeps the first
 * returned code bean and broadcasts that a number is ready. The requesting flag blocks overlapping
 * runs until resetPreSelect clears it, and the alert flags stored in settings make the trial and
 * direct-buy alerts one-time.
 */
package app.plan.number;

import android.content.Context;

import app.analytics.AnalyticsReporter;
import app.call.intercept.BroadcastSender;
import app.session.UserSession;
import app.config.SwitchConfig;
import app.telvivex.gift.PhoneNumberGiftController;
import app.telvivex.db.CountryCodeDatabase;
import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.SettingTable;
import app.util.Logger;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;

public class TrialNumberManager {
    private static final String TAG = "RandomFreeTrailNumberSingleton";

    public static TrialNumberManager instance;

    /**
     * codeBeans is filled by loadCityCodes and read by requestRandomNumber; randomCode holds the
     * first entry of the last successful reply.
     */
    public ArrayList<CodeBean> codeBeans;
    public CodeBean randomCode;
    public Context context;
    public boolean requesting = false;
    /**
     * selected starts true and becomes false only when no area codes are found for the city.
     */
    public boolean selected = true;
    public String phoneNumber = "";


    public static TrialNumberManager getInstance() {
        if (instance == null) {
            instance = new TrialNumberManager();
        }
        return instance;
    }

    public TrialNumberManager() {
        context = UserSession.getInstance().getAppContext();
    }


    /**
     * loads the area codes for the stored city name
     */
    public boolean loadCityCodes() {
        String cityName = SettingTable.getStringSetting("ip2LocCityName", UserSession.getInstance().getAppContext());
        if (!TextUtil.isEmpty(cityName)) {
            // The city name is matched exactly against area names, and an empty result leaves the
            // previous codeBeans in place.
            ArrayList<CodeBean> codes = CountryCodeDatabase.getInstance().findCodesByExactArea(cityName);
            if (codes != null && !codes.isEmpty()) {
                codeBeans = codes;
                return true;
            } else {
                Logger.logInfo(TAG, "cityName CodeBean list null.cityName = NN" + cityName);
                return false;
            }
        } else {
            Logger.logInfo(TAG, "city name null");
            return false;
        }
    }

    /**
     * send request to get random number at city name
     */
    public void requestRandomNumber(long seq) {
        if (codeBeans == null || codeBeans.isEmpty()) {
            resetPreSelect();
            return;
        } else {
            CodeBean item = codeBeans.get(0);
            Logger.logInfo(TAG, "getPrivatePhoneNumberListForRandom :: cmdcookie = " + seq);
            // Only the first area code is sent, and the last argument is 0 when it is the only
            // code and 1 when more exist. Command 23 is the type that the callback below accepts.
            Jucore.getInstance().getBriveToInst().RequestTelviVex(seq, 23,
                    1, item.areaCode, -1, new Vector<String>(), (codeBeans.size() == 1 ? 0 : 1));
        }
    }

    public CodeBean getRandomCode() {
        return randomCode;
    }

    public String getPhoneNumberText() {
        return this.phoneNumber;
    }

    public boolean isPreSelectSucceeded() {
        return this.selected;
    }

    /**
     * has used private number or not
     */
    public boolean hasSubscription() {
        return TelviVexTableOperation.hasAnyTelviVex();
    }

    /**
     * show alert view of free trail flag
     */
    public boolean shouldShowTrialAlert() {
        // All four conditions must hold: the alert not yet shown, hasSubscription false, a free
        // chance equal to 1 in the gift controller, and at least one of the two switches on.
        return !isFreeTrailAlertShown()
                && !hasSubscription()
                && PhoneNumberGiftController.getInstance().freeChance == 1
                && (SwitchConfig.getInstance().enabledSecond || SwitchConfig.getInstance().enabledFirst);
    }

    /**
     * whether the free trail alert has already been shown
     */
    public boolean isFreeTrailAlertShown() {
        return SettingTable.getBooleanSetting("showFreeTrailAlertViewOnlyOnetime", context);
    }

    public boolean isDirectBuyAlertShown() {
        return SettingTable.getBooleanSetting("showMCDirectBuyAlertViewOnlyOnetime", context);
    }

    /**
     * callback method of request phone number
     *
     * @param type   request type
     * @param _error error code
     * @param list   phone number list
     * @param seq    seq number
     */
    public void onPrivatePhoneNumberListCallBack(int type, int _error, ArrayList<CodeBean> list, long seq) {
        // Replies of other types are ignored. For type 23, an error sends an analytics event, and
        // both an error and an empty list clear requesting.
        if (23 == type) {
            Logger.logInfo(TAG, "onPrivatePhoneNumberListCallBack  version = " + seq + " error = " + _error);
            if (_error == 0) {
                if (list == null || list.isEmpty()) {
                    resetPreSelect();
                    return;
                } else {
                    randomCode = list.get(0);
                    Logger.logInfo(TAG, "onPrivatePhoneNumberListCallBack  phone number list size = " + list.size() + "randomFreePhone =" + randomCode.phoneNumber);
                    // Listeners learn of the number through this broadcast and can then read it
                    // with getRandomCode.
                    BroadcastSender.sendBroadcast("action_get_random_free_trail_phone_number", context);
                }
            } else {
                AnalyticsReporter.sendLogEvent(context, "Private Number Trial Gift", "trial_private_number_getnumberlist_fail", null, 0L);
                resetPreSelect();
            }
        }
    }

    /**
     * pre select phone number
     */
    public synchronized void preSelectTrial() {
        // Without a verified number the run stops before requesting is touched, so a later call
        // can try again.
        if (!UserSession.getInstance().hasVerifiedNumber) {
            Logger.logInfo(TAG, "*********** disconnect");
            return;
        }
        Logger.logInfo(TAG, "start preSelectTrial random phone number");
        // The flag is checked and set inside this synchronized method, so two callers cannot both
        // start a request; it stays set until resetPreSelect.
        if (!requesting) {
            requesting = true;
        } else {
            return;
        }

        // Once the alert has been shown or a number exists, there is nothing to preselect.
        if (isFreeTrailAlertShown() || hasSubscription()) {
            resetPreSelect();
            return;
        }

        if (!loadCityCodes()) {
            this.selected = false;
            resetPreSelect();
            return;
        }

        this.selected = true;
        // Sequence 0 is sent as the cookie; the callback only logs the seq it receives.
        requestRandomNumber(0);
    }


    /**
     * Called on each failure path; the success branch of the callback does not call it.
     */
    public final void resetPreSelect() {
        requesting = false;
    }

    /**
     * mark flag to show alert of free trail
     */
    public void markFreeTrailAlertShown() {
        // Set to true here and read by isFreeTrailAlertShown; nothing in this class sets it back.
        SettingTable.saveBooleanSetting("showFreeTrailAlertViewOnlyOnetime", true, context);
    }

    /**
     * mark flag to show alert of direct buy
     */
    public void markDirectBuyAlertShown() {
        SettingTable.saveBooleanSetting("showMCDirectBuyAlertViewOnlyOnetime", true, context);
    }

    public void setPhoneNumberText(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
