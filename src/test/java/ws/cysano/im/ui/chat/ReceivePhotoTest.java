package ws.cysano.im.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.chat.db.MsgFieldConverter;
import app.chat.listview.adapter.ChatMessageViewHolder;
import app.config2.StoragePaths;
import app.crypto.LargeFileCrypto;
import app.crypto2.LocalCrypto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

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

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * Receiving: a friend's photo (its object uploaded, then announced) is stored in the chat,
 * shown on the open chat screen, downloaded, opened with the chat's key and kept as a sent photo
 * is: the full copy (under the account's key) in "fcompress", the small one in "scompress".
 */
@RunWith(RobolectricTestRunner.class)
public class ReceivePhotoTest {
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start().transfers();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void friendsPhotoIsDownloadedStoredAndShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        OnlineUser.core(peer.userId);
        ChatListViewActivity chat = peer.openChat();

        // the storage came after the start laid out its folders: the download and original ones are not there yet
        assertTrue(new File(StoragePaths.downloadDirectory).delete());
        assertTrue(new File(StoragePaths.ORIGINAL_DIR).delete());

        // Dana's client uploads the photo sealed with the chat's key and announces it
        File photo = new File(online.folder, "dana.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        byte[] plain = Files.readAllBytes(photo.toPath());
        File sealedFile = new File(online.folder, "dana.up");
        LargeFileCrypto.encryptFileAppend(photo.getPath(), sealedFile.getPath(), 0, peer.userId, 0); // the key the two share
        byte[] sealed = Files.readAllBytes(sealedFile.toPath());
        long objectId = peer.upload(sealed);
        JSONArray meta = new JSONArray().put(0).put(peer.publicId).put("0").put(0).put(String.valueOf(objectId))
                .put(String.valueOf(sealed.length)).put(0).put("0").put("4_0_6").put(8001L).put("tag").put(0).put(0)
                .put("").put(0);
        peer.sendMsg(online.userId, 8001L, 2, 52, meta);

        // stored and shown; downloaded, opened with the chat's key and kept under the account's key
        OnlineUser.until(() -> chat.messages.size() == 1);
        ChatGroupMessage received = chat.messages.get(0);
        assertEquals(2, received.messageType);
        assertEquals(1, chat.adapter.getCount());
        File full = new File(MsgFieldConverter.getMessagePath(received));
        OnlineUser.until(() -> full.length() > 0 && new File(received.message).length() > 0);
        File opened = new File(online.folder, "opened.jpg");
        new LocalCrypto().decryptFile(full.getPath(), opened.getPath(), received.pwdId);
        assertArrayEquals(plain, Files.readAllBytes(opened.toPath()));
        ChatMessageViewHolder row = (ChatMessageViewHolder) chat.adapter.getView(0, null, chat.listView).getTag();
        assertEquals(View.VISIBLE, row.contentIcon.getVisibility()); // its picture, not the nophoto image
        assertNotEquals(R.drawable.nophoto, Shadows.shadowOf(row.contentIcon.getDrawable()).getCreatedFromResId());

        // a tap on the row opens the viewer on the full copy
        Shadows.shadowOf((Application) context).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.listView.performItemClick(chat.adapter.getView(0, null, chat.listView), 0, received.id);
        Intent viewer = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatSinglePhotoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(full.getPath(), viewer.getStringExtra("srcFile"));
        ChatSinglePhotoActivity shown = Robolectric.buildActivity(ChatSinglePhotoActivity.class, viewer).setup().get();
        assertEquals(false, shown.isFinishing());
        peer.close();
    }

}
