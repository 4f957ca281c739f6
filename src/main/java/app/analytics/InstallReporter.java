/*
 * Runs on its own thread to send an install-referrer report and, after registration, an AppsFlyer
 * attribution report through the client instance's CommonRestCall. run reads the stored referrer
 * string and sends it only while the matching boolean setting is false. The pre-registration path
 * uses one setting and the post-registration path uses another. The AppsFlyer report is attempted
 * only when beforeRegister is false and its own setting is unset. Each report's query string is
 * built by a builder method and posted to a fixed server path with a fixed request code.
 */
package app.analytics;

import android.content.Context;

import app.notification.push.AddressFormatter;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public class InstallReporter extends Thread {
    /**
     * Selects the pre- or post-registration path in run, and in buildSearchAdParams fixes userId
     * to 0 with reportType 4, or uses the session's userId with reportType 5.
     */
    public boolean beforeRegister = false;

    public InstallReporter(boolean beforeRegister) {
        this.beforeRegister = beforeRegister;
    }

    @Override
    public void run() {
        super.run();
        UserSession userSession = UserSession.getInstance();
        Context context = userSession.getAppContext();
        String installReferString = PreferenceStore.getString2("installRefer", context);
        if (!TextUtil.isEmpty(installReferString)) {
            if (beforeRegister) {
                boolean isReportBeforeRegister = SettingTable.getBooleanSetting("reportInstallReferBeforeRegister", UserSession.getInstance().getAppContext());
                if (!isReportBeforeRegister) {
                    Logger.logInfo("ReportInstallRefer", "reportInstallReferBeforeRegister");
                    // The flag is saved before the report is sent, so any later reporter started
                    // before registration skips the report.
                    SettingTable.saveBooleanSetting("reportInstallReferBeforeRegister", true, UserSession.getInstance().getAppContext());
                    reportSearchAd(installReferString);
                }
            } else {
                boolean isReportInstallRefer = SettingTable.getBooleanSetting("reportInstallRefer", UserSession.getInstance().getAppContext());
                if (!isReportInstallRefer) {
                    Logger.logInfo("ReportInstallRefer", "reportInstallRefer");
                    reportSearchAd(installReferString);
                }

            }
        }
        // Reached whether or not a referrer string was stored; only a post-registration reporter
        // tries AppsFlyer.
        if (!beforeRegister) {
            boolean isReportedAppsFlyer = SettingTable.getBooleanSetting("isReportAppsFlyer", UserSession.getInstance().getAppContext());
            if (!isReportedAppsFlyer) {
                Logger.logInfo("ReportAppsFlyer", "report");
                reportAppsFlyer();
            }
        }
    }


    // query string for the search-ad install report; userId is 0 before registration
    public final String buildSearchAdParams(IClientInstance iClientInstance, String preReportInfo) {
        StringBuffer params = new StringBuffer();
        // Example: with beforeRegister true the body starts "&userId=0" and later carries
        // "&reportType=4"; with it false it carries the session's userId and "&reportType=5".
        params.append("&userId=").append(beforeRegister ? 0L : UserSession.getInstance().getSettingsStore().userId);
        params.append("&activateType=").append(1);
        params.append("&deviceId=").append(iClientInstance.GetDeviceID(null, 0));
        params.append("&osType=").append("And");
        params.append("&reportType=").append(beforeRegister ? 4 : 5);
        params.append("&reportContent=").append(preReportInfo);
        params.append("&appId=").append("com.kexing.im");
        params.append("&sourceType=").append("Google AdWords");

        // Every parameter, the first included, is prefixed with '&', so the result begins with
        // "&userId=".
        return params.toString();
    }

    public final void reportSearchAd(String reportContent) {
        IClientInstance iClientInstance = Jucore.getInstance().getClientInstance();
        String commonRestString = buildSearchAdParams(iClientInstance, reportContent);
        // Posts the built query string to the search-ad path with request code 36.
        iClientInstance.CommonRestCall(0L, 36, commonRestString, "/gwebsvr/searchAdReport", 0L);
    }


    public final void reportAppsFlyer() {
        IClientInstance iClientInstance = Jucore.getInstance().getClientInstance();
        String commonRestString = buildAppsFlyerParams(iClientInstance);
        // An empty body means the builder found no stored AppsFlyer data, so nothing is sent and
        // only a log line is written.
        if (!TextUtil.isEmpty(commonRestString)) {
            iClientInstance.CommonRestCall(0L, 41, commonRestString, "/websvr/appsFlyerReport", 0L);
        } else {
            Logger.logInfo("ReportAppsFlyer", "report string null");
        }
    }

    public final String buildAppsFlyerParams(IClientInstance iClientInstance) {
        KexinApp app = KexinApp.getInstance();
        String adrType = PreferenceStore.getString2("appsflyer_adrType", app);
        String adrInfo = PreferenceStore.getString2("appsflyer_adrInfo", app);
        // Both stored values are required; if either is empty the method returns "" before any
        // analytics event is logged.
        if (TextUtil.isEmpty(adrType) || TextUtil.isEmpty(adrInfo)) {
            return "";
        } else {
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("adrType", adrType);
            eventParams.put("adrInfo", adrInfo);
            // Logged each time a non-empty body is built, before the caller makes the REST call.
            DtAnalytics.trackEventWithParams("appsflyer", "reportAppsFlyerInfos", "", 0L, eventParams);

            StringBuffer params = new StringBuffer();
            params.append("&userId=").append(UserSession.getInstance().getSettingsStore().userId);
            params.append("&adrType=").append(adrType);
            params.append("&adrInfo=").append(adrInfo);
            params.append("&deviceId=").append(iClientInstance.GetDeviceID(null, 0));
            params.append("&appVersion=").append(AddressFormatter.getAppVersion(app));
            // This body sends osType "2", while the search-ad body sends "And".
            params.append("&osType=").append("2");
            return params.toString();
        }
    }

}
