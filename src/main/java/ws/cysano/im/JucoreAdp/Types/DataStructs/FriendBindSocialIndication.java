package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class FriendBindSocialIndication {
	public long FriendSocialId;
	public long FriendUid;
	public boolean bDebind;
	public String displayName;
	public int type;
}
