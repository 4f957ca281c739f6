/*
 * Sets up a DTEventManager once and routes events both to it and to Firebase, while trackEvent and
 * trackAdjustAndDtEvent reach only AdjustAnalytics. The user id or device id may not exist at
 * start-up; each missing one is recorded in a pending flag. flushPendingIds fills them in before
 * each event sent through trackValuedEvent or trackEventWithParams. Those two methods send nothing
 * until initDtAnalytics has created the builder, and the remaining entry points funnel into them.
 */
package app.analytics;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.dt.client.android.analytics.DTEvent;
import com.dt.client.android.analytics.DTEventManager;

import app.session.UserSession;
import user.profile.UserProfile;
import app.util.Logger;
import app.util.PhoneCallUtil;
import app.util.TextUtil;

import java.util.Map;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;

public class DtAnalytics {
    /**
     * Non-null once initDtAnalytics has run, and the sending methods use it as their initialized
     * check.
     */
    public static DTEventManager.Builder builder;

    /**
     * Set when no user id was available at init, and cleared once a non-zero id has been applied
     * to the builder.
     */
    public static boolean userIdPending;
    /**
     * Set when the device id was empty at init, and cleared once a non-empty id has been applied
     * to the builder.
     */
    public static boolean deviceIdPending;

    /**
     * A second call does nothing while builder is set. A null settings store counts the same as
     * user id 0 and leaves the user id pending.
     */
    public static void initDtAnalytics(Application application) {
        if (null == builder) {
            UserSession _session = UserSession.getOrCreate(application);
            UserProfile settingsStore = _session.getSettingsStore();

            long userId = 0;
            if (settingsStore != null) {
                userId = settingsStore.userId;
            }
            String devid = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
            String countryCode = PhoneCallUtil.detectSimCountry(application).domainName;

            builder = new DTEventManager.Builder(application);
            builder = builder.setPushUrl("https://log.analytics.example/report/log").setDebug(false).setAppName("burnerline")
                    .setCountryCode(countryCode);
            android.util.Log.i("cmga", "d====================" + devid + " " + countryCode);

            if (0 == userId) {
                userIdPending = true;
            } else {
                builder = builder.setUserId(userId);
            }

            if (TextUtil.isEmpty(devid)) {
                deviceIdPending = true;
            } else {
                builder = builder.setDeviceId(devid);
            }

            // Starts the manager with whichever ids were known at this point; the rest are applied
            // later by flushPendingIds.
            builder.setPushLimitNum(10).setPushTime(1).start();
        }
    }

    /**
     * Category becomes the Adjust event name, action a callback parameter, and the label is null,
     * so no label parameter is added.
     */
    public static void trackEvent(String category, String action) {
        trackAdjustAndDtEvent(category, action, null);
    }

    public static void trackAdjustAndDtEvent(String category, String action, String label) {
        AdjustAnalytics.trackAdjustEvent(category, action, label);
    }

    /**
     * Chain: logEvent calls trackEventNoLabel, then trackLabeledEvent with an empty label, then
     * trackValuedEvent with value 0; Firebase then drops both label and value from its bundle.
     */
    public static void trackEventNoLabel(String category, String action) {
        trackLabeledEvent(category, action, "");
    }

    public static void logEvent(String category, String action) {
        trackEventNoLabel(category, action);
    }

    public static void trackEventWithParams(String category, String action, String label, long value) {
        trackEventWithParams(category, action, label, value, null);
    }

    /**
     * params may be null; FirebaseAnalyticsHelper copies each entry into its bundle as a string.
     */
    public static void trackEventWithParams(String category, String action, String label, long value, Map<String, String> params) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
            return;

        if (builder != null) {
            //try to recover the deviceId/userId if not yet
            flushPendingIds();
            DTEvent.event(category, action, label, value, params);
            FirebaseAnalyticsHelper.logEventWithParams(category, action, label, value, params);
        }
    }

    public static void trackLabeledEvent(String category, String action, String label) {
        trackValuedEvent(category, action, label, 0);
    }

    public static void trackValuedEvent(String category, String action, String label, long value) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
            return;

        if (builder != null) {
            // try to recover the deviceId/userId if not yet
            flushPendingIds();
            DTEvent.event(category, action, label, value);
            FirebaseAnalyticsHelper.logEvent(category, action, label, value);
        }
    }

    /**
     * Each apply method re-reads its id and clears its flag only on success, so a still-missing id
     * is retried on the next event.
     */
    public static void flushPendingIds() {
        applyPendingDeviceId();
        applyPendingUserId();
    }

    public static void applyPendingDeviceId() {
        if (deviceIdPending) {
            String devId = Jucore.getInstance().getClientInstance().GetDeviceID("", 0);
            if (builder != null && !TextUtil.isEmpty(devId)) {
                Logger.logInfo("CMGA", "resetDeviceId= " + devId);
                builder.setDeviceId(devId);
                deviceIdPending = false;
            }
        }
    }

    public static void applyPendingUserId() {
        if (userIdPending) {
            UserSession _session = UserSession.getOrCreate(KexinApp.getInstance());
            long userId = _session.getSettingsStore().userId;
            if (builder != null && 0 != userId) {
                Logger.logInfo("CMGA", "resetUserId= " + userId);
                builder.setUserId(userId);
                userIdPending = false;
            }
        }
    }
}
