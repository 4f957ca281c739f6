package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DeviceActivationIndication {
	public long activationTimestamp;
	public String deviceID;
	public String deviceName;
}
