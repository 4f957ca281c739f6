/*
 * Callbacks for incoming direct and group messages and for a message acknowledged by its id.
 */
package app.message.listener;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public interface MessageListener {
    void onMessageReceived(IncomingMessage msg);
    void onMessageAcknowledged(long id);
    void onGroupMessageReceived(IncomingGroupMessage msg);
}
