package app.message.secure;

import android.content.Context;

import app.chat.util.GroupMessageDeleter;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.Logger;

import org.json.JSONArray;

public class DeleteMessageHandler {
    /**
     * Deletes messages from an array that holds message ids at even positions
     * and the matching strings at odd positions.
     */
    public void deleteMessagesByIds(JSONArray array, Context context) {
        // An odd trailing element is ignored, so length 5 gives 2 pairs. optLong yields 0 for a
        // missing or non-numeric id.
        int pairCount = array.length() / 2;
        for (int i = 0; i < pairCount; i++) {
            long msgId = array.optLong(i * 2);
            String filePath = array.optString((i * 2) + 1);
            ChatGroupMessageTableOperation.lockAndMarkDeletedFromRemote(context, msgId, filePath, 1);
            Logger.logInfo("Deleted at DT", "msgId = " + msgId);
            GroupMessageDeleter.deleteSynchronizedMessage(msgId, false);
        }
    }

    /**
     * Deletes messages when the notification contains ids and one string shared by all of them.
     */
    public void deleteMessagesWithPath(JSONArray array, String path, Context context) {
        if (array != null && array.length() > 0) {
            // All ids are marked in one batch before each is deleted individually.
            ChatGroupMessageTableOperation.updateLockAndDeleteBatch(context, array, path, 1);
        }
        for (int i = 0; array != null && i < array.length(); i++) {
            long msgId = array.optLong(i);
            GroupMessageDeleter.deleteSynchronizedMessage(msgId, false);
        }
    }
}
