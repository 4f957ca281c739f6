package ws.cysano.im.ui.telvivex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.friends.MsgChooseFriendNewActivity;

/**
 * J18: a message composed in MsgChooseFriendNewActivity to a typed phone number goes through my
 * private number: ChatShareHelper opens the virtual-number chat (10) between the two numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeToPhoneNumberTest {
    private static final String MINE = "14155550104";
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
    public void typedNumberOpensTheChatFromMyPrivateNumber() throws Exception {
        OwnedNumber.own(me, MINE, 415);
        Jucore.getInstance().getBriveToInst().GetMyBalance(0L, 0); // its plan, as the main screen asks
        OnlineUser.until(() -> me.session.getPhones().size() == 1);
        MsgChooseFriendNewActivity compose = Robolectric.buildActivity(MsgChooseFriendNewActivity.class,
                new Intent().putExtra("needMixGroupEntry", true)).setup().get(); // as MessagesFragment opens it
        compose.contentView.setText("4155550177");
        compose.searchContent.performClick();

        // the number to send from: my only private number comes back at once
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(PrivatePhoneNumberSelectToUseForRestActivity.class.getName(), pick.intent.getComponent().getClassName());
        PrivatePhoneNumberSelectToUseForRestActivity select = Robolectric.buildActivity(
                PrivatePhoneNumberSelectToUseForRestActivity.class, pick.intent).setup().get();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(select).getResultCode());
        Shadows.shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(select).getResultIntent());

        Intent open = Shadows.shadowOf(compose).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), open.getComponent().getClassName());
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();
        assertEquals(10, chat.chatGroup.groupType);
        assertEquals("14155550177", chat.chatGroup.groupId); // in canonical form, with its country code
        assertEquals(MINE, chat.chatGroup.groupOwnerId);
    }
}
