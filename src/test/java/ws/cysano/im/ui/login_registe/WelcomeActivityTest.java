package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import app.crypto.KeyManager;
import app.session.UserSession;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.broadcast.AlarmReceiver;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.standin.server.StandInServer;

/** "Continue" on the welcome screen creates an anonymous account on the server (its push token too) and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void continueCreatesAnAccountOnTheServer() throws Exception {
        StandInServer server = OnlineUser.server();
        Intent next = StartPath.register();

        JSONObject users = OnlineUser.state(server).getJSONObject("users");
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(users.keys().next());
        assertTrue(user.has("superPassword") && user.has("lastLogin"));
        assertEquals(user.getLong("userId"), UserSession.getInstance().getSettingsStore().userId);
        // the device key sent with Register is a 2048-bit RSA key
        JSONObject device = OnlineUser.state(server).getJSONObject("devices").getJSONObject(user.getJSONArray("devices").getString(0));
        RSAPublicKey key = (RSAPublicKey) new KeyManager().decodePublicKey(device.getString("publicKey"));
        assertEquals(2048, key.getModulus().bitLength());
        // the login starts the repeating alarm that burns expired self-destructing messages
        assertTrue(shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().anyMatch(a -> a.operation != null && a.operation == AlarmReceiver.alarmIntent));
        // the push token the app got at its start is registered right after the login (PushManager, FCM)
        for (int i = 0; i < 50 && !user.has("pushToken"); i++) {
            Thread.sleep(100);
            user = OnlineUser.state(server).getJSONObject("users").getJSONObject(users.keys().next());
        }
        assertEquals("FCM." + FirebaseInstanceId.getInstance().getToken() + ".mlock", user.optString("pushToken"));
        assertEquals(PrivateSelectRegionActivity.class.getName(), next.getComponent().getClassName());
        server.stop();
    }
}
