package ws.cysano.im.ui.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.backup.db.BackupTaskDao;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto.KeyManager;
import app.db.helper.BackupContentTable;
import app.db.helper.BackupTaskTable;
import app.storage.db.RsaKeyStore;
import app.sync.tasks.CloudKeyUploadThread;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/**
 * J50: the backup screen backs up through CMCoreService and the upload pool into the account's cloud
 * space on the stand-in server; with the local copy gone, the backup and restore screens bring it back.
 * No cloud plan is bought (nothing grants one), so the backup holds what the free path backs up: the
 * account's user data (the offline db with the key chain and the account's RSA key pair), not the vault
 * media, notes or settings, which CMCoreService backs up only under a paid plan (CloudBackupPlanTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CloudBackupRestoreTest {

    @Test
    public void theAccountKeysComeBackFromTheCloud() throws Exception {
        OnlineUser user = OnlineUser.start();
        try {
            Context context = user.session.getAppContext();
            user.session.isSecondaryNumber = 2; // connected (ClientInstCallback)
            // on Wi-Fi: a backup waits for it unless mobile data is allowed
            Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // the bound email, its cloud space as CloudKeyUploadThread makes it, and what the start
            // (WelcomeActivity) loads from the settings
            SettingTable.saveSetting(PreferenceStore.bindedEmail, "me@example.org", context);
            new File(StoragePaths.cloudKeyDirPath).mkdirs();
            try (FileOutputStream out = new FileOutputStream(StoragePaths.cloudKeyDirPath + "keys.txt")) {
                out.write("k".getBytes("UTF-8"));
            }
            new CloudKeyUploadThread(context, "me", "me@example.org").run();
            StorageConfig.bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
            StorageConfig.emptyTextOne = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);

            CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
            // "/data/data/<package>/databases/" on a device; Robolectric keeps the databases elsewhere
            core.databaseDir = StoragePaths.databaseDir;
            Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse("CloudOperationClass"));
            Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                    new ComponentName(context, CMCoreService.class), core.onBind(bind));
            byte[] publicKey = new KeyManager().getMyPublicKeyEncoded();
            byte[] privateKey = new KeyManager().getMyPrivateKeyEncoded();

            ActivityController<CloudBackupOperationActivity> backup =
                    Robolectric.buildActivity(CloudBackupOperationActivity.class).setup();
            OnlineUser.until(() -> backup.get().mService != null);
            backup.get().findViewById(R.id.backup_tv).performClick();
            OnlineUser.until(() -> backup.get().backupCompleted);
            backup.pause().stop().destroy();

            // the local copy goes: the key pair and the cloud lists (backup records, file list)
            String liveDb = context.getDatabasePath("kexin.db").getPath();
            RsaKeyStore.deleteRsaKey("mypubkey", context, liveDb);
            RsaKeyStore.deleteRsaKey("myprikey", context, liveDb);
            BackupTaskTable.helper.close();
            BackupTaskTable.helper = null;
            BackupContentTable.helper.close();
            BackupContentTable.helper = null;
            context.deleteDatabase("BTL_2015.db");
            context.deleteDatabase("BCL.db");
            assertNull(new KeyManager().getMyPublicKeyEncoded());
            assertNull(BackupTaskDao.getLatestRunningTask(context));

            // the choose screen fetches the backup records from the cloud and offers the restore
            ActivityController<CloudOperationChooseActivity> choose =
                    Robolectric.buildActivity(CloudOperationChooseActivity.class).setup();
            OnlineUser.until(() -> choose.get().restoreOperateLayout.getVisibility() == View.VISIBLE);
            choose.get().restoreOperateLayout.performClick();
            Intent next = Shadows.shadowOf(choose.get()).getNextStartedActivity();
            ActivityController<CloudRestoreOperationActivity> restore =
                    Robolectric.buildActivity(CloudRestoreOperationActivity.class, next).setup();
            OnlineUser.until(() -> restore.get().cloudService != null);
            restore.get().findViewById(R.id.restore_tv).performClick();
            OnlineUser.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick(); // "restore, sure?"
            OnlineUser.until(() -> restore.get().restoreCompleted);

            assertArrayEquals(publicKey, new KeyManager().getMyPublicKeyEncoded());
            assertArrayEquals(privateKey, new KeyManager().getMyPrivateKeyEncoded());
        } finally {
            user.stop();
        }
    }
}
