package app.chat.groupsend;

import android.content.Context;

import app.chat.util.DateTimeUtils;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.Logger;

import org.json.JSONArray;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * Read flags for several of our messages at once (text command 14, meta: the message ids): each
 * gets what a single read flag (subtype 2) does.
 */
public class BatchReadsHandler {

    public void handleBatchReads(JSONArray contentArray, long senderId, Context context,
            IJucoreServiceCallback callback, long msgFlag) {
        String readTime = DateTimeUtils.formatEpochSecondsDateTimeLong(System.currentTimeMillis() / 1000);
        for (int i = 0; i < contentArray.length(); i++) {
            long msgId = contentArray.optLong(i);
            if (0 == msgId) {
                continue;
            }
            Logger.logInfo("BatchReadsHandler", "msgId = " + msgId + " userId = " + senderId);
            ChatGroupMessageTableOperation.incrementReadedCount(context, msgId, 4);
            ChatGroupMessage selfMsg = ChatGroupMessageTableOperation.getSelfMessageByMsgId(context, msgId);
            if (selfMsg != null && 1 == selfMsg.lockLevel) {
                ChatGroupMessageTableOperation.setLockBeginTimeBySelfMsgId(context, msgId, DateTimeUtils.nowUnixSeconds());
            }
            ChatGroupMessageTableOperation.updateColumnBySelfMsgId(context, msgId, readTime, "senderReceivedReceiverReadTime");
        }
        if (callback != null && contentArray.length() > 0) {
            callback.newCmdMessage();
        }
    }
}
