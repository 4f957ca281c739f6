/*
 * Applies the same path prefixing as EventPath to purchase events. An empty prefix is first
 * replaced by a default, and resetPathPrefix clears the prefix again.
 */
package app.analytics;

import android.content.Context;

import app.session.UserSession;
import app.util.TextUtil;

/**
 * purchase: event path
 * prefixes purchase events with the path they came from
 */
public class PurchaseEventPath {

	public static String prefix = "";

	public static void setPathPrefix(String path) {
		PurchaseEventPath.prefix = new StringBuffer(path).append("->").toString();
	}

	public static void logPurchaseEvent(String category, String action, String label, long value) {
		UserSession session = UserSession.getInstance();
		if (session == null) {
			return;
		}
		Context context = session.getAppContext();
		// The default is stored, so it stays for later events until setPathPrefix or
		// resetPathPrefix changes it; action "buy" becomes "pfBuy_from_other->buy".
		if (TextUtil.isEmpty(prefix)) {
            // no path recorded
			setPathPrefix("pfBuy_from_other");
		}
		action = PurchaseEventPath.prefix + action;
		AnalyticsReporter.sendLogEvent(context, category, action, label, value);
	}

	public static void resetPathPrefix() {
		prefix = "";
	}
}
