/*
 * Closes an activity that shows a single message once that message goes away. A delete-file
 * broadcast finishes the activity as soon as one of the listed ids equals messageId, and a
 * friend-data broadcast finishes it when the message's sender is removed. The two-argument
 * constructor leaves message null, so with it only the delete-file path can close the screen.
 * registerReceivers must be called before any of this is delivered.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import app.call.intercept.BroadcastSender;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class MsgDeleteBroadcastReceiver extends BroadcastReceiver {
    public Activity activity;
    /**
     * Compared against each id in a delete-file broadcast after parsing.
     */
    public long messageId;
    public ChatGroupMessage message;

    public MsgDeleteBroadcastReceiver(Activity activity, long messageId,
            ChatGroupMessage message) {
        this.activity = activity;
        this.messageId = messageId;
        this.message = message;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        if (BroadcastSender.ACTION_DELETE_FILE.equals(intent.getAction())) {
            // The ids arrive as decimal strings. Long.parseLong throws NumberFormatException on
            // any entry that is not a number, and a broadcast without extras fails at the bundle
            // access.
            String[] ids = (String[]) bundle
                    .getSerializable("jucoreMsgIdStringArray");

            for (String id : ids) {
                // The loop stops at the first match, so the activity is finished at most once per
                // broadcast.
                if (Long.parseLong(id) == this.messageId) {
                    this.activity.finish();

                    return;
                }
            }
        } else if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(intent
                .getAction())) {
            if (bundle != null) {
                boolean isDelete = bundle.getBoolean("isDelete");
                final long kexinId = bundle.getLong("kexinId");
                final long kid = bundle.getLong("kId");

                // Only a message with isSelf == 0 whose kexinId string parses to the removed
                // kexinId closes the screen, and only when isDelete is set.
                if (isDelete && this.message != null && this.message.isSelf == 0
                        && Long.parseLong(this.message.kexinId) == kexinId) {
                    this.activity.finish();
                }
            }
        }
    }

    /**
     * Both actions are delivered to this same instance, and onReceive tells them apart by action.
     */
    public void registerReceivers() {
        IntentFilter filterDelete = new IntentFilter(
                BroadcastSender.ACTION_DELETE_FILE);
        IntentFilter filterDeleteFriend = new IntentFilter(
                BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);

        register(filterDelete);
        register(filterDeleteFriend);
    }

    private void register(IntentFilter filter) {
        // From API 33 on, RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.registerReceiver(this, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.activity.registerReceiver(this, filter);
        }
    }

    /**
     * message stays null here, so the friend-removal check in onReceive never finishes the
     * activity.
     */
    public MsgDeleteBroadcastReceiver(Activity activity, long messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }
    
}
