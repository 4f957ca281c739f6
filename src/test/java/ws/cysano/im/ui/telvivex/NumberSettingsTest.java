package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.telvivex.db.TelviVexTableOperation;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;

/** Choosing voicemail for refused calls is stored by the server and comes back with the number list. */
@RunWith(RobolectricTestRunner.class)
public class NumberSettingsTest {
    private static final String NUMBER = "12025550102";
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
    public void voicemailChoiceRoundTripsThroughTheServer() throws Exception {
        OwnedNumber.own(me, NUMBER, 202);
        String user = String.valueOf(me.session.getCurrentUserId());
        assertEquals(0, TelviVexTableOperation.queryActivePhoneBean(user, NUMBER).useVoicemail);

        PrivateBlockCallActivity screen = Robolectric.buildActivity(PrivateBlockCallActivity.class,
                new Intent().putExtra("phone_number", NUMBER)).setup().get();
        screen.findViewById(R.id.private_block_call_voicemail_relativelayout).performClick();
        OnlineUser.until(() -> OwnedNumber.numbers(me).optJSONObject(NUMBER).optJSONArray("flags").optInt(6) == 1);

        TelviVexTableOperation.deletePhoneNumber(user, NUMBER); // what comes back is the server's
        OwnedNumber.refresh(me, NUMBER);
        assertEquals(1, TelviVexTableOperation.queryActivePhoneBean(user, NUMBER).useVoicemail);
    }

    /** the voicemail screen's switch, then its custom greeting: each is stored by the server and in the number's row */
    @Test
    public void voicemailSwitchAndGreetingAreSaved() throws Exception {
        OwnedNumber.own(me, NUMBER, 202);
        String user = String.valueOf(me.session.getCurrentUserId());
        ActivityController<VoiceMailSetActivity> screen = Robolectric.buildActivity(VoiceMailSetActivity.class,
                new Intent().putExtra("phone_number", NUMBER)).setup();
        screen.get().findViewById(R.id.checkbox_voicemail_switch).performClick();
        OnlineUser.until(() -> TelviVexTableOperation.queryActivePhoneBean(user, NUMBER).useVoicemail == 1);
        assertEquals(1, OwnedNumber.numbers(me).getJSONObject(NUMBER).getJSONArray("flags").getInt(6));

        screen.get().findViewById(R.id.voicemail_main_custom_radiobutton).performClick(); // no greeting recorded: the default (1) until now
        OnlineUser.until(() -> TelviVexTableOperation.queryActivePhoneBean(user, NUMBER).defaultGreetings == 0);
        assertEquals(0, OwnedNumber.numbers(me).getJSONObject(NUMBER).getJSONArray("flags").getInt(7));
        screen.pause().stop().destroy();
    }
}
