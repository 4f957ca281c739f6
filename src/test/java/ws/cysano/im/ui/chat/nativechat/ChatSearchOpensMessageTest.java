package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.chat.groupsend.IncomingMsgHandler;
import app.chat.listview.adapter.ChatMessageViewHolder;
import app.chat.util.EmoticonSpans;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.OnlineUser;

/** The chat opened from a history search hit shows that message marked, and its "next" steps to the other hit. */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchOpensMessageTest {

    @Test
    public void chatOpensAtTheHitAndStepsToTheNext() throws Exception {
        UserSession session = OnlineUser.signIn();
        Context context = session.getAppContext();
        OnlineUser.saveFirstUser(context);
        int authority = session.getCurrentUserId();
        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, 9001L, 0, authority, 9001L);
        store("the crag at dawn", chat, 701L, context, authority);
        store("bring rope", chat, 702L, context, authority);
        store("crag closed today", chat, 703L, context, authority);

        ChatRecordInputSearchActivity search = Robolectric.buildActivity(ChatRecordInputSearchActivity.class,
                new Intent(context, ChatRecordInputSearchActivity.class).putExtra("cg", chat)).setup().get();
        ((EditText) search.findViewById(R.id.messages_search_edittext)).setText("crag");
        ListView list = search.findViewById(R.id.chat_search_listview);
        OnlineUser.until(() -> search.adapter.items != null && 2 == search.adapter.items.size());
        long newer = search.adapter.items.get(0).message.id;
        long older = search.adapter.items.get(1).message.id;
        list.performItemClick(search.adapter.getView(1, null, list), 1, search.adapter.getItemId(1));
        Intent open = shadowOf(search).getNextStartedActivity();

        ChatListViewActivity chatScreen = Robolectric.buildActivity(ChatListViewActivity.class, open).setup().get();
        assertEquals(Collections.singletonList(older), chatScreen.adapter.searchResultIds);
        ChatMessageViewHolder hit = row(chatScreen, older);
        assertEquals(View.VISIBLE, hit.rightButton.getVisibility());
        assertEquals(View.GONE, row(chatScreen, newer).rightButton.getVisibility());

        hit.rightButton.performClick();
        assertEquals(Collections.singletonList(newer), chatScreen.adapter.searchResultIds);
    }

    private static ChatMessageViewHolder row(ChatListViewActivity chatScreen, long id) {
        for (int i = 0; i < chatScreen.adapter.getCount(); i++) {
            if (chatScreen.adapter.getItem(i).id == id) {
                return (ChatMessageViewHolder) chatScreen.adapter.getView(i, null, chatScreen.listView).getTag();
            }
        }
        throw new AssertionError("message " + id + " not shown");
    }

    /** an own text row as the chat keeps it: the text, and its searchable form without emoticon codes */
    private static void store(String text, ChatGroup chat, long msgId, Context context, int authority) {
        HashMap<Integer, String> codes = EmoticonSpans.extractCodes(text);
        ChatGroupMessageTableOperation.insertMessage(ChatGroupMessage.getInstance(text, 0, 1, chat.groupId, 1, 3,
                chat.id, null, codes.get(1), 0, codes.get(2), "0", msgId), context, authority);
    }
}
