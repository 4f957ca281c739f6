package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.crypto2.KeyManager;
import app.session.UserSession;
import app.superpassword.SuperPasswordChanger;
import app.util.AccountHelper;
import j.a.a.g.session.BlPasswordManager;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.main.activity.ChangeBLPasscodeActivity;
import ws.cysano.im.ui.user.MyProfileEditActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * After registration "require password" on the profile sets a passcode, and "change passcode" changes it after the
 * old one: each time the old one is refused, and the account's cloud key is re-wrapped under the new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ChangePasscodeTest {

    @Test
    public void changedPasscodeReplacesTheOldOneAndKeepsTheCloudKey() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        StandInServer server = OnlineUser.server();
        StartPath.register();
        String firstCookie = AccountHelper.getStoredString(app);
        byte[] key = cloudKey(firstCookie, "1111");
        assertNotNull(key);

        // "require password" with none set opens the passcode screen: the new one replaces the default
        MyProfileEditActivity profile = StartPath.open(StartPath.main(), R.id.profile_rl, MyProfileEditActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // taps within a second of the last are dropped
        type(change(profile, R.id.require_password_checkbox, false), "25802580");
        assertTrue(BlPasswordManager.isPasswordRequired());
        assertTrue(BlPasswordManager.checkPassword("2580"));
        assertFalse(BlPasswordManager.checkPassword("1111"));
        String setCookie = AccountHelper.getStoredString(app);
        assertNotEquals(firstCookie, setCookie);
        assertArrayEquals(key, cloudKey(setCookie, "2580"));

        // "change passcode" asks for the old one first: a wrong one is refused and the screen stays
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        type(change(profile, R.id.change_pwd_rl, true), "111125801357" + "1357");
        assertTrue(BlPasswordManager.checkPassword("1357"));
        assertFalse(BlPasswordManager.checkPassword("2580"));
        assertArrayEquals(key, cloudKey(AccountHelper.getStoredString(app), "1357"));
        server.stop();
    }

    /** a tap on the profile's row, then the passcode screen it opens */
    private static ActivityController<ChangeBLPasscodeActivity> change(MyProfileEditActivity profile, int row, boolean confirmOld) {
        profile.findViewById(row).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChangeBLPasscodeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(confirmOld, open.getBooleanExtra("confirmOldPwd", !confirmOld));
        StartPath.front(ChangeBLPasscodeActivity.class);
        return Robolectric.buildActivity(ChangeBLPasscodeActivity.class, open).setup();
    }

    /** the digits on the screen's keypad, then the wait for its change to end; the finished screen goes as on a device */
    private static void type(ActivityController<ChangeBLPasscodeActivity> screen, String digits) throws InterruptedException {
        ChangeBLPasscodeActivity change = screen.get();
        LogOutSignInTest.tap(change, digits);
        for (int i = 0; i < 50 && !change.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(change.isFinishing());
        screen.pause().stop().destroy();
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
