/*
 * Runs on its own thread and asks the billing service about a number change, at most once per
 * calendar day as judged by a stored date setting. run checks the session, an opt-out flag and
 * that date, and only then lets sendNumberChangeRequest build the query string and issue the REST
 * call.
 */
package app.alert;

import app.session.UserSession;
import app.telvivex.db.SettingTable;
import app.util.AppInstallUtil;
import app.util.DateUtil;

import ws.cysano.im.JucoreAdp.Jucore;

public class NumberChangeAlert extends Thread {
    @Override
    public void run() {
        super.run();
        UserSession session = UserSession.getInstance();
        if (session == null)
            return;
        boolean isTwilioNumberChangeNoNeedAlert = SettingTable.getBooleanSetting("twilioNumberChangeNoNeedAlert", session.getAppContext());
        if (!isTwilioNumberChangeNoNeedAlert) {
            String twilioNumberChangeAlertTimeInTodayStr = SettingTable.getStringSetting("twilioNumberChangeAlertTime", session.getAppContext());
            // The stored value is compared as a string with DateUtil.currentDate(), so any
            // difference, including an unset value, triggers the request.
            if (!DateUtil.currentDate().equals(twilioNumberChangeAlertTimeInTodayStr)) {
                sendNumberChangeRequest(session);
            }
        }
    }

    public final void sendNumberChangeRequest(UserSession session) {
        // Each parameter begins with '&', giving for example "&userId=123&appId=APP_ID_MAIN".
        StringBuffer params = new StringBuffer();
        params.append("&userId=");
        params.append(session.getSettingsStore().userId);
        params.append("&appId=");
        if (AppInstallUtil.isNumberAppPackage(session.getAppContext())) {
            params.append("APP_ID_NUMBER");
        } else {
            params.append("APP_ID_MAIN");
        }

        Jucore.getInstance().getClientInstance().CommonRestCall(0L, 42, params.toString(), "/billing/numberChangeTwilioGB", 0L);
    }
}
