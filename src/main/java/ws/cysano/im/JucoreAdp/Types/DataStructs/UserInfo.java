package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserInfo {
	public String address_country;
	public String displayName;
	public long publicUserId;
	public long userId;
}
