package message.cache;

import java.io.Serializable;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

/*
 * cached message waiting to be resent.
 */

public class CachedMsg implements Serializable {
    private static final long serialVersionUID = -957942079746803364L;
    public int chatType; // 0 msg to user; 1, msg to group
    public long cachedTime;
    public long chatId;
    public int groupId;

    public DtMessage message;    // message
    public int sendFlags;        // send flags
    /**
     * Number of resends so far; MsgCache drops the entry once this exceeds 3.
     */
    public int retryCount;
}
