/*
 * Turns flat callback arguments (primitives, parallel arrays and Vectors) into response or
 * indication objects and passes each to one of two handlers taken from the Jucore singleton,
 * getInstCallback or getBriveToCallback, returning whatever boolean that handler returns. Some
 * request responses first ask TimeoutManager whether their transaction id is still valid. If it is
 * not, the method returns true and builds and forwards nothing; if it is, the pending timeout
 * entry is deleted before the handler runs. The class has no fields, so all shared state lives in
 * Jucore and TimeoutManager. A few callbacks only return true, and a few log or record analytics
 * on the way through.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import android.util.Log;

import app.analytics.DtAnalytics;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivatedUserInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CallRecordingInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CheckActivatedUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CloudPackage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DTGroup;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DevicePresenceChangedInd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadHeadImageResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DownloadProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Friend;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetNewProductReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetSMSGatewayResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetVirtualProductResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.MyBalanceInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NearbyUserInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.NotifyPaypalPurchaseReslutResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.OrderTelviVexResult;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PSTNPGSInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PremiumPackage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneInfoCanApply;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneList;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryAlixpayReceiptResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ResignCallRecordURLResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SMSGatewayItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SocialContactElemementResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SubscribleProduct;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SystemContactElemementResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item_response;

/**
 * Holds no state. Every method looks up its target through Jucore.getInstance() at call time, so a
 * handler replaced inside Jucore receives the very next callback.
 */
public class ClientInstanceAdpCallback {
	/**
	 * The six cloud-storage progress and completion methods forward their arguments unchanged to
	 * the instance handler and return nothing. The caller gets no acknowledgement from them. Any
	 * fraction, such as done 512 of total 2048 giving 0.25, is left to the handler to compute from
	 * the two doubles.
	 */
	public void OnAwsCloudStorageDownloadProgress(String key, double done, double total) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageDownloadProgress(key, done, total);
	}
	
	public void OnAwsCloudStorageUploadProgress(String key, double done, double total) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageUploadProgress(key, done, total);
	}
	
	/**
	 * The completed-part callback carries both a code and an error message. The failed-part
	 * callback below carries only a code, so handlers for the two events take different
	 * signatures.
	 */
	public void OnAwsCloudStoragePartCompleted(String key, String partName, int code, String errorMsg) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStoragePartCompleted(key, partName, code, errorMsg);
	}
	
	public void OnAwsCloudStoragePartFailed(String key, String partName, int code) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStoragePartFailed(key, partName, code);
	}
	
	public void OnAwsCloudStorageWholeFileCompleted(String key) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageWholeFileCompleted(key);
	}
	
	public void OnAwsCloudStorageWholeFileFailed(String key) {
		Jucore.getInstance().getInstCallback().OnAwsCloudStorageWholeFileFailed(key);
	}

	/**
	 * Timeout-guarded response. Processing goes ahead only while TimeoutManager still reports _tID
	 * as valid. The fields set here are the only ones this method fills on RegisterResponse.
	 */
	public boolean OnRegisterResponse(
		long _tID,
		int nUserID,
		int NumOfCountries,
		int returnedActiveCode,
		int errorCode,
		String errorReason) {
		if (TimeoutManager.isValidResponse(_tID)) {
			RegisterResponse registerResp = new RegisterResponse();
			registerResp.returnedActiveCode = returnedActiveCode;

			registerResp.errCode = errorCode;
			registerResp.errReason = errorReason;

			// The pending timeout entry is removed before the handler is called, so it is already
			// gone while the handler runs. The entry is keyed by _tID and nUserID plus the
			// constant 0. Each guarded method in this class passes its own constant, and no two of
			// them are equal.
			TimeoutManager.DeleteTimeoutItem(_tID,
				nUserID,
				0);
			// The handler's boolean becomes this method's result, so whatever the handler returns
			// goes straight back to the caller.
			return Jucore.getInstance().getInstCallback().OnRegisterResponse(_tID,
				nUserID, registerResp);
		} else {
			return true; // not processed
		}
	}
	
	/**
	 * Unlike register and activation, login has no TimeoutManager check. Every login response is
	 * therefore packed and forwarded, and this method deletes no timeout entry.
	 */
	public boolean OnLoginResponse(
		long _tID,
		int nUserID,
		int[] loginResponseAttributes,
		long bindedFacebookSocialID,
		long bindedRenrenSocialID,
		String presenceMessage,
		String password,
		int errorCode,
		String errorReason,
		long currentServerTime,
		String clientIp) {
			// loginResponseAttributes is read by fixed position up to index 17, so it must hold at
			// least 18 ints. A shorter array throws ArrayIndexOutOfBoundsException before
			// analytics or the handler are reached.
			LoginResponse loginResp = new LoginResponse();
			loginResp.friendVersionCode = loginResponseAttributes[0];
			loginResp.profileVersionCode = loginResponseAttributes[1];
			loginResp.followersListVersionCode = loginResponseAttributes[2];
			loginResp.user_offlineMsgCount = loginResponseAttributes[3];
			loginResp.device_offlineMsgCount = loginResponseAttributes[4];
			
			loginResp.bindedFacebookSocialID = bindedFacebookSocialID;
			loginResp.bindedRenrenSocialID = bindedRenrenSocialID;

			loginResp.enum_PRESENCE = loginResponseAttributes[5];
			loginResp.presenceMessage = presenceMessage;
			loginResp.password = password;

			// These writes go through latestDistributionVer and latestProductStoreVer, so
			// LoginResponse must already hold non-null version objects after construction, or a
			// NullPointerException follows. For example, 3, 1, 7 at indices 6 to 8 give majorVer
			// 3, middleVer 1 and minorVer 7. Indices 9 to 11 fill the second version object the
			// same way.
			loginResp.latestDistributionVer.majorVer = loginResponseAttributes[6];
			loginResp.latestDistributionVer.middleVer = loginResponseAttributes[7];
			loginResp.latestDistributionVer.minorVer = loginResponseAttributes[8];

			loginResp.latestProductStoreVer.majorVer = loginResponseAttributes[9];
			loginResp.latestProductStoreVer.middleVer = loginResponseAttributes[10];
			loginResp.latestProductStoreVer.minorVer = loginResponseAttributes[11];

			loginResp.aBindMultipleNumbers = loginResponseAttributes[12];
			loginResp.theBindedEmails = loginResponseAttributes[13];
			loginResp.codecVersionCode = loginResponseAttributes[14];
			loginResp.featureListVersionCode = loginResponseAttributes[15];
			loginResp.configVersionCode = loginResponseAttributes[16];
			loginResp.isHostOnR = loginResponseAttributes[17];

			// Error code and reason are stored on the response and also drive the analytics branch
			// below. A non-zero code still reaches the handler; only the recorded event differs.
			loginResp.errCode = errorCode;
			loginResp.errReason = errorReason;
			
			loginResp.currentServerTime = currentServerTime;
			loginResp.clientIp = clientIp;
			
			// The outcome is recorded before the handler runs. errorCode 0 records
			// login_response_success with no label. Any other value records login_response_fail
			// labelled with the code as text, so errorCode 12 becomes the label "12" and -3
			// becomes "-3".
			if (errorCode == 0) {
				DtAnalytics.trackEventNoLabel("connect", "login_response_success");
			}
			else {
				DtAnalytics.trackLabeledEvent("connect", "login_response_fail", String.valueOf(errorCode));
			}
			return Jucore.getInstance().getInstCallback().OnLoginResponse(_tID,
				nUserID, loginResp);
	}
	
	/**
	 * Timeout-guarded, with constant 1 on deletion. publicAddressID is stored in the field named
	 * publicUserID, so a handler looking for the public address reads publicUserID.
	 */
	public boolean OnActivationResponse(long _tID, int nUserID,
		long userID, long publicAddressID,
		int device_base_msg_id, Vector<DeviceElement> aDevicesAlreadyActived,
		int errorCode, String errorReason) {
		if (TimeoutManager.isValidResponse(_tID)) {
			ActivationResponse response = new ActivationResponse();
			response.userID = userID;
			response.publicUserID = publicAddressID;
			response.device_base_msg_id = device_base_msg_id;

			// The Vector is stored by reference, not copied here. The handler sees the same list
			// object the caller passed, including any later changes to it.
			response.aDevicesAlreadyActived = aDevicesAlreadyActived;
			response.errCode = errorCode;
			response.errReason = errorReason;

			TimeoutManager.DeleteTimeoutItem(_tID,
				nUserID,
				1);
			return Jucore.getInstance().getInstCallback().OnActivationResponse(_tID,
				nUserID, response);
		} else {
			return true; // not processed
		}
	}
	
	/**
	 * Fills the same ActivationResponse fields as OnActivationResponse plus remainNum. It has no
	 * timeout check and deletes no timeout entry, so every password-activation response is
	 * forwarded, even one whose _tID TimeoutManager would reject.
	 */
	public boolean OnActivationPasswordResponse(long _tID, int nUserID,
		long userID, long publicAddressID, int device_base_msg_id,
		Vector<DeviceElement> aDevicesAlreadyActived, int errorCode,
		String errorReason, int remainActivatePasswordTime) {
		ActivationResponse response = new ActivationResponse();
		response.userID = userID;
		response.publicUserID = publicAddressID;
		response.device_base_msg_id = device_base_msg_id;

		response.aDevicesAlreadyActived = aDevicesAlreadyActived;
		response.errCode = errorCode;
		response.errReason = errorReason;
		response.remainNum = remainActivatePasswordTime;
		
		return Jucore.getInstance().getInstCallback().OnActivationPasswordResponse(_tID,
			nUserID, response);
	}
	
	/**
	 * Timeout-guarded, with constant 2. Field names differ from parameter names: Remain goes to
	 * flag and device_base_msg_id goes to restDeviceCount. A handler reading restDeviceCount
	 * therefore gets whatever arrived in the device_base_msg_id slot.
	 */
	public boolean OnDeActiveResponse(long _tID, int nUserID, int Remain,
		int device_base_msg_id,
		int errorCode, String errorReason) {
		if (TimeoutManager.isValidResponse(_tID)) {
			DeActiveResponse response = new DeActiveResponse();
			response.flag = Remain;

			response.restDeviceCount = device_base_msg_id;
			response.errCode = errorCode;
			response.errReason = errorReason;

			TimeoutManager.DeleteTimeoutItem(_tID,
				nUserID,
				2);
			return Jucore.getInstance().getInstCallback().OnDeActiveResponse(_tID,
				nUserID,
				response);
		} else {
			return true; // not processed
		}
	}

	/**
	 * No timeout check. NumOfFriendIDs is stored next to the array without being compared with
	 * addedFriendIDs.length, so the handler receives both exactly as given. For example, a count
	 * of 3 with a 2-element array reaches the handler unchanged.
	 */
	public boolean OnAddToFriendList(long _tID, int nUserID, int friendListVerCode, long[] addedFriendIDs, int NumOfFriendIDs, int errorCode, String errorReason) {
		AddToFriendListResponse addToFriendListResp = new AddToFriendListResponse();
		addToFriendListResp.friendListVersionCode = friendListVerCode;

		addToFriendListResp.numOfAddedIds = NumOfFriendIDs;
		addToFriendListResp.confirmAddedIds = addedFriendIDs;
		addToFriendListResp.errCode = errorCode;
		addToFriendListResp.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnAddToFriendListResponse(_tID,
				nUserID, addToFriendListResp);
	}
	/**
	 * Timeout-guarded, with constant 5. As with adding friends, the deleted-id count and the array
	 * are passed side by side without any check that they agree.
	 */
	public boolean OnDeleteFriendsResponse(long _tID, int nUserID,
			int friendListVerCode, long[] arrFriendIDs, int NumOfFriendIDs,
			int errorCode, String errorReason) {
		if (TimeoutManager.isValidResponse(_tID)) {
			DeleteFriendsResponse response = new DeleteFriendsResponse();
			response.friendListVersionCode = friendListVerCode;
			response.numOfDeleted = NumOfFriendIDs;
			response.confirmDeletedIds = arrFriendIDs;
			response.errCode = errorCode;
			response.errReason = errorReason;

			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					5);
			return Jucore.getInstance().getInstCallback().OnDeleteFriendsResponse(_tID,
					nUserID, response);
		} else {
			return true; // not processed
		}
	}

	/**
	 * Packs and forwards with no timeout check. The userList Vector is handed over by reference.
	 */
	public boolean OnCheckActivatedUserResponse(long _tID, int nUserID, int result,
			Vector<ActivatedUserInfo> userList, int errorCode, String errorReason)
	{
		CheckActivatedUserResponse response = new CheckActivatedUserResponse();
		response.result = result;
		response.userList = userList;
		response.errCode = errorCode;
		response.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnCheckActivatedUserResponse(_tID,
				nUserID, response);
	}

	/**
	 * No timeout check here, while the system-contacts query below is guarded. verCode lands in
	 * friendListVersionCode.
	 */
	public boolean OnQuerySocialContactsResponse(long _tID, int nUserID, int verCode, Vector<SocialContactElemementResponse> queryResult, int errorCode, String errorReason)
	{
		QuerySocialContactsResponse querySCsResp = new QuerySocialContactsResponse();
		querySCsResp.friendListVersionCode = verCode;
		querySCsResp.queryResult = queryResult;
		querySCsResp.errCode = errorCode;
		querySCsResp.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnQuerySocialContactsResponse(_tID,
				nUserID, querySCsResp);
	}
	
	public boolean OnQuerySystemContactsResponse(long _tID, int nUserID, int verCode, Vector<SystemContactElemementResponse> queryResult, int errorCode, String errorReason)
	{
		// Timeout-guarded, with constant 4. Apart from the guard, it packs the same fields the
		// social-contacts query does.
		if (TimeoutManager.isValidResponse(_tID)) {
			QuerySystemContactsResponse querySCsResp = new QuerySystemContactsResponse();
			querySCsResp.friendListVersionCode = verCode;
			querySCsResp.queryResult = queryResult;
			querySCsResp.errCode = errorCode;
			querySCsResp.errReason = errorReason;
			
			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					4);
			return Jucore.getInstance().getInstCallback().OnQuerySystemContactsResponse(_tID,
					nUserID, querySCsResp);
		} else {
			return true;// JNI不处理
		}
		
	}
	
	/**
	 * verCode goes into friendVersionCode here, not friendListVersionCode as in the query
	 * responses. numOfUserDeled travels beside userIDsBeDeleted without any length check.
	 */
	public boolean OnUpdateSocialContactsResponse(long _tID, int nUserID, int verCode,Vector<SocialContactElemementResponse> addRueryResult, 
			long[] userIDsBeDeleted, int numOfUserDeled, int errorCode, String errorReason)
	{
		UpdateSocialContactsResponse usCsResp = new UpdateSocialContactsResponse();
		usCsResp.friendVersionCode = verCode;
		usCsResp.addRueryResult = addRueryResult;
		usCsResp.userIDsBeDeleted = userIDsBeDeleted;
		usCsResp.numOfUserDeled = numOfUserDeled;
		usCsResp.errCode = errorCode;
		usCsResp.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnUpdateSocialContactsResponse(_tID,
				nUserID, usCsResp);
	}
	
	/**
	 * Packs the same fields as the social update but forwards to the handler method named
	 * OnUpdateSysContactsResponse. The handler name differs from this callback's name.
	 */
	public boolean OnUpdateSystemContactsResponse(long _tID, int nUserID, int verCode,Vector<SystemContactElemementResponse> addRueryResult, 
			long[] userIDsBeDeleted, int numOfUserDeled, int errorCode, String errorReason)
	{
		UpdateSystemContactsResponse usCsResp = new UpdateSystemContactsResponse();
		usCsResp.friendVersionCode = verCode;
		usCsResp.addRueryResult = addRueryResult;
		usCsResp.userIDsBeDeleted = userIDsBeDeleted;
		usCsResp.numOfUserDeled = numOfUserDeled;
		usCsResp.errCode = errorCode;
		usCsResp.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnUpdateSysContactsResponse(_tID,
				nUserID, usCsResp);
	}
	
	/**
	 * An indication, not a reply: there is no transaction id, so TimeoutManager is never
	 * consulted. timeStamp is stored as activationTimestamp.
	 */
	public boolean OnDeviceActivation(String deviceID, String deviceName,   long timeStamp)
	{
		DeviceActivationIndication deviceActiveInd = new DeviceActivationIndication();
		deviceActiveInd.deviceID = deviceID;
		deviceActiveInd.deviceName = deviceName;
		deviceActiveInd.activationTimestamp = timeStamp;
		
		return Jucore.getInstance().getInstCallback().OnDeviceActivation(deviceActiveInd);
	}

	/**
	 * peerUserId goes to bindedSocialId and nSocialApp to type. bDebind is copied as is, so both
	 * of its values reach the same handler method through one indication type.
	 */
	public boolean OnDeviceBindSocial(long peerUserId, int nSocialApp, long bindTime, boolean bDebind)
	{
		DeviceBindSocialIndication bindSocialInd = new DeviceBindSocialIndication();
		bindSocialInd.bindedSocialId = peerUserId;
		bindSocialInd.type = nSocialApp;
		bindSocialInd.bindTimestamp = bindTime;
		bindSocialInd.bDebind = bDebind;
		
		return Jucore.getInstance().getInstCallback().OnDeviceBindSocial(bindSocialInd);
	}
	
	/**
	 * The user id is stored in a field named Friend. nOnlineDevCnt becomes nOnlineDeviceCount,
	 * alongside the per-device status.
	 */
	public boolean OnDevicePresenceChanged(long User,String deviceID,  int nStatus, int nOnlineDevCnt)
	{
		DevicePresenceChangedInd presenceChangeInd = new DevicePresenceChangedInd();
		presenceChangeInd.Friend = User;
		presenceChangeInd.deviceID = deviceID;
		presenceChangeInd.nStatus = nStatus;
		presenceChangeInd.nOnlineDeviceCount = nOnlineDevCnt;
		
		return Jucore.getInstance().getInstCallback().OnDevicePresenceChanged(presenceChangeInd);
	}

	
	/**
	 * User goes to FriendUid and the phone number arrives already as an MD5 string, which is
	 * stored unchanged in md5PhoneNumber.
	 */
	public boolean OnFriendActivation(long User, String phoneNumberMd5str, String DisplayName,  boolean bDeactive)
	{
		FriendActivationIndication friendActiveInd = new FriendActivationIndication();
		
		friendActiveInd.FriendUid = User;
		friendActiveInd.md5PhoneNumber = phoneNumberMd5str;
		friendActiveInd.displayName = DisplayName;
		friendActiveInd.bDeactive = bDeactive;
		
		return Jucore.getInstance().getInstCallback().OnFriendActivation(friendActiveInd);
	}
	
	/**
	 * socialIdentifierUID goes to FriendSocialId, app_authType to type and socialIdentifier_nameDN
	 * to displayName. Handlers read the renamed fields.
	 */
	public boolean OnFriendBindSocial(long User, long socialIdentifierUID, int app_authType, 
			String socialIdentifier_nameDN, boolean bDebind)
	{
		FriendBindSocialIndication friendBindSocInd = new FriendBindSocialIndication();
		
		friendBindSocInd.FriendUid = User;
		friendBindSocInd.FriendSocialId = socialIdentifierUID;
		friendBindSocInd.type = app_authType;
		friendBindSocInd.displayName = socialIdentifier_nameDN;
		friendBindSocInd.bDebind = bDebind;
		
		return Jucore.getInstance().getInstCallback().OnFriendBindSocial(friendBindSocInd);
	}
	
	/**
	 * Returns true and forwards nothing. The same holds for the next four methods, up to
	 * OnSetupBuddyPair.
	 */
	public boolean OnDeleteContactResponse(long _tID,int nUserID,int enum_function_id,String strFriendPhoneNumber)
	{
		return true;
	}
	
	public boolean OnDeleteFriendListResponse(long _tID, int nUserID,int enum_function_id,String strFriendPhoneNumber)
	{
		return true;
	}
	
	public boolean OnUpdateContactNameResponse(long _tID, int nUserID, int enum_function_id, String friendPhoneNumberMD5)
	{
		return true;
	}
	
	public boolean OnUpdateFriendNameResponse(long _tID, int nUserID, int enum_function_id, String friendPhoneNumberMD5)
	{
		return true;
	}
	
	public boolean OnSetupBuddyPair(long _tID, int nUserID,long friendUserID,int displayNameVerCode, String trailingServerID)
	{
		return true;
	}

	/**
	 * Indication with no transaction id. The user id is stored in the field named Friend, as in
	 * the device presence indication above.
	 */
	public boolean OnUserPresenceChanged(long User, int status,
			String pszPresenceMsg) {
		UserPresenceChangedIndication presenceChangedInd = new UserPresenceChangedIndication();
		presenceChangedInd.Friend = User;
		presenceChangedInd.status = status;
		presenceChangedInd.pszPresenceMsg = pszPresenceMsg;
		return Jucore.getInstance().getInstCallback().OnUserPresenceChanged(presenceChangedInd);
	}

	/**
	 * Builds the same QueryFriendPresenceResponse as the friend-list variant below. Only the
	 * handler method differs, so the callback that arrives decides which handler sees the result.
	 */
	public boolean OnQueryFriendsPresenceResponse(long _tID, int nUserID, Vector<FriendPresence> users, int errorCode, String errorReason)
	{
		QueryFriendPresenceResponse friendPresenceResponse = new QueryFriendPresenceResponse();
		friendPresenceResponse.frends = users;
		friendPresenceResponse.errCode = errorCode;
		friendPresenceResponse.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnQueryFriendsPresenceResponse(
				_tID, nUserID,
				friendPresenceResponse);
	}
	
	/**
	 * Identical packing to OnQueryFriendsPresenceResponse, routed to
	 * OnQueryFriendListPresenceResponse. Neither variant checks timeouts.
	 */
	public boolean OnQueryFriendListPresenceResponse(long _tID, int nUserID, Vector<FriendPresence> users, int errorCode, String errorReason)
	{
		QueryFriendPresenceResponse friendPresenceResponse = new QueryFriendPresenceResponse();
		friendPresenceResponse.frends = users;
		friendPresenceResponse.errCode = errorCode;
		friendPresenceResponse.errReason = errorReason;
		
		return Jucore.getInstance().getInstCallback().OnQueryFriendListPresenceResponse(_tID, 
				nUserID, friendPresenceResponse);
	}

	/**
	 * Timeout-guarded, with constant 7. The searchResult Vector is passed by reference.
	 */
	public boolean OnSearchUserResponse(long _tID, int nUserID, Vector<search_item_response> searchResult, int errorCode, String errorReason)
	{
		if (TimeoutManager.isValidResponse(_tID)) {
			SearchUserResponse response = new SearchUserResponse();

			response.searchResult = searchResult;
			response.errCode = errorCode;
			response.errReason = errorReason;

			TimeoutManager.DeleteTimeoutItem(_tID, nUserID, 7);
			return Jucore.getInstance().getInstCallback().OnSearchUserResponse(_tID,
					nUserID, response);
		} else {
			return true; // not processed
		}
	}
	
	
	/**
	 * Wraps the group fields in a new DTGroup nested inside the response. groupPublicAddressID
	 * becomes publicGroupId and GroupOwnerID becomes groupOwner. No timeout check is made.
	 */
	public boolean OnDownloadGroup(long _tID, int nUserID, int verCode, long groupID, long groupPublicAddressID, String groupName, long GroupOwnerID, Vector<GroupContact> childUsers, int errorCode, String errorReason)
	{
		DownloadGroupResponse response = new DownloadGroupResponse();
		DTGroup groupTemp = new DTGroup();
		groupTemp.verCode = verCode;
		groupTemp.groupID = groupID;
		groupTemp.publicGroupId = groupPublicAddressID;
		groupTemp.groupName = groupName;
		groupTemp.groupOwner = GroupOwnerID;
		groupTemp.childUsers = childUsers;
		
		response.groupUser = groupTemp;
		response.errCode = errorCode;
		response.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnDownloadGroupResponse(
				_tID, nUserID,
				response);
	}
	
	
	/**
	 * Packs the group id and owner id with the error fields. There is no timeout check.
	 */
	public boolean OnGetGroupOwner(long _tID, int nUserID, long groupID, long ownerID, int errorCode, String errorReason)
	{
		GetGroupOwnerResponse response = new GetGroupOwnerResponse();

		response.groupID = groupID;
		response.groupOwnerID = ownerID;
		response.errCode = errorCode;
		response.errReason = errorReason;
		return Jucore.getInstance().getInstCallback().OnGetGroupOwnerResponse(_tID,
				nUserID, response);
	}

	
	/**
	 * Timeout-guarded, with constant 16. It reuses UpdateProfileResponse, putting verCode in
	 * LatestProfileVerCode, so head-image deletion and profile updates share one response type.
	 */
	public boolean OnDeleteMyHeadImageResponse(long _tID, int nUserID, 
			int verCode,  int errorCode, String errorReason)
	{
		if (TimeoutManager.isValidResponse(_tID)) {
			UpdateProfileResponse response = new UpdateProfileResponse();
			response.LatestProfileVerCode = verCode;
			response.errCode = errorCode;
			response.errReason = errorReason;
			
			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					16);
			return Jucore.getInstance().getInstCallback().OnDeleteMyHeadImageResponse(_tID,
					nUserID, response);
		} else {
			return true; // not processed
		}
	}
	
	
	/**
	 * The friends Vector is stored in the field named frends and handed over by reference. There
	 * is no timeout check.
	 */
	public boolean OnDownloadFriendListResponse(long _tID, int nUserID, Vector<Friend> friendsList, int errorCode, String errorReason)
	{
		
		DownloadFriendListResponse response = new DownloadFriendListResponse();
		
		response.frends = friendsList;
		response.errCode = errorCode;
		response.errReason = errorReason;
		
		
		return Jucore.getInstance().getInstCallback().OnDownloadFriendListResponse(_tID, nUserID, response);
	}
	
	
	/**
	 * Logs errorCode at info level under the tag "jucore" before packing; 0 is logged as "0"
	 * through string concatenation. nCallbackID is stored as PingRequestID, letting the handler
	 * match the reply to its request.
	 */
	public boolean OnPingRespond(int nCallbackID, String bestServerPing, int nPort, String IPtoISOCountryCode, int errorCode){
		
		Log.i("jucore", errorCode+"");
		
		 PingRespond Respond = new PingRespond();
	      
		 Respond.PingRequestID = nCallbackID ;
		 Respond.bestServerPing = bestServerPing;
		 Respond.nPort = nPort;
		 Respond.IPtoISOCountryCode = IPtoISOCountryCode;
		 Respond.errorCode = errorCode;
		
		 return Jucore.getInstance().getInstCallback().OnPingRespond(Respond);
	}

	/**
	 * Logs eventInfo at info level and returns true. Nothing is forwarded to a handler.
	 */
	public boolean OnPingEventReport(int nCallbackID, String eventName, String eventInfo){
		Log.i("jucore", eventInfo);
		return true;
	}

	/**
	 * Passes the key and info strings straight to the instance handler and returns its result.
	 */
	public boolean SetSecInfo(String key, String info){
		return Jucore.getInstance().getInstCallback().SetSecInfo(key, info);
	}

	/**
	 * Guarded like the request responses, but with the fixed id 0x3E9 in place of a transaction
	 * id, because this callback carries none. Processing happens only while TimeoutManager holds
	 * 0x3E9 as valid.
	 */
	public boolean OnClientConnected(long selfUserID, long serverID_userID, 
			long H32_localAddrID, long L32_localAddrID, int result, String redirectServerIP,int nPort) {
		if (!TimeoutManager.isValidResponse(0x3E9))
			return true;
		// The local address arrives as two separate longs, H32 and L32. They are stored as given
		// and not combined here.
		ClientConnectedIndication indication = new ClientConnectedIndication(); 
		indication.selfUserID = selfUserID;
		indication.serverID = serverID_userID;
		indication.H32_localAddrID = H32_localAddrID;
		indication.L32_localAddrID = L32_localAddrID;
		indication.result = result;
		indication.redirectServerIP = redirectServerIP;
		indication.nPort = nPort;
		// Uses the same fixed value 0x3E9 as both id and user id, with constant 15, so it removes
		// the entry checked above before the handler runs.
		TimeoutManager.DeleteTimeoutItem(0x3E9, 0x3E9, 15);
		return Jucore.getInstance().getInstCallback().OnClientConnected(indication);
	}
	
	/**
	 * Forwards the disconnect error code directly. There is no timeout check and no wrapper
	 * object.
	 */
	public boolean OnClientDisconnected(int nResultErrorCode){
		return Jucore.getInstance().getInstCallback().OnClientDisconnected(nResultErrorCode);
	}


	/**
	 * Uses the generic CommonCmdResponse, which carries only the error code and reason for this
	 * reply.
	 */
	public boolean OnSendEmailResponse(long _tID, int nUserID,
			int errorCode, String errorReason) {
			CommonCmdResponse response = new CommonCmdResponse();
			
			response.errCode = errorCode;
			response.errReason = errorReason;
			
			return Jucore.getInstance().getInstCallback().OnSendEmailResponse(_tID,
					nUserID, response);
	}

	/**
	 * Indication with no transaction id. It packs the group id and version for the handler.
	 */
	public boolean OnGroupChangeIndication(long groupID, int groupVersion) {
		GroupChangeIndication indication = new GroupChangeIndication();
		
		indication.groupID = groupID;
		indication.groupVersion = groupVersion;
		
		return Jucore.getInstance().getInstCallback().OnGroupChangeIndication(indication);
	}
	
	/**
	 * Returns true and forwards nothing.
	 */
	public boolean OnFollowerListIndication(int followersCount, int followersVersionCode, int attributeVersionCode, int ActiveCount) {
		return true;
	}
	
	/**
	 * Passes the raw arguments straight through with no wrapper object and no timeout check.
	 */
	public boolean OnQueryPublicIDResponse(long _tID, int nUserID, long peerUserID, long peerPublicAddressID, int errorCode, String errorReason)
	{
		return  Jucore.getInstance().getInstCallback().OnQueryPublicIDResponse(_tID, 
				nUserID, peerUserID, peerPublicAddressID, errorCode, errorReason);
	}

	/**
	 * The UserProfileInfo object is stored by reference, and peerUserID goes into UserId.
	 */
	public boolean OnDownloadProfileResponse(long _tID, int nUserID, 
			long peerUserID, UserProfileInfo profile, int errorCode,
			String errorReason) {
		DownloadProfileResponse downloadProfileResp = new DownloadProfileResponse();
		downloadProfileResp.UserId = peerUserID;
		downloadProfileResp.retProfile = profile;
		downloadProfileResp.errCode = errorCode;
		downloadProfileResp.errReason = errorReason;
		
		return Jucore.getInstance().getInstCallback().OnDownloadProfileResponse(_tID, 
				nUserID, downloadProfileResp);
	}

	/**
	 * The base64 image string is passed through as received, without decoding. peerUserID goes
	 * into UserId.
	 */
	public boolean OnDownloadHeadImageResponse(long _tID, int nUserID, 
			long peerUserID, String base64_ImgStr, int errorCode, 
			String errorReason) {
		DownloadHeadImageResponse downloadHeadImageResp = new DownloadHeadImageResponse();
		downloadHeadImageResp.UserId = peerUserID;
		downloadHeadImageResp.base64_ImgStr = base64_ImgStr;
		downloadHeadImageResp.errCode = errorCode;
		downloadHeadImageResp.errReason = errorReason;

		return Jucore.getInstance().getInstCallback().OnDownloadHeadImageResponse(_tID, 
				nUserID, downloadHeadImageResp);
	}
	
	/**
	 * Wraps only the error code and reason in CommonCmdResponse.
	 */
	public boolean OnUnregisterEmailResponse(long _tID, int nUserID,
			int errorCode, String errorReason) {
		CommonCmdResponse response = new CommonCmdResponse();
		
		response.errCode = errorCode;
		response.errReason = errorReason;
		
		return Jucore.getInstance().getInstCallback().OnUnregisterEmailResponse(_tID,
				nUserID, response);
	}
	
	/**
	 * Same pattern as the email callbacks: only error fields, no timeout check.
	 */
	public boolean OnBindSocialAccountResponse(long _tID, int nUserID, int errorCode, String errorReason) {
		CommonCmdResponse response = new CommonCmdResponse();
		
		response.errCode = errorCode;
		response.errReason = errorReason;
		
		return Jucore.getInstance().getInstCallback().OnBindSocialAccountResponse(
				_tID, nUserID, response);
	}
	
	/**
	 * Reads values up to index 10, longValues up to index 3 and floatvalues up to index 3. The
	 * arrays must hold at least 11, 4 and 4 entries, or an ArrayIndexOutOfBoundsException is
	 * thrown before the handler is reached.
	 */
	public boolean OnQueryAlixpayReceiptResponse(long _tID, int nUserID,
			int[] values,//result,orderStatus,callPlanId,productType,couponId,couponType,couponBonus,CouponStatus,OrderNumberActionType,OrderNumberErrCode,OrderNumberPayFlag
			long[] longValues,//orderNo, totalCredits,quantity, giftReceivedId
			float[] floatvalues,//balance, primaryBalance,viceBalance,creditExchangeRay
			String productId,double orderNumberRewardTime, String orderNumberCouponId,
			int errCode, String errMsg) {
		QueryAlixpayReceiptResponse response = new QueryAlixpayReceiptResponse();
		
		// Fields are filled purely by position. If the caller's array order changed, numbers would
		// land in the wrong fields with no error; for example, values[7] always becomes
		// couponStatus.
		response.result = values[0];
		response.orderStatus = values[1];
		response.callPlanId = values[2];
		response.productType = values[3];
		response.couponId = values[4];
		response.couponType = values[5];
		response.couponBonus = values[6];
		response.couponStatus = values[7];
		response.orderNumberActionType = values[8];
		response.orderNumberErrCode = values[9];
		response.orderNumberPayFlag = values[10];
		
		response.orderNO = longValues[0];
		response.totalCredits = longValues[1];
		response.quantity = longValues[2];
		response.giftReceivedId = longValues[3];
		
		response.balance = floatvalues[0];
		response.primaryBalance = floatvalues[1];
		response.viceBalance = floatvalues[2];
		response.creditExchangeRatio = floatvalues[3];
		
		response.productId = productId;
		// The error fields are set after the array unpacking, so a short array throws before any
		// error information reaches the handler.
		response.errCode = errCode;
		response.errReason = errMsg;
		response.orderNumberRewardTime = orderNumberRewardTime;
		response.orderNumberCouponId = orderNumberCouponId;
		
		return Jucore.getInstance().getInstCallback().OnQueryAlixpayReceiptResponse(
				_tID, 
				nUserID, response);
	}

	/**
	 * The JSON string is handed over unparsed together with the error code. Parsing is left to the
	 * handler.
	 */
	public boolean OnCommonRestCallResponse(long _tID, int nUserID, String jsonStr, int errorCode) {
		return Jucore.getInstance().getInstCallback().OnCommonRestCallResponse(_tID, 
				nUserID, jsonStr, errorCode);
	}


	/**
	 * Wraps only the error fields. There is no timeout check.
	 */
	public boolean OnLinkEmailAccountResponse(long _tID, int nUserID,
			int errorCode, String errorReason) {
		CommonCmdResponse response = new CommonCmdResponse();
		
		response.errCode = errorCode;
		response.errReason = errorReason;
		
		return Jucore.getInstance().getInstCallback().OnLinkEmailAccountResponse(
				_tID, nUserID, response);
	}


	/**
	 * emailAddr is passed as its own argument beside the CommonCmdResponse, because that response
	 * type holds only error fields here.
	 */
	public boolean OnQueryBindedEmailResponse(long _tID, int nUserID,
			String emailAddr, int errCode, String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnQueryBindedEmailResponse(
				_tID, 
				nUserID, emailAddr, response);

	}
	
	/**
	 * values must hold at least 11 ints. giftReceivedId arrives as its own long argument rather
	 * than from the array, unlike the Alixpay receipt where it sits in longValues.
	 */
	public boolean OnNotifyPaypalPurchaseResult(long _tID, int nUserID,
			int[] values,//result,amount,quantity,callPlanId,couponId,CouponType,couponBonus,CouponResultStatus,OrderNumberActionType,OrderNumberErrCode,OrderNumberPayFlag
			long purchase_date_ms, float balance, float creditExchangeRatio , String productId, 
			String transactionId, String paymentId, double orderNumberRewardTime,String orderNumberCouponId, long giftReceivedId, int errCode, String errMsg) {
		NotifyPaypalPurchaseReslutResponse reslutResponse = new NotifyPaypalPurchaseReslutResponse();
		reslutResponse.result = values[0];
		reslutResponse.amount = values[1];
		reslutResponse.quantity = values[2];
		reslutResponse.callPlanId = values[3];
		reslutResponse.couponId = values[4];
		reslutResponse.couponType = values[5];
		reslutResponse.couponBonus = values[6];
		reslutResponse.couponResultStatus = values[7];
		reslutResponse.orderNumberActionType = values[8];
		reslutResponse.orderNumberErrCode = values[9];
		reslutResponse.orderNumberPayFlag = values[10];
		
		reslutResponse.purchase_date_ms = purchase_date_ms;
		reslutResponse.balance = balance;
		reslutResponse.creditExchangeRatio = creditExchangeRatio;
		reslutResponse.productId = productId;
		reslutResponse.transactionId = transactionId;
		reslutResponse.paymentId = paymentId;
		reslutResponse.errCode = errCode;
		reslutResponse.errReason = errMsg;
		reslutResponse.orderNumberRewardTime = orderNumberRewardTime;
		reslutResponse.orderNumberCouponId = orderNumberCouponId;
		reslutResponse.giftReceivedId = giftReceivedId;
		return Jucore.getInstance().getInstCallback().OnNotifyPaypalPurchaseResult(_tID, 
				nUserID, reslutResponse);
	}


	/**
	 * Forwards the raw arguments without building a response object.
	 */
	public boolean OnNotifyAlixpayPurchaseResult(long _tID, int nUserID,
			int call_plan_id, long expirationTime, int errCode, String errMsg) {
		
		return Jucore.getInstance().getInstCallback().OnNotifyAlixpayPurchaseResult(_tID, 
				nUserID, call_plan_id, expirationTime, errCode, errMsg);
		
	}

	/**
	 * Has no isValidResponse check, yet it deletes the timeout entry with constant 17. The handler
	 * is therefore called whatever TimeoutManager would say about _tID.
	 */
	public boolean OnUpdateGroupNameResponse(long _tID, int nUserID, 
			long groupID, int errorCode, 
			String errorReason) {
		UpdateGroupResponse updateGroupResponse = new UpdateGroupResponse();
		updateGroupResponse.groupID = groupID;
		// This callback receives neither a group version nor a user count, so both are set to -1.
		// OnUpdateGroupUsersResponse fills real values into the same type.
		updateGroupResponse.groupVersion = -1;
		updateGroupResponse.groupUsersCount = -1;
		updateGroupResponse.errCode = errorCode;
		updateGroupResponse.errReason = errorReason;
		
		TimeoutManager.DeleteTimeoutItem(_tID,
				nUserID,
				17);
		
		return Jucore.getInstance().getInstCallback().OnUpdateGroupNameResponse(_tID, 
				nUserID, updateGroupResponse);
	}

	/**
	 * Routed to getBriveToCallback instead of the instance handler. status and msg are passed as
	 * separate arguments because PrivatePhoneList does not hold them here.
	 */
	public boolean OnGetTelviVexListResponse(long _tID, int nUserID,
			Vector<PrivatePhoneItemOfMine> a_phone_list, String coupon, int provision, 
			double couponExpireTime, int status, String msg) {
		PrivatePhoneList phoneList = new PrivatePhoneList();
		
		phoneList.a_phone_list = a_phone_list;
		phoneList.provision = provision;
		phoneList.coupon = coupon;
		phoneList.couponExpireTime = couponExpireTime;
		
		return Jucore.getInstance().getBriveToCallback().OnGetTelviVexListResponse(
					_tID, 
					nUserID, phoneList, status, msg);
	}

	/**
	 * result is passed to the handler as its own argument; the CommonCmdResponse carries only the
	 * error code and message.
	 */
	public boolean OnRegisterPhoneNumberResponse(long _tID, int nUserID,
			int errCode, String errMsg, int result) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnRegisterPhoneNumberResponse(_tID,
				nUserID, result, response);
	}

	/**
	 * Wraps the error fields and forwards without a timeout check.
	 */
	public boolean OnUnregisterPrimaryPhoneNumberResponse(long _tID, int nUserID,
			int errCode, String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnUnregisterPrimaryPhoneNumberResponse(_tID,
				nUserID, response);
	}

	/**
	 * Returns true and forwards nothing.
	 */
	public boolean OnUnregisterSecondPhoneNumberResponse(long _tID,
			int nUserID, int errCode, String errMsg) {
		return true;
	}

	/**
	 * Forwards the error code and returns nothing to the caller.
	 */
	public void OnHeartbeatRequest(int nErrorCode) {
		Jucore.getInstance().getInstCallback().OnHeartbeatRequest(nErrorCode);
	}

	/**
	 * Like the group-rename reply, it deletes its timeout entry, here with constant 18, without
	 * first calling isValidResponse. groupID goes to the handler separately from the response.
	 */
	public boolean OnQuitGroup(long _tID, int nUserID, long groupID, int errCode, String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		TimeoutManager.DeleteTimeoutItem(_tID,
				nUserID,
				18);
		
		return Jucore.getInstance().getInstCallback().OnQuitGroupResponse(_tID, 
				nUserID, groupID, response);
	}

	/**
	 * Builds the same FindNearbyResponse as OnFindNearbyUsers. The two differ only in which
	 * handler method receives it.
	 */
	public boolean OnFindNearbyFriends(long _tID, int nUserID,
			Vector<NearbyUserInfo> aFoundFriends, int errCode, String errMsg) {
		FindNearbyResponse response = new FindNearbyResponse();
		response.aFoundFriends = aFoundFriends;
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnFindNearbyFriendsResponse(_tID, 
				nUserID, response);
	}

	/**
	 * The found users go into the field named aFoundFriends, as in the friends variant.
	 */
	public boolean OnFindNearbyUsers(long _tID, int nUserID,
			Vector<NearbyUserInfo> aFoundFriends, int errCode, String errMsg) {
		FindNearbyResponse response = new FindNearbyResponse();
		response.aFoundFriends = aFoundFriends;
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnFindNearbyUsersResponse(_tID, 
				nUserID, response);
	}

	/**
	 * Wraps only the error fields. There is no timeout check.
	 */
	public boolean OnPostMyPositon(long _tID, int nUserID, int errCode, String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		
		return Jucore.getInstance().getInstCallback().OnPostMyPositonResponse(_tID, 
				nUserID, response);
	}

	/**
	 * Timeout-guarded, with constant 10. groupID is stored as groupUserID and ownerPublicID as
	 * publicUserID.
	 */
	public boolean OnAddGroupResponse(long _tID, int nUserID, long groupID,
			long ownerPublicID, int verCode, int groupUsersCount, int errCode, String errMsg) {
		if (TimeoutManager.isValidResponse(_tID)) {
			AddGroupResponse response = new AddGroupResponse();

			response.groupUserID = groupID;
			response.publicUserID = ownerPublicID;
			response.groupVersion = verCode;
			response.groupUsersCount = groupUsersCount;
			response.errCode = errCode;
			response.errReason = errMsg;

			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					10);
			return Jucore.getInstance().getInstCallback().OnAddGroupResponse(_tID, 
					nUserID, response);
		} else {
			return true; // JNI不处理
		}
	}

	/**
	 * Wraps the error fields and forwards.
	 */
	public boolean OnBlockMeResponse(long _tID, int nUserID, int errCode, String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnBlockMeResponse(_tID, 
				nUserID, response);
	}

	/**
	 * Passes the raw status, message and phone number Vector without a wrapper object.
	 */
	public boolean OnQueryRegistedPhoneNumberResponse(long _tID, int nUserID,
			int status, String msg, Vector<String> aPhoneNumberInternalFormat) {
		
		return Jucore.getInstance().getInstCallback().OnQueryRegistedPhoneNumberResponse(_tID, 
				nUserID, status, msg, 
				aPhoneNumberInternalFormat);
	}

	/**
	 * Timeout-guarded, with constant 12. Unlike the rename reply, it stores real version and count
	 * values.
	 */
	public boolean OnUpdateGroupUsersResponse(long _tID, int nUserID,
			long groupID, int groupVerCode, int groupUsersCount, int errCode,
			String errMsg) {
		if (TimeoutManager.isValidResponse(_tID)) {
			UpdateGroupResponse response = new UpdateGroupResponse();

			response.groupID = groupID;
			response.groupVersion = groupVerCode;
			response.groupUsersCount = groupUsersCount;
			response.errCode = errCode;
			response.errReason = errMsg;

			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					12);

			return Jucore.getInstance().getInstCallback().OnUpdateGroupUsersResponse(_tID,
					nUserID, response);
		} else {
			return true;
		}
	}

	/**
	 * Timeout-guarded, with constant 11. The group id is stored as DeletedGroupID.
	 */
	public boolean OnDeleteGroupResponse(long _tID, int nUserID, long groupID,
			int errCode, String errMsg) {
		if (TimeoutManager.isValidResponse(_tID)) {
			DeleteGroupResponse response = new DeleteGroupResponse();

			response.DeletedGroupID = groupID;
			response.errCode = errCode;
			response.errReason = errMsg;
			
			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					11);

			return Jucore.getInstance().getInstCallback().OnDeleteGroupResponse(_tID,
					nUserID, response);
		} else {
			return true;
		}
	}

	/**
	 * Routed to getBriveToCallback. status and msg travel as separate arguments, and the response
	 * holds only appId and the gateway Vector.
	 */
	public boolean OnGetSMSGatewayResponse(long _tID, int nUserID, int status,
			String msg, String appId, Vector<SMSGatewayItem> gatewayList) {
		GetSMSGatewayResponse response = new GetSMSGatewayResponse();
		response.appId = appId;
		response.gatewayList = gatewayList;
		
		return Jucore.getInstance().getBriveToCallback().OnGetSMSGatewayResponse(
				_tID, nUserID, status, msg, response);
	}

	/**
	 * Returns true and forwards nothing.
	 */
	public boolean OnDeviceDeActive(String deviceID, String name, int timeStamp) {
		return true;
	}

	/**
	 * Has no timeout check, unlike OnUpdateMyHeadImageResponse, which packs the same three fields.
	 */
	public boolean OnUpdateGroupHeadImageResponse(long _tID, int nUserID,
			int newVerCode, int errCode, String errMsg) {
		UpdateProfileResponse response = new UpdateProfileResponse();
		response.LatestProfileVerCode = newVerCode;
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnUpdateGroupHeadImageResponse(_tID,
				nUserID, response);
	}
	
	public boolean OnUpdateMyHeadImageResponse(long _tID, int nUserID,
			int newVerCode, int errCode, String errMsg) {
		// Timeout-guarded, with constant 9. The new version code is stored in
		// LatestProfileVerCode.
		if (TimeoutManager.isValidResponse(_tID)) {
			UpdateProfileResponse response = new UpdateProfileResponse();
		response.LatestProfileVerCode = newVerCode;
			response.errCode = errCode;
			response.errReason = errMsg;
			
			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					9);
			
			return Jucore.getInstance().getInstCallback().OnUpdateMyHeadImageResponse(_tID,
					nUserID, response);
		} else {
			return true;
		}
	}


	public boolean OnUpdateMyProfileResponse(long _tID, int nUserID,
			int newVerCode, int errCode, String errMsg) {
		// Timeout-guarded, with constant 8. It uses the same response type and fields as the
		// head-image update.
		if (TimeoutManager.isValidResponse(_tID)) {
			UpdateProfileResponse response = new UpdateProfileResponse();
		response.LatestProfileVerCode = newVerCode;
			response.errCode = errCode;
			response.errReason = errMsg;
			
			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					8);
			return Jucore.getInstance().getInstCallback().OnUpdateMyProfileResponse(_tID,
					nUserID, response);
		} else {
			return true; // JNI直接丢弃
		}
	}
	

	/**
	 * Several fields are renamed on the way: paymentMethods becomes paymentTypes, paypayInfo
	 * becomes paypalInfo and brainTree becomes braintreeInfo. status and msg are passed separately
	 * to the Brive handler.
	 */
	public boolean OnGetVirtualProductListResponse(long _tID, int nUserID,
			int status, String msg, String appId, int enum_product_os_type,
			Vector<VirtualProduct> selfProductList,//自服务的
			Vector<VirtualProduct> multiCountryPlanList,
			int[] paymentMethods, String paypayInfo, String brainTree) {
		GetVirtualProductResponse response = new GetVirtualProductResponse();
		response.appId = appId;
		response.enum_product_os_type = enum_product_os_type;
		response.selfProductList = selfProductList;
		response.paymentTypes = paymentMethods;
		response.paypalInfo = paypayInfo;
		response.braintreeInfo = brainTree;
		response.multiCountryPlanList = multiCountryPlanList;
		
		return Jucore.getInstance().getBriveToCallback().OnGetVirtualProductListResponse(
				_tID, 
				nUserID, status, msg, response);
	}
	
	/**
	 * Wraps only the error fields and forwards.
	 */
	public boolean OnChangeAppPasswordResponse(long _tID, int nUserID, int errCode, String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnChangeAppPasswordResponse(_tID, 
				nUserID, response);
	}
	
	/**
	 * floatValues must hold at least 5 entries, read by index 0 to 4. All seven Vectors are stored
	 * by reference.
	 */
	public boolean OnGetMyBalanceResponse(long _tID, int nUserID, 
			int status, String msg, float[] floatValues,//balance, creditExchangeRatio, giftableBalance, primaryBalance, viceBalance
			Vector<Callplan> thePlansList,
			Vector<CloudPackage> validPackageList,
			Vector<CloudPackage> expiredPackageList,
			Vector<PremiumPackage> validPremiumPackageList,
			Vector<PremiumPackage> expiredPremiumPackageList,
			Vector<SubscribleProduct> subscribleProductsList,
			Vector<Callplan> expiredPlansList) {
		MyBalanceInfo balance = new MyBalanceInfo();
		balance.balance      = floatValues[0];
		balance.creditExchangeRatio = floatValues[1];
	    balance.giftableBalance = floatValues[2];  
	    balance.primaryBalance = floatValues[3];
	    balance.viceBalance = floatValues[4];
	    balance.thePlansList = thePlansList;
	    balance.validPackageList = validPackageList;
	    balance.expiredPackageList = expiredPackageList;
	    balance.validPremiumPackageList = validPremiumPackageList;
	    balance.expiredPremiumPackageList = expiredPremiumPackageList;
	    balance.subscribleProductsList = subscribleProductsList;
	    balance.expiredPlansList = expiredPlansList;

		return Jucore.getInstance().getBriveToCallback().OnGetMyBalanceResponse(
				_tID, 
				nUserID, status, msg, balance);
	}

	/**
	 * Forwards the values array and size as given. size is not compared with values.length here.
	 */
	public boolean OnRequestNXXListResponse(long _tID, int nUserID,
			int[] values,
			int status, String msg, int size) {
		return Jucore.getInstance().getBriveToCallback().OnRequestNXXListResponse(
				_tID, 
				nUserID,values, status, msg, size );
	}

	/**
	 * Forwards the list and size as given to the Brive handler.
	 */
	public boolean OnRequestTelviVexResponse(long _tID, int nUserID,
			Vector<PrivatePhoneInfoCanApply> list, 
			int status, String msg, int size) {
		return Jucore.getInstance().getBriveToCallback().OnRequestTelviVexResponse(
				_tID, 
				nUserID, list, status, msg, size);
	}

	/**
	 * Forwards status and statusInfo directly.
	 */
	public boolean OnTelviVexSettingResponse(long _tID, int nUserID,
			int status, String statusInfo) {
		return Jucore.getInstance().getBriveToCallback().OnTelviVexSettingResponse(
				_tID, 
				nUserID, status, statusInfo );
	}

	/**
	 * CommonCmdResponse carries the configuration extras as well as the error fields. configType
	 * and configVersion go to the handler as separate arguments.
	 */
	public boolean OnGetConfigPropertyListResponse(long _tID, int nUserID,
			String configType,int configVersion,
			int errCode, String errMsg, String telviVexLimitDays, 
			int featuredNumTrialEnabled, int autoTrialRandomNumEnabled, 
			int autoTrialSelectedNumEnabled, String configExtend) {
		
		CommonCmdResponse response = new CommonCmdResponse();
		
		response.errCode = errCode;
		response.errReason = errMsg;
		response.telviVexLimitDays = telviVexLimitDays;
		response.featuredNumTrialEnabled = featuredNumTrialEnabled;
		response.autoTrialRandomNumEnabled = autoTrialRandomNumEnabled;
		response.autoTrialSelectedNumEnabled = autoTrialSelectedNumEnabled;
		response.configExtend = configExtend;
		
		return Jucore.getInstance().getInstCallback().OnGetConfigPropertyListResponse(
				_tID, 
				nUserID, configType, configVersion, response );
	}

	/**
	 * Forwards every argument unchanged to the Brive handler.
	 */
	public boolean OnRebindPhoneNumToCallPlanResponse(long _tID, int nUserID,
			int status, String statusInfo, int new_enum_call_plan, int newPoolManagerID,
			int newEnum_provision, double newRelExpireTime, String phoneNum) {
		return Jucore.getInstance().getBriveToCallback().OnRebindPhoneNumToCallPlanResponse(
				_tID, 
				nUserID, status, statusInfo, new_enum_call_plan, newPoolManagerID,
				newEnum_provision, newRelExpireTime, phoneNum);
	}

	/**
	 * Copies each receipt field, including randomKey, serverSign and dataString, into the response
	 * without checking or transforming it.
	 */
	public boolean OnGetNewProductReceiptResponse(long _tID, int nUserID, 
			long userId, long quantity, String appId, String productId, 
			String countryCode, String randomKey, String serverSign,String dataString, 
			int errCode, String errMsg) {
		GetNewProductReceiptResponse response = new GetNewProductReceiptResponse();
		response.userId = userId;
		response.quantity = quantity;
		response.appId = appId;
		response.productId = productId;
		response.countryCode = countryCode;
		response.randomKey = randomKey;
		response.serverSign = serverSign;
		response.dataString = dataString;
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnGetNewProductReceiptResponse(
				_tID, 
				nUserID, response );
	}

	/**
	 * Forwards the purchase details as separate arguments. revenueByCents is passed as an int
	 * without conversion.
	 */
	public boolean OnQueryProductPurchasedResponse(long _tID, int nUserID,
			String transactionId, long purchasedTimeMs, String productId, int quantity,
			int revenueByCents, String currency) {
		return Jucore.getInstance().getInstCallback().OnQueryProductPurchasedResponse(_tID, 
				nUserID, transactionId, 
				purchasedTimeMs, productId, quantity, revenueByCents, currency);
	}

	/**
	 * Forwards status and voicemail details unchanged to the Brive handler.
	 */
	public boolean OnOrderVoicemailResponse(long _tID, int nUserID, int status,
			String statusInfo, String apnsProfileId, double voicemail_order_expire_time) {
		return Jucore.getInstance().getBriveToCallback().OnOrderVoicemailResponse(_tID, 
				nUserID, status, 
				statusInfo, apnsProfileId, voicemail_order_expire_time);
	}

	/**
	 * Forwards the list, status and size unchanged.
	 */
	public boolean OnRequestSpecialNumberListResponse(long _tID, int nUserID,
			Vector<PrivatePhoneInfoCanApply> list, int status, String statusInfo,
			int size) {
		return Jucore.getInstance().getBriveToCallback().OnRequestSpecialNumberListResponse(_tID, 
				nUserID, list, 
				status, statusInfo, size);
	}

	/**
	 * The key array is passed by reference and not copied here.
	 */
	public boolean SetVirtuanNumberSMSKey(byte[] key) {
		return Jucore.getInstance().getBriveToCallback().SetVirtuanNumberSMSKey(key);
	}

	/**
	 * Forwards the plan Vector unchanged to the Brive handler.
	 */
	public boolean OnTrialCallplanResponse(long _tID, int nUserID, int status,
			String statusInfo,Vector<Callplan> plansList) {

		return Jucore.getInstance().getBriveToCallback().OnTrialCallplanResponse(_tID, 
				nUserID,status,statusInfo,plansList);
	}

	/**
	 * Wraps the error fields and forwards.
	 */
	public boolean OnUpdateMyPublicKeyResponse(long _tID, int nUserID, int errCode,
			String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnUpdateMyPublicKeyResponse(_tID, 
				nUserID, response);
	}

	/**
	 * Forwards the new state and version directly.
	 */
	public boolean OnCheckNumberStatusResponse(long _tID, int nUserID,
			int newState, String newVersion) {
		return Jucore.getInstance().getBriveToCallback().OnCheckNumberStatusResponse(_tID, 
				nUserID, newState, 
				newVersion);
	}

	/**
	 * values must hold at least 11 longs and floatValues at least 6 entries. Floats fill balance,
	 * ratio, amount and price by position.
	 */
	public boolean OnPurchaseByBrainTreeResponse(long _tID,  int nUserID,
			long[] values,//quantity,purchaseDataMs,productType,couponId,couponType,bonus,resultStatus,OrderNumberActionType,OrderNumberErrCode
//			OrderNumberPayFlag,giftReceivedId
			float[] floatValues,//;balance, primaryBalance,viceBalance,creditExchangeRatio,amount,price
			String transactionId, String productId, 
			String productName, String currency, double orderNumberRewardTime,String orderNumberCouponId, 
			int errCode, String errMsg) {
		BrainTreePurchaseResponse response = new BrainTreePurchaseResponse();
		response.balance = floatValues[0];
		response.primaryBalance = floatValues[1];
		response.viceBalance = floatValues[2];
		response.creditExchangeRatio = floatValues[3];
		// The (int) casts keep only the low 32 bits, so a long of 4294967298 becomes 2.
		// purchaseTimeMs, couponId and giftReceivedId keep full long values.
		response.quantity = (int) values[0];
		response.purchaseTimeMs = values[1];
		response.transactionId = transactionId;
		response.productId = productId;
		response.productName = productName;
		response.productType = (int) values[2];
		response.amount = floatValues[4];
		response.price = floatValues[5];
		response.currency = currency;
		response.couponId = values[3];
		response.couponType = (int) values[4];
		response.bonus = (int) values[5];
		
		response.resultStatus = (int) values[6];
		
		response.orderNumberActionType = (int) values[7];
		response.orderNumberErrCode = (int) values[8];
		response.orderNumberPayFlag = (int) values[9];
		
		response.giftReceivedId = values[10];
		
		response.orderNumberRewardTime = orderNumberRewardTime;
		response.orderNumberCouponId = orderNumberCouponId;
		
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnPurchaseByBrainTreeResponse(_tID, 
				nUserID, response);
	}

	/**
	 * Returns true and forwards nothing.
	 */
	public boolean OnRtcLogin(int errCode)
	{
		return true;
	}
	
	/**
	 * Unpacks the arrays by position. longValues and retValues need at least 4 and 5 entries, and
	 * the float, double and boolean arrays need at least 2 each.
	 */
	public boolean OnResignCallRecordURLResponse(long _tId, int nUserID, 
			int status, String statusMsg, 
			long[] longValues,//userId, duration, H32_recordingId, L32_recordingId
			int[] retValues,//result, signLifeTime, lifeTime, status, recordType
			float[] floatValues,//creditExchangeRay, price
			double[] doubleValues,//createTime, payTime
			boolean[] boolValues,//isPaid, hasTrial
			String anchorPoints, String calleePhoneNumber,String url, 
			String opponentName, String opponentPhoneNumber_cc, 
			String opponentPhoneNumber_ac, String opponentPhoneNumber_rm) {
		
		ResignCallRecordURLResponse response = new ResignCallRecordURLResponse();
		CallRecordingInfo info = new CallRecordingInfo();
		// recordInfo is linked before its fields are set. Because it holds a reference, the writes
		// to info below are what the handler sees.
		response.recordInfo = info;
		
		// userId, result and creditExchangeRatio go on the outer response; the remaining values go
		// on the nested CallRecordingInfo.
		response.userId = longValues[0];
		info.duration = longValues[1];
		info.H32_recordingId = longValues[2];
		info.L32_recordingId = longValues[3];
		response.result = retValues[0];
		info.signLifeTime = retValues[1];
		info.lifeTime = retValues[2];
		info.status = retValues[3];
		info.recordType = retValues[4];
		
		response.creditExchangeRatio = floatValues[0];
		
		info.price = floatValues[1];
		info.createTime = doubleValues[0];
		info.payTime = doubleValues[1];

		info.isPaid = boolValues[0];
		info.hasTrial = boolValues[1];
		
		info.anchorPoints = anchorPoints;
		
		// The callee number is stored as phoneNum, while the opponent's name and number parts go
		// into the caller fields.
		info.phoneNum = calleePhoneNumber;
		info.url = url;
		info.callerName = opponentName;
		info.callerNumberCC = opponentPhoneNumber_cc;
		info.callerNumberAC = opponentPhoneNumber_ac;
		info.callerNumberRM = opponentPhoneNumber_rm;
		
		return Jucore.getInstance().getBriveToCallback().OnResignCallRecordURLResponse(_tId, 
				nUserID, status, statusMsg, response);
	}

	/**
	 * floatAttributes needs at least 6 entries and intValues at least 5. errCode and errMsg are
	 * passed as separate arguments rather than stored on the response.
	 */
	public boolean OnApplyPSTNCallRequestResponse(long _tID, int nUserID,
			int errCode, String errMsg, long transactionId, int[] intValues,
			float[] floatAttributes,
			String securityToken, String targetCallRateTableMd5,
			String targetCallRateTableUrl, Vector<PSTNPGSInfo> pgsList) {
		ApplyPSTNCallRequestResponse response = new ApplyPSTNCallRequestResponse();
		response.transactionId = transactionId;
		response.securityToken = securityToken;
		response.balance = floatAttributes[0];
		response.targetCallConnectFee = floatAttributes[1];
		response.targetCallRate = floatAttributes[2];
		response.targetCallFirstInterval = floatAttributes[3];
		response.targetCallSubInterval = floatAttributes[4];
		response.targetCallTax = floatAttributes[5];
		response.pgsCfgTimeToNotifyCharge = intValues[0];
		response.pgsCfgTimeToNotifyBalanceExhausted = intValues[1];
		response.rateVersion = intValues[2];
		response.antispamWaitTime = intValues[3];
		response.antispamBlockTime = intValues[4];
		response.rateMd5 = targetCallRateTableMd5;
		response.rateURL = targetCallRateTableUrl;
		response.pgsList = pgsList;

		return Jucore.getInstance().getBriveToCallback().OnApplyPSTNCallRequestResponse(_tID,
				nUserID, errCode, errMsg, response);
	}
	
	/**
	 * Forwards the three ints directly to the Brive handler.
	 */
	public boolean OnUdpPingConfirm(int nUnigID, int nUserID, int nRequestType)
	{
		return Jucore.getInstance().getBriveToCallback().OnUdpPingConfirm(
				nUnigID, nUserID, nRequestType);
	}

	/**
	 * result is stored as errCode and resultInfo as errReason, so the handler reads the outcome
	 * through the error fields.
	 */
	public boolean OnActivatePhoneNumberResponse(long _tID, int nUserID,
			int result, String resultInfo) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = result;
		response.errReason = resultInfo;
		
		return Jucore.getInstance().getInstCallback().OnActivatePhoneNumberResponse(_tID,
				nUserID, response);
	}

	/**
	 * Forwards result and resultInfo without a wrapper object.
	 */
	public boolean OnLockSelectedNumberResponse(long _tID, int nUserID,
			int result, String resultInfo) {
		
		return Jucore.getInstance().getBriveToCallback().OnLockSelectedNumberResponse(_tID,
				nUserID, result, resultInfo);
	}

	/**
	 * Renames as it packs: enum_source becomes payType, year_number becomes payYears,
	 * phoneOwner_PoolMgrID becomes providerId and apnsProfileId becomes packageServiceId. result
	 * and resultInfo go separately.
	 */
	public boolean OnOrderTelviVexResponse(long _tID, int nUserID,
			int result, String resultInfo, String telNum, int enum_source,
			int privphone_type, double gain_time, double pay_time,
			double expire_time, int year_number, int enum_provision,
			int phoneOwner_PoolMgrID, String apnsProfileId) {
		OrderTelviVexResult number = new OrderTelviVexResult();
		number.phoneNumber = telNum;
		number.payType = enum_source;
		number.phoneType = privphone_type;
		number.gainTime = gain_time;
		number.payTime = pay_time;
		number.expireTime = expire_time;
		number.payYears = year_number;
		number.provision = enum_provision;
		number.providerId = phoneOwner_PoolMgrID;
		number.packageServiceId = apnsProfileId;
		
		return Jucore.getInstance().getBriveToCallback().OnOrderTelviVexResponse(_tID,
				nUserID, number,
				result, resultInfo);
	}

	public boolean OnActivatePrimaryPhoneNumberResponse(long _tID, int nUserID,
			int errCode, String errMsg) {
		// Timeout-guarded, with constant 14. It wraps only the error fields.
		if (TimeoutManager.isValidResponse(_tID)) {
			CommonCmdResponse response = new CommonCmdResponse();
			response.errCode = errCode;
			response.errReason = errMsg;
			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					14);
			
			return Jucore.getInstance().getInstCallback().OnActivatePrimaryPhoneNumberResponse(_tID,
					nUserID, response);
		} else {
			return true;// JNI直接丢弃
		}
	}

	public boolean OnRegisterPrimaryPhoneNumberResponse(long _tID, int nUserID,
			int errCode, String errMsg, int result) {
		// Timeout-guarded, with constant 13. result is passed to the handler separately from the
		// response.
		if (TimeoutManager.isValidResponse(_tID)) {
			CommonCmdResponse response = new CommonCmdResponse();
			response.errCode = errCode;
			response.errReason = errMsg;
			TimeoutManager.DeleteTimeoutItem(_tID,
					nUserID,
					13);
			
			return Jucore.getInstance().getInstCallback().OnRegisterPrimaryPhoneNumberResponse(_tID,
					nUserID, result, response);
		} else {
			return true;// JNI直接丢弃
		}
	}
	
	/**
	 * Returns true and forwards nothing.
	 */
	public boolean OnUpdateMyNotificationSettingResponse(long id, int userId,
			int errCode, String errMsg) {
		return true;
	}

	/**
	 * Wraps the error fields and forwards. There is no timeout check.
	 */
	public boolean OnRegistPushTokenResponse(long _tID, int nUserID,
			int errCode, String errMsg) {
		CommonCmdResponse response = new CommonCmdResponse();
		response.errCode = errCode;
		response.errReason = errMsg;
		
		return Jucore.getInstance().getInstCallback().OnRegistPushTokenResponse(_tID,
				nUserID, response);
	}
}
