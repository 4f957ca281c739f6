package ws.cysano.im.ui.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.record.RecordSaver;
import app.record.RecordStore;
import app.ui.dialog.ListMenuDialog;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.model.record.RecordData;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;

/**
 * A voice message kept as a memo, shared from its details to a friend, opens the friend's chat,
 * which sends it as a voice message (18) with its length; the friend downloads the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareVoiceMemoToChatTest {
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
    public void sharedMemoReachesTheFriendAsAVoiceMessage() throws Exception {
        Context context = online.session.getAppContext();
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");

        // a voice message of 2.4 s kept as a memo (RecordNameDialog), as the record list reads it
        File voice = new File(online.folder, "talk.dat");
        byte[] recording = new byte[3000];
        for (int i = 0; i < recording.length; i++) {
            recording[i] = (byte) (i * 13);
        }
        Files.write(voice.toPath(), recording);
        new RecordSaver(context, "memo").saveRecord(context, voice.getPath(), "To: Dana", 2400L, 0L);
        RecordData memo = new RecordStore().listManifests().get(0);

        // details → share (RecordMsgDetailActivity.shareRecord) → "send to a friend" → Dana
        Intent open = new Intent(context, RecordShareActivity.class).putExtra("data", memo).putExtra("isMsgRecord", true);
        RecordShareActivity share = Robolectric.buildActivity(RecordShareActivity.class, open).setup().get();
        ((ListMenuDialog) ShadowDialog.getLatestDialog()).listView.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(share).getNextStartedActivityForResult();
        assertEquals(MsgChooseFriendActivity.class.getName(), choose.intent.getComponent().getClassName());
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, choose.intent).setup().get();
        peer.pickIn(chooser);
        Shadows.shadowOf(share).receiveResult(choose.intent, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Intent chatIntent = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), chatIntent.getComponent().getClassName());
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, chatIntent).setup().get();

        // stored as a voice message with the memo's length, uploaded and announced to Dana
        assertEquals(1, chat.messages.size());
        ChatGroupMessage sent = chat.messages.get(0);
        assertEquals(18, sent.messageType);
        assertEquals(2400L, sent.fileTimeDuration);
        JSONArray in = peer.expect("OnMessageIn");
        assertEquals(18, in.getInt(1));
        JSONArray meta = OnlineUser.meta(in);
        assertEquals(sent.jucoreMsgId, meta.getLong(9));
        long objectId = Long.parseLong(meta.getString(4));

        // Dana downloads the recording as it was made
        assertArrayEquals(recording, peer.download(objectId, recording.length));
        peer.close();
    }
}
