/*
 * Holds the FirebaseAnalytics instance and turns category/action/label/value events into Firebase
 * events named by the action, with the other fields in a Bundle. The logging methods create the
 * instance from the application object if initFirebase has not run. Initialization also copies the
 * stored ad network and campaign into user properties.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.telvivex.db.PreferenceStore;
import app.util.TextUtil;

import java.util.Map;

import ws.cysano.im.ui.KexinApp;

public class FirebaseAnalyticsHelper {
    /**
     * Null until initFirebase has run; setUserLocation and setAdUserProperties do nothing while it
     * is null.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    public static void initFirebase(Context context) {
        if (null == firebaseAnalytics) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            //在初始化时进行UserProperties的设置
            setAdUserProperties(context);
        }
    }

    public static void logEvent(String category, String action, String label, long value) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
            return;

        if (null == firebaseAnalytics) {
            initFirebase(KexinApp.getInstance());
        }

        // Only a non-empty label and a non-zero value are added; category "Call" with an empty
        // label and value 0 gives a bundle holding just category.
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        if (!TextUtil.isEmpty(label))
            bundle.putString("label", label);
        if (0 != value)
            bundle.putLong("value", value);

        if (null != firebaseAnalytics) {
            firebaseAnalytics.logEvent(action, bundle);
        }
    }

    public static void logEventWithParams(String category, String action, String label, long value, Map<String, String> params) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
            return;

        if (null == firebaseAnalytics) {
            initFirebase(KexinApp.getInstance());
        }

        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        if (!TextUtil.isEmpty(label))
            bundle.putString("label", label);
        if (0 != value)
            bundle.putLong("value", value);

        // Params are written after the fixed keys, so an entry named "category", "label" or
        // "value" replaces that key's earlier content.
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

        if (null != firebaseAnalytics) {
            firebaseAnalytics.logEvent(action, bundle);
        }
    }

    public static void setUserLocation(String countryCode) {
        if (firebaseAnalytics != null && !TextUtil.isEmpty(countryCode)) {
            firebaseAnalytics.setUserProperty("pl_loc", countryCode);
        }
    }

    /**
     * Reads the values AdjustAnalytics stores on attribution; an empty value sets nothing, so any
     * earlier property stays.
     */
    public static void setAdUserProperties(Context context) {

        if (firebaseAnalytics != null) {
            String adType = PreferenceStore.getString("appsflyer_adrType", context);
            if (!TextUtil.isEmpty(adType)) {
                firebaseAnalytics.setUserProperty("ad_network", adType);
            }

            String adInfo = PreferenceStore.getString("appsflyer_adrInfo", context);
            if (!TextUtil.isEmpty(adInfo)) {
                firebaseAnalytics.setUserProperty("ad_campaign", adInfo);
            }
        }
    }
}
