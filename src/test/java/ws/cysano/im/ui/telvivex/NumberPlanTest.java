package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** J37/J41: the balance fetched after the free trial ties my number to the trial plan; once the plan ends the number reads expired and places no call. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class NumberPlanTest {
    private static final String NUMBER = "12025550101";
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start();
    }

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void trialPlanKeepsTheNumberActiveUntilItEnds() throws Exception {
        OwnedNumber.own(me, NUMBER, 202);
        Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0); // as the main screen asks
        OnlineUser.until(() -> !expired());

        me.server.endPlans(me.userId);
        Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0);
        OnlineUser.until(this::expired);

        // an expired number places no call
        PrivateCallActivity call = Robolectric.buildActivity(PrivateCallActivity.class, new Intent().putExtra("localNumber", NUMBER)
                .putExtra("localCountryCode", "1").putExtra("phoneNumber", "14155550199").putExtra("targetCountryCode", "1")).setup().get();
        assertEquals(call.getString(R.string.private_call_failed), ((TextView) call.findViewById(R.id.tv_calling)).getText().toString());
        OnlineUser.until(() -> true);
        assertEquals(0, me.server.pstnCalls().length());
    }

    private boolean expired() {
        return TelviVexTableOperation.queryActivePhoneBean(String.valueOf(me.session.getCurrentUserId()), NUMBER).isExpired();
    }
}
