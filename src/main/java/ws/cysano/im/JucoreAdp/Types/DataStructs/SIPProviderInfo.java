package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class SIPProviderInfo {
	public short codec;
	public PSTNPhoneNumber phoneInfo;
	public int sipId;
	public String sipServerAddress;
}
