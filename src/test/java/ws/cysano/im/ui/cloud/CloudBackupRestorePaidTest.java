package ws.cysano.im.ui.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import j.a.a.g.model.RecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.backup.db.CloudPackageStore;
import app.chat.groupsend.IncomingMsgHandler;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto2.LocalCrypto;
import app.db.helper.BackupTaskTable;
import app.product.AlbumInfo;
import app.sync.tasks.CloudKeyUploadThread;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.NoteDao;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.BriveToCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.note.NewNoteActivity;

/**
 * J50 under a paid cloud plan: a premium vault plan (which only the test can put on the stand-in server,
 * as a completed purchase would) reaches the app through GetMyBalance; the backup screen then backs up a
 * vault photo and a note with the account data, and after both are gone from the phone the choose and
 * restore screens bring them back. The choose screen's fetch of the backup list keeps the live list.
 * J51: a friend's chat key, gone from the phone with them, comes back with the restore.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CloudBackupRestorePaidTest {

    private static final int USER = OnlineUser.USER;

    @Test
    public void aVaultPhotoAndANoteComeBackFromTheCloud() throws Exception {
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

            // the plan, bought elsewhere, comes with the balance MainActivity asks for
            user.server.grantCloudPlan(user.userId, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 30 * 86400L);
            Jucore.getInstance().setBaseBriveToCallback(new BriveToCallback()); // as initJucore does
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
            OnlineUser.until(() -> "CM_AND_IAP_PREMIUM_VAULT".equals(CloudPackageStore.getProductId(context)));

            OnlineUser.saveFirstUser(context);
            // a photo hidden in the default album (ImportPhotosGridActivity) and a note (NewNoteActivity)
            AlbumInfo album = new AlbumInfo();
            album.albumName = "Default Album";
            album.albumType = 1;
            album.authorityId = USER;
            album.defaultFlag = 1;
            AlbumDao.insertAlbum(album, context);
            byte[] photo = new byte[70001];
            new Random(5).nextBytes(photo);
            File src = new File(StoragePaths.tempDir, "IMG_0002.jpg");
            src.getParentFile().mkdirs();
            Files.write(src.toPath(), photo);
            new File(StoragePaths.HIDDEN_PHOTO_DIR).mkdirs();
            String dat = StoragePaths.HIDDEN_PHOTO_DIR + "1765846800000.dat";
            assertTrue(new LocalCrypto().encryptFileToPath(src.getPath(), dat, USER));
            AlbumData row = new AlbumData();
            row.photoCount = album.id;
            row.title = dat;
            row.coverHeight = 1;
            row.flag = USER;
            assertTrue(AlbumDataTableOperation.insertAlbumData(row, context));
            String text = "Storage unit 12, code 4471";
            RecordInfo note = new RecordInfo();
            new NewNoteActivity().populateNote(text, "2026-12-16 04:00:00", note);
            assertTrue(NoteDao.insertNote(note, context));

            // a chat with a friend: its text and its key (KeyExchangeMessage) go into the message backup
            ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, 9L, 0, USER, 9L);
            ChatGroupMessageTableOperation.insertMessage(ChatGroupMessage.getInstance("see you at five", 0, 0,
                    chat.groupId, 3, 1, chat.id, null, "", 0, "", "5", 4242L), context, USER);
            byte[] chatKey = new byte[16];
            new Random(51).nextBytes(chatKey);
            new CryptoManager().addAESKey(0L, 9L, 0, chatKey, 1, context);

            CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
            core.databaseDir = StoragePaths.databaseDir;
            Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse("CloudOperationClass"));
            Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                    new ComponentName(context, CMCoreService.class), core.onBind(bind));

            ActivityController<CloudBackupOperationActivity> backup =
                    Robolectric.buildActivity(CloudBackupOperationActivity.class).setup();
            OnlineUser.until(() -> backup.get().mService != null);
            backup.get().findViewById(R.id.backup_tv).performClick();
            OnlineUser.until(() -> backup.get().backupCompleted);
            backup.pause().stop().destroy();

            // the photo and the note go from the phone
            assertTrue(new File(dat).delete());
            DatabaseHelper.instance.getWritableDatabase().delete("albumdata", null, null);
            DatabaseHelper.instance.getWritableDatabase().delete("note", null, null);
            assertTrue(NoteDao.getNoteList2(context).isEmpty());
            new CryptoManager().removeAESKey(0L, 9L, 0, context);

            // the choose screen fetches the backup list from the cloud; the live list stays
            BackupTaskTable.helper.close();
            BackupTaskTable.helper = null;
            ActivityController<CloudOperationChooseActivity> choose =
                    Robolectric.buildActivity(CloudOperationChooseActivity.class).setup();
            OnlineUser.until(() -> choose.get().progressDialog == null || !choose.get().progressDialog.isShowing());
            assertTrue(context.getDatabasePath("BTL_2015.db").exists());
            choose.get().restoreOperateLayout.performClick();
            Intent next = Shadows.shadowOf(choose.get()).getNextStartedActivity();
            ActivityController<CloudRestoreOperationActivity> restore =
                    Robolectric.buildActivity(CloudRestoreOperationActivity.class, next).setup();
            OnlineUser.until(() -> restore.get().cloudService != null);
            restore.get().findViewById(R.id.restore_tv).performClick();
            OnlineUser.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick();
            OnlineUser.until(() -> restore.get().restoreCompleted);

            List<RecordInfo> notes = NoteDao.getNoteList2(context);
            assertEquals(1, notes.size());
            assertEquals(text, notes.get(0).detail);
            ArrayList<AlbumData> photos = AlbumDataTableOperation.listAlbumsByTypeAndAId(context,
                    String.valueOf(AlbumDao.getDefaultAlbumId(String.valueOf(USER), 1, context)), "1");
            assertEquals(1, photos.size());
            assertEquals(dat, photos.get(0).title); // back in its place in the vault
            File unhidden = new File(StoragePaths.tempDir, "unhidden.jpg");
            assertTrue(new LocalCrypto().decryptFile(photos.get(0).title, unhidden.getPath(), USER));
            assertArrayEquals(photo, Files.readAllBytes(unhidden.toPath()));
            assertArrayEquals(chatKey, CryptoManager.getAESKeyBytes(0L, 9L, 0));
        } finally {
            user.stop();
        }
    }
}
