package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.briveto.codec.ChatGroupNotifier;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** J42: a text from my private number goes to the SMS gateway, the first one to a phone once its gateway's answer comes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class PrivateNumberSmsTest {
    private static final String MINE = "14155550104";
    private static final String TO = "14155559999";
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
    public void aTextReachesTheGatewayOfMyNumber() throws Exception {
        OwnedNumber.own(me, MINE, 415);
        // the first text to a new phone asks for its gateway and goes out with the answer
        ChatGroupNotifier.sendMessage(TO, "hello", 7001L, MINE, 0, "", RuntimeEnvironment.getApplication());
        OnlineUser.until(() -> OwnedNumber.sms(me).length() > 0);
        JSONObject sent = OwnedNumber.sms(me).getJSONObject(0);
        assertEquals(me.userId, sent.getLong("from"));
        assertEquals(7001L, sent.getLong("msgId"));

        // the gateway is known now: the next text goes at once
        assertTrue(ChatGroupNotifier.sendMessage(TO, "hello again", 7002L, MINE, 0, "", RuntimeEnvironment.getApplication()));
        OnlineUser.until(() -> OwnedNumber.sms(me).length() > 1);
        assertEquals(7002L, OwnedNumber.sms(me).getJSONObject(1).getLong("msgId"));
    }
}
