package ws.cysano.im.ui.call;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;

import app.crypto.CryptoManager;
import app.telvivex.db.DatabaseHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** Calls in: a friend's call rings and she hangs up (missed: the screen closes); her next call rings, declined, she
 *  hears it; the next rings, is answered, stays up until hung up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ReceiveCallActivityTest {
    private OnlineUser me;
    private OnlineUser.Peer dana;
    private long session;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start().readyForCalls();
        dana = new OnlineUser.Peer(me.server, "dana");
        dana.becomeFriendOf(me, "Dana");
        CryptoManager keys = new CryptoManager(); // the key her friend request left (any valid key: ours)
        keys.addFriendPubKey(dana.userId, keys.getMyPubKeyString(), me.session.getAppContext());
    }

    @After
    public void offline() throws Exception {
        dana.close();
        me.stop();
    }

    @Test
    public void missedDeclinedAndAnsweredCallsEachEndTheirScreenAndTheNextOneRings() throws Exception {
        ReceiveCallActivity missed = call(1);
        signal(768, "2_4", 1, session); // she hangs up while it rings
        OnlineUser.until(missed::isFinishing);

        ReceiveCallActivity ringing = call(2);
        ringing.findViewById(R.id.boottom_decline_relativelayout).performClick();
        hears("2_3");

        ReceiveCallActivity answered = call(3);
        answered.findViewById(R.id.boottom_answer_relativelayout).performClick();
        OnlineUser.until(() -> answered.callConnected);
        hears("2_2");
        assertTrue(!answered.isFinishing());
        answered.findViewById(R.id.control_panel_end_btn).performClick();
        hears("2_4");

        String rows = DatabaseUtils.stringForQuery(DatabaseHelper.getInstanceForContext(me.session.getAppContext()).getReadableDatabase(),
                "select group_concat(callTime || ' ' || isMissedCall) from calllog", null);
        assertTrue(rows, rows.matches("missed 1,Declined 0,\\d\\d:\\d\\d:\\d\\d 0")); // missed, declined, the answered call's duration
    }

    /** Dana calls as CallActivity does (her session and stream, the invite, her stream's key); the ringing screen it opens */
    private ReceiveCallActivity call(long stream) throws Exception {
        dana.send("CreateSession", 0L, null);
        session = dana.expect("OnSessionCreate").getLong(0);
        dana.send("CreateVoiceStream", session, stream, null, 0);
        dana.expect("OnStreamCreate");
        signal(513, "2_1", stream, session, 0, 0, 1);
        byte[] key = Base64.getEncoder().encode(OnlineUser.Peer.CHAT_KEY);
        signal(768, "2_0", stream, Base64.getEncoder().encodeToString(new CryptoManager().rsaEncryptWithFriendKey(dana.userId, key)));
        Intent[] ring = new Intent[1];
        OnlineUser.until(() -> (ring[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && ring[0].getComponent().getClassName().equals(ReceiveCallActivity.class.getName()));
        return Robolectric.buildActivity(ReceiveCallActivity.class, ring[0]).setup().get();
    }

    /** a call signal from Dana, laid out as CallMsgManage.sendCallSignal writes it */
    private void signal(int flag, Object... fields) throws Exception {
        long id = System.nanoTime() % 1000000000L;
        byte[] meta = (new JSONObject().put("2", new JSONArray(fields).put(id).put(dana.userId)) + "\0").getBytes(StandardCharsets.UTF_8);
        byte[] content = "Call Invite\0".getBytes(StandardCharsets.UTF_8);
        dana.send("SendMsgToUser", me.userId, flag, id, 6, 0, content.length, Base64.getEncoder().encodeToString(content),
                meta.length, Base64.getEncoder().encodeToString(meta));
    }

    /** waits for Dana to get a call signal of that kind (the expect times out otherwise) */
    private void hears(String kind) throws Exception {
        String meta = "";
        while (!meta.startsWith("{\"2\":[\"" + kind + "\"")) {
            meta = OnlineUser.decode(dana.expect("OnMessageIn").getString(7));
        }
    }
}
