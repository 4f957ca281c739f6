package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.session.UserSession;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.telvivex.version1.PrivateSelectRegionActivity;
import ws.cysano.standin.server.StandInServer;

/** J2: "Continue" on the welcome screen creates an anonymous account on the server and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class WelcomeActivityTest {

    @Test
    public void continueCreatesAnAccountOnTheServer() throws Exception {
        StandInServer server = StartPath.server();
        Intent next = StartPath.register();

        JSONObject users = StartPath.state(server).getJSONObject("users");
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(users.keys().next());
        assertTrue(user.has("superPassword") && user.has("lastLogin"));
        assertEquals(user.getLong("userId"), UserSession.getInstance().getSettingsStore().userId);
        assertEquals(PrivateSelectRegionActivity.class.getName(), next.getComponent().getClassName());
        server.stop();
    }
}
