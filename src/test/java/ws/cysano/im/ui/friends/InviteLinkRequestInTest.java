package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;

import app.crypto.CryptoManager;
import app.invite.InviteFriendResult;
import app.session.UserSession;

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

import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/**
 * J21, receive side: a request sent from our invite link (AutoAddFriendActivity, shareUrl 1_4_2) is taken at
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
        sendRequest("1_4_2", "");
        // taken at once: the server confirms the new friend, who then joins the friend list
        OnlineUser.until(() -> UserSession.getInstance().getOwnFriends().findByKid(dana.publicId) != null);
        assertEquals(dana.userId, UserSession.getInstance().getOwnFriends().findByKid(dana.publicId).userId);
        InviteFriendResult answer = null;
        while (answer == null) {
            JSONArray in = dana.expect("OnMessageIn");
            for (int i = 0; i < in.length(); i++) {
                String meta = in.get(i) instanceof String ? decode(in.getString(i)) : "";
                if (meta.contains("1_3_1")) {
                    answer = InviteFriendResult.fromJson(meta.replace("\0", ""));
                }
            }
        }
        assertEquals(me.userId, answer.getReceivedTime());
        assertEquals(me.publicId, answer.getSentTime());
        assertEquals("1_5_1", answer.getDisplayName()); // paired with subtype 66
    }

    /** Dana's client sends a request as InviteSender does: type 10 / 65, the JSON meta, an optional note */
    private void sendRequest(String way, String note) throws Exception {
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

    private static String decode(String s) {
        try {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException notBase64) {
            return "";
        }
    }
}
