package ws.cysano.im.ui.chat.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.chat.listview.adapter.ChatMessageViewHolder;
import app.crypto.CryptoManager;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;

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
 * A self-destructing text received while its chat is open starts its lock when shown; on the repeating alarm
 * after its time it is burnt here and at its sender. A level chosen from the chat screen goes with the chat's next text, which the row's menu edits.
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
    public void aTimedTextShownInTheOpenChatBurnsAfterItsTime() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        dana.chatFriendOf(me, "Dana");
        OnlineUser.core(dana.userId);
        ChatListViewActivity chat = dana.openChat();
        Context context = me.session.getAppContext();

        // her text, burnt 5 minutes after reading (meta [3] level, [10] minutes), comes in while her chat is open
        Cipher toMe = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        toMe.init(Cipher.ENCRYPT_MODE, CryptoManager.rsaKeyStore.myPublicKey);
        byte[] text = toMe.doFinal("burn me".getBytes(StandardCharsets.UTF_8));
        byte[] meta = (new JSONArray().put("3_0_2").put(dana.publicId).put("0").put(1).put(1).put(1).put("901")
                .put("tag").put("").put(0).put(5).toString() + "\0").getBytes(StandardCharsets.UTF_8);
        dana.send("SendMsgToUser", me.userId, 0, 901L, 1, 30, text.length, Base64.getEncoder().encodeToString(text),
                meta.length, Base64.getEncoder().encodeToString(meta));
        OnlineUser.until(() -> chat.messages.size() == 1 && shown(chat, context).lockBeginTime != null); // its lock starts
        tick(context);
        assertNotEquals(10, shown(chat, context).isDeleteFromRemote);

        // the clock stand-in: ten minutes pass (its lock start moves back), then the alarm's next tick burns it
        ChatGroupMessage read = shown(chat, context);
        ChatGroupMessageTableOperation.setLockBeginTimeByMsgIdAndKexinId(context, 901L,
                ChatGroupMessageTableOperation.toSecondsString(Double.parseDouble(read.lockBeginTime) * 1000 - 600000), read.kexinId);
        tick(context);
        assertEquals(10, shown(chat, context).isDeleteFromRemote);
        // the open chat reloads (the core confirms the burn notice sent), and so does a reopened one: the row
        // shows that the text burnt, not the text
        String burnt = context.getString(R.string.chat_text_soft_delete_receive);
        OnlineUser.until(() -> burnt.equals(firstRowText(chat)));
        assertEquals(burnt, firstRowText(dana.openChat()));
        JSONArray told;
        do {
            told = dana.expect("OnMessageIn");
        } while (8 != told.getInt(2)); // past the delivery and read notices
        assertEquals(told.toString(), 12, told.getInt(1));
        dana.close();
    }

    @Test
    public void levelChosenOnTheChatScreenGoesWithTheNextTextWhichCanBeEdited() throws Exception {
        OnlineUser.Peer dana = new OnlineUser.Peer(me.server, "dana");
        Context context = me.session.getAppContext();
        dana.chatFriendOf(me, "Dana");
        ChatListViewActivity chat = dana.openChat();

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

    /** the chat's received row as stored */
    private static ChatGroupMessage shown(ChatListViewActivity chat, Context context) {
        return ChatGroupMessageTableOperation.getMessageById(context, chat.messages.get(0).id);
    }

    /** the text the chat's first row shows */
    private static String firstRowText(ChatListViewActivity chat) {
        return ((ChatMessageViewHolder) chat.adapter.getView(0, null, chat.listView).getTag()).messageText.getText().toString();
    }

    /** the repeating alarm the login scheduled (ClientInstCallback) fires: its time came */
    private static void tick(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation == AlarmReceiver.alarmIntent) {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
