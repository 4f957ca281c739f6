package ws.cysano.im.ui.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.telvivex.db.FailedLoginStore;
import app.util.FileUtils;
import j.a.a.g.session.BlPasswordManager;
import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;

/** J52, J8: with auto-lock set, locking the phone brings the lock screen, which opens only with the stored passcode; a wrong one is an intruder record. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LockoutActivityTest.TestApp.class)
public class LockoutActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Before
    public void passcodeSet() {
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        BlPasswordManager.savePassword("2468");
        BlPasswordManager.setPasswordRequired(true);
    }

    private static void type(LockoutActivity lock, String code) {
        for (char c : code.toCharArray()) {
            lock.onSelectText(String.valueOf(c));
        }
    }

    @Test
    public void screenLockedWithAutoLockSetBringsTheLockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // the storage folders the app's start makes (KexinApp, Welcome), then the core service runs
        StoragePaths.applyRoot(new File(app.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        FileUtils.initStorageDirs();
        Robolectric.buildService(CMCoreService.class).create();
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        settings.findViewById(R.id.security_settings_autolock_checkbox_checkbox).performClick();
        shadowOf(app).clearNextStartedActivities();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LockoutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasscodeKeepsTheLockAndIsRecorded() {
        LockoutActivity lock = Robolectric.buildActivity(LockoutActivity.class).setup().get();
        assertTrue(UserSession.getInstance().isLoaded);

        type(lock, "1357");

        assertFalse(lock.isFinishing());
        assertTrue(UserSession.getInstance().isLoaded);
        assertEquals(1, FailedLoginStore.listFailedLogins(lock).size());
        assertEquals("1357", FailedLoginStore.listFailedLogins(lock).get(0).version); // the intruder list shows the typed code
    }

    @Test
    public void storedPasscodeLiftsTheLock() {
        LockoutActivity lock = Robolectric.buildActivity(LockoutActivity.class).setup().get();

        type(lock, "2468");

        assertTrue(lock.isFinishing());
        assertFalse(UserSession.getInstance().isLoaded);
    }
}
