package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class StreamCloseResponse {
	public int reason;
	public long streamID;
}
