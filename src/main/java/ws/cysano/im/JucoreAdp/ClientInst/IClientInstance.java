package ws.cysano.im.JucoreAdp.ClientInst;

import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;

public interface IClientInstance extends IClientInstanceBase {
	public String GetDeviceID(String server, int jucoreType);
	public String CopyDeviceID();
	public int CreateClientInstance(String connType, boolean socketFirst, String logPath, AppVersion appVersion);
	public boolean Connect(String dnsName, int port);
	public boolean Disconnect();
	public byte[] GetTmpKey(int keyType);
	public long GetUserID();
	public String GetLoginToken();
	public String Encrypt(String text);
	public String MD5Digest(String text);
	public String GetFileMD5(String filePath);
	public int GetBuildType();
	public boolean Heartbeat(boolean isEnableKeepAlive);
	public boolean WriteIntValueToFileAtPos(int value, int offPostion, String filePath);
	public boolean directCommonRestCall(long requestId, int platform, String extParams, String suffix, long maxCallTimeInSeconds, boolean useWedgeUrl);
	public long GetClientCoreVersion();
	public String GetVersion();
	public boolean DestroyClientInstance();
	public boolean paypalRefund(long requestId, int platform, String orderId, String currency, long maxCallTimeInSeconds);
	public boolean checkPaypalReceipt(long requestId, int platform, String payResult, int payType, int productId, String couponCode, long maxCallTimeInSeconds);
	public boolean getSpaceUrl(long requestId, int platform, String userMd5, String userPwd, long maxCallTimeInSeconds);
	public boolean setSpaceUrl(long requestId, int platform, String userMd5, String userPwd, String spaceUrl, long maxCallTimeInSeconds);
	public boolean setSecureCookie(long requestId, int platform, String userMd5, String userPwd, String secureCookie, long maxCallTimeInSeconds);
	public boolean ExtendCallPlan(long requestId, int platform, long targetPlanId, long emptyPlanId);
	public boolean removeAllCloudPackage(long requestId, int platform, long maxCallTimeInSeconds);
	public boolean QueryFriendProductPurchased(long requestId, int platform, long query, long userId, String products);
	public boolean SetupSuperPassword(long requestId, int platform, SetupSuperPasswordCmd input, long maxCallTimeInSeconds);
	public boolean VeryfyEmailAccount(long requestId, int platform, String email, String passwordToken, long maxCallTimeInSeconds);
	public boolean CancelSetupSuperPassword(long requestId, int platform, String deviceId, long maxCallTimeInSeconds);
	public boolean CheckSuperPasswordSetup(long requestId, int platform, String userMd5, String pwdToken, long maxCallTimeInSeconds);
	public boolean checkEmailConfirmed(long requestId, int platform, String pwdToken, long maxCallTimeInSeconds);
	public boolean GetSuperPasswordSecureInfo(long requestId, int platform, String userMd5, String la, String lo, String pwdToken, long maxCallTimeInSeconds);
	public boolean ChangeSuperPassword(long requestId, int platform, ChangeSuperPasswordCmd input, long maxCallTimeInSeconds);
	public boolean isSecurePasswordSetted(long requestId, int platform, String email, long maxCallTimeInSeconds);
	public boolean checkLocation(long requestId, int platform, String email, String la, String lo, long maxCallTimeInSeconds);
	public boolean ResetSuperPassword(long requestId, int platform, ResetSuperPasswordCmd reset, long maxCallTimeInSeconds);
	public boolean getSecretQuestions(long requestId, int platform, String email, long maxCallTimeInSeconds);
}
