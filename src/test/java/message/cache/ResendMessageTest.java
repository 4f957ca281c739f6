package message.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.chat.groupsend.SendMsgUtil;
import app.telvivex.db.ResendMsgTable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.OnlineUser;

/**
 * Engine: a message sent while the link is down stays in the resend cache (kept in its table over
 * a restart), goes out again once online and is dropped when the server acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendMessageTest {
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void messageSentOfflineIsResentAndDroppedOnAck() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(online.server, "dana");
        MsgCache.setCacheOwnerId(online.session.getCurrentUserId()); // MainActivity.onCreate
        MsgCache.loadMsgs();
        IClientInstance client = Jucore.getInstance().getClientInstance();
        client.Disconnect();

        SendMsgUtil.sendDelete(dana.userId, 777L); // the link is down: nothing leaves
        assertEquals(1, MsgCache.cachedMsgs.size());
        long msgId = MsgCache.cachedMsgs.get(0).message.msgId;
        MsgCache.loadMsgs(); // the app restarts: the cache comes back from its table
        assertEquals(1, MsgCache.cachedMsgs.size());
        assertEquals(msgId, MsgCache.cachedMsgs.get(0).message.msgId);

        client.Connect("unused.example", 1);
        OnlineUser.until(client::IsConnected);
        Thread.sleep(300); // the link's Connect line goes first
        MsgCache.cachedMsgs.get(0).cachedTime -= 20000; // due: unacknowledged for 20 s
        MsgCache.resendPending(); // HeartbeatManager's tick

        JSONArray in = dana.expect("OnMessageIn");
        assertEquals(12, in.getInt(1));
        assertEquals(8, in.getInt(2));
        OnlineUser.until(() -> ResendMsgTable.loadAllMessages().isEmpty());
        assertTrue(MsgCache.cachedMsgs.isEmpty());
        dana.close();
    }
}
