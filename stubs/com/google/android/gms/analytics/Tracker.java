// Stand-in for a Google Analytics tracker (an outside service): each hit, with the tracker's
// current screen and app version, goes to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        fields.put("config", String.valueOf(configResId));
    }

    public void setAppVersion(String version) {
        fields.put("appVersion", version);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("adIdCollection", String.valueOf(enabled));
    }

    public void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        Log.i(TAG, (analytics.dryRun ? "dry run " : "hit ") + all);
    }
}
