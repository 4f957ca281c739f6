package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ApplyPSTNCallRequestParam {
	public int PGId;
	public int callVersion;
	public int callerESCloudId;
	public int callerESId;
	public long callerId;
	public PSTNPhoneNumber callerPhoneNumber;
	public int enum_pstn_call_type;
	public int fromCountryCode;
	public int networkId;
	public int preferredPGID;
	public int preferredPid;
	public PSTNPhoneNumber targetPhoneNumer;
}
