/*
 * Holds the FCM sender ID, chosen by app package, and the current FCM token, which PushManager
 * fills in asynchronously and reads for provider 2.
 */
package app.notification.push;

import app.session.UserSession;
import app.util.Logger;

public final class GcmConfig
{
        public static String senderId = "YOUR_GCM_SENDER_ID";

        public static String token = "";

        /**
         * Runs once when the class loads, so UserSession.appPackage must already be set by then.
         * Two package names swap in their own sender ID; any other keeps the default.
         */
        static
        {
                if ( "ws.cysano.excmn".equals(UserSession.appPackage) )
                {
                        senderId = "YOUR_CMN_GCM_SENDER_ID";
                        Logger.logInfo("GCMCommonUtilities", "GCMIntentService SENDER_ID:" + senderId);
                }
                else
                    if ( "ws.cysano.exsentry".equals(UserSession.appPackage) )
                    {
                        senderId = "YOUR_SENTRY_GCM_SENDER_ID";
                        Logger.logInfo("GCMCommonUtilities", "GCMIntentService sentry SENDER_ID:" + senderId);
                    }
        }
}
