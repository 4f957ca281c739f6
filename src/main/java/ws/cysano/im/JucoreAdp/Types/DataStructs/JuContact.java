package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * A friend or contact to rename: the friend's user id or the contact's phone number, and the new
 * name.
 */
public class JuContact {
	public long userID;
	public String phoneNumber;
	public String displayName;
}
