package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import app.chat.listview.adapter.ChatMessageViewHolder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;

/**
 * A friend's voice message (its object uploaded, then the first and the last voice transfer)
 * is stored in the chat, downloaded through the walkie-talkie download, shown on the open chat
 * screen with its length, and played from its row; played to its end, it is marked read and the
 * friend gets the read flag.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {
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
    public void receivedVoiceIsDownloadedShownAndPlayed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");

        // the core service puts the message dispatcher behind the core; the chat with Dana is open
        OnlineUser.core(peer.userId);
        ChatListViewActivity chat = peer.openChat();

        // Dana's client uploads the recording, then announces it: first transfer, then the end
        byte[] voice = new byte[3000];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) (i * 7);
        }
        long objectId = peer.upload(voice);
        long voiceMsgId = 7001L;
        JSONArray first = new JSONArray().put(0).put(peer.publicId).put("0").put(0).put(String.valueOf(objectId))
                .put(614400).put(0).put(4000).put("4_0_6").put(String.valueOf(voiceMsgId)).put("tag").put(0).put(0)
                .put("").put(0);
        peer.sendMsg(online.userId, voiceMsgId, 18, 52, first);
        JSONArray last = new JSONArray().put(String.valueOf(voiceMsgId)).put(4000).put(voice.length);
        peer.sendMsg(online.userId, 7002L, 18, 82, last);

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
}
