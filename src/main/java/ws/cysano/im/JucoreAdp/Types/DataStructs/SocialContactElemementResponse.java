package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * One social account of a social-contacts query that a registered user has bound, with that user.
 */
public class SocialContactElemementResponse {
	public long socialID;
	public int socialType;
	public long userID;
}
