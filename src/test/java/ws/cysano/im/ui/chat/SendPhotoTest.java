package ws.cysano.im.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import app.crypto.CryptoManager;
import app.crypto.LargeFileCrypto;
import app.crypto2.LocalCrypto;
import app.download.MessageSender;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * J13: a photo ticked in AddPhotoActivity's strip comes back to the chat screen, is prepared by
 * SendPhotosTask, stored as a photo message, uploaded as a content object and announced to the
 * friend, who downloads the object and decrypts it with the chat's key to the photo sent; a second
 * photo right after it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class SendPhotoTest {
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start();
        // WelcomeActivity.initJucore: the transfer callbacks and the upload/download threads
        Jucore.getInstance().setBaseUploaderCallback(new ContentObjectUploadCallback());
        Jucore.getInstance().setBaseDownloaderCallback(new ContentObjectDownloadCallback());
        MessageSender.initHandlers();
        HandlerThread lock = new HandlerThread("lock"); // the handler WelcomeActivity binds (its lockHandler)
        lock.start();
        MessageSender.bindHandler(new Handler(lock.getLooper()));
        online.session.hasVerifiedNumber = true; // ClientInstCallback's login answer
    }

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void tickedPhotoIsUploadedAndTheFriendDownloadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.becomeFriendOf(online, "Dana");
        byte[] chatKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII); // agreed when the friend was added
        new CryptoManager().addAESKey(0, peer.userId, 0, chatKey, 0, context);

        // a photo of the device's gallery
        File photo = new File(online.folder, "beach.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Gallery.photo = photo;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(peer.userId))
                .putExtra("groupType", 0).putExtra("groupName", "Dana");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        // two photos in a row: each stored as a photo message, uploaded whole, announced to the friend
        for (int n = 1; n <= 2; n++) {
            ChatGroupMessage sent = sendTickedPhoto(chat, n);
            assertEquals(2, sent.messageType);
            JSONArray in = peer.expect("OnMessageIn");
            assertEquals(online.userId, in.getJSONArray(5).getLong(3));
            String metaText = new String(Base64.getDecoder().decode(in.getString(7)), StandardCharsets.UTF_8);
            JSONArray meta = new JSONArray(metaText.substring(0, metaText.indexOf('\0')));
            assertEquals("4_0_6", meta.getString(8));
            assertEquals(sent.jucoreMsgId, meta.getLong(9));
            long objectId = Long.parseLong(meta.getString(4));
            int length = Integer.parseInt(meta.getString(5));

            // the friend downloads the object, opens it with the chat's key: the photo's full copy
            peer.send("CreateDownload", objectId, 0L, length);
            peer.send("StartDownload", 0);
            assertEquals(0, peer.expect("OnStartDownload").getInt(0));
            peer.send("DownloadData", 0L, length);
            byte[] object = Base64.getDecoder().decode(peer.expect("OnDataDownload").getString(1));
            assertEquals(length, object.length);
            File downloaded = new File(online.folder, "object" + n + ".d");
            Files.write(downloaded.toPath(), object);
            File opened = new File(online.folder, "opened" + n + ".jpg");
            assertTrue(LargeFileCrypto.encryptFile(downloaded.getPath(), opened.getPath(), 0, 0, peer.userId, 0)); // the shared key
            File full = new File(online.folder, "full" + n + ".jpg");
            new LocalCrypto().decryptFile(sent.subPath, full.getPath(), sent.pwdId);
            assertArrayEquals(Files.readAllBytes(full.toPath()), Files.readAllBytes(opened.toPath()));
        }
        peer.close();
    }

    /** the image tab opens the photo sheet; the photo is ticked in its strip and sent: the chat's nth message */
    private static ChatGroupMessage sendTickedPhoto(ChatListViewActivity chat, int n) throws Exception {
        View tab = new View(chat);
        tab.setId(R.id.chat_tab_image);
        chat.onClick(tab);
        ShadowActivity.IntentForResult sheet = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AddPhotoActivity.class.getName(), sheet.intent.getComponent().getClassName());
        AddPhotoActivity pick = Robolectric.buildActivity(AddPhotoActivity.class, sheet.intent).setup().get();
        View label = pick.photoAdapter.getView(0, null, pick.photoListView).findViewById(R.id.tv_check);
        long now = SystemClock.uptimeMillis();
        label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        label.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        pick.chooseExistView.performClick();
        ShadowActivity picked = Shadows.shadowOf(pick);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        Shadows.shadowOf(chat).receiveResult(sheet.intent, picked.getResultCode(), picked.getResultIntent());
        OnlineUser.until(() -> chat.messages.size() == n);
        return chat.messages.get(n - 1);
    }

    /** the device's media store holding one photo */
    public static class Gallery extends ContentProvider {
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED});
            c.addRow(new Object[] {1, photo.getPath(), photo.lastModified() / 1000});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
