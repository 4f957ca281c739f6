package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * A device already activated for the account, as listed in an activation response.
 */
public class DeviceElement {
	public String deviceID;
	public String deviceName;
}
