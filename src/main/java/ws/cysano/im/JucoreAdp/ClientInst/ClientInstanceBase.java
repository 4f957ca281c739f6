/*
 * Adapts the IClientInstanceBase interface onto the native API object, which every method fetches
 * anew through Jucore.getInstance().getJucoreAdpApi(). The class keeps no fields, so each call is
 * independent. Most methods pass their arguments straight through. Others first unpack a command
 * or settings object into flat parameters, build a device-info JSON string, or encode a string
 * into bytes plus a length. Many requests register their userId and requestId with TimeoutManager
 * under a numeric kind before the native call is made. Login, Ping and CommonRestCall also emit
 * analytics or trace events, and the data-usage query wraps its raw array in a TransmitStatictics.
 */
package ws.cysano.im.JucoreAdp.ClientInst;

import app.analytics.DtAnalytics;
import app.session.FileLog;
import app.util.DeviceInfoJson;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatePaswordCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BindSocialAccountCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallTrackEvent;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterEmailCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SocialContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TransmitStatictics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserNotificationSetting;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item;

public class ClientInstanceBase implements IClientInstanceBase{

	/**
	 * Both ints go to OnNetworkChange unchanged; nothing is mapped or range-checked here, and the
	 * native boolean is returned as is.
	 */
	@Override
	public boolean SetNetworkChange(int active, int type) {
		return Jucore.getInstance().getJucoreAdpApi().OnNetworkChange(
				active, type);
	}

	/**
	 * Unlike Login below, RtcLogin takes only a server id string, with no user id, request id or
	 * analytics event.
	 */
	@Override
	public boolean RtcLogin(String idServer) {
		return Jucore.getInstance().getJucoreAdpApi().RtcLogin(idServer);
	}

	@Override
	public boolean Logout() {
		return Jucore.getInstance().getJucoreAdpApi().Logout();
	}

	/**
	 * AppDidEnterBackground and AppDidBecomeActive take no arguments; each simply returns the
	 * native result of the matching call.
	 */
	@Override
	public boolean AppDidEnterBackground() {
		return Jucore.getInstance().getJucoreAdpApi().AppDidEnterBackground();
	}

	@Override
	public boolean AppDidBecomeActive() {
		return Jucore.getInstance().getJucoreAdpApi().AppDidBecomeActive();
	}

	/**
	 * The login_request analytics event is recorded before the native call, so it is logged even
	 * when Login then fails. Only presence, presence message and time zone are read from cmd,
	 * which must be non-null. The int result is returned without interpretation.
	 */
	@Override
	public int Login(long userId, int requestId, LoginCmd cmd) {
		DtAnalytics.trackEventNoLabel("connect", "login_request");
		return Jucore.getInstance().getJucoreAdpApi().Login(
				userId,
				requestId,
				cmd.enum_PRESENCE,
				cmd.presenceMessage,
				cmd.timeZone);
	}

	@Override
	public boolean NotifyAlixpayPurchaseResult(long userId, int requestId, String alixpayReceipt,
			long orderId, String signData) {
		return Jucore.getInstance().getJucoreAdpApi().NotifyAlixpayPurchaseResult(
				userId,
				requestId,
				alixpayReceipt,
				orderId,
				signData);
	}

	@Override
	public boolean QueryAlixpayReceipt(long userId, int requestId, long orderId) {
		return Jucore.getInstance().getJucoreAdpApi().QueryAlixpayReceipt(
				userId,
				requestId,
				orderId);
	}

	@Override
	public boolean ChangeAppPassword(long userId, int requestId, String oldAppPassWord,
			String newAppPassWord, long linkUserId, int confirmCode,
			String deviceInfo, String tzName) {
		return Jucore.getInstance().getJucoreAdpApi().ChangeAppPassword(
				userId, requestId, oldAppPassWord, newAppPassWord,
				linkUserId, confirmCode, deviceInfo, tzName);
	}

	/**
	 * The ping_request event is tracked first. The result event is tracked only when the native
	 * Ping returns an object; a null result skips it and null is returned to the caller.
	 */
	@Override
	public PingRespond Ping(int requestId) {
		DtAnalytics.trackLabeledEvent("connect", "ping_request", "");
		PingRespond ret = Jucore.getInstance().getJucoreAdpApi().Ping(requestId);
		if (ret != null) {
			// The ping_result event carries the best server address and the port as string
			// attributes, labelled with the error code. For example, errorCode 0 and nPort 443
			// give label "0" and port "443".
			Map<String, String> attr = new HashMap<String, String>();
			attr.put("ip", ret.bestServerPing);
			attr.put("port", String.valueOf(ret.nPort));
			DtAnalytics.trackEventWithParams("connect", "ping_result", String.valueOf(ret.errorCode), 0L, attr);
		}
		return ret;
	}

	/**
	 * The timeout item of kind 1, keyed by userId and requestId, is added before forwarding. It is
	 * added even if the native Activation then returns false. ActivationDevice uses the same kind,
	 * while ActivationEmail and ActivationPassword add none.
	 */
	@Override
	public boolean Activation(long userId, int requestId, ActivationCmd cmd) {
		TimeoutManager.AddTimeoutItem(1, userId, requestId);
		return  Jucore.getInstance().getJucoreAdpApi().Activation(
				userId, 
				requestId, 
				cmd.confirmCode,
				cmd.pushMsgToken,
				cmd.enum_pushProvider);
	}

	@Override
	public boolean ActivationDevice(long userId, int requestId, ActivationCmd cmd) {
		TimeoutManager.AddTimeoutItem(1, userId, requestId);

		// A fresh DeviceInfoJson is built on every call, and its JSON string travels as the last
		// argument, after the same three fields that Activation sends.
		DeviceInfoJson deviceInfoObj = new DeviceInfoJson();
		String strDeviceInfo = deviceInfoObj.buildJson();

		return  Jucore.getInstance().getJucoreAdpApi().ActivationDevice(
				userId,
				requestId,
				cmd.confirmCode,
				cmd.pushMsgToken,
				cmd.enum_pushProvider,
				strDeviceInfo);
	}

	@Override
	public boolean ActivationEmail(long userId, int reqId, ActivationCmd activationCmd) {
		return Jucore.getInstance().getJucoreAdpApi().ActivationEmail(userId, 
				reqId, activationCmd.confirmCode,
				activationCmd.pushMsgToken,
				activationCmd.enum_pushProvider);
	}

	/**
	 * The ten fields of activatePaswordCmd, which must be non-null, are forwarded in the order
	 * listed. The device-info JSON is built inline as the final argument.
	 */
	@Override
	public boolean ActivationPassword(long userId, 
			int requestId, 
			ActivatePaswordCmd activatePaswordCmd) {
		DeviceInfoJson deviceJsonInfo = new DeviceInfoJson();
		return Jucore.getInstance().getJucoreAdpApi().ActivationPassword(
				userId, requestId, 
				activatePaswordCmd.countryCode,
				activatePaswordCmd.devicePushMsgToken,
				activatePaswordCmd.enum_android_push_provider,
				activatePaswordCmd.osType,
				activatePaswordCmd.deviceModel,
				activatePaswordCmd.deviceOSVer,
				activatePaswordCmd.deviceName,
				activatePaswordCmd.userId,
				activatePaswordCmd.password,
				deviceJsonInfo.buildJson());
	}

	/**
	 * Kind 2 is registered before deactivation, and the native int result is returned unchanged.
	 */
	@Override
	public int DeActive(long userId, int requestId, int enum_DeActivateType) {
		TimeoutManager.AddTimeoutItem(2, userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().DeActive(userId, requestId, enum_DeActivateType);
	}

	@Override
	public boolean SetPresence(int presence, String presenceMsg) {
		return Jucore.getInstance().getJucoreAdpApi().SetPresence(presence, presenceMsg);
	}

	@Override
	public boolean RegisterPrimaryPhoneNumberWithDevice(long userId,
			int requestId,
			String phoneNumber, int countryCode, int areaCode,
			int enum_primary_phone_number)
	{
		// Kind 13 is registered for registration. The matching activation below uses kind 14 and
		// takes the enum before the phone fields, so the parameter order differs between the two
		// methods.
		TimeoutManager.AddTimeoutItem(13, userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().RegisterPrimaryPhoneNumberWithDevice(
				userId,
				requestId,
				phoneNumber,
				countryCode,
				areaCode,
				enum_primary_phone_number);
	}
	
	@Override
	public boolean ActivatePrimaryPhoneNumberWithDevice(long userId,
			int requestId, 
			int enum_primary_phone_number,
			String phoneNumber, int countryCode, int areaCode)
	{
		TimeoutManager.AddTimeoutItem(14, userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().ActivatePrimaryPhoneNumberWithDevice(
				userId, 
				requestId, 
				enum_primary_phone_number, 
				phoneNumber, 
				countryCode, 
				areaCode);
	}

	/**
	 * ActivatePhoneNumber, like QueryRegistedPhoneNumber and RegisterPhoneNumber, registers no
	 * timeout item and forwards its parameters in declared order.
	 */
	@Override
	public boolean ActivatePhoneNumber(long userId,
			int requestId,
			int activeCode,
			String phoneNumber, int countryCode, int areaCode)
	{
		return Jucore.getInstance().getJucoreAdpApi().ActivatePhoneNumber(
				userId,
				requestId,
				activeCode,
				phoneNumber,
				countryCode,
				areaCode);
	}
	
	@Override
	public boolean QueryRegistedPhoneNumber(long userId, int requestId)
	{
		return Jucore.getInstance().getJucoreAdpApi().QueryRegistedPhoneNumber(
				userId,
				requestId);
	}
	
	@Override
	public boolean RegisterPhoneNumber(long userId, int requestId,
			String phoneNumber, int countryCode, int android_google_push,
			int enum_activecode_language) {
		return Jucore.getInstance().getJucoreAdpApi().RegisterPhoneNumber(
				userId,
				requestId, 
				phoneNumber, 
				countryCode, 
				android_google_push, 
				enum_activecode_language);
	}

	/**
	 * The eleven native arguments are userId, reqId and nine fields unpacked from
	 * registerEmailCmd, which must be non-null.
	 */
	@Override
	public boolean RegisterEmail(long userId, int reqId,
			RegisterEmailCmd registerEmailCmd) {
		return Jucore.getInstance().getJucoreAdpApi().RegisterEmail(
				userId,
				reqId, 
				registerEmailCmd.emailId,
				registerEmailCmd.countryCode,
				registerEmailCmd.osType,
				registerEmailCmd.deviceModel,
				registerEmailCmd.deviceOSVer,
				registerEmailCmd.deviceName,
				registerEmailCmd.reaskActiveCode,
				registerEmailCmd.enum_activecode_language,
				registerEmailCmd.showAccessCode);
	}

	@Override
	public boolean UnregisterPrimaryPhoneNumber(long userId, int reqId) {
		return Jucore.getInstance().getJucoreAdpApi().UnregisterPrimaryPhoneNumber(userId, reqId);
	}

	@Override
	public boolean UnregisterSecondPhoneNumber(long userId, int reqId, String phoneNumber) {
		return Jucore.getInstance().getJucoreAdpApi().UnregisterSecondPhoneNumber(userId, reqId, phoneNumber);
	}

	@Override
	public boolean UnregisterEmail(long userId, int reqId, String email) {
		return Jucore.getInstance().getJucoreAdpApi().UnregisterEmail(userId, reqId, email);
	}

	@Override
	public boolean Register(long userId, int requestId, RegisterCmd cmd) {
		// A null cmd returns false before any timeout item is registered or native call made.
		if (cmd == null) {
			return false;
		}
		// The six ints are packed positionally, so index 0 is the country code and index 5 the
		// activation-code language. Reordering the initializer changes what the native Register
		// receives at each index.
		int countryArea[] = new int[] {
				cmd.countryCode,
				cmd.areaCode,
				cmd.osType,
				cmd.reaskActiveCode,
				cmd.enum_activecode_through,
				cmd.enum_activecode_language };
		// Kind 0 is shared with RegisterDevice and is registered only after the null check has
		// passed.
		TimeoutManager.AddTimeoutItem(0, userId, requestId);
		boolean ret = Jucore.getInstance().getJucoreAdpApi().Register(
				userId,
				requestId, 
				cmd.wholephoneNum, 
				cmd.deviceModel, 
				cmd.deviceOSVer,
				cmd.deviceName, 
				cmd.publicKey,
				countryArea);
		return ret;
	}

	@Override
	public boolean RegisterDevice(long userId, int requestId, RegisterCmd cmd) {
		// Same null guard and positional array as Register. The only difference in the call is the
		// extra device-info JSON string at the end.
		if (cmd == null) {
			return false;
		}
		int countryArea[] = new int[] {
				cmd.countryCode,
				cmd.areaCode,
				cmd.osType,
				cmd.reaskActiveCode,
				cmd.enum_activecode_through,
				cmd.enum_activecode_language };
		TimeoutManager.AddTimeoutItem(0, userId, requestId);

		DeviceInfoJson deviceInfoObj = new DeviceInfoJson();
		String strDeviceInfo = deviceInfoObj.buildJson();

		boolean ret = Jucore.getInstance().getJucoreAdpApi().RegisterDevice(
				userId,
				requestId,
				cmd.wholephoneNum,
				cmd.deviceModel,
				cmd.deviceOSVer,
				cmd.deviceName,
				cmd.publicKey,
				countryArea,
				strDeviceInfo);
		return ret;
	}

	@Override
	public boolean QuerySystemContacts(long userId, int requestId,
			Vector<SystemContactElement> vecContacts) {
		// Kind 4 is registered for system-contact queries. QuerySocialContacts below forwards its
		// vector with no timeout item.
		TimeoutManager.AddTimeoutItem(4, userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().QuerySystemContacts(userId, requestId, vecContacts);
	}

	@Override
	public boolean QuerySocialContacts(long userId, int requestId,
			Vector<SocialContactElement> vecContacts) {
		return Jucore.getInstance().getJucoreAdpApi().QuerySocialContacts(userId, requestId, vecContacts);
	}

	@Override
	public boolean QueryFriendListPresence(long userId, int requestId) {
		return Jucore.getInstance().getJucoreAdpApi().QueryFriendListPresence(userId, requestId);
	}

	@Override
	public boolean QueryBindedEmail(long userId, int requestId) {
		return Jucore.getInstance().getJucoreAdpApi().QueryBindedEmail(userId, requestId);
	}

	/**
	 * The ids array and size travel separately; size is not checked against ids.length here.
	 */
	@Override
	public boolean QueryFriendsPresence(long userId, int requestId,
			long[] ids, int size) {
		return Jucore.getInstance().getJucoreAdpApi().QueryFriendsPresence(
				userId, 
				requestId, 
				ids, size);
	}

	/**
	 * FindNearbyUsers and FindNearbyFriends forward the same float coordinates to different native
	 * calls, without any range check.
	 */
	@Override
	public boolean FindNearbyUsers(long userId, int requestId, float latitude,
			float longitude) {
		return Jucore.getInstance().getJucoreAdpApi().FindNearbyUsers(
				userId, 
				requestId, 
				latitude, longitude);
	}

	@Override
	public boolean FindNearbyFriends(long userId, int requestId,
			float latitude, float longitude) {
		return Jucore.getInstance().getJucoreAdpApi().FindNearbyFriends(
				userId, 
				requestId, 
				latitude, longitude);
	}

	@Override
	public boolean PostMyPositon(long userId, int requestId, float latitude,
			float longitude, String addr, int enum_POS_TYPE) {
		return Jucore.getInstance().getJucoreAdpApi().PostMyPositon(
				userId, 
				requestId, 
				latitude, longitude, addr, 
				enum_POS_TYPE);
	}

	/**
	 * The friend and contact list operations below pass their vectors through as given; the
	 * vectors are neither copied nor filtered in this method.
	 */
	@Override
	public boolean AddToFriendList(long userId, int requestId,
			Vector<UserItem> usertoAdd) {
		return Jucore.getInstance().getJucoreAdpApi().AddToFriendList(userId, requestId, usertoAdd);
	}

	@Override
	public boolean UpdateFriendName(long userId, int requestId,
			Vector<JuContact> vecContacts) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateFriendName(userId, requestId, vecContacts);
	}

	@Override
	public boolean UpdateContactName(long userId, int requestId,
			Vector<JuContact> vecContacts) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateContactName(userId, requestId, vecContacts);
	}

	@Override
	public boolean DeleteContact(long userId, int requestId,
			Vector<String> contactIds, boolean deleteAll) {
		return Jucore.getInstance().getJucoreAdpApi().DeleteContact(userId, requestId, contactIds, deleteAll);
	}

	@Override
	public boolean DeleteFriendList(long userId, int requestId) {
		return Jucore.getInstance().getJucoreAdpApi().DeleteFriendList(userId, requestId);
	}

	@Override
	public boolean DeleteFriends(long userId, int requestId, long[] userId2,
			int size) {
		// A stack trace is logged through FileLog first, on every call, before kind 5 is
		// registered and the deletion forwarded.
		FileLog.logStackTrace();
		TimeoutManager.AddTimeoutItem(5, userId, requestId);
		// userId2 and size are passed separately, and size is not compared with userId2.length
		// here.
		boolean ret = Jucore.getInstance().getJucoreAdpApi().DeleteFriends(userId, requestId, userId2, size);
		return ret;
	}

	@Override
	public boolean DownloadFriendList(long userId, int requestId,
			boolean isGetHeadImage) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadFriendList(
				userId, 
				requestId, isGetHeadImage);
	}

	@Override
	public boolean DownloadHeadImg(long userId, int requestId, long phoneId) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadHeadImg(
				userId, requestId, phoneId);
	}

	@Override
	public boolean DownloadProfile(long userId, int requestId, long phoneid) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadProfile(userId, requestId, phoneid);
	}

	/**
	 * This overload registers kind 7. The vector-based SearchUser overload further down registers
	 * nothing.
	 */
	@Override
	public boolean SearchUser(long userId, int requestId, int searchType,
			String pattern) {
		TimeoutManager.AddTimeoutItem(7, userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().SearchUser(
				userId, 
				requestId, 
				searchType, pattern);
	}

	@Override
	public boolean AddGroup(long userId, int requestId,
			AddGroupCmd addGroupCmd) {
		// Kind 10 is registered, then all five fields of addGroupCmd are unpacked. The cmd must be
		// non-null.
		TimeoutManager.AddTimeoutItem(10, userId, requestId);
		boolean ret = Jucore.getInstance().getJucoreAdpApi().AddGroup(
				userId, 
				requestId, 
				addGroupCmd.groupName,
				addGroupCmd.publicKey,
				addGroupCmd.enum_group_type,
				addGroupCmd.userToAdd,
				addGroupCmd.bAddtoFriendList);
		return ret;
	}

	@Override
	public boolean DeleteGroup(long userId, int requestId, long groupId) {
		// Kind 11 covers group deletion. UpdateGroupUsers uses 12, UpdateGroupName 17 and
		// QuitGroup 18.
		TimeoutManager.AddTimeoutItem(11, userId, requestId);
		boolean ret = Jucore.getInstance().getJucoreAdpApi().DeleteGroup(userId, requestId, groupId);
		return ret;
	}

	@Override
	public boolean UpdateGroupUsers(long userId, int requestId, long groupId,
			Vector<GroupContact> newGroupUsers, long[] usersToDel,
			int usersToDelCount) {
		// Users to add arrive as a vector and users to delete as an array with a separate count;
		// the count is not checked against the array here.
		TimeoutManager.AddTimeoutItem(12, userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().UpdateGroupUsers(
				userId, 
				requestId, 
				groupId, 
				newGroupUsers, 
				usersToDel, 
				usersToDelCount);
	}

	@Override
	public boolean UpdateMyHeadImg(long userId, int requestId, String imagEntry) {
		TimeoutManager.AddTimeoutItem(9, userId,
				requestId);
		// The entry string is encoded with the platform default charset. Its byte count is sent
		// alongside, so for an ASCII string of 10 characters the length is 10. A null imagEntry
		// throws before the native call, but after kind 9 has been registered.
		byte[] imagBytes = imagEntry.getBytes();
		return Jucore.getInstance().getJucoreAdpApi().UpdateMyHeadImg(userId, requestId,
				imagBytes, imagBytes.length);
	}

	@Override
	public boolean DeleteMyHeadImg(long userId, int requestId) {
		// Kind 16 is registered for head-image deletion, and kind 8 below for profile updates.
		TimeoutManager.AddTimeoutItem(16, userId,
				requestId);
		return Jucore.getInstance().getJucoreAdpApi().DeleteMyHeadImg(userId, requestId);
	}

	@Override
	public boolean UpdateMyProfile(long userId, int requestId,
			UserProfileInfo m_MyInfo) {
		TimeoutManager.AddTimeoutItem(8,
				userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().UpdateMyProfile(userId, requestId, m_MyInfo);
	}

	@Override
	public boolean GetConfigPropertyList(long userId, int requestId, String propertyList) {
		return Jucore.getInstance().getJucoreAdpApi().GetConfigPropertyList(userId, requestId, propertyList);
	}

	/**
	 * The five notification flags are unpacked from myNotificationSetting, which must be non-null.
	 * No timeout item is registered.
	 */
	@Override
	public boolean UpdateMyNotificationSetting(long userId, int requestId,
			UserNotificationSetting myNotificationSetting) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateMyNotificationSetting(userId, requestId, 
				myNotificationSetting.msgPushAlertState,
				myNotificationSetting.msgPushAlertSoundState,
				myNotificationSetting.groupMsgPushAlertState,
				myNotificationSetting.groupMsgPushAlertSoundState,
				myNotificationSetting.msgBadgeOnAppIconFlag);
	}

	@Override
	public boolean RegistPushToken(long userId, int requestId, String strToken,
			int iOS_push_provider) {
		return Jucore.getInstance().getJucoreAdpApi().RegistPushToken(userId, requestId, strToken, 
				iOS_push_provider);
	}

	/**
	 * Kind 18 is registered before the group quit is forwarded.
	 */
	@Override
	public boolean QuitGroup(long userId, int requestId, long groupID) {
		TimeoutManager.AddTimeoutItem(18, userId, requestId);
		return Jucore.getInstance().getJucoreAdpApi().QuitGroup(userId, requestId, groupID);
	}

	@Override
	public boolean UpdateGroupName(long userId, int requestId, long groupID,
			String newGroupName) {
		TimeoutManager.AddTimeoutItem(17, userId,
				requestId);
		return Jucore.getInstance().getJucoreAdpApi().UpdateGroupName(userId, requestId, groupID,
				newGroupName);
	}

	@Override
	public boolean UpdateGroupHeadImg(long userId, int requestId,
			String headImgPath, long groupId) {
		// As in UpdateMyHeadImg, the string is encoded with the platform default charset and the
		// byte length passed with it. Unlike UpdateMyHeadImg, no timeout item is registered.
		byte[] headImgBytes = headImgPath.getBytes();
		return Jucore.getInstance().getJucoreAdpApi().UpdateGroupHeadImg(userId, requestId,
				headImgBytes, headImgBytes.length, groupId);
	}

	@Override
	public boolean DownloadGroup(long userId, int requestId, long groupId) {
		return Jucore.getInstance().getJucoreAdpApi().DownloadGroup(userId, requestId, groupId);
	}

	@Override
	public boolean QueryProductPurchased(long userId, int requestId,
			long orderID, String jsonDiplomaData) {
		return Jucore.getInstance().getJucoreAdpApi().QueryProductPurchased(
				userId, 
				requestId, orderID, jsonDiplomaData);
	}

	@Override
	public boolean GetGroupOwner(long userId, int requestId, long groupId) {
		return Jucore.getInstance().getJucoreAdpApi().GetGroupOwner(userId, requestId, groupId);
	}

	@Override
	public boolean IsConnected() {
		return Jucore.getInstance().getJucoreAdpApi().IsConnected();
	}

	@Override
	public boolean IsConnecting() {
		return Jucore.getInstance().getJucoreAdpApi().IsConnecting();
	}

	/**
	 * The interface has no seventh parameter, so the native call receives an empty string in its
	 * last position.
	 */
	@Override
	public boolean NotifyPaypalPurchaseResult(long userId, int requestId,
			String paypalConfirmation, int currencyType, int transactionFee,
			String strExtraInfo) {
		return Jucore.getInstance().getJucoreAdpApi().NotifyPaypalPurchaseResult(
				userId, 
				requestId, 
				paypalConfirmation,
				currencyType,
				transactionFee,
				strExtraInfo,
				"");
	}

	@Override
	public boolean ResetDataUsageMonitorNetworkStats(int profileId,
			int networkType) {
		return Jucore.getInstance().getJucoreAdpApi().ResetDataUsageMonitorNetworkStats(
				profileId, 
				networkType);
	}

	@Override
	public boolean SetTopPriorityServer(String strServerIP, int nServerPort) {
		return Jucore.getInstance().getJucoreAdpApi().SetTopPriorityServer(strServerIP, nServerPort);
	}

	/**
	 * The native call returns a long array in which index 0 holds sent bytes and index 1 received
	 * bytes. For example, {1200, 5400} yields sentBytes 1200 and receivedBytes 5400. The array
	 * must have at least two elements, or this throws.
	 */
	@Override
	public TransmitStatictics GetDataUsageMonitorNetworkStats(int profileId) {
		long[] res = Jucore.getInstance().getJucoreAdpApi().GetDataUsageMonitorNetworkStats(profileId);
		TransmitStatictics ts = new TransmitStatictics();
		ts.sentBytes = res[0];
		ts.receivedBytes = res[1];
		return ts;
	}

	@Override
	public boolean SetDataUsageMonitorNetworkType(int profileId) {
		return Jucore.getInstance().getJucoreAdpApi().SetDataUsageMonitorNetworkType(
				profileId);
	}

	/**
	 * QueryPublicID and BlockSearchMe forward their three arguments unchanged.
	 */
	@Override
	public boolean QueryPublicID(long userId, int reqId, long searchedUserId) {
		return Jucore.getInstance().getJucoreAdpApi().QueryPublicID(userId, reqId, searchedUserId);
	}

	@Override
	public boolean BlockSearchMe(long userId, int requestId, boolean enableBlock) {
		return Jucore.getInstance().getJucoreAdpApi().BlockSearchMe(userId, requestId, enableBlock);
	}

	/**
	 * Only userId, publicUserID and displayName are taken from buddyInfo, which must be non-null.
	 */
	@Override
	public boolean SetupBuddyPair(long defaultAppID, int reqId, String publicKey, UserItem buddyInfo) {
		return Jucore.getInstance().getJucoreAdpApi().SetupBuddyPair(defaultAppID, reqId, publicKey, buddyInfo.userId, buddyInfo.publicUserID, buddyInfo.displayName);
	}

	/**
	 * This overload takes a list of search items rather than a type and pattern, and registers no
	 * timeout item.
	 */
	@Override
	public boolean SearchUser(long defaultAppID, int reqId, Vector<search_item> searcUserlist) {
		return Jucore.getInstance().getJucoreAdpApi().SearchUser(defaultAppID, reqId, searcUserlist);
	}

	/**
	 * Only mySocialID and socialType are read from bindSocialAccountCmd.
	 */
	@Override
	public boolean BindSocialAccount(long defaultAppID, int reqId, BindSocialAccountCmd bindSocialAccountCmd) {
		return Jucore.getInstance().getJucoreAdpApi().BindSocialAccount(defaultAppID, reqId, bindSocialAccountCmd.mySocialID,
				bindSocialAccountCmd.socialType);
	}
	/**
	 * LinkEmailAccount and UpdateMyPublicKey pass all their arguments through in declared order.
	 */
	@Override
	public boolean LinkEmailAccount(long defaultAppID, int reqId, String linkEmail, String linkPassword, int linkType, int language) {
		return Jucore.getInstance().getJucoreAdpApi().LinkEmailAccount(defaultAppID, reqId, linkEmail, linkPassword, linkType, language);
	}
	@Override
	public boolean UpdateMyPublicKey(long defaultAppID, int reqId, String publicKey) {
		return Jucore.getInstance().getJucoreAdpApi().UpdateMyPublicKey(defaultAppID, reqId, publicKey);
	}

	@Override
	public boolean EnableSpeaker(boolean value) {
		return Jucore.getInstance().getJucoreAdpApi().EnableSpeaker(value);
	}

	/**
	 * The only user-less request besides Ping; it is keyed by reqId and callId.
	 */
	@Override
	public boolean TrackCallEvents(int reqId, Vector<JuCallTrackEvent> trackEvents, String device, long callId) {
		return Jucore.getInstance().getJucoreAdpApi().TrackCallEvents(reqId, trackEvents, device, callId);
	}

	/**
	 * All seven arguments are forwarded unchanged; the counts are not validated here.
	 */
	@Override
	public boolean CheckActivaterUser(long userId, int reqId,
			int tryCountAtThisDeviceFrom, int licensedDevCount, String imei,
			String imei5, String licenseptr) {
		return Jucore.getInstance().getJucoreAdpApi().CheckActivaterUser(userId, reqId,
				tryCountAtThisDeviceFrom, licensedDevCount, imei, imei5, licenseptr);
	}

	@Override
	public boolean SendEmail(final long userId, int reqId, final String to, final String subject, final String content, final String file,
			final String file_type, final String file_name) {
		return Jucore.getInstance().getJucoreAdpApi().SendEmail(userId, reqId, to, subject, content, file, file_type, file_name);
	}

	@Override
	public boolean NotifyPasswordWrongAlertByEmail(long userId, int reqId,
			String emailForWrongPassword, String subject, String content1, String content2,
			String content3, String content4, String file, String file_type, int language) {
		return Jucore.getInstance().getJucoreAdpApi().NotifyPasswordWrongAlertByEmail(userId, reqId,
				emailForWrongPassword, subject, content1, content2, content3, content4, file, file_type, language);
	}

	/**
	 * The API name is traced at info level before forwarding, so each REST call leaves a log line
	 * even if the native call returns false. delayMs is passed through untouched.
	 */
	@Override
	public boolean CommonRestCall(long userId, int reqId, String requestData, String apiName, long delayMs) {
        CMJTracer.i("CommonRestCall", "apiName:" + apiName);
        return Jucore.getInstance().getJucoreAdpApi().CommonRestCall(userId, reqId, requestData, apiName, delayMs);
	}

	/**
	 * The native call takes one more trailing string than the interface exposes, and it is filled
	 * with an empty string here.
	 */
	@Override
	public boolean GetNewProductReceipt(long userId, int reqId, String productId,
			String platform, long orderId, String deviceData, int isRest, String userName) {
		return Jucore.getInstance().getJucoreAdpApi().GetNewProductReceipt(
				userId, reqId, productId, platform, orderId, deviceData, isRest, userName, "");
	}

	@Override
	public boolean PurchaseByBrainTree(long orderId, int reqId,
			BrainTreePurchaseParam param){
		// Card number, CVV, month and year are joined into one string. Each field, including the
		// last, is followed by the separator, so the string always ends with it.
		String payInfo = param.number + "|-separator-|"
				+ param.cvv + "|-separator-|"
				+ param.month + "|-separator-|"
				+ param.year + "|-separator-|";
		// The remaining purchase fields go to the native call individually, with payInfo placed
		// between platform and deviceData.
		return Jucore.getInstance().getJucoreAdpApi().PurchaseByBrainTree(orderId, reqId,
				param.productId, param.isoCountryCode, param.quantity,
				param.amount, param.currency, param.couponId, param.couponCode,
				param.platform, payInfo, param.deviceData,
				param.buyInfo, param.action, param.appScope);
	}
    
}
