/*
 * Receives callbacks from the messaging client layer and turns selected server responses and
 * indications into android.os.Message objects posted to one shared UI Handler. Each message
 * carries an integer what code and, where needed, a Bundle of result fields. Most overrides first
 * run the superclass handling, then pick a success code or a failure code from the response's
 * errCode; 16 is the failure code shared by several handlers. UserSession supplies shared state
 * read and written here: a map of cookies to message ids that needNotify consumes, and a numeric
 * isSecondaryNumber flag that the ping handler moves between values. Many other callbacks are
 * accepted with a fixed return value and no further work.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.analytics.DtAnalytics;
import app.telvivex.db.FriendDetailDao;
import app.session.UserSession;
import app.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddToFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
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
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtPresense;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindNearbyResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FindUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendActivationIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendBindSocialIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GetGroupOwnerResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupChangeIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RenewTokenResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFollowerListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendDisplayNameResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendListResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestFriendsPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RequestGroupInfoResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSocialContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateSystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserPresenceChangedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.search_item_response;
import ws.cysano.im.model.friends.Friend;

public class MyClientInstCallback extends ClientInstCallback {
	
	public static String TAG = "MyClientInstCallback";
	
	public MyClientInstCallback(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns false only when the session's notify map holds exactly this cookie mapped to this
	 * msgId, and in that case also removes the entry. For example, with the map {42 -> 7},
	 * needNotify(42, 7) returns false and empties the map, while needNotify(42, 8) returns true
	 * and leaves the entry in place. A null map or a missing cookie yields true.
	 */
	private boolean needNotify(long cookie , int msgId) {
		boolean bNeedNotify = true;
		Map<Long, Integer> notifyMap= UserSession.getInstance().getNotifyMap();
		// The stored Integer is unboxed before it is compared with msgId, so values are compared
		// by number; the preceding null check keeps a missing entry from being unboxed.
		if(notifyMap != null && notifyMap.get(cookie) != null && (notifyMap.get(cookie) == msgId)) {
			bNeedNotify = false;
			// Removing the entry on a match means each cookie is consumed once: repeating the same
			// call afterwards returns true.
			notifyMap.remove(cookie);
		}
		return bNeedNotify;
	}


	/**
	 * Only errCode -70867086 posts what 16, with no data. Every other errCode, including nonzero
	 * ones, posts what 2 with both user ids and the raw errorCode, so the receiver must check
	 * errorCode itself.
	 */
	@Override
	public boolean OnActivationResponse(long cookie, int msgId, ActivationResponse activateResponse) {
		super.OnActivationResponse(cookie, msgId, activateResponse);
		Message message = new Message();
		if (activateResponse.errCode == -70867086) {
			message.what = 16;
		}else {
			Bundle bundle = new Bundle();
			bundle.putLong("publicUserID", activateResponse.publicUserID);
			bundle.putLong("userID", activateResponse.userID);
			bundle.putInt("errorCode", activateResponse.errCode);

			Vector<DeviceElement> devices = activateResponse.aDevicesAlreadyActived;

			// hasRegist is true only when the already-activated device list is non-null and has at
			// least one element.
			if (devices != null && devices.size() > 0) {
				bundle.putBoolean("hasRegist", true);
			} else {
				bundle.putBoolean("hasRegist", false);
			}
			message.setData(bundle);
			message.what = 2;
		}
		uiHandler.sendMessage(message);
		return true;
	}


	/**
	 * Success (what 12 with groupUserID) needs a non-null response, a nonzero groupUserID and
	 * errCode 0. For example, errCode 0 with groupUserID 0 still falls to what 16.
	 */
	@Override
	public boolean OnAddGroupResponse(long cookie, int msgId, AddGroupResponse response) {
		super.OnAddGroupResponse(cookie, msgId, response);
		Message message = new Message();
		if (response != null && response.groupUserID != 0 && response.errCode == 0
				&& response.errCode != -70867086) {
			Logger.logInfo("OnAddGroupResponse", "response.errCode:" + response.errCode + ", response.groupUserID:" + response.groupUserID);
			Bundle bundle = new Bundle();
			bundle.putLong("groupUserID", response.groupUserID);
			message.setData(bundle);
			message.what = 12;
		} else {
			// The null check only guards the log call; the failure message is sent either way.
			if (response != null) {
				Logger.logInfo("OnAddGroupResponse", "response.errCode:" + response.errCode + ", response.groupUserID:" + response.groupUserID);
			}
			message.what = 16;
		}
		uiHandler.sendMessage(message);
		return false;
	}
	@Override
	public boolean OnAddToFriendListResponse(long cookie, int msgId,
			AddToFriendListResponse response) {
		super.OnAddToFriendListResponse(cookie, msgId, response);

		return false;
	}
	@Override
	public boolean OnClientConnected(ClientConnectedIndication ind) {
		super.OnClientConnected(ind);
		return false;
	}
	@Override
	public boolean OnClientDisconnected(int nErrReason) {
		super.OnClientDisconnected(nErrReason);
		return false;
	}
	/**
	 * Both errCode 0 and errCode 60011 take the success path with what 3; every other value posts
	 * what 16 and is logged.
	 */
	@Override
	public boolean OnDeActiveResponse(long cookie, int msgId, DeActiveResponse deActiveResponse) {
		super.OnDeActiveResponse(cookie, msgId, deActiveResponse);
		Message message = new Message();
		if (deActiveResponse.errCode == 0 || deActiveResponse.errCode == 60011) {
			int count = deActiveResponse.restDeviceCount;

			// A remaining count of 0 is sent as 1, so restDeviceCount never arrives as 0; a count
			// of 3 is passed through as 3.
			if (count == 0) {
				count = 1;
			}
			Bundle bundle = new Bundle();
			bundle.putInt("restDeviceCount", count);
			message.what = 3;
			message.setData(bundle);
		}
		else{
			message.what = 16;
			Logger.logInfo(TAG, "OnDeActiveResponse WHAT_Response_Timeout");
		}
		uiHandler.sendMessage(message);
		return false;
	}
	/**
	 * Success posts what 13 with a Bundle that is always attached but holds keys only when
	 * numOfDeleted is positive. With zero deletions the receiver finds no keys, so getInt yields 0
	 * and getLongArray yields null.
	 */
	@Override
	public boolean OnDeleteFriendsResponse(long cookie, int msgId,
			DeleteFriendsResponse response) {
		super.OnDeleteFriendsResponse(cookie, msgId, response);
		Message message = new Message();
		if (response.errCode == 0 
				&& response.errCode != -70867086) {
			message.what = 13;
			int numOfDeleted = response.numOfDeleted;
			Bundle bundle = new Bundle();
			if (numOfDeleted> 0) {
				bundle.putInt("numOfDeleted", response.numOfDeleted);
				long[] confirmDeletedIds = response.confirmDeletedIds;
				bundle.putLongArray("confirmDeletedIds", confirmDeletedIds);
			}
			message.setData(bundle);
		}else{
			message.what = 16;
		}
		uiHandler.sendMessage(message);
		return true;
	}
	/**
	 * Unlike most handlers here, this one does not call the superclass first. Only errCode
	 * -70867086 maps to what 16; any other errCode posts what 10 with DeletedGroupID under the key
	 * circleId.
	 */
	@Override
	public boolean OnDeleteGroupResponse(long cookie, int msgId, DeleteGroupResponse response) {
		Message message = new Message();
		if (response.errCode == -70867086) {
			message.what = 16;
		}
		else{
			Bundle bundle = new Bundle();
			bundle.putLong("circleId", response.DeletedGroupID);
			message.setData(bundle);
			message.what = 10;
		}
		uiHandler.sendMessage(message);
		return true;
	}
	/**
	 * This and the following download and query overrides only delegate to the superclass and
	 * return true, without posting to the UI.
	 */
	@Override
	public boolean OnDownloadFriendListResponse(long cookie, int msgId,
			DownloadFriendListResponse response) {
		super.OnDownloadFriendListResponse(cookie, msgId, response);
		return true;
	}
	@Override
	public boolean OnDownloadGroupResponse(long cookie, int msgId,
			DownloadGroupResponse response) {
		super.OnDownloadGroupResponse(cookie, msgId, response);
		return true;
	}
	@Override
	public boolean OnDownloadHeadImageResponse(long cookie, int msgId,
			DownloadHeadImageResponse response) {
		super.OnDownloadHeadImageResponse(cookie, msgId, response);
		return true;
	}
	@Override
	public boolean OnDownloadProfileResponse(long cookie, int msgId,
			DownloadProfileResponse response) {
		super.OnDownloadProfileResponse(cookie, msgId, response);
		return true;
	}
	/**
	 * The superclass result decides everything. The empty message 555819299 is sent only when
	 * super returned true and a handler is registered, and that same result is returned to the
	 * caller.
	 */
	@Override
	public boolean OnLoginResponse(long cookie, int msgId, LoginResponse response) {
		boolean ret = super.OnLoginResponse(cookie, msgId, response);
		if (ret && uiHandler != null) {
			Logger.logDebug("AutoAddFriend", "OnLoginResponse");
			uiHandler.sendEmptyMessage(555819299);
		}
		return ret;
	}
	/**
	 * Every ping response is reported to analytics, with the error code as the label and the
	 * server ip and port as extra parameters, before the outcome is examined.
	 */
	@Override
	public boolean OnPingRespond(PingRespond pingRespond) {
		super.OnPingRespond(pingRespond);
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", pingRespond.errorCode);
		
		// track server ping status
		Map<String, String> customParam = new HashMap<String, String>();
		customParam.put("ip", pingRespond.bestServerPing);
		customParam.put("port", String.valueOf(pingRespond.nPort));
		DtAnalytics.trackEventWithParams("connect", "ping_respond"
				, String.valueOf(pingRespond.errorCode), 0L, customParam);
		// On a non-negative errorCode the client connects to the reported best server only while
		// isSecondaryNumber is 3, then sets it to 1. For example, flag 3 triggers one Connect and
		// becomes 1, and a later successful ping with flag 1 does nothing.
		if (pingRespond.errorCode >= 0) {
			if (UserSession.getInstance().isSecondaryNumber == 3) {
				bundle.putInt("port", pingRespond.nPort);
				bundle.putString("serverPing",pingRespond.bestServerPing);
				Logger.logInfo(TAG, "OnPingRespond, bestServer = " + pingRespond.bestServerPing);
				Jucore.getInstance().getClientInstance().
									Connect(pingRespond.bestServerPing, pingRespond.nPort);
				UserSession.getInstance().isSecondaryNumber = 1;
			}
		}else{
			UserSession.getInstance().isSecondaryNumber = 0;
			message.setData(bundle);
			message.what = 100002;
			uiHandler.sendMessage(message);
		}
		return true;
	}
	@Override
	public boolean OnQueryFriendListPresenceResponse(long cookie, int msgId,
			QueryFriendPresenceResponse response) {
		super.OnQueryFriendListPresenceResponse(cookie, msgId, response);
		return true;
	}
	@Override
	public boolean OnQueryFriendsPresenceResponse(long cookie, int msgId,
			QueryFriendPresenceResponse response) {
		super.OnQueryFriendsPresenceResponse(cookie, msgId, response);
		return true;
	}
	@Override
	public boolean OnQuerySystemContactsResponse(long cookie, int error,
			QuerySystemContactsResponse response) {
		super.OnQuerySystemContactsResponse(cookie, error, response);
		return true;
	}
	/**
	 * The decision uses regResponse.errCode, not the error parameter. errCode 0 posts what 1 with
	 * the request cookie and the returned activation code, 60113 posts what 36, and any other
	 * value posts what 16.
	 */
	@Override
	public boolean OnRegisterResponse(long cookie, int error,RegisterResponse regResponse) {
		super.OnRegisterResponse(cookie, error, regResponse);
		Message message = new Message();
		if (regResponse.errCode == 0 
				&& regResponse.errCode != -70867086) {
			int registReturnedCode = regResponse.returnedActiveCode;
			Bundle bundle = new Bundle();
			bundle.putLong("cmdCookie", cookie);
			bundle.putInt("returnedActiveCode", registReturnedCode);
			message.setData(bundle);
			message.what = 1;
			Logger.logInfo(TAG, "OnRegisterResponse success, returnedcode="+registReturnedCode);
		}else {
			if(60113 == regResponse.errCode){
				Logger.logInfo(TAG, "OnRegisterResponse black country list");
				message.what = 36;
			} else {
				Logger.logInfo(TAG, "OnRegisterResponse WHAT_Response_Timeout");
				message.what = 16;
			}
		}
		uiHandler.sendMessage(message);
		return true;
	}
	/**
	 * No superclass call here. Both outcomes post what 6, and the receiver tells them apart by the
	 * error key: success carries a friend entry, which is null when the result list is empty or
	 * null, and failure carries only error = true.
	 */
	@Override
	public boolean OnSearchUserResponse(long cookie, int msgId,
			SearchUserResponse response) {
		Message message = new Message();
		if (response.errCode == 0 
				&& response.errCode != -70867086) {
			Vector<search_item_response> searchResult = response.searchResult;
			Friend friend = null;
			if (searchResult != null && searchResult.size() > 0 ) {
				friend = new Friend();
				// Only the first search result is converted into a Friend; any further results are
				// ignored.
				UserInfo user = response.searchResult.get(0).searchedUser;
				friend.kID = user.publicUserId;
				friend.userId = user.userId;
				friend.nickName = user.displayName;
				friend.adressCountry = user.address_country;
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("friend", friend);
			message.what = 6;
			message.setData(bundle);
			
		}else{
			Bundle bundle = new Bundle();
			bundle.putBoolean("error", true);
			message.what = 6;
			message.setData(bundle);
		}
		uiHandler.sendMessage(message);
		return true;
	}
	/**
	 * Success posts what 35 with the whole response stored as a Serializable. Failure posts what
	 * 16 with OnUpdateFail set to true.
	 */
	@Override
	public boolean OnUpdateGroupHeadImageResponse(long cookie, int msgId,
			UpdateProfileResponse response) {
		super.OnUpdateGroupHeadImageResponse(cookie, msgId, response);
		Message message = new Message();
		if (response.errCode == 0 
				&& response.errCode != -70867086) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("updateHeadImgResponse", response);
			message.setData(bundle);
			message.what = 35;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("OnUpdateFail", true);
			message.setData(bundle);
			message.what = 16;
		}
		uiHandler.sendMessage(message);
		return true;
	}
	/**
	 * No superclass call here. errCode 0 posts what 11 with groupID under the key circleId; any
	 * other value posts what 16 with no data.
	 */
	@Override
	public boolean OnUpdateGroupNameResponse(long cookie, int msgId,
			UpdateGroupResponse response) {
		Message message = new Message();
		if (response.errCode == 0 
				&& response.errCode != -70867086) {
			Bundle bundle = new Bundle();
			bundle.putLong("circleId", response.groupID);
			message.setData(bundle);
			message.what = 11;
		}else {
			message.what = 16;
		}
		uiHandler.sendMessage(message);
		return true;
	}
	/**
	 * Only delegates to the superclass; no UI message is posted.
	 */
	@Override
	public boolean OnUpdateGroupUsersResponse(long cookie, int msgId,
			UpdateGroupResponse response) {
		super.OnUpdateGroupUsersResponse(cookie, msgId, response);
		
		return true;
	}
	/**
	 * Same shape as the group head-image handler, but the codes differ: success is what 15 and
	 * failure is what 22 rather than 16.
	 */
	@Override
	public boolean OnUpdateMyHeadImageResponse(long cookie, int msgId,
			UpdateProfileResponse response) {
		super.OnUpdateMyHeadImageResponse(cookie, msgId, response);
		Message message = new Message();
		if (response.errCode == 0 
				&& response.errCode != -70867086) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("updateHeadImgResponse", response);
			message.setData(bundle);
			message.what = 15;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("OnUpdateFail", true);
			message.setData(bundle);
			message.what = 22;
		}
		uiHandler.sendMessage(message);
		return true;
	}
	
	/**
	 * needNotify runs before the branch, so a matching cookie entry is removed from the notify map
	 * whenever this response arrives. With errCode 0 the inner clause is false, so 0 gives what 14
	 * with the response, and any other value gives what 22 with OnUpdateFail.
	 */
	@Override
	public boolean OnUpdateMyProfileResponse(long cookie, int msgId,
			UpdateProfileResponse response) {
		super.OnUpdateMyProfileResponse(cookie, msgId, response);
		boolean needNotify = needNotify(cookie, msgId);
		Message message = new Message();
		Logger.logDebug("OnUpdateMyProfileResponse", "errCode ="+ response.errCode);
		if (response.errCode == 0 
				&& !(response.errCode == -70867086 && needNotify)) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("updateProfileResponse", response);
			message.setData(bundle);
			message.what = 14;
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("OnUpdateFail", true);
			message.setData(bundle);
			message.what = 22;
		}
		uiHandler.sendMessage(message);
		return true;
	}


	/**
	 * No superclass call here. Posts what 20 with status, friend id and presence text, then writes
	 * the presence change through FriendDetailDao using the inherited context.
	 */
	@Override
	public boolean OnUserPresenceChanged(UserPresenceChangedIndication ind) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt("status", ind.status);
		bundle.putLong("friendId", ind.Friend);
		bundle.putString("presenceString", ind.pszPresenceMsg);
		message.setData(bundle);
		Logger.logInfo(TAG, "OnUserPresenceChanged status = " + ind.status + " id = "
												+ ind.Friend + " presenceString = " + ind.pszPresenceMsg);
		message.what = 20;
		uiHandler.sendMessage(message);
		FriendDetailDao.updatePresence(ind, context);
		return true;
	}

	/**
	 * Replaces the single Handler shared by every callback, and later messages go to the new one.
	 * Most handlers call uiHandler.sendMessage without a null check, so uiHandler must be non-null
	 * before those responses arrive.
	 */
	@Override
	public void registHandler(Handler handler) {
		uiHandler = handler;
	}


	/**
	 * From here to the end, each override only returns a fixed boolean. None calls the superclass
	 * or posts to the UI, so these callbacks have no effect beyond their return value.
	 */
	@Override
	public boolean OnActivatePhoneNumberResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnBindSocialAccountResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnDeActiveOthersResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnDelGroupResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnDeviceActivation(DeviceActivationIndication ind) {
		return true;
	}

	@Override
	public boolean OnDeviceBindSocial(DeviceBindSocialIndication ind) {
		return true;
	}

	@Override
	public boolean OnDevicePresenceChanged(DevicePresenceChangedInd ind) {
		return true;
	}

	@Override
	public boolean OnFindNearbyFriendsResponse(long cookie, int msgId,
			FindNearbyResponse response) {
		return true;
	}

	@Override
	public boolean OnFindNearbyUsersResponse(long cookie, int msgId,
			FindNearbyResponse response) {
		return true;
	}

	@Override
	public boolean OnFindUserResponse(long cookie, int msgId,
			FindUserResponse response) {
		return false;
	}

	@Override
	public boolean OnFriendActivation(FriendActivationIndication ind) {
		return true;
	}

	@Override
	public boolean OnFriendBindSocial(FriendBindSocialIndication ind) {
		return true;
	}

	@Override
	public boolean OnGetFollowerListResponse(long cookie, int msgId,
			RequestFollowerListResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFriendDisplayNameResponse(long cookie, int msgId,
			RequestFriendDisplayNameResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFriendListResponse(long cookie, int msgId,
			RequestFriendListResponse response) {
		return false;
	}

	@Override
	public boolean OnGetFriendsPresenceResponse(long cookie, int msgId,
			RequestFriendsPresenceResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupInfoResponse(long cookie, int msgId,
			RequestGroupInfoResponse response) {
		return false;
	}

	@Override
	public boolean OnGetGroupOwnerResponse(long cookie, int msgId,
			GetGroupOwnerResponse response) {
		return true;
	}

	@Override
	public boolean OnGroupChangeIndication(GroupChangeIndication ind) {
		return true;
	}

	/**
	 * Heartbeat requests are ignored; the interval argument is unused.
	 */
	@Override
	public void OnHeartbeatRequest(int second) {
	}

	@Override
	public boolean OnModifyGroupResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnPostMyPositonResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnPresenceChanged(DtPresense ind, int ncount) {
		return false;
	}

	@Override
	public boolean OnQuerySocialContactsResponse(long cookie, int msgId,
			QuerySocialContactsResponse response) {
		return true;
	}

	@Override
	public boolean OnRegistPushTokenResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnRegisterPhoneNumberResponse(long cookie, int msgId,
			int error, CommonCmdResponse response) {
		return true;
	}

	@Override
	public boolean OnRenewtokenResponse(long cookie, int msgId,
			RenewTokenResponse response) {
		return false;
	}

	@Override
	public boolean OnSetChildUsersOfGroupResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnSetPresenceResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateFollowersResponse(long cookie, int msgId,
			CommonCmdResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateSocialContactsResponse(long cookie, int msgId,
			UpdateSocialContactsResponse response) {
		return false;
	}

	@Override
	public boolean OnUpdateSysContactsResponse(long cookie, int msgId,
			UpdateSystemContactsResponse response) {
		return false;
	}


}
