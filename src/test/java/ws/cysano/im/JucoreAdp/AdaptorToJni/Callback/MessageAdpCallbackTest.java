package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

/** How the message adaptor unpacks the native core's flat arguments before the app sees them. */
@RunWith(RobolectricTestRunner.class)
public class MessageAdpCallbackTest {

    private IncomingMessage received;
    private IncomingGroupMessage receivedGroup;

    private final IMessageCallback capture = new IMessageCallback() {
        public boolean OnOfflineMessageIndication(int nMsgCount) { return true; }
        public boolean OnMessageIn(IncomingMessage msg) { received = msg; return false; }
        public boolean OnGroupMessageIn(IncomingGroupMessage grpMsg) { receivedGroup = grpMsg; return true; }
        public boolean OnMessageDeliverAckConfirm(long msgIdToConfirm) { return true; }
        public boolean OnGetWebOfflineMessage(long lastQueryTime, int count, Vector<DtWebMessage> dtWebMessages,
                CommonCmdResponse response) { return true; }
    };

    @Before
    public void register() {
        Jucore.getInstance().registMessageCallback(capture);
    }

    @After
    public void unregister() {
        Jucore.getInstance().unRegistMessageCallback();
    }

    @Test
    public void messageInTakesItsFieldsFromTheFlagSlots() {
        byte[] content = "hello".getBytes();
        byte[] meta = "{}".getBytes();
        // recipient, timestamp, flag, sender, message id, content length, meta length
        long[] flags = {11L, 1700000000L, 3L, 42L, 9001L, 5L, 2L};

        boolean result = new MessageAdpCallback().OnMessageIn(1, 2, 7, "a@b.c", "+1555", flags, content, meta);

        assertFalse(result); // the app callback's answer goes back to the core
        assertEquals(11L, received.touId);
        assertEquals(1700000000L, received.msgTimestamp);
        assertEquals(3L, received.msgFlag);
        assertEquals(42L, received.fromUser.userID);
        assertEquals(1, received.fromUser.addressType);
        assertEquals("a@b.c", received.fromUser.uEmail);
        assertEquals("+1555", received.fromUser.uPhone);
        assertEquals(9001L, received.msg.msgId);
        assertEquals(2, received.msg.enumMsgType);
        assertEquals(7, received.msg.msgSubType);
        assertEquals(5L, received.msg.msgContentLen);
        assertEquals(2L, received.msg.msgMetaLen);
        assertArrayEquals(content, received.msg.pUTF8_Content);
        assertArrayEquals(meta, received.msg.pUTF8_Meta);
    }

    @Test
    public void groupMessageReadsTheGroupIdFromSlotZero() {
        long[] flags = {777L, 1700000000L, 0L, 42L, 9002L, 1L, 0L};

        new MessageAdpCallback().OnGroupMessageIn(4, 1, 2, 0, null, null, flags, new byte[] {65}, new byte[0]);

        assertEquals(777L, receivedGroup.toGroupID);
        assertEquals(4, receivedGroup.groupVersion);
        assertEquals(42L, receivedGroup.fromUser.userID);
        assertEquals(9002L, receivedGroup.msg.msgId);
    }
}
