/*
 * Shows a FriendList2 as rows with an avatar, a name and an arrow, and reuses views through a
 * FriendViewHolder kept in each row's tag. Avatars load asynchronously by each friend's photo id.
 * setFriends swaps the backing list and refreshes the view. getItem returns null and getItemId
 * returns 0, so callers read friends by position directly.
 */
package app.choosefriend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.friends.FriendList2;
import app.util.AsyncImageLoader;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

public class FriendSelectAdapter extends BaseAdapter {

	/**
	 * Shared across rows; each getView call overwrites it with the holder of the row being bound.
	 */
	public FriendViewHolder holder;
	public FriendList2 friends;

	public Context context;

	public AsyncImageLoader avatarLoader;

	public FriendSelectAdapter(Context context, FriendList2 friends) {
		this.context = context;
		this.friends = friends;

		avatarLoader = new AsyncImageLoader(context, R.drawable.contact_friend_bg);
	}

	public void setFriends(FriendList2 friends) {
		this.friends = friends;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// friends must be non-null, since its size is read directly.
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so layout parameters on the item layout's root view are
			// not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.friendselect_item, null);
			this.holder = new FriendViewHolder();
			this.holder.photoView = (ImageView) convertView.findViewById(R.id.friend_listview_item_imageView);
			this.holder.nameText = (TextView) convertView.findViewById(R.id.friend_listview_item_textview);
			this.holder.arrowView = (ImageView) convertView.findViewById(R.id.friend_listview_item_arrows_imageview);
			convertView.setTag(holder);
		} else {
			this.holder = (FriendViewHolder) convertView.getTag();
		}
		Friend friend = friends.get(position);
		// Rows are recycled, so the avatar is requested again on every bind to replace the
		// previous friend's image.
		avatarLoader.displayImage(holder.photoView, friend.phoId);
		this.holder.nameText.setText(friend.getName());
		return convertView;
	}

	public class FriendViewHolder {
		public ImageView photoView;
		public TextView nameText;
		public ImageView arrowView;
	}

}
