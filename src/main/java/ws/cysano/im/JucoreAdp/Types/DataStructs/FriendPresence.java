package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class FriendPresence {
	public String presenceMessage;
	public int profileVersionCode;
	public String publicKey;
	public long publicUserID;
	public long userId;
}
