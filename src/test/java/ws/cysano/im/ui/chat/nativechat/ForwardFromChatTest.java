package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.chat.groupsend.IncomingMsgHandler;
import app.telvivex.db.ChatGroupMessageTableOperation;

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
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.friends.MsgChooseFriendActivity;

/** A message long-pressed in the chat, forwarded from its menu to the friend picked, reaches that friend. */
@RunWith(RobolectricTestRunner.class)
public class ForwardFromChatTest {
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
    public void longPressForwardReachesThePickedFriend() throws Exception {
        Context context = online.session.getAppContext();
        int authority = online.session.getCurrentUserId();
        OnlineUser.Peer dana = new OnlineUser.Peer(online.server, "dana");
        dana.chatFriendOf(online, "Dana");

        ChatGroup other = IncomingMsgHandler.buildChatGroup(context, 9001L, 0, authority, 9001L);
        ChatGroupMessageTableOperation.insertMessage(ChatGroupMessage.getInstance("meet at five", 0, 1, other.groupId,
                3, 1, other.id, null, "", 0, "", "5", 4242L), context, authority);
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class,
                new Intent(context, ChatListViewActivity.class).putExtra("groupId", other.groupId)
                        .putExtra("groupType", 0).putExtra("chatGroupId", other.id)).setup().get();
        assertEquals(1, chat.adapter.getCount());
        chat.listView.getOnItemLongClickListener().onItemLongClick(chat.listView,
                chat.adapter.getView(0, null, chat.listView), 0, chat.adapter.getItemId(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // forward

        Intent pick = shadowOf(chat).getNextStartedActivity();
        MsgChooseFriendActivity chooser = Robolectric.buildActivity(MsgChooseFriendActivity.class, pick).setup().get();
        dana.pickIn(chooser);

        JSONArray in = dana.expect("OnMessageIn");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, dana.keys.myPrivateKey);
        assertEquals("meet at five", new String(rsa.doFinal(Base64.getDecoder().decode(in.getString(6))),
                StandardCharsets.UTF_8));
        dana.close();
    }
}
