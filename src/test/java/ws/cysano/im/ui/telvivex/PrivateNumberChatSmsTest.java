package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.sms.timeout.SmsTimeoutTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendNewActivity;

/**
 * A message composed to a typed phone number opens, through my private number (ChatShareHelper), the
 * virtual-number chat (10) between the two numbers; a text typed there goes out through the number's SMS gateway,
 * which reports it sent; a text from that phone to my number shows in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateNumberChatSmsTest {
    private static final String MINE = "14155550104";
    private OnlineUser me;

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void textsToATypedNumberGoOutAndComeInThroughTheGateway() throws Exception {
        me = OnlineUser.start();
        Robolectric.buildService(CMCoreService.class).create().get().connectJucore(); // the dispatcher behind the callbacks
        OwnedNumber.own(me, MINE, 415);
        Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0); // its plan, as the main screen asks
        OnlineUser.until(() -> me.session.getPhones().size() == 1);
        MsgChooseFriendNewActivity compose = Robolectric.buildActivity(MsgChooseFriendNewActivity.class,
                new Intent().putExtra("needMixGroupEntry", true)).setup().get(); // as MessagesFragment opens it
        compose.contentView.setText("4155559999");
        compose.searchContent.performClick();
        // the number to send from: my only private number comes back at once
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        PrivatePhoneNumberSelectToUseForRestActivity select = Robolectric.buildActivity(
                PrivatePhoneNumberSelectToUseForRestActivity.class, pick.intent).setup().get();
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class,
                shadowOf(compose).getNextStartedActivity()).setup().get();
        assertEquals(10, chat.chatGroup.groupType);
        assertEquals("14155559999", chat.chatGroup.groupId); // in canonical form, with its country code
        assertEquals(MINE, chat.chatGroup.groupOwnerId);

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
