/*
 * Keeps one Google Analytics Tracker and sends event and screen-view hits through it. Both send
 * methods do nothing until initTracker has created the tracker. Later initTracker calls keep the
 * first tracker.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {

    public static Tracker tracker;

    /**
     * trackId is the configuration resource id handed to newTracker; with isDebugging true, dry
     * run is on and hits are not dispatched.
     */
    public static void initTracker(Context context, boolean isDebugging, int trackId, String versionName) {
        if (null == tracker) {
            // getting instance, use instance in the whole application, set
            // "DryRun" to true in order to disable google analytics, else the
            // value should be false
            GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
            ga.setDryRun(isDebugging);
            // initial tracker
            tracker = ga.newTracker(trackId);
            String appVerName = versionName;
            tracker.setAppVersion(appVerName);
            tracker.enableAdvertisingIdCollection(true);
        }
    }

    /**
     * Empty category or action drops the event; label may be null and value is sent as given,
     * including 0.
     */
    public static void sendEvent(String category, String action, String label, long value) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
            return;

        if (null != tracker) {
            HitBuilders.EventBuilder _evtBuilder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value);
            tracker.send(_evtBuilder.build());
        }
    }

    /**
     * The screen name set here stays on the tracker and goes with later hits too.
     */
    public static void sendScreenView(String actName) {
        if (null != tracker) {
            tracker.setScreenName(actName);
            HitBuilders.ScreenViewBuilder _scrViewBuilder = new HitBuilders.ScreenViewBuilder();
            tracker.send(_scrViewBuilder.build());
        }
    }

}
