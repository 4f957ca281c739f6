/*
 * Processes incoming circle control messages and applies them to local circle, member, invitation
 * and friend data. onGroupMessage passes only enumMsgType 17 to dispatchSubType, which picks a
 * handler by msgSubType. The handlers decode the message's meta bytes into a positional JSON
 * array, read ids from it with optLong, update the DAO tables or the UserSession lists, and may
 * write a circle system message, show a notification and send UI broadcasts. Some steps send
 * Jucore client requests under a fresh command cookie, and a few store that cookie and tag in
 * UserSession maps so a later response can find its circle and user. A JSONException is caught and
 * printed, and the handler then does nothing more.
 */
package app.circle.msg;

import android.content.Context;
import android.os.Bundle;

import app.chat.groupsend.IncomingMsgHandler;
import app.chat.groupsend.SystemMessageSender;
import app.chat.message.click.ChatKeyDistributor;
import app.call.intercept.BroadcastSender;
import app.crypto.CryptoManager;
import app.telvivex.db.FriendTable;
import app.friends.GroupInfo;
import app.friends.GroupList;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.GroupRecommendDao;
import app.session.UserSession;
import app.util.DateUtil;
import app.util.Logger;
import user.profile.UserProfile;

import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.IJucoreServiceCallback;

/**
 * 圈子业务处理
 */
public class GroupMsgHandler {
    /**
     * 退出圈子
     *
     * @param message
     */
    public static void handleExitCircle(Context context, IncomingMessage message) {
        // The meta bytes are decoded with the platform default charset and parsed as a JSON array
        // shaped [circleId, exitUserId]. A malformed payload throws before any step below, so even
        // the record removal and the exit broadcast are skipped.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            Logger.logInfo("GroupMsgInManager", "exitCircle, getBeanFromJson:" + beanFromJson);
            JSONArray jsonArray = new JSONArray(beanFromJson);
            // optLong returns 0 for a missing or non-numeric element, so a short array gives id 0
            // rather than an exception.
            long circleId = jsonArray.optLong(0);
            long exitUserId = jsonArray.optLong(1);//退出圈子的人的userid
            // The member lookup and the system message use the message sender, not exitUserId;
            // exitUserId is used only by removeGroupRecords below.
            long userId = message.fromUser.userID;
            GroupInfo circle = CircleDao.getCircle(circleId, context);
            GroupMemberInfo cicleMemberUser = CircleMemberDao.findByCircleAndData(circleId, userId, context);
            // The system message, notification and refresh broadcasts need both the circle row and
            // the sender's member row to exist locally. The removal and ACTION_EXIT_CIRCLE below
            // run in either case.
            if (cicleMemberUser != null && circle != null) {
                String name = cicleMemberUser.displayName;
                // Only an empty display name falls back to the member's ownerId as text. For
                // example, name "" and ownerId 5 gives "5". A null name does not equal "" and is
                // passed through unchanged.
                String circleSystemMsg = context.getString(R.string.circle_exit, "".equals(name) ? "" + cicleMemberUser.ownerId : name);
                Logger.logDebug("GroupMsgManager exitCircle", "circleSystemMsg =" + circleSystemMsg);
                // 收信息
                SystemMessageSender.sendCircleSystemMessage(circle.ownerId, circleId, circle.role, circleSystemMsg, message, context, cicleMemberUser.ownerId, 0L, 1104);
                // 发通知
                GroupNotificationManager.getInstance(context).showNotification("exitCircle",
                        circle.role, userId + "", cicleMemberUser.ownerId + "", cicleMemberUser.displayName, 3, circle.ownerId + "", circleId + "", message);
                // 发广播
                broadcastCircleSystemMsg(circleId, context);
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
            }

            // This runs for every parsed message, even when the circle is not known locally, so
            // stale records for exitUserId are still cleared.
            GroupManager.removeGroupRecords(context, circleId, exitUserId);
            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_EXIT_CIRCLE, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 有群消息
     *
     * @param message
     * @param apiService
     */
    public static void onGroupMessage(Context context, IncomingMessage message, IJucoreServiceCallback apiService) {
        DtMessage dtMessage = message.msg;
        int eDateTime = dtMessage.enumMsgType;
        int hldtMessageSubType = dtMessage.msgSubType;
        // Any other message type is ignored without logging. The subtype is read again inside
        // dispatchSubType, so the local copy above has no effect on routing.
        if (eDateTime == 17) {
            dispatchSubType(context, message, apiService);
        }
    }

    /**
     * Routes on msgSubType alone and does no type check, so a caller other than onGroupMessage
     * must filter by type itself. Subtypes not listed fall out of the switch and do nothing.
     */
    public static void dispatchSubType(Context context, IncomingMessage message, IJucoreServiceCallback apiService) {
        DtMessage dtMessage = message.msg;
        int hldtMessageSubType = dtMessage.msgSubType;
        switch (hldtMessageSubType) {
            // invite accepted
            case 49:
                handleRecommendDone(context, message);
                break;
            // recommend reply
            case 47:
                handleRecommendReply(context, message);
                break;
            // auto circle invite
            case 100:
                handleAutoCircleInvite(context, message);
                break;
            // circle invite request
            case 46:
                handleRecommend(context, message);
                break;
            // 更新圈子名称
            case 45:
                handleCircleNameUpdate(context, message);
                break;
            // 更新圈头像
            case 39:
                handleCircleHeadImgUpdate(context, message);
                break;
            // 解散圈子
            case 40:
                handleCircleDismiss(context, message);
                break;
            // 增删人
            case 41:
                handleMemberUpdate(context, message);
                break;
            // 退出圈子
            case 44:
                handleExitCircle(context, message);
                break;
            // resend invite
            case 48:
                resendInviteToGroup(context, message);
                break;

        }
    }

    // auto circle invite
    public static void handleAutoCircleInvite(Context context, IncomingMessage message){
        // The payload is [circleId, recommendedId, recommendedPublicId, element 3, pubKey];
        // element 3 is read but its value is not kept.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray array = new JSONArray(beanFromJson);
            long circleId = array.optLong(0);
            long recommendedId = array.optLong(1);
            long recommendedPublicId = array.optLong(2);
            array.optLong(3);
            // optString returns "" when index 4 is missing. That value is still handed to
            // addFriendPubKey below, before any circle check.
            String recommendedPubKey = array.optString(4);
            GroupRequest recommendRequest = null;
            // save public key
            CryptoManager cm = new CryptoManager();
            cm.addFriendPubKey(recommendedId, recommendedPubKey, context);

            // If the circle is not in CircleDao, only the public key save above has any effect.
            GroupInfo groupInfo = CircleDao.getCircle(circleId,context);
            UserProfile userProfile = UserSession.getInstance().getSettingsStore();
            long recommenderId = userProfile.userId;
            if(groupInfo != null) {
                // The circle owner acts directly, either by resyncing an existing member or by
                // asking the server to add the user. Any other local user records an auto-accept
                // request and forwards it to the owner.
                if (recommenderId == groupInfo.ownerId) {
                    GroupMemberInfo recommendedUser = CircleMemberDao.findByCircleAndData(groupInfo.circleId, recommendedId, context);
                    if(recommendedUser != null){  // already in group
                        // Despite its name, recommendedIds holds every member id stored for the
                        // circle, and that full list is what is resent below.
                        long[] recommendedIds = CircleMemberDao.getDataIdsByCircle(groupInfo.circleId, context);
                        GroupManager.sendGroupMembers(groupInfo.circleId, recommendedIds, null, new long[] {recommendedId});

                        for (long id : recommendedIds) {
                            // Each stored member, which can include the recommended user, gets one
                            // type-29 message.
                            MessageSender.sendType29Message(id);
                        }

                        ChatKeyDistributor keyDistributor = new ChatKeyDistributor();
                        int userId = UserSession.getInstance().getCurrentUserId();
                        // The key refresh is scoped to the recommended user only, through the
                        // single-element id array.
                        keyDistributor.refreshKey(groupInfo.circleId, recommenderId, 3, context, userId, new long[] {recommendedId});

                    }else{ // not in group

                        // The server request carries one contact whose display name is the empty
                        // string. The user is identified only by userID and publicUserId.
                        Vector<GroupContact> contacts = new Vector<GroupContact>();
                        GroupContact contact = new GroupContact();
                        String displayNme = "";
                        contact.displayName = displayNme;
                        contact.publicUserId = recommendedPublicId;
                        contact.userID = recommendedId;
                        contacts.add(contact);

                        // keep the new member in the session list
                        GroupMemberInfo groupMemInfo = new GroupMemberInfo();
                        // ownerId on this session-side member record holds the public user id,
                        // matching how other handlers read ownerId as a public id.
                        groupMemInfo.ownerId = recommendedPublicId;
                        groupMemInfo.userId = recommendedId;
                        groupMemInfo.groupId = groupInfo.circleId;
                        UserSession.getInstance().getAlbums().add(groupMemInfo);

                        long cookie = CmdCookieAndTag.getIncCmdCookie();
                        // Tag 999 is fixed, and nothing is stored under this cookie, unlike
                        // sendGroupUserUpdate, which records its cookie and tag for the response.
                        Jucore.getInstance().getClientInstance().UpdateGroupUsers(cookie, 999, circleId, contacts, new long[0], 0);
                        Logger.logDebug("autoCircleInviteUpdateGroupUsers", "circleID = " + circleId + "groupContact.userID=" + contact.userID);
                    }
                } else { // pending
                    UserProfile myUserProfile = UserSession.getInstance().getSettingsStore();
                    // The request is upserted on the pair (circleId, recommendedId), so one row
                    // exists per circle and recommended user.
                    recommendRequest = GroupRecommendDao.getByGroupAndRecommended(circleId, recommendedId, context);

                    // does not exist
                    if (recommendRequest == null) {
                        // The insert and update branches assign exactly the same fields. A new
                        // field must be set in both, or updated rows and new rows will differ.
                        recommendRequest = new GroupRequest();
                        recommendRequest.groupId = circleId;
                        recommendRequest.recommendedId = recommendedId;
                        recommendRequest.recommendedPublicId = recommendedPublicId;
                        recommendRequest.groupOwnerId = groupInfo.ownerId;
                        // Here the recommender is the local user. In handleRecommend it is the
                        // message sender instead.
                        recommendRequest.recommenderId = myUserProfile.userId;
                        recommendRequest.recommenderPublicId = myUserProfile.publicUserId;
                        recommendRequest.recommendTime = DateUtil.currentDateTime();
                        recommendRequest.authorityId = UserSession.getInstance().getCurrentUserId();
                        // STATUS_AUTO_ACCEPT marks this request apart from the STATUS_PENDING
                        // requests that handleRecommend creates.
                        recommendRequest.status = GroupRequest.STATUS_AUTO_ACCEPT;

                        GroupRecommendDao.insert(recommendRequest, context);
                    } else {
                        recommendRequest.groupId = circleId;
                        recommendRequest.recommendedId = recommendedId;
                        recommendRequest.recommendedPublicId = recommendedPublicId;
                        recommendRequest.groupOwnerId = groupInfo.ownerId;
                        recommendRequest.recommenderId = myUserProfile.userId;
                        recommendRequest.recommenderPublicId = myUserProfile.publicUserId;
                        recommendRequest.recommendTime = DateUtil.currentDateTime();
                        recommendRequest.authorityId = UserSession.getInstance().getCurrentUserId();
                        recommendRequest.status = GroupRequest.STATUS_AUTO_ACCEPT;

                        GroupRecommendDao.update(recommendRequest, context);
                    }

                    // forward invitation
                    GroupManager.sendUserMemberNotice(groupInfo.ownerId, recommendRequest);
                    // The notice carrying the request goes to the owner before the type-20
                    // message.
                    MessageSender.sendType20Message(groupInfo.ownerId);
                }
            }



        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收到圈子邀请
     *
     * @param message
     */
    public static void handleRecommend(Context context, IncomingMessage message) {
        // The payload is [circleId, recommendedId, recommendedPublicId, recommenderPublicId,
        // pubKey]; index 4 defaults to "" when absent.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray array = new JSONArray(beanFromJson);
            long circleId = array.optLong(0);
            long recommendedId = array.optLong(1);
            long recommendedPublicId = array.optLong(2);
            long recommenderPublicId = array.optLong(3);
            String recommendedPubKey = array.optString(4, "");
            GroupRequest recommendRequest = null;
            // save public key
            if(recommendedPubKey != null && !recommendedPubKey.isEmpty()) {
                CryptoManager cm = new CryptoManager();
                cm.setFriendPubKey(recommendedId, recommendedPubKey, context);
            }

            // check existence
            recommendRequest = GroupRecommendDao.getByGroupAndRecommended(circleId, recommendedId, context);
            // A second invite for the same circle and recommended user is dropped whole: no new
            // row, system message or notification.
            if (recommendRequest != null) {
                return ;
            }

            // get and check circle
            long recommenderId = message.fromUser.userID;
            GroupInfo groupInfo = CircleDao.getCircle(circleId, context);
            if (groupInfo == null) {
                return ;
            }
            int authority = groupInfo.role;
            // authority check
            if (authority < 0) {
                return ;
            }

            // circle invite pending
            recommendRequest = new GroupRequest();
            recommendRequest.groupId = circleId;
            recommendRequest.recommendedId = recommendedId;
            recommendRequest.recommendedPublicId = recommendedPublicId;
            // The owner field records the local user, and the recommender is the message sender,
            // not the local user as in handleAutoCircleInvite.
            recommendRequest.groupOwnerId = UserSession.getInstance().getSettingsStore().userId;
            recommendRequest.recommenderId = recommenderId;
            recommendRequest.recommenderPublicId = recommenderPublicId;
            recommendRequest.recommendTime = DateUtil.currentDateTime();
            recommendRequest.authorityId = authority;
            // New invites start as STATUS_PENDING with readState 0.
            recommendRequest.status = GroupRequest.STATUS_PENDING;
            recommendRequest.readState = 0;
            GroupRecommendDao.insert(recommendRequest, context);

            // download information
            long downloadCookie = CmdCookieAndTag.getIncCmdCookie();
            UserSession userSession = UserSession.getInstance();
            // user profile
            Jucore.getInstance().getClientInstance().DownloadProfile(downloadCookie, 995, recommendedId);
            // user head img, by the circle's authority
            Jucore.getInstance().getClientInstance().DownloadHeadImg(authority, 994, recommendedId);

            // write system msg and show notification
            Friend recommenderFriend = FriendTable.getFriendByUserId(recommenderId, context);
            Friend recommendedFriend = FriendTable.getFriendByUserId(recommendedId, context);
            String displayName = null;
            long dismissPublicId = 0;
            if(recommenderFriend != null){
                // recommender is friend
                displayName = recommenderFriend.getName();
                dismissPublicId = recommenderFriend.kID;
            }else{
                GroupMemberInfo recommendee = CircleMemberDao.findByCircleAndData(circleId, recommenderId, context);
                if(recommendee != null){
                    displayName = recommendee.displayName;
                    dismissPublicId = recommendee.ownerId;
                }else {
                    displayName = ""+ recommenderPublicId;
                }
            }
            String displayNme2 = "";
            // The recommended user is named from the friend table, otherwise by
            // recommendedPublicId as text; no member-table fallback is tried here.
            if(recommendedFriend != null){
                // recommened is friend
                displayNme2 = recommendedFriend.getName();
            }else{
                displayNme2 = "" + recommendedPublicId;
            }
            String circleSystemMsg = context.getString(R.string.circle_recommend, displayName, displayNme2);
            long myUserId = userSession.getSettingsStore().userId;
            Logger.logDebug("GroupMsgManager recommend", "circleSystemMsg =" + circleSystemMsg);
            // The system message is stored under the local user's id and carries both public ids.
            SystemMessageSender.sendCircleSystemMessage(myUserId, circleId, authority, circleSystemMsg, message, context, recommenderPublicId, recommendedPublicId, 1103);

            GroupNotificationManager.getInstance(context).showNotification("recommend",
                    authority, recommenderId + "", dismissPublicId + "", displayName, 3, myUserId + "", circleId + "", message);

            // broadcast
            broadcastCircleSystemMsg(circleId, context);
            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the request by group and by the second argument as the recommended-user key, then
     * ensures a circle key for the recommended user and asks the server to add them. Without a
     * stored request it returns before any key or server work.
     */
    public static void sendGroupUserUpdate(long groupId, long recommenderId, Context context){
        GroupRequest recommendRequest = GroupRecommendDao.getByGroupAndRecommended(groupId, recommenderId, context);
        if(recommendRequest == null){
            return ;
        }

        // update group key
        ChatKeyDistributor bKeyDistributor = new ChatKeyDistributor();
        long tUids[] = {recommendRequest.recommendedId};
        // The key step runs before the member update request is sent, scoped to the single
        // recommended id and the request's stored authorityId.
        bKeyDistributor.ensureKey(groupId, recommendRequest.groupOwnerId , 3, context, recommendRequest.authorityId, tUids);

        // update group user
        Vector<GroupContact> contacts = new Vector<GroupContact>();
        GroupContact contact = new GroupContact();
        contact.displayName = recommendRequest.name;
        contact.publicUserId = recommendRequest.recommendedPublicId;
        contact.userID = recommendRequest.recommendedId;
        contacts.add(contact);

        long cookie = CmdCookieAndTag.getIncCmdCookie();
        // Cookie and tag both come from incrementing counters, and the pair identifies this
        // request in the two session maps below.
        int tag = CmdCookieAndTag.getIncCmdTag();

        UserSession userSession = UserSession.getInstance();
        // The cookie-to-tag entry is added to the map read from getBadgeCounts, and the whole map
        // is written back through setUnreadCounts.
        Map<Long, Integer> badgeCounts = userSession.getBadgeCounts();
        badgeCounts.put(cookie, tag);
        userSession.setUnreadCounts(badgeCounts);

        Map<String, String> settingsMap = userSession.getSettingsMap();
        // The key is cookie and tag joined as decimal text, and the value is
        // "groupId,recommenderId". For example, cookie 12, tag 3, group 7 and user 42 store "123"
        // mapped to "7,42".
        settingsMap.put(cookie+"" + tag, groupId + "," + recommenderId);
        userSession.setSettingsMap(settingsMap);

        // Only additions are sent; the empty long array and the trailing 0 leave nothing to
        // remove.
        Jucore.getInstance().getClientInstance().UpdateGroupUsers(cookie, tag, groupId, contacts, new long[0], 0);
    }
    /**
     * 同意
     *
     * @param message
     */
    public static void handleRecommendDone(Context context, IncomingMessage message) {
        // The payload is [circleId, recommenderId, userId, tmpUserId, recommendPublicId], read out
        // of index order: index 1 is recommenderId and index 3 is tmpUserId.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(beanFromJson);
            long circleId = jsonArray.optLong(0);
            long tmpUserId = jsonArray.optLong(3);
            long userId = jsonArray.optLong(2);
            long recommenderId = jsonArray.optLong(1);
            long recommendPublicId = jsonArray.optLong(4);
            long myUserId = UserSession.getInstance().getSettingsStore().userId;
            int authority = 0;

            // get src user
            long senderId = 0;

            // The request is looked up with the index-1 id in the recommended-user slot. Three
            // cases follow: a stored request, no request with the local user as that id, or no
            // request with some other user.
            GroupRequest recommend = GroupRecommendDao.getByGroupAndRecommended(circleId, recommenderId, context);  // check existence
            if (recommend != null) {
                senderId = message.fromUser.userID;
                authority = recommend.authorityId;

                // The request row is deleted on completion, so a repeat of this message takes one
                // of the no-record branches.
                GroupRecommendDao.deleteByGroupAndRecommended(circleId, recommenderId, context);

                String recommendName = "";
                Friend sourceUser = FriendTable.getFriendByUserId(senderId, context); // sender
                long dismissPublicId = 0;
                if (sourceUser != null) {
                    recommendName = sourceUser.getName();
                    dismissPublicId = sourceUser.kID;
                } else {
                    // The sender's fallback name and the joiner's fallback name below both use
                    // recommendPublicId from index 4.
                    recommendName = "" + recommendPublicId;
                }

                String recommendName2 = "";
                long recommendKId = 0;
                Friend recommendUser = FriendTable.getFriendByUserId(recommenderId, context); // done-er
                if(recommendUser != null)
                {
                    recommendName2 = recommendUser.getName();
                    recommendKId = recommendUser.kID;
                }else {
                    recommendName2 = "" + recommendPublicId;
                }

                String circleSystemMsg = context.getString(R.string.circle_accept, recommendName, recommendName2);
                Logger.logDebug("GroupMsgManager updateMember", "circleSystemMsg =" + circleSystemMsg);
                SystemMessageSender.sendCircleSystemMessage(senderId, circleId, authority, circleSystemMsg, message, context, recommendKId, 0, 1102);
                GroupNotificationManager.getInstance(context).showNotification("recommendDone",
                        authority, senderId + "", dismissPublicId + "", recommendName, 3, "0", circleId + "", message);
                // 发广播

                broadcastCircleSystemMsg(circleId, context);
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
            } else { // no recommend_request record
                // The local user is the index-1 id, which means the local user joined and the
                // circle key is rotated here.
                if(myUserId == recommenderId) { // invitate self
                    // update circle key
                    Friend ownerFriend = FriendTable.getFriendByUserId(tmpUserId, context);
                    if (ownerFriend != null) {
                        // Authority comes from the friend record of the index-3 user. Failing
                        // that, the current user id is used as the authority value.
                        authority = ownerFriend.authorityId;
                    }else{
                        authority = UserSession.getInstance().getCurrentUserId();
                    }

                    CryptoManager cm = new CryptoManager();
                    // circleId is passed in both id positions of the rotation call.
                    cm.rotateAESKey(circleId, circleId, 3, authority, context);

                    senderId = message.fromUser.userID;
                    String circleSystemMsg = null;
                    Friend friend = FriendTable.getFriendByUserId(tmpUserId, context);
                    if (friend != null) {
                        circleSystemMsg = context.getString(R.string.circle_invitate, friend.getName());  // join
                    } else {
                        circleSystemMsg = context.getString(R.string.circle_invitate, userId);  // join
                    }
                    Logger.logDebug("GroupMsgManager recommendDone", "circleSystemMsg =" + circleSystemMsg);
                    long kId = 0;
                    String name = "";
                    if (friend != null) {
                        kId = friend.kID;
                        name = friend.getName();
                    }
                    // When the index-3 user is not a friend, the index-2 userId stands in as the
                    // id argument, and the notification below gets kId 0 and an empty name.
                    SystemMessageSender.sendCircleSystemMessage(senderId, circleId, authority, circleSystemMsg, message, context, friend != null ? friend.kID : userId, 0, 1101);
                    GroupNotificationManager.getInstance(context).showNotification("recommendDone",
                            authority, senderId + "", kId + "", name, 3, "0", circleId + "", message);
                    // send broadcast
                    broadcastCircleSystemMsg(circleId, context);
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
                }else{
                    senderId = message.fromUser.userID;
                    // Authority precedence is the local circle's role, then the sender's friend
                    // authorityId, then the current user id.
                    GroupInfo groupInfo = CircleDao.getCircle(circleId, context);
                    if (groupInfo != null) {
                        authority = groupInfo.role;
                    }else{
                        Friend senderFriend = FriendTable.getFriendByUserId(senderId, context);
                        if (senderFriend != null) {
                            authority = senderFriend.authorityId;
                        }else{
                            authority = UserSession.getInstance().getCurrentUserId();
                        }
                    }
                    Friend friend = FriendTable.getFriendByUserId(senderId, context);
                    // The notification identity comes from the sender's friend record, else the
                    // sender's member row; with neither, it uses id 0 and an empty name.
                    long dismissPublicId = 0;
                    String name ="";
                    String friendNickName = "";
                    if (friend != null) {
                        dismissPublicId = friend.kID;
                        name = friend.getName();
                    }else{
                        GroupMemberInfo memberInfo = CircleMemberDao.findByCircleAndData(circleId, senderId, context);
                        if(memberInfo != null){
                            dismissPublicId = memberInfo.ownerId;
                            name = memberInfo.displayName;
                        }
                    }

                    SystemMessageSender.sendCircleSystemMessage(senderId, circleId, authority, friendNickName, message, context, recommendPublicId, 0, 1102);
                    GroupNotificationManager.getInstance(context).showNotification("updateMember",
                            authority, senderId + "", dismissPublicId + "", name, 3, senderId + "", circleId + "", message);
                    // 发广播

                    broadcastCircleSystemMsg(circleId, context);
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
                }
            }

            // This runs after all three branches with the authority chosen there. In the
            // stored-request branch that authority is the request's authorityId.
            GroupManager.downloadGroup(circleId, authority);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 拒绝
     *
     * @param message
     */
    public static void handleRecommendReply(Context context, IncomingMessage message) {
        // The payload is [circleId, dataId, reply]. dataId is the recommended user, which keys the
        // request lookup.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(beanFromJson);
            long circleId = jsonArray.optLong(0);
            long dataId = jsonArray.optLong(1);
            GroupRequest recommend = null;
            // optInt returns 0 when absent. A reply equal to neither constant leaves the request
            // as it is.
            int reply = jsonArray.optInt(2);

            recommend = GroupRecommendDao.getByGroupAndRecommended(circleId, dataId, context);
            // A reply without a matching request is ignored.
            if (recommend != null) {
                if (reply == GroupRequest.REPLY_ACCEPT) { // 接受
                    ChatKeyDistributor bKeyDistributor = new ChatKeyDistributor();
                    long tUids[] = {recommend.recommendedId};
                    // The circle key is ensured for the recommended user before the request is
                    // marked accepted and the circle info is sent.
                    bKeyDistributor.ensureKey(circleId, recommend.groupOwnerId , 3, context, recommend.authorityId, tUids);
                    // update request
                    recommend.status = GroupRequest.STATUS_ACCEPTED;
                    GroupRecommendDao.update(recommend, context);
                    // send circle info
                    GroupManager.sendUserGroupInfo(recommend.groupOwnerId, recommend);

                    long senderId = message.fromUser.userID;

                    // show notification
                    Friend source = FriendTable.getFriendByUserId(senderId, context);
                    Friend recommended = FriendTable.getFriendByUserId(dataId, context);

                    // The system message, notification and broadcasts need both the sender and the
                    // recommended user to be in the friend table. Otherwise the acceptance is
                    // still stored and sent, but nothing is shown.
                    if (source != null && recommended != null) {
                        String msg = context.getString(R.string.circle_accept, source.getName(), recommended.getName());
                        Logger.logDebug("GroupMsgManager recommendreply", "circleSystemMsg =" + msg);
                        // Authority here is the sender friend's authorityId, not the local circle
                        // role used by other handlers.
                        SystemMessageSender.sendCircleSystemMessage(senderId, circleId, source.authorityId, msg, message, context, source.kID, recommended.kID, 1102);
                        GroupNotificationManager.getInstance(context).showNotification("recommendreply",
                                source.authorityId, senderId + "", source.kID + "", source.getName(), 3, senderId + "", circleId + "", message);
                        // 发广播
                        broadcastCircleSystemMsg(circleId, context);
                        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
                        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
                    }

                } else if (reply == GroupRequest.REPLY_REJECT) { // 拒绝
                    // A rejection deletes the request and sends only ACTION_CIRCLE_RECOMMEND_DONE;
                    // no system message is written.
                    GroupRecommendDao.deleteByGroupAndRecommended(circleId, dataId, context);
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE, context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * 广播更新
     *
     * @param circleId
     */
    public static void broadcastCircleSystemMsg(long circleId, Context context) {
        // Receivers must match the literal action "action_circle_system_msg" and read the long
        // extra "circleId".
        Bundle bundle = new Bundle();
        bundle.putLong("circleId", circleId);
        BroadcastSender.sendBroadcastWithBundle("action_circle_system_msg", context, bundle);
    }

    /**
     * 更新圈头像
     *
     * @param message
     */
    public static void handleCircleHeadImgUpdate(Context context, IncomingMessage message) {
        // Only index 0, the circle id, is read from the payload.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            Logger.logInfo("GroupMsgInManager", "updateCircleHeadImg, getBeanFromJson:" + beanFromJson);
            JSONArray jsonArray = new JSONArray(beanFromJson);
            long circleId = jsonArray.optLong(0);
            long userId = message.fromUser.userID;

            Friend friend = FriendTable.getFriendByUserId(userId, context);
            // Authority is the sender friend's authorityId, or the current user id when the sender
            // is not a friend.
            int authority = friend != null ? friend.authorityId : UserSession.getInstance().getCurrentUserId();
            GroupManager.downloadGroupHeadImg(circleId, authority);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新圈名称
     *
     * @param message
     */
    public static void handleCircleNameUpdate(Context context, IncomingMessage message) {
        // This uses the same authority rule as the head image update, but it downloads the whole
        // group rather than only its image.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            Logger.logInfo("GroupMsgInManager", "updateCircleName, getBeanFromJson:" + beanFromJson);
            JSONArray jsonArray = new JSONArray(beanFromJson);
            long circleId = jsonArray.optLong(0);
            long userId = message.fromUser.userID;
            Friend friend = FriendTable.getFriendByUserId(userId, context);
            int authority = friend != null ? friend.authorityId : UserSession.getInstance().getCurrentUserId();
            GroupManager.downloadGroup(circleId, authority);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 圈子解散
     *
     * @param message
     */
    public static void handleCircleDismiss(Context context, IncomingMessage message) {
        // Only index 0, the circle id, is read.
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(beanFromJson);
            long circleId = jsonArray.optLong(0);
            // The lookup comes before the removal on the next line, so the null check below
            // reflects whether the session list held the circle. Removal and deleteFriendsRemote
            // run even when it did not.
            GroupInfo circle = UserSession.getInstance().getGroupList().findById(circleId);
            // 删除本地圈子
            UserSession.getInstance().getGroupList().removeGroupById(circleId);
            GroupManager.deleteFriendsRemote(circleId);
            if (circle != null) {
                IncomingMsgHandler.openCircle(circleId, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the user's profile and remembers the message under the command cookie.
     * @param userId
     */
    public static void downloadProfileForMessage(long userId, GroupInfo groupInfo, IncomingMessage message) {
        // The user, circle and message are stored under the new cookie in albumsById.
        // DownloadProfile is then sent with that same cookie and tag 990, so the cookie is what
        // links the response to this pending record.
        PendingMessage albumManaged = new PendingMessage();
        albumManaged.userId = userId;
        albumManaged.peer = groupInfo;
        albumManaged.message = message;
        long cookie = CmdCookieAndTag.getIncCmdCookie();
        UserSession.getInstance().albumsById.put(cookie, albumManaged);
        Jucore.getInstance().getClientInstance().DownloadProfile(cookie, 990, userId);
    }

    /**
     * 更新圈成员
     *
     * @param message
     */
    public static void handleMemberUpdate(Context context, IncomingMessage message) {
        // The payload is [circleId, removedIds, addedIds]. optJSONArray gives null for a missing
        // array, and the else-if means a non-empty removal list causes any additions in the same
        // message to be ignored.
        UserSession userSession = UserSession.getInstance();
        String beanFromJson = new String(message.msg.pUTF8_Meta);
        try {
            Logger.logInfo("GroupMsgInManager", "updateMember, getBeanFromJson:" + beanFromJson);
            JSONArray jsonArray = new JSONArray(beanFromJson);
            // 圈消息
            long circleId = jsonArray.optLong(0);
            JSONArray delJsonArray = jsonArray.optJSONArray(1); //delete member
            JSONArray addJsonArray = jsonArray.optJSONArray(2); //add member
            long senderId = message.fromUser.userID;
            boolean isDismiss = false;// 是否从圈中被踢了
            GroupInfo dismissGroupInfo = null;

            if (delJsonArray != null && delJsonArray.length() > 0) {   // 删除圈成员
                long myUserId = UserSession.getInstance().settingsStore.userId;
                GroupInfo circle = CircleDao.getCircle(circleId, context);
                if (circle != null) {
                    int authority = circle.role;
                    int currentUserId = userSession.getCurrentUserId();
                    GroupList groupList = userSession.getGroupList();
                    // The circle role is compared with the current user id. When they are equal,
                    // the circle is taken from the session list, which later triggers
                    // ACTION_EXIT_CIRCLE unless the local user was among those removed.
                    if (authority == currentUserId) {// 管理员删除成员
                        dismissGroupInfo = groupList.findById(circleId);
                    }
                    // 成员退出圈中
                    for (int i = 0; i < delJsonArray.length(); i++) {
                        long dataId = delJsonArray.optLong(i);
                        // If the local user is removed, the circle leaves the session list and the
                        // loop stops. Ids after the local user's id are not processed, and their
                        // member rows are kept.
                        if (myUserId == dataId) {
                            groupList.removeGroupById(circleId);
                            IncomingMsgHandler.openCircle(circleId, context);
                            isDismiss = true;
                            break;
                        }
                        String displayNme = "";
                        long dismissPublicId = 0;
                        // The removed member is named by friend name, else by member ownerId as
                        // text. With neither, the name is empty and dismissPublicId is 0.
                        Friend friend = FriendTable.getFriendByUserId(dataId, context);
                        if (friend != null) {
                            displayNme = friend.getName();
                            dismissPublicId = friend.kID;
                        } else {
                            GroupMemberInfo cicleMemberUser = CircleMemberDao.findByCircleAndData(circleId, dataId, context);
                            if (cicleMemberUser != null) {
                                displayNme = cicleMemberUser.ownerId + "";
                                dismissPublicId = cicleMemberUser.ownerId;
                            }
                        }
                        String circleSystemMsg = context.getString(R.string.circle_remove, displayNme);  // remove member
                        Logger.logDebug("GroupMsgManager DeleteMember", "circleSystemMsg =" + circleSystemMsg);
                        SystemMessageSender.sendCircleSystemMessage(senderId, circleId, authority, circleSystemMsg, message, context, dismissPublicId, 0, 1104);
                        // 显示通知
                        GroupMemberInfo cicleMemberUser = CircleMemberDao.findByCircleAndData(circleId, senderId, context);
                        String demoicName = "";
                        String memName = "";
                        if (cicleMemberUser != null) {
                            memName = cicleMemberUser.displayName;
                            demoicName = cicleMemberUser.ownerId + "";
                        }
                        GroupNotificationManager.getInstance(context).showNotification("updateMember",
                                authority, senderId + "", demoicName + "", memName, 3, senderId + "", circleId + "", message);
                        // 发广播
                        broadcastCircleSystemMsg(circleId, context);
                        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
                        // The removed member's row is deleted only after this system message and
                        // these broadcasts for that member have gone out.
                        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);

                        // 删除人脉表
                        CircleMemberDao.deleteByCircleAndData(circleId, dataId, context);
                    }
                }
            } else if (addJsonArray != null && addJsonArray.length() > 0) {    // 添加圈成员
                // Authority is the circle role. If the circle is unknown, it is the sender's
                // friend authorityId when positive, else the current user id.
                GroupInfo circle = CircleDao.getCircle(circleId, context);// 查找圈
                int authority;
                if (circle != null) {
                    authority = circle.role;
                } else{
                     authority = FriendTable.getAuthorityIdByUserId(senderId, context);
                     if (authority <= 0) {
                         authority = userSession.getCurrentUserId();
                     }
                }

                long myUserId = UserSession.getInstance().settingsStore.userId;
                for (int i = 0; i < addJsonArray.length(); i++) {
                    long dataId = addJsonArray.optLong(i);
                    // When the circle is unknown and the local user is in the added list, this is
                    // an invitation into the circle. A join message is written only when the
                    // sender is a friend. Other added ids in an unknown circle get no action.
                    if (circle==null && myUserId == dataId) {// 被管理员邀请进圈
                        Friend friend = FriendTable.getFriendByUserId(senderId, context);
                        if (friend != null) {
                            String circleSystemMsg = context.getString(R.string.circle_join, friend.getName());  // join
                            Logger.logDebug("GroupMsgManager updateMember", "circleSystemMsg =" + circleSystemMsg);
                            SystemMessageSender.sendCircleSystemMessage(senderId, circleId, authority, circleSystemMsg, message, context, friend.kID, 0, 1101);
                            GroupNotificationManager.getInstance(context).showNotification("updateMember",
                                    authority, senderId + "", friend.kID + "", friend.getName(), 3, senderId + "", circleId + "", message);
                            // 发广播
                            broadcastCircleSystemMsg(circleId, context);
                            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_MSG, context);
                            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT, context);
                        }
                    } else if( circle != null ) { // 有第三人被加入圈

                            // For a known circle, an added friend is announced at once, and an
                            // added non-friend has the profile downloaded first through
                            // downloadProfileForMessage.
                            Friend friend = FriendTable.getFriendByUserId(dataId, context);
                            if (friend != null) {
                                // The owner's member row is found with findByData by owner id
                                // alone, not scoped to this circle. Without that row, no message
                                // is written for the added friend.
                                GroupMemberInfo cicleMemberUser = CircleMemberDao.findByData(circle.ownerId, context);
                                // 显示通知
                                if (cicleMemberUser != null) {

                                    SystemMessageSender.sendCircleSystemMessage(circle.ownerId, circleId, authority, "", message, context, friend.kID, 0, 1102);
                                    GroupNotificationManager.getInstance(context).showNotification("updateMember",
                                            authority, cicleMemberUser.userId + "", cicleMemberUser.ownerId + "", cicleMemberUser.displayName, 3, cicleMemberUser.userId + "", circleId + "", message);
                                    // 发广播
                                    broadcastCircleSystemMsg(circleId, context);
                                }
                            }else{
                                downloadProfileForMessage(dataId, circle, message);
                            }
                    }
                }

                // save member information
                GroupManager.saveGroupContact(circleId, 0, "");
                // These run once per addition message after the loop, whatever happened to each
                // added id.
                GroupManager.downloadGroup(circleId, authority);

            }

            // ACTION_EXIT_CIRCLE goes out only when the removal path set dismissGroupInfo and the
            // local user was not among those removed.
            if (!isDismiss && dismissGroupInfo != null) {
                BroadcastSender.sendBroadcast(BroadcastSender.ACTION_EXIT_CIRCLE, context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This mirrors sendGroupUserUpdate without the key step. The payload is [circleId,
     * recommendedId], and the stored request supplies the contact data.
     */
    public static void resendInviteToGroup(Context context, IncomingMessage message) {
        String jsonMeta = new String(message.msg.pUTF8_Meta);
        try {
            JSONArray jsonArray = new JSONArray(jsonMeta);
            long circleId = jsonArray.optLong(0);
            long recommendedId = jsonArray.optLong(1);
            // Without a stored request for this circle and user, no server request is sent.
            GroupRequest recommendRequest = GroupRecommendDao.getByGroupAndRecommended(circleId, recommendedId, context);
            if (recommendRequest == null) {
                return ;
            }

            // update group user
            Vector<GroupContact> contacts = new Vector<GroupContact>();
            GroupContact contact = new GroupContact();
            contact.displayName = recommendRequest.name;
            contact.publicUserId = recommendRequest.recommendedPublicId;
            contact.userID = recommendRequest.recommendedId;
            contacts.add(contact);

            long cookie = CmdCookieAndTag.getIncCmdCookie();
            int tag = CmdCookieAndTag.getIncCmdTag();

            UserSession userSession = UserSession.getInstance();
            Map<Long, Integer> badgeCounts = userSession.getBadgeCounts();
            badgeCounts.put(cookie, tag);
            userSession.setUnreadCounts(badgeCounts);

            Map<String, String> settingsMap = userSession.getSettingsMap();
            // The session entries use the same cookie-and-tag text key and
            // "circleId,recommendedId" value format as sendGroupUserUpdate.
            settingsMap.put(cookie + "" + tag, circleId + "," + recommendedId);
            userSession.setSettingsMap(settingsMap);

            Jucore.getInstance().getClientInstance().UpdateGroupUsers(cookie, tag, circleId, contacts, new long[0], 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
