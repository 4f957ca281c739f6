/*
 * Supplies tip and promotional texts that are stored Base64-encoded in string resources and
 * decodes them to plain strings. The texts are handed out only when isNotPremiumUser holds;
 * otherwise every getter returns an empty string. The gate checks read the same inputs: whether a
 * UserSession exists, flags on the KexinApp singleton, and NetworkUtils' connection state. Several
 * getters are aliases that delegate to keyed getters so other screens can request the same text
 * under their own names.
 */
package app.consent;

import android.content.Context;
import android.util.Base64;

import app.session.UserSession;
import app.util.FileUtils;
import app.util.NetworkUtils;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

public class ConsentHelper {
    /**
     * Decoding uses NO_WRAP and the platform default charset for both getBytes and new String. Any
     * failure, such as invalid Base64 or a null text throwing NullPointerException, is swallowed
     * and yields "", so callers cannot tell a bad resource from a blocked one.
     */
    public static String decodeBase64(String text) {
        String decode = "";
        try {
            decode = new String(Base64.decode(text.getBytes(), Base64.NO_WRAP));
        } catch (Exception ex) {
        }
        return decode;
    }

    /**
     * With a session present, loggingEnabled false and no network connection, the resource is
     * decoded; if a connection is reported, the result is "" and the resource is never read.
     */
    public static String getChooseFriendTip(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.choose_friend_tip_no_buy_dialog_content));
        }
        return tips;

    }


    /**
     * Each Key_ getter below follows this same pattern, differing only in the resource id it
     * decodes.
     */
    public static String getKey6700Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6700));
        }
        return tips;
    }

    public static String getKey6790Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6790));
        }
        return tips;
    }

    public static String getKey6792Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6792));
        }
        return tips;
    }

    public static String getKey6802Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6802));
        }
        return tips;
    }

    public static String getKey6803Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6803));
        }
        return tips;
    }

    public static String getKey6804Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6804));
        }
        return tips;
    }

    public static String getKey6815Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6815));
        }
        return tips;
    }

    public static String getKey6816Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6816));
        }
        return tips;
    }

    public static String getKey6829Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6829));
        }
        return tips;
    }

    public static String getKey6830Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6830));
        }
        return tips;
    }

    public static String getKey6831Text(Context context) {
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.Key_6831));
        }
        return tips;
    }

    public static String getCysanoVsNoCysanoDetail(Context context){
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.tips_tricks_cysano_vs_no_cysano_detail));
        }
        return tips;
    }

    public static String getPhoneBillDetail(Context context){
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.phone_number_tips_tricks_phone_bill_detail));
        }
        return tips;
    }

    // The guide and tips screens ask for the same texts under these names.
    public static String getVaultComparisonText(Context context) {
        // The aliases keep the same gating because they call the gated getters instead of decoding
        // resources themselves.
        return getCysanoVsNoCysanoDetail(context);
    }

    public static String getTelviVexReasonText(Context context) {
        return getWhyNeedPhoneNumberDetail(context);
    }

    public static String getPrivateCallText(Context context) {
        return getKey6790Text(context);
    }

    public static String getPrivateTextText(Context context) {
        return getKey6792Text(context);
    }

    public static String getAnonymousText(Context context) {
        return getKey6802Text(context);
    }

    public static String getConnectionText(Context context) {
        return getKey6803Text(context);
    }

    public static String getWhyNeedPhoneNumberDetail(Context context){
        String tips = "";
        if (isNotPremiumUser()) {
            tips = decodeBase64(context.getResources().getString(R.string.tips_tricks_why_need_a_cysano_phone_number_detail));
        }
        return tips;
    }


    /**
     * Returns restricted in each early case: no session, an active network connection, or
     * loggingEnabled set. Only when all three are absent does FileUtils.isRestricted decide the
     * result.
     */
    public static boolean isPremiumRestricted() {
        boolean isRestricted = true;
        UserSession userSession = UserSession.getInstance();
        if (userSession == null) {
            return true;
        }
        boolean isUseWifi = NetworkUtils.isNetworkConnected(userSession.getAppContext());
        if (isUseWifi)
            return true;
        boolean isPremiumEnable = KexinApp.getInstance().loggingEnabled;
        if (isPremiumEnable)
            return true;
        if (FileUtils.isRestricted(userSession.getAppContext()))
            isRestricted = true;
        else
            isRestricted = false;

        return isRestricted;
    }

    /**
     * Same early returns as isPremiumRestricted but without the FileUtils step. It returns false
     * only when a session exists, no network is connected and loggingEnabled is off.
     */
    public static boolean isBasicRestricted() {
        boolean isRestricted = false;
        UserSession userSession = UserSession.getInstance();
        if (userSession == null) {
            return true;
        }
        boolean isUseWifi = NetworkUtils.isNetworkConnected(userSession.getAppContext());
        if (isUseWifi)
            return true;
        boolean isPremiumEnable = KexinApp.getInstance().loggingEnabled;
        if (isPremiumEnable)
            return true;

        return isRestricted;
    }

    /**
     * Returns true only with a session, loggingEnabled off and no network connection. A missing
     * session gives false here, the opposite of the restriction checks, so with no session every
     * tip getter returns "".
     */
    public static boolean isNotPremiumUser() {
        UserSession userSession = UserSession.getInstance();
        if (userSession == null) {
            return false;
        }
        boolean isPremiumEnable = KexinApp.getInstance().loggingEnabled;
        if (isPremiumEnable)
            return false;
        boolean isUseWifi = NetworkUtils.isNetworkConnected(userSession.getAppContext());
        if (isUseWifi)
            return false;

        return true;
    }

    /**
     * Same as isNotPremiumUser, except the KexinApp flag consulted is backgroundSyncEnabled
     * instead of loggingEnabled.
     */
    public static boolean isNotPremiumUserR() {
        UserSession userSession = UserSession.getInstance();
        if (userSession == null) {
            return false;
        }
        boolean isPremiumEnable = KexinApp.getInstance().backgroundSyncEnabled;
        if (isPremiumEnable)
            return false;
        boolean isUseWifi = NetworkUtils.isNetworkConnected(userSession.getAppContext());
        if (isUseWifi)
            return false;

        return true;
    }
}
