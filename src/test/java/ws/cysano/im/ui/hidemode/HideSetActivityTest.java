package ws.cysano.im.ui.hidemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config.SecuritySettings;
import app.launcher.HideAppUtil;
import app.session.UserSession;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;

/** J9: confirming hidden mode removes the launcher entry and keeps the mode on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HideSetActivityTest.TestApp.class)
public class HideSetActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void confirmingHidesTheLauncherAndTurnsTheModeOn() {
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HideSetActivity.class)
                .putExtra("isSetted", true);
        HideSetActivity screen = Robolectric.buildActivity(HideSetActivity.class, intent).setup().get();

        screen.findViewById(R.id.hide_set_btn).performClick();

        ComponentName launcher = new ComponentName(screen.getPackageName(),
                "ws.cysano.im.ui.login_registe.LauncherActivity");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                screen.getPackageManager().getComponentEnabledSetting(launcher));
        assertTrue(HideAppUtil.isHidden());
        assertTrue(SecuritySettings.isHideMode(screen));
    }
}
