/*
 * Turns vault client callbacks into Android Messages for the UI. A few overrides pass the event to
 * the base class first, and some then put result fields into a Bundle under fixed keys. That
 * Bundle goes on a Message with a numeric what code, and the Message is posted to the Handler
 * stored by registHandler. Most of the other overrides only return a constant. needNotify is the
 * one helper. It looks up a request-to-status map held by the UserSession singleton and removes
 * the entry when the status matches. Every method that posts a message expects registHandler to
 * have set uiHandler before any response arrives.
 */
package ws.cysano.im.JucoreAdp.CbImplement.vault;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.session.UserSession;
import app.util.Logger;

import java.util.Map;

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
import ws.cysano.im.model.friends.Friend;

/**
 * Callbacks that post to the UI share a small set of what codes. Code 16 is the failure code for
 * deactivation, friend deletion, group rename, group creation and group deletion. Code 22 is the
 * failure code for both profile update and head image update.
 */
public class MyVaultClientInstCallback extends VaultClientInstCallback {
  /**
   * Used as the log tag by the logging calls in this class.
   */
  public static String TAG = "MyVaultClientInstCallback";

  /**
   * Only passes the context to the base class. uiHandler stays unset until registHandler is
   * called.
   */
  public MyVaultClientInstCallback(Context context) {
    super(context);
  }

  @Override
  public boolean OnPingRespond(PingRespond p) {
    // Only the base class handles pings, and the result is always reported as true.
    super.OnPingRespond(p);
    return true;
  }

  @Override
  public boolean OnSearchUserResponse(long requestId, int status, SearchUserResponse resp) {
    Message msg = new Message();
    // An errCode of zero takes the success path. Only the first search hit is used. If
    // searchResult holds three entries, only entry 0 becomes a Friend.
    if (resp.errCode == 0) {
      Friend foundFriend = null;
      if (resp.searchResult != null && resp.searchResult.size() > 0) {
        foundFriend = new Friend();
        UserInfo user = resp.searchResult.get(0).searchedUser;
        // The cast from long to int keeps only the low 32 bits of publicUserId.
        foundFriend.kID = (int) user.publicUserId;
        foundFriend.userId = user.userId;
        foundFriend.nickName = user.displayName;
        foundFriend.adressCountry = user.address_country;
      }
      Bundle bundle = new Bundle();
      // foundFriend stays null when the search succeeded but returned no entries, so the "friend"
      // key then holds null.
      bundle.putSerializable("friend", foundFriend);
      msg.what = 6;
      msg.setData(bundle);
    } else {
      // Failure uses the same what code 6 as success, so the receiver must check the "error" key
      // to tell them apart.
      Bundle bundle = new Bundle();
      bundle.putBoolean("error", true);
      msg.what = 6;
      msg.setData(bundle);
    }
    // This call does not check uiHandler for null, unlike OnLoginResponse.
    uiHandler.sendMessage(msg);
    return true;
  }

  @Override
  public boolean OnDeActiveResponse(long requestId, int status, DeActiveResponse resp) {
    // The base class runs before the message is built, so its work is done before the UI is
    // notified.
    super.OnDeActiveResponse(requestId, status, resp);
    int errCode = resp.errCode;
    Message msg = new Message();
    // Both errCode 0 and errCode 60011 take the success path with what 3. Any other code takes the
    // failure path.
    if (errCode == 0 || errCode == 60011) {
      int restDeviceCount = resp.restDeviceCount;
      // A remaining count of zero is reported as 1. For example, restDeviceCount 0 is sent as 1,
      // and 2 is sent as 2.
      if (restDeviceCount == 0) {
        restDeviceCount = 1;
      }
      Bundle bundle = new Bundle();
      bundle.putInt("restDeviceCount", restDeviceCount);
      msg.what = 3;
      msg.setData(bundle);
    } else {
      // The failure path sends what 16 with no Bundle. The log text calls this case a timeout.
      msg.what = 16;
      Logger.logInfo(TAG, "OnDeActiveResponse WHAT_Response_Timeout");
    }

    uiHandler.sendMessage(msg);
    return false;
  }

  @Override
  public boolean OnActivatePhoneNumberResponse(long requestId, int status, CommonCmdResponse resp) {
    return true;
  }

  @Override
  public boolean OnPresenceChanged(DtPresense p, int status) {

    return false;
  }

  @Override
  public boolean OnActivationResponse(long requestId, int status, ActivationResponse resp) {
    super.OnActivationResponse(requestId, status, resp);

    return true;
  }

  @Override
  public boolean OnQueryFriendListPresenceResponse(long requestId, int status, QueryFriendPresenceResponse resp) {
    super.OnQueryFriendListPresenceResponse(requestId, status, resp);
    return true;
  }

  @Override
  public boolean OnQueryFriendsPresenceResponse(long requestId, int status, QueryFriendPresenceResponse resp) {
    super.OnQueryFriendsPresenceResponse(requestId, status, resp);
    return true;

  }

  @Override
  public boolean OnClientConnected(ClientConnectedIndication p) {
    super.OnClientConnected(p);
    return false;
  }

  @Override
  public boolean OnBindSocialAccountResponse(long requestId, int status, CommonCmdResponse resp) {
    return false;
  }

  @Override
  public boolean OnDeActiveOthersResponse(long requestId, int status, CommonCmdResponse resp) {
    return false;
  }

  @Override
  public boolean OnRenewtokenResponse(long requestId, int status, RenewTokenResponse resp) {

    return false;
  }

  @Override
  public boolean OnDownloadHeadImageResponse(long requestId, int status, DownloadHeadImageResponse resp) {
    super.OnDownloadHeadImageResponse(requestId, status, resp);
    return true;
  }

  @Override
  public boolean OnUpdateMyHeadImageResponse(long requestId, int status, UpdateProfileResponse resp) {
    super.OnUpdateMyHeadImageResponse(requestId, status, resp);
    Message msg = new Message();
    // On success the whole response object is serialized into the Bundle under
    // "updateHeadImgResponse" with what 15. On failure only an "OnUpdateFail" flag is sent, with
    // what 22.
    if (resp.errCode == 0) {
      Bundle data = new Bundle();
      data.putSerializable("updateHeadImgResponse", resp);
      msg.setData(data);
      msg.what = 15;
    } else {
      Bundle bundle = new Bundle();
      bundle.putBoolean("OnUpdateFail", true);
      msg.setData(bundle);
      msg.what = 22;
    }
    uiHandler.sendMessage(msg);

    return true;
  }

  @Override
  public boolean OnQuerySocialContactsResponse(long requestId, int status, QuerySocialContactsResponse resp) {

    return true;
  }

  @Override
  public boolean OnDownloadProfileResponse(long requestId, int status, DownloadProfileResponse resp) {
    super.OnDownloadProfileResponse(requestId, status, resp);
    return true;
  }

  @Override
  public boolean OnUpdateSysContactsResponse(long requestId, int status, UpdateSystemContactsResponse resp) {
    return false;
  }

  @Override
  public boolean OnQuerySystemContactsResponse(long requestId, int status, QuerySystemContactsResponse resp) {
    super.OnQuerySystemContactsResponse(requestId, status, resp);
    return true;
  }

  @Override
  public boolean OnUpdateSocialContactsResponse(long requestId, int status, UpdateSocialContactsResponse resp) {

    return false;
  }

  @Override
  public boolean OnUserPresenceChanged(UserPresenceChangedIndication p) {
    // Every presence change is forwarded with what 20, with no filtering. The status, the friend
    // id and the presence text go under the keys "status", "friendId" and "presenceString".
    Message msg = new Message();
    Bundle bundle1 = new Bundle();
    bundle1.putInt("status", p.status);
    bundle1.putLong("friendId", p.Friend);
    bundle1.putString("presenceString", p.pszPresenceMsg);
    msg.setData(bundle1);
    // Logs the same three values that are sent to the UI.
    Logger.logInfo(TAG, "OnUserPresenceChanged status = " + p.status + " id = " + p.Friend + " presenceString = " + p.pszPresenceMsg);
    msg.what = 20;
    uiHandler.sendMessage(msg);
    return true;
  }

  @Override
  public boolean OnDeviceActivation(DeviceActivationIndication p) {
    return true;
  }

  @Override
  public boolean OnFriendActivation(FriendActivationIndication p) {
    return true;
  }

  @Override
  public boolean OnDeviceBindSocial(DeviceBindSocialIndication p) {
    return true;
  }

  @Override
  public boolean OnFriendBindSocial(FriendBindSocialIndication p) {
    return true;
  }

  @Override
  public boolean OnUpdateMyProfileResponse(long requestId, int status, UpdateProfileResponse resp) {
    super.OnUpdateMyProfileResponse(requestId, status, resp);
    // Called for its side effect: clears the pending entry for this request.
    boolean needBack = needNotify(requestId, status);
    Message msg = new Message();
    Logger.logDebug("OnUpdateMyProfileResponse", "errCode =" + resp.errCode);
    // The success path sends the serialized response with what 14. The failure path sends what 22,
    // the same code and the same "OnUpdateFail" key that head image failures use.
    if (resp.errCode == 0) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("updateProfileResponse", resp);
      msg.setData(bundle);
      msg.what = 14;
    } else {
      Bundle bundle = new Bundle();
      bundle.putBoolean("OnUpdateFail", true);
      msg.setData(bundle);
      msg.what = 22;
    }
    uiHandler.sendMessage(msg);
    return true;
  }

  /**
   * Gets its map from UserSession.currentUserEmail(). It returns false and removes the entry only
   * when an entry exists for requestId and its stored status equals status. For example, with the
   * map {42→0}, the call (42, 0) removes the entry and returns false. The call (42, 1) keeps the
   * entry and returns true. A null map or a missing key also gives true.
   */
  private boolean needNotify(long requestId, int status) {
    UserSession session = UserSession.getInstance();
    Map<Long, Integer> map = session.currentUserEmail();
    // Comparing the Integer to the int unboxes it, so values are compared and not references. The
    // null check before it keeps that unboxing from failing on a missing key.
    if ((map != null) && (map.get(requestId) != null) && (map.get(requestId) == status)) {
      map.remove(requestId);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean OnDownloadFriendListResponse(long requestId, int status, DownloadFriendListResponse resp) {
    super.OnDownloadFriendListResponse(requestId, status, resp);
    return true;
  }

  @Override
  public boolean OnUpdateGroupUsersResponse(long requestId, int status, UpdateGroupResponse resp) {
    super.OnUpdateGroupUsersResponse(requestId, status, resp);
    return true;
  }

  @Override
  public boolean OnClientDisconnected(int disconnectReason) {
    super.OnClientDisconnected(disconnectReason);
    return false;
  }

  @Override
  public void OnHeartbeatRequest(int p) {

  }

  @Override
  public boolean OnAddToFriendListResponse(long requestId, int status, AddToFriendListResponse resp) {
    super.OnAddToFriendListResponse(requestId, status, resp);
    return false;
  }

  @Override
  public boolean OnDeleteFriendsResponse(long requestId, int status, DeleteFriendsResponse resp) {
    super.OnDeleteFriendsResponse(requestId, status, resp);
    Message msg = new Message();
    // The "numOfDeleted" and "confirmDeletedIds" keys are added only when numOfDeleted is
    // positive. If zero rows were deleted, the message still carries what 13, but with an empty
    // Bundle.
    if (resp.errCode == 0) {
      msg.what = 13;
      int numOfDeleted = resp.numOfDeleted;
      Bundle bundle = new Bundle();
      if (numOfDeleted > 0) {
        bundle.putInt("numOfDeleted", resp.numOfDeleted);
        bundle.putLongArray("confirmDeletedIds", resp.confirmDeletedIds);
      }
      msg.setData(bundle);
    } else {
      msg.what = 16;
    }
    uiHandler.sendMessage(msg);
    return true;
  }

  @Override
  public boolean OnLoginResponse(long requestId, int status, LoginResponse resp) {
    // Uses the base class result as both the gate and the return value. The empty message with
    // that what code is sent only when the base reports success and a handler has been registered.
    boolean loginSuccess = super.OnLoginResponse(requestId, status, resp);
    if (loginSuccess && uiHandler != null) {
      Logger.logDebug("AutoAddFriend", "OnLoginResponse");
      uiHandler.sendEmptyMessage(555819299);
    }
    return loginSuccess;
  }

  @Override
  public boolean OnUpdateGroupNameResponse(long requestId, int status, UpdateGroupResponse resp) {
    Message msg = new Message();
    // On success the group id is sent under the key "circleId" with what 11, the same key that
    // group deletion uses.
    if (resp.errCode == 0) {
      Bundle bundle = new Bundle();
      bundle.putLong("circleId", resp.groupID);
      msg.setData(bundle);
      msg.what = 11;
    } else {
      msg.what = 16;
    }
    uiHandler.sendMessage(msg);
    return true;
  }

  @Override
  public boolean OnUpdateFollowersResponse(long requestId, int status, CommonCmdResponse resp) {

    return false;
  }

  @Override
  public boolean OnSetPresenceResponse(long requestId, int status, CommonCmdResponse resp) {

    return false;
  }

  @Override
  public boolean OnGetFriendsPresenceResponse(long requestId, int status, RequestFriendsPresenceResponse resp) {

    return false;
  }

  @Override
  public boolean OnRegisterResponse(long requestId, int status, RegisterResponse resp) {

    super.OnRegisterResponse(requestId, status, resp);
    return true;

  }

  @Override
  public void registHandler(Handler handler) {

    // Stores the Handler that every message-posting callback in this class sends to. A later call
    // replaces the earlier one.
    this.uiHandler = handler;
  }

  @Override
  public boolean OnAddGroupResponse(long requestId, int status, AddGroupResponse resp) {
    super.OnAddGroupResponse(requestId, status, resp);
    Message msg = new Message();
    // Success requires three things: a non-null response, a non-zero groupUserID and an errCode of
    // zero. If any one fails, the result is what 16 with no data.
    if (resp != null && resp.groupUserID != 0 && resp.errCode == 0) {
      Bundle bundle = new Bundle();
      bundle.putLong("groupUserID", resp.groupUserID);
      msg.setData(bundle);
      msg.what = 12;
    } else {
      msg.what = 16;
    }
    // Runs after the base class handling, so the UI message follows whatever the base class did
    // with the response.
    uiHandler.sendMessage(msg);
    return false;
  }

  @Override
  public boolean OnSetChildUsersOfGroupResponse(long requestId, int status, CommonCmdResponse resp) {
    return false;
  }

  @Override
  public boolean OnModifyGroupResponse(long requestId, int status, CommonCmdResponse resp) {
    return false;
  }

  @Override
  public boolean OnDevicePresenceChanged(DevicePresenceChangedInd p) {
    return true;
  }

  @Override
  public boolean OnGetFriendDisplayNameResponse(long requestId, int status, RequestFriendDisplayNameResponse resp) {
    return false;
  }

  @Override
  public boolean OnGetFriendListResponse(long requestId, int status, RequestFriendListResponse resp) {
    return false;
  }

  @Override
  public boolean OnRegistPushTokenResponse(long requestId, int status, CommonCmdResponse resp) {
    return true;
  }

  @Override
  public boolean OnDeleteGroupResponse(long requestId, int status, DeleteGroupResponse resp) {
    Message msg = new Message();
    // Only this one errCode counts as failure. Any other errCode, zero or not, sends what 10 with
    // DeletedGroupID under "circleId".
    if (resp.errCode == -70867086) {
      msg.what = 16;
    } else {
      Bundle bundle = new Bundle();
      bundle.putLong("circleId", resp.DeletedGroupID);
      msg.setData(bundle);
      msg.what = 10;
    }
    uiHandler.sendMessage(msg);
    return true;
  }

  /**
   * This and the nearby-search callbacks after it do no work and report true.
   */
  @Override
  public boolean OnPostMyPositonResponse(long requestId, int status, CommonCmdResponse resp) {
    return true;
  }

  @Override
  public boolean OnFindNearbyFriendsResponse(long requestId, int status, FindNearbyResponse resp) {
    return true;
  }

  @Override
  public boolean OnFindNearbyUsersResponse(long requestId, int status, FindNearbyResponse resp) {
    return true;
  }

  /**
   * Does no work. Like the other stubs that return false, it leaves the response unused.
   */
  @Override
  public boolean OnFindUserResponse(long requestId, int status, FindUserResponse resp) {
    return false;
  }

  @Override
  public boolean OnDownloadGroupResponse(long requestId, int status, DownloadGroupResponse resp) {
    super.OnDownloadGroupResponse(requestId, status, resp);
    return true;
  }

  @Override
  public boolean OnGetFollowerListResponse(long requestId, int status, RequestFollowerListResponse resp) {
    return false;
  }

  @Override
  public boolean OnGetGroupInfoResponse(long requestId, int status, RequestGroupInfoResponse resp) {
    return false;
  }

  @Override
  public boolean OnGetGroupOwnerResponse(long requestId, int status, GetGroupOwnerResponse resp) {
    return true;
  }

  @Override
  public boolean OnGroupChangeIndication(GroupChangeIndication p) {
    return true;
  }

  /**
   * Ignores the method argument and the response, and always returns true.
   */
  @Override
  public boolean OnRegisterPhoneNumberResponse(long requestId, int status, int method, CommonCmdResponse resp) {
    return true;
  }

}
