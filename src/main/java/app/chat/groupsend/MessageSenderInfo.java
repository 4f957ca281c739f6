/*
 * Collects what the receivers need to know about a message's sender: an authority id, a role and,
 * for sub-type 31, the circle's owner id. resolveAuthority runs first. addFriendIfMissing and
 * resolveGroupRole act only while authorityId is still -1, so their results depend on that first
 * call.
 */
package app.chat.groupsend;

import android.content.Context;

import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.CircleDao;
import app.telvivex.db.FriendControlDao;
import app.telvivex.db.FriendTable;
import app.session.UserSession;
import app.friends.GroupInfo;
import app.util.AppStateUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.ui.friends.AutoAddFriendActivity;

public class MessageSenderInfo {
	public int authorityId;
	public int role;
	// 圈子消息时存放圈主Id
	public long sourceId;

	public void resolveAuthority(long userId, Context context) {
		Friend friend = AppStateUtil.getFriendById(userId);
		// The role comes from the friend's authority level. A level of -1 sends the authority
		// lookup to the friend control table instead of the friend record.
		if (-1 != (role = AppStateUtil.getAuthorityLevel(friend))) {
			authorityId = friend.authorityId;
		} else {
			authorityId = FriendControlDao.getAuthorityId(userId, 1, context);
		}
	}

	public void addFriendIfMissing(long userId, int kid, Context context) {
		if (-1 != authorityId) {
			return;
		}

		if (null != FriendTable.getFriendByUserId(userId, context)) {
			return;
		}

		Friend friend = new Friend();
		friend.nickName = "";
		friend.userId = userId;
		friend.kID = kid;
		// A friend created here gets the current user's id as its authorityId, and that value then
		// becomes this object's authorityId.
		friend.authorityId = UserSession.getInstance().getCurrentUserId();
		AutoAddFriendActivity.addFriendAndNotify(friend, context);
		authorityId = friend.authorityId;
	}


	public long effectiveUserId(long userId) {
		long effectiveUserId = userId;
		// Example: userId 5 with sourceId 9 gives 9, while sourceId 0 or 5 gives 5.
		if (0 < sourceId && userId != sourceId) {
			effectiveUserId = sourceId;
		}
		return effectiveUserId;
	}


	public void resolveGroupRole(long groupId, Context context, int msgSubType) {
		if (-1 == role) {
			if (-1 == authorityId) {
				int userId = UserSession.getInstance().getCurrentUserId();
				if (31 == msgSubType) {
					GroupInfo groupInfo = CircleDao.getCircle(groupId, context);
					if (groupInfo != null) {
						// Role becomes 1 when the value taken from the circle or group equals the
						// current user id, otherwise 2. If no circle or group is found, role and
						// authorityId both stay -1.
						authorityId = groupInfo.role;
						if (authorityId == userId) {
							role = 1;
						} else {
							role = 2;
						}
						sourceId = groupInfo.ownerId;
					}
				} else if (32 == msgSubType) {
					ChatGroup cg = ChatGroupTable.getByGroupIdAndType(context, groupId, 2);
					if (cg != null) {
						authorityId = cg.authorityId;
						if (authorityId == userId) {
							role = 1;
						} else {
							role = 2;
						}
					}
				}
			}
		}
	}
}
