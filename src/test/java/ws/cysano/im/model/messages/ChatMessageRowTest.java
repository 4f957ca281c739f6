package ws.cysano.im.model.messages;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.chatgroup.ChatGroupMessageList;
import app.chatgroup.cache.PendingMessageCache;
import app.crypto2.KeyManager;
import app.session.UserSession;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.DatabaseHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ws.cysano.im.ui.chat.meta_model.MsgMeta;

/** J12/J17: a chat message row, its lock on the wire, and the send that is never acknowledged. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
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
    public void timedLockArrivesAsSent() throws Exception {
        int[][] levels = {{1, 5}, {1, 30}, {1, 43200}, {2, 0}, {0, 0}};
        for (int[] level : levels) {
            ChatGroupMessage out = new ChatGroupMessage();
            out.lockLevel = level[0];
            out.lockTime = String.valueOf(level[1]);
            // the meta as GroupMessageSender.buildMeta lays it out
            JSONArray meta = new JSONArray().put("3_0_2").put(9).put(0).put(out.convertIphoneLockLevel()).put(1)
                    .put(1).put(77).put("tag").put("").put(0).put(out.getSenderYellowTime());
            ChatGroupMessage in = new ChatGroupMessage();
            in.setFromIphoneLockLevel(new MsgMeta((meta.toString() + "\0").getBytes()).lockLevel);
            assertEquals(level[0], in.lockLevel);
            if (1 == level[0]) {
                assertEquals(out.lockTime, in.lockTime);
            }
        }
    }

    @Test
    public void unacknowledgedSendIsMarkedFailed() throws Exception {
        sent("no answer", 2002L);
        sent("answered", 2003L);
        PendingMessageCache.timeoutMillis = 50;
        PendingMessageCache lost = new PendingMessageCache(2002L, context);
        PendingMessageCache acked = new PendingMessageCache(2003L, context);
        lost.save();
        acked.save();
        // what MessageDispatcher.onMessageAcknowledged does for the second one
        ChatGroupMessageTableOperation.updateUnreadFlagByMsgId(context, 2003L, 3);
        PendingMessageCache.pendingMessages.remove(2003L);
        lost.join();
        acked.join();
        ChatGroupMessageList list = new ChatGroupMessageList();
        list.loadMessages(context, 7, 10, 5, false);
        assertEquals(0, list.get(0).isReadedFlag);
        assertEquals(3, list.get(1).isReadedFlag);
    }
}
