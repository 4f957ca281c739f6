package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.sms.timeout.SmsTimeoutTask;
import app.util.PhoneCallUtil;
import ws.cysano.im.JucoreAdp.CbImplement.BriveToCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * J42: a text typed in the chat of my private number with a phone goes out through the number's SMS gateway, which
 * reports it sent; a text from that phone to my number shows in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateNumberChatSmsTest {
    private static final String MINE = "14155550104";
    private static final String TO = "14155559999";
    private OnlineUser me;

    @Before
    public void online() throws Exception {
        Jucore.getInstance().setBaseBriveToCallback(new BriveToCallback()); // as initJucore does, before the login
        me = OnlineUser.start();
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore(); // the dispatcher behind the callbacks
    }

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void textsGoOutAndComeInThroughTheGateway() throws Exception {
        OwnedNumber.own(me, MINE, 415);
        Activity contact = Robolectric.buildActivity(Activity.class).setup().get(); // e.g. a contact's details
        PhoneCallUtil.openVirtualChat(contact, TO, MINE, "Pat");
        Intent open = shadowOf(contact).getNextStartedActivity();
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();

        // the first text to a new phone waits for its gateway's answer; the next one goes through it
        chat.inputEditText.setText("hello");
        chat.sendButton.performClick();
        chat.inputEditText.setText("hello again");
        chat.sendButton.performClick();
        OnlineUser.until(() -> OwnedNumber.sms(me).length() > 1);
        assertEquals(chat.messages.get(0).jucoreMsgId, OwnedNumber.sms(me).getJSONObject(0).getLong("msgId"));
        assertEquals(chat.messages.get(1).jucoreMsgId, OwnedNumber.sms(me).getJSONObject(1).getLong("msgId"));
        ChatGroupMessage sent = chat.messages.get(1);
        OnlineUser.until(() -> !SmsTimeoutTask.pendingMsgIds.contains(sent.jucoreMsgId)); // the gateway's report: sent
        assertTrue(OwnedNumber.sms(me).getJSONObject(1).getBoolean("sent"));

        me.server.smsIn(chat.chatGroup.groupId, MINE, "call me at 6"); // that phone texts back
        ChatGroupMessage[] in = new ChatGroupMessage[1];
        OnlineUser.until(() -> {
            for (ChatGroupMessage m : ChatGroupMessageTableOperation.getMessagesByChatGroupId(chat, chat.chatGroup.id)) {
                in[0] = m.isSelf == 0 ? m : in[0];
            }
            return in[0] != null;
        });
        assertEquals("call me at 6", in[0].message);
    }
}
