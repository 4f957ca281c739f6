package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DeActiveResponse {
	public int errCode;
	public String errReason;
	public int flag;
	public int restDeviceCount;
}
