package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivationCmd {
	public int confirmCode;
	public int enum_pushProvider;
	public String pushMsgToken;
}
