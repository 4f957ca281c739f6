/*
 * Builds the encrypted request parameters for subscription purchase, purchase verification and
 * restore calls. It also maps SKU ids to plan types, display labels and alternate SKU ids.
 * buildPurchaseParams merges user, product, optional private-number, optional upgrade and
 * client-device sections into one JSON object. It then RSA-encrypts that object with publicKey,
 * Base64-encodes it and URL-encodes it into an "&clientIp=...&request=..." fragment;
 * buildVerifyParams follows the same path from a purchase JSON string. Each builder catches its
 * own exceptions and signals failure with an empty string or null. The description and SKU getters
 * all read the static CallPlanState.ready flag, combined with isBaseSku on the current package.
 */
package app.billing.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.android.billingclient.api.SkuDetails;

import app.chat.util.LocationHelper;
import app.plan.Base64Util;
import app.plan.RsaCipher;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.NetworkUtils;
import app.util.PhoneCallUtil;
import app.util.RootDetector;
import app.util.TextUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.telvivex.bean.CodeBean;

/**
 * Every member is static, so no instance is needed; the mutable values the methods depend on are
 * publicKey here and the external CallPlanState.ready flag.
 */
public class AndroidPaySubsManager {
    private final static String TAG = "AndroidPaySubsManager";

    /**
     * Key string passed to RsaCipher.encryptWithPublicKey by all three request builders; it is a
     * public non-final static, so reassigning it changes the encryption of every later request.
     */
    public static String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDPgJQu7/n2Lz44JiSJxtyJZgw8gqVkWjvPSxKWjnN6btc7dnHcqrQTpTHYHEmk5Jtan6O3ZOiI38PvX2cjq4Q494c0XlnSt0LoGMXcHeAB9Uy373VF+xCwHshA3iKEKStH1CBqvoun4VxxKWrY1S97OdOh5Dnwi9i9dw962bROpQIDAQAB";

    /**
     * Returns the plan-length label for a calling-pack SKU by formatting the matched string
     * resource with a count. Branches are tried in order and the first match wins, e.g.
     * "ar_group_bl_and_callingpack_12_04" contains "_12" and yields Key_7109 with "3". skuId must
     * be non-null once the first equals checks fail, because contains is called on it.
     */
    public static String getPlanLabel(String skuId, Context context) {
        String labelPlan = "";

        // Trial ids need their own checks: "ar_group_bl_and_callingpack_trial_13_00" has "trial_"
        // between "callingpack_" and the number, so it does not contain
        // "ar_group_bl_and_callingpack_13".
        if ("ar_group_bl_and_callingpack_01_01".equals(skuId)
                || "ar_group_bl_and_callingpack_trial_01_00".equals(skuId)
                || skuId.contains("ar_group_bl_and_callingpack_11")
                || skuId.contains("ar_group_bl_and_callingpack_15")) {
            return context.getString(R.string.Key_7108, "1");
        } else if ("ar_group_bl_and_callingpack_06_01".equals(skuId)
                || "ar_group_bl_and_callingpack_trial_06_00".equals(skuId)
                || skuId.contains("ar_group_bl_and_callingpack_13")
                || "ar_group_bl_and_callingpack_trial_13_00".equals(skuId)) {
            return context.getString(R.string.Key_7109, "6");
        } else if (skuId.contains("ar_group_bl_and_callingpack_02")
                || "ar_group_bl_and_callingpack_trial_02_00".equals(skuId)
                || skuId.contains("ar_group_bl_and_callingpack_10")) {
            return context.getString(R.string.Key_week_auto_renew, "1");
        } else if (skuId.contains("ar_group_bl_and_callingpack_03")
                || "ar_group_bl_and_callingpack_trial_03_00".equals(skuId)
                || skuId.contains("ar_group_bl_and_callingpack_12")
                || "ar_group_bl_and_callingpack_trial_12_00".equals(skuId)
                ) {
            return context.getString(R.string.Key_7109, "3");
        } else if (skuId.contains("ar_group_bl_and_callingpack_09")
                || "ar_group_bl_and_callingpack_trial_09_00".equals(skuId)
                || skuId.contains("ar_group_bl_and_callingpack_14")
                || "ar_group_bl_and_callingpack_trial_14_00".equals(skuId)
                ) {
            return context.getString(R.string.Key_7110, "1");
        }
        // An id in none of the five groups, including any id outside the calling-pack family, gets
        // the empty string.
        return labelPlan;
    }

    /**
     * Converts the selected number into the privateNumInfo object of a purchase request; a null
     * bean or a JSON failure returns null, and buildPurchaseParams then leaves the key out.
     */
    public static JSONObject buildPrivateNumInfo(CodeBean codeBean) {
        if (codeBean == null) {
            return null;
        }
        JSONObject priNumObj = new JSONObject();
        try {
            priNumObj.put("privateNum", codeBean.phoneNumber);
            priNumObj.put("type", codeBean.category);
            priNumObj.put("countryCode", codeBean.countryCode);
            // Only an exact "CA" is kept; any other value, including null or lowercase "ca", is
            // sent as "US".
            priNumObj.put("isoCountryCode", codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA") ? codeBean.isoCountryName : "US");
            priNumObj.put("areaCode", codeBean.areaCode);
            priNumObj.put("providerId", codeBean.providerId);
            priNumObj.put("packageserviceId", codeBean.packageServiceId);
            // Fixed value, not taken from the bean.
            priNumObj.put("payFlag", 60);
            priNumObj.put("sourceType", codeBean.phoneType);
            Logger.logInfo(TAG, "buildPrivateNumInfo:" + priNumObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return priNumObj;
    }

    /**
     * Builds the query fragment for a purchase: the JSON body is assembled, encrypted,
     * Base64-encoded and URL-encoded, then prefixed with the local IP. It returns "" when any step
     * throws, because request then stays empty; a null skuId throws inside the try and so also
     * yields "".
     */
    public static String buildPurchaseParams(String callPlanId, String pmId, SkuDetails skuDetails, CodeBean codeBean,
                                             boolean isUpgrade, IClientInstance clientInstance, Context context,
                                             String price, String upgradeCallPlanId, String originPmid, String currentPkg, String skuId) {

        String request = "";
        String clientIp = "";
        try {
            UserSession session = UserSession.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("publicId", session.getSettingsStore().publicUserId);
            jsonObject.put("userId", session.getSettingsStore().userId);
            jsonObject.put("deviceId", clientInstance.GetDeviceID("", 0));
            jsonObject.put("paymentMethod", 2);

            JSONObject json = new JSONObject();
            json.put("mode", 2);
            // product type depends on the plan group of the SKU
            if ("ar_group_bl_and_callingpack_06_01".equals(skuId)
                    || "ar_group_bl_and_callingpack_trial_06_00".equals(skuId)
                    || skuId.contains("ar_group_bl_and_callingpack_13")
                    || "ar_group_bl_and_callingpack_trial_13_00".equals(skuId)) {
                json.put("type", 602);
            } else if ("ar_group_bl_and_callingpack_01_01".equals(skuId)
                    || "ar_group_bl_and_callingpack_trial_01_00".equals(skuId)
                    || skuId.contains("ar_group_bl_and_callingpack_11")
                    || skuId.contains("ar_group_bl_and_callingpack_15")) {
                // The 01/11/15 group and the 02/10 group both map to 604, so the request carries
                // the same type for either.
                json.put("type", 604);
            } else if ("ar_group_bl_and_callingpack_02_01".equals(skuId)
                    || "ar_group_bl_and_callingpack_trial_02_00".equals(skuId)
                    || skuId.contains("ar_group_bl_and_callingpack_10")) {
                json.put("type", 604);
            } else if ("ar_group_bl_and_callingpack_03_01".equals(skuId)
                    || "ar_group_bl_and_callingpack_trial_03_00".equals(skuId)
                    || skuId.contains("ar_group_bl_and_callingpack_12")
                    || "ar_group_bl_and_callingpack_trial_12_00".equals(skuId)
                    ) {
                // For example "ar_group_bl_and_callingpack_trial_03_00" fails the first three
                // groups and is sent as 607.
                json.put("type", 607);
            } else if ("ar_group_bl_and_callingpack_09_01".equals(skuId)
                    || "ar_group_bl_and_callingpack_trial_09_00".equals(skuId)
                    || skuId.contains("ar_group_bl_and_callingpack_14")
                    || "ar_group_bl_and_callingpack_trial_14_00".equals(skuId)
                    ) {
                json.put("type", 601);
            } else {
                // Any id outside the five groups, such as a SKU outside the calling-pack family,
                // is sent as 401.
                json.put("type", 401);
            }

            json.put("id", skuId);
            json.put("pmId", pmId);
            // A null codeBean leaves name as "" and, through buildPrivateNumInfo, drops
            // privateNumInfo; the body is still built.
            json.put("name", codeBean != null ? codeBean.phoneNumber : "");
            json.put("quantity", 1);
            // price is forwarded as given, while currency is always "USD" here.
            json.put("price", price);
            json.put("currency", "USD");
            json.put("callPlanType", 1);

            JSONObject priNumObj = buildPrivateNumInfo(codeBean);
            if (priNumObj != null) {
                json.put("privateNumInfo", priNumObj);
            }
            jsonObject.put("product", json);

            if (isUpgrade) {
                // Must run after the type branch: the current product in the upgrade section is
                // tagged with the same type code as the new product, read back via getInt.
                addUpgradeInfo(jsonObject, upgradeCallPlanId, originPmid, currentPkg, json.getInt("type"));
            }

            // A null result, from any failure inside buildClientInfo, only omits clientInfo; the
            // rest of the body is still sent.
            JSONObject clientInfoj = buildClientInfo(context);
            if (clientInfoj != null) {
                jsonObject.put("clientInfo", clientInfoj);
            }

            String jsonStr = jsonObject.toString();
            Logger.logInfo(TAG, "jsonStr: " + jsonStr);
            // getBytes() uses the platform default charset, UTF-8 on Android. The ciphertext is
            // Base64-encoded and then URL-encoded because Base64 output can contain '+', '/' and
            // '=', which would otherwise be misread in a query string.
            byte[] encryStr = RsaCipher.encryptWithPublicKey(jsonStr.getBytes(), publicKey);
            String base64Str = Base64Util.encode(encryStr);
            request = URLEncoder.encode(base64Str, "utf-8");
        } catch (Exception ex) {
            Logger.logInfo(TAG, ex.getLocalizedMessage());
        }

        if (!TextUtil.isEmpty(request)) {
            ISystemContext systemContext = Jucore.getInstance().getSystemContext();
            if (systemContext != null) {
                clientIp = systemContext.getLocalIpAddress();
            }
            String param = "&clientIp=" + clientIp
                    + "&request=" + request;
            return param;
        } else {
            return "";
        }
    }

    /**
     * Collects device and environment fields for a purchase request, sending each flag as 1 or 0.
     * Optional keys (appList, simCC, timezone, clientIp) are added only when a value exists. Any
     * exception discards the whole object and returns null rather than a partial one.
     */
    public static JSONObject buildClientInfo(Context context) {
        JSONObject clientInfo = null;
        try {
            clientInfo = new JSONObject();

            clientInfo.put("os", 2);
            clientInfo.put("osVersion", android.os.Build.VERSION.RELEASE);
            clientInfo.put("domainId", 11);
            clientInfo.put("appType", 0);
            clientInfo.put("appVersion", FileUtils.getAppVersion(context));
            clientInfo.put("deviceModel", android.os.Build.MODEL);
            clientInfo.put("deviceType", 1);
            clientInfo.put("deviceName", android.os.Build.DISPLAY);
            clientInfo.put("rooted", RootDetector.getInstance().isRooted() ? 1 : 0);
            clientInfo.put("simulator", RootDetector.isRunningOnEmulator() ? 1 : 0);
            clientInfo.put("connectedVPN", NetworkUtils.isVpnActive() ? 1 : 0);

            //set Installed App Names
            String[] rootCheckApps = {
                    "com.facebook.orca",
                    "com.facebook.katana",
                    "com.whatsapp",
                    "jp.naver.line.android",
                    "com.viber.voip"
            };

            // Whatever list RootDetector returns for these five package names becomes appList; a
            // null or empty list adds no key.
            ArrayList<String> tempAppList = RootDetector.getInstalledAppNames(rootCheckApps);
            if (tempAppList != null) {
                if (!tempAppList.isEmpty()) {
                    String appListStr = "";
                    for (String app : tempAppList) {
                        appListStr += app + ",";
                    }
                    // Joins with commas and cuts the trailing one: ["a","b"] builds "a,b," and the
                    // substring up to the last ',' gives "a,b". The isEmpty guard ensures a comma
                    // exists, so lastIndexOf never returns -1 here.
                    clientInfo.put("appList", appListStr.substring(0, appListStr.lastIndexOf(",")));
                }
            }

            // phoneCode is added as simCC only when it is non-null.
            String simCountry = PhoneCallUtil.detectNetworkCountry(context).phoneCode;
            if (simCountry != null) {
                clientInfo.put("simCC", simCountry);
            }

            // Reads the locale from the system configuration rather than from the app's own
            // resources, and sends only the language part, e.g. "en" for en_US.
            Locale curLocale = Resources.getSystem().getConfiguration().locale;
            String currentLanguage = curLocale.getLanguage();
            clientInfo.put("language", currentLanguage);

            String timezone = "";
            String lng = "";
            String lat = "";
            ISystemContext systemContext = Jucore.getInstance().getSystemContext();
            if (systemContext != null) {
                timezone = systemContext.getTimeZone();
                clientInfo.put("timezone", timezone);
            }

            TimeZone tz = TimeZone.getDefault();
            // daylight=false gives the standard-time short name even during daylight saving, e.g.
            // "PST" for America/Los_Angeles all year. Zones without a short name in Locale.US give
            // "GMT+08:00"-style text.
            String strTz = tz.getDisplayName(false, TimeZone.SHORT, Locale.US);
            clientInfo.put("tzOffset", strTz);
            // Coordinates are read from the helper right after construction and sent as decimal
            // strings via String.valueOf.
            LocationHelper locationHelper = new LocationHelper(-1L, true);
            lng = String.valueOf(locationHelper.longitude);
            lat = String.valueOf(locationHelper.latitude);
            clientInfo.put("lng", lng);
            clientInfo.put("lat", lat);
            // The same system context supplies this clientIp, which buildPurchaseParams also sends
            // as a separate query parameter.
            if (systemContext != null) {
                String clientIp = systemContext.getLocalIpAddress();
                if (clientIp != null && !clientIp.isEmpty()) {
                    clientInfo.put("clientIp", clientIp);
                }
            }
        } catch (Exception ex) {
            Logger.logError(TAG, "makeFullClientInfo exception e " + ex.getLocalizedMessage());
            return null;
        }
        return clientInfo;
    }

    /**
     * Builds the restore request as a JSON object. Only the inner bd object is encrypted;
     * domainId, payWay and timestamp sit beside it unencrypted. The ciphertext goes through
     * Base64Util with no URL encoding, since the result is JSON, not a query string. Returns null
     * when there is no session or any step throws.
     */
    public static JSONObject buildRestoreParams(String id, String purchaseToken, IClientInstance clientInstance) {
        Logger.logInfo(TAG, "restorePurchaseProduct");
        UserSession session = UserSession.getInstance();
        if (session == null) {
            Logger.logInfo(TAG, "restorePurchaseProduct params null");
            return null;
        }
        JSONObject postObj = null;
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject bdj = new JSONObject();
            // bd carries userId and deviceId but no publicId, unlike the purchase and verify
            // bodies.
            bdj.put("userId", session.getSettingsStore().userId);
            bdj.put("deviceId", clientInstance.GetDeviceID("", 0));
            bdj.put("appType", 0);
            bdj.put("productId", id);
            bdj.put("receipt", purchaseToken);
            String jsonStr = bdj.toString();
            Logger.logDebug(TAG, "restorePurchaseProduct, encrypt before jsonStr: " + jsonStr);
            byte[] encryStr = RsaCipher.encryptWithPublicKey(jsonStr.getBytes(), publicKey);
            requestObj.put("bd", Base64Util.encode(encryStr));
            requestObj.put("domainId", 11);
            requestObj.put("payWay", 2);
            requestObj.put("timestamp", DateUtil.currentTimeMillis());
            postObj = requestObj;
        } catch (Exception ex) {
            // a failed build yields null
        }
        return postObj;
    }

    /**
     * Turns a purchase JSON string into the same "&clientIp=...&request=..." fragment as
     * buildPurchaseParams. It copies the order, token, renewal, package, product, time and state
     * fields. Empty input or any failure returns "".
     */
    public static String buildVerifyParams(String purchaseDataStr, IClientInstance clientInstance, String telviVex) {
        Logger.logInfo(TAG, "verifyAPSubs : " + purchaseDataStr);
        if (TextUtil.isEmpty(purchaseDataStr)) {
            Logger.logInfo(TAG, "verifyAPSubs invalid params");
            return "";
        }
        String request = "";
        String clientIp = "";

        try {
            UserSession session = UserSession.getInstance();
            // Malformed JSON throws here and ends in "", but missing keys do not, because the opt*
            // calls fall back to "", false or 0. So "{}" still yields a request with empty ids and
            // purchaseTime 0.
            JSONObject iapjson = new JSONObject(purchaseDataStr);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("publicId", session.getSettingsStore().publicUserId);
            jsonObject.put("userId", session.getSettingsStore().userId);
            jsonObject.put("deviceId", clientInstance.GetDeviceID("", 0));
            jsonObject.put("paymentMethod", 2);
            // Putting a null telviVex with JSONObject.put removes the key, so
            // developerPayload is simply absent.
            jsonObject.put("developerPayload", telviVex);
            jsonObject.put("pmOrderId", iapjson.optString("orderId"));
            jsonObject.put("receipt", iapjson.optString("purchaseToken"));
            jsonObject.put("autoRenewing", iapjson.optBoolean("autoRenewing"));
            jsonObject.put("packageName", iapjson.optString("packageName"));
            jsonObject.put("productId", iapjson.optString("productId"));
            jsonObject.put("purchaseTime", iapjson.optLong("purchaseTime"));
            jsonObject.put("purchaseState", iapjson.optInt("purchaseState"));
            String jsonStr = jsonObject.toString();
            Logger.logDebug(TAG, "verifyAPSubs, encrypt before jsonStr: " + jsonStr);
            byte[] encryStr = RsaCipher.encryptWithPublicKey(jsonStr.getBytes(), publicKey);
            String base64Str = Base64Util.encode(encryStr);

            // URL-encoded for the same query-string reason as in buildPurchaseParams.
            request = URLEncoder.encode(base64Str, "utf-8");
        } catch (Exception ex) {
            Logger.logError(TAG, "verifyGPSubs exception e " + ex.getLocalizedMessage());

        }

        if (!TextUtil.isEmpty(request)) {
            ISystemContext systemContext = Jucore.getInstance().getSystemContext();
            if (systemContext != null) {
                clientIp = systemContext.getLocalIpAddress();
            }
            String param = "&clientIp=" + clientIp
                    + "&request=" + request;
            return param;
        } else {
            return "";
        }
    }

    /**
     * Adds the upgrade section to a purchase body in place: "update" is set to 1, and a
     * currentProduct object describes the plan being replaced. Errors are only logged, so the
     * caller continues with whatever was added.
     */
    public static void addUpgradeInfo(JSONObject jsonObject, String callPlanId, String originPmid, String currentPkg, int type) {
        try {
            Logger.logInfo(TAG, "upgradeSubs : originPmid:" + originPmid + " " + callPlanId);
            jsonObject.put("update", 1);

            JSONObject productj = new JSONObject();
            productj.put("mode", 2);
            productj.put("type", type);
            // originPmid fills both id and pmId, and currentPkg becomes the name.
            productj.put("id", originPmid);
            productj.put("pmId", originPmid);
            productj.put("name", currentPkg);
            productj.put("callPlanId", callPlanId);
            jsonObject.put("currentProduct", productj);
        } catch (Exception ex) {
            Logger.logInfo(TAG, "upgradeSubs : " + ex.getLocalizedMessage());
        }
    }

    /**
     * Picks the expiration label for a calling-plan SKU by prefix, or by exact id for the trial
     * upgrades; unmatched ids give "". callPlan is read only in the trial branch.
     */
    public static String getExpirationText(String skuId, Callplan callPlan, Context context) {
        String expirationText = "";
        if (skuId.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade") ||
                skuId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade")) {
            expirationText = context.getString(R.string.Key_7108, "1");
        } else if (skuId.startsWith("ar_group_cm_and_iap_callingplan_06") ||
                skuId.startsWith("ar_group_cm_and_iap_new_callingplan_06_upgrade") ||
                skuId.startsWith("ar_group_cm_and_iap_cmn_callingplan_06") ||
                skuId.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade")) {
            expirationText = context.getString(R.string.Key_7109, "6");
        } else if (skuId.startsWith("ar_group_cm_and_iap_callingplan_11") ||
                skuId.startsWith("ar_group_cm_and_iap_cmn_callingplan_11")) {
            expirationText = context.getString(R.string.Key_7110, "1");
        } else if (skuId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01") ||
                skuId.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00") ||
                skuId.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01") ||
                skuId.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00")) {
            // Trial ids reach this branch because "..._callingplan_trial_06..." does not start
            // with "..._callingplan_06". Example: an expiration of 5, or exactly 7, formats
            // Key_7105 with that number, while 30 falls back to the six-count label.
            if (callPlan.expiration <= 7) {
                expirationText = context.getString(R.string.Key_7105, callPlan.expiration + "");
            } else {
                expirationText = context.getString(R.string.Key_7109, "6");
            }
        }
        return expirationText;
    }

    public static String getYearDescText(Context context) {
        return context.getString(R.string.private_year_desc_package_tag);
    }

    /**
     * Chooses between the _new and plain description resource. For an upgrade, the _new text needs
     * both a base current package and CallPlanState.ready; otherwise CallPlanState.ready alone
     * decides. Example: upgrading from "CM_AND_IAP_CALLINGPLAN_06" with ready true still gets the
     * plain text, because that id is not a base SKU.
     */
    public static String getOneDescUpgradeText(Context context, boolean isUpgrade, String currentPkg) {
        if (isUpgrade) {
            if (isBaseSku(currentPkg) && CallPlanState.ready) {
                return context.getString(R.string.private_one_desc_package_upgrade_tag_new);
            } else {
                return context.getString(R.string.private_one_desc_package_upgrade_tag);
            }

        } else {
            if (CallPlanState.ready) {
                return context.getString(R.string.private_one_desc_package_upgrade_tag_new);
            } else {
                return context.getString(R.string.private_one_desc_package_upgrade_tag);
            }

        }
    }

    /**
     * Same decision rule as getOneDescUpgradeText, applied to the six-count upgrade strings.
     */
    public static String getSixDescUpgradeText(Context context, boolean isUpgrade, String currentPkg) {
        if (isUpgrade) {
            if (isBaseSku(currentPkg) && CallPlanState.ready) {
                return context.getString(R.string.private_six_desc_package_upgrade_tag_new);
            } else {
                return context.getString(R.string.private_six_desc_package_upgrade_tag);
            }

        } else {
            if (CallPlanState.ready) {
                return context.getString(R.string.private_six_desc_package_upgrade_tag_new);
            } else {
                return context.getString(R.string.private_six_desc_package_upgrade_tag);
            }

        }

    }

    /**
     * Same rule again, for the "old" six-count strings.
     */
    public static String getSixDescOldText(Context context, boolean isUpgrade, String currentPkg) {
        if (isUpgrade) {
            if (isBaseSku(currentPkg) && CallPlanState.ready) {
                return context.getString(R.string.private_six_desc_package_old_tag_new);
            } else {
                return context.getString(R.string.private_six_desc_package_old_tag);
            }

        } else {
            if (CallPlanState.ready) {
                return context.getString(R.string.private_six_desc_package_old_tag_new);
            } else {
                return context.getString(R.string.private_six_desc_package_old_tag);
            }

        }
    }

    /**
     * Returns the "_00" id under the same rule the description getters use, and otherwise the id
     * without that suffix.
     */
    public static String getCallingPlan01UpgradeSku(boolean isUpgrade, String currentPkg) {
        if (isUpgrade) {
            if (isBaseSku(currentPkg) && CallPlanState.ready) {
                return "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00";
            } else {
                return "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE";
            }

        } else {
            if (CallPlanState.ready) {
                return "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00";
            } else {
                return "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE";
            }

        }
    }

    /**
     * Same rule, choosing between the two 06 upgrade ids.
     */
    public static String getUpgradeSku06(boolean isUpgrade, String currentPkg) {
        if (isUpgrade) {
            if (isBaseSku(currentPkg) && CallPlanState.ready) {
                return "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00";
            } else {
                return "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE";
            }

        } else {
            if (CallPlanState.ready) {
                return "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00";
            } else {
                return "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE";
            }

        }
    }

    /**
     * Same rule, choosing between the two plain 06 ids.
     */
    public static String getCallingPlan06Sku(boolean isUpgrade, String currentPkg) {
        if (isUpgrade) {
            if (isBaseSku(currentPkg) && CallPlanState.ready) {
                return "CM_AND_IAP_CALLINGPLAN_06_00";
            } else {
                return "CM_AND_IAP_CALLINGPLAN_06";
            }

        } else {
            if (CallPlanState.ready) {
                return "CM_AND_IAP_CALLINGPLAN_06_00";
            } else {
                return "CM_AND_IAP_CALLINGPLAN_06";
            }

        }
    }

    /**
     * Same rule, choosing between the two 11 ids.
     */
    public static String getCallingPlan11Sku(boolean isUpgrade, String currentPkg) {
        if (isUpgrade) {
            if (isBaseSku(currentPkg) && CallPlanState.ready) {
                return "CM_AND_IAP_CALLINGPLAN_11_00";
            } else {
                return "CM_AND_IAP_CALLINGPLAN_11";
            }
        } else {
            if (CallPlanState.ready) {
                return "CM_AND_IAP_CALLINGPLAN_11_00";
            } else {
                return "CM_AND_IAP_CALLINGPLAN_11";
            }

        }
    }

    /**
     * Maps each of the four "_00" ids through its getter, passing the id itself as the current
     * package. Since that id is always a base SKU, isUpgrade makes no difference and only
     * CallPlanState.ready decides. Example: "CM_AND_IAP_CALLINGPLAN_06_00" stays as is when ready
     * and becomes "CM_AND_IAP_CALLINGPLAN_06" otherwise; all other ids pass through unchanged.
     */
    public static String normalizeSku(String sku, boolean isUpgrade) {
        if ("CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".equals(sku)) {
            return getCallingPlan01UpgradeSku(isUpgrade, sku);
        } else if ("CM_AND_IAP_CALLINGPLAN_06_00".equals(sku)) {
            return getCallingPlan06Sku(isUpgrade, sku);
        } else if ("CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(sku)) {
            return getUpgradeSku06(isUpgrade, sku);
        } else if ("CM_AND_IAP_CALLINGPLAN_11_00".equals(sku)) {
            return getCallingPlan11Sku(isUpgrade, sku);
        }
        return sku;
    }

    /**
     * True for the four fixed "_00" ids and for any "ar_group_" id ending in "_00", such as
     * "ar_group_bl_and_callingpack_trial_01_00"; "ar_group_bl_and_callingpack_01_01" is false.
     */
    public static boolean isBaseSku(String sku) {
        return "CM_AND_IAP_NEW_CALLINGPLAN_01_UPGRADE_00".equals(sku)
                || "CM_AND_IAP_CALLINGPLAN_06_00".equals(sku)
                || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(sku)
                || "CM_AND_IAP_CALLINGPLAN_11_00".equals(sku)
                || (isArGroupPackage(sku) && sku.endsWith("_00"));
    }

    /**
     * Substring test, so any id containing the trial marker counts wherever it appears; empty ids
     * are false.
     */
    public static boolean isTrialPackage(String callPlanSku) {
        return !TextUtil.isEmpty(callPlanSku) && callPlanSku.contains("ar_group_bl_and_callingpack_trial");
    }

    public static boolean isCallingPlan11Sku(String sku) {
        return "CM_AND_IAP_CALLINGPLAN_11".equals(sku)
                || "CM_AND_IAP_CALLINGPLAN_11_00".equals(sku);
    }

    public static boolean isNewCallingPlan06UpgradeSku(String sku) {
        return "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE".equals(sku)
                || "CM_AND_IAP_NEW_CALLINGPLAN_06_UPGRADE_00".equals(sku);
    }

    /**
     * Exact matches only; the _UPGRADE ids are handled by isNewCallingPlan06UpgradeSku instead.
     */
    public static boolean isCallingPlan06Sku(String sku) {
        return "CM_AND_IAP_NEW_CALLINGPLAN_06".equals(sku)
                || "CM_AND_IAP_CALLINGPLAN_06".equals(sku)
                || "CM_AND_IAP_CALLINGPLAN_06_00".equals(sku);
    }

    /**
     * Prefixes cover suffixed variants of the new upgrade ids, while the trial upgrades are listed
     * exactly, so "ar_group_cm_and_iap_callingplan_trial_06_upgrade_02" would not match.
     */
    public static boolean isUpgrade06Package(String sku) {
        return !TextUtil.isEmpty(sku) &&
                (sku.startsWith("ar_group_cm_and_iap_new_callingplan_06_upgrade") ||
                        sku.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_01") ||
                        sku.equals("ar_group_cm_and_iap_callingplan_trial_06_upgrade_00") ||
                        sku.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_06_upgrade") ||
                        sku.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_01") ||
                        sku.equals("ar_group_cm_and_iap_cmn_callingplan_trial_06_upgrade_00"));
    }

    /**
     * Trial ids fail this prefix test because "trial_" precedes "06", e.g.
     * "ar_group_cm_and_iap_callingplan_trial_06_upgrade_00" is false here but true in
     * isUpgrade06Package.
     */
    public static boolean isCallingPlan06Package(String sku) {
        return !TextUtil.isEmpty(sku) &&
                (sku.startsWith("ar_group_cm_and_iap_callingplan_06") ||
                        sku.startsWith("ar_group_cm_and_iap_cmn_callingplan_06"));
    }

    /**
     * Prefix match on the standard and cmn variants, so any suffix after the base id is accepted.
     */
    public static boolean isCallingPlan01UpgradePackage(String sku) {
        return !TextUtil.isEmpty(sku) &&
                (sku.startsWith("ar_group_cm_and_iap_new_callingplan_01_upgrade") ||
                        sku.startsWith("ar_group_cm_and_iap_cmn_new_callingplan_01_upgrade"));
    }

    /**
     * Same prefix rule as isCallingPlan01UpgradePackage, for the 11 plans.
     */
    public static boolean isCallingPlan11Package(String sku) {
        return !TextUtil.isEmpty(sku) &&
                (sku.startsWith("ar_group_cm_and_iap_callingplan_11") ||
                        sku.startsWith("ar_group_cm_and_iap_cmn_callingplan_11"));
    }

    /**
     * Prefix test used by isBaseSku to extend the base-SKU rule to every "ar_group_" id.
     */
    public static boolean isArGroupPackage(String sku) {
        return !TextUtil.isEmpty(sku) && sku.startsWith("ar_group_");
    }

    /**
     * The calling packs sold as Play subscriptions: the ones BillingClientLifecycle queries as "subs".
     */
    public static boolean isSubsProduct(String productId) {
        return productId != null && ws.cysano.im.model.android_pay_new.BillingClientLifecycle.skuList.contains(productId);
    }
}
