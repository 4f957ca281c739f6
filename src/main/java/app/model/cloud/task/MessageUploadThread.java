package app.model.cloud.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.chat.groupsync.BcbUploadThread;
import app.message.restore.MessageBlockList;

/**
 * Uploads the message file at index one at a time, for the message backup run by
 * CMCoreService.uploadMessageFiles: the transfer is BcbUploadThread's, and its result goes back
 * to the service as what 203 (arg1 index, obj completed, arg2 the item index or -1) instead of
 * 103, so the service chains the next item itself. Other messages (106: no connection) pass as
 * they are.
 */
public class MessageUploadThread extends BcbUploadThread {

    public MessageUploadThread(Context context, String name, MessageBlockList list, int index, final Handler handler) {
        super(context, list, index, new Handler(handler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message out = Message.obtain(msg);
                out.setTarget(handler);
                if (msg.what == 103) {
                    out.what = 203;
                }
                handler.sendMessage(out);
            }
        });
    }
}
