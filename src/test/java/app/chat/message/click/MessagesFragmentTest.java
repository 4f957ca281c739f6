package app.chat.message.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.groupsend.IncomingMsgHandler;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.ui.dialog.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.OnlineUser;

/** The conversation list shows a chat that has a message; a long press deletes the chat. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    @Test
    public void chatWithAMessageIsListedAndCanBeDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        OnlineUser.saveFirstUser(context);
        OnlineUser.signIn().hasVerifiedNumber = false; // signed in, not online
        int user = UserSession.getInstance().getCurrentUserId();
        // a text that came in from a friend (user 10000002)
        ChatGroup chat = IncomingMsgHandler.buildChatGroup(context, 10000002L, 0, user, 10000002L);
        ChatGroupMessage text = ChatGroupMessage.getInstance("see you at five", 0, 0, "10000002", 0, 0, chat.id,
                null, null, 0, "", "0", 0L);
        ChatGroupMessageTableOperation.insertMessage(text, context, user);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MessagesFragment list = (MessagesFragment) main.pagerAdapter.fragments.get(0);
        RecyclerView rows = list.recyclerView;
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.getLayoutManager().findViewByPosition(0);
        assertEquals("see you at five", ((TextView) row.findViewById(R.id.message_desc_view)).getText().toString());

        row.performLongClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(actions).clickOnItem(1); // the chat's menu: call, delete, cancel
        MessageDialog confirm = (MessageDialog) ShadowDialog.getLatestDialog();
        confirm.negativeButton.performClick(); // "yes"
        ShadowLooper.idleMainLooper();

        assertTrue(ChatGroupMessageTableOperation.getMessagesByChatGroupId(context, chat.id).isEmpty());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
    }
}
