package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivatedUserInfo {
	public long userId;
	public String displayName;
}
