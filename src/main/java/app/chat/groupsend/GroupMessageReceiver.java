package app.chat.groupsend;

import android.content.Context;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * Messages of type 101: the edited texts GroupMessageSender.sendEncryptedToUser sends. They
 * replace the text of the message they name (meta mainMsgID).
 */
public class GroupMessageReceiver {

    public void receiveMessage(Context context, IncomingMessage incomingMessage, IJucoreServiceCallback cb,
            IncomingGroupMessage igm) {
        new EditTextMessageReceiver().receiveText(context, incomingMessage, cb, igm);
    }
}
