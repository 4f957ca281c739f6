package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class TransmitStatictics {
	public long receivedBytes;
	public long sentBytes;
}
