package app.contacts.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

public class FriendSelectAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    private SelectionCallback listener;
    private AsyncImageLoader avatarLoader;
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<Friend> friends;
    /**
     * Key and value are both the friend's kID; only presence matters.
     */
    private HashMap<Long, Long> selectedMap = new HashMap<>();

    public static interface SelectionCallback {
        void setConfirmEnabled(boolean isEnable);
    }

    public FriendSelectAdapter(ArrayList<Friend> friends, Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.friends = friends;
        avatarLoader = new AsyncImageLoader(context, R.drawable.contact_friend_bg);
    }

    @Override
    public int getCount() {
        return (friends == null) ? 0 : friends.size();
    }

    @Override
    public Object getItem(int position) {
        if (friends == null) return null;
        if (position > -1 && position < friends.size()) {
            return friends.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        if (convertView == null) {
            holder = new FriendViewHolder();
            convertView = inflater.inflate(R.layout.add_friend_to_mix_chat_group_item, null);

            holder.avatarView = (ImageView) convertView.findViewById(R.id.group_add_member_item_imageView);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.group_add_member_item_iv);
            holder.nameText = (TextView) convertView.findViewById(R.id.group_add_member_item_textview);

            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }

        Friend friendItem = (Friend) getItem(position);
        // The click listener reads this tag back. Because the icon is not clickable, taps on it
        // reach the row.
        holder.checkIcon.setTag(friendItem.kID);
        holder.checkIcon.setClickable(false);

        boolean checked = isSelected(friendItem.kID);
        updateCheckIcon(holder.checkIcon, checked);

        convertView.setOnClickListener(itemClickListener);
        holder.nameText.setText(friendItem.getName());
        avatarLoader.displayImage(holder.avatarView, friendItem.phoId);
        return convertView;
    }

    class FriendViewHolder {
        TextView nameText;
        ImageView checkIcon;
        ImageView avatarView;
    }

    private boolean isSelected(long id) {
        Long selected = selectedMap.get(id);
        return selected != null;
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView imgv = (ImageView) view.findViewById(R.id.group_add_member_item_iv);
            Long tag = (Long) imgv.getTag();
            boolean checked = !isSelected(tag);
            updateCheckIcon(imgv, checked);

            if (checked) {
                selectedMap.put(tag, tag);
            } else {
                selectedMap.remove(tag);
            }
            // Confirm is enabled only with at least two friends selected. Example: one selected
            // leaves it disabled. The listener is used without a null check, so setListener must
            // run before any tap.
            if (selectedMap.size() > 1) {
                listener.setConfirmEnabled(true);
            } else {
                listener.setConfirmEnabled(false);
            }
        }
    };

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads pause while flinging and resume when idle. A touch scroll changes nothing.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            resumeImageLoading();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            pauseImageLoading();
        }
    }

    public void pauseImageLoading() {
        avatarLoader.pause();
    }

    public void resumeImageLoading() {
        avatarLoader.resume();
    }

    /**
     * Returns the adapter's own map, so changes made by the caller change the selection.
     */
    public HashMap<Long, Long> getSelectedIds() {
        return selectedMap;
    }

    private void updateCheckIcon(ImageView c, boolean checked) {
        if (checked) {
            c.setImageResource(R.drawable.green_choose_selected);
        } else {
            c.setImageResource(R.drawable.green_choose_selected_no);
        }
    }

    /**
     * The selection is keyed by kID and kept across list changes, so a friend that is still
     * selected stays checked.
     */
    public void setFriends(ArrayList<Friend> friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }

    public void setListener(SelectionCallback listener) {
        this.listener = listener;
    }
}
