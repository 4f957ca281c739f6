package ws.cysano.im.JucoreAdp.ResponseTimeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.ClientInstanceAdpCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;

/** A request's reply reaches the app once: either the server's answer in time, or the timeout answer. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutManagerTest {

    private final List<Long> repliedCookies = new ArrayList<Long>();
    private final List<RegisterResponse> registerReplies = new ArrayList<RegisterResponse>();

    @Before
    public void register() {
        IClientInstCallback capture = (IClientInstCallback) Proxy.newProxyInstance(
                IClientInstCallback.class.getClassLoader(), new Class<?>[] {IClientInstCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("OnRegisterResponse")) {
                        repliedCookies.add((Long) args[0]);
                        registerReplies.add((RegisterResponse) args[2]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        Jucore.getInstance().registInstCallback(capture);
    }

    @After
    public void unregister() {
        Jucore.getInstance().unRegistInstCallback();
    }

    @Test
    public void replyInTimeIsForwardedOnce() {
        TimeoutManager.AddTimeoutItem(0, 15000, 5001L, 7);
        ClientInstanceAdpCallback adaptor = new ClientInstanceAdpCallback();

        adaptor.OnRegisterResponse(5001L, 7, 0, 1234, 0, "");
        adaptor.OnRegisterResponse(5001L, 7, 0, 1234, 0, ""); // a duplicate after the first is dropped

        assertEquals(1, registerReplies.size());
        assertEquals(1234, registerReplies.get(0).returnedActiveCode);
    }

    @Test
    public void lateReplyAfterTheTimeoutIsDropped() {
        TimeoutManager.AddTimeoutItem(0, 0, 5002L, 8);
        // each call fires one expired item; items left over from other tests may come first
        for (int i = 0; i < 50 && !repliedCookies.contains(5002L); i++) {
            TimeoutManager.handleTimeout();
        }
        RegisterResponse timeoutReply = registerReplies.get(repliedCookies.indexOf(5002L));
        assertEquals(TimeoutManager.TIME_OUT_ERROR_CODE, timeoutReply.errCode);
        int replies = registerReplies.size();

        boolean handled = new ClientInstanceAdpCallback().OnRegisterResponse(5002L, 8, 0, 1234, 0, "");
        assertTrue(handled);
        assertEquals(replies, registerReplies.size());
    }
}
