package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;

import app.invite.InviteFriendResult;
import app.session.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.newfriends.AnswerFriendRequestTest;

/**
 * Receive side: a request sent from our invite link (AutoAddFriendActivity, shareUrl 1_4_2) is taken at
 * once: the sender joins the friend list and gets our answer (type 10 / 66) with our ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class InviteLinkRequestInTest {
    private OnlineUser me;
    private OnlineUser.Peer dana;

    @Before
    public void online() throws Exception {
        me = OnlineUser.start();
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore(); // the dispatcher behind the callbacks
        dana = new OnlineUser.Peer(me.server, "dana");
    }

    @After
    public void offline() throws Exception {
        dana.close();
        me.stop();
    }

    @Test
    public void aRequestFromOurInviteLinkIsTakenAndAnswered() throws Exception {
        AnswerFriendRequestTest.sendRequest(dana, me, "1_4_2", "");
        // taken at once: the server confirms the new friend, who then joins the friend list
        OnlineUser.until(() -> UserSession.getInstance().getOwnFriends().findByKid(dana.publicId) != null);
        assertEquals(dana.userId, UserSession.getInstance().getOwnFriends().findByKid(dana.publicId).userId);
        InviteFriendResult answer = AnswerFriendRequestTest.answer(dana);
        assertEquals(me.userId, answer.getReceivedTime());
        assertEquals(me.publicId, answer.getSentTime());
        assertEquals("1_5_1", answer.getDisplayName()); // paired with subtype 66
    }
}
