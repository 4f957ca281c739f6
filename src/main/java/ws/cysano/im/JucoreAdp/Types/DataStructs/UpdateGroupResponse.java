package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UpdateGroupResponse {
	public int errCode;
	public String errReason;
	public long groupID;
	public int groupUsersCount;
	public int groupVersion;
}
