package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DeleteFriendsResponse {
	public long[] confirmDeletedIds;
	public int errCode;
	public String errReason;
	public int friendListVersionCode;
	public int numOfDeleted;
}
