package ws.cysano.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.backup.db.CloudPackageStore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** A signed-in user with no cloud plan (VaultPlan / CloudPackageStore) gets no vault backup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CloudBackupPlanTest {

    @Test
    public void withoutAPlanTheBackupRefuses() throws Exception {
        OnlineUser user = OnlineUser.start();
        try {
            Context context = user.session.getAppContext();
            CMCoreService service = Robolectric.buildService(CMCoreService.class).create().get();
            assertEquals("", CloudPackageStore.getProductId(service));
            assertFalse(service.backupMediaModules(context, service.backupDir + "kexin.db", 1, 1));
            assertFalse(service.backupSettingsDb(context, service.backupDir + "kexin.db", service.backupDir, 1, 1));
            assertFalse(service.startMessageBackup(1));
        } finally {
            user.stop();
        }
    }
}
