package ws.cysano.im.ui.call;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.session.UserSession;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;

/** J33: the ringing screen opened with the calling friend takes that friend as the caller. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReceiveCallActivityTest.TestApp.class)
public class ReceiveCallActivityTest {

    /** The app object without its start-up work. */
    public static class TestApp extends KexinApp {
        @Override
        public void onCreate() {
            instance = this;
        }
    }

    @Test
    public void anIncomingCallRingsForTheCallingFriend() {
        Context context = RuntimeEnvironment.getApplication();
        KexinApp.sessionStarted = true;
        UserSession.getOrCreate(context);
        // The ringtone plays through MediaPlayer; any source is a short silent clip here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Friend caller = new Friend();
        caller.kID = 5001L;
        caller.userId = 9001L;
        caller.nickName = "Dana";
        Intent intent = new Intent(context, ReceiveCallActivity.class).putExtra("friend", caller);
        ReceiveCallActivity screen = Robolectric.buildActivity(ReceiveCallActivity.class, intent).create().get();

        assertEquals(5001L, screen.kexinId);
        // Until it is answered the call is logged as a missed incoming call from that friend.
        assertEquals(5001L, screen.callRecord.friendId);
        assertEquals("missed", screen.callRecord.status);
        assertEquals(true, UserSession.getInstance().getBillingHelper().incomingCall);
    }
}
