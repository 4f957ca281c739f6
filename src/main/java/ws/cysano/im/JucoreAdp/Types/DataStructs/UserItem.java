package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserItem {
	public String displayName;
	public long publicUserID;
	public long userId;
}
