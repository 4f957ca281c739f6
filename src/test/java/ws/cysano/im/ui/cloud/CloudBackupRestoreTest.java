package ws.cysano.im.ui.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.backup.db.CloudPackageStore;
import app.chat.groupsend.IncomingMsgHandler;
import app.cloud.quota.AutoBackupUtil;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto.KeyManager;
import app.crypto2.LocalCrypto;
import app.db.helper.BackupContentTable;
import app.product.AlbumInfo;
import app.storage.db.RsaKeyStore;
import app.sync.tasks.CloudKeyUploadThread;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.LocalAesKeyDao;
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
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.note.NewNoteActivity;

/**
 * J50 and J51 under a cloud plan (granted on the stand-in server, as a completed purchase would): the core service
 * runs from before the email is bound; the choose screen's Backup backs up a 10 MB vault photo (a multipart upload,
 * its progress row kept in place), a note, a chat's key (the message backup) and the user key; with them gone,
 * Restore brings them back and the chat's text reads again; with the account key gone, the first restore after a
 * login brings it back, and the chat removed with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CloudBackupRestoreTest {

    @Test
    public void whatIsBackedUpComesBack() throws Exception {
        OnlineUser user = OnlineUser.start();
        try {
            Context context = user.session.getAppContext();
            Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
            core.databaseDir = StoragePaths.databaseDir; // "/data/data/<package>/databases/" on a device
            Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context,
                    CMCoreService.class), core.onBind(new Intent().setData(Uri.parse("CloudOperationClass"))));
            // the email bound and its cloud space made (CloudKeyUploadThread), the plan, then what a login loads
            SettingTable.saveSetting(PreferenceStore.bindedEmail, "me@example.org", context);
            new File(StoragePaths.cloudKeyDirPath).mkdirs();
            try (FileOutputStream out = new FileOutputStream(StoragePaths.cloudKeyDirPath + "keys.txt")) {
                out.write('k');
            }
            new CloudKeyUploadThread(context, "me", "me@example.org").run();
            user.server.grantCloudPlan(user.userId, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 30 * 86400L);
            Jucore.getInstance().setBaseBriveToCallback(new BriveToCallback()); // as initJucore does
            Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
            OnlineUser.until(() -> !CloudPackageStore.getProductId(context).isEmpty());
            AutoBackupUtil.startAutoBackupIfDue(context);
            OnlineUser.saveFirstUser(context);

            // a 10 MB photo hidden in the default album, a note, a chat with a friend and its key
            AlbumInfo album = new AlbumInfo();
            album.albumType = 1;
            album.authorityId = OnlineUser.USER;
            album.defaultFlag = 1;
            AlbumDao.insertAlbum(album, context);
            byte[] photo = new byte[10600000];
            new Random(5).nextBytes(photo);
            File src = new File(StoragePaths.tempDir, "IMG_0002.jpg");
            Files.write(src.toPath(), photo);
            String dat = StoragePaths.HIDDEN_PHOTO_DIR + "1765846800000.dat";
            assertTrue(new LocalCrypto().encryptFileToPath(src.getPath(), dat, OnlineUser.USER));
            AlbumData row = new AlbumData();
            row.photoCount = album.id;
            row.title = dat;
            row.coverHeight = 1;
            row.flag = OnlineUser.USER;
            assertTrue(AlbumDataTableOperation.insertAlbumData(row, context));
            NewNoteActivity newNote = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
            ((EditText) newNote.findViewById(R.id.new_note_edit_text)).setText("Storage unit 12, code 4471");
            newNote.findViewById(R.id.common_title_right_tv_rl).performClick();
            long dana = new OnlineUser.Peer(user.server, "dana").becomeFriendOf(user, "Dana").userId;
            ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, dana, 0, OnlineUser.USER, dana);
            ChatGroupMessageTableOperation.insertMessage(ChatGroupMessage.getInstance("see you at five", 0, 0,
                    chat.groupId, 3, 1, chat.id, null, "", 0, "", "5", 4242L), context, OnlineUser.USER);
            byte[] chatKey = new byte[16];
            new Random(51).nextBytes(chatKey);
            new CryptoManager().addAESKey(0L, dana, 0, chatKey, 1, context);
            byte[] privateKey = new KeyManager().getMyPrivateKeyEncoded();
            Supplier<String> chatText = () ->
                    ChatGroupMessageTableOperation.getMessagesByChatGroupId(context, chat.id).get(0).message;

            CloudBackupOperationActivity backup = next(R.id.backup_operate_rl, CloudBackupOperationActivity.class);
            OnlineUser.until(() -> backup.mService != null);
            backup.findViewById(R.id.backup_tv).performClick();
            OnlineUser.until(() -> backup.backupCompleted);
            try (Cursor parts = BackupContentTable.helper.getReadableDatabase().rawQuery(
                    "select count(*), max(FIELD6) from BackupContentList where FIELD4 >= 10485760", null)) {
                parts.moveToFirst(); // the photo's row, updated in place as each part went up
                assertEquals("1 3", parts.getInt(0) + " " + parts.getInt(1));
            }

            assertTrue(new File(dat).delete());
            DatabaseHelper.instance.getWritableDatabase().delete("albumdata", null, null);
            DatabaseHelper.instance.getWritableDatabase().delete("note", null, null);
            new CryptoManager().removeAESKey(0L, dana, 0, context);
            app.crypto2.KeyManager.keyChain.remove("1"); // the user key the chat's texts are stored under
            LocalAesKeyDao.deleteLocalAesKeysByOwner("1", context);
            assertEquals("", chatText.get());
            CloudRestoreOperationActivity restore = next(R.id.restore_operate_rl, CloudRestoreOperationActivity.class);
            OnlineUser.until(() -> restore.cloudService != null);
            restore.findViewById(R.id.restore_tv).performClick();
            OnlineUser.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            ((MessageDialog) ShadowDialog.getLatestDialog()).positiveButton.performClick(); // "restore, sure?"
            OnlineUser.until(() -> restore.restoreCompleted);

            assertEquals("Storage unit 12, code 4471", NoteDao.getNoteList2(context).get(0).detail);
            File unhidden = new File(StoragePaths.tempDir, "unhidden.jpg");
            assertTrue(new LocalCrypto().decryptFile(dat, unhidden.getPath(), OnlineUser.USER));
            assertArrayEquals(photo, Files.readAllBytes(unhidden.toPath()));
            assertArrayEquals(chatKey, CryptoManager.getAESKeyBytes(0L, dana, 0));
            assertEquals("see you at five", chatText.get());

            // a new phone: WelcomeActivity opens the first restore after the login, which then asks to sign in
            RsaKeyStore.deleteRsaKey("myprikey", context, context.getDatabasePath("kexin.db").getPath());
            DatabaseHelper.instance.getWritableDatabase().delete("chatgroupmessage", null, null); // the chat removed
            DatabaseHelper.instance.getWritableDatabase().delete("chatgroup", null, null);
            Activity first = Robolectric.buildActivity(CloudFirstRestoreOperationActivity.class,
                    new Intent(context, CloudFirstRestoreOperationActivity.class).putExtra("pwd", "1111")).setup()
                    .get();
            OnlineUser.until(() -> {
                Intent next = Shadows.shadowOf(first).getNextStartedActivity();
                return next != null && SignInActivity.class.getName().equals(next.getComponent().getClassName());
            });
            assertArrayEquals(privateKey, new KeyManager().getMyPrivateKeyEncoded());
            try (Cursor text = DatabaseHelper.instance.getReadableDatabase().rawQuery("select message from"
                    + " chatgroupmessage join chatgroup on chatGroupId = chatgroup.id", null)) {
                text.moveToFirst(); // the chat back, its text stored for its owner (who signs in next)
                assertEquals("see you at five", new LocalCrypto().decryptText(text.getString(0), OnlineUser.USER));
            }
        } finally {
            user.stop();
        }
    }

    /** The choose screen, once it has fetched the backup records from the cloud: taps the row, shows its screen. */
    private static <T extends Activity> T next(int row, Class<T> screen) throws InterruptedException {
        CloudOperationChooseActivity choose =
                Robolectric.buildActivity(CloudOperationChooseActivity.class).setup().get();
        OnlineUser.until(() -> choose.progressDialog == null || !choose.progressDialog.isShowing());
        choose.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, Shadows.shadowOf(choose).getNextStartedActivity()).setup().get();
    }
}
