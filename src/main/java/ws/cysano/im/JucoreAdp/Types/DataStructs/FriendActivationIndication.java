package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class FriendActivationIndication {
	public long FriendUid;
	public boolean bDeactive;
	public String displayName;
	public String md5PhoneNumber;
}
