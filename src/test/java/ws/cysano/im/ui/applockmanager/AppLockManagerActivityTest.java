package ws.cysano.im.ui.applockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import app.applock.AppLockManager;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.vault.SafeboxActivity;

/**
 * The vault's app-lock item lists the other launchable apps; a tap locks one and opens its settings while the
 * trial that stays in force lasts; after it, without premium, no app can be locked.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockManagerActivityTest {

    /** a tap on the app's row of the screen's own list: is it locked now (as stored)? */
    private static boolean tapLocks(AppLockManagerActivity screen, String app) {
        int row = 0;
        while (!app.equals(screen.appItems.get(row).get("ItempackageName"))) {
            row++;
        }
        ((ListView) screen.findViewById(R.id.lv_app)).performItemClick(null, row, 0);
        AppLockManager.instance = null;
        return AppLockManager.getInstance(screen).isPackageLocked(OnlineUser.USER, app);
    }

    @Test
    public void anAppIsLockedWhileTheTrialLastsAndNoneAfterIt() throws Exception {
        OnlineUser.signIn();
        SafeboxActivity vault = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        ShadowPackageManager apps = shadowOf(vault.getPackageManager());
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String app : new String[] {"com.example.mail", "com.example.maps"}) {
            apps.addActivityIfNotPresent(new ComponentName(app, app + ".Main"));
            apps.addIntentFilterForActivity(new ComponentName(app, app + ".Main"), launcher);
        }
        AppLockManagerActivity screen = StartPath.open(vault, R.id.tv_safebox_lock_hide_app, AppLockManagerActivity.class);
        assertEquals(2, screen.appItems.size());

        assertTrue(tapLocks(screen, "com.example.mail"));
        Intent settings = shadowOf(screen).getNextStartedActivity(); // its settings, on the lock screen's picture
        assertNotNull(Robolectric.buildActivity(AppLockSettingActivity.class, settings).setup().get().currentImage.getDrawable());

        AppLockManager.setFirstTime(screen, System.currentTimeMillis() / 1000 - 31L * 24 * 60 * 60); // the first use a month ago
        assertFalse(tapLocks(screen, "com.example.maps"));
    }
}
