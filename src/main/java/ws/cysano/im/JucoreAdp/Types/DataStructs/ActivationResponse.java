package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class ActivationResponse {
	public Vector<DeviceElement> aDevicesAlreadyActived;
	public int device_base_msg_id;
	public int errCode;
	public String errReason;
	public long publicUserID;
	public int remainNum;
	public long userID;
}
