package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class AddToFriendListResponse {
	public long[] confirmAddedIds;
	public int errCode;
	public String errReason;
	public int friendListVersionCode;
	public int numOfAddedIds;
}
