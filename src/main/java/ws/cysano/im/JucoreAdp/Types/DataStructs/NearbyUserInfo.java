package ws.cysano.im.JucoreAdp.Types.DataStructs;

/**
 * A user found near a position: who, their last posted position and the distance to it in km.
 */
public class NearbyUserInfo {
	public long userId;
	public long publicUserId;
	public String displayName;
	public String address_country;
	public double latitude;
	public double longitude;
	public double distance;
}
