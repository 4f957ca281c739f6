/*
 * Holds an incoming message together with its group peer and user id.
 */
package app.circle.msg;

import app.friends.GroupInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class PendingMessage {
    public IncomingMessage message;
    public GroupInfo peer;
    public long userId;
}
