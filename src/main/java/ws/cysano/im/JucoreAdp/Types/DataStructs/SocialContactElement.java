package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * One social account to look up: its id and the social app it belongs to (as in
 * BindSocialAccountCmd).
 */
public class SocialContactElement {
	public long socialID;
	public int socialType;
}
