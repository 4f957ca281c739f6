package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.chat.groupsend.IncomingMsgHandler;
import app.chat.util.EmoticonSpans;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;

import java.util.HashMap;

import org.junit.Test;
import user.profile.FileRecord;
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

/**
 * In a chat's history (from the chat screen's menu) a time row opens the chat from that time; a word typed in its
 * search finds the stored (encrypted) message and its row opens that chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KexinApp.class)
public class ChatHistorySearchTest {

    @Test
    public void keywordFindsTheMessageAndOpensTheChatThere() throws Exception {
        UserSession session = OnlineUser.signIn();
        Context context = session.getAppContext();
        FileRecord account = OnlineUser.saveFirstUser(context);
        assertEquals(OnlineUser.USER, account.recordId);
        int authority = session.getCurrentUserId();
        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, 9001L, 0, authority, 9001L);
        store("meet at the crag", 1, chat, 701L, context, authority);
        store("bring rope", 0, chat, 702L, context, authority);

        // the chat screen's menu: search; then the history screen's search box
        ChatListViewActivity screen = Robolectric.buildActivity(ChatListViewActivity.class,
                new Intent(context, ChatListViewActivity.class).putExtra("chatGroupId", chat.id)
                        .putExtra("groupId", chat.groupId).putExtra("groupType", 0)).setup().get();
        screen.findViewById(R.id.chat_top_right_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ChatRecordSearchActivity history = Robolectric.buildActivity(ChatRecordSearchActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView times = history.findViewById(R.id.chat_record_search_listview);
        times.performItemClick(times.getAdapter().getView(0, null, times), 0, 0); // "1 day"
        Intent day = shadowOf(history).getNextStartedActivity();
        assertEquals(chat.id, day.getIntExtra("chatGroupId", 0));
        history.findViewById(R.id.chat_record_search_search_relativelayout).performClick();
        ChatRecordInputSearchActivity search = Robolectric.buildActivity(ChatRecordInputSearchActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.messages_search_edittext)).setText("crag");
        ListView list = search.findViewById(R.id.chat_search_listview);
        OnlineUser.until(() -> search.adapter.items != null && !search.adapter.items.isEmpty());
        assertEquals(1, search.adapter.items.size());
        assertEquals("meet at the crag", search.adapter.items.get(0).message.message);

        View row = search.adapter.getView(0, null, list);
        row.performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatListViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chat.id, open.getIntExtra("chatGroupId", 0));
        assertEquals(chat.groupId, open.getStringExtra("groupId"));
    }

    /** a text row as the chat keeps it: the text, and its searchable form without emoticon codes */
    private static void store(String text, int isSelf, ChatGroup chat, long msgId, Context context, int authority) {
        HashMap<Integer, String> codes = EmoticonSpans.extractCodes(text);
        ChatGroupMessageTableOperation.insertMessage(ChatGroupMessage.getInstance(text, 0, isSelf, chat.groupId, 1, 3,
                chat.id, null, codes.get(1), 0, codes.get(2), "0", msgId), context, authority);
    }
}
