package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class GroupContact {
	public String displayName;
	public long publicUserId;
	public long userID;
}
