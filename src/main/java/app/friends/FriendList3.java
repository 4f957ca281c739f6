/*
 * Keeps a sorted list of Friend objects with a HashMap keyed by kID, and mirrors each add, remove
 * and clear into InviteFriendDao storage before changing memory. Lookups by kID use the map, while
 * lookups by userId scan the list. reloadFriends swaps in an empty map and lets the DAO fill the
 * list, so the map stays empty unless indexFriend is called for each loaded entry.
 */
package app.friends;

import android.content.Context;

import app.telvivex.db.InviteFriendDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import ws.cysano.im.model.friends.Friend;

public class FriendList3 extends ArrayList<Friend> {
	private static final long serialVersionUID = 1L;

	public HashMap<Long, Friend> friendIndex = new HashMap<Long, Friend>();

	public boolean addFriend(Friend friend, Context context) {
		if (null == friend)
			return false;
		
		InviteFriendDao.saveInviteFriend(friend, context);
		this.add(friend);
		friendIndex.put(friend.kID, friend);
		// Sorting after every add relies on Friend's natural ordering, and each add costs a full
		// sort.
		Collections.sort(this);
		return true;
	}

	public void indexFriend(Friend f) {
		friendIndex.put(f.kID, f);
	}

	public boolean removeFriend(Friend friend, Context context) {
		if (null == friend)
			return false;
		InviteFriendDao.deleteInviteFriendsByKexinId(friend.kID, context);
		this.remove(friend);
		friendIndex.remove(friend.kID);
		return true;
	}

	public boolean clearFriends(Context context, int authorityId) {
		InviteFriendDao.deleteInviteFriendsByAuthority(authorityId,
				context);
		this.clear();
		friendIndex.clear();
		return true;
	}

	public Friend getFriendByKid(final long kid) {
		return friendIndex.get(kid);
	}

	public Friend findByUserId(long userId) {
		for (Friend friend : this)
			if (friend.userId == userId)
				return friend;
		return null;
	}

	public boolean reloadFriends(Context context, int authorityId) {
		friendIndex = new HashMap<Long, Friend>();
		InviteFriendDao.loadInviteFriends(this, authorityId, context);
		return true;
	}
}
