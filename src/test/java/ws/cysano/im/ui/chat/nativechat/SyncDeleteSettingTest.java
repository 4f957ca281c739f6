package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.chat.groupsend.IncomingMsgHandler;
import app.chat.groupsend.SendMsgUtil;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.OnlineUser;

/** J20: with "synchronized delete" turned on in a chat's settings (from its screen's menu), deleting a sent message removes it here and tells the friend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class SyncDeleteSettingTest {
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
    public void syncDeleteChosenInSettingsDeletesTheSentMessageOnBothSides() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        Context context = me.session.getAppContext();
        int authority = UserSession.getInstance().getCurrentUserId();
        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, dana.userId, 0, authority, dana.userId);
        ChatGroupMessageTableOperation.insertMessage(ChatGroupMessage.getInstance("see you", 0, 1,
                String.valueOf(dana.userId), 1, 1, chat.id, null, null, 0, null, "5", 777L), context, authority);

        // the chat screen's menu: settings
        ChatListViewActivity screen = Robolectric.buildActivity(ChatListViewActivity.class,
                new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(dana.userId))
                        .putExtra("groupType", 0)).setup().get();
        screen.findViewById(R.id.chat_top_right_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        MessageSettingsActivity settings = Robolectric.buildActivity(MessageSettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.message_setting_sycdelete_checkbox).performClick();
        assertEquals(1, ChatGroupTable.getById(context, chat.id).synchronizedDelete);

        assertNotNull(ChatGroupMessageTableOperation.getSelfJoinedMessageByMsgId(777L).cgm);
        SendMsgUtil.sendRemoteDelete(dana.userId, 777L, 0);
        assertNull(ChatGroupMessageTableOperation.getSelfJoinedMessageByMsgId(777L));
        JSONArray told = dana.expect("OnMessageIn");
        assertEquals(told.toString(), 12, told.getInt(1)); // a delete
        dana.close();
    }
}
