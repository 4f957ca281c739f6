/*
 * Deletes the private chat groups of a conversation together with their messages, then clears the
 * conversation's notification and broadcasts a bottom-count refresh. suffixOf is a standalone
 * helper that trims the front of an id string.
 */
package app.chat.maintenance;

import android.content.Context;

import app.call.intercept.BroadcastSender;
import app.notify.GlobalNotificationCanceller;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;

import java.util.List;

public class MessagePurger {

    /**
     * Keeps the last 2*len/3 characters, using integer arithmetic. A 9-character id starts at 9 -
     * 6 = 3 and keeps 6 characters, and a 10-character id starts at 10 - 6 = 4 and also keeps 6.
     * An empty id comes back unchanged.
     */
    public static String suffixOf(String id) {
        int len = id.length();
        if (len <= 0) return id;
        int from = len - 2 * len / 3;
        return id.substring(from);
    }

    public void purgeMessages(Context context, String user, int groupType, long conversationId) {
        PurgeRequest request = new PurgeRequest();
        request.key = user;

        // fetchMessageIds reduces request.key to digits as a side effect, but the ids come only
        // from conversationId and groupType. Each id names a chat group row, which is deleted
        // before its messages.
        List<Integer> messageIds = request.fetchMessageIds(context, request, groupType, conversationId);
        for (Integer ids : messageIds) {
            ChatGroupTable.deleteById(ids, context);
            ChatGroupMessageTableOperation.deleteAllByChatGroupId(ids, context);
        }
        // The notification id is the conversation id cast to int, so only its low 32 bits are
        // used.
        GlobalNotificationCanceller.cancelById((int) conversationId);
        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
    }


    /**
     * Runs the same steps as purgeMessages.
     */
    public void purgeGroupMessages(Context context, String user, int groupType, long conversationId) {
        PurgeRequest request = new PurgeRequest();
        request.key = user;

        List<Integer> messageIds = request.fetchMessageIds(context, request, groupType, conversationId);
        for (Integer ids : messageIds) {
            ChatGroupTable.deleteById(ids, context);
            ChatGroupMessageTableOperation.deleteAllByChatGroupId(ids, context);
        }
        GlobalNotificationCanceller.cancelById((int) conversationId);
        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
    }

}
