/*
 * Decides whether a group message was already handled. It keeps a process-wide set of keys, each
 * joining the message's jucore id, the local user id and the group type. The set lives in a static
 * map, so every instance shares it and it lasts as long as the process.
 */
package app.chat.util;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import app.telvivex.db.ChatGroupMessageTableOperation;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;

public class MessageDeduplicator {

    public static ConcurrentHashMap<String, String> seenKeys = new ConcurrentHashMap<>();

    /**
     * Returns true, meaning treat as a duplicate, when the self-joined lookup finds no message.
     * Returns false for groupType 0 without recording anything. Otherwise returns true only if
     * this key was recorded before.
     */
    public boolean isDuplicateGroupMessage(Context context, long messageId, long myUserId) {
        ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTableOperation.getSelfJoinedMessageByMsgId(messageId);
        if (chatGroupChatGroupMessage == null)
            return true;

        int groupType = chatGroupChatGroupMessage.cg.groupType;
        if (groupType == 0) {
            return false;
        }

        long jucoreMessageId = chatGroupChatGroupMessage.cgm.jucoreMsgId;

        // For example, id 1234, user 56 and type 2 give the key "1234_56_2".
        String lookupKey = new StringBuffer().append(jucoreMessageId).append("_").append(myUserId).append("_").append(groupType).toString();
        return markSeen(lookupKey);
    }

    /**
     * putIfAbsent is atomic, so among concurrent callers with the same key exactly one gets false
     * and records it. The stored value is never read.
     */
    public final boolean markSeen(String item) {
        if (seenKeys.putIfAbsent(item, "") != null) {
            return true;
        }
        return false;
    }
}
