package app.contacts.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.Contact;
import app.contacts.search.ContactSearchUtils;
import app.util.AsyncImageLoader;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactListAdapter2 extends BaseAdapter implements AbsListView.OnScrollListener {




    private Context context;
    private ArrayList<ContactItem> items;
    /**
     * Set only in the constructor. updateItems replaces items but not this list, so the selection
     * methods keep working against the constructor's list.
     */
    private ArrayList<ContactItem> currentItems;


    private ImageLoader thumbLoader;
    private AsyncImageLoader friendAvatarLoader;
    private ContactPhotoLoader photoLoader;


    /**
     * Keys come from the row icon's tag, which bindView sets to item.id. The value repeats the
     * key, so only presence matters. The range checks below compare these keys with list indices.
     */
    private HashMap<Integer, Integer> selectedPositions = new HashMap<>();
    private int initialPinnedCount;
    private int selectedCount = 0;
    private SelectionListener listener;

    // 记录字符在 ArrayList 中存放的位置
    private HashMap<String, Integer> alphaIndexer = new HashMap<>();

    private int sectionOffset;
    private int ungroupedCount;
    private LayoutInflater inflater;


    public interface SelectionListener {
        void onSelectionEmpty();
        void onSelectionChanged();
    }

    public static class ContactItem {
        public Contact contactInfo;
        public Friend friend;
        public int type; // 1: friend, 2: hidden contact, 3: device contact
        public int id;
    }

    public ContactListAdapter2(Context context, ArrayList<ContactItem> items, int initialPinnedCount,
                               int ungroupedCount, QuickAlphabeticBar alpha) {
        this.context = context;
        this.items = items;
        this.friendAvatarLoader = new AsyncImageLoader(context, R.drawable.contact_friend_bg);
        this.photoLoader = new ContactPhotoLoader(context, R.drawable.contact_friend_bg);
        this.thumbLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
        this.sectionOffset = initialPinnedCount;
        this.initialPinnedCount = initialPinnedCount;
        this.ungroupedCount = ungroupedCount;
        this.currentItems = items;
        this.inflater = LayoutInflater.from(this.context);

        // The index is built only when device contacts follow the friend and hidden sections.
        if ((initialPinnedCount + ungroupedCount) < items.size()) {
            buildAlphaIndex(alpha);
        }
    }

    /**
     * Maps each index letter to the first position where it occurs among device contacts. Example:
     * letters A, A, B at positions 5, 6, 7 give A→5 and B→7. A null bar leaves the index empty.
     */
    private void buildAlphaIndex(QuickAlphabeticBar alpha) {

        if (alpha == null) return;

        int n = items.size();

        // Device contacts start after the friends and hidden contacts. Every item from here on
        // must have a contactInfo.
        for (int i = sectionOffset + ungroupedCount; i < n; i++) {
            String index = ContactSearchUtils.getIndexLetter(items.get(i).contactInfo.sortKey);
            if (!alphaIndexer.containsKey(index)) {
                alphaIndexer.put(index, i);
            }
        }
        alpha.setAlphaIndexer(alphaIndexer);
    }

    public void updateItems(ArrayList<ContactItem> items0, int initialPinnedCount0, int ungroupedCount0,
                            QuickAlphabeticBar alpha) {
        this.items = items0;
        this.sectionOffset = initialPinnedCount0;
        this.ungroupedCount = ungroupedCount0;
        this.notifyDataSetChanged();
        alphaIndexer.clear();
        buildAlphaIndex(alpha);
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) return null;
        if (position > -1 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (items == null) return -1;
        if (position > -1 && position < items.size()) {
            return items.get(position).id;
        }
        return -1;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ContactViewHolder holder;
        row = obtainRowView(row);
        holder = (ContactViewHolder) row.getTag();
        bindView(position, row, holder);
        return row;
    }

    private View obtainRowView(View v) {
        ContactViewHolder holder;
        if (v == null) {
            // Creates a new Holder for a new row.
            holder = new ContactViewHolder();
            // Inflate a new view for the row
            v = inflater.inflate(R.layout.addnewcirclemember_item, null);
            // Caches the row's subviews for later use.
            holder.nameText = (TextView) v.findViewById(R.id.group_add_member_item_textview);
            holder.avatarView = (ImageView) v.findViewById(R.id.group_add_member_item_imageView);
            holder.selectIcon = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
            holder.alphaBar = (RelativeLayout) v.findViewById(R.id.item_alpha_bar);
            holder.alphaText = (TextView) v.findViewById(R.id.item_alpha_textView);
            holder.categoryBar = (RelativeLayout) v.findViewById(R.id.item_category_bar);
            holder.categoryText = (TextView) v.findViewById(R.id.item_category_textView);
            // Attaches the holder to the row
            v.setTag(holder);
        } else {
            // Go ahead and reuse the recycled row view
            holder = (ContactViewHolder) v.getTag();
            // Both bars are reset here because recycled rows keep the visibility from their last
            // item. bindView hides them per item.
            holder.alphaBar.setVisibility(View.VISIBLE);
            holder.categoryBar.setVisibility(View.VISIBLE);
        }
        return v;
    }

    class ContactViewHolder {
        TextView nameText;
        RelativeLayout alphaBar;
        TextView alphaText;
        RelativeLayout categoryBar;
        TextView categoryText;
        ImageView selectIcon;
        ImageView avatarView;
    }

    private void bindView(int position, View view, ContactViewHolder holder) {

        // getItem returns null outside the range, and this method dereferences the result, so only
        // valid positions may be bound.
        ContactItem item = (ContactItem) getItem(position);
        // The click listener reads this tag back, so it must be rebound on every reuse. Because
        // the icon is not clickable, a tap on it falls through to the row's listener.
        holder.selectIcon.setTag(item.id);
        holder.selectIcon.setClickable(false);
        boolean checked = isChecked(item.id);
        updateCheckIcon(holder.selectIcon, checked);
        view.setOnClickListener(itemClickListener);

        // Each section shows its header only on its first row: friends at 0, hidden contacts at
        // sectionOffset, device contacts at sectionOffset + ungroupedCount. Only device contacts
        // get a letter bar.
        switch (item.type) {
            case 1: {
                Friend friend = item.friend;
                holder.alphaBar.setVisibility(View.GONE);
                bindCategoryBar(position, 0, R.string.cysano_friend, holder);
                friendAvatarLoader.displayImage(holder.avatarView, friend.phoId);
                holder.nameText.setText(friend.getName());
                break;
            }
            case 2:
            {
                Contact jchat = item.contactInfo;
                bindCategoryBar(position, sectionOffset, R.string.contacts_hidden_contacts, holder);
                holder.alphaBar.setVisibility(View.GONE);
                thumbLoader.setImageWithDiskCache(holder.avatarView, jchat.groupId);
                holder.nameText.setText(jchat.getName(context));
                break;
            }
            case 3: {
                Contact jchat = item.contactInfo;
                bindCategoryBar(position, sectionOffset + ungroupedCount, R.string.pull_in_contacts_visible, holder);
                bindAlphaBar(jchat, position, holder);
                photoLoader.requestPhoto(holder.avatarView, jchat.photoId);
                holder.nameText.setText(jchat.getName(context));
                break;
            }
        }
    }

    /**
     * Shows the letter bar only when the letter differs from the previous row's. Example: letters
     * A, A, B show bars on the first A and on B. Past the first device contact, the previous row
     * is also a device contact, so its contactInfo can be read.
     */
    private void bindAlphaBar(Contact jchat, int position, ContactViewHolder holder) {
        String curr = ContactSearchUtils.getIndexLetter(jchat.sortKey);
        String prev = "";
        if (position != sectionOffset + ungroupedCount) {
            int prevIndex = position - 1;
            prev = prevIndex >= 0 ? (ContactSearchUtils.getIndexLetter(items.get(prevIndex).contactInfo.sortKey)) : " ";
        }
        // the first device contact has no previous letter, so its letter bar is shown
        if (prev.equals(curr)) {
            holder.alphaBar.setVisibility(View.GONE);
        } else {
            holder.alphaBar.setVisibility(View.VISIBLE);
            holder.alphaText.setText(curr);
        }
    }

    /**
     * Example: with offset 3, only row 3 shows the title and every other row hides the bar.
     */
    private void bindCategoryBar(int position, int offset, int title, ContactViewHolder holder) {
        if (position == offset) {
            holder.categoryBar.setVisibility(View.VISIBLE);
            holder.categoryText.setText(title);
        } else {
            holder.categoryBar.setVisibility(View.GONE);
        }
    }

    private boolean isChecked(int position) {
        Integer checked = selectedPositions.get(position);
        return checked != null;
    }

    /**
     * Example: 2 pinned rows and 10 items make keys 2 to 9 selectable.
     */
    private boolean isSelectable(int position) {
        return position >= initialPinnedCount && position < currentItems.size();
    }

    /**
     * Toggles the key stored in the icon's tag, then reports to the listener. The listener checks
     * read selectedCount from before this click, while countSelectedInRange already includes it.
     * Example: one in-range item selected and then unchecked: selectedCount is 1 and the in-range
     * count is 0, so onSelectionChanged fires and the count drops to 0. Keys below
     * initialPinnedCount change the map but never the count or the listener.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView imgv = (ImageView) view.findViewById(R.id.group_add_member_item_iv);
            int position = (Integer) imgv.getTag();
            boolean checked = !isChecked(position);
            updateCheckIcon(imgv, checked);

            if (checked) {
                selectedPositions.put(position, position);
            } else {
                selectedPositions.remove(position);
            }

            if (isSelectable(position)) {
                if (selectedCount == 0) {
                    if (listener != null) {
                        listener.onSelectionEmpty();
                    }
                } else {
                    if (countSelectedInRange() == 0) {
                        if (!checked) {
                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                        }
                    }
                }
                if (checked) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }
            }
        }
    };

    private int countSelectedInRange() {
        int selected = 0;
        boolean hasResults = currentItems.size() != initialPinnedCount;
        if (hasResults && !selectedPositions.isEmpty()) {
            Iterator<Integer> positions = selectedPositions.keySet().iterator();
            int resultsEnd = currentItems.size();
            while (positions.hasNext()) {
                int position = positions.next();
                if (position >= initialPinnedCount && position < resultsEnd) {
                    selected++;
                }
            }
        }
        return selected;
    }

    /**
     * Returns null, not an empty list, when nothing lies past the pinned rows or nothing is
     * selected. Items come in hash-key order, not list order.
     */
    public ArrayList<ContactItem> getSelectedItems() {
        ArrayList<ContactItem> selectedItems = null;
        boolean hasResults = currentItems.size() != initialPinnedCount;
        if (hasResults && !selectedPositions.isEmpty()) {
            selectedItems = new ArrayList<>();
            Iterator<Integer> positions = selectedPositions.keySet().iterator();
            int resultsEnd = currentItems.size();
            while (positions.hasNext()) {
                int position = positions.next();
                if (position >= initialPinnedCount && position < resultsEnd) {
                    selectedItems.add(currentItems.get(position));
                }
            }
        }
        return selectedItems;
    }

    /**
     * Counts every key, including those among the pinned rows, unlike countSelectedInRange.
     */
    public int getSelectionSize() {
        return selectedPositions.size();
    }

    /**
     * Covers keys in [0, initialPinnedCount). Returns null when there are no pinned rows or no
     * selection.
     */
    public ArrayList<ContactItem> getSelectedInitialItems() {
        ArrayList<ContactItem> initialSelected = null;
        boolean initialListIsNotEmpty = initialPinnedCount != 0;
        if (initialListIsNotEmpty && !selectedPositions.isEmpty()) {
            initialSelected = new ArrayList<>();
            for (int position : selectedPositions.keySet()) {
                if (position > -1 && position < initialPinnedCount) {
                    initialSelected.add(currentItems.get(position));
                }
            }
        }
        return initialSelected;
    }

    private void updateCheckIcon(ImageView c, boolean checked) {
        if (checked) {
            c.setImageResource(R.drawable.group_check_on);
        } else {
            c.setImageResource(R.drawable.group_check);
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void pauseImageLoading() {
        photoLoader.pause();
        friendAvatarLoader.pause();
    }

    public void resumeImageLoading() {
        photoLoader.resume();
        friendAvatarLoader.resume();
    }

    public void recycleImages() {
        photoLoader.shutdown();
        friendAvatarLoader.shutdown();
    }

    /**
     * Removes only keys in the selectable range, so selections among the pinned rows survive.
     * Iterator.remove avoids a ConcurrentModificationException. The notify redraws the check
     * icons.
     */
    public void clearSelection() {
        selectedCount = 0;
        int endOfRange = currentItems.size();
        Iterator<Integer> i = selectedPositions.keySet().iterator();
        while (i.hasNext()) {
            int pos = i.next();
            if (pos >= initialPinnedCount && pos < endOfRange) {
                i.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loads pause while flinging and resume when idle. A touch scroll leaves them as
        // they are.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            resumeImageLoading();
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            pauseImageLoading();
        }
    }
}
