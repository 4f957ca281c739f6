package ws.cysano.im.model.messages;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.chatgroup.ChatGroupMessageList;
import app.chatgroup.cache.PendingMessageCache;
import app.crypto2.KeyManager;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12: a chat message row, and the send that is never acknowledged (TextChatTest: the acknowledged one). */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageRowTest {

    private Context context;

    @Before
    public void freshDb() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
        context.deleteDatabase("kexin.db");
        // what the app's start and a local login leave: the session's context and the user's key
        UserSession.getOrCreate(context);
        KeyManager.keyChain = null;
        new KeyManager().addFirstUserKey(5);
    }

    @After
    public void close() {
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.closeAll();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.openHelper = null;
    }

    private ChatGroupMessage sent(String text, long jucoreMsgId) {
        ChatGroupMessage msg = ChatGroupMessage.getInstance(text, 0, 1, "42", 10, 1, 7, null, null, 0, "", "30",
                jucoreMsgId);
        msg.fileTimeDuration = 12;
        msg.giftType = 3;
        ChatGroupMessageTableOperation.insertMessage(msg, context, 5);
        return msg;
    }

    @Test
    public void storedMessageReadsBackForItsChat() {
        sent("hello there", 1001L);
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadMessages(context, 7, 10, 5, false);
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
        list.loadMessages(context, 7, 10, 5, false);
        assertEquals(0, list.get(0).isReadedFlag);
    }
}
