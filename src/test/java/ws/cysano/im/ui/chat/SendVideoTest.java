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
import android.provider.MediaStore;
import android.view.View;

import app.crypto.CryptoManager;
import app.crypto.LargeFileCrypto;
import app.crypto2.LocalCrypto;
import app.download.MessageSender;
import app.download.UploadController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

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
 * J13: a video chosen from the device's gallery through AddVideoActivity is kept encrypted in the
 * chat, uploaded as a content object (its picture, then the video block-chained with the chat's
 * key) and announced to the friend, who downloads the object and opens the video in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class SendVideoTest {
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start();
        // WelcomeActivity.initJucore: the transfer callbacks and the upload/download threads
        Jucore.getInstance().setBaseUploaderCallback(new ContentObjectUploadCallback());
        Jucore.getInstance().setBaseDownloaderCallback(new ContentObjectDownloadCallback());
        MessageSender.initHandlers();
        online.session.hasVerifiedNumber = true;
    }

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void chosenVideoIsUploadedAndTheFriendOpensIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.becomeFriendOf(online, "Dana");
        new CryptoManager().addAESKey(0, peer.userId, 0, "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), 0, context);

        // a video of the device's gallery
        File video = new File(online.folder, "clip.mp4");
        byte[] clip = new byte[40000];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 31 + 7);
        }
        Files.write(video.toPath(), clip);
        Gallery.video = video;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(peer.userId))
                .putExtra("groupType", 0).putExtra("groupName", "Dana");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        // the video tab's sheet: "from the album", then the gallery's picker answers with the clip
        View tab = new View(chat);
        tab.setId(R.id.chat_tab_video);
        chat.onClick(tab);
        ShadowActivity.IntentForResult sheet = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AddVideoActivity.class.getName(), sheet.intent.getComponent().getClassName());
        AddVideoActivity pick = Robolectric.buildActivity(AddVideoActivity.class, sheet.intent).setup().get();
        pick.chooseDialog.listView.performItemClick(null, 0, 0);
        ShadowActivity picked = Shadows.shadowOf(pick);
        Shadows.shadowOf(chat).receiveResult(sheet.intent, picked.getResultCode(), picked.getResultIntent());
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Shadows.shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")));

        // stored as a video message, the video kept encrypted with the account's key
        assertEquals(1, chat.messages.size());
        ChatGroupMessage sent = chat.messages.get(0);
        assertEquals(5, sent.messageType);
        File kept = new File(online.folder, "kept.mp4");
        new LocalCrypto().decryptFile(sent.subPath, kept.getPath(), sent.pwdId);
        assertArrayEquals(clip, Files.readAllBytes(kept.toPath()));

        // uploaded and announced to the friend
        JSONArray in = peer.expect("OnMessageIn");
        assertEquals(5, in.getInt(1));
        String metaText = new String(Base64.getDecoder().decode(in.getString(7)), StandardCharsets.UTF_8);
        JSONArray meta = new JSONArray(metaText.substring(0, metaText.indexOf('\0')));
        assertEquals("4_0_6", meta.getString(8));
        assertEquals(sent.jucoreMsgId, meta.getLong(9));
        long objectId = Long.parseLong(meta.getString(4));
        int length = Integer.parseInt(meta.getString(5));
        int pictureLength = meta.getInt(6);
        // one chain of chunks, each confirmed once: the uploader stopped at the object's length
        assertEquals(length, UploadController.getManager().offset);

        // the friend downloads the object and opens the video after the picture with the chat's key
        peer.send("CreateDownload", objectId, 0L, length);
        peer.send("StartDownload", 0);
        assertEquals(0, peer.expect("OnStartDownload").getInt(0));
        peer.send("DownloadData", 0L, length);
        byte[] object = Base64.getDecoder().decode(peer.expect("OnDataDownload").getString(1));
        assertEquals(length, object.length);
        assertTrue(pictureLength < length);
        File downloaded = new File(online.folder, "object.d");
        Files.write(downloaded.toPath(), object);
        File opened = new File(online.folder, "opened.mp4");
        assertTrue(LargeFileCrypto.encryptFile(downloaded.getPath(), opened.getPath(), pictureLength, 0, peer.userId, 0));
        assertArrayEquals(clip, Files.readAllBytes(opened.toPath()));
        peer.close();
    }

    /** the device's media store holding one video */
    public static class Gallery extends ContentProvider {
        static File video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
            c.addRow(new Object[] {video.getPath()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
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
