package ws.cysano.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.ActivationHelper;
import app.util.FileUtils;

/** J10: the core service's foreground notification is posted on its own channel (named for the package), which exists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ForegroundChannelTest {

    @Test
    public void foregroundNotificationUsesACreatedChannel() {
        Context context = RuntimeEnvironment.getApplication();
        UserSession.getOrCreate(context);
        // the storage folders the app's start makes (KexinApp, Welcome)
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        FileUtils.initStorageDirs();
        ActivationHelper.markActivated(context);

        CMCoreService service = Robolectric.buildService(CMCoreService.class).create().get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();

        assertEquals(context.getPackageName(), foreground.getChannelId());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(foreground.getChannelId()));
    }
}
