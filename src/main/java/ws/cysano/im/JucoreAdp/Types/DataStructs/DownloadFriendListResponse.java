package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class DownloadFriendListResponse {
	public int errCode;
	public String errReason;
	public Vector<Friend> frends;
}
