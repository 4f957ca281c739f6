package ws.cysano.im.ui.login_registe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.telvivex.db.SettingTable;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.standin.server.StandInServer;

/** The launcher screen hands over to WelcomeActivity and closes; Welcome starts the core and its service. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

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
    public void firstStartPlaysTheSplashThenWelcomeStartsTheCore() throws Exception {
        StandInServer server = OnlineUser.server();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent welcomeIntent = StartPath.idleUntilStarted(launcher);   // after the splash animation ends
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

        StartPath.front(WelcomeActivity.class);
        Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup();

        assertTrue(Jucore.initDone);
        Intent core = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CMCoreService.class.getName(), core.getComponent().getClassName());
        // the service goes foreground on its own channel (named for the package), which exists
        Notification shown = shadowOf(Robolectric.buildService(CMCoreService.class, core).create().get()).getLastForegroundNotification();
        assertNotNull(((NotificationManager) launcher.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId()));
        assertEquals(0, Jucore.getInstance().getClientInstance().Ping(5000).errorCode);   // the core reaches the server
        server.stop();
    }
}
