package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class CommonSuperPasswordResponse {
	public int errCode;
	public String errReason;
	public String gpsHint;
	public int lat;
	public int leftLockTime;
	public int leftTryTimes;
	public int lng;
	public String secureCookie;
	public String spaceUrl;
	public long userId;
}
