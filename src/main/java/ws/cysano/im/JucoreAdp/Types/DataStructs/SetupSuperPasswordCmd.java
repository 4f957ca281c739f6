package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class SetupSuperPasswordCmd {
	public String clientIP;
	public String deviceId;
	public String gpsHint;
	public String json;
	public String latitude;
	public String longitude;
	public String noCode;
	public String password;
	public String passwordToken;
	public int radius;
	public String secureCookie;
	public String secureQAs;
	public String token;
	public long userId;
}
