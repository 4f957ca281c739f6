package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class PSTNPGSInfo {
	public String agentId;
	public Vector<SIPProviderInfo> sipProviderList;
}
