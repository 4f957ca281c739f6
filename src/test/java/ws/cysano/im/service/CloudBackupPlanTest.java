package ws.cysano.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.backup.db.CloudPackageStore;
import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.ActivationHelper;
import app.util.FileUtils;

/** J50: an activated user with no cloud plan (VaultPlan / CloudPackageStore) gets no vault backup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CloudBackupPlanTest {

    @Test
    public void withoutAPlanTheBackupRefuses() {
        Context context = RuntimeEnvironment.getApplication();
        UserSession.getOrCreate(context);
        // the storage folders the app's start makes (KexinApp, Welcome)
        StoragePaths.applyRoot(new File(context.getFilesDir(), "vault").getAbsolutePath() + File.separator);
        FileUtils.initStorageDirs();
        ActivationHelper.markActivated(context);
        CMCoreService service = Robolectric.buildService(CMCoreService.class).create().get();
        assertEquals("", CloudPackageStore.getProductId(service));

        assertFalse(service.backupMediaModules(context, service.backupDir + "kexin.db", 1, 1));
        assertFalse(service.backupSettingsDb(context, service.backupDir + "kexin.db", service.backupDir, 1, 1));
        assertFalse(service.startMessageBackup(1));
    }
}
