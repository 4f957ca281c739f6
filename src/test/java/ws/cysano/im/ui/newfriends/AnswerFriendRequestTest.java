package ws.cysano.im.ui.newfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.crypto.CryptoManager;
import app.friends.SequencedPayload;
import app.invite.InviteFriendResult;
import app.session.UserSession;
import app.telvivex.db.FriendTable;
import app.ui.adapter.FriendListAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.friends.FriendDetailsActivity;

/**
 * Answer side: a friend request waits as an invite row on the friends screen; the row's button
 * accepts it: the asker becomes a friend on the server and here, and gets our answer (10 / 66); her
 * friend row then opens her details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class AnswerFriendRequestTest {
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
    public void theInviteRowsButtonAcceptsTheRequest() throws Exception {
        FriendActivity screen = Robolectric.buildActivity(FriendActivity.class).setup().get();
        sendRequest(dana, me, "it's Dana from the gym");
        FriendListAdapter rows = (FriendListAdapter) screen.friendsView.getAdapter();
        int[] at = {-1};
        OnlineUser.until(() -> (at[0] = inviteRow(rows)) >= 0); // listed when the request arrives
        View row = rows.getView(at[0], null, screen.friendsView);
        assertEquals("Dana", ((TextView) row.findViewById(R.id.friends_invite_item_name_textview)).getText().toString());

        row.findViewById(R.id.friends_child_item_check_info).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the server's confirmation (it lists only the users it added) moves Dana into the friend list
        OnlineUser.until(() -> UserSession.getInstance().getOwnFriends().findByKid(dana.publicId) != null);
        assertNotNull(FriendTable.getFriendByKid(dana.publicId, me.session.getAppContext()));
        assertNull(UserSession.getInstance().getInviteFriends().getFriendByKid(dana.publicId));
        assertEquals(-1, inviteRow(rows));
        InviteFriendResult answer = answer(dana);
        assertEquals(me.userId, answer.getReceivedTime());
        assertEquals(me.publicId, answer.getSentTime());
        assertEquals("1_4_0", answer.getShareUrl()); // the answer to a request from search

        // her row in the friend list opens her details
        OnlineUser.until(() -> (at[0] = row(rows, 1)) >= 0); // the list refreshes on the confirmation's broadcast
        screen.friendsView.performItemClick(null, at[0], at[0]);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(FriendDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(dana.userId, details.getLongExtra("friendUserId", -1));
    }

    public static int inviteRow(FriendListAdapter rows) {
        return row(rows, 2);
    }

    /** the first row of that kind: 2 an invite, 1 a friend */
    static int row(FriendListAdapter rows, int sequence) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (((SequencedPayload) rows.getItem(i)).sequence == sequence) {
                return i;
            }
        }
        return -1;
    }

    /** a request from search (1_4_0) */
    public static void sendRequest(OnlineUser.Peer dana, OnlineUser me, String note) throws Exception {
        sendRequest(dana, me, "1_4_0", note);
    }

    /** Dana's client sends a request as InviteSender does: type 10 / 65, the JSON meta (way: where she found us), a note */
    public static void sendRequest(OnlineUser.Peer dana, OnlineUser me, String way, String note) throws Exception {
        InviteFriendResult request = new InviteFriendResult();
        request.setNickname("Dana");
        request.setInviteCode("");
        request.setRemark("0");
        request.setReceivedTime(dana.userId);
        request.setSentTime(dana.publicId);
        request.setAvatarUrl(new CryptoManager().getMyPubKeyString()); // any valid public key
        request.setCountry("1_3_0");
        request.setShareUrl(way);
        request.setStatus(0);
        request.setExtra("1_6_2");
        byte[] meta = (request.toJson() + "\0").getBytes(StandardCharsets.UTF_8);
        byte[] content = (note + "\0").getBytes(StandardCharsets.UTF_8);
        dana.send("SendMsgToUser", me.userId, 0, 9201L, 10, 65, content.length, Base64.getEncoder().encodeToString(content),
                meta.length, Base64.getEncoder().encodeToString(meta));
    }

    /** our answer (10 / 66) as Dana's client receives it: the meta that carries 1_3_1 */
    public static InviteFriendResult answer(OnlineUser.Peer dana) throws Exception {
        while (true) {
            JSONArray in = dana.expect("OnMessageIn");
            for (int i = 0; i < in.length(); i++) {
                String meta = in.get(i) instanceof String ? OnlineUser.decode(in.getString(i)) : "";
                if (meta.contains("1_3_1")) {
                    return InviteFriendResult.fromJson(meta.replace("\0", ""));
                }
            }
        }
    }
}
