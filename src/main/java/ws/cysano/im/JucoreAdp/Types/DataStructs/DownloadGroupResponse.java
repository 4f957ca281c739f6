package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DownloadGroupResponse {
	public int errCode;
	public String errReason;
	public DTGroup groupUser;
}
