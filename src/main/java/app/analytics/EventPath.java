/*
 * Prefixes the action of each reported event with the latest path given to setPathPrefix and
 * forwards it to AnalyticsReporter. Example: after setPathPrefix("Home"), action "open" is sent as
 * "Home->open"; with no prefix set, the action goes out unchanged. The prefix is shared static
 * state and stays until replaced.
 */
package app.analytics;

import android.content.Context;

import app.session.UserSession;

public class EventPath {

    public static String prefix = "";

    public static void setPathPrefix(String path) {
        EventPath.prefix = new StringBuffer(path).append("->").toString();
    }

    public static void logPathEvent(String category, String action, String label, long value) {
        UserSession session = UserSession.getInstance();
        if (session == null) {
            return;
        }
        Context context = session.getAppContext();
        action = EventPath.prefix + action;
        AnalyticsReporter.sendLogEvent(context, category, action, label, value);
    }
}
