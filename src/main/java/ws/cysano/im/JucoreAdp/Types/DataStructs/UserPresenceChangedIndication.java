package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserPresenceChangedIndication {
	public String pszPresenceMsg;
	public int status;
	public long Friend;
}
