/*
 * Starts the Adjust SDK and sends named events with user and device callback parameters. The
 * environment and log level both come from the client build type. trackAdjustEvent only builds an
 * event while Adjust.isEnabled() reports true, so initAdjust has to run first. A non-organic
 * attribution result marks the user as ad-flow and stores the campaign and tracker name in
 * preferences under the appsflyer_adr keys. It then pushes those values to Firebase as user
 * properties through FirebaseAnalyticsHelper.setAdUserProperties.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import j.a.a.g.session.AccountUtil;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public class AdjustAnalytics {

    /**
     * 初始化Adjust SDK
     */
    public static void initAdjust(Context context) {
        Log.i("initAdJust", "log" + Logger.debugEnabled);
        String env = null;
        // Build type 1 selects the sandbox environment, and every other value goes to production;
        // the same test below picks verbose or suppressed logging.
        if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
            env = AdjustConfig.ENVIRONMENT_SANDBOX;
        } else {
            env = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }

        AdjustConfig config = new AdjustConfig(context, "YOUR_ADJUST_APP_TOKEN", env);

        if (Jucore.getInstance().getClientInstance().GetBuildType() == 1) {
            config.setLogLevel(LogLevel.VERBOSE);
        } else {
            config.setLogLevel(LogLevel.SUPRESS);
        }

        // Runs when Adjust reports attribution. An empty tracker name or the exact name "Organic"
        // leaves all state untouched. Any other name writes the campaign and tracker to
        // preferences before setAdUserProperties reads them back, so both puts must stay ahead of
        // that call.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                // Any exception thrown in the callback, including one from a null attribution, is
                // caught here so nothing escapes into the SDK.
                try {
                    if (!TextUtils.isEmpty(adjustAttribution.trackerName)) {
                        if (!TextUtils.equals(adjustAttribution.trackerName, "Organic")) {
                            KexinApp.getInstance().isTestBuild = true;
                            AccountUtil.setAdFlowUser(true);
                            PreferenceStore.putString("appsflyer_adrInfo", adjustAttribution.campaign, KexinApp.getInstance());
                            PreferenceStore.putString("appsflyer_adrType", adjustAttribution.trackerName, KexinApp.getInstance());
                            FirebaseAnalyticsHelper.setAdUserProperties(KexinApp.getInstance());
                        }
                    }
                    Log.i("initAdJust", "AdjustAttribution !" + adjustAttribution.toString());
                } catch (Exception e) {

                }
            }
        });

        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess eventSuccessResponseData) {
                Log.i("initAdJust", "attributiontest success callback called!");
                Log.i("initAdJust", "attributiontest success data: " + eventSuccessResponseData.toString());
            }
        });

        // The log level and both listeners are set on the config before it is handed to the SDK
        // here.
        Adjust.onCreate(config);
    }

    /**
     * Empty event names are ignored, and nothing is sent while the SDK is disabled. Each callback
     * parameter is added only when present: a userId of 0 and an empty device id, action or label
     * are left out, so an event with only a name carries no parameters. Category from DtAnalytics
     * arrives here as the event name.
     */
    public static void trackAdjustEvent(String eventName, String argAction, String argLabel) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        if (Adjust.isEnabled()) {
            AdjustEvent adEvent = new AdjustEvent(eventName);

            // A userId of 0 is treated as unknown and omitted below, matching the pending rule in
            // DtAnalytics.
            UserSession _session = UserSession.getOrCreate(KexinApp.getInstance());
            long mUserId = _session.getSettingsStore().userId;
            String device_ID = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);

            if (mUserId != 0) {
                adEvent.addCallbackParameter("userId", String.valueOf(mUserId)); //userId
            }
            if (!TextUtils.isEmpty(device_ID)) {
                adEvent.addCallbackParameter("deviceId", device_ID);  //deviceID
            }
            if (!TextUtils.isEmpty(argAction)) {
                adEvent.addCallbackParameter("action", argAction);  //action
            }
            if (!TextUtils.isEmpty(argLabel)) {
                adEvent.addCallbackParameter("label", argLabel);  //label
            }
            Log.d("AdJustEventsManager", "sendEvent adjust ==    " + argAction);

            Adjust.trackEvent(adEvent);
        }
    }

}
