package app.choosefriend;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import ws.cysano.im.model.friends.Friend;

public class FriendAdapterBase extends BaseAdapter implements AbsListView.OnScrollListener {

	/**
	 * Pairs a friend with its id for list rows.
	 */
	public static class FriendItem {

		public Friend friend;
		public int friendId;
	}
}
