package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class ActivatePaswordCmd {
	public int countryCode;
	public String deviceModel;
	public String deviceName;
	public String deviceOSVer;
	public String devicePushMsgToken;
	public int enum_android_push_provider;
	public int osType;
	public String password;
	public long userId;
}
