/*
 * Keeps one process-wide FIFO of intents that are started one at a time through the stored
 * context. It also holds a map of MessageRecord objects keyed by message id. The callback built in
 * the constructor calls advanceQueue, which polls the next intent and starts it with
 * activityRunning set, or clears activityRunning when the queue is empty. A record added by
 * registerHandler stays in the map until unregisterHandler writes it to the database and drops it,
 * or removeHandler drops it without writing.
 */
package app.session;

import android.content.Context;
import android.content.Intent;

import app.friends.MessageRecord;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class ActivityIntentQueue {

    public static ActivityIntentQueue instance;
    public Context appContext;
    public Queue<Intent> pendingIntents;
    public HashMap<Integer, MessageRecord> pendingHandlers;
    public boolean activityRunning;

    // starts the next queued intent when invoked
    public QueueCallback queueCallback;

    public ActivityIntentQueue(Context context) {
        appContext = context;
        pendingIntents = new LinkedList<Intent>();
        pendingHandlers = new HashMap<Integer, MessageRecord>();
        queueCallback = new QueueCallback() {

            @Override
            public void onActivityFinished(Context callbackContext) {
                advanceQueue(ActivityIntentQueue.this);
            }
        };
    }

    /**
     * The context given on the first call is kept; contexts passed later are ignored.
     */
    public static synchronized ActivityIntentQueue getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityIntentQueue(context);
        }

        return instance;
    }

    public MessageRecord getHandler(int messageId) {
        return pendingHandlers.get(messageId);
    }

    public void registerHandler(MessageRecord messageRecord) {
        // An existing record for the same id is kept and the new one is ignored, not swapped in.
        if (pendingHandlers.get(messageRecord.messageId) == null) {
            pendingHandlers.put(messageRecord.messageId, messageRecord);
        }
    }

    public void unregisterHandler(int messageId) {
        MessageRecord messageRecord = getHandler(messageId);
        if (messageRecord != null) {
            // The record is written to the database before it leaves the map; an unknown id does
            // nothing.
            messageRecord.insertDb(appContext);
            pendingHandlers.remove(Integer.valueOf(messageId));
        }
    }

    /** Drops the pending record of a message already deleted from the database. */
    public void removeHandler(int messageId) {
        pendingHandlers.remove(Integer.valueOf(messageId));
    }

    public static void advanceQueue(ActivityIntentQueue queue) {
        queue.startNextIntent();
    }

    public final void startNextIntent() {
        // poll returns null on an empty queue, which takes the else branch.
        Intent nextIntent = pendingIntents.poll();

        if (nextIntent != null) {
            activityRunning = true;
            appContext.startActivity(nextIntent);
        } else {
            activityRunning = false;
        }
    }

    public interface QueueCallback extends Serializable {
        void onActivityFinished(Context context);
    }
}
