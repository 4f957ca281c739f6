package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.call.intercept.BroadcastSender;
import app.friends.FriendList3;
import app.session.UserSession;
import app.telvivex.db.FriendTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.newfriends.AnswerFriendRequestTest;

/**
 * Receive side: a friend request from another client is kept as an invite with its note (shown by the
 * contacts list on ACTION_UPDATE_INVITATEFRIEND_DATA); it makes no friend until answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class FriendRequestInTest {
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
    public void aRequestFromSearchIsListedWithItsNote() throws Exception {
        AnswerFriendRequestTest.sendRequest(dana, me, "it's Dana from the gym");
        OnlineUser.until(() -> UserSession.getInstance().getInviteFriends().getFriendByKid(dana.publicId) != null);
        Friend asking = UserSession.getInstance().getInviteFriends().getFriendByKid(dana.publicId);
        assertEquals(dana.userId, asking.userId);
        assertEquals("Dana", asking.nickName);
        assertEquals("it's Dana from the gym", asking.additionalMsg.replace("\0", ""));
        // kept as an invite (with its note) across restarts, and not taken as a friend until answered
        FriendList3 stored = new FriendList3();
        stored.reloadFriends(me.session.getAppContext(), UserSession.getInstance().getCurrentUserId());
        assertEquals("it's Dana from the gym", stored.getFriendByKid(dana.publicId).additionalMsg.replace("\0", ""));
        assertNull(FriendTable.getFriendByKid(dana.publicId, me.session.getAppContext()));
        boolean announced = false; // the contacts list refreshes on this (PrivateContactFragment)
        for (Intent i : shadowOf((Application) me.session.getAppContext()).getBroadcastIntents()) {
            announced |= BroadcastSender.ACTION_UPDATE_INVITATEFRIEND_DATA.equals(i.getAction());
        }
        assertEquals(true, announced);
    }
}
