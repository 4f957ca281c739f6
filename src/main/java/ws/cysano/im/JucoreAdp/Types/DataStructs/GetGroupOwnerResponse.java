package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class GetGroupOwnerResponse {
	public int errCode;
	public String errReason;
	public long groupID;
	public long groupOwnerID;
}
