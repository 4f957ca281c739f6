package app.circle.msg;

import android.content.Context;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.CircleDao;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.GroupRecommendDao;
import app.session.UserSession;
import app.crypto.CryptoManager;
import app.friends.GroupInfo;
import app.friends.GroupRecordInfo;
import app.sync.tasks.FriendSync;
import user.profile.UserProfile;
import app.util.DateUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;

public class GroupManager {
	public static String TAG = "GroupManager";
	public static String MIX_CIRCLE_TYPE = "mix";

	/**
	 * The cookie and tag are registered before the request goes out, so the reply can be matched
	 * to them. The user id is stored under the cookie and tag joined as text: cookie 12 and tag 3
	 * give the key "123".
	 */
	public static void downloadGroup(long circleUserId, int currentUserId) {
		long incCmdCookie = CmdCookieAndTag.getIncCmdCookie();
		int incCmdTag = CmdCookieAndTag.getIncCmdTag();
		UserSession usession = UserSession.getInstance();
		Map<Long, Integer> usbc = usession.getUnreadCounts();
		usbc.put(incCmdCookie, incCmdTag);
		usession.setUnreadCounts(usbc);

		Map<String, Integer> contactList = usession.getContactNames();
		contactList.put("" + incCmdCookie + incCmdTag, currentUserId);
		usession.setContactNames(contactList);
		Jucore.getInstance().getClientInstance()
				.DownloadGroup(incCmdCookie, incCmdTag, circleUserId);

		Logger.logDebug("DownloadGroup", "incCmdTag=" + incCmdTag
				+ "    circleId=" + circleUserId);
	}

	/**
	 * Keeps one recommendation row per group and friend. An existing row is overwritten with
	 * current values and its status is set back to recommended; otherwise a new row is inserted. A
	 * friend or group not found locally is not stored.
	 */
	public static void shareFriendsToGroup(List<Long> friendIds, long publicU,
			long groupId, final Context context) {
		GroupRequest record = null;
		for (int i = 0; i < friendIds.size(); i++) {
			long friendId = friendIds.get(i);
			record = null;

			// query friend
			Friend friend = UserSession.getInstance().getOwnFriends()
					.findByUserId(friendId);

			// query group
			GroupInfo groupInfo = UserSession.getInstance().getGroupList()
					.findById(groupId);

			UserProfile userProfile = UserSession.getInstance()
					.getSettingsStore();

			if (friend != null && groupInfo != null && userProfile != null) {
				record = GroupRecommendDao.getByGroupAndRecommended(groupId,
						friendId, context);
				if (record != null) {
					record.groupId = groupId;
					record.recommendedId = friendId;
					record.recommendedPublicId = friend.kID;
					record.groupOwnerId = groupInfo.ownerId;
					record.recommenderId = userProfile.userId;
					record.recommenderPublicId = userProfile.publicUserId;
					record.recommendTime = DateUtil.currentDateTime();// update time
					record.authorityId = UserSession.getInstance().getCurrentUserId();
					record.status = GroupRequest.STATUS_RECOMMENDED;
					GroupRecommendDao.update(record, context);// update to db
				} else {
					record = new GroupRequest();
					record.groupId = groupId;
					record.recommendedId = friendId;
					record.recommendedPublicId = friend.kID;
					record.groupOwnerId = groupInfo.ownerId;
					record.recommenderId = userProfile.userId;
					record.recommenderPublicId = userProfile.publicUserId;
					record.recommendTime = DateUtil.currentDateTime();// update time
					record.authorityId = UserSession.getInstance().getCurrentUserId();
					record.status = GroupRequest.STATUS_RECOMMENDED;
					GroupRecommendDao.insert(record, context);// insert to db
				}
			}

			if (record != null) {
				// The notice goes to the group owner, not to the recommended friend.
				sendUserMemberNotice(groupInfo.ownerId, record);
			}
		}
	}

	public static void sendGroupJoinMessage(long circleUserId) {
		UserSession.getInstance().getGroupList();
		long currentUserId = UserSession.getInstance().getSettingsStore().userId;

		DtMessage dtMsg = new DtMessage();
		// The content body stays empty. The receiver gets only the meta array, so the index order
		// of each array is the message format and must not change.
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 39;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray arr = new JSONArray();
		try {
			arr.put(0, circleUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The meta is the JSON array text plus a NUL terminator, encoded with the platform default
		// charset, and msgMetaLen counts the terminator. For example, circle 5 gives "[5]\0",
		// which is 4 bytes.
		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;

		Jucore.getInstance().getMessageInstance()
				.SendMsgToGroup(circleUserId, 0, dtMsg, 768);
	}

	public static void sendGroupLeaveMessage(long groupId){
		long currentUserId = UserSession.getInstance().getSettingsStore().userId;
		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 44;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		JSONArray arr = new JSONArray();
		try {
			arr.put(0, groupId);// circle id
			arr.put(1, currentUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToGroup(groupId, 0, dtMsg, 768);
	}
	
	public static void sendUserGroupInfo(long invitee, GroupRequest gmr) {

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 48;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray arr = new JSONArray();
		try {
			arr.put(0, gmr.groupId);
			arr.put(1, gmr.recommendedId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(invitee, dtMsg, 768);
	}

	/**
	 * The id passed as invitee is used as the group to send to. The meta carries five
	 * recommendation fields in fixed order, and this send passes 769.
	 */
	public static void sendGroupMemberUpdate(long invitee, GroupRequest gmr) {

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 49;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray arr = new JSONArray();
		try {
			arr.put(0, gmr.groupId);
			arr.put(1, gmr.recommendedId);
			arr.put(2, gmr.recommenderPublicId);
			arr.put(3, gmr.recommenderId);
			arr.put(4, gmr.recommendedPublicId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToGroup(invitee, 0, dtMsg, 769);
	}

	public static void sendUserMemberUpdate(long invitee, GroupRequest gmr) {

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 47;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray arr = new JSONArray();
		try {
			arr.put(0, gmr.groupId);
			arr.put(1, gmr.recommendedId);
			// The status is read at send time, so set it on gmr before calling.
			arr.put(2, gmr.status);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(invitee, dtMsg, 768);
	}

	public static void sendUserMemberNotice(long recommended, GroupRequest gmr) {

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 46;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray arr = new JSONArray();
		try {
			arr.put(0, gmr.groupId);
			arr.put(1, gmr.recommendedId);
			arr.put(2, gmr.recommendedPublicId);
			arr.put(3, gmr.recommenderPublicId);
			
			CryptoManager cm =  new CryptoManager();
			String goalPublicKey = cm.getFriendPubKeyString(gmr.recommendedId);
			// Index 4 is set only when a public key for the recommended user is known, so the
			// array holds either four or five elements.
			if(goalPublicKey != null){
				arr.put(4, goalPublicKey);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(recommended, dtMsg, 769);
	}

	public static void sendGroupReset(long circleUserId) {
		UserSession.getInstance().getGroupList();
		long currentUserId = UserSession.getInstance().getSettingsStore().userId;

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 45;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray arr = new JSONArray();
		try {
			arr.put(0, circleUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;

		Jucore.getInstance().getMessageInstance()
				.SendMsgToGroup(circleUserId, 0, dtMsg, 768);
	}

	public static void sendGroupMembers(long groupId, long[] quit,
			long[] userAdded, long[] userRemoved) {
		// Nothing is sent for a group id below 1 or for a null recipient list. The recipients are
		// the quit ids, not the group.
		if (groupId < 1 || quit == null) {
			return;
		}

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 41;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();

		JSONArray arr = new JSONArray();

		try {
			arr.put(0, groupId);
			// A null added or removed list becomes an empty array, so indices 1 and 2 are always
			// present. For example, group 7 with added {3} and removed null gives "[7,[3],[]]".
			if (userAdded == null) {
				userAdded = new long[] {};
			}
			JSONArray idArray = new JSONArray();
			for (long userId : userAdded) {
				idArray.put(userId);
			}
			arr.put(1, idArray);
			if (userRemoved == null) {
				userRemoved = new long[] {};
			}
			idArray = new JSONArray();
			for (long userId : userRemoved) {
				idArray.put(userId);
			}
			arr.put(2, idArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(quit, quit.length, dtMsg, 768);
	}

	/**
	 * An existing contact keeps its name when the new name is empty, while a new contact takes the
	 * name as given, even when empty. The ids are always overwritten, and the circle is marked in
	 * friendGroupIds.
	 */
	public static void saveGroupContact(long circleUserId, long publicId,
			String name) {
		GroupContact item = UserSession.getInstance().getGroupContacts()
				.get(circleUserId);
		if (item != null) {
			if (!TextUtil.isEmpty(name)) {
				item.displayName = name;
			}
		} else {
			item = new GroupContact();
			item.displayName = name;
		}
		item.userID = circleUserId;
		item.publicUserId = publicId;
		UserSession.getInstance().putGroupContact(circleUserId, item);

		UserSession.getInstance().friendGroupIds.put(circleUserId, circleUserId);
	}
	
	public static void addGroupToFriendList(long userId){
		if(userId <= 0){
			return;
		}
		GroupContact c = UserSession.getInstance().getGroupContact(userId);
		if(c == null){
			return;
		}
		// Contacts with no name or a non-positive id are skipped. The placeholder saved in
		// handleGroupMessage stays out of the friend list until a real name and public id replace
		// it.
		if(TextUtil.isEmpty(c.displayName) || c.userID <= 0 || c.publicUserId <= 0){
			return;
		}
		Vector<UserItem> userItemList = new Vector<UserItem>();
		UserItem tmpUserItem = new UserItem();
		tmpUserItem.displayName = c.displayName;
		tmpUserItem.userId = c.userID;
		tmpUserItem.publicUserID = c.publicUserId;
		userItemList.add(tmpUserItem);

		long incCmdCookie = CmdCookieAndTag.getIncCmdCookie();
		int incCmdTag = CmdCookieAndTag.getIncCmdTag();
		UserSession usession = UserSession.getInstance();
		Map<Long, Integer> usbc = usession.getUnreadCounts();
		usbc.put(incCmdCookie, incCmdTag);
		usession.setUnreadCounts(usbc);

		Jucore.getInstance().getClientInstance()
				.AddToFriendList(incCmdCookie, incCmdTag, userItemList);
	}
	
	/**
	 * Only a one-element array can match. An empty or longer array returns false, and a null array
	 * throws.
	 */
	public static boolean removeGroupIfPresent(long[] userIds){
		boolean result = false;
		if(userIds.length == 1){
			long userId = userIds[0];
			Map<Long, GroupContact> cs = UserSession
					.getInstance().getGroupContacts();
			if(cs.containsKey(userId)){
				removeGroupFromCache(userId);
				result = true;
			}
		}
		
		return result;
	}
	

	public static void updateGroupContact(long circleId, long publicId,
			String circleDisplayName, final Context context) {
		Map<Long, GroupContact> cs = UserSession
				.getInstance().getGroupContacts();

		// Only contacts already cached are updated; an unknown circle id is ignored.
		if (cs.containsKey(circleId)) {
			saveGroupContact(circleId, publicId, circleDisplayName);
			addGroupToFriendList(circleId);
		}
	}
	
	public static boolean removeGroupRecords(Context context, long circleId, long selfUserId){
		//remove group member
		CircleMemberDao.deleteByCircleAndData(circleId, selfUserId, context);
		//delete in GroupRecommendDao
		GroupRecommendDao.deleteByGroupAndRecommender(circleId, selfUserId, context);
		
		return false;
	}

	public static void removeGroupFromCache(long userId) {
		if (UserSession
				.getInstance().getGroupContacts().containsKey(userId)) {
			UserSession.getInstance().removeGroupContact(userId);
			UserSession.getInstance().friendGroupIds
					.remove(userId);
		}
	}

	public static void deleteFriendsRemote(long userId) {

		// The native call takes the id array with its count, here one.
		long i[] = new long[] { userId };
		Jucore.getInstance()
				.getClientInstance()
				.DeleteFriends(0, 0, i, 1);

	}

	/**
	 * 下载群头像
	 */
	public static void downloadGroupHeadImg(long circleId, int type) {
		long incCmdCookie = CmdCookieAndTag.getIncCmdCookie();
		// A fixed tag is used instead of the incrementing one, but it is still registered under a
		// fresh cookie.
		int incCmdTag = 991;
		UserSession usession = UserSession.getInstance();
		Map<Long, Integer> usbc = usession.getUnreadCounts();
		usbc.put(incCmdCookie, incCmdTag);
		usession.setUnreadCounts(usbc);

		Jucore.getInstance()
				.getClientInstance()
				.DownloadHeadImg(incCmdCookie, incCmdTag, circleId);

		Logger.logDebug("DownloadGroupHeadImg", "incCmdTag=" + incCmdTag
				+ "    circleId=" + circleId);
	}

	/**
	 * handle group message
	 */
	public static void handleGroupMessage(Context context,
			IncomingMessage msg, IncomingGroupMessage btMsg) {
		if (msg != null) {
			int msgSubType = msg.msg.msgSubType;
			// btMsg must be non-null whenever msg is. Only subtype 31 is acted on, and every other
			// subtype is ignored.
			long circle = btMsg.toGroupID;

			switch (msgSubType) {
			case 31:
				// receive group message
				if (UserSession.getInstance().friendGroupIds
						.containsKey(circle)) {
					// exists in local this group
					return;
				} else {
					// The checks run in order: the in-memory id set, then the loaded group list,
					// then the database. A hit in the list or the database marks the id, so later
					// messages for that circle stop at the first check.
					if (UserSession
							.getInstance()
							.getGroupList().findById(circle) == null) {

						if (CircleDao.hasCircle(circle, context)) {
							// exists in local db the group
							UserSession.getInstance().friendGroupIds.put(
									circle, circle);
							return;
						}

						Logger.logInfo(
								TAG,
								"local groups(all) not exists this  group, need to  download,id: "
										+ circle);

						// not exists in local the group
						if (!UserSession.getInstance()
								.getGroupContacts()
								.containsKey(circle)) {
							// A placeholder contact with public id 0 and an empty name is saved
							// before the download. A repeated message for the same circle
							// therefore skips this branch and starts no second download.
							saveGroupContact(circle, 0, "");
							downloadGroup(circle, UserSession
									.getInstance().getCurrentUserId());
						}
					} else {
						UserSession.getInstance().friendGroupIds.put(circle,
								circle);
					}
				}

				break;
			default:
				break;
			}
		}
	}
		
	/**
	 * The circle name must not be null. The literal "mix" always counts as mixed. A numeric name
	 * counts only when its value lies strictly between the fixed lower bound and the current time
	 * in milliseconds, so values in the future give false. Digits too large for a long throw
	 * inside the try and also give false.
	 */
	public static boolean isCircleMixed(String circle) {
		if(circle.equals(MIX_CIRCLE_TYPE)){
			return true;
		}
		try {
			if (TextUtil.isNumeric(circle)) {
				Logger.logInfo("GroupManager", "circle.name:" + circle);
				long time = Long.valueOf(circle);
				if (time > 1325350860000L
						&& time < System.currentTimeMillis()) {
					return true;
				}
			}
		} catch (Exception e) {
			Logger.logInfo(TAG, "isCircleMixed error" + circle);
			e.printStackTrace();
		}
		return false;
	}

	public static boolean isGroupId(long circleId) {
		// Takes the four bits at positions 42 to 45 of the id, and only the values 2, 7, 8 and 9
		// count as a group. For example, 7L << 42 gives 7, so the result is true, while 1L << 42
		// gives 1, so the result is false.
		long temp = (circleId >> 42) & 15;
		if (temp == 2 || temp == 7 || temp == 8 || temp == 9) {
			return true;
		}
		return false;

	}
	
	public static void saveGroupMember(long groupId, long recommended, Context context){
		GroupRequest grInBD = GroupRecommendDao.getByGroupAndRecommended(
				groupId, recommended, context);
		
		// Nothing is done without a pending recommendation row.
		if(grInBD == null){
			return;
		}
		
		GroupMemberInfo groupMemberInfo = CircleMemberDao.findByCircleAndData(groupId, recommended, context);
		if (groupMemberInfo == null) {// invitee not exists
			// add one to circleMemberTable
			groupMemberInfo = new GroupMemberInfo();
			groupMemberInfo.ownerId = grInBD.recommendedPublicId;
			groupMemberInfo.userId = grInBD.recommendedId;
			groupMemberInfo.role = grInBD.authorityId;
			groupMemberInfo.displayName = grInBD.name;

			// insert to circleMember
			CircleMemberDao.addMember(groupId, groupMemberInfo.ownerId,
					groupMemberInfo.userId, groupMemberInfo.displayName, context);
		}
		else{
			groupMemberInfo.ownerId = grInBD.recommendedPublicId;
			groupMemberInfo.userId = grInBD.recommendedId;
			groupMemberInfo.role = grInBD.authorityId;
			groupMemberInfo.displayName = grInBD.name;
			
			// update to circleMember
			CircleMemberDao.updateRemark(groupId, groupMemberInfo.ownerId,
					groupMemberInfo.displayName, context);
		}
		
		long self = UserSession.getInstance().getCurrentUserId();
		//send reply to all
		sendGroupMemberUpdate(groupId, grInBD);
		
		// Every member of the group is synced, not only the one changed here.
		long[] members = CircleMemberDao.getDataIdsByCircle(groupId, context);
		for (long l : members) {
			FriendSync.downloadProfile(context, l);
		}
		
		BroadcastSender.sendBroadcast (BroadcastSender.ACTION_CIRCLE_RECOMMEND_DONE, context);

		// The recommendation row is deleted last, after its fields have filled the member row and
		// the broadcast.
		GroupRecommendDao.deleteByGroupAndRecommended(groupId, recommended, context);
	}
	
	public static void sendUserProfile(GroupRecordInfo groupRecordInfo, Context context) {

		DtMessage dtMsg = new DtMessage();
		dtMsg.enumMsgType = 17;
		dtMsg.msgSubType = 100;
		dtMsg.msgContentLen = 0;
		dtMsg.pUTF8_Content = null;
		dtMsg.msgId = Jucore.getInstance().getMessageInstance()
				.AllocMessageID();
		
		CryptoManager cm =  new CryptoManager();
		String myPubKey = cm.getMyPubKeyString();

		UserProfile userProfile = UserSession.getInstance()
				.getSettingsStore();

		JSONArray arr = new JSONArray();
		try {
			// The meta layout is [updateTime, own user id, own public id, expireTime, own public
			// key]. The message is sent to the id held in the record's createTime.
			arr.put(0, groupRecordInfo.updateTime);
			arr.put(1, userProfile.userId);
			arr.put(2, userProfile.publicUserId);
			arr.put(3, groupRecordInfo.expireTime);
			arr.put(4, myPubKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String metastr = arr.toString() + '\0';
		dtMsg.pUTF8_Meta = metastr.getBytes();
		dtMsg.msgMetaLen = dtMsg.pUTF8_Meta.length;
		Jucore.getInstance().getMessageInstance()
				.SendMsgToUser(groupRecordInfo.createTime, dtMsg, 768);
	}
	
}
