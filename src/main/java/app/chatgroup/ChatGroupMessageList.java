/*
 * A list of ChatGroupMessage that does no querying itself: each method passes this list to one
 * static ChatGroupMessageTableOperation call, so whatever the list holds afterwards is decided
 * there. Method names here differ from the helpers they call, e.g. markMessagesRead calls
 * loadType2Messages and removeMessages calls loadMessagesFromId.
 */
package app.chatgroup;

import android.content.Context;

import app.telvivex.db.ChatGroupMessageTableOperation;

import java.util.ArrayList;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatGroupMessageList extends ArrayList<ChatGroupMessage> {
    private static final long serialVersionUID = 1L;

    /**
     * Arguments are reordered for the helper, with context placed after num.
     */
    public void loadMessages(Context context, int chatGroupId, int num, int desc, boolean isQueryHide) {
        ChatGroupMessageTableOperation.initMessageList(this, chatGroupId, num, context, desc, isQueryHide);
    }

    public void searchMessages(Context context, int chatGroupId, String locationString, int cont) {
        ChatGroupMessageTableOperation.loadMessagesFromSearchTime(this, chatGroupId, locationString, context, cont);
    }

    public void loadMessagesBefore(Context context, int chatGroupId, int time, int count) {
        ChatGroupMessageTableOperation.loadMessagesBySearchTimePoint(this, chatGroupId, time, context, count);
    }

    public void removeMessages(long preLoadId, int count) {
        ChatGroupMessageTableOperation.loadMessagesFromId(this, preLoadId, count);
    }

    public void loadMessagesSince(Context context, int chatGroupId, Long locationId, int count) {
        ChatGroupMessageTableOperation.loadMessagesForSearchBefore(this, chatGroupId, locationId, context, count);
    }

    /**
     * This helper takes chatGroupId before the list, unlike the other calls.
     */
    public void loadUnreadMessages(Context context, int chatGroupId, int count) {
        ChatGroupMessageTableOperation.loadUnreadMessages(chatGroupId, this, context, count);
    }

    public void markMessagesRead(Context context, int chatGroupId) {
        ChatGroupMessageTableOperation.loadType2Messages(this, context, chatGroupId);
    }
}
