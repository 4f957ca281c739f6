package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class FindNearbyResponse {
	public Vector<NearbyUserInfo> aFoundFriends;
	public int errCode;
	public String errReason;
}
