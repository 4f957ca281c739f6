package ws.cysano.im.ui.gift;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.pay.AndroidPayMainActivity;

/**
 * In a friend's chat the clip button opens the attachment panel, whose gift tab opens
 * GiftChooseActivity for that friend, where a plan starts its purchase for her, and so does the premium tile once the
 * server says she has none; a circle chat has no gift tab.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftTabTest {
    private OnlineUser me;
    private OnlineUser.Peer dana;

    @After
    public void offline() throws Exception {
        if (me != null) {
            dana.close();
            me.stop();
        }
    }

    private static ChatListViewActivity chat(int groupType, String groupId) {
        Context context = RuntimeEnvironment.getApplication();
        Intent open = new Intent(context, ChatListViewActivity.class).putExtra("groupId", groupId)
                .putExtra("groupType", groupType).putExtra("groupName", "Dana");
        return Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();
    }

    @Test
    public void giftTabOfAFriendsChatOpensTheGiftScreenForTheFriend() throws Exception {
        me = OnlineUser.start();
        OnlineUser.saveFirstUser(me.session.getAppContext()); // the first login's account row (the premium answer is read for it)
        dana = new OnlineUser.Peer(me.server, "dana");
        dana.becomeFriendOf(me, "Dana");
        String her = String.valueOf(dana.userId);
        ChatListViewActivity chat = dana.openChat();
        View gift = chat.findViewById(R.id.chat_tab_gift);
        assertEquals(View.GONE, chat.bottomPopupLayout.getVisibility());
        ((ViewGroup) chat.inputEditText.getParent()).getChildAt(0).performClick(); // the clip button
        assertEquals(View.VISIBLE, chat.bottomPopupLayout.getVisibility());
        assertEquals(View.VISIBLE, gift.getVisibility());

        gift.performClick();
        Intent started = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(GiftChooseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(her, started.getStringExtra("receiver_user_id"));

        // a plan's button starts its purchase for the friend (the store then answers "unavailable")
        GiftChooseActivity plans = Robolectric.buildActivity(GiftChooseActivity.class, started).setup().get();
        plans.findViewById(R.id.gift_one_year_plan_layout).performClick();
        Intent pay = Shadows.shadowOf(plans).getNextStartedActivityForResult().intent;
        assertEquals(AndroidPayMainActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("CM_AND_IAP_CALLINGPLAN_11", pay.getStringExtra("planId"));
        assertEquals(her, pay.getStringExtra("receiver_user_id"));

        // the premium tile asks the server what she owns; she has no premium, so its purchase starts
        SystemClock.sleep(1000); // a second tap within half a second is dropped (ClickDebounce)
        plans.findViewById(R.id.gift_unlock_advance_version_layout).performClick();
        ShadowActivity.IntentForResult[] premium = new ShadowActivity.IntentForResult[1];
        OnlineUser.until(() -> (premium[0] = Shadows.shadowOf(plans).getNextStartedActivityForResult()) != null);
        assertEquals(102, premium[0].requestCode);
        assertEquals("CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT", premium[0].intent.getStringExtra("planId"));
        assertEquals(her, premium[0].intent.getStringExtra("receiver_user_id"));
    }

    @Test
    public void aCircleChatHasNoGiftTab() {
        OnlineUser.signIn();
        ChatListViewActivity chat = chat(3, "8001");
        assertEquals(View.GONE, chat.findViewById(R.id.chat_tab_gift).getVisibility());
    }
}
