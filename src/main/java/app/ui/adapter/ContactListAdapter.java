/*
 * Feeds a ListView of contacts grouped under index-letter section headers. The constructor and the
 * setters build alphaIndexer, which maps each index letter to the first row with that letter, and
 * hand it to the QuickAlphabeticBar. getView reuses row views through ContactViewHolder and shows
 * call and message buttons only for local contacts. It adds counts from callRecordMap and sideList
 * once callers have filled those public fields, then calls bindView to set the name, section
 * header and avatar.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.callhistory.CallRecord;
import app.contacts.Contact;
import app.contacts.search.ContactSearchUtils;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;
import app.util.TextUtil;

import java.util.HashMap;
import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    public Context context;
    public List<Contact> contacts;
    /**
     * Searched by getMessageCount: the first entry whose contactId matches supplies its flags
     * field as the message count. It stays null until a caller assigns it, and while it is null or
     * empty no message counts are shown.
     */
    public List<Contact> sideList = null;
    //记录通话的数据
    public HashMap<Long, List<CallRecord>> callRecordMap = null;
    /**
     * Loads avatars for local contacts, with the contact_friend_bg drawable as its default;
     * refreshAvatarLoader replaces it.
     */
    public ImageLoader avatarLoader;
    /**
     * Attached to the call and message icons of local rows. Each icon carries its row position as
     * its tag, so one listener can tell rows apart.
     */
    public View.OnClickListener clickListener;
    /**
     * Maps each index letter to the position of the first contact with that letter, as built by
     * buildAlphaIndex.
     */
    public HashMap<String, Integer> alphaIndexer;

    /**
     * The index is built before the click listener is stored. alphaBar must be non-null whenever
     * contacts is non-null, because buildAlphaIndex calls it.
     */
    public ContactListAdapter(Context context, List<Contact> contacts, QuickAlphabeticBar alphaBar, View.OnClickListener clickListener) {
        this.context = context;
        this.contacts = contacts;
        avatarLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
        buildAlphaIndex(contacts, alphaBar);
        this.clickListener = clickListener;
    }

    /**
     * Inflates one row and caches every child view in a ContactViewHolder stored as the view's
     * tag, so recycled rows need no further findViewById calls. Inflating with a null parent means
     * the root's layout params are not resolved against the list.
     */
    public final View createItemView() {
        ContactViewHolder holder = new ContactViewHolder();
        View convertView = LayoutInflater.from(context).inflate(R.layout.contacts_item, null);
        holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.contacts_item_top_relative);
        holder.nameText = (TextView) convertView.findViewById(R.id.contacts_item_name1_textView);
        holder.sectionText = (TextView) convertView.findViewById(R.id.contacts_item_top_textView);
        holder.callCountText = (TextView) convertView.findViewById(R.id.contacts_item_callcount_textview);
        holder.messageCountText = (TextView) convertView.findViewById(R.id.contacts_item_messagecount_textview);
        holder.callImage = (ImageView) convertView.findViewById(R.id.contacts_item_call_imageView);
        holder.messageImage = (ImageView) convertView.findViewById(R.id.contacts_item_message_imageView);
        holder.avatarImage = (ImageView) convertView.findViewById(R.id.contacts_item_imageView);
        holder.callFrame = (FrameLayout) convertView.findViewById(R.id.contacts_item_call_framelayout);
        holder.messageFrame = (FrameLayout) convertView.findViewById(R.id.contacts_item_message_framelayout);
        holder.shuxianFrame = (FrameLayout) convertView.findViewById(R.id.contacts_item_shuxian_framelayout);
        holder.upLine = (ImageView) convertView.findViewById(R.id.contacts_item_up_line_imageView);
        holder.downLine = (ImageView) convertView.findViewById(R.id.contacts_item_down_line_imageView);
        holder.badgeImage = (ImageView) convertView.findViewById(R.id.small_badge_imageView);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Fills the parts every row shares: name, section header and avatar. getView calls it last,
     * after the local-only controls are set.
     */
    public final void bindView(Contact contact, int position, ContactViewHolder holder) {
        String name = contact.displayName;

        // A blank or missing name is shown as the no_name string.
        if (TextUtil.isEmpty(name)) {
            name = context.getResources().getString(R.string.no_name);
        }

        holder.nameText.setText(name);
        updateSectionHeader(contact, position, holder);

        // Clears the avatar's background drawable for contacts with a photo; rows with photoId 0
        // leave it as it is.
        if (contact.photoId != 0) {
            holder.avatarImage.setBackgroundDrawable(null);
        }

        // Only local contacts get an avatar load, cached on disk under their contactId.
        if (contact.local) {
            avatarLoader.setImageWithDiskCache(holder.avatarImage, contact.contactId);
        }
    }

    /**
     * Returns how many CallRecord entries callRecordMap holds for contactId. It returns 0 when the
     * map is null, empty or lacks the key; a key mapped to a list of 3 records gives 3.
     */
    public final int getCallCount(long contactId) {
        int result = 0;

        if (callRecordMap != null && !callRecordMap.isEmpty()) {
            if (callRecordMap.containsKey(contactId)) {
                List<CallRecord> callList = callRecordMap.get(contactId);
                result = callList.size();
            }
        }

        return result;
    }

    /**
     * Scans sideList linearly and stops at the first contact whose contactId matches, so a
     * duplicate later in the list is ignored. Returns 0 when nothing matches or sideList is null
     * or empty.
     */
    public final int getMessageCount(long contactId) {
        int result = 0;

        if (sideList != null && !sideList.isEmpty()) {
            for (Contact contact : sideList) {

                if (contact.contactId == contactId) {
                    result = contact.flags;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Records the position of the first contact for each index letter; the containsKey check skips
     * later contacts with the same letter. For letters A, A, B at positions 0 to 2 the map becomes
     * A to 0 and B to 2. These positions mark group starts only when equal letters sit next to
     * each other in the list.
     */
    public void buildAlphaIndex(List<Contact> contacts, QuickAlphabeticBar alphaBar) {
        // A null list leaves the previous alphaIndexer and the alphabet bar untouched.
        if (contacts == null) {
            return;
        }
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0; i < contacts.size(); ++i) {
            String letter = ContactSearchUtils.getIndexLetter(contacts.get(i).sortKey);
            if (!alphaIndexer.containsKey(letter)) {
                alphaIndexer.put(letter, i);
            }
        }
        // The bar receives the same map instance that alphaIndexer holds.
        alphaBar.setAlphaIndexer(alphaIndexer);
    }

    /**
     * The header is shown only on the first row of each letter group, by comparing with the
     * previous row's letter. The down line is shown unless the next row starts a new group, and a
     * single space is used as the neighbour letter at either end of the list. For letters A, A, B:
     * row 0 shows header A with its line, row 1 hides both, and row 2 shows header B with its line
     * because it is last.
     */
    public final void updateSectionHeader(Contact contact, int position, ContactViewHolder holder) {
        String section = ContactSearchUtils.getIndexLetter(contact.sortKey);
        String lastSection;
        String nextSelction;

        if ((position - 1) >= 0) {
            Contact lastContact = contacts.get(position - 1);
            lastSection = ContactSearchUtils.getIndexLetter(lastContact.sortKey);
        } else {
            lastSection = " ";
        }

        if ((position + 1) < getCount()) {
            Contact nextContact = contacts.get(position + 1);
            nextSelction = ContactSearchUtils.getIndexLetter(nextContact.sortKey);
        } else {
            nextSelction = " ";
        }

        if (!lastSection.equals(section)) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.sectionText.setText(section);

            // The line under a header row is also shown when that row is the last one in the list.
            if (section.equals(nextSelction) || nextSelction.equals(" ")) {
                holder.downLine.setVisibility(View.VISIBLE);
            } else {
                holder.downLine.setVisibility(View.GONE);
            }
        } else {
            holder.headerLayout.setVisibility(View.GONE);

            if (nextSelction.equals(section) || nextSelction.equals(" ")) {
                holder.downLine.setVisibility(View.VISIBLE);
            } else {
                holder.downLine.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the ListView asks for no views.
        if (contacts == null) {
            return 0;
        }

        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions.
        return position;
    }

    /**
     * Reuses convertView when the list passes one and otherwise builds a row with createItemView;
     * both paths read the holder from the tag. Local and non-local rows each set the visibilities
     * that differ between them, because a recycled row may still carry another contact's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        final Contact contact = (Contact) getItem(position);

        if (convertView == null) {
            convertView = createItemView();
            holder = (ContactViewHolder) convertView.getTag();
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        // Local contacts get call and message icons tagged with the row position and wired to
        // clickListener. Both count labels start hidden and are shown only for counts above zero.
        if (contact.local) {
            holder.badgeImage.setVisibility(View.VISIBLE);
            holder.callFrame.setVisibility(View.VISIBLE);
            holder.callImage.setVisibility(View.VISIBLE);
            holder.callImage.setTag(position);
            holder.callImage.setImageResource(R.drawable.call_friend);
            holder.callCountText.setVisibility(View.GONE);
            holder.messageFrame.setVisibility(View.VISIBLE);
            holder.messageImage.setVisibility(View.VISIBLE);
            holder.messageImage.setTag(position);
            holder.messageImage.setImageResource(R.drawable.message_friend);
            holder.messageCountText.setVisibility(View.GONE);
            holder.shuxianFrame.setVisibility(View.VISIBLE);

            holder.callImage.setOnClickListener(clickListener);
            holder.messageImage.setOnClickListener(clickListener);

            //通话数目
            if (callRecordMap != null && !callRecordMap.isEmpty()) {
                int callCount = getCallCount(contact.contactId);

                if (callCount > 0) {
                    holder.callCountText.setVisibility(View.VISIBLE);
                    // Concatenating with an empty string passes text to setText; passing the int
                    // itself would be read as a string resource id.
                    holder.callCountText.setText("" + callCount);
                }
            }

            //消息数目
            if (sideList != null && !sideList.isEmpty()) {
                int messageCount = getMessageCount(contact.contactId);

                if (messageCount > 0) {
                    holder.messageCountText.setVisibility(View.VISIBLE);
                    holder.messageCountText.setText("" + messageCount);
                }
            }

        } else {
            // Non-local contacts hide the badge and all three action frames.
            holder.badgeImage.setVisibility(View.GONE);
            holder.messageFrame.setVisibility(View.GONE);
            holder.callFrame.setVisibility(View.GONE);
            holder.shuxianFrame.setVisibility(View.GONE);
        }

        // Runs after the local-only controls, so every row still gets its name, header and avatar.
        bindView(contact, position, holder);
        return convertView;
    }

    /**
     * Rebuilds the alphabet index and swaps the list without calling notifyDataSetChanged, so the
     * caller must trigger the refresh.
     */
    public void setContacts(List<Contact> contacts, QuickAlphabeticBar alphaBar) {
        buildAlphaIndex(contacts, alphaBar);
        this.contacts = contacts;
    }

    /**
     * Builds the index before storing the list and redrawing. A null list therefore keeps the old
     * index while the adapter reports no rows.
     */
    public void setContactsAndRefresh(List<Contact> contacts, QuickAlphabeticBar alphaBar, boolean sideView) {
        buildAlphaIndex(contacts, alphaBar);
        this.contacts = contacts;
        this.notifyDataSetChanged();
    }

    /**
     * Swaps the list and redraws without rebuilding alphaIndexer or the alphabet bar.
     */
    public void updateContacts(List<Contact> contacts, boolean isContainsSlideView) {
        this.contacts = contacts;
        this.notifyDataSetChanged();
    }

    /**
     * Replaces avatarLoader with a fresh ImageLoader that uses the same default drawable; rows
     * bound after this use the new loader.
     */
    public void refreshAvatarLoader(ContactPhotoLoader photoLoader) {
        this.avatarLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
    }

    /**
     * Caches the child views of one row; createItemView creates it and stores it as the row's tag.
     */
    public class ContactViewHolder {
        public RelativeLayout headerLayout;
        public TextView sectionText;
        public TextView nameText;
        public TextView callCountText;
        public TextView messageCountText;
        public ImageView callImage;
        public ImageView messageImage;
        public ImageView avatarImage;
        public FrameLayout callFrame;
        public FrameLayout messageFrame;
        public FrameLayout shuxianFrame;
        public ImageView upLine;
        public ImageView downLine;
        public ImageView badgeImage;
    }

    /**
     * Both scroll callbacks have empty bodies, so the listener adds no scroll behaviour.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
