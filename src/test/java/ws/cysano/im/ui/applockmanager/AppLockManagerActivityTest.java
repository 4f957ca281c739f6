package ws.cysano.im.ui.applockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.applock.AppLockManager;
import app.session.UserSession;
import app.telvivex.db.DatabaseHelper;
import ws.cysano.im.ui.KexinApp;

/** J54: locking another app opens its settings, and the app-lock trial that stays in force. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLockManagerActivityTest.TestApp.class)
public class AppLockManagerActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    private static final String OTHER_APP = "com.example.mail";

    @Before
    public void signedIn() {
        KexinApp.sessionStarted = true;
        // each test has its own data folder: drop the helper still open on the previous test's database
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        AppLockManager.instance = null;
    }

    private static AppLockManagerActivity screenListing(String packageName) {
        AppLockManagerActivity screen = Robolectric.buildActivity(AppLockManagerActivity.class).setup().get();
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("Itemname", "Mail");
        row.put("ItempackageName", packageName);
        row.put("Itemcheck", false);
        screen.appItems.clear();
        screen.appItems.add(row);
        screen.lockAdapter = new AppLockManagerActivity.ManagerAdapter(screen, screen.appItems);
        return screen;
    }

    @Test
    public void tappingAnAppLocksItForTheUser() {
        AppLockManagerActivity screen = screenListing(OTHER_APP);

        screen.onItemClick(null, null, 0, 0);

        int user = UserSession.getInstance().getCurrentUserId();
        AppLockManager.instance = null;
        assertTrue(AppLockManager.getInstance(screen).isPackageLocked(user, OTHER_APP));
        // its settings open on the lock screen's picture
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(AppLockSettingActivity.class.getName(), settings.getComponent().getClassName());
        AppLockSettingActivity setting = Robolectric.buildActivity(AppLockSettingActivity.class, settings).setup().get();
        assertNotNull(setting.currentImage.getDrawable());
    }

    @Test
    public void afterTheTrialNoAppCanBeLockedWithoutPremium() {
        AppLockManagerActivity screen = screenListing(OTHER_APP);
        // first use 31 days ago
        AppLockManager.setFirstTime(screen, System.currentTimeMillis() / 1000 - 31L * 24 * 60 * 60);

        screen.onItemClick(null, null, 0, 0);

        int user = UserSession.getInstance().getCurrentUserId();
        AppLockManager.instance = null;
        assertFalse(AppLockManager.getInstance(screen).isPackageLocked(user, OTHER_APP));
    }
}
