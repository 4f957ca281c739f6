/*
 * Shows a friend list as tappable rows whose tick mark toggles selection, keeping that selection
 * per user id in selectedMap rather than per row. The constructor calls initSelection, which marks
 * every current friend unselected. Tapping a row flips that friend's entry, redraws the tick and
 * tells the SelectionListener whether any friend is now selected. When highlighting is enabled,
 * the part of each name that matches filterText is coloured. Only the first row shows the category
 * bar, and the last row hides its divider.
 */
package app.contacts.adapter2;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.friends.FriendList2;
import app.util.AsyncImageLoader;
import app.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

public class GroupMemberAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public FriendList2 friends;
    public Context context;
    /**
     * Keyed by userId; a missing key counts as unselected, see isSelected.
     */
    public HashMap<Long, Boolean> selectedMap;
    public AsyncImageLoader avatarLoader;
    public SelectionListener listener;
    public GroupMemberViewHolder viewHolder;

    public String filterText = "";
    public boolean highlightEnabled = false;

    public HashMap<Long, Boolean> getSelectedMap() {
        return selectedMap;
    }

    /**
     * Replaces any earlier map, so calling this again drops all selections; every current friend
     * starts as false.
     */
    public final void initSelection() {
        selectedMap = new HashMap<>();
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            // false by default
            selectedMap.put(friend.userId, false);
        }
    }

    public interface SelectionListener {
        void onSelectionChanged(boolean selected);
    }

    public GroupMemberAdapter(Context context, FriendList2 friends, SelectionListener listener) {
        this.context = context;
        this.friends = friends;
        this.avatarLoader = new AsyncImageLoader(context, R.drawable.contact_friend_bg);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        initSelection();
    }

    @Override
    public int getCount() {
        if (null == friends) {
            return 0;
        } else {
            return friends.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (null == convertView) {
            viewHolder = new GroupMemberViewHolder();
            view = inflater.inflate(R.layout.smsinvitefriend_item, null);

            viewHolder.nameView = (TextView) view.findViewById(R.id.contacts_item_name_textView);
            viewHolder.avatarView = (ImageView) view.findViewById(R.id.group_add_member_item_imageView);
            viewHolder.checkView = (ImageView) view.findViewById(R.id.group_add_member_item_iv);
            viewHolder.categoryView = (TextView) view.findViewById(R.id.item_category_textView);
            viewHolder.dividerView = (ImageView) view.findViewById(R.id.null_imageView);
            viewHolder.alphaBar = (RelativeLayout) view.findViewById(R.id.item_alpha_bar);
            viewHolder.categoryBar = (RelativeLayout) view.findViewById(R.id.item_category_bar);

            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (GroupMemberViewHolder) view.getTag();
        }

        // Each bind resets every varying part, since a recycled row may still carry another
        // friend's state.
        Friend friend = (Friend) getItem(position);
        avatarLoader.displayImage(viewHolder.avatarView, friend.phoId);
        setHighlightedName(viewHolder.nameView, friend.getName());
        // The row click listener finds the user id through this tag, so it must be set before a
        // click can arrive.
        viewHolder.checkView.setTag(friend.userId);
        // Keeps the tick image from taking touches, so a tap anywhere on the row reaches
        // checkClickListener.
        viewHolder.checkView.setClickable(false);
        boolean selected = isSelected(friend.userId);
        updateCheckIcon(viewHolder.checkView, selected);
        view.setOnClickListener(checkClickListener);
        // Both bars are hidden first and only the first row shows the category bar again, so a
        // recycled first-row view does not leave a header on a later row.
        viewHolder.categoryBar.setVisibility(View.GONE);
        viewHolder.alphaBar.setVisibility(View.GONE);
        if (position == 0) {
            viewHolder.categoryBar.setVisibility(View.VISIBLE);
            viewHolder.categoryView.setText(context.getString(R.string.cysano_friend));
        }

        // Hides the divider under the last row only.
        if (position == getCount() - 1) {
            viewHolder.dividerView.setVisibility(View.GONE);
        } else {
            viewHolder.dividerView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public final boolean isSelected(long userId) {
        // Users not in the map, such as friends added through setFriends after initSelection, read
        // as unselected.
        Boolean ret = selectedMap.get(userId);
        return (null == ret) ? false : ret;
    }

    public final boolean hasSelection() {
        // Returns as soon as one selected entry is found; an empty map gives false.
        for (Map.Entry<Long, Boolean> item : selectedMap.entrySet()) {
            if (item.getValue())
                return true;
        }
        return false;
    }

    /**
     * Does not touch selectedMap or redraw the list.
     */
    public void setFriends(FriendList2 f) {
        this.friends = f;
    }

    public final void updateCheckIcon(ImageView iv, boolean selected) {
        if (selected) {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(R.drawable.sms_invite_friend_select);
        } else {
            // INVISIBLE keeps the tick's space in the layout, so names stay aligned whether or not
            // the row is ticked.
            iv.setVisibility(View.INVISIBLE);
        }
    }

    public View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // v is the tapped row, so the tick image and its user id tag are looked up within it.
            ImageView iv = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
            long userId = (Long) iv.getTag();
            boolean selected = !isSelected(userId);
            selectedMap.put(userId, selected);
            updateCheckIcon(iv, selected);
            boolean hasSelection = hasSelection();
            // Reports whether any friend is selected after the toggle, not the state of the tapped
            // friend.
            listener.onSelectionChanged(hasSelection);
        }
    };

    public class GroupMemberViewHolder {
        public TextView nameView;
        public ImageView checkView;
        public ImageView avatarView;
        public TextView categoryView;
        public ImageView dividerView;
        public RelativeLayout alphaBar;
        public RelativeLayout categoryBar;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /**
     * The new filter takes effect the next time rows are bound, because the list is not redrawn
     * here.
     */
    public void setFilterText(String text) {
        filterText = text;
    }

    /**
     * Colours only the first case-insensitive match of filterText in the name. For example, the
     * name "Alice" with filter "LI" finds "li" at index 1 and colours characters 1 to 3. With
     * highlighting off or an empty filter the plain name is set, and a name without a match is set
     * uncoloured.
     */
    public final void setHighlightedName(TextView nameView, String name) {
        if (!highlightEnabled || TextUtil.isEmpty(filterText)) {
            nameView.setText(name);
            return;
        }

        String filter = filterText.toLowerCase();
        int index = name.toLowerCase().indexOf(filter);
        SpannableString s = new SpannableString(name);
        if (-1 != index) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_3095fc));
            s.setSpan(colorSpan, index, index + filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        nameView.setText(s);
    }
}
