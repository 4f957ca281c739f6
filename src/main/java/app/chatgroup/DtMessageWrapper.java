/*
 * Pairs a DtMessage with a long id and two int codes; note the constructor takes sendType before
 * status.
 */
package app.chatgroup;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

public class DtMessageWrapper {
    public long id;
    public DtMessage message;
    public int status;
    public int sendType;

    public DtMessageWrapper(long id, DtMessage message, int sendType, int status) {
        super();
        this.id = id;
        this.message = message;
        this.status = status;
        this.sendType = sendType;
    }
}
