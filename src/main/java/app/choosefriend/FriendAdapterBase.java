/*
 * A minimal list adapter that shows each friend's name in the platform's single-line row layout.
 * Rows come from a FriendItem list that can be replaced. updateDatasource swaps the list together
 * with its friend and pending counts and then refreshes the view. The scroll callbacks only record
 * whether the list is moving.
 */
package app.choosefriend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;

public class FriendAdapterBase extends BaseAdapter implements AbsListView.OnScrollListener {

	public static class FriendItem {

		public Friend friend;
		public int friendId;
		/** 1 for a friend row */
		public int itemType;
	}

	public Context context;
	public ArrayList<FriendItem> items = new ArrayList<FriendItem>();
	/** the first friendCount items are friends, the next pendingCount pending requests */
	public int friendCount;
	public int pendingCount;
	public boolean scrolling;

	public FriendAdapterBase(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show up on the next
	 * refresh.
	 */
	public void updateDatasource(ArrayList<FriendItem> items, int friendCount, int pendingCount) {
		this.items = items;
		this.friendCount = friendCount;
		this.pendingCount = pendingCount;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FriendItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the item id, so ids are not stable across data updates.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		Friend friend = getItem(position).friend;
		((TextView) convertView.findViewById(android.R.id.text1)).setText(friend != null ? friend.getName() : "");
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any state other than idle, whether touch scroll or fling, counts as scrolling.
		scrolling = scrollState != SCROLL_STATE_IDLE;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
