/*
 * Handles the result of a normal SMS send: on any result code other than RESULT_OK it writes 10
 * into the message's isReadedFlag and broadcasts NORMAL_SMS_DELIVERED_ACTION, which the chat list
 * receiver turns into a list refresh.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.ChatGroupMessageTableOperation;

public class NormalSmsDeliveryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                break;

            default:
                // -1 means the intent had no "id" extra, and then no row is updated and nothing is
                // broadcast.
                long msgId = intent.getLongExtra("id", -1);

                if (-1 != msgId) {
                    // A null Context is passed for the database update, while the broadcast uses
                    // the received context.
                    ChatGroupMessageTableOperation.updateLongColumnById(null,
                            msgId,
                            10L,
                            "isReadedFlag");
                    BroadcastSender.sendBroadcast(
                            "NORMAL_SMS_DELIVERED_ACTION",
                            context);
                }

                break;
        }
    }
}
