package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.crypto2.KeyManager;
import app.session.UserSession;
import app.superpassword.SuperPasswordChanger;
import app.util.AccountHelper;
import j.a.a.g.session.BlPasswordManager;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.main.activity.ChangeBLPasscodeActivity;
import ws.cysano.standin.server.StandInServer;

/** J4: after registration the passcode is changed on its screen: the old one is refused, and the account's cloud key is re-wrapped under the new one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ChangePasscodeTest {

    @Test
    public void changedPasscodeReplacesTheOldOneAndKeepsTheCloudKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        StandInServer server = OnlineUser.server();
        StartPath.register();
        String oldCookie = AccountHelper.getStoredString(app);
        byte[] key = cloudKey(oldCookie, "1111");
        assertNotNull(key);
        BlPasswordManager.savePassword("1111");
        BlPasswordManager.setPasswordRequired(true);

        StartPath.front(ChangeBLPasscodeActivity.class);
        Intent intent = new Intent(app, ChangeBLPasscodeActivity.class).putExtra("confirmOldPwd", true);
        ChangeBLPasscodeActivity change = Robolectric.buildActivity(ChangeBLPasscodeActivity.class, intent).setup().get();
        for (char digit : "111125802580".toCharArray()) {
            change.findViewById(change.getResources().getIdentifier("screen_num" + digit + "_view", "id", app.getPackageName())).performClick();
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
        for (int i = 0; i < 50 && !change.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }

        assertTrue(change.isFinishing());
        assertTrue(BlPasswordManager.checkPassword("2580"));
        assertFalse(BlPasswordManager.checkPassword("1111"));
        String newCookie = AccountHelper.getStoredString(app);
        assertNotEquals(oldCookie, newCookie);
        assertArrayEquals(key, cloudKey(newCookie, "2580"));
        server.stop();
    }

    /** the AES key a "version2" secure cookie holds, opened with the passcode by the app's SuperPasswordChanger */
    private static byte[] cloudKey(String cookie, String passcode) {
        IClientInstance core = Jucore.getInstance().getClientInstance();
        UserSession us = UserSession.getInstance();
        us.authToken = core.MD5Digest(core.MD5Digest(passcode)); // as changeSuperPassword takes the old password
        new SuperPasswordChanger().restoreKeys(us, cookie.split("\\."), new KeyManager(), core);
        return us.avatarBytes;
    }
}
