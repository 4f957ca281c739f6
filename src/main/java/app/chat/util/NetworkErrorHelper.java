/*
 * Reports whether the current session has a verified number. When it doesn't, it shows a
 * one-button error dialog and logs a stack trace before returning false.
 */
package app.chat.util;

import android.content.Context;

import app.session.FileLog;
import app.session.UserSession;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;

public class NetworkErrorHelper {
	
    public static boolean checkNetworkAvailable(Context context) {
        // getInstance must return non-null here, as its field is read without a check.
        UserSession session = UserSession.getInstance();

        if (!session.hasVerifiedNumber) {
            MessageDialog dialog = new MessageDialog(context);
            dialog.setTitle(R.string.net_error_title);
            dialog.setMessage(R.string.net_error2);
            dialog.setSingleButton(R.string.ok, null);
            dialog.show();
            FileLog.logStackTrace();
        }
        return session.hasVerifiedNumber;
    }
    
}
