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

import app.circle.msg.GroupRequest;
import app.crypto.CryptoManager;
import app.friends.SequencedPayload;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.session.UserSession;
import app.telvivex.db.GroupRecommendDao;
import app.ui.adapter.FriendListAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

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
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.newfriends.AnswerFriendRequestTest;
import ws.cysano.im.ui.newfriends.FriendActivity;

/**
 * A friend whose request was accepted is offered for a new circle (her key came with the server's presence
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
        GroupList signedInAgain = new GroupList(me.session.getAppContext()); // as the next sign-in's UserSession.initAll loads it
        signedInAgain.reload(null);
        assertEquals(circleId, signedInAgain.get(0).circleId);

        // Dana adds Eve, who is not my friend; Eve's text to the circle, then Dana's, show in the circle's chat
        OnlineUser.Peer eve = new OnlineUser.Peer(me.server, "eve");
        dana.send("UpdateGroupUsers", 5L, 5, circleId,
                new JSONArray().put(new JSONObject().put("userID", eve.userId).put("displayName", "Eve")), new JSONArray(), 1);
        dana.expect("OnUpdateGroupUsersResponse");
        sendToCircle(eve, circleId, 9101L, "hi all, Eve here");
        eve.expect("OnMessageDeliverAckConfirm"); // the server handed it on before Dana's below
        sendToCircle(dana, circleId, 9102L, "welcome Eve");
        circles.get().listView.performItemClick(null, 0, 0);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, shadowOf(circles.get()).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.group_detail_chat_button).performClick();
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        List<String> texts = new ArrayList<>();
        OnlineUser.until(() -> {
            chat.reloadMessages();
            texts.clear();
            chat.messages.forEach(m -> texts.add(m.message));
            return texts.contains("welcome Eve");
        });
        assertEquals(Arrays.asList("hi all, Eve here", "welcome Eve"), texts);

        // the circle's members: "E" finds Eve, and the delete on her row takes her, not another, out of the circle
        GroupAddDeleteMemberActivity edit = Robolectric.buildActivity(GroupAddDeleteMemberActivity.class,
                new Intent().putExtra("circleId", circleId)).setup().get();
        edit.searchEditText.setText("E");
        OnlineUser.until(() -> edit.memberAdapter.getCount() == 1);
        edit.memberListView.deleteItem(0);
        OnlineUser.until(() -> !members(circleId).has(String.valueOf(eve.userId)));
        assertEquals(true, members(circleId).has(String.valueOf(dana.userId)));
        eve.close();
        dana.close();
    }

    @Test
    public void aStoredRecommendationShowsTheNameFromTheDownloadedProfile() throws Exception {
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore();
        OnlineUser.Peer eve = new OnlineUser.Peer(me.server, "eve");
        eve.send("UpdateMyProfile", 4L, 4, new JSONObject().put("fullName", "Eve Adams"));
        eve.expect("OnUpdateMyProfileResponse");
        GroupRequest recommend = new GroupRequest(); // stored as a circle invite leaves it, before her profile came
        recommend.groupId = 7L;
        recommend.recommendedId = eve.userId;
        recommend.recommendedPublicId = eve.publicId;
        recommend.authorityId = me.session.getCurrentUserId();
        GroupRecommendDao.insert(recommend, me.session.getAppContext());
        int id = GroupRecommendDao.getByGroupAndRecommended(7L, eve.userId, me.session.getAppContext()).id;

        GroupRecommendInfoActivity info = Robolectric.buildActivity(GroupRecommendInfoActivity.class,
                new Intent().putExtra("recommendID", id)).setup().get();
        OnlineUser.until(() -> "Eve Adams".equals(info.nameTextView.getText().toString()));
        eve.close();
    }

    /** the circle's members as the server keeps them */
    private JSONObject members(long circleId) {
        try {
            return OnlineUser.state(me.server).getJSONObject("groups").getJSONObject(String.valueOf(circleId)).getJSONObject("members");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** a text to the circle as a member's client sends it: sealed with the circle's key (the creator's, handed on to members) */
    private static void sendToCircle(OnlineUser.Peer from, long circleId, long msgId, String text) throws Exception {
        byte[] content = new CryptoManager().aesEncryptById(text.getBytes(StandardCharsets.UTF_8), circleId, circleId, 3);
        byte[] meta = (new JSONArray().put("3_0_2").put(from.publicId).put(0).put(0).put(1).put(1).put(msgId)
                .put("tag").put("").put(0).put(0) + "\0").getBytes(StandardCharsets.UTF_8);
        from.send("SendMsgToGroup", circleId, 3, 0, msgId, 1, 31, content.length, Base64.getEncoder().encodeToString(content),
                meta.length, Base64.getEncoder().encodeToString(meta));
    }
}
