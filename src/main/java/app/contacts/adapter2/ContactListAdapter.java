/*
 * Backs a swipeable contact list of GroupMemberInfo rows, where some rows act as letter headers
 * and the rest show a member's avatar, name and an optional delete button. Callers load data
 * through replaceItems, which copies into the adapter's own list, or updateItems, which adopts the
 * caller's list. Both clear and rebuild alphaIndexMap so the alphabetic bar can jump to the first
 * row of each letter. Header rows call into the list stored by attachListView, so attachListView
 * must run before such a row is bound. Binding a member row also writes the photo id and display
 * name back into the item, so the stored items change as the list scrolls.
 */
package app.contacts.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.circle.msg.GroupMemberInfo;
import app.telvivex.db.PhotoDao;
import app.contacts.search.ContactSearchUtils;
import app.session.UserSession;
import app.util.AsyncImageLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.view.DetailImageView;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

public class ContactListAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    public ArrayList<GroupMemberInfo> items;
    /**
     * Maps each index letter to the position of the first item that yields it, and is rebuilt from
     * scratch whenever the items change.
     */
    public HashMap<String, Integer> alphaIndexMap = new HashMap<>();
    public QuickAlphabeticBar alphaBar;
    public SwipeMenuListView listView;
    public boolean searchMode = false;
    /**
     * Holds the row most recently bound and is shared across getView calls rather than kept per
     * row.
     */
    public ContactListViewHolder viewHolder;
    public AsyncImageLoader avatarLoader;
    // the listener for delete operation
    public View.OnClickListener deleteClickListener;

    public ContactListAdapter(Context context, QuickAlphabeticBar bar, View.OnClickListener onClickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.alphaBar = bar;
        this.deleteClickListener = onClickListener;
        this.items = new ArrayList<>();
        // The loader is built with the same contact_friend_bg drawable that getView sets on rows
        // without a photo id.
        avatarLoader = new AsyncImageLoader(context, R.drawable.contact_friend_bg);
    }

    @Override
    public GroupMemberInfo getItem(int position) {
        return items.get(position);
    }

    public void setSearchMode(boolean search) {
        this.searchMode = search;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not show here. A null or empty argument leaves the adapter empty. The index is rebuilt
     * against the bar passed to the constructor, then the list is redrawn.
     */
    public void replaceItems(ArrayList<GroupMemberInfo> items) {
        if (!this.items.isEmpty()) {
            this.items.clear();
        }

        if (null != items && !items.isEmpty()) {
            this.items.addAll(items);
        }

        // buildAlphaIndex only adds keys, so without this clear, letters from the old list would
        // keep stale positions.
        this.alphaIndexMap.clear();
        buildAlphaIndex(this.alphaBar);
        notifyDataSetChanged();
    }

    public void attachListView(SwipeMenuListView listView) {
        this.listView = listView;
        this.listView.q();
    }

    /**
     * Unlike replaceItems, this keeps a reference to the caller's list and rebuilds the index
     * against the bar passed here instead of the stored one. A null list makes getCount report
     * zero.
     */
    public void updateItems(ArrayList<GroupMemberInfo> items, QuickAlphabeticBar alphaBar) {
        this.items = items;
        notifyDataSetChanged();
        this.alphaIndexMap.clear();
        buildAlphaIndex(alphaBar);
    }

    /**
     * Walks the items in order and records a letter only the first time it appears, so the bar
     * jumps to the top of each letter's run. For example, if the names at positions 0, 1 and 2
     * give letters A, B and A, the map ends as A→0 and B→1. Null items and null names are skipped,
     * and with a null bar nothing is recorded. Callers clear the map before calling this.
     */
    public final void buildAlphaIndex(QuickAlphabeticBar bar) {
        if (null == bar) {
            return;
        }

        int index, size = this.items.size();
        for (index = 0; index < size; index++) {
            if (null == items.get(index) || null == items.get(index).displayName) {
                continue;
            }
            String name = ContactSearchUtils.getIndexLetter(items.get(index).displayName);
            if (!this.alphaIndexMap.containsKey(name)) {
                alphaIndexMap.put(name, index);
            }
        }
        bar.setAlphaIndexer(alphaIndexMap);
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;

        if (null == convertView) {
            viewHolder = new ContactListViewHolder();
            view = inflater.inflate(R.layout.add_delete_group_member_item, null);
            viewHolder.nameView = (TextView) view.findViewById(R.id.group_delete_member_item_textview);
            viewHolder.headIcon = (DetailImageView) view.findViewById(R.id.head_icon);
            viewHolder.deleteButton = (TextView) view.findViewById(R.id.delete_button);
            viewHolder.alphaView = (TextView) view.findViewById(R.id.item_alpha_textView);
            viewHolder.detailView = (RelativeLayout) view.findViewById(R.id.detail);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ContactListViewHolder) view.getTag();
        }

        // update view
        // an item with header text shows only that text
        GroupMemberInfo item = getItem(position);
        if (!TextUtil.isEmpty(item.lastText)) {
            // The list's own positions count its header views ahead of adapter position 0, so the
            // header count is added to the position.
            listView.p(position + listView.getHeaderViewsCount());
            viewHolder.detailView.setVisibility(View.GONE);
            viewHolder.alphaView.setVisibility(View.VISIBLE);
            viewHolder.alphaView.setText(item.lastText);
        } else {
            viewHolder.alphaView.setVisibility(View.GONE);
            viewHolder.detailView.setVisibility(View.VISIBLE);
            // Refreshes the item's stored photo id on every bind; this value is used below only
            // when the owner is not among the user's friends.
            item.lastResult = PhotoDao.getPhotoIdByTarget(item.ownerId, context);
            Friend friend = UserSession.getInstance().getOwnFriends().findByKid(item.ownerId);
            if (friend != null) {
                // A matching friend's name and photo take precedence over what the item carried.
                item.displayName = friend.getName();
                if (friend.phoId != 0) {
                    avatarLoader.displayImage(viewHolder.headIcon, friend.phoId);
                } else {
                    viewHolder.headIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.contact_friend_bg));
                }

            } else {
                if (item.lastResult != 0) {
                    avatarLoader.displayImage(viewHolder.headIcon, item.lastResult);
                } else {
                    viewHolder.headIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.contact_friend_bg));
                }

            }

            if (TextUtil.isEmpty(item.displayName)) {
                // Falls back to the owner id as text, so an unnamed owner 42 shows "42".
                item.displayName = "" + item.ownerId;
            }

            viewHolder.nameView.setText(item.displayName);
            // The button is shown in search mode and hidden otherwise.
            if (searchMode) {
                viewHolder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteButton.setVisibility(View.GONE);
            }

            // bind interaction listener
            if (null != this.deleteClickListener) {
                // The position rides on the button's tag so the one shared listener can tell which
                // row was tapped; recycled rows overwrite it on each bind.
                viewHolder.deleteButton.setTag(position);
                viewHolder.deleteButton.setOnClickListener(deleteClickListener);
            }
        }
        return view;
    }

    public class ContactListViewHolder {
        public TextView nameView;
        public TextView deleteButton;
        public DetailImageView headIcon;
        public TextView alphaView;
        public RelativeLayout detailView;
    }

}
