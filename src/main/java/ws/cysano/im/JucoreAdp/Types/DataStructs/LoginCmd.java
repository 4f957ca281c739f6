package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class LoginCmd {
	public int enum_PRESENCE;
	public String presenceMessage;
	public String timeZone;
}
