package ws.cysano.im.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.ActivationHelper;
import app.util.FileUtils;

/**
 * J10: the core service goes foreground with its notification when created and hands the cloud
 * screens its binder once the app is activated. (Its message notification, showMessageNotification,
 * is checked through the message path by MessageNotificationTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoreServiceForegroundTest {

    @Test
    public void runsInForegroundAndBindsTheCloudScreens() {
        Context context = RuntimeEnvironment.getApplication();
        UserSession.getOrCreate(context);
        // the storage folders the app's start makes (KexinApp, Welcome)
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        FileUtils.initStorageDirs();
        // what the activation leaves behind (ActivationHelper.checkActivated is AppUtil.canRun)
        ActivationHelper.markActivated(context);

        ServiceController<CMCoreService> controller = Robolectric.buildService(CMCoreService.class).create();
        CMCoreService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse("CloudOperationClass"));
        CMCoreService.LocalBinder binder = (CMCoreService.LocalBinder) service.onBind(bind);
        assertSame(service, binder.getService());
    }
}
