/*
 * Builds the '&'-joined parameter strings for creating an order, verifying a purchase and
 * delivering it. Each string ends with the login token from the given client instance. The order
 * string carries the URL-encoded SKU JSON, the activation action and a country region. The verify
 * and deliver strings carry the purchase JSON and its signature, RSA-encrypted with the public key
 * in AppContextHolder.pendingTextTwo, then Base64- and URL-encoded. JSON or encoding failures are
 * caught, leaving empty fields instead of throwing. buildGeoJson separately assembles location
 * JSON from the current user's stored login record and the SIM country.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.telvivex.db.SuccessLoginStore;
import app.session.UserSession;
import app.plan.RsaCipher;
import app.plan.Base64Util;
import app.util.FileUtils;
import app.util.Logger;
import app.util.PhoneNumberHelper;
import app.util.TelviVexUtil;
import app.config2.AppContextHolder;
import app.update.UsageStats;
import app.geometry.Point2;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;

public class PurchaseUrlBuilder {

    /**
     * pendingTextOne is sent as userId and pendingTextTwo as productId. The SKU's original JSON is
     * URL-encoded whole into priceInfo; if encoding throws, priceInfo goes out empty.
     */
    public static String buildOrderUrl(String pendingTextOne, String pendingTextTwo, SkuDetails skuDetails,
            CodeBean codeBean, boolean isActivateNow, IClientInstance iClientInstance) {
        String priceInfo = "";
        String countryCodeShort = "";
        String action = "";
        // With no CodeBean the action field stays empty, and activation never affects the string.
        if (codeBean != null) {
            action = TelviVexUtil.buildActivateJson(codeBean, isActivateNow);
        }
        buildGeoJson();
        String verValue = FileUtils.getAppVersionName(UserSession.getInstance().getContext());
        try {
            priceInfo = URLEncoder.encode(skuDetails.getOriginalJson(), "utf-8");
        } catch (Exception e) {
        }
        // A missing CodeBean or a zero calling code falls back to the region for calling code 1.
        if (codeBean != null && codeBean.countryCode != 0) {
            Logger.logDebug("PayDebug", "android pay countrycode : " + codeBean.countryCode + "  ;countryshort: "
                    + PhoneNumberHelper.countryCodeToRegion(codeBean.countryCode));
            countryCodeShort = PhoneNumberHelper.countryCodeToRegion(codeBean.countryCode);
        } else {
            countryCodeShort = PhoneNumberHelper.countryCodeToRegion(1);
        }
        String loginToken = iClientInstance.GetLoginToken();
        String createOrderJson = "&userId=" + pendingTextOne + "&domainId=com.kexing.im&bid=com.sentry.mlock&productId=" +
                pendingTextTwo + "&priceInfo=" + priceInfo + "&action=" + action + "&appVersion=" + verValue +
                "&TrackCode=abadfadf123414151121&sToken=" + loginToken + "&isoCountryCode=" +
                countryCodeShort;
        // the login token is masked in the log
        Logger.logInfo("AndroidPayUrlJsonParams", "createOrderJson = "
                + createOrderJson.replace("&sToken=" + loginToken, "&sToken=***"));
        return createOrderJson;
    }

    /**
     * Wraps the purchase as JSON, with response_code fixed at 0 plus its original JSON and
     * signature, and encrypts it. The result is Base64-encoded, then URL-encoded, because Base64
     * output can contain '+', '/' and '=', which would break the query string. If encryption or
     * encoding throws, receipt is sent empty.
     */
    public static String buildVerifyUrl(String pendingTextOne, Purchase purchase,
            IClientInstance iClientInstance) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("response_code", 0);
            obj.put("purchase_data", purchase.getOriginalJson());
            obj.put("data_signature", purchase.getSignature());
        } catch (Exception e1) {
        }
        String receiptJson = obj.toString();
        Logger.logInfo("AndroidPayUrlJsonParams", "receiptJson =" + receiptJson);
        String receipt = "";
        try {
            Logger.logInfo("AndroidPayUrlJsonParams", "k = " + AppContextHolder.pendingTextTwo);
            receipt = Base64Util.encode(RsaCipher.encryptWithPublicKey(receiptJson.getBytes(), AppContextHolder.pendingTextTwo));
            receipt = URLEncoder.encode(receipt, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String loginToken = iClientInstance.GetLoginToken();
        String verifyPurchaseDataJson = "&userId=" + pendingTextOne + "&receipt=" + receipt +
                "&TrackCode=abadfadf123414151121&sToken=" + loginToken;
        // the login token is masked in the log
        Logger.logInfo("AndroidPayUrlJsonParams", "verifyPurchaseDataJson = "
                + verifyPurchaseDataJson.replace("&sToken=" + loginToken, "&sToken=***"));
        return verifyPurchaseDataJson;
    }

    /**
     * Builds the same encrypted receipt as buildVerifyUrl, but the returned string has no
     * TrackCode parameter.
     */
    public static String buildDeliverUrl(String pendingTextOne, Purchase purchase, IClientInstance iClientInstance) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("response_code", 0);
            obj.put("purchase_data", purchase.getOriginalJson());
            obj.put("data_signature", purchase.getSignature());
        } catch (Exception e1) {
        }
        String deliverJson = obj.toString();
        Logger.logInfo("AndroidPayUrlJsonParams", "deliverJson =" + deliverJson);
        String receipt = "";
        try {
            receipt = Base64Util.encode(RsaCipher.encryptWithPublicKey(deliverJson.getBytes(), AppContextHolder.pendingTextTwo));
            receipt = URLEncoder.encode(receipt, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String loginToken = iClientInstance.GetLoginToken();
        String verifyPurchaseDataJson = "&userId=" + pendingTextOne +
                "&receipt=" + receipt + "&sToken=" + loginToken;
        // the login token is masked in the log
        Logger.logInfo("AndroidPayUrlJsonParams", "deliverJson = "
                + verifyPurchaseDataJson.replace("&sToken=" + loginToken, "&sToken=***"));
        return verifyPurchaseDataJson;
    }

    /**
     * Location comes from the first record returned for the current user. It is used only when
     * both coordinates are non-zero, with X written as lat and Y as long; otherwise both fields
     * are empty strings.
     */
    public static String buildGeoJson() {
        ArrayList<UsageStats> loginStatus = SuccessLoginStore.listSuccessLogins(null, UserSession.getInstance().getCurrentUserId(), null);
        String lon = "", lat = "";
        if (loginStatus != null && !loginStatus.isEmpty()) {
            Point2 points = loginStatus.get(0).settings;
            if ( points != null
                    && points.getX() !=0 && points.getY() != 0) {
                lon = ""+points.getY();
                lat = ""+points.getX();
            }
        }
        String simCC = "";
        // Without a system context simCC is empty. The same value fills geoCCs as a one-element
        // array; for example, simCC "US" with no stored location gives
        // {"simCC":"US","geoCCs":["US"],"long":"","lat":""}.
        ISystemContext sysContx = Jucore.getInstance().getSystemContext();
        if (sysContx != null) {
            simCC = sysContx.getISOCode();
        }

        JSONObject locObj = new JSONObject();
        try {
            locObj.put("simCC", simCC);
            JSONArray geoCCsArray = new JSONArray();
            geoCCsArray.put(simCC);
            locObj.put("geoCCs", geoCCsArray);
            locObj.put("long", lon);
            locObj.put("lat", lat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locObj.toString();
    }
}
