/*
 * When the instance-ID token refreshes, fetches the current token from FirebaseInstanceId and logs
 * it. setTokenAndRegister then stores it in GcmConfig.token and calls
 * PushManager.registerPushToken only when the session has a verified number.
 */
package ws.cysano.im.model.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.session.UserSession;
import app.notification.push.GcmConfig;
import app.notification.push.PushManager;
import app.util.Logger;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    
    public final void setTokenAndRegister(String token) {
        GcmConfig.token = token;
        
        if (UserSession.getInstance().hasVerifiedNumber) {
            PushManager.registerPushToken();
        }
    }
  
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.info("MyInstanceIDLS", "Refreshed token: " + refreshedToken);

        setTokenAndRegister(refreshedToken);
    }
    
}
