package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class Friend {
	public String displayName;
	public int flag;
	public int profileVersionCode;
	public String publicKey;
	public int publicUserID;
	public int type;
	public long userId;
}
