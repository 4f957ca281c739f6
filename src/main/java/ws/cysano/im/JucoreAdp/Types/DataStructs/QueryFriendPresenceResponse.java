package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class QueryFriendPresenceResponse {
	public int errCode;
	public String errReason;
	public Vector<FriendPresence> frends;
}
