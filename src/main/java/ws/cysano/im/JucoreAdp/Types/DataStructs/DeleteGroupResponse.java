package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DeleteGroupResponse {
	public long DeletedGroupID;
	public int errCode;
	public String errReason;
}
