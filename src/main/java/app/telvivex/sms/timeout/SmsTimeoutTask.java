/*
 * Timer task that marks a sent private-number message as failed when no success report claimed it
 * in time. pendingMsgIds holds the outstanding message ids. Whichever of this task or
 * SmsStatusHandler's success branch removes an id first handles that message, and the other
 * returns.
 */
package app.telvivex.sms.timeout;

import android.content.Context;
import android.os.Bundle;

import app.analytics.DtAnalytics;
import app.call.intercept.BroadcastSender;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.gateway.TelviVexGateway;
import app.util.Logger;

import java.util.HashSet;
import java.util.TimerTask;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class SmsTimeoutTask extends TimerTask {
    public long msgId;
    public Context context;
    public String targetNumber;
    public String phoneNumber;

    /**
     * Only add, remove and contains are synchronized on the set. A remove that returns true is the
     * claim that both sides rely on.
     */
    public static HashSet<Long> pendingMsgIds = new HashSet<Long>() {
        @Override
        public synchronized boolean add(Long id) {
            return super.add(id);
        }

        @Override
        public synchronized boolean remove(Object id) {
            return super.remove(id);
        }

        @Override
        public synchronized boolean contains(Object id) {
            return super.contains(id);
        }
    };

    public SmsTimeoutTask(long msgId, Context context, String targetNumber, String phoneNumber) {
        this.msgId = msgId;
        this.context = context;
        this.targetNumber = targetNumber;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void run() {
        Logger.logInfo("BriveToSmsTimeoutTimeTask", "BriveToSmsTimeoutTimeTask run() msgId = " + msgId);
        // Ids of zero or less are ignored, as are ids a status report has already claimed.
        if (msgId <= 0 || !pendingMsgIds.remove(msgId)) {
            return;
        }
        // The gateway reset runs even when the message row no longer exists.
        TelviVexGateway.resetGateway(targetNumber, phoneNumber);
        ChatGroupMessage chatGroupMessage = ChatGroupMessageTableOperation.getSelfMessageByMsgId(context, msgId);
        if (chatGroupMessage == null) {
            return;
        }

        // 102 is the MMS message type
        if (102 == chatGroupMessage.messageType) {
            // Both branches write flag value 0. MMS rows go through markReadedSelf12 and all other
            // rows through markReadedSelf10.
            ChatGroupMessageTableOperation.markReadedSelf12(context, msgId, 0);
        } else {
            ChatGroupMessageTableOperation.markReadedSelf10(context, msgId, 0);
        }
        // Listeners receive the message id under the key jucoreMsgId.
        Bundle bundle = new Bundle();
        bundle.putLong("jucoreMsgId", msgId);
        BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_UPDATE_VIRTUAL_NUMBER_SEND_STATUS, context, bundle);
        DtAnalytics.trackEventNoLabel("message","chat_phone_send_text_fail_timeout");
        DtAnalytics.trackEventNoLabel("category_message","send_sms_fail_timeout");

    }
}
