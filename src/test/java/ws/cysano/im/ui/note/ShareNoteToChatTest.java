package ws.cysano.im.ui.note;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.crypto.CryptoManager;
import app.telvivex.db.NoteDao;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;

/**
 * A note shared from the editor to a friend opens the chat, which sends it as a note message
 * (60); the friend's download opens with the chat's key to the note's text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareNoteToChatTest {
    private static final String TEXT = "Alarm code 2291, back door sticks";
    private static final String EDITED = "Alarm code 7730, back door fixed";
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
    public void sharedNoteReachesTheFriendAsANoteMessage() throws Exception {
        Context context = online.session.getAppContext();
        OnlineUser.saveFirstUser(context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");

        // a saved note, opened again in the editor and shared to a friend (ShareNoteActivity's "note" answer)
        NewNoteActivity writer = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        ((EditText) writer.findViewById(R.id.new_note_edit_text)).setText(TEXT);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        writer.findViewById(R.id.common_title_right_tv_rl).performClick();
        int noteId = NoteDao.getNoteList2(context).get(0).recordId;
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class,
                new Intent(context, NewNoteActivity.class).putExtra("noteID", noteId)).setup().get();
        editor.onActivityResult(2, 7, null);
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MsgChooseFriendActivity.class.getName(), choose.intent.getComponent().getClassName());
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, choose.intent).setup().get();
        peer.pickIn(chooser);
        Shadows.shadowOf(editor).receiveResult(choose.intent, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Intent open = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), open.getComponent().getClassName());
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        OnlineUser.until(() -> chat.messages.size() == 1);
        assertEquals(60, chat.messages.get(0).messageType);
        JSONArray in = peer.expect("OnMessageIn");
        assertEquals(60, in.getInt(1));
        JSONArray meta = OnlineUser.meta(in);
        byte[] object = peer.download(meta);
        assertEquals(TEXT, new String(new CryptoManager().aesDecryptById(object, 0, peer.userId, 0), StandardCharsets.UTF_8));
        peer.close();
    }

    @Test
    public void aNoteSharedAgainAfterAnEditReachesTheFriendEdited() throws Exception {
        Context context = online.session.getAppContext();
        OnlineUser.saveFirstUser(context);
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "dana");
        peer.chatFriendOf(online, "Dana");
        NewNoteActivity writer = Robolectric.buildActivity(NewNoteActivity.class).setup().get();
        ((EditText) writer.findViewById(R.id.new_note_edit_text)).setText(TEXT);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        writer.findViewById(R.id.common_title_right_tv_rl).performClick();
        int noteId = NoteDao.getNoteList2(context).get(0).recordId;

        assertEquals(TEXT, share(noteId, TEXT, peer));
        assertEquals(EDITED, share(noteId, EDITED, peer)); // opened again, changed, shared again
        peer.close();
    }

    /** the saved note opened in the editor showing text, shared to the peer as in the test above; the text the peer's download opens to */
    private String share(int noteId, String text, OnlineUser.Peer peer) throws Exception {
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class,
                new Intent(online.session.getAppContext(), NewNoteActivity.class).putExtra("noteID", noteId)).setup().get();
        ((EditText) editor.findViewById(R.id.new_note_edit_text)).setText(text);
        editor.onActivityResult(2, 7, null);
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, choose.intent).setup().get();
        peer.pickIn(chooser);
        Shadows.shadowOf(editor).receiveResult(choose.intent, Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultIntent());
        Robolectric.buildActivity(ChatListViewActivity.class, Shadows.shadowOf(editor).getNextStartedActivity()).setup();
        JSONArray in = peer.expect("OnMessageIn");
        byte[] object = peer.download(OnlineUser.meta(in));
        return new String(new CryptoManager().aesDecryptById(object, 0, peer.userId, 0), StandardCharsets.UTF_8);
    }
}
