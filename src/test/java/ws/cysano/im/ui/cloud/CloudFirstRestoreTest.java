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

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto.KeyManager;
import app.storage.db.RsaKeyStore;
import app.sync.tasks.CloudKeyUploadThread;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.SignInActivity;

/**
 * J50, the restore after logging in on a new phone: WelcomeActivity opens CloudFirstRestoreOperationActivity,
 * which starts the automatic restore through CMCoreService as soon as it is bound; when it ends the account
 * keys are back and the screen sends the user to sign in again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CloudFirstRestoreTest {

    @Test
    public void theFirstRestoreBringsTheKeysBackAndAsksToSignIn() throws Exception {
        OnlineUser user = OnlineUser.start();
        try {
            Context context = user.session.getAppContext();
            user.session.isSecondaryNumber = 2; // connected (ClientInstCallback)
            Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            SettingTable.saveSetting(PreferenceStore.bindedEmail, "me@example.org", context);
            new File(StoragePaths.cloudKeyDirPath).mkdirs();
            try (FileOutputStream out = new FileOutputStream(StoragePaths.cloudKeyDirPath + "keys.txt")) {
                out.write("k".getBytes("UTF-8"));
            }
            new CloudKeyUploadThread(context, "me", "me@example.org").run();
            StorageConfig.bindedEmail = SettingTable.getStringSetting(PreferenceStore.bindedEmail, context);
            StorageConfig.emptyTextOne = SettingTable.getStringSetting(StorageConfig.cloudSpaceUrlKey, context);

            CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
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

            String liveDb = context.getDatabasePath("kexin.db").getPath();
            RsaKeyStore.deleteRsaKey("mypubkey", context, liveDb);
            RsaKeyStore.deleteRsaKey("myprikey", context, liveDb);
            assertNull(new KeyManager().getMyPublicKeyEncoded());

            // as WelcomeActivity opens it after the login on a new phone
            Intent first = new Intent(context, CloudFirstRestoreOperationActivity.class).putExtra("pwd", "1111");
            ActivityController<CloudFirstRestoreOperationActivity> restore =
                    Robolectric.buildActivity(CloudFirstRestoreOperationActivity.class, first).setup();
            String signIn = SignInActivity.class.getName();
            OnlineUser.until(() -> {
                Intent next = Shadows.shadowOf(restore.get()).getNextStartedActivity();
                return next != null && signIn.equals(next.getComponent().getClassName());
            });

            assertArrayEquals(publicKey, new KeyManager().getMyPublicKeyEncoded());
            assertArrayEquals(privateKey, new KeyManager().getMyPrivateKeyEncoded());
        } finally {
            user.stop();
        }
    }
}
