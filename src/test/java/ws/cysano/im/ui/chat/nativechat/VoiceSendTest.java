package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import app.download.UploadController;
import app.telvivex.db.ChatGroupMessageTableOperation;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;

/**
 * The voice tab opens the talk screen on a new voice message; the core records into its file
 * and streams the recording into a walkie-talkie upload; a tap ends the talk, the final length
 * closes the upload and the friend gets the first and the last voice part, then downloads the
 * recording.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSendTest {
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
    public void recordedTalkReachesTheFriend() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");

        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class,
                new android.content.Intent(context, ChatListViewActivity.class)
                        .putExtra("groupId", String.valueOf(peer.userId)).putExtra("groupType", 0)
                        .putExtra("groupName", "Dana")).setup().get();
        chat.findViewById(R.id.chat_tab_audio).performClick();
        ShadowActivity.IntentForResult open = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(ChatTalkActivity.class.getName(), open.intent.getComponent().getClassName());
        ChatTalkActivity talk = Robolectric.buildActivity(ChatTalkActivity.class, open.intent).setup().get();

        // the walkie-talkie upload is open; the microphone (the recorder's shadow records nothing) fills the file
        OnlineUser.until(() -> UploadController.getManager().uploadStarted);
        byte[] voice = new byte[3000];
        for (int i = 0; i < voice.length; i++) {
            voice[i] = (byte) (i * 13);
        }
        Files.write(new File(talk.chatGroupMessage.message).toPath(), voice);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // a talk of 1.5 s

        // a tap ends the talk
        talk.findViewById(R.id.chat_talk_relativelayout).performClick();
        assertEquals("success", Shadows.shadowOf(talk).getResultIntent().getStringExtra("result"));

        // the friend gets the first part (the object) and the last one (the talk's length and the bytes)
        JSONArray first = peer.expect("OnMessageIn");
        assertEquals(18, first.getInt(1));
        assertEquals(52, first.getInt(2));
        JSONArray meta = OnlineUser.meta(first);
        assertEquals("4_0_6", meta.getString(8));
        assertEquals(talk.chatGroupMessage.jucoreMsgId, meta.getLong(9));
        long objectId = Long.parseLong(meta.getString(4));
        JSONArray last = peer.expect("OnMessageIn");
        assertEquals(82, last.getInt(2));
        JSONArray end = OnlineUser.meta(last);
        assertEquals(talk.chatGroupMessage.jucoreMsgId, end.getLong(0));
        assertEquals(talk.talkDuration, end.getInt(1));
        assertTrue(talk.talkDuration >= 1500);
        assertEquals(voice.length, end.getInt(2));

        // the friend downloads the recording as it was made
        assertArrayEquals(voice, peer.download(objectId, voice.length));
        peer.close();
    }

    @Test
    public void aDoubleTapEndsTheTalkOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        ChatListViewActivity chat = peer.openChat();
        chat.findViewById(R.id.chat_tab_audio).performClick();
        ShadowActivity.IntentForResult open = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        ChatTalkActivity talk = Robolectric.buildActivity(ChatTalkActivity.class, open.intent).setup().get();
        OnlineUser.until(() -> UploadController.getManager().uploadStarted);
        Files.write(new File(talk.chatGroupMessage.message).toPath(), new byte[3000]);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // a talk of 1.5 s

        // a double tap: the first ends the talk, the second lands 300 ms later on the closing screen
        View screen = talk.findViewById(R.id.chat_talk_relativelayout);
        screen.performClick();
        assertEquals("success", Shadows.shadowOf(talk).getResultIntent().getStringExtra("result"));
        int length = talk.talkDuration;
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        screen.performClick();

        // the voice message keeps the length of the talk
        assertEquals(length, ChatGroupMessageTableOperation.getMessageById(context, talk.chatGroupMessage.id).fileTimeDuration);
        peer.close();
    }
}
