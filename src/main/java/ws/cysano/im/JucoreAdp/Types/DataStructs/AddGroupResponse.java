package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class AddGroupResponse {
	public int errCode;
	public String errReason;
	public long groupUserID;
	public int groupUsersCount;
	public int groupVersion;
	public long publicUserID;
}
