package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import app.chat.groupsend.IncomingMsgHandler;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;

/** With "synchronized delete" turned on in a chat's settings (from its screen's menu), the friend's delete of a sent message removes it here too. */
@RunWith(RobolectricTestRunner.class)
public class SyncDeleteSettingTest {
    private OnlineUser me;

    @After
    public void offline() {
        me.stop();
    }

    @Test
    public void syncDeleteChosenInSettingsDeletesTheSentMessageOnBothSides() throws Exception {
        me = OnlineUser.start();
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        dana.becomeFriendOf(me, "Dana");
        OnlineUser.core(dana.userId);
        Context context = me.session.getAppContext();
        int authority = me.session.getCurrentUserId();
        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, dana.userId, 0, authority, dana.userId);
        ChatGroupMessageTableOperation.insertMessage(ChatGroupMessage.getInstance("see you", 0, 1,
                String.valueOf(dana.userId), 1, 1, chat.id, null, null, 0, null, "5", 777L), context, authority);

        // the chat screen's menu: settings, the switch
        ChatListViewActivity screen = dana.openChat();
        screen.findViewById(R.id.chat_top_right_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        MessageSettingsActivity settings = Robolectric.buildActivity(MessageSettingsActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        settings.findViewById(R.id.message_setting_sycdelete_checkbox).performClick();
        assertEquals(1, ChatGroupTable.getById(context, chat.id).synchronizedDelete);

        // Dana deletes it on her side; her client tells this one (12/8): it goes here too
        dana.sendMsg(me.userId, 9001L, 12, 8, new JSONArray().put(777L).put(""));
        OnlineUser.until(() -> ChatGroupMessageTableOperation.getSelfJoinedMessageByMsgId(777L) == null);
        dana.close();
    }
}
