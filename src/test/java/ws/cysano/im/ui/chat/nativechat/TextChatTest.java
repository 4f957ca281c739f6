package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.chatgroup.ChatGroupMessageList;
import app.crypto.CryptoManager;
import app.crypto.KeyManager;
import app.session.UserSession;
import app.telvivex.db.FriendTable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;

/**
 * A first text from someone not yet a friend comes in through the message callback, the
 * dispatcher and the text receiver, is stored in the chat, shown on the open chat screen, and makes
 * her a friend; the reply typed in the chat screen reaches her client through the stand-in server
 * and is acknowledged (flag 3).
 */
@RunWith(RobolectricTestRunner.class)
public class TextChatTest {
    private OnlineUser online;

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void aFirstTextFromANewContactComesInAndTheReplyGoesOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the account on the server, its key pair and the core's callbacks, as the start leaves them
        online = OnlineUser.start();
        int user = UserSession.getInstance().getCurrentUserId();
        long me = online.userId;

        // the core service: its connect thread puts the dispatcher behind the message callback

        // someone on another client, not yet a friend, with its own key pair (on the server, and handed
        // over as the key exchange does)
        OnlineUser.Peer peer = new OnlineUser.Peer(online.server, "peer");
        long peerId = peer.userId;
        KeyManager peerKeys = new KeyManager();
        peerKeys.generateKeyPair(1024, context);
        peer.send("UpdateMyPublicKey", 4L, 4, peerKeys.getMyPublicKeyString());
        peer.expect("OnUpdateMyPublicKeyResponse");
        new CryptoManager().addFriendPubKey(peerId, peerKeys.getMyPublicKeyString(), context);

        // the chat screen, bound to the core service
        OnlineUser.core(peerId);
        ChatListViewActivity chat = peer.openChat();
        ShadowLooper.idleMainLooper(); // the screen is bound to the core service

        // receive: her first text, as her client sends it: stored, shown on the open screen, she is a friend now
        JSONArray meta = new JSONArray().put("3_0_2").put(5001L).put(0).put(0).put(1).put(1).put(9001L)
                .put("tag").put("").put(0).put(0);
        byte[] metaBytes = (meta.toString() + "\0").getBytes(StandardCharsets.UTF_8);
        Cipher toMe = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        toMe.init(Cipher.ENCRYPT_MODE, CryptoManager.rsaKeyStore.myPublicKey);
        byte[] content = toMe.doFinal("see you at five".getBytes(StandardCharsets.UTF_8));
        peer.send("SendMsgToUser", me, 0, 9001L, 1, 30, content.length, Base64.getEncoder().encodeToString(content),
                metaBytes.length, Base64.getEncoder().encodeToString(metaBytes));
        OnlineUser.until(() -> 9001L == stored(context, chat.chatGroupId, user, 0).jucoreMsgId);
        ChatGroupMessage first = stored(context, chat.chatGroupId, user, 0);
        assertEquals("see you at five", first.message);
        assertEquals(0, first.isSelf);
        Friend friend = FriendTable.getFriendByUserId(peerId, context);
        assertEquals(5001L, friend.kID);
        assertEquals(user, friend.authorityId);
        OnlineUser.until(() -> 1 == chat.adapter.getCount());

        // send: typed in the chat screen, received by her, acknowledged
        chat.inputEditText.setText("hi Dana");
        chat.sendButton.performClick();
        JSONArray in;
        do {
            in = peer.expect("OnMessageIn");
        } while (30 != in.getInt(2)); // past the friend notice (66)
        assertEquals(me, in.getJSONArray(5).getLong(3));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, peerKeys.myPrivateKey);
        assertEquals("hi Dana", new String(rsa.doFinal(Base64.getDecoder().decode(in.getString(6))), StandardCharsets.UTF_8));
        OnlineUser.until(() -> 3 == stored(context, chat.chatGroupId, user, 1).isReadedFlag);
        assertEquals(2, chat.adapter.getCount());
        peer.close();
    }

    private static ChatGroupMessage stored(Context context, int chatGroupId, int user, int index) {
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadMessages(context, chatGroupId, 10, user, false);
        return list.size() > index ? list.get(index) : new ChatGroupMessage();
    }
}
