/*
 * Lists selectable entries of three kinds in one list view: friends (type 1) and two kinds of
 * contacts (types 2 and 3), each kind headed by a category bar at one fixed position. getView
 * reuses or inflates a row through obtainItemView, then bindItem fills it by type, loading avatars
 * through one of three image loaders and highlighting the filter match in the name. Tapping a
 * friend toggles it in checkedStates; tapping either contact type stores selectedFriend and opens
 * a dialog or a number-picking screen depending on selectMode. buildAlphaIndex maps index letters
 * to positions for the letter bar, and scrolling pauses and resumes image loading.
 */
package app.choosefriend;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.choosefriend.ContactListAdapter.ContactItem;
import app.telvivex.db.TelviVexTableOperation;
import app.friends.FriendList2;
import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.search.ContactSearchUtils;
import app.util.AsyncImageLoader;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.PremiumDialogs;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.friends.ChooseFriendActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseForRestActivity;

public class ChooseFriendAdapter extends BaseAdapter implements OnScrollListener {

    public ChooseFriendActivity activity;

    /**
     * Backing list for all three item types; a null list makes getCount 0 and getItem null.
     */
    public ArrayList<ContactItem> items;

    public AsyncImageLoader avatarLoader;
    public ContactPhotoLoader phoneLoader;
    public ImageLoader thumbnailLoader;
    /**
     * Maps each index letter to the first position that has it; filled by buildAlphaIndex and
     * cleared in updateData.
     */
    public HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

    /**
     * the latest filter, used to highlight the matching part of the names.
     */
    public String filterText = "";

    /**
     * Names are highlighted only while this is true and filterText is non-empty.
     */
    public boolean highlightMatch = false;
    /**
     * Keyed by friend userId; initCheckedStates rebuilds it with every friend unchecked.
     */
    public HashMap<Long, Boolean> checkedStates;
    /**
     * 0 makes a contact tap open a dialog; any other value launches the number selection screen.
     */
    public int selectMode;
    public Contact selectedFriend;

    public FriendList2 friends;

    /**
     * Position at which the type 2 category bar is shown.
     */
    public int categoryIndex;

    /**
     * Offset from categoryIndex to the position of the type 3 category bar; buildAlphaIndex also
     * starts counting at categoryIndex + start.
     */
    public int start;

    public ChooseFriendAdapter(ChooseFriendActivity activity, ArrayList<ContactItem> items, int categoryIndex,
            int start, FriendList2 friends, QuickAlphabeticBar mAlphaBar) {

        this.activity = activity;
        this.items = items;
        avatarLoader = new AsyncImageLoader(activity, R.drawable.contact_friend_bg);
        phoneLoader = new ContactPhotoLoader(activity, R.drawable.contact_friend_bg);
        thumbnailLoader = new ImageLoader(activity, R.drawable.contact_friend_bg);
        this.categoryIndex = categoryIndex;
        this.start = start;
        this.friends = friends;
        // Must follow the friends assignment above, since it iterates friends.
        initCheckedStates();
        // The letter index is built only when start lies inside the list; updateData rebuilds it
        // without this check.
        if (this.start < items.size()) {
            buildAlphaIndex(mAlphaBar);
        }
    }

    @Override
    public int getCount() {
        int result = 0;
        if (items == null) {
            result = 0;
        } else {
            result = items.size();
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        // Any position outside the list, including negative ones, gives null rather than throwing.
        Object result = null;
        if (items == null) {
            result = null;
        } else if (position > -1 && position < items.size()) {
            result = items.get(position);
        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        long result = -1L;
        if (items == null) {
            result = -1;
        } else if (position > -1 && position < items.size()) {
            // The id is just the position, so ids shift whenever items change.
            result = position;
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View contentView = null;
        ItemViewHolder holder = null;

        // obtainItemView always returns a view whose tag is an ItemViewHolder, which is read back
        // here.
        contentView = obtainItemView(convertView);
        holder = (ItemViewHolder) contentView.getTag();
        bindItem(position, contentView, holder);

        return contentView;
    }

    public HashMap<Long, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public final View obtainItemView(View view) {

        View result = null;
        ItemViewHolder holder = null;

        // A new row has its child views looked up once and kept in the tag, so recycled rows skip
        // findViewById.
        if (view == null) {
            holder = new ItemViewHolder();
            result = LayoutInflater.from(activity).inflate(R.layout.choose_friend_adapter_item, null);
            holder.nameView = (TextView) result.findViewById(R.id.choose_friend_item_friend_name_textview);
            holder.avatarView = (ImageView) result.findViewById(R.id.choose_friend_item_head_imageView);
            holder.categoryBar = (RelativeLayout) result.findViewById(R.id.item_category_bar);
            holder.categoryText = (TextView) result.findViewById(R.id.item_category_textView);
            holder.rightContainer = (RelativeLayout) result.findViewById(R.id.group_add_member_item_right_relativelayout);
            holder.checkView = (ImageView) result.findViewById(R.id.group_add_member_item_iv);
            holder.rowLayout = (RelativeLayout) result.findViewById(R.id.choose_friend_item_relativelayout);
            holder.emptyIcon = (ImageView) result.findViewById(R.id.iv_null_msg_choose_friend);
            result.setTag(holder);
        } else {
            result = view;
            holder = (ItemViewHolder) result.getTag();
            // A recycled row may have had its category bar hidden; it is reset here before
            // bindItem decides again.
            holder.categoryBar.setVisibility(View.VISIBLE);
        }

        return result;
    }

    public static class ItemViewHolder {
        public TextView nameView;
        public ImageView avatarView;
        public RelativeLayout categoryBar;
        public TextView categoryText;
        public RelativeLayout rightContainer;
        public ImageView checkView;
        public RelativeLayout rowLayout;
        public ImageView emptyIcon;
    }

    public Contact getSelectedFriend() {
        return selectedFriend;
    }

    public final void initCheckedStates() {
        // Discards any earlier choices; each friend in friends starts unchecked under its userId.
        checkedStates = new HashMap<Long, Boolean>();
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            checkedStates.put(friend.userId, false);
        }
    }

    /**
     * The next item is looked up only while position + 1 < size. For example, with 5 items,
     * row 4 gets no next item and so hides emptyIcon.
     */
    public final void bindItem(final int position, View convertView, final ItemViewHolder holder) {
        final ContactItem item = (ContactItem) getItem(position);
        // Clears a listener left from the row's earlier use, so a row whose item is null stays
        // unclickable.
        holder.rowLayout.setOnClickListener(null);

        ContactItem nextItem = null;
        if ((position + 1) < items.size()) {
            nextItem = (ContactItem) getItem(position + 1);
        }

        if (item != null) {
            setRightVisibility(item.itemType, holder);

            // This tag is how itemClickListener finds the item for a tapped row.
            holder.checkView.setTag(item);
            holder.rowLayout.setOnClickListener(itemClickListener);

            holder.emptyIcon.setVisibility(View.VISIBLE);

            switch (item.itemType) {
                case 1:
                    Friend friend = item.friend;

                    // The friends category bar appears only at position 0.
                    showCategory(position, 0, R.string.cysano_friend, holder);

                    // Load friend's avatar
                    if (friend.phoId == 0) {
                        // When phoId is 0 the default drawable is set directly instead of starting
                        // a load.
                        holder.avatarView.setImageResource(R.drawable.contact_friend_bg);
                    } else {
                        avatarLoader.displayImage(holder.avatarView, friend.phoId);
                    }

                    // Set friend's name
                    setHighlightedText(holder.nameView, friend.getName());
                    // The icon only displays state; taps reach rowLayout's listener, which updates
                    // it.
                    holder.checkView.setClickable(false);
                    boolean isChecked = isCheckedId(friend.userId);
                    setCheckIcon(holder.checkView, isChecked);

                    // The icon stays only when the next row has the same type; for example, the
                    // last friend before the first type 2 row hides it.
                    if (nextItem != null && nextItem.itemType == item.itemType) {
                        holder.emptyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.emptyIcon.setVisibility(View.GONE);
                    }

                    break;
                case 2: {
                    Contact contact = item.contact;

                    showCategory(position, categoryIndex, R.string.contacts_hidden_contacts, holder);

                    // Load contact's avatar.
                    thumbnailLoader.setImageWithDiskCache(holder.avatarView, contact.contactId);
                    // Set contact's name.
                    setHighlightedText(holder.nameView, contact.displayName);
                    PhoneNumber2 phoneNumber = contact.numbers.get(0);

                    if (nextItem != null && nextItem.itemType == item.itemType) {
                        holder.emptyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.emptyIcon.setVisibility(View.GONE);
                    }

                    break;
                }
                case 3: {
                    Contact deviceContact = item.contact;

                    // For example, categoryIndex 5 and start 3 put the type 3 bar on row 8.
                    showCategory(position, categoryIndex + start, R.string.pull_in_contacts_visible, holder);

                    updateSectionLetter(deviceContact, position, holder);

                    // Load contact's avatar.
                    phoneLoader.requestPhoto(holder.avatarView, deviceContact.photoId);
                    // Set contact's name.
                    setHighlightedText(holder.nameView, deviceContact.displayName);
                    List<PhoneNumber2> deviceNumbers = deviceContact.numbers;
                    PhoneNumber2 deviceNumber = deviceNumbers.get(0);

                    if (nextItem != null && nextItem.itemType == item.itemType) {
                        holder.emptyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.emptyIcon.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final boolean isCheckedId(long userId) {
        Boolean flagObject = checkedStates.get(userId);
        // A userId missing from checkedStates, such as a friend added after initCheckedStates,
        // reads as unchecked.
        return (flagObject == null) ? false : flagObject.booleanValue();
    }

    public void pauseImages() {
        // Be sure to pause to avoid ANR & UI freeze.
        phoneLoader.pause();
        avatarLoader.pause();
    }

    public void resumeImages() {
        // We resume the threads instead of creating new ones.
        phoneLoader.resume();
        avatarLoader.resume();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fling pauses phoneLoader and avatarLoader and idle resumes them; touch scrolling leaves
        // them as they were.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                resumeImages();
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                pauseImages();
                break;
            default:
                break;
        }
    }

    /**
     * Show category bar.
     *
     * @param position - adapter position to show category
     * @param index - indicate the category's index
     * @param resId - resource to show
     * @param holder - view to set
     */
    public final void showCategory(int position, int index, int resId, final ItemViewHolder holder) {
        // Only the exact position gets the bar with the given text; every other row of that type
        // hides it, which also undoes a bar that a recycled row had shown.
        if (position == index) {
            holder.categoryBar.setVisibility(View.VISIBLE);
            holder.categoryText.setText(resId);
        } else {
            holder.categoryBar.setVisibility(View.GONE);
        }

    }

    public void setHighlightMatch(boolean highlightMatch) {
        this.highlightMatch = highlightMatch;
    }

    /**
     * Refresh data adapter
     *
     * @param items - item list
     * @param categoryIndex-category index
     * @param start - position to start
     * @param alphaBar - index letter bar
     */
    public void updateData(ArrayList<ContactItem> items, int categoryIndex, int start, QuickAlphabeticBar alphaBar) {
        this.items = items;
        this.categoryIndex = categoryIndex;
        this.start = start;

        // notify adapter
        this.notifyDataSetChanged();

        // re-build index
        alphaIndex.clear();
        // Rebuilt after notifying, from the new categoryIndex and start; a null alphaBar leaves
        // alphaIndex empty.
        buildAlphaIndex(alphaBar);
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Look up the index letters of this item and of the item before it.
     */
    public final void updateSectionLetter(Contact contact, int position, final ItemViewHolder holder) {
        ContactSearchUtils.getIndexLetter(contact.sortKey);
        if (position != categoryIndex) {
            int last = position - 1;
            if (last >= 0) {
                ContactSearchUtils.getIndexLetter(items.get(last).contact.sortKey);
            }

        }

    }

    /**
     * Match and set string with a different color.
     * @param view - TextView to set
     * @param origin - original text to match
     */
    public final void setHighlightedText(TextView view, String origin) {
        // Matching is case-insensitive and colors only the first occurrence; for filter "an" and
        // name "Dana", the lowercase index is 1 and the span covers characters 1 to 3.
        if (highlightMatch && !TextUtil.isEmpty(filterText)) {
            String lowerKeyword = filterText.toLowerCase();
            String lowerText = origin.toLowerCase();
            int index = lowerText.indexOf(lowerKeyword);
            SpannableString spanText = new SpannableString(origin);
            if (-1 != index) {
                spanText.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_3095fc)), index,
                        index + filterText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            view.setText(spanText);
        } else {
            view.setText(origin);
        }

    }

    /**
     * Set the visibility for the icons in the right side of the view.
     */
    public final void setRightVisibility(int itemtype, ItemViewHolder holder) {
        // Type 1 shows the right container with the check icon, types 2 and 3 hide it, and any
        // other type leaves both views as they were.
        switch (itemtype) {
            case 1:
                holder.rightContainer.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.rightContainer.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.rightContainer.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Build index for certain lists.
     *
     * @param alphaBar - AlphaBar to set index
     */
    public final void buildAlphaIndex(QuickAlphabeticBar alphaBar) {
        if (alphaBar == null) {
            return;
        }
        // Items before categoryIndex + start are skipped, and the first position for each letter wins. For
        // example, "Adam" at 7 and "Alex" at 8 map A to 7.
        int size = items.size();
        for (int i = this.categoryIndex + this.start; i < size; i++) {
            // Rows without a contact add no letter.
            if (items != null && items.get(i) != null && items.get(i).contact != null) {
                String letter = ContactSearchUtils.getIndexLetter(items.get(i).contact.sortKey);
                if (!alphaIndex.containsKey(letter)) {
                    alphaIndex.put(letter, i);
                }
            }
        }
        alphaBar.setAlphaIndexer(alphaIndex);
    }

    /**
     * Set check state icon
     *
     * @param view - check icon
     * @param isChecked - whether is checked
     */
    public final void setCheckIcon(ImageView view, boolean isChecked) {
        if (isChecked) {
            view.setImageResource(R.drawable.sms_invite_friend_select);
        } else {
            view.setImageResource(R.drawable.null_bg);
        }
    }



    /**
     * Set on each bound row as v; the item comes from the tag that bindItem left on the row's
     * check view.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView checkView = (ImageView) v.findViewById(R.id.group_add_member_item_iv);
            ContactItem entry = (ContactItem) checkView.getTag();

            switch (entry.itemType) {
                case 1: {
                    Friend friend = entry.friend;
                    long userId = friend.userId;
                    // Flips the stored state and redraws the icon at once, without rebinding the
                    // list.
                    boolean checked = !isCheckedId(userId);
                    checkedStates.put(userId, checked);
                    setCheckIcon(checkView, checked);
                }
                    break;
                case 2: {
                    Contact hiddenContact = entry.contact;
                    // Stored before branching, so getSelectedFriend returns it in both modes.
                    selectedFriend = hiddenContact;
                    if (selectMode == 0) {
                        Contact selectFriend = getSelectedFriend();
                        if (selectFriend != null && selectFriend.numbers != null) {
                            // Only the first number is passed to the dialog.
                            PremiumDialogs.showChooseFriendDialog(activity, selectFriend.numbers.get(0).number);
                        }
                    } else {
                        String queryId = "query_text";
                        // Started for result with request code 2; the phone list is read for the
                        // activity's authorityId and the same query id that is sent as title.
                        Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseForRestActivity.class);
                        intent.putExtra("from", "ChooseFriendActivity");
                        intent.putExtra("is_show_sim", true);
                        intent.putExtra("title", queryId);
                        intent.putParcelableArrayListExtra("phone_list", TelviVexTableOperation.getAllPhoneBeansForUser(
                                activity.authorityId + "", queryId));
                        activity.startActivityForResult(intent, 2);
                    }
                }
                    break;
                case 3: {
                    Contact deviceContact = entry.contact;
                    selectedFriend = deviceContact;
                    if (selectMode == 0) {
                        // Unlike type 2, mode 0 here opens the buy-number dialog, and the picker
                        // below gets is_show_sim false.
                        activity.showBuyPhoneNumberDialog();
                    } else {
                        String queryId = "query_text";
                        Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseForRestActivity.class);
                        intent.putExtra("from", "ChooseFriendActivity");
                        intent.putExtra("is_show_sim", false);
                        intent.putExtra("title", queryId);
                        intent.putParcelableArrayListExtra("phone_list", TelviVexTableOperation.getAllPhoneBeansForUser(
                                activity.authorityId + "", queryId));
                        activity.startActivityForResult(intent, 2);
                    }

                }
                    break;
                default:
                    break;
            }
        }
    };

}
