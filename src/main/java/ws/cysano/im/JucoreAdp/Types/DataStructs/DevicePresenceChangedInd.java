package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DevicePresenceChangedInd {
	public String deviceID;
	public int nOnlineDeviceCount;
	public int nStatus;
	public long Friend;
}
