package ws.cysano.im.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import app.crypto.CryptoManager;
import app.friends.GroupInfo;
import app.session.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** J23: a circle named on GroupNewActivity with a friend picked is made on the server with that member. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class CreateCircleTest {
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
    public void newCircleWithAFriendIsCreatedAndKeptLocally() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(me, "dana");
        Friend friend = new Friend();
        friend.kID = dana.publicId;
        friend.userId = dana.userId;
        friend.nickName = "Dana";
        friend.authorityId = UserSession.getInstance().getCurrentUserId();
        friend.writeDb(me.session.getAppContext());
        UserSession.getInstance().getOwnFriends().addToCache(friend);
        CryptoManager keys = new CryptoManager(); // the key an accepted friend request leaves (any valid key)
        keys.addFriendPubKey(dana.userId, keys.getMyPubKeyString(), me.session.getAppContext());

        GroupNewActivity named = Robolectric.buildActivity(GroupNewActivity.class).setup().get();
        named.nameEditText.setText("Climbing");
        named.findViewById(R.id.group_new_ok_btn).performClick();
        Intent pick = shadowOf(named).getNextStartedActivity();
        assertEquals("Climbing", pick.getStringExtra("NewGroupName"));

        GroupAddMemberWhenCreateActivity members =
                Robolectric.buildActivity(GroupAddMemberWhenCreateActivity.class, pick).setup().get();
        ListView list = members.findViewById(R.id.group_add_member_listView);
        members.contactAdapter.getView(0, null, list).performClick();
        members.findViewById(R.id.common_title_right_rl).performClick();
        OnlineUser.until(members::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
        long circleId = shadowOf(members).getResultIntent().getLongExtra("NewCircleID", 0);
        assertNotEquals(0, circleId);
        GroupInfo circle = UserSession.getInstance().getGroupList().findById(circleId);
        assertNotNull(circle);
        assertEquals("Climbing", circle.groupName);
        // the member hears of the circle from the server
        assertEquals(circleId, dana.expect("OnGroupChangeIndication").getLong(0));
        dana.close();
    }
}
