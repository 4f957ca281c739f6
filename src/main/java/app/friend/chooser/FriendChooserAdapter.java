/*
 * Lists friends to choose from; each row has an avatar, a name and a pending marker that depends
 * on a stored gift receipt. updateData fills both the friend list and selectedIds, holding the ids
 * as decimal strings, and redraws the list. bindView then shows the marker when the receipt's url
 * is among those ids or its version equals one of two fixed values. The adapter also listens to
 * scrolling: it pauses avatar loading during a fling and resumes it once the list is idle.
 */
package app.friend.chooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.telvivex.db.PurchaseTable;
import app.friends.FriendList2;
import app.premium.ItemData;
import app.util.AsyncImageLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

/**
 * Adapter to show available friends in list
 */
public class FriendChooserAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    public Context context;
    public LayoutInflater inflater;
    public FriendList2 friends;
    /**
     * Ids as decimal strings, compared against receipt urls in bindView; the list is created on
     * the first updateData.
     */
    public List<String> selectedIds;
    public AsyncImageLoader avatarLoader;

    public FriendChooserAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.avatarLoader = new AsyncImageLoader(context, R.drawable.contact_friend_bg);
    }

    /**
     * Returns a row view whose tag holds its FriendChooserViewHolder, inflating a new row only
     * when there is no view to recycle; getView relies on that tag.
     */
    public final View getHolderView(View convertView) {
        View view;
        FriendChooserViewHolder holder;

        if (null == convertView) {
            holder = new FriendChooserViewHolder();
            view = inflater.inflate(R.layout.choose_friend_simple_adapter_item, null);
            holder.nameView = (TextView) view.findViewById(R.id.choose_friend_item_friend_name_textview);
            holder.avatarView = (ImageView) view.findViewById(R.id.choose_friend_item_head_imageView);
            holder.pendingView = (TextView) view.findViewById(R.id.choose_friend_item_purchase_pending_textview);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (FriendChooserViewHolder) view.getTag();
        }

        return view;
    }

    @Override
    public int getCount() {
        return null == friends ? 0 : friends.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to size−1, or no list at all, give null instead of throwing.
        return null == friends ? null : ((-1 < position) && (position < friends.size()) ? friends.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // Uses the same range check as getItem; invalid positions give -1.
        return null == friends ? -1 : ((-1 < position) && (position < friends.size()) ? position : -1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendChooserViewHolder holder;
        View view;

        view = getHolderView(convertView);
        holder = (FriendChooserViewHolder) view.getTag();

        bindView(position, view, holder);
        return view;
    }

    public final void bindView(int position, View view, FriendChooserViewHolder holder) {
        Friend friend = (Friend) getItem(position);

        // A zero photo id sets the default drawable directly instead of going through the loader.
        if (0 == friend.phoId) {
            holder.avatarView.setImageResource(R.drawable.contact_friend_bg);
        } else {
            avatarLoader.displayImage(holder.avatarView, friend.phoId);
        }
        holder.nameView.setText(friend.getName());
        // The friend's user id is passed as a decimal string.
        ItemData itemInfo = PurchaseTable.getGiftReceipt(context, "" + friend.userId, "CM_AND_IAP_NEW_PREMIUM_FEATURES_EXT");
        // No receipt, or a receipt without a url, means no marker; returning here skips the checks
        // below.
        if (null == itemInfo || TextUtil.isEmpty(itemInfo.url))  {
            holder.pendingView.setVisibility(View.GONE);
            return;
        }
        // Either condition on its own shows the marker.
        if (selectedIds.contains(itemInfo.url) || itemInfo.version == 96125487 || itemInfo.version == 7) {
            holder.pendingView.setVisibility(View.VISIBLE);
        } else {
            holder.pendingView.setVisibility(View.GONE);
        }
    }

    public void pauseImageLoading() {
        avatarLoader.pause();
    }

    public void resumeImageLoading() {
        avatarLoader.resume();
    }

    public void updateData(FriendList2 f, List<Long> items) {
        List<String> itemsString = new ArrayList<>();
        // Both lists are created on first use and otherwise emptied in place.
        if (null == selectedIds) {
            selectedIds = new ArrayList<>();
        }
        if (null == friends) {
            friends = new FriendList2();
        }
        friends.clear();
        selectedIds.clear();
        for (Long item : items) {
            // Converts each id to its decimal text, so 1234 becomes "1234" and can match a receipt
            // url.
            itemsString.add("" + item);
        }
        selectedIds.addAll(itemsString);
        friends.addAll(f);
        notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling changes neither state, so image loading stays as it was.
        if (scrollState == SCROLL_STATE_IDLE) {
            resumeImageLoading();
        } else if (scrollState == SCROLL_STATE_FLING) {
            pauseImageLoading();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // do nothing
    }

    public class FriendChooserViewHolder {
        public TextView nameView;
        public ImageView avatarView;
        public TextView pendingView;
    }

}
