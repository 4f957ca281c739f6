package ws.cysano.im.ui.newfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import app.friends.FriendList3;
import app.session.UserSession;
import app.telvivex.db.FriendTable;
import app.ui.adapter.FriendListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** An ignored friend request leaves the friends screen and the invite table, and makes no friend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class IgnoreFriendRequestTest {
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
    public void anIgnoredRequestIsDroppedAndMakesNoFriend() throws Exception {
        FriendActivity screen = Robolectric.buildActivity(FriendActivity.class).setup().get();
        AnswerFriendRequestTest.sendRequest(dana, me, "");
        FriendListAdapter rows = (FriendListAdapter) screen.friendsView.getAdapter();
        int[] at = {-1};
        OnlineUser.until(() -> (at[0] = AnswerFriendRequestTest.inviteRow(rows)) >= 0);
        rows.getView(at[0], null, screen.friendsView).findViewById(R.id.friends_child_item_check_info).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog hands the click on through its handler

        assertEquals(-1, AnswerFriendRequestTest.inviteRow(rows));
        FriendList3 stored = new FriendList3(); // gone from the invitefriend table too
        stored.reloadFriends(me.session.getAppContext(), UserSession.getInstance().getCurrentUserId());
        assertNull(stored.getFriendByKid(dana.publicId));
        assertNull(FriendTable.getFriendByKid(dana.publicId, me.session.getAppContext()));
    }
}
