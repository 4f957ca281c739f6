/*
 * Feeds a list of GroupMemberInfo rows into an AbsListView and also listens to that list's
 * scrolling. setItems copies the given members into the adapter's own list and refreshes. getView
 * then reuses or inflates a row through inflateItemView, which keeps a ViewHolder in the row's
 * tag, and bindView fills that holder with the member's avatar and display name. Scroll-state
 * changes from the list it is registered on are passed to the shared AsyncImageLoader through the
 * two avatar-loading wrappers.
 */
package app.contacts.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.circle.msg.GroupMemberInfo;
import app.util.AsyncImageLoader;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class FriendChooserAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	public Context context;
	public LayoutInflater inflater;
	public AsyncImageLoader avatarLoader;
	public ArrayList<GroupMemberInfo> items;
	
	public FriendChooserAdapter(Context context) {
		this.context = context;
		this.avatarLoader = new AsyncImageLoader(context,
				R.drawable.friend);
		this.inflater = LayoutInflater.from(context);
	}
	
	public final View inflateItemView(View convertView) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			// Inflated without a parent, so the item layout's root layout params are not applied.
			// The holder goes into the tag so later recycles skip the findViewById lookups.
			convertView = inflater.inflate(R.layout.choose_friend_simple_adapter_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.choose_friend_item_friend_name_textview);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.choose_friend_item_head_imageView);
			holder.pendingView = (TextView) convertView.findViewById(R.id.choose_friend_item_purchase_pending_textview);
			
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}
		
		return convertView;
	}
	
	public final void bindView(int position, final View view, final ViewHolder holder) {
		// The position must lie within 0..getCount()-1, because getItem returns null outside that
		// range and the field reads below would then throw.
		final GroupMemberInfo info = (GroupMemberInfo) getItem(position);
		
		int lastResult = info.lastResult;
		
		// A lastResult of 0 gets the bundled default avatar directly. Any other value is handed to
		// the loader, which was built with the same drawable as its placeholder.
		if (lastResult == 0) {			
			holder.avatarView.setImageResource(R.drawable.friend);
		} else {
			avatarLoader.displayImage(holder.avatarView, lastResult);
		}
        long userId = info.ownerId;
        String name = info.getDisplayName(userId, context);
        
        holder.nameView.setText(name);	
        // The pending label is hidden on every bind, since a recycled row may come from any
        // earlier position.
        holder.pendingView.setVisibility(View.GONE);
        
	}
	
	public void resumeAvatarLoading() {
		avatarLoader.pause();
	}
	
	public void pauseAvatarLoading() {
		avatarLoader.resume();
	}
	
	public class ViewHolder {
		public TextView nameView;
		public ImageView avatarView;
		public TextView pendingView;
	}

	/**
	 * Copies into a list the adapter owns, so later edits to the caller's list do not show until
	 * setItems runs again. A null argument makes addAll throw after the old items have already
	 * been cleared.
	 */
	public void setItems(ArrayList<GroupMemberInfo> items) {
		if (this.items == null) {
			this.items = new ArrayList<GroupMemberInfo>();
		}
		this.items.clear();
		this.items.addAll(items);
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items==null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		if (null==items) {
			return null;
		} else if (position>-1&&position<items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	/**
	 * Uses the position itself as the id, and returns -1 when there is no list or the position is
	 * out of range.
	 */
	@Override
	public long getItemId(int position) {
		if (null!=items) {
			if (position>-1&&position<items.size()) {
				return position;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// inflateItemView must run first, because it ensures the view's tag holds a ViewHolder
		// before bindView casts it.
		final View view = inflateItemView(convertView);
		bindView(position, view, (ViewHolder)view.getTag());
		return view;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the idle and fling states switch the loader. Touch scrolling leaves it as the last
		// of those two states set it.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			pauseAvatarLoading();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			resumeAvatarLoading();
		}
	}

}
