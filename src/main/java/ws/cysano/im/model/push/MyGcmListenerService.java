/*
 * Handles Firebase downstream messages. Each message's data map is logged, and its fields are read
 * from the intent Bundle. Every read sits in its own try/catch, so a missing or malformed value
 * keeps its default instead of ending the handler. A sender id is then resolved and, together with
 * the other fields, passed to PushNotifier.showNotification. A new token is stored in
 * GcmConfig.token, and it is registered through PushManager only when the session has a verified
 * number.
 */
package ws.cysano.im.model.push;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.session.UserSession;
import app.notification.push.GcmConfig;
import app.notification.push.PushManager;
import app.notification.push.PushNotifier;
import app.util.Logger;
import app.util.TextUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ws.cysano.im.ui.KexinApp;

/**
 * GcmListenerService
 * 
 */
public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Combine all extras to be printed in log message
     * 
     * @param extras
     * @return
     */
    public final String buildExtrasLog(Map<String, String> extras) {
        // Each entry adds a newline and then "key:K, value:V". For example, {a=1} gives "\nkey:a,
        // value:1", and an empty map gives "".
        StringBuilder sb = new StringBuilder();

        for (String key : extras.keySet()) {
            sb.append("\n");
            sb.append("key:" + key + ", value:" + extras.get(key));
        }

        return sb.toString();
    }

    /**
     * Received downstream messages
     * 
     * @param message
     *            the received message
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
    	
        Logger.info("MyGcmListenerService", "Received message : " + buildExtrasLog(message.getData()));
        // Fields come from the Bundle of message.toIntent() rather than from getData(); a null
        // Bundle ends handling.
        Bundle extras = message.toIntent().getExtras();
        if (extras == null) {
            Logger.info("MyGcmListenerService", "Received message, but bundle is null.");
            return;
        }

        try {
            // If CMD is missing, contains throws and the catch lets the message continue. Only a
            // CMD containing RST_FULL stops here.
            String cmd = extras.getString("CMD");
            // check whether to receive RST_FULL
            if (cmd.contains("RST_FULL")) {
                return;
            }
        } catch (Exception e) {
           
        }

        String msgType = "";
        try {
            msgType = extras.getString("msgType");
        } catch (Exception e) {
           
        }
        // A message without msgType produces no notification.
        if (msgType == null) {
            return;
        }

        try {
            extras.getString("badge");
        } catch (Exception e) {
            
        }

        String meta = "";
        try {
            meta = extras.getString("metaData");
        } catch (Exception e) {
           
        }

        String kexinId = "";
        try {
            // For type 253 the sender id is the k2 member of the metaData JSON; for any other type
            // it is the dingtoneId extra. A parse failure leaves it "".
            if (msgType.equals("253")) {
                JSONObject json = new JSONObject(meta);
                kexinId = json.getString("k2");
            } else {
                kexinId = extras.getString("dingtoneId");
            }
        } catch (Exception e) {
           
        }
        // A null id becomes "" so that the length check below cannot throw.
        if (kexinId == null) {
            kexinId = "";
        }

        String receiverKexinId = "";
        try {
            if (extras.containsKey("lk")) {
                receiverKexinId = extras.getString("lk");
            }
        } catch (Exception e) {
           
        }
        String friendKexinId = "";
        String la = "";
        try {
            // la is parsed as a JSON array and only its first element is used. For example,
            // ["x","y"] gives "x"; an empty or unparsable array leaves "".
            if (extras.containsKey("la")) {
                la = extras.getString("la");
                if (!TextUtil.isEmpty(la)) {
                	JSONArray jsonArray = new JSONArray(la);
                	if (jsonArray.length() > 0) {
                		friendKexinId = jsonArray.getString(0);
                	}
                }
            }
        } catch (Exception e) {
           
        }

        String content = "";
        try {
            content = extras.getString("content");
        } catch (Exception e) {
           
        }

        String template = "";
        try {
            template = extras.getString("template");
        } catch (Exception e) {
           
        }

        // Types 252, 250 and 181 notify even with an empty sender id; any other type needs a
        // non-empty kexinId.
        if (kexinId.length() > 0 || msgType.equals("252") || msgType.equals("250") || msgType.equals("181")) {
            PushNotifier.showNotification(KexinApp.getInstance(), msgType, kexinId, meta,receiverKexinId, content, template,friendKexinId);
        } else {
            Logger.error("MyGcmListenerService", "get kexinId failed!");
        }
    }
    
    @Override
    public void onNewToken(String token) {
        Logger.info("MyGcmListenerService", "onNewToken: " + token);
        GcmConfig.token = token;
        
        // The token is stored above whether or not registration happens here.
        if(UserSession.getInstance().hasVerifiedNumber) {
            PushManager.registerPushToken();
        }
    }
    
}
