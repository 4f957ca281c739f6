package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import j.a.a.g.session.BlPasswordManager;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.main.activity.ChangeBLPasscodeActivity;
import ws.cysano.standin.server.StandInServer;

/** J4: after registration the passcode is changed on its screen; the old one is refused afterwards. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ChangePasscodeTest {

    @Test
    public void changedPasscodeReplacesTheOldOne() throws Exception {
        // the installed app carries its version name (the manifest here has none; 0.0.0 is refused at login)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.0.0";
        StandInServer server = OnlineUser.server();
        StartPath.register();
        String oldToken = superPasswordToken(server);
        BlPasswordManager.savePassword("1111");
        BlPasswordManager.setPasswordRequired(true);

        StartPath.front(ChangeBLPasscodeActivity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeBLPasscodeActivity.class);
        intent.putExtra("confirmOldPwd", true);
        ChangeBLPasscodeActivity change = Robolectric.buildActivity(ChangeBLPasscodeActivity.class, intent).setup().get();
        for (char digit : "111125802580".toCharArray()) {
            change.onSelectText(String.valueOf(digit));
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
        for (int i = 0; i < 50 && !change.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        assertTrue(change.isFinishing());
        assertTrue(BlPasswordManager.checkPassword("2580"));
        assertFalse(BlPasswordManager.checkPassword("1111"));
        assertNotEquals(oldToken, superPasswordToken(server));
        server.stop();
    }

    private static String superPasswordToken(StandInServer server) throws Exception {
        org.json.JSONObject users = OnlineUser.state(server).getJSONObject("users");
        return users.getJSONObject(users.keys().next()).getJSONObject("superPassword").getString("passwordToken");
    }
}
