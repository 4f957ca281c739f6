/*
 * Sends a save request for the message held by the owning MessageDialogListener when its confirm
 * button is clicked, then records the request locally by writing 10 into that message's data5
 * column.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.view.View;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.groupsend.SendMsgUtil;

public class ApplySaveListener implements View.OnClickListener {
    public final MessageDialogListener dialogListener;

    public ApplySaveListener(MessageDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View arg0) {
        // Long.parseLong throws NumberFormatException on a non-numeric kexinId, which ends the
        // click before anything is sent or written.
        long targetCardNum = Long.parseLong(dialogListener.message.kexinId);
        long messageId = dialogListener.message.jucoreMsgId;

        int msgFromType = 18;

        long fileId = dialogListener.message.fileObjectId;

        SendMsgUtil.sendRequestSave(targetCardNum, messageId, msgFromType, fileId);

        ChatGroupMessageTableOperation.updateLongColumnById(dialogListener.activity,
                dialogListener.message.id, 10L, "data5");
    }

}
