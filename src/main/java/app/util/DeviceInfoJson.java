/*
 * Collects OS, carrier, locale, network, root/emulator, VPN and app identity fields into one
 * JSONObject and returns it as a string. buildJson reads the Jucore system context and client
 * instance and the KexinApp singleton. It also calls the two helpers below, which work out the
 * country and the active network type from that same context. Carrier, core version and timezone
 * keys are added only when their Jucore source is non-null.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;
import j.a.a.g.model.Country;
import app.notification.push.AddressFormatter;

public class DeviceInfoJson {
    /**
     * All filling shares one catch that ignores the exception, so a throw at any put or helper
     * stops every later key and the partly filled object is still returned.
     */
    public String buildJson() {
        Jucore jucore = Jucore.getInstance();
        ISystemContext systemContext = jucore.getSystemContext();
        IClientInstance clientInstance = jucore.getClientInstance();
        KexinApp context = KexinApp.getInstance();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("osVersion", Build.VERSION.RELEASE);
            if (systemContext != null) {
                JSONObject mobileNetworkCarrier = new JSONObject();
                mobileNetworkCarrier.put("carrierName", systemContext.getCarrierInfo());
                mobileNetworkCarrier.put("mcc", systemContext.getCarrierInfoMCC());
                mobileNetworkCarrier.put("mnc", systemContext.getCarrierInfoMNC());
                jsonObject.put("mobileNetworkCarrier", mobileNetworkCarrier);
            }
            jsonObject.put("language", Locale.getDefault().getLanguage());
            // clientTime is sent as a decimal string of milliseconds, not as a JSON number.
            jsonObject.put("clientTime", String.valueOf(DateUtil.currentTimeMillis()));
            jsonObject.put("deviceId", "");
            if (clientInstance != null) {
                jsonObject.put("jucoreVersion", String.valueOf(clientInstance.GetClientCoreVersion()));
            }
            jsonObject.put("dataNetwork", getDataNetworkType(context));
            jsonObject.put("appVersion", AddressFormatter.getVersionName(context));
            // Boolean checks are encoded as 1 or 0 rather than JSON booleans, here and for
            // isSimulator and connectedVPN.
            jsonObject.put("rooted", RootDetector.getInstance().isRooted() ? 1 : 0);
            jsonObject.put("wifiSSid", "");
            jsonObject.put("platform", "Android");
            jsonObject.put("isoCountryCode", getIsoCountryCode(context));
            jsonObject.put("isSimulator", RootDetector.isRunningOnEmulator() ? 1 : 0);
            if (systemContext != null) {
                jsonObject.put("timezone", systemContext.getTimeZone());
            }
            jsonObject.put("appId", "YOUR_APP_ID");
            jsonObject.put("deviceModel", Build.MODEL);
            // detectNetworkCountry can return null when even its CN/US fallback is missing from
            // the country table; simCC and isoCountryNum then both become "".
            Country country = PhoneCallUtil.detectNetworkCountry(context);
            String countryCode;
            if(country != null) {
                countryCode = country.domainName;
            } else {
                countryCode = "";
            }
            if (!TextUtil.isEmpty(countryCode)) {
                jsonObject.put("simCC", countryCode);
            } else {
                jsonObject.put("simCC", "");
            }
            jsonObject.put("isoCountryNum", country != null ? country.phoneCode : "");
            jsonObject.put("advertisingId", "");
            jsonObject.put("connectedVPN", NetworkUtils.isVpnActive() ? 1 : 0);
            jsonObject.put("profileName", Build.DISPLAY);
            // Short standard-time display name of the default zone in US English, not a numeric
            // offset.
            jsonObject.put("tzOffset", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT, Locale.US));
            jsonObject.put("appName", "burnerline");
            jsonObject.put("bid", "YOUR_BUNDLE_ID");
        } catch (Exception ex) {
        }
        return jsonObject.toString();
    }

    /**
     * Prefers the SIM country code; when SimUtil returns empty, falls back to the country of the
     * configured resource locale, which may itself be "".
     */
    public String getIsoCountryCode(KexinApp context) {
        String simCode = SimUtil.getSimCountryCode(context);
        if (TextUtil.isEmpty(simCode)) {
            return context.getResources().getConfiguration().locale.getCountry();
        }
        return simCode;
    }


    /**
     * Returns the active network's type name, such as "WIFI" or "MOBILE", or "" when no network is
     * active.
     */
    public String getDataNetworkType(KexinApp context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        if(activeNetworkInfo != null) {
            return activeNetworkInfo.getTypeName();
        } else {
            return "";
        }

    }
}
