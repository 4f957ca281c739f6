/*
 * Backs a contact-picker list whose rows fall into four kinds (friends, circles, hidden contacts
 * and normal contacts) held in one flat list. The section sizes passed in set the position at
 * which each kind's header bar appears and where the alphabet index starts scanning. getView
 * reuses or inflates a row, then bindItem fills in its avatar, name and header and attaches one
 * shared click listener. A click either opens a chat and finishes the activity, or hands off to a
 * phone-number picker. Scroll state pauses and resumes two of the three image loaders, and
 * searching plus searchKeyword decide whether names are highlighted.
 */
package app.chat.listview.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.contacts.Contact;
import app.contacts.PhoneNumber2;
import app.contacts.search.ContactSearchUtils;
import app.friends.GroupInfo;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.util.AsyncImageLoader;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChooseAllContactsActivity.ContactListItem;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;

/**
 * The adapter only throttles image loading if it is also registered as the list's scroll listener,
 * not just as its adapter.
 */
public class ChooseContactsAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    /**
     * Kept as the list instance the caller passes, not a copy; getCount and getItem read it
     * directly.
     */
    public ArrayList<ContactListItem> items;
    public Activity activity;
    public AsyncImageLoader friendLoader;
    public ImageLoader circleLoader;
    public ContactPhotoLoader groupLoader;
    /**
     * friendCount, hiddenCount and circleCount are summed to find header positions and the first
     * normal contact, so they must match how many rows of each kind the list holds.
     */
    public int friendCount;
    public int circleCount;
    public int hiddenCount;
    /**
     * Turned into a string and used to look up the phone list handed to the number picker.
     */
    public int queryId;
    public Contact selectedItem;
    /**
     * A value of 0 makes a hidden or normal contact click open the simple number screen and
     * finish; any other value opens the picker for a result.
     */
    public int selectMode;
    public HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
    public boolean searching = false;
    public String searchKeyword = "";

    /**
     * This constructor never sets selectMode, which stays 0, and builds no alphabet index.
     */
    public ChooseContactsAdapter(Activity activity, ArrayList<ContactListItem> items, int friendCount, int circleCount, int hiddenCount,
        int queryId) {
        this.activity = activity;
        this.items = items;
        this.friendLoader = new AsyncImageLoader(activity, R.drawable.contact_friend_bg);
        this.groupLoader = new ContactPhotoLoader(activity, R.drawable.contact_friend_bg);
        this.circleLoader = new ImageLoader(activity, R.drawable.contact_friend_bg);
        this.friendCount = friendCount;
        this.circleCount = circleCount;
        this.hiddenCount = hiddenCount;
        this.queryId = queryId;
    }

    public ChooseContactsAdapter(Activity activity, ArrayList<ContactListItem> items, int friendCount, int circleCount, int hiddenCount,
        QuickAlphabeticBar alphaIndexView, int queryId, int selectMode) {
        this.activity = activity;
        this.items = items;
        this.friendLoader = new AsyncImageLoader(activity, R.drawable.contact_friend_bg);
        this.groupLoader = new ContactPhotoLoader(activity, R.drawable.contact_friend_bg);
        this.circleLoader = new ImageLoader(activity, R.drawable.contact_friend_bg);
        this.friendCount = friendCount;
        this.circleCount = circleCount;
        this.hiddenCount = hiddenCount;
        this.queryId = queryId;
        this.selectMode = selectMode;

        int itemSize = items.size();
        // The index is built only when at least one normal contact exists. For example, with 3
        // friends, 1 circle, 0 hidden and 6 items, 4 < 6, so it is built; with exactly 4 items it
        // is skipped.
        if ((circleCount + friendCount + hiddenCount) < itemSize) {// normal contacts is not empty
            buildAlphaIndex(alphaIndexView);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay tied to a contact once updateData
        // replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflateItemView(convertView);
        bindItem(position, view, (ViewHolder) view.getTag());
        return view;
    }

    /**
     * A new row is inflated without a parent and gets a ViewHolder as its tag. bindItem relies on
     * that tag being present on every row it receives.
     */
    public final View inflateItemView(View convertView) {
        View view = convertView;
        if (view == null) {
            ViewHolder holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(R.layout.choose_all_contacts_adapter_item, null);
            holder.nameView = (TextView) view.findViewById(R.id.choose_friend_item_friend_name_textview);
            holder.avatarView = (ImageView) view.findViewById(R.id.choose_friend_item_head_imageView);
            holder.categoryBar = (RelativeLayout) view.findViewById(R.id.item_category_bar);
            holder.categoryText = (TextView) view.findViewById(R.id.item_category_textView);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.choose_friend_item_relativelayout);
            view.setTag(holder);
        } else {
            ViewHolder holder = (ViewHolder) view.getTag();
            // A reused row may have had its header hidden. It is made visible here, and bindItem
            // then decides its final state.
            holder.categoryBar.setVisibility(View.VISIBLE);
        }
        return view;
    }

    public final void bindItem(int position, View view, ViewHolder holder) {
        ContactListItem item = (ContactListItem) getItem(position);
        // The item is stored on the row layout so the shared click listener can recover it from
        // the clicked view.
        holder.itemLayout.setTag(item);
        // The listener and avatar are cleared first so a reused row never keeps the previous
        // contact's click handler or picture. A null item leaves the row blank and unclickable.
        holder.itemLayout.setOnClickListener(null);
        holder.avatarView.setImageBitmap(null);
        if (item != null) {
            holder.itemLayout.setOnClickListener(itemClickListener);
            switch (item.itemType) {
                case ITEM_TYPE_FRIEND:
                    Friend friend = item.friend;
                    showCategoryBar(position, 0, R.string.cysano_friend, holder);
                    // When phoId is 0, the default drawable is set directly and the loader is not
                    // asked for anything.
                    if (friend.phoId == 0) {
                        holder.avatarView.setImageResource(R.drawable.contact_friend_bg);
                    } else {
                        friendLoader.displayImage(holder.avatarView, friend.phoId);
                    }
                    if (searching) {
                        highlightKeyword(holder.nameView, friend.getName());
                    } else {
                        holder.nameView.setText(friend.getName());
                    }
                    break;
                case ITEM_TYPE_HIDDEN:
                    Contact hiddenContact = item.group;
                    // Hidden contacts show their header at position friendCount + hiddenCount. For
                    // example, with 2 friends and 3 hidden contacts, the bar appears on row 5.
                    showCategoryBar(position, friendCount + hiddenCount, R.string.contacts_hidden_contacts, holder);
                    circleLoader.setImageWithDiskCache(holder.avatarView, hiddenContact.contactId);
                    if (searching) {
                        highlightKeyword(holder.nameView, hiddenContact.displayName);
                    } else {
                        holder.nameView.setText(hiddenContact.displayName);
                    }
                    PhoneNumber2 phone2 = hiddenContact.numbers.get(0);
                    break;
                case ITEM_TYPE_GROUP:
                    Contact group = item.group;
                    // Normal contacts get their header at the sum of all three section sizes, the
                    // same position buildAlphaIndex starts scanning from.
                    showCategoryBar(position, friendCount + hiddenCount + circleCount, R.string.pull_in_contacts_visible, holder);
                    groupLoader.requestPhoto(holder.avatarView, group.photoId);
                    if (searching) {
                        highlightKeyword(holder.nameView, group.displayName);
                    } else {
                        holder.nameView.setText(group.displayName);
                    }
                    PhoneNumber2 phoneNumber = group.numbers.get(0);
                    break;
                case ITEM_TYPE_CIRCLE:
                    GroupInfo info = item.stranger;
                    // With 2 friends, for example, the circles header sits on row 2.
                    showCategoryBar(position, friendCount, R.string.my_circles, holder);
                    holder.avatarView.setImageResource(R.drawable.circle);
                    // Circle names are always set as plain text, so they are never highlighted
                    // during a search.
                    holder.nameView.setText(info.groupName);
                    break;
            }
        }
    }

    public Contact getSelectedItem() {
        return selectedItem;
    }

    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This is the tag set in bindItem; the listener is only attached when that item was
            // non-null.
            ContactListItem item = (ContactListItem) view.getTag();
            switch (item.itemType) {
                case ITEM_TYPE_FRIEND:
                    Friend friend = item.friend;
                    if (friend != null) {
                        long userId = friend.userId;
                        Intent intent = new Intent(activity, ChatListViewActivity.class);
                        intent.putExtra("groupType", 0);// 单聊
                        // The id goes in as a string extra, so the chat screen has to read groupId
                        // as a string.
                        intent.putExtra("groupId", friend.userId + "");
                        // NEW_TASK with CLEAR_TOP brings an existing chat screen forward and
                        // closes the screens above it instead of stacking another. The picker then
                        // finishes itself.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    break;
                case ITEM_TYPE_HIDDEN:
                    Contact hiddenContact = item.group;
                    // The chosen contact is recorded before the picker starts, so getSelectedItem
                    // returns it afterwards.
                    selectedItem = hiddenContact;
                    startPhoneNumberPicker(hiddenContact, true);
                    break;
                case ITEM_TYPE_GROUP:
                    Contact group = item.group;
                    selectedItem = group;
                    startPhoneNumberPicker(group, false);
                    break;
                case ITEM_TYPE_CIRCLE:
                    GroupInfo userGroup = item.stranger;
                    if (userGroup != null) {
                        Intent intent = new Intent(activity, ChatListViewActivity.class);
                        intent.putExtra("from", false);
                        intent.putExtra("groupType", 3);// 群聊朋友圈聊天
                        intent.putExtra("groupId", userGroup.circleId + "");
                        intent.putExtra("groupName", userGroup.groupName);
                        intent.putExtra("groupOwnerId", UserSession.getInstance().getSettingsStore().userId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                    break;
            }
        }
    };

    /**
     * The phone list is looked up by queryId, and isShowSim is passed only on the non-zero
     * selectMode branch.
     */
    public final void startPhoneNumberPicker(Contact contact, boolean isShowSim) {
        if (selectMode == 0) {
            Intent intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseActivity.class);
            intent.putExtra("from", "ChooseFriendActivity");
            intent.putExtra("is_show_sim", isShowSim);
            intent.putExtra("title", "query_text");
            intent.putParcelableArrayListExtra("phone_list", TelviVexTableOperation.getAllPhoneBeansForUser(queryId + "",
                "query_text"));
            // The host activity sees request code 2 for this pick. This branch does not finish the
            // activity, so it stays open to receive the result.
            activity.startActivityForResult(intent, 2);
        }
    }

    public static class ViewHolder {
        public TextView nameView;
        public ImageView avatarView;
        public RelativeLayout categoryBar;
        public TextView categoryText;
        public RelativeLayout itemLayout;
    }

    /**
     * Only the group and friend loaders are paused and resumed; the circle loader keeps running
     * during a fling.
     */
    public void pauseLoading() {
        groupLoader.pause();
        friendLoader.pause();
    }

    public void resumeLoading() {
        groupLoader.resume();
        friendLoader.resume();
    }

    /**
     * These values must match ContactListItem.itemType. A row with any other value is only reset
     * in bindItem, and a click on it does nothing.
     */
    private final static int ITEM_TYPE_FRIEND = 1;
    private final static int ITEM_TYPE_HIDDEN = 2;
    private final static int ITEM_TYPE_GROUP = 3;
    private final static int ITEM_TYPE_CIRCLE = 4;

    /**
     * A row shows its section header only when its position equals the section's first position.
     * Every other row hides the bar with GONE so it takes no space.
     */
    public final void showCategoryBar(int position, int referencePosition, int titleId, ViewHolder holder) {
        if (position == referencePosition) {
            holder.categoryBar.setVisibility(View.VISIBLE);
            holder.categoryText.setText(titleId);
        } else {
            holder.categoryBar.setVisibility(View.GONE);
        }
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    /**
     * Items, friendCount, circleCount and hiddenCount are replaced. The alphabet index is not
     * rebuilt here.
     */
    public void updateData(ArrayList<ContactListItem> contactList, int friendsCount, int circleCount, int hiddenCount) {
        this.items = contactList;
        this.friendCount = friendsCount;
        this.circleCount = circleCount;
        this.hiddenCount = hiddenCount;
        notifyDataSetChanged();
    }

    public void setSearchKeyword(String searchText) {
        this.searchKeyword = searchText;
    }

    public final void highlightKeyword(TextView textView, String text) {
        // Text is highlighted only while searching with a non-empty keyword; otherwise it is set
        // plain. The match ignores case, and only the first occurrence is coloured.
        if (searching && !TextUtil.isEmpty(this.searchKeyword)) {
            // For example, keyword "An" on "Joanna": lowered, "an" is found in "joanna" at index
            // 2, so characters 2 and 3 of the original text are coloured.
            String keyword = this.searchKeyword.toLowerCase();
            String lowerCaseText = text.toLowerCase();
            int index = lowerCaseText.indexOf(keyword);
            SpannableString spannableString = new SpannableString(text);
            if (-1 != index) {
                spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_3095fc)), index, index + this.searchKeyword.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
        } else {
            textView.setText(text);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // SCROLL_STATE_TOUCH_SCROLL changes nothing, so the loaders stay in whatever state the
        // last idle or fling left them.
        if (scrollState == SCROLL_STATE_IDLE) {
            resumeLoading();
        } else if (scrollState == SCROLL_STATE_FLING) {
            pauseLoading();
        }
    }

    public final void buildAlphaIndex(QuickAlphabeticBar alphaIndexView) {
        if (alphaIndexView == null) {
            return;
        }
        int size = this.items.size();
        // Scanning starts past the friend, circle and hidden rows. For example, 2 + 1 + 3 gives
        // position 6 for the first normal contact.
        int index = circleCount + friendCount + hiddenCount;
        // skip to first normal contact
        for (int i = index; i < size; i++) {
            // Null items and items without a contact are skipped and get no index entry.
            if (this.items == null || this.items.get(i) == null || this.items.get(i).group == null)
                continue;
            String key = ContactSearchUtils.getIndexLetter(items.get(i).group.sortKey);
            // Only the first position per letter is kept. With Adam at 6, Alice at 7 and Bob at 8,
            // the map becomes A→6, B→8. Entries are never removed, so a later call keeps positions
            // from earlier data.
            if (!alphaIndexer.containsKey(key)) {
                alphaIndexer.put(key, i);
            }
        }
        alphaIndexView.setAlphaIndexer(alphaIndexer);
    }

    /**
     * Per-scroll callbacks are ignored; loading is governed only by scroll-state changes.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
