package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.crypto.CryptoManager;
import app.chat.listview.adapter.ChatMessageViewHolder;
import app.download.MessageSender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.CbImplement.ContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/**
 * J14: a friend's voice message (its object uploaded, then the first and the last voice transfer)
 * is stored in the chat, downloaded through the walkie-talkie download, shown on the open chat
 * screen with its length, and played from its row; played to its end, it is marked read and the
 * friend gets the read flag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class VoiceMessageTest {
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
    public void receivedVoiceIsDownloadedShownAndPlayed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.becomeFriendOf(online, "Dana");
        new CryptoManager().addAESKey(0, peer.userId, 0, "0123456789abcdef".getBytes(StandardCharsets.US_ASCII), 0, context);

        // the core service puts the message dispatcher behind the core; the chat with Dana is open
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore();
        Intent bind = new Intent(context, CMCoreService.class).setData(Uri.parse(String.valueOf(peer.userId)));
        Shadows.shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, CMCoreService.class), core.onBind(bind));
        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(peer.userId))
                .putExtra("groupType", 0).putExtra("groupName", "Dana");
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        // Dana's client uploads the recording, then announces it: first transfer, then the end
        byte[] voice = new byte[3000];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) (i * 7);
        }
        peer.send("CreateUpload", -1L, 0L, voice.length);
        long objectId = peer.expect("OnCreateObject").getLong(1);
        peer.send("StartUpload");
        peer.expect("OnStartUpload");
        peer.send("UploadData", 0, Base64.getEncoder().encodeToString(voice), voice.length);
        peer.expect("OnUploadConfirm");
        peer.send("CloseUpload");
        long voiceMsgId = 7001L;
        JSONArray first = new JSONArray().put(0).put(peer.publicId).put("0").put(0).put(String.valueOf(objectId))
                .put(614400).put(0).put(4000).put("4_0_6").put(String.valueOf(voiceMsgId)).put("tag").put(0).put(0)
                .put("").put(0);
        send(peer, online.userId, voiceMsgId, 52, first);
        JSONArray last = new JSONArray().put(String.valueOf(voiceMsgId)).put(4000).put(voice.length);
        send(peer, online.userId, 7002L, 82, last);

        // stored, downloaded to the message's file, shown
        OnlineUser.until(() -> chat.messages.size() == 1 && new File(chat.messages.get(0).message).length() == voice.length);
        ChatGroupMessage received = chat.messages.get(0);
        assertEquals(18, received.messageType);
        assertEquals(0, received.isSelf);
        assertArrayEquals(voice, Files.readAllBytes(new File(received.message).toPath()));
        assertEquals(1, chat.adapter.getCount());

        // its row shows its length (VoiceItemBinder); a tap plays it; played to its end it is read and Dana is told
        ChatMessageViewHolder row = (ChatMessageViewHolder) chat.adapter.getView(0, null, chat.listView).getTag();
        assertEquals(View.VISIBLE, row.tagText.getVisibility());
        assertEquals("00:04", row.tagText.getText().toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(received.message), new ShadowMediaPlayer.MediaInfo(4000, 0));
        chat.listView.performItemClick(null, 0, chat.adapter.getItemId(0));
        MediaPlayer player = chat.voicePlayer;
        assertTrue(player.isPlaying());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(-1, received.isReadedFlag);
        assertEquals(40, peer.expect("OnMessageIn").getInt(1)); // the read alert, then the read flag
        assertEquals(12, peer.expect("OnMessageIn").getInt(1));
        peer.close();
    }

    /** a message as Dana's client sends it to the user: type 18, the meta NUL-terminated */
    private static void send(OnlineUser.Peer peer, long to, long msgId, int subType, JSONArray meta) throws Exception {
        byte[] bytes = (meta.toString() + "\0").getBytes(StandardCharsets.UTF_8);
        peer.send("SendMsgToUser", to, 0, msgId, 18, subType, 0, "", bytes.length, Base64.getEncoder().encodeToString(bytes));
    }
}
