/*
 * Wraps GoogleAnalyticsHelper, dropping calls with missing arguments, and sends one-time install
 * and market events. The one-time methods read a boolean flag from PreferenceStore and send only
 * when the app is not debuggable. They then set the flag whether or not anything was sent, so a
 * debug run still uses up the tag.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.telvivex.db.PreferenceStore;
import app.util.FileUtils;

public class AnalyticsReporter {

    /**
     * Reports the activity's class name relative to the package as the screen name; any exception,
     * including one from a null activity, is ignored.
     */
    public static void trackScreen(Activity activity) {
        try {
            GoogleAnalyticsHelper.sendScreenView(activity.getLocalClassName());
        } catch (Exception e) {
        }
    }

    /**
     * Tests FLAG_DEBUGGABLE in the application info and returns false if that lookup throws.
     */
    public static boolean isDebuggable(Context context) {
        boolean debuggable = false;

        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
        }

        return debuggable;
    }

    /**
     * Context, category and action must be non-null; label may be null and is passed through as
     * is.
     */
    public static void sendLogEvent(Context context, String category, String action, String label, long value) {
        if (category == null || context == null || action == null) {
            return;
        }
        GoogleAnalyticsHelper.sendEvent(category, action, label, value);
    }

    /**
     * Example: with tag "X" unset, the event is sent (unless debuggable) and X is stored as true;
     * a second call sees the flag and does nothing.
     */
    public static void trackFirstInstall(Context context, String tag, String category, String action, String label) {
        if (action == null || context == null || category == null || tag == null) {
            return;
        }

        // sent only once per tag
        final boolean firstInstall = !PreferenceStore.getFlag(tag, context);
        if (firstInstall) {
            final boolean isDebugging = isDebuggable(context);
            if (!isDebugging) {
                GoogleAnalyticsHelper.sendEvent(category, action, label, 0);
            }
            PreferenceStore.putBoolean(tag, true, context);
        }
    }

    /**
     * Track the first time a market is seen, in the "AllMarkets" category.
     */
    public static void trackFirstTimeMarkets(Context context, String market) {
        if (market == null || context == null) {
            return;
        }

        // sent only once per market
        final boolean firstTimeMarkets = market.equals("Download") ? !PreferenceStore.getFlag(market + "_ga", context)
                && !PreferenceStore.getFlag("Install_ga", context)
                && !PreferenceStore.getFlag("AllMarkets_Install", context)
                : !PreferenceStore.getFlag(market + "_ga", context);
        // For market "Download" the event is new only when "Download_ga", "Install_ga" and
        // "AllMarkets_Install" are all unset; any other market, such as "Play", checks only
        // "Play_ga". Afterwards only market + "_ga" is set.
        if (firstTimeMarkets) {
            final boolean isDebugging = isDebuggable(context);
            if (!isDebugging) {
                final String category = "AllMarkets";
                final String action = "Total";
                final String region = FileUtils.getRegion(context);
                final String label = market;
                // one event for the total and one for the region
                GoogleAnalyticsHelper.sendEvent(category, action, label, 0);
                // The second hit uses the region from FileUtils.getRegion as its action, so one
                // call yields a Total hit plus a per-region hit with the same market label.
                GoogleAnalyticsHelper.sendEvent(category, region, label, 0);
            }
            PreferenceStore.putBoolean(market + "_ga", true, context);
        }
    }

    public static void onScreenCreated(Activity act) {
    }
}
