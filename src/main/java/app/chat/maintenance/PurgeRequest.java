/*
 * Carries a user key for a purge and looks up the private chat group ids of a conversation.
 * fetchMessageIds first rewrites the given request's key to digits only, although the lookup
 * itself does not use the key.
 */
package app.chat.maintenance;

import android.content.Context;

import app.telvivex.db.ChatGroupTable;
import app.util.PhoneNumberHelper;

import java.util.List;

public class PurgeRequest {
    public String key;

    public final void transformKey(PurgeRequest request) {
        request.key = PhoneNumberHelper.extractDigits(request.key);
    }

    public List<Integer> fetchMessageIds(Context context, PurgeRequest request, int groupType, long conversationId) {
        transformKey(request);
        return ChatGroupTable.getPrivateGroupIds(conversationId, groupType);
    }


}
