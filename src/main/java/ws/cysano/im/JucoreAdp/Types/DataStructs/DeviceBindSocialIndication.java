package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DeviceBindSocialIndication {
	public boolean bDebind;
	public long bindTimestamp;
	public long bindedSocialId;
	public int type;
}
