package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.telvivex.db.PrivateHistoryTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.ui.OnlineUser;

/** A call to my private number rings, is answered and connects, and the hang-up leaves it in the history. */
@RunWith(RobolectricTestRunner.class)
public class PrivateNumberIncomingCallTest {
    private static final String MINE = "14155550104";
    private static final String CALLER = "14155550188";
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start().readyForCalls();
    }

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void incomingCallIsAnsweredAndLogged() throws Exception {
        OwnedNumber.own(me, MINE, 415);
        me.server.callIn(CALLER, MINE);
        Intent[] ring = new Intent[1];
        OnlineUser.until(() -> (ring[0] = ringScreen()) != null);
        assertEquals(PrivateReceiveCallActivity.class.getName(), ring[0].getComponent().getClassName());

        PrivateReceiveCallActivity ringing = Robolectric.buildActivity(PrivateReceiveCallActivity.class, ring[0]).setup().get();
        ringing.findViewById(R.id.btn_answer).performClick();
        Intent talk = Shadows.shadowOf(ringing).getNextStartedActivity();
        assertEquals(PrivateCallActivity.class.getName(), talk.getComponent().getClassName());
        PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, talk).setup().get();
        OnlineUser.until(() -> call.findViewById(R.id.btn_mute).isEnabled()); // connected
        assertEquals("connected", me.server.pstnCalls().getJSONObject(0).getString("state"));

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a short talk
        call.findViewById(R.id.btn_hangup).performClick();
        List<HistoryBean> history = PrivateHistoryTableOperation.getHistoryList(String.valueOf(me.session.getCurrentUserId()), 10);
        assertEquals(1, history.size());
        assertEquals(CALLER, history.get(0).normalizedNumber);
        assertEquals(1, history.get(0).subType); // incoming
    }

    /** the ring screen, started at once or behind the call notification */
    private Intent ringScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            return started;
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(notifications).getNotification(200);
        return n == null ? null : Shadows.shadowOf(n.contentIntent).getSavedIntent();
    }
}
