package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.crypto.CryptoManager;
import app.invite.InviteFriendResult;
import app.telvivex.db.FriendTable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.ui.login_registe.StartPath;
import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.guide_page.GuidePageFriendRequestActivity;

/** A user found by id on the server gets the app's friend request (type 10 / 65) with our ids and the typed note. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendByIdTest {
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
    public void searchByIdThenAddSendsTheRequestToThatUser() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");

        // the way in: the messages tab's "Add friend", then "search by ID"
        MainActivity main = StartPath.main();
        main.findViewById(R.id.no_friend_add_btn).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddFriendActivity.class.getName(), add.getComponent().getClassName());
        AddFriendActivity addScreen = Robolectric.buildActivity(AddFriendActivity.class, add).setup().get();
        addScreen.findViewById(R.id.new_add_friend_add_layout).performClick();
        Intent searchIntent = shadowOf(addScreen).getNextStartedActivity();
        assertEquals(SearchFriendActivity.class.getName(), searchIntent.getComponent().getClassName());

        SearchFriendActivity search = Robolectric.buildActivity(SearchFriendActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.new_search_firend_edittext)).setText(String.valueOf(dana.publicId));
        search.findViewById(R.id.iv_new_search_firend_search).performClick();
        Intent[] found = new Intent[1];
        OnlineUser.until(() -> (found[0] = shadowOf(search).getNextStartedActivity()) != null);
        assertEquals(SearchResultActivity.class.getName(), found[0].getComponent().getClassName());
        assertEquals(dana.userId, found[0].getLongExtra("userID", 0));

        me.session.getSettingsStore().nickName = null; // an anonymous account has set no name: it goes by its ID
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, found[0]).setup().get();
        ((ViewGroup) ((ViewGroup) result.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick(); // "add"
        Intent append = shadowOf(result).getNextStartedActivity();
        AddFriendAppendActivity appendScreen = Robolectric.buildActivity(AddFriendAppendActivity.class, append).setup().get();
        assertEquals("I am " + me.publicId, appendScreen.messageEdit.getText().toString());
        appendScreen.messageEdit.setText("Hello dana, it is me");
        appendScreen.findViewById(R.id.common_title_right_tv_rl).performClick();
        shadowOf(result).receiveResult(append, shadowOf(appendScreen).getResultCode(), shadowOf(appendScreen).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // the guide page of sent requests (ChatActivity's no-friends button) lists her by her ID
        GuidePageFriendRequestActivity sent = Robolectric.buildActivity(GuidePageFriendRequestActivity.class).setup().get();
        View row = sent.friendListView.getAdapter().getView(0, null, sent.friendListView);
        assertEquals("ID: " + dana.publicId, ((TextView) row.findViewById(R.id.friend_request_id_textview)).getText().toString());

        InviteFriendResult request = null;
        String line = "", note = "";
        while (request == null) { // a type-10 notice goes first
            JSONArray in = dana.expect("OnMessageIn");
            line = in.toString();
            for (int i = 0; i < in.length(); i++) {
                String meta = in.get(i) instanceof String ? OnlineUser.decode(in.getString(i)) : "";
                if (meta.contains("1_3_0")) {
                    request = InviteFriendResult.fromJson(meta.replace("\0", ""));
                    note = OnlineUser.decode(in.getString(i - 1));
                }
            }
        }
        assertEquals(line, "1_3_0", request.getCountry());
        assertEquals(me.userId, request.getReceivedTime());
        assertEquals(me.publicId, request.getSentTime());
        assertEquals("Hello dana, it is me", note.replace("\0", ""));

        // dana accepts, as her app's FriendActivity.acceptInvite does: she adds us on the server and answers 10 / 66
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore(); // the dispatcher behind the callbacks
        dana.send("AddToFriendList", 7L, 7, new JSONArray().put(new JSONObject().put("userId", me.userId)
                .put("publicUserID", me.publicId).put("displayName", String.valueOf(me.publicId))));
        InviteFriendResult accept = new InviteFriendResult();
        accept.setSentTime(dana.publicId);
        accept.setReceivedTime(dana.userId);
        accept.setRemark("0");
        accept.setNickname("Dana");
        accept.setInviteCode("");
        accept.setSelected(true);
        accept.setAvatarUrl(new CryptoManager().getMyPubKeyString()); // any valid public key
        accept.setCountry("1_3_1");
        accept.setShareUrl("1_4_0");
        accept.setStatus(0);
        accept.setDisplayName("1_5_1");
        byte[] meta = (accept.toJson() + "\0").getBytes(StandardCharsets.UTF_8);
        dana.send("SendMsgToUser", me.userId, 0, 9202L, 10, 66, 0, "", meta.length, Base64.getEncoder().encodeToString(meta));

        // our own friend list now holds dana
        OnlineUser.until(() -> FriendTable.getFriendByKid(dana.publicId, me.session.getAppContext()) != null);
        assertEquals(dana.userId, FriendTable.getFriendByKid(dana.publicId, me.session.getAppContext()).userId);
        assertTrue(me.session.getOwnFriends().stream().anyMatch(f -> f.kID == dana.publicId));
        dana.close();
    }
}
