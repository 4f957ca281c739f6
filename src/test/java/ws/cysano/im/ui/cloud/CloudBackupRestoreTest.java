package ws.cysano.im.ui.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.backup.db.CloudPackageStore;
import app.chat.groupsend.IncomingMsgHandler;
import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.crypto.KeyManager;
import app.crypto2.LocalCrypto;
import app.db.helper.BackupContentTable;
import app.product.AlbumInfo;
import app.telvivex.db.AlbumDao;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.DatabaseHelper;
import app.telvivex.db.LocalAesKeyDao;
import app.telvivex.db.NoteDao;
import app.telvivex.db.PrivateHistoryTableOperation;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.login_registe.LogOutSignInTest;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.my_account.FirstLoginActivity;
import ws.cysano.im.ui.my_account.FirstLoginAlertActivity;
import ws.cysano.im.ui.note.NewNoteActivity;
import ws.cysano.im.ui.others.HelpAndAboutActivity;
import ws.cysano.standin.server.StandInServer;

/**
 * Under a cloud plan (granted on the stand-in server, as a completed purchase would): an account
 * registered from Welcome binds its email (its cloud space made); the choose screen's Backup backs up a 10 MB vault
 * photo (a multipart upload, its progress row kept in place), a note, a chat's key (the message backup) and the user
 * key; with them and a thumbnail gone, Restore brings them back and the chat's text reads again; on a new phone (this
 * one deactivated), Welcome's Restore account with the email and master password runs the first restore: the account
 * key and the chat come back, the passcode signs in and the chat's text reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CloudBackupRestoreTest {

    @Test
    public void whatIsBackedUpComesBack() throws Exception {
        StandInServer server = OnlineUser.server();
        StartPath.bindEmail(server); // registered from Welcome, the email bound from My account (master password 1111)
        OnlineUser user = OnlineUser.registered(server);
        try {
            Context context = user.session.getAppContext();
            Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // the host's part: the phone's /data/data/<package> (CMCoreService.initCloudState spells it out)
            Path phoneData = Paths.get("/data/data/" + context.getPackageName());
            Files.createDirectories(phoneData.getParent());
            Files.deleteIfExists(phoneData);
            Files.createSymbolicLink(phoneData, context.getDatabasePath("x").getParentFile().getParentFile().toPath());
            user.server.grantCloudPlan(user.userId, "PREMIUM_VAULT", System.currentTimeMillis() / 1000 + 30 * 86400L);
            StartPath.main(); // its balance query brings the plan
            OnlineUser.until(() -> !CloudPackageStore.getProductId(context).isEmpty());
            CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
            Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context,
                    CMCoreService.class), core.onBind(new Intent().setData(Uri.parse("CloudOperationClass"))));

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
            File thumb = new File(StoragePaths.tempDir, "thumb.jpg");
            Files.write(thumb.toPath(), new byte[677]);
            for (String size : new String[] {"_2.dat", ".dat"}) { // its two thumbnails, as hiding makes them
                assertTrue(new LocalCrypto().encryptFileToPath(thumb.getPath(),
                        StoragePaths.thumbDirPath + "1765846800000" + size, OnlineUser.USER));
            }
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
            HistoryBean call = new HistoryBean(); // a call from the private number, answered, 45 s long, as it is logged
            call.rawNumber = "14155550103";
            call.normalizedNumber = "14155550199";
            call.subType = 1;
            call.lastSeenTime = 1765846800000L;
            call.firstSeenTime = 45;
            assertTrue(PrivateHistoryTableOperation.insertHistory(String.valueOf(OnlineUser.USER), call));
            Supplier<String> chatText = () ->
                    ChatGroupMessageTableOperation.getMessagesByChatGroupId(context, chat.id).get(0).message;
            Supplier<String> storedText = () -> { // the chat's text as stored, for its owner
                try (Cursor text = DatabaseHelper.instance.getReadableDatabase().rawQuery("select message from"
                        + " chatgroupmessage join chatgroup on chatGroupId = chatgroup.id", null)) {
                    return text.moveToFirst() ? text.getString(0) : "";
                }
            };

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
            String small = StoragePaths.thumbDirPath + "1765846800000_2.dat";
            assertTrue(new File(small).delete());
            DatabaseHelper.instance.getWritableDatabase().delete("albumdata", null, null);
            DatabaseHelper.instance.getWritableDatabase().delete("note", null, null);
            assertTrue(PrivateHistoryTableOperation.deleteAllHistory());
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
            assertTrue(new LocalCrypto().decryptFile(small, unhidden.getPath(), OnlineUser.USER)); // its thumbnail back
            assertEquals(677, unhidden.length());
            assertArrayEquals(chatKey, CryptoManager.getAESKeyBytes(0L, dana, 0));
            assertEquals("see you at five", chatText.get());
            List<HistoryBean> calls = PrivateHistoryTableOperation.getHistoryList(String.valueOf(OnlineUser.USER), 10);
            assertEquals(1, calls.size());
            assertEquals("14155550199", calls.get(0).normalizedNumber);
            assertEquals(45, calls.get(0).firstSeenTime); // the call's length, in seconds

            String stored = storedText.get();
            // a new phone: this one deactivated from Help (the app wipes the account), then Welcome's Restore account
            HelpAndAboutActivity help = StartPath.open(StartPath.main(), R.id.left_help_view, HelpAndAboutActivity.class);
            help.findViewById(R.id.deactivate_relativelayout).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Robolectric.buildService(CMCoreService.class, Shadows.shadowOf(help).getNextStartedService()).create().startCommand(0, 1);
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, StartPath.idleUntilStarted(help)).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the screens drop a tap within a second of the last
            FirstLoginAlertActivity alert = StartPath.open(welcome, R.id.welcome_restore_account_tv, FirstLoginAlertActivity.class);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            FirstLoginActivity login = StartPath.open(alert, R.id.first_login_alert_btn, FirstLoginActivity.class);
            ((EditText) login.findViewById(R.id.first_login_email_input)).setText("owner@example.org");
            ((EditText) login.findViewById(R.id.first_login_pin_input)).setText("1111");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            login.findViewById(R.id.btn_fist_login_next_step).performClick();
            OnlineUser.until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            ((MessageDialog) ShadowDialog.getLatestDialog()).negativeButton.performClick(); // "this device joins the account": Ok
            Intent next = StartPath.idleUntilStarted(login);
            assertEquals(CloudFirstRestoreOperationActivity.class.getName(), next.getComponent().getClassName());
            Activity first = Robolectric.buildActivity(CloudFirstRestoreOperationActivity.class, next).setup().get();
            OnlineUser.until(() -> Shadows.shadowOf(first).peekNextStartedActivity() != null);
            next = Shadows.shadowOf(first).getNextStartedActivity();
            assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
            assertArrayEquals(privateKey, new KeyManager().getMyPrivateKeyEncoded());
            assertEquals(stored.length(), storedText.get().length()); // the chat back, its text stored for its owner
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
            LogOutSignInTest.tap(signIn, "1111");
            assertEquals(MainActivity.class.getName(), StartPath.idleUntilStarted(signIn).getComponent().getClassName());
            assertEquals("see you at five", chatText.get());
            assertArrayEquals(chatKey, CryptoManager.getAESKeyBytes(0L, dana, 0));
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
