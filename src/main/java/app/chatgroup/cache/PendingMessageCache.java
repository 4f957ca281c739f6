package app.chatgroup.cache;

import android.content.Context;

import app.chat.groupsend.IncomingMsgHandler;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a sent message (by jucoreMsgId) pending until the server acknowledges it:
 * MessageDispatcher.onMessageAcknowledged marks the row delivered (flag 3) and removes it here.
 * A message still pending when the wait runs out is marked failed (isReadedFlag 0, only while it
 * is still 10, sending) and the chat screen is refreshed. MsgCache resends within that time.
 */
public class PendingMessageCache extends Thread {

    /** jucoreMsgId of each pending message, with the time it was sent */
    public static ConcurrentHashMap<Long, Long> pendingMessages = new ConcurrentHashMap<Long, Long>();

    /** how long a sent message may wait for its acknowledgement */
    public static long timeoutMillis = 90 * 1000L;

    private final long jucoreMsgId;
    private final Context context;

    public PendingMessageCache(long jucoreMsgId, Context context) {
        this.jucoreMsgId = jucoreMsgId;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        setDaemon(true);
    }

    /** records the message as pending and starts waiting for its acknowledgement */
    public void save() {
        pendingMessages.put(jucoreMsgId, System.currentTimeMillis());
        start();
    }

    @Override
    public void run() {
        pendingMessages.putIfAbsent(jucoreMsgId, System.currentTimeMillis());
        try {
            Thread.sleep(timeoutMillis);
        } catch (InterruptedException e) {
            return;
        }
        if (null != pendingMessages.remove(jucoreMsgId)) {
            Logger.logInfo("PendingMessageCache", "no ack, send failed. msgId = " + jucoreMsgId);
            ChatGroupMessageTableOperation.updateUnreadFlagByMsgId(context, jucoreMsgId, 0);
            IncomingMsgHandler.sendRefreshMessage();
        }
    }
}
