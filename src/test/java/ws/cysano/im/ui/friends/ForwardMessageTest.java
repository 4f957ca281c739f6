package ws.cysano.im.ui.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.choosefriend.ContactListAdapter;
import app.chat.groupsend.IncomingMsgHandler;
import app.chatgroup.ChatGroupMessageList;
import app.crypto.CryptoManager;
import app.crypto.KeyManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/**
 * J18: messages chosen in a chat are forwarded to the friend picked in MsgChooseFriendActivity:
 * stored as new own messages in the friend's chat and sent to the friend's client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ForwardMessageTest {
    private OnlineUser online;

    @Before
    public void setUp() throws Exception {
        online = OnlineUser.start();
    }

    @After
    public void tearDown() {
        online.stop();
    }

    @Test
    public void pickedFriendGetsTheForwardedText() throws Exception {
        Context context = online.session.getAppContext();
        int authority = online.session.getCurrentUserId();
        OnlineUser.Peer dana = new OnlineUser.Peer(online.server, "dana");
        KeyManager danaKeys = new KeyManager();
        danaKeys.generateKeyPair(1024, context);
        dana.becomeFriendOf(online, "Dana");
        new CryptoManager().addFriendPubKey(dana.userId, danaKeys.getMyPublicKeyString(), context);

        // a text of another chat, chosen there for forwarding
        ChatGroup other = IncomingMsgHandler.buildChatGroup(context, 9001L, 0, authority, 9001L);
        ChatGroupMessage text = ChatGroupMessage.getInstance("meet at five", 0, 0, other.groupId, 3, 1, other.id, null,
                "", 0, "", "5", 4242L);
        ArrayList<ChatGroupMessage> chosen = new ArrayList<ChatGroupMessage>();
        chosen.add(text);
        Intent pick = new Intent(context, MsgChooseFriendActivity.class).putExtra("from", "ChatListViewActivity")
                .putExtra("msgList", chosen);
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, pick).setup().get();
        View tapped = new View(chooser);
        tapped.setTag(friendRow(chooser, dana.userId));
        chooser.adapter.itemClickListener.onClick(tapped);

        JSONArray in = dana.expect("OnMessageIn");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, danaKeys.myPrivateKey);
        assertEquals("meet at five", new String(rsa.doFinal(Base64.getDecoder().decode(in.getString(6))),
                StandardCharsets.UTF_8));
        ChatGroup danaChat = IncomingMsgHandler.buildChatGroup(context, dana.userId, 0, authority, dana.userId);
        ChatGroupMessageList stored = new ChatGroupMessageList();
        stored.loadMessages(context, danaChat.id, 10, authority, false);
        assertEquals(1, stored.size());
        assertEquals("meet at five", stored.get(0).message);
        assertEquals(1, stored.get(0).isSelf);
        assertNotEquals(4242L, stored.get(0).jucoreMsgId); // a copy under its own id
        dana.close();
    }

    private static ContactListAdapter.ContactItem friendRow(MsgChooseFriendActivity chooser, long userId) {
        for (ContactListAdapter.ContactItem item : chooser.listItems) {
            if (1 == item.itemType && item.friend.userId == userId) {
                return item;
            }
        }
        return null;
    }
}
