package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ChangeSuperPasswordCmd {
	public String deviceId;
	public String emailMd5;
	public String gpsHint;
	public String latitude;
	public String longitude;
	public String oldPasswordToken;
	public String passwordToken;
	public int radius;
	public String secureCookie;
	public String secureQAs;
	public String token;
	public long userId;
}
