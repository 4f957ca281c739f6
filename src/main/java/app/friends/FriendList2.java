/*
 * Keeps the session's friend list as an ArrayList with two hash indexes: friendById maps kID to
 * the Friend, and kidByUserId maps userId to kID. Lookups by kID go straight to friendById, while
 * lookups by userId go through kidByUserId first. The list and both maps must therefore change
 * together, as they do in addToCache, removeById and deleteFriend.
 */
package app.friends;

import android.content.Context;

import app.session.FileLog;
import app.session.UserSession;
import app.telvivex.db.FriendTable;
import app.util.TextCodec;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ws.cysano.im.model.friends.Friend;

public class FriendList2 extends ArrayList<Friend> {

	private static final long serialVersionUID = 1L;

	public HashMap<Long, Friend> friendById = new HashMap<Long, Friend>();
	public HashMap<Long, Long> kidByUserId = new HashMap<Long, Long>();
	public HashMap<Long, Long> pendingIndex = new HashMap<Long, Long>();

	/**
	 * Keeps kIDs unique with a linear scan. A duplicate is not added, but true is still returned,
	 * so callers cannot tell the two cases apart.
	 */
	@Override
	public synchronized boolean add(Friend friend) {
		for (Friend existingFriend: this) {
			if (existingFriend.kID == friend.kID) {
				return true;
			}
		}
		return super.add(friend);
	}
	
	public void addToCache(Friend friend) {
		FileLog.write("FriendList before addFriendToCache， this: %d", this.size());
		add(friend);
		putIntoIndex(friend);
		FileLog.write("FriendList after addFriendToCache， this: %d", this.size());
	}

	
	public void putIntoIndex(Friend friend) {
		kidByUserId.put(friend.userId, friend.kID);
		friendById.put(friend.kID, friend);
	}
	
	
	/**
	 * Forces the friend onto the current user's authorityId and marks it new before writing. The
	 * list itself changes only through whatever writeDb does.
	 */
	public boolean addNewFriend(Friend friend, Context context) {
		if (friend == null) {
			return false;
		}
		
		int authorityId = UserSession.getInstance().getCurrentUserId();
		if (friend.authorityId != authorityId) {
			friend.authorityId = authorityId;
		}
		friend.isNew = 1;
		friend.writeDb(context);
		
		return true;
	}

	public boolean deleteAll(Context context) {
		// The loop ends only because deleteFriend removes the head element on each pass.
		while (size() > 0) {
			Friend friend = this.get(0);
			deleteFriend(friend, context);
		}
		return true;
	}
	
	public boolean deleteFriend(Friend friend, Context context) {

		friend.deleteDb(context);
		FileLog.write("friendList delFriend remove: %s", "" + this.remove(friend));

		friendById.remove(friend.kID);
		kidByUserId.remove(friend.userId);

		return true;
	}

	public boolean removeById(long kid) {
		Friend friend = findByKid(kid);
		if (friend != null) {
			friendById.remove(friend.kID);
			kidByUserId.remove(friend.userId);
			this.remove(friend);
		}
		return true;
	}
	
	
	public Friend findByKid(Long kid) {
		return friendById.get(kid);
	}
	
	public Friend findByUserId(long userId) {
		// Returns null when the list or the userId index is empty, or when the userId has no kID
		// entry.
		if (this.size() > 0 && kidByUserId != null && kidByUserId.size() > 0) {
			Long kid = kidByUserId.get(userId);
			if (kid != null && kidByUserId.values().contains(kid)) {
				return friendById.get(kid);
			}
		}
		return null;
	}
	
	public boolean reload(Context context, int authorityId) {

		// Fresh maps replace the old ones rather than being cleared, so anything still holding the
		// previous maps keeps their old contents.
		friendById = new HashMap<Long, Friend>();
		kidByUserId = new HashMap<Long, Long>();
		pendingIndex = new HashMap<Long, Long>();
		
		FriendTable.loadFriendsByAuthority(this, context, authorityId);
		return true;
	}
	
	/** by userId, as findByUserId */
	public Friend getFriendById(long userId) {
		return findByUserId(userId);
	}

	public Friend findFriendById(long userId) {
		return findByUserId(userId);
	}

	public Friend getFriend(long userId) {
		return findByUserId(userId);
	}

	/** by kID, as findByKid */
	public Friend getFriendByKId(long kid) {
		return findByKid(kid);
	}

	public Friend findByKexinId(long kid) {
		return findByKid(kid);
	}

	public void sortList() {
		Collections.sort(this);
	}
	
	/**
	 * Writes and then updates the database, and only afterwards adds the friend to memory. It is
	 * added only if it belongs to the current user's authorityId; a friend of another authority is
	 * stored but not listed.
	 */
	public boolean addFriend(Friend friend, Context context) {
		
		if (friend == null) {
			return false;
		}
		
		if (!TextUtil.isEmpty(friend.getName())) {
			friend.sortKey = TextCodec.encodeOrPlaceholder(friend.getName());
		}
		
		friend.writeDb(context);
		friend.updateDb(context);
		friend.getPhoneNumberAndAuthorityId();
		
		int authorityId = UserSession.getInstance().getCurrentUserId();
		if (authorityId == friend.authorityId) {
			this.add(friend);
			friendById.put(friend.kID, friend);
			kidByUserId.put(friend.userId, friend.kID);
		}
		return true;
	}

}
