package ws.cysano.im.model.messages;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.chatgroup.ChatGroupMessageList;
import app.chatgroup.cache.PendingMessageCache;
import app.telvivex.db.ChatGroupMessageTableOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ws.cysano.im.ui.OnlineUser;

/** A chat message row, and the send that is never acknowledged (TextChatTest: the acknowledged one). */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageRowTest {

    private Context context;

    @Before
    public void signedIn() {
        context = OnlineUser.signInAfresh().getAppContext();
    }

    private ChatGroupMessage sent(String text, long jucoreMsgId) {
        ChatGroupMessage msg = ChatGroupMessage.getInstance(text, 0, 1, "42", 10, 1, 7, null, null, 0, "", "30",
                jucoreMsgId);
        msg.fileTimeDuration = 12;
        msg.giftType = 3;
        ChatGroupMessageTableOperation.insertMessage(msg, context, OnlineUser.USER);
        return msg;
    }

    @Test
    public void storedMessageReadsBackForItsChat() {
        sent("hello there", 1001L);
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadMessages(context, 7, 10, OnlineUser.USER, false);
        assertEquals(1, list.size());
        ChatGroupMessage back = list.get(0);
        assertEquals("hello there", back.message);
        assertEquals(0, back.messageType);
        assertEquals(1001L, back.jucoreMsgId);
        assertEquals(10, back.isReadedFlag);
        assertEquals(1, back.lockLevel);
        assertEquals(12L, back.fileTimeDuration);
        assertEquals(3, back.giftType);
    }

    @Test
    public void unacknowledgedSendIsMarkedFailed() throws Exception {
        sent("no answer", 2002L);
        PendingMessageCache.timeoutMillis = 50;
        PendingMessageCache lost = new PendingMessageCache(2002L, context);
        lost.save();
        lost.join();
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadMessages(context, 7, 10, OnlineUser.USER, false);
        assertEquals(0, list.get(0).isReadedFlag);
    }
}
