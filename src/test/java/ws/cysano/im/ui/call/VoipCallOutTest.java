package ws.cysano.im.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.call.intercept.BroadcastSender;
import app.crypto.CryptoManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.friends.FriendDetailsActivity;
import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.im.ui.newfriends.FriendActivity;

/** Calling out: a friend's call button opens the call screen, which opens a session and sends her the invite ("2_1"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class VoipCallOutTest {

    @Test
    public void aFriendsCallButtonSendsHerTheInviteForANewSession() throws Exception {
        OnlineUser me = OnlineUser.start().readyForCalls();
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        dana.chatFriendOf(me, "Dana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE); // the call button asks for them with the microphone

        // her profile: drawer -> Friends -> her row (the third, under the guide and circle rows)
        FriendActivity friends = StartPath.open(StartPath.main(), R.id.left_friends_view, FriendActivity.class);
        friends.friendsView.performItemClick(null, 2, 2);
        FriendDetailsActivity profile = Robolectric.buildActivity(FriendDetailsActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
        CallActivity calling = StartPath.open(profile, R.id.friends_child_item_call_framelayout, CallActivity.class);
        OnlineUser.until(() -> calling.streamCreated); // the invite goes out with the stream

        JSONArray invite = new JSONObject(OnlineUser.decode(dana.expect("OnMessageIn").getString(7))).getJSONArray("2");
        assertEquals("2_1", invite.getString(0));
        assertEquals(CallMsgManage.self_streamID, invite.getLong(1)); // the stream and session the server opened
        assertTrue(CallMsgManage.call_sessionID > 0);
        assertEquals(CallMsgManage.call_sessionID, invite.getLong(2));
        dana.close();
        me.stop();
    }

    @Test
    public void holdAfterMuteTookTheCallOffHoldHoldsItAgain() throws Exception {
        OnlineUser me = OnlineUser.start().readyForCalls();
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        dana.chatFriendOf(me, "Dana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FriendActivity friends = StartPath.open(StartPath.main(), R.id.left_friends_view, FriendActivity.class);
        friends.friendsView.performItemClick(null, 2, 2);
        FriendDetailsActivity profile = Robolectric.buildActivity(FriendDetailsActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
        CallActivity calling = StartPath.open(profile, R.id.friends_child_item_call_framelayout, CallActivity.class);
        OnlineUser.until(() -> calling.streamCreated);
        assertEquals("2_1", signal(dana));

        tap(calling.holdButton); // held
        tap(calling.muteButton); // muting takes it off hold
        tap(calling.holdButton); // held again
        assertEquals("2_5", signal(dana)); // hold, unhold, hold
        assertEquals("2_6", signal(dana));
        assertEquals("2_5", signal(dana));
        dana.close();
        me.stop();
    }

    @Test
    public void herCallCrossingMineLeavesTheScreenFreeWhileHerKeyIsOnItsWay() throws Exception {
        OnlineUser me = OnlineUser.start().readyForCalls();
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        dana.becomeFriendOf(me, "Dana");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dana.send("CreateSession", 0L, null); // she dials me at the same moment: her session is the older
        long hers = dana.expect("OnSessionCreate").getLong(0);
        dana.send("CreateVoiceStream", hers, 7L, null, 0);
        dana.expect("OnStreamCreate");
        FriendActivity friends = StartPath.open(StartPath.main(), R.id.left_friends_view, FriendActivity.class);
        friends.friendsView.performItemClick(null, 2, 2);
        FriendDetailsActivity profile = Robolectric.buildActivity(FriendDetailsActivity.class, shadowOf(friends).getNextStartedActivity()).setup().get();
        CryptoManager keys = new CryptoManager(); // the key her friend request left (any valid key: ours)
        keys.addFriendPubKey(dana.userId, keys.getMyPubKeyString(), me.session.getAppContext());
        CallActivity calling = StartPath.open(profile, R.id.friends_child_item_call_framelayout, CallActivity.class);
        OnlineUser.until(() -> calling.streamCreated);

        sendSignal(dana, me, 513, "2_1", 7L, hers, 0, 0, 1); // her invite; her key follows a few seconds later
        String key = Base64.getEncoder().encodeToString(keys.rsaEncryptWithFriendKey(dana.userId, Base64.getEncoder().encode(OnlineUser.Peer.CHAT_KEY)));
        AtomicBoolean keySent = new AtomicBoolean();
        new Thread(() -> {
            try {
                Thread.sleep(5000);
                sendSignal(dana, me, 768, "2_0", 7L, key);
                keySent.set(true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        OnlineUser.until(() -> CallMsgManage.call_sessionID == hers && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> BroadcastSender.ACTION_CALL_RECEIVE_JOINSESSION.equals(i.getAction()))); // I joined hers
        shadowOf(Looper.getMainLooper()).idle(); // the screen takes the join and asks for her stream
        assertFalse("the screen waited for her key", keySent.get());
        OnlineUser.until(() -> calling.connected); // her key came: her stream is subscribed
        dana.close();
        me.stop();
    }

    /** a call signal from Dana, laid out as CallMsgManage.sendCallSignal writes it */
    private static void sendSignal(OnlineUser.Peer dana, OnlineUser me, int flag, Object... fields) throws Exception {
        long id = System.nanoTime() % 1000000000L;
        byte[] meta = (new JSONObject().put("2", new JSONArray(fields).put(id).put(dana.userId)) + "\0").getBytes(StandardCharsets.UTF_8);
        dana.send("SendMsgToUser", me.userId, flag, id, 6, 0, 0, "", meta.length, Base64.getEncoder().encodeToString(meta));
    }

    /** the type of the next call signal Dana gets, past the key ("2_0") that follows the invite */
    private static String signal(OnlineUser.Peer dana) throws Exception {
        String type;
        do {
            type = new JSONObject(OnlineUser.decode(dana.expect("OnMessageIn").getString(7))).getJSONArray("2").getString(0);
        } while ("2_0".equals(type));
        return type;
    }

    /** a tap, a while after the last one (ClickDebounce drops a second tap within half a second) */
    private static void tap(View v) {
        SystemClock.sleep(1000);
        v.performClick();
    }
}
