package ws.cysano.im.ui.chat.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.chat.groupsend.IncomingMsgHandler;
import app.crypto.CryptoManager;
import app.crypto.KeyManager;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.cysano.burnerline.R;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;
import ws.cysano.im.ui.chat.nativechat.ChatChooseLockActivity;
import ws.cysano.im.ui.chat.nativechat.ChatEditMsgActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

/**
 * J17: on the repeating alarm, a received self-destructing message whose time ran out after reading is burnt here and at its sender;
 * a level chosen from the chat screen goes with the chat's next text, which the row's menu edits.
 */
@RunWith(RobolectricTestRunner.class)
public class SelfDestructTest {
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
    public void alarmTickBurnsAnExpiredReadMessageAndTellsTheSender() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        Context context = me.session.getAppContext();
        int authority = UserSession.getInstance().getCurrentUserId();
        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, dana.userId, 0, authority, dana.userId);
        long expired = received("burn me", 901L, chat, context, authority);
        long fresh = received("just read", 902L, chat, context, authority);
        // read ten minutes ago with a five-minute lock, and read just now
        ChatGroupMessageTableOperation.setLockBeginTimeByMsgIdAndKexinId(context, 901L,
                ChatGroupMessageTableOperation.toSecondsString(System.currentTimeMillis() - 10 * 60000L), chat.groupId);
        ChatGroupMessageTableOperation.setLockBeginTimeByMsgIdAndKexinId(context, 902L,
                ChatGroupMessageTableOperation.toSecondsString(System.currentTimeMillis()), chat.groupId);

        AlarmReceiver.startAlarm(context); // as the login starts it (ClientInstCallback)
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation == AlarmReceiver.alarmIntent) {
                alarms.fireAlarm(alarm); // its time came
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(10, ChatGroupMessageTableOperation.getMessageById(context, expired).isDeleteFromRemote);
        assertNotEquals(10, ChatGroupMessageTableOperation.getMessageById(context, fresh).isDeleteFromRemote);
        JSONArray told = dana.expect("OnMessageIn");
        assertEquals(told.toString(), 12, told.getInt(1));
        assertEquals(told.toString(), 8, told.getInt(2));
        dana.close();
    }

    @Test
    public void levelChosenOnTheChatScreenGoesWithTheNextTextWhichCanBeEdited() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        Context context = me.session.getAppContext();
        KeyManager danaKeys = new KeyManager();
        danaKeys.generateKeyPair(1024, context);
        new CryptoManager().addFriendPubKey(dana.userId, danaKeys.getMyPublicKeyString(), context);
        ChatListViewActivity chat = Robolectric.buildActivity(ChatListViewActivity.class,
                new Intent(context, ChatListViewActivity.class).putExtra("groupId", String.valueOf(dana.userId))
                        .putExtra("groupType", 0).putExtra("groupName", "Dana")).setup().get();

        // the chat's menu, its secret level: deleted 15 minutes after reading
        chat.findViewById(R.id.chat_top_right_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatChooseLockActivity lock = Robolectric.buildActivity(ChatChooseLockActivity.class, pick).setup().get();
        lock.findViewById(R.id.pop_lock_copy_relativelayout).performClick();
        lock.findViewById(R.id.pop_lock_time_15mins).performClick();
        shadowOf(chat).receiveResult(pick, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        ChatGroup stored = ChatGroupTable.getById(context, chat.chatGroupId);
        assertEquals(1, stored.lastLockLevel);
        assertEquals(15, stored.lastLockTime);
        chat.inputEditText.setText("burn this later");
        chat.sendButton.performClick();
        int row = chat.messages.size() - 1;
        ChatGroupMessage sent = chat.messages.get(row);
        assertEquals(1, sent.lockLevel);
        assertEquals("15", sent.lockTime);

        // the row's menu, edit: other words, destroyed once read
        chat.listView.getOnItemLongClickListener().onItemLongClick(chat.listView, null, row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ChatEditMsgActivity editor = Robolectric.buildActivity(ChatEditMsgActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        editor.contentEdit.setText("burn this at once");
        editor.findViewById(R.id.chat_edit_msg_lock_red_framelayout).performClick();
        editor.findViewById(R.id.chat_edit_msg_btn).performClick();
        chat.reloadMessages();
        ChatGroupMessage edited = chat.messages.get(row);
        assertEquals("burn this at once", edited.message);
        assertEquals(2, edited.lockLevel);
        dana.close();
    }

    /** a received self-destructing text (5 minutes) as the receiver stores it, delivery acknowledged */
    private static long received(String text, long msgId, ChatGroup chat, Context context, int authority) {
        long row = ChatGroupMessageTableOperation.saveMessage(ChatGroupMessage.getInstance(text, 0, 0, chat.groupId, 1, 1,
                chat.id, null, text, 0, "", "5", msgId), context, authority, 0);
        ChatGroupMessageTableOperation.updateLongColumnById(context, row, 0L, "receiverReceivedFlag");
        return row;
    }
}
