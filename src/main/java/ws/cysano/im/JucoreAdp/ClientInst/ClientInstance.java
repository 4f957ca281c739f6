/*
 * Implements IClientInstance as a thin layer over the Jucore singleton's adapter API, where most
 * methods pass their arguments straight to getJucoreAdpApi() and return its result. The other
 * calls build an ampersand-joined parameter string and hand it to the inherited CommonRestCall,
 * together with a request id, platform, endpoint path or name and time limit. Session values in
 * those strings come from this class's own CopyDeviceID, GetLoginToken and GetUserID. Connect also
 * stores the target server on the shared Jucore instance.
 */
package ws.cysano.im.JucoreAdp.ClientInst;

import app.analytics.DtAnalytics;
import app.session.FileLog;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ChangeSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResetSuperPasswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SetupSuperPasswordCmd;

public class ClientInstance extends ClientInstanceBase implements IClientInstance{
	@Override
	public String GetDeviceID(String server, int jucoreType) {
		// Both arguments are ignored, so the same device ID comes back whatever server or type is
		// passed.
		return Jucore.getInstance().getJucoreAdpApi().GetDeviceID();
	}

	@Override
	public String CopyDeviceID() {
		return Jucore.getInstance().getJucoreAdpApi().CopyDeviceID();
	}

	@Override
	public int CreateClientInstance(final String connType,
			final boolean socketFirst, final String logPath, AppVersion appVersion) {
		// The version is flattened in major, middle, minor order, so version 3.2.1 becomes {3, 2,
		// 1}; the adapter receives it positionally, so this order must not change.
		int[] verArray = { appVersion.majorVer, appVersion.middleVer,
				appVersion.minorVer };

		// The six callback adaptors and the system context all come from the same Jucore
		// instance, so they must exist before this is called.
		return Jucore.getInstance().getJucoreAdpApi().CreateJuClient(Jucore.getInstance().getClientInstanceCallbackAdaptor(),
				Jucore.getInstance().getSessionCallbackAdaptor(),
				Jucore.getInstance().getMessageCallbackAdaptor(),
				Jucore.getInstance().getUploaderCallbackAdaptor(),
				Jucore.getInstance().getDownloaderCallbackAdaptor(),
				Jucore.getInstance().getBriveToCallbackAdaptor(),
				Jucore.getInstance().getSystemContextAdaptor(), connType, socketFirst, logPath,
				verArray);
	}

	@Override
	public boolean Connect(String dnsName, int port) {
		// Analytics and bookkeeping happen before the adapter call, so they are recorded even when
		// Connect returns false.
		DtAnalytics.trackEventNoLabel("connect", "connect_to_server");

		// The server name is kept on the shared Jucore instance before connecting, so other code
		// reading curServer sees the new target even while the connect is still in progress.
		Jucore.getInstance().curServer = dnsName;
		// A timeout item is registered before Connect is issued.
		TimeoutManager.AddTimeoutItem(15, 1001L, 1001);
		return Jucore.getInstance().getJucoreAdpApi().Connect(dnsName, port);
	}

	@Override
	public boolean Disconnect() {
		// The call stack is written to the file log before disconnecting, so the log shows which
		// caller triggered the disconnect.
		FileLog.logStackTrace();
		return Jucore.getInstance().getJucoreAdpApi().Disconnect();
	}

	@Override
	public byte[] GetTmpKey(int keyType) {
		return Jucore.getInstance().getJucoreAdpApi().GetTmpKey(keyType);
	}

	@Override
	public long GetUserID() {
		return Jucore.getInstance().getJucoreAdpApi().GetUserID();
	}

	@Override
	public String GetLoginToken() {
		return Jucore.getInstance().getJucoreAdpApi().GetLoginToken();
	}

	@Override
	public String Encrypt(String text) {
		return Jucore.getInstance().getJucoreAdpApi().Encrypt(text);
	}

	@Override
	public String MD5Digest(String text) {
		return Jucore.getInstance().getJucoreAdpApi().MD5Digest(text);
	}

	@Override
	public String GetFileMD5(String filePath) {
		return Jucore.getInstance().getJucoreAdpApi().GetFileMD5(filePath);
	}

	@Override
	public int GetBuildType() {
		return Jucore.getInstance().getJucoreAdpApi().GetBuildType();
	}

	@Override
	public boolean Heartbeat(boolean isEnableKeepAlive) {
		return Jucore.getInstance().getJucoreAdpApi().Heartbeat(isEnableKeepAlive);
	}

	@Override
	public boolean WriteIntValueToFileAtPos(int value, int offPostion,
			String filePath) {
		return Jucore.getInstance().getJucoreAdpApi().WriteIntValueToFileAtPos(value, offPostion, filePath);
	}

	@Override
	public boolean directCommonRestCall(long requestId, int platform,
			String extParams, String suffix, long maxCallTimeInSeconds,
			boolean useWedgeUrl) {
		return false;
	}

	@Override
	public long GetClientCoreVersion() {
		return Jucore.getInstance().getJucoreAdpApi().GetClientCoreVersion();
	}


	@Override
	public String GetVersion() {
		return "";
	}

	@Override
	public boolean DestroyClientInstance() {
		return Jucore.getInstance().getJucoreAdpApi().DestroyJuClient();
	}

	@Override
	public boolean paypalRefund(long requestId, int platform, String orderId, String currency, long maxCallTimeInSeconds) {
		return false;
	}

	@Override
	public boolean checkPaypalReceipt(long requestId, int platform, String payResult, int payType, int productId, String couponCode, long maxCallTimeInSeconds) {
		return false;
	}

	@Override
	public boolean getSpaceUrl(long requestId, int platform, String userMd5, String userPwd, long maxCallTimeInSeconds) {
		// Each value is appended as it is, after its key. With user id 42, the string reads
		// "&deviceId=<id>&token=<token>&userId=42&emailMd5=<userMd5>&passwordToken=<userPwd>". The
		// device id, token and user id are read fresh on every call.
		return CommonRestCall(requestId, platform, "&deviceId=" + CopyDeviceID() + "&token=" +
						GetLoginToken() + "&userId=" + GetUserID() + "&emailMd5=" + userMd5 +
						"&passwordToken=" + userPwd, "/gwebsvr/getSpaceUrl", maxCallTimeInSeconds);
	}

	@Override
	public boolean setSpaceUrl(long requestId, int platform, String userMd5, String userPwd, String spaceUrl, long maxCallTimeInSeconds) {
		// This uses the same parameters as getSpaceUrl with spaceUrl appended last, and posts to
		// the matching set endpoint.
		return CommonRestCall(requestId, platform, "&deviceId=" + CopyDeviceID() + "&token=" +
						GetLoginToken() + "&userId=" + GetUserID() + "&emailMd5=" + userMd5 +
						"&passwordToken=" + userPwd + "&spaceUrl="
						+ spaceUrl, "/gwebsvr/setSpaceUrl", maxCallTimeInSeconds);
	}

	@Override
	public boolean setSecureCookie(long requestId, int platform, String userMd5, String userPwd, String secureCookie, long maxCallTimeInSeconds) {
		// The session parameters match getSpaceUrl, with secureCookie appended in place of a space
		// URL.
		return CommonRestCall(requestId, platform, "&deviceId=" + CopyDeviceID() + "&token=" +
						GetLoginToken() + "&userId=" + GetUserID() + "&emailMd5=" + userMd5 +
						"&passwordToken=" + userPwd + "&secureCookie=" + secureCookie, "/gwebsvr/setSecureCookie", maxCallTimeInSeconds);
	}

	@Override
	public boolean ExtendCallPlan(long requestId, int platform, long targetPlanId, long emptyPlanId) {
		// The time limit is fixed at 0 here rather than taken from the caller.
		return CommonRestCall(requestId, platform, "&deviceId=" + CopyDeviceID() + "&token=" +
				GetLoginToken() + "&userId=" + GetUserID() + "&targetPlanId="
				+ targetPlanId  + "&emptyPlanId=" + emptyPlanId, "/billing/callplan/extend", 0);
	}

	@Override
	public boolean removeAllCloudPackage(long requestId, int platform, long maxCallTimeInSeconds) {
		// Only the user id and login token are sent, under the key sToken, with no device id.
		return CommonRestCall(requestId, platform, "&userId=" + GetUserID() + "&sToken=" +
				GetLoginToken(), "/billing/product/removeAllCloudPackage", maxCallTimeInSeconds);
	}

	@Override
	public boolean QueryFriendProductPurchased(long requestId, int platform, long query, long userId, String products) {
		// The caller's userId is sent as frdUserId while the session's own id goes in userId, and
		// query travels as TrackCode; the time limit is fixed at 0.
		return CommonRestCall(requestId, platform, "&deviceId=" + CopyDeviceID() + "&token=" +
						GetLoginToken() + "&userId=" + GetUserID() + "&frdUserId="
						+ userId + "&productIds=" + products + "&TrackCode=" + query, "/billing/product/checkPurchasedOfFrd", 0);
	}

	@Override
	public boolean SetupSuperPassword(long requestId, int platform, SetupSuperPasswordCmd input, long maxCallTimeInSeconds) {
		// Every value comes from the command object rather than the live session, so the caller
		// must fill deviceId, userId and token itself. The endpoint is a bare name rather than a
		// slash path.
		return CommonRestCall(requestId, platform, "&deviceId=" + input.deviceId +
						"&userId=" + input.userId + "&token=" + input.token +
						"&noCode=" + input.noCode + "&json=" + input.json +
						"&clientIp=" + input.clientIP +
						"&latitude=" + input.latitude + "&longitude=" + input.longitude +
						"&radius=" + input.radius + "&gpsHint=" + input.gpsHint +
						"&secureCookie=" + input.secureCookie + "&passwordToken=" + input.passwordToken +
						"&secureQAs=" + input.secureQAs, "setupPassword", maxCallTimeInSeconds);
	}

	@Override
	public boolean VeryfyEmailAccount(long requestId, int platform, String email, String passwordToken,  long maxCallTimeInSeconds) {
		// No session values are attached; the email argument is sent under the key emailMd5.
		return CommonRestCall(requestId, platform, "&emailMd5=" + email +  "&passwordToken="+ passwordToken,
				"verifyEmailPassword", maxCallTimeInSeconds);
	}

	@Override
	public boolean CancelSetupSuperPassword(long requestId, int platform, String deviceId, long maxCallTimeInSeconds) {
		// Only the device id passed in is sent, not the one from CopyDeviceID.
		return CommonRestCall(requestId, platform, "&deviceId=" + deviceId,
				"cleanupSetupPasswordCache", maxCallTimeInSeconds);
	}

	@Override
	public boolean CheckSuperPasswordSetup(long requestId, int platform, String userMd5,  String pwdToken, long maxCallTimeInSeconds) {
		// the last argument is sent as the user id; the call itself uses no time limit
		return CommonRestCall(requestId, platform, "&deviceId=" + pwdToken + "&userId=" + maxCallTimeInSeconds
						+ "&token=" + userMd5
				, "checkPasswordSetup", 0);
	}

	@Override
	public boolean checkEmailConfirmed(long requestId, int platform, String pwdToken, long maxCallTimeInSeconds) {
		// The password token is sent under the key deviceId.
		return CommonRestCall(requestId, platform, "&deviceId=" + pwdToken,
				"checkEmailConfirmed", maxCallTimeInSeconds);
	}

	@Override
	public boolean GetSuperPasswordSecureInfo(long requestId, int platform, String userMd5, String la, String lo,  String pwdToken, long maxCallTimeInSeconds) {
		// The password token argument is sent under the key secureQAs, next to the location
		// values.
		return CommonRestCall(requestId, platform, "&emailMd5=" + userMd5 + "&latitude=" + la  + "&longitude=" + lo
						+ "&secureQAs=" + pwdToken
				, "getSecureInfo", maxCallTimeInSeconds);
	}

	@Override
	public boolean ChangeSuperPassword(long requestId, int platform, ChangeSuperPasswordCmd input, long maxCallTimeInSeconds) {
		// Unlike reset, this sends the session token and emailMd5 and requires oldPasswordToken.
		// All values are taken from the command object.
		return CommonRestCall(requestId, platform, "&deviceId=" +input.deviceId +  "&userId=" + input.userId + "&token=" + input.token +
						"&emailMd5=" + input.emailMd5 + "&oldPasswordToken=" + input.oldPasswordToken +
						"&latitude=" + input.latitude + "&longitude=" + input.longitude +
						"&radius=" + input.radius + "&gpsHint=" + input.gpsHint +
						"&secureCookie=" + input.secureCookie + "&passwordToken=" + input.passwordToken +
						"&secureQAs=" + input.secureQAs
				, "changePasswordEx", maxCallTimeInSeconds);
	}

	@Override
	public boolean isSecurePasswordSetted(long requestId, int platform, String email,  long maxCallTimeInSeconds) {
		// This is a lookup by emailMd5 alone, with no session values.
		return CommonRestCall(requestId, platform, "&emailMd5=" + email,
				"isSecurePasswordSetted", maxCallTimeInSeconds);
	}

	@Override
	public boolean checkLocation(long requestId, int platform, String email, String la, String lo, long maxCallTimeInSeconds) {
		// Latitude and longitude are passed as strings and appended unchanged.
		return CommonRestCall(requestId, platform, "&emailMd5=" + email + "&latitude="
						+ la + "&longitude=" + lo
				, "checkLocation", maxCallTimeInSeconds);
	}

	@Override
	public boolean ResetSuperPassword(long requestId, int platform, ResetSuperPasswordCmd reset, long maxCallTimeInSeconds) {
		// Unlike ChangeSuperPassword, no token or emailMd5 is sent; noCode, json and clientIp are
		// added instead, and the request goes to forgetPassword.
		return CommonRestCall(requestId, platform, "&deviceId=" +reset.deviceId +  "&userId=" + reset.userId + "&noCode=" + reset.noCode +
						"&json=" + reset.json + "&clientIp=" + reset.clientIp +
						"&oldPasswordToken=" + reset.oldPasswordToken +
						"&latitude=" + reset.latitude + "&longitude=" + reset.longitude +
						"&radius=" + reset.radius + "&gpsHint=" + reset.gpsHint +
						"&secureCookie=" + reset.secureCookie + "&passwordToken=" + reset.passwordToken +
						"&secureQAs=" + reset.secureQAs
				, "forgetPassword", maxCallTimeInSeconds);
	}

	@Override
	public boolean getSecretQuestions(long requestId, int platform, String email, long maxCallTimeInSeconds) {
		// This is a lookup by emailMd5 alone, using the caller's time limit.
		return CommonRestCall(requestId, platform, "&emailMd5=" + email, "getSecretQuestions", maxCallTimeInSeconds);
	}
}
