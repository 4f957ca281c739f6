package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertEquals;

import app.crypto2.LocalCrypto;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * A kept photo, shared from its viewer (ShareActivity, "forward", albumType "3") to a friend,
 * opens the friend's chat, which sends it as a photo message.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareVaultPhotoToChatTest {
    private OnlineUser online;
    private OnlineUser.Peer peer;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start().transfers();
        peer = ShareVaultVideoToChatTest.dana(online);
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        online.stop();
    }

    @Test
    public void sharedPhotoReachesTheFriendAsAPhotoMessage() throws Exception {
        File shot = new File(online.folder, "shot.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        new File(online.folder, "vault").mkdirs();
        File kept = new File(online.folder, "vault/shot.dat");
        new LocalCrypto().encryptFileToPath(shot.getPath(), kept.getPath(), online.session.getCurrentUserId());
        AlbumData photo = new AlbumData();
        photo.title = kept.getPath();

        ChatListViewActivity chat = ShareVaultVideoToChatTest.shareToDana(online, peer, photo,
                new File(online.folder, "vault/shot.jpg"), shot.length());

        OnlineUser.until(() -> chat.messages.size() == 1);
        assertEquals(2, chat.messages.get(0).messageType);
        ShareVaultVideoToChatTest.announced(peer, 2);
    }
}
