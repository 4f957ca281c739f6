package ws.cysano.im.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.albums.ShareVaultVideoToChatTest;
import ws.cysano.im.ui.friends.FriendDetailsActivity;

/** J33, calling out: a friend's call button opens the call screen, which opens a session and sends her the invite ("2_1"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class VoipCallOutTest {

    @Test
    public void aFriendsCallButtonSendsHerTheInviteForANewSession() throws Exception {
        OnlineUser me = OnlineUser.start();
        Jucore.getInstance().setBaseSessionCallback(new SessionCallback()); // as initJucore does
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the calling tone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        OnlineUser.Peer dana = ShareVaultVideoToChatTest.dana(me);

        // her profile, as her row in the friends list opens it
        FriendDetailsActivity profile = Robolectric.buildActivity(FriendDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FriendDetailsActivity.class).putExtra("friendUserId", dana.userId)).setup().get();
        profile.findViewById(R.id.friends_child_item_call_framelayout).performClick();
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        CallActivity calling = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        OnlineUser.until(() -> calling.streamCreated); // the invite goes out with the stream

        String meta = new String(Base64.getDecoder().decode(dana.expect("OnMessageIn").getString(7)), StandardCharsets.UTF_8);
        JSONArray invite = new JSONObject(meta.substring(0, meta.indexOf('\0'))).getJSONArray("2");
        assertEquals("2_1", invite.getString(0));
        assertEquals(CallMsgManage.self_streamID, invite.getLong(1)); // the stream and session the server opened
        assertTrue(CallMsgManage.call_sessionID > 0);
        assertEquals(CallMsgManage.call_sessionID, invite.getLong(2));
        dana.close();
        me.stop();
    }
}
