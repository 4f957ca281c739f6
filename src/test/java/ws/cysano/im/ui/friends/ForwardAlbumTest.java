package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import app.crypto2.LocalCrypto;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * A vault photo chosen in the chat list goes, through MsgChooseFriendActivity, to the picked
 * friend's chat, which sends it as a photo message.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardAlbumTest {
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
    public void vaultPhotoForwardedToAFriendIsSentInTheirChat() throws Exception {
        Context context = online.session.getAppContext();
        int authority = online.session.getCurrentUserId();
        OnlineUser.Peer dana = new OnlineUser.Peer(online.server, "dana");
        dana.chatFriendOf(online, "Dana");

        // a photo of the vault (kept encrypted with the account's key), chosen in the chat list
        File shot = new File(online.folder, "shot.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        File hidden = new File(online.folder, "shot.dat");
        new LocalCrypto().encryptFileToPath(shot.getPath(), hidden.getPath(), authority);
        AlbumData photo = new AlbumData();
        photo.title = hidden.getPath();
        ArrayList<AlbumData> datas = new ArrayList<AlbumData>();
        datas.add(photo);
        Intent pick = new Intent(context, MsgChooseFriendActivity.class).putExtra("from", "ChatActivity")
                .putParcelableArrayListExtra("datas", datas);
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, pick).setup().get();
        dana.pickIn(chooser);

        // the friend's chat opens and sends the photo
        Intent chatIntent = Shadows.shadowOf(chooser).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), chatIntent.getComponent().getClassName());
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, chatIntent).setup().get();
        OnlineUser.until(() -> chat.messages.size() == 1);
        assertEquals(2, chat.messages.get(0).messageType);
        JSONArray in = dana.expect("OnMessageIn");
        assertEquals(2, in.getInt(1));
        dana.close();
    }
}
