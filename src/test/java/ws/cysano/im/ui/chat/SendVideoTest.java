package ws.cysano.im.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import app.crypto.LargeFileCrypto;
import app.crypto2.LocalCrypto;
import app.download.UploadController;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * A video chosen from the device's gallery through AddVideoActivity is kept encrypted in the
 * chat, uploaded as a content object (its picture, then the video block-chained with the chat's
 * key) and announced to the friend, who downloads the object and opens the video in it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendVideoTest {
    private OnlineUser online;

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void chosenVideoIsUploadedAndTheFriendOpensIt() throws Exception {
        online = OnlineUser.start().transfers();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        File video = new File(online.folder, "clip.mp4");
        byte[] clip = new byte[40000];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 31 + 7);
        }
        Files.write(video.toPath(), clip);
        OnlineUser.Gallery.holds(video);
        ChatListViewActivity chat = peer.openChat();

        // the video tab's sheet: "from the album", then the gallery's picker answers with the clip
        chat.findViewById(R.id.chat_tab_video).performClick();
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
        JSONArray meta = OnlineUser.meta(in);
        assertEquals("4_0_6", meta.getString(8));
        assertEquals(sent.jucoreMsgId, meta.getLong(9));
        int length = Integer.parseInt(meta.getString(5));
        int pictureLength = meta.getInt(6);
        // one chain of chunks, each confirmed once: the uploader stopped at the object's length
        assertEquals(length, UploadController.getManager().offset);

        // the friend downloads the object and opens the video after the picture with the chat's key
        assertTrue(pictureLength < length);
        File downloaded = new File(online.folder, "object.d");
        Files.write(downloaded.toPath(), peer.download(meta));
        File opened = new File(online.folder, "opened.mp4");
        assertTrue(LargeFileCrypto.encryptFile(downloaded.getPath(), opened.getPath(), pictureLength, 0, peer.userId, 0));
        assertArrayEquals(clip, Files.readAllBytes(opened.toPath()));
        peer.close();
    }

    @Test
    public void aVideoPickedAsAFileUriWithASpaceInItsNameIsSent() throws Exception {
        online = OnlineUser.start().transfers();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        File video = new File(online.folder, "my clip.mp4");
        byte[] clip = new byte[40000];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 31 + 7);
        }
        Files.write(video.toPath(), clip);
        ChatListViewActivity chat = peer.openChat();
        int before = chat.messages.size(); // the database helper may still hold an earlier test's chat (same JVM)

        // "from the album", and the picker (a file manager) answers with a file: URI, the space as %20
        chat.findViewById(R.id.chat_tab_video).performClick();
        ShadowActivity.IntentForResult sheet = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        AddVideoActivity pick = Robolectric.buildActivity(AddVideoActivity.class, sheet.intent).setup().get();
        pick.chooseDialog.listView.performItemClick(null, 0, 0);
        ShadowActivity picked = Shadows.shadowOf(pick);
        Shadows.shadowOf(chat).receiveResult(sheet.intent, picked.getResultCode(), picked.getResultIntent());
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        Shadows.shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        assertEquals(before + 1, chat.messages.size());
        ChatGroupMessage sent = chat.messages.get(before);
        File kept = new File(online.folder, "kept.mp4");
        new LocalCrypto().decryptFile(sent.subPath, kept.getPath(), sent.pwdId);
        assertArrayEquals(clip, Files.readAllBytes(kept.toPath()));
        peer.close();
    }
}
