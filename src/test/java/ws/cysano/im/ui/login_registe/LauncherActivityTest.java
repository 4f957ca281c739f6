package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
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

import app.telvivex.db.SettingTable;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.standin.server.StandInServer;

/** J1: the launcher screen hands over to WelcomeActivity and closes; Welcome starts the core and its service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherActivityTest.TestApp.class)
public class LauncherActivityTest {

    /** The app object without its start-up work (storage, push, analytics). */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void laterStartSkipsTheSplashAndOpensWelcome() {
        SettingTable.saveBooleanSetting("isShowStartAppAnimation", true, RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();

        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    @Config(application = KexinApp.class)
    public void firstStartPlaysTheSplashThenWelcomeStartsTheCore() throws Exception {
        StandInServer server = OnlineUser.server();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent welcomeIntent = StartPath.idleUntilStarted(launcher);   // after the splash animation ends
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        StartPath.front(WelcomeActivity.class);
        Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup();

        assertTrue(Jucore.initDone);
        assertEquals(CMCoreService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(0, Jucore.getInstance().getClientInstance().Ping(5000).errorCode);   // the core reaches the server
        server.stop();
    }
}
