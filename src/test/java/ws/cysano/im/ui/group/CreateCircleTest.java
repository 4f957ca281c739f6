package ws.cysano.im.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import app.crypto.CryptoManager;
import app.friends.SequencedPayload;
import app.friends.GroupInfo;
import app.session.UserSession;
import app.ui.adapter.FriendListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.newfriends.AnswerFriendRequestTest;
import ws.cysano.im.ui.newfriends.FriendActivity;

/**
 * J23: a friend whose request was accepted is offered for a new circle (her key came with the server's presence
 * answer); the friends screen's circle row leads to naming it; the circle is made on the server with her.
 */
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
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore(); // the dispatcher behind the callbacks
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        CryptoManager keys = new CryptoManager();
        dana.send("UpdateMyPublicKey", 4L, 4, keys.getMyPubKeyString()); // her key on the server (any valid key)
        dana.expect("OnUpdateMyPublicKeyResponse");

        // her request accepted on the friends screen: the server's presence answer leaves her key here
        FriendActivity friends = Robolectric.buildActivity(FriendActivity.class).setup().get();
        AnswerFriendRequestTest.sendRequest(dana, me, "Hi");
        FriendListAdapter rows = (FriendListAdapter) friends.friendsView.getAdapter();
        int[] at = {-1};
        OnlineUser.until(() -> (at[0] = AnswerFriendRequestTest.inviteRow(rows)) >= 0);
        rows.getView(at[0], null, friends.friendsView).findViewById(R.id.friends_child_item_check_info).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OnlineUser.until(() -> keys.hasRSAKey(dana.userId));

        // the friends screen's circle row opens the circle list, whose "New my circle" leads to the new circle's name
        int circleRow = 0;
        while (((SequencedPayload) rows.getItem(circleRow)).sequence != 101) {
            circleRow++;
        }
        friends.friendsView.performItemClick(rows.getView(circleRow, null, friends.friendsView), circleRow, 0);
        ActivityController<GroupActivity> circles = Robolectric.buildActivity(GroupActivity.class, shadowOf(friends).getNextStartedActivity()).setup();
        ((ViewGroup) circles.get().listView.getParent()).getChildAt(0).performClick();
        Intent preset = shadowOf(circles.get()).getNextStartedActivity();
        assertEquals(GroupPresetActivity.class.getName(), preset.getComponent().getClassName());
        GroupPresetActivity start = Robolectric.buildActivity(GroupPresetActivity.class, preset).setup().get();
        start.findViewById(R.id.add_button).performClick();
        Intent name = shadowOf(start).getNextStartedActivity();
        assertEquals(GroupNewActivity.class.getName(), name.getComponent().getClassName());

        GroupNewActivity named = Robolectric.buildActivity(GroupNewActivity.class, name).setup().get();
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
        circles.pause().resume(); // back on the circle list: the circle is listed
        assertEquals("Climbing", circles.get().listView.getAdapter().getItem(0));
        dana.close();
    }
}
