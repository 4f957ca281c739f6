package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class GetSMSGatewayResponse {
	public String appId;
	public Vector<SMSGatewayItem> gatewayList;
}
