package ws.cysano.im.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import app.crypto.CryptoManager;
import app.util.PhoneCallUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/**
 * J33, calling out: the call screen opens a session on the server, joins it with its voice stream and
 * sends the friend the invite ("2_1": stream, session) through the core.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class VoipCallOutTest {
    private OnlineUser me;
    private OnlineUser.Peer dana;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start();
        Jucore.getInstance().setBaseSessionCallback(new SessionCallback()); // as WelcomeActivity.initJucore does
        dana = new OnlineUser.Peer(me.server, "dana");
    }

    @After
    public void offline() throws Exception {
        dana.close();
        me.stop();
    }

    @Test
    public void callingAFriendSendsTheInviteForANewSession() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the calling tone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Friend friend = dana.becomeFriendOf(me, "Dana");
        CryptoManager keys = new CryptoManager(); // the key an accepted friend request leaves (any valid key)
        keys.addFriendPubKey(dana.userId, keys.getMyPubKeyString(), me.session.getAppContext());

        BlockingQueue<String> heard = new LinkedBlockingQueue<>(); // what reaches Dana's client
        Thread listener = new Thread(() -> {
            try {
                while (true) {
                    JSONArray in = dana.expect("OnMessageIn");
                    for (int i = 0; i < in.length(); i++) {
                        if (in.get(i) instanceof String) {
                            heard.add(decode(in.getString(i)));
                        }
                    }
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        listener.setDaemon(true);
        listener.start();

        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneCallUtil.callFriend(profile, friend, "Dana");
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        Robolectric.buildActivity(CallActivity.class, call).setup();

        String[] invite = new String[1];
        OnlineUser.until(() -> {
            for (String s : heard) {
                if (s.startsWith("{\"2\":[\"2_1\"")) { // a call signal: {"2": [kind, ...]}
                    invite[0] = s;
                }
            }
            return invite[0] != null;
        });
        JSONArray signal = new JSONObject(invite[0]).getJSONArray("2");
        assertNotEquals(0L, signal.getLong(2)); // the session the server opened for the call
        assertEquals(CallMsgManage.call_sessionID, signal.getLong(2));
        assertEquals(CallMsgManage.self_streamID, signal.getLong(1));
    }

    private static String decode(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8).replace("\0", "").trim();
        } catch (IllegalArgumentException notBase64) {
            return "";
        }
    }
}
