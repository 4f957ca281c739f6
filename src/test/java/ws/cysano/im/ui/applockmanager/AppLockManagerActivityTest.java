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
import ws.cysano.im.ui.vault.SafeboxActivity;

/** J54: the vault's app-lock item lists the other launchable apps; a tap locks one and opens its settings, while the trial that stays in force lasts. */
@RunWith(RobolectricTestRunner.class)
public class AppLockManagerActivityTest {
    private static final String MAIL = "com.example.mail";

    /** a mail app on the device; the vault home's app-lock item; a tap on the mail app's row: is it locked? */
    private static boolean tapLocksMail(long firstUse) throws Exception {
        OnlineUser.signIn();
        SafeboxActivity vault = Robolectric.buildActivity(SafeboxActivity.class).setup().get();
        AppLockManager.setFirstTime(vault, firstUse);
        ComponentName mail = new ComponentName(MAIL, MAIL + ".Main");
        ShadowPackageManager apps = shadowOf(vault.getPackageManager());
        apps.addActivityIfNotPresent(mail);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        apps.addIntentFilterForActivity(mail, launcher);

        vault.findViewById(R.id.tv_safebox_lock_hide_app).performClick();
        AppLockManagerActivity screen = Robolectric.buildActivity(AppLockManagerActivity.class,
                shadowOf(vault).getNextStartedActivity()).setup().get();
        assertEquals(1, screen.appItems.size());
        assertEquals(MAIL, screen.appItems.get(0).get("ItempackageName"));
        ((ListView) screen.findViewById(R.id.lv_app)).performItemClick(null, 0, 0);
        if (AppLockManager.getInstance(screen).isPackageLocked(OnlineUser.USER, MAIL)) {
            // its settings open on the lock screen's picture
            Intent settings = shadowOf(screen).getNextStartedActivity();
            assertNotNull(Robolectric.buildActivity(AppLockSettingActivity.class, settings).setup().get().currentImage.getDrawable());
            return true;
        }
        return false;
    }

    @Test
    public void tappingAnAppLocksItForTheUser() throws Exception {
        assertTrue(tapLocksMail(System.currentTimeMillis() / 1000));
    }

    @Test
    public void afterTheTrialNoAppCanBeLockedWithoutPremium() throws Exception {
        assertFalse(tapLocksMail(System.currentTimeMillis() / 1000 - 31L * 24 * 60 * 60));
    }
}
