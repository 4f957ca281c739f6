/*
 * Static forwarders to DtAnalytics: one records a valued event, and the overload also attaches a
 * map of string parameters. Nothing is stored or returned.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import app.analytics.DtAnalytics;

import java.util.Map;

public class TZTrackerForJNI {
	/**
	 * record event for app analysis
	 */
	public static void event(String category, String action, String label, int value) {
		DtAnalytics.trackValuedEvent(category, action, label, value);
	}
	
	/**
	 * record event for app analysis
	 */
	public static void event(String category, String action, String label, int value,  Map<String, String> params) {
		DtAnalytics.trackEventWithParams(category, action, label, value, params);
	}
}
