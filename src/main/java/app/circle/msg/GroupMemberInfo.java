package app.circle.msg;

import android.content.Context;

import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.PhotoDao;
import app.session.UserSession;
import j.a.a.g.model.DataPacket;
import app.util.TextUtil;

import ws.cysano.im.model.friends.Friend;

public class GroupMemberInfo{
	public int id;
	public long groupId;
	public long userId;
	public long ownerId;
	public int role;
	public String displayName;
	public String avatarUrl;
	public int lastResult;
	public String nickname;
	public String remark;
	public int status;
	public String lastText = "";
	public String draftText = "";
	// backup rows (album/db/CircleDao circledata, circlemember) and the member list's avatar order
	public long circleId;
	public long data1;
	public long kId;
	public int state;
	public String data2;
	public int sequence;

	/**
	 * Always returns true. The cleared value 0 is saved under this member's owner id.
	 */
	public boolean resetUnread(int photoId, Context context) {
		PhotoDao.deletePhoto(photoId, context);
		lastResult = 0;
		CircleMemberDao.updateData3ByKId(lastResult, ownerId, context);
		return true;
	}
	
	/**
	 * Falls back in order: the friend's name, then the stored member display name if it is not
	 * empty, then the id as decimal text, so 42 gives "42".
	 */
	public String getDisplayName(long id, Context context){
		String result = "" + id;
		Friend f =	UserSession.getInstance().getOwnFriends()
				.findByKid(id);
		if (f != null) {
			result = f.getName();
		
		} else {
			GroupMemberInfo gm = CircleMemberDao.findByKId(id, context);
			if(gm != null && !TextUtil.isEmpty(gm.displayName)) {	
				result = gm.displayName;
			}
		}
		return result;
	}
	
	public void uploadPayload(byte[] data, long userId, Context context){
		int photoId = PhotoDao.uploadPacket(new DataPacket(3, userId, data, role), context);
		// A non-positive photo id leaves lastResult and the stored value unchanged.
		if (photoId > 0) {
			lastResult = photoId;
			CircleMemberDao.updateData3ByKId(lastResult, ownerId, context);
		}	
	}
}
