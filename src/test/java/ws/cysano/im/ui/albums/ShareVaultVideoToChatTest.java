package ws.cysano.im.ui.albums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.crypto2.LocalCrypto;
import app.ui.dialog.ListMenuDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.albums.AlbumData;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;

/**
 * A kept video, shared from its viewer (ChatSinglePhotoActivity: ShareActivity, "forward") to a
 * friend (her row in the chooser tapped), opens the friend's chat, which sends it as a video message
 * (sendVideoMessage) announced to her.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ShareVaultVideoToChatTest {
    private OnlineUser online;
    private OnlineUser.Peer peer;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start().transfers();
        peer = dana(online);
    }

    /** Dana: a friend with her keys, on the line */
    public static OnlineUser.Peer dana(OnlineUser online) throws Exception {
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana"); // only friends with a key can be chosen
        return peer;
    }

    @After
    public void tearDown() throws Exception {
        peer.close();
        online.stop();
    }

    @Test
    public void sharedVideoReachesTheFriendAsAVideoMessage() throws Exception {
        // a video kept encrypted with the account's key under videos/
        byte[] clip = new byte[40000];
        new java.util.Random(7).nextBytes(clip);
        File plain = new File(online.folder, "tmp/clip.mp4"); // where the viewer decrypts it to
        plain.getParentFile().mkdirs();
        Files.write(plain.toPath(), clip);
        new File(online.folder, "videos").mkdirs();
        AlbumData video = new AlbumData();
        video.privacy = 1;
        video.ownerName = new File(online.folder, "videos/clip.dat").getPath();
        new LocalCrypto().encryptFileToPath(plain.getPath(), video.ownerName, online.session.getCurrentUserId());
        plain.delete();

        ChatListViewActivity chat = shareToDana(online, peer, video, plain, clip.length);

        // a video message, the video kept encrypted with the account's key, announced to Dana
        assertEquals(1, chat.messages.size());
        ChatGroupMessage sent = chat.messages.get(0);
        assertEquals(5, sent.messageType);
        File opened = new File(online.folder, "opened.mp4");
        new LocalCrypto().decryptFile(sent.subPath, opened.getPath(), sent.pwdId);
        assertArrayEquals(clip, Files.readAllBytes(opened.toPath()));
        assertEquals(sent.jucoreMsgId, announced(peer, 5).getLong(9));
    }

    /** the viewer's share button → ShareActivity "forward" → Dana → her chat, opened */
    static ChatListViewActivity shareToDana(OnlineUser online, OnlineUser.Peer peer, AlbumData item, File copy,
            long length) throws Exception {
        Context context = online.session.getAppContext();
        ArrayList<AlbumData> datas = new ArrayList<AlbumData>();
        datas.add(item);
        Intent open = new Intent(context, ShareActivity.class).putExtra("enterType", "3")
                .putParcelableArrayListExtra("datas", datas);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        OnlineUser.until(() -> copy.length() == length); // the decrypted copy
        ((ListMenuDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(share).getNextStartedActivityForResult();
        assertEquals(MsgChooseFriendActivity.class.getName(), choose.intent.getComponent().getClassName());
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, choose.intent).setup().get();
        peer.pickIn(chooser);
        Shadows.shadowOf(share).receiveResult(choose.intent, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Intent chatIntent = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), chatIntent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatListViewActivity.class, chatIntent).setup().get();
    }

    static JSONArray announced(OnlineUser.Peer peer, int messageType) throws Exception {
        JSONArray in = peer.expect("OnMessageIn");
        assertEquals(messageType, in.getInt(1));
        return OnlineUser.meta(in);
    }
}
