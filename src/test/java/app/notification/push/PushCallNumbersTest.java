package app.notification.push;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import app.session.UserSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import com.google.firebase.messaging.RemoteMessage;

import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.push.MyGcmListenerService;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.standin.server.StandInServer;
import ws.cysano.im.ui.login_registe.StartPath;

/**
 * A missed call on a private number pushed while offline names the caller (the call's from
 * id, lifted to a full number) and the private number called (its to id) in the notification; texts
 * pushed from two friends each get a notification whose tap names its own sender.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallNumbersTest {

    @Test
    public void missedCallPushTakesCallerAndCalledNumberFromTheCall() throws Exception {
        StandInServer server = OnlineUser.server();
        StartPath.register(); // the first start's account, activated by the app's own login
        UserSession session = UserSession.getInstance();
        Context context = session.getAppContext();
        server.stop(); // offline: the push is what tells of the call
        OnlineUser.until(() -> session.isSecondaryNumber == 0 && !session.hasVerifiedNumber);

        // the call-start record as the number server serializes it
        IBriveToInstance brive = Jucore.getInstance().getBriveToInst();
        brive.CreateSerializer();
        brive.Serialize(1);
        brive.Serialize(77L);
        brive.Serialize((byte) 1);
        int lengthPos = brive.SerializeTellPos();
        brive.Serialize((short) 0);
        brive.Serialize((byte) 6);
        brive.Serialize(9001L); // call id
        brive.Serialize(4155550100L); // from: the caller
        brive.Serialize(12125550123L); // to: my private number
        brive.Serialize(System.currentTimeMillis() / 1000);
        brive.Serialize((byte) 0);
        int length = brive.SerializeTellPos() - lengthPos;
        brive.SerializeSeek(lengthPos);
        brive.Serialize((short) length);
        byte[] data = brive.GetSerializeResult();
        brive.DestroySerializer();
        String meta = new JSONObject().put("info", Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP))
                .put("k1", 596).toString();

        PushNotifier.showNotification(context, "254", "0", meta, "", "", "", "");

        assertEquals("12125550123", UserSession.getInstance().statusStore.label);
        assertEquals("14155550100", UserSession.getInstance().statusStore.name);

        // then a text from each of two friends, as the push service hands them over
        MyGcmListenerService gcm = Robolectric.buildService(MyGcmListenerService.class).create().get();
        for (String sender : new String[] {"5001", "5002"}) {
            Bundle push = new Bundle();
            push.putString("msgType", "1");
            push.putString("dingtoneId", sender);
            push.putString("content", "hello");
            push.putString("template", "%s sent you a message");
            gcm.onMessageReceived(new RemoteMessage(push));
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String sender : new String[] {"5001", "5002"}) { // the click PushNotiClickReceiver gets
            Intent tap = Shadows.shadowOf(Shadows.shadowOf(notifications)
                    .getNotification(Integer.parseInt(sender)).contentIntent).getSavedIntent();
            assertEquals("the chat opened by tapping " + sender + "'s notification", sender, tap.getStringExtra("kexinId"));
        }
    }
}
