/*
 * Builds a tag from "1" followed by the formatted app address with every dot removed.
 */
package app.message.secure;

import app.notification.push.AddressFormatter;
import app.session.UserSession;

public class SessionTagBuilder {
    public static String buildTag() {
        return "1" + AddressFormatter.format(UserSession.getInstance().getAppContext())
                .replaceAll("\\.", "");
    }
}
