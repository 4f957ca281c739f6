package ws.cysano.im.ui.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.chatgroup.ChatGroupMessageList;
import app.crypto.CryptoManager;
import app.session.UserSession;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.PreferenceStore;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/**
 * Choosing a friend for a gift asks the server what the friend owns and, as she has no premium, starts its purchase;
 * a premium gift message from a friend unlocks nothing the server doesn't confirm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class GiftTest {
    private OnlineUser me;
    private OnlineUser.Peer dana;
    private Context context;

    @Before
    public void onlineWithAFriend() throws Exception {
        me = OnlineUser.start();
        context = me.session.getAppContext();
        OnlineUser.saveFirstUser(context);
        dana = new OnlineUser.Peer(me.server, "dana");
        dana.becomeFriendOf(me, "Dana");
    }

    @After
    public void offline() throws Exception {
        dana.close();
        me.stop();
    }

    @Test
    public void choosingAFriendForAGiftAsksTheServerWhatTheFriendOwns() throws Exception {
        ChooseFriendToUseActivity screen = Robolectric.buildActivity(ChooseFriendToUseActivity.class).setup().get();
        OnlineUser.until(() -> !screen.dialog.isShowing()); // the product list came back
        assertEquals(dana.userId, ((Friend) screen.friendAdapter.getItem(0)).userId);

        screen.friendListView.performItemClick(screen.friendAdapter.getView(0, null, screen.friendListView), 0, 0);
        assertTrue(screen.dialog.isShowing());
        Intent[] answer = new Intent[1];
        OnlineUser.until(() -> (answer[0] = broadcast("ws.cysano.im.model.constant.QUERY_FRIEND_PREMIUM")) != null
                && !screen.dialog.isShowing());
        assertFalse(answer[0].getBooleanExtra("result", true)); // Dana owns nothing: premium is bought for her
        ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(101, pay.requestCode);
        assertEquals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", pay.intent.getStringExtra("planId"));
        assertEquals(String.valueOf(dana.userId), pay.intent.getStringExtra("receiver_user_id"));
    }

    @Test
    public void aPremiumGiftMessageUnlocksNothingTheServerDoesNotConfirm() throws Exception {
        CMCoreService core = Robolectric.buildService(CMCoreService.class).create().get();
        core.connectJucore();
        int user = UserSession.getInstance().getCurrentUserId();

        // a gift (type 1: premium) as Dana's client sends it: meta slot 9 is the gift type
        JSONArray meta = new JSONArray().put("3_0_2").put(dana.publicId).put(0).put(0).put(1).put(1).put(9101L)
                .put("tag").put("").put(1).put(0);
        byte[] metaBytes = (meta.toString() + "\0").getBytes(StandardCharsets.UTF_8);
        Cipher toMe = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        toMe.init(Cipher.ENCRYPT_MODE, CryptoManager.rsaKeyStore.myPublicKey);
        byte[] content = toMe.doFinal("a gift for you".getBytes(StandardCharsets.UTF_8));
        dana.send("SendMsgToUser", me.userId, 0, 9101L, 1, 30, content.length, Base64.getEncoder().encodeToString(content),
                metaBytes.length, Base64.getEncoder().encodeToString(metaBytes));

        OnlineUser.until(() -> stored(user) != null && broadcast("ws.cysano.im.model.constant.QUERY_MYSELF_PREMIUM") != null);
        ChatGroupMessage received = stored(user);
        assertEquals(6, received.messageType);
        assertEquals(1, received.giftType);
        // the gift marks premium at once, then the server's purchase record (nothing bought) decides
        assertFalse(PreferenceStore.getFlag("NewPremiunExtFeatursPurchase", context));
    }

    /** looks the chat up without creating it: a chat made here could race the receiver's own and hide the message */
    private ChatGroupMessage stored(int user) {
        ChatGroup chat = ChatGroupTable.getByGroupIdTypeAuthority(context, dana.userId, 0, user);
        if (chat == null) {
            return null;
        }
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadMessages(context, chat.id, 10, user, false);
        return list.isEmpty() ? null : list.get(0);
    }

    private Intent broadcast(String action) {
        for (Intent i : shadowOf((Application) context).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
