package ws.cysano.im.ui.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.crypto.LargeFileCrypto;
import app.crypto2.LocalCrypto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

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
 * A photo ticked in AddPhotoActivity's strip comes back to the chat screen, is prepared by
 * SendPhotosTask, stored as a photo message, uploaded as a content object and announced to the
 * friend, who downloads the object and decrypts it with the chat's key to the photo sent; a second
 * photo right after it too.
 */
@RunWith(RobolectricTestRunner.class)
public class SendPhotoTest {
    private OnlineUser online;

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void tickedPhotoIsUploadedAndTheFriendDownloadsIt() throws Exception {
        online = OnlineUser.start().transfers();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        File photo = new File(online.folder, "beach.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        OnlineUser.Gallery.holds(photo);
        ChatListViewActivity chat = peer.openChat();

        // two photos in a row: each stored as a photo message, uploaded whole, announced to the friend
        for (int n = 1; n <= 2; n++) {
            ChatGroupMessage sent = sendTickedPhoto(chat, n);
            assertEquals(2, sent.messageType);
            JSONArray in = peer.expect("OnMessageIn");
            assertEquals(online.userId, in.getJSONArray(5).getLong(3));
            JSONArray meta = OnlineUser.meta(in);
            assertEquals("4_0_6", meta.getString(8));
            assertEquals(sent.jucoreMsgId, meta.getLong(9));

            // the friend downloads the object, opens it with the chat's key: the photo's full copy
            File downloaded = new File(online.folder, "object" + n + ".d");
            Files.write(downloaded.toPath(), peer.download(meta));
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
        chat.findViewById(R.id.chat_tab_image).performClick();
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
}
