package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DownloadProfileResponse {
	public long UserId;
	public int errCode;
	public String errReason;
	public UserProfileInfo retProfile;
}
