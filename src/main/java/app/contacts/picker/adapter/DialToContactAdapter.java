/*
 * Adapts a list of ContactItem rows for an Android list in two sections: hidden contacts (itemType
 * 2) headed at position 0 and visible contacts (itemType 3) headed at categoryIndex. It colors the
 * part of each name that matches the current keyword. getView inflates or reuses a row and
 * bindView fills it; then every row's phone button gets the shared click listener and is hidden.
 * buildAlphaIndex maps each index letter from categoryIndex on to its first position for a
 * QuickAlphabeticBar, and the scroll callbacks pause photo loading during a fling. setKeyword and
 * setClickListener only affect rows bound after they are called.
 */
package app.contacts.picker.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.choosefriend.ContactListAdapter.ContactItem;
import app.contacts.Contact;
import app.contacts.search.ContactSearchUtils;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class DialToContactAdapter extends BaseAdapter implements OnScrollListener {

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class DialViewHolder {
        public TextView nameText;
        public ImageView avatarView;
        public RelativeLayout alphaBar;
        public TextView alphaText;
        public RelativeLayout categoryBar;
        public TextView categoryText;
        public Button phoneButton;
    }

    public Context context;
    /**
     * Created once in the constructor and reused for every row inflation.
     */
    public LayoutInflater inflater;
    public ArrayList<ContactItem> contacts;
    public ContactPhotoLoader imageLoader;
    public ImageLoader avatarLoader;
    public int categoryIndex;
    public HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
    /**
     * Text searched for in each name; it must not be null, since highlightKeyword lowercases it.
     */
    public String keyword = "";
    /**
     * Handed to every row's phone button in getView.
     */
    public OnClickListener clickListener;

    public DialToContactAdapter(Context context, ArrayList<ContactItem> contacts,
            int categoryIndex, QuickAlphabeticBar alphaBar) {
        this.context = context;
        this.contacts = contacts;
        imageLoader = new ContactPhotoLoader(context, R.drawable.contact_friend_bg);
        avatarLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
        this.categoryIndex = categoryIndex;
        this.inflater = LayoutInflater.from(this.context);
        // The index is built here only when some row lies at or after categoryIndex.
        if (categoryIndex < contacts.size()) {
            buildAlphaIndex(alphaBar);
        }
    }

    @Override
    public int getCount() {
        if (contacts == null) {
            return 0;
        }
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        if (contacts == null) {
            return null;
        }

        if (position > -1 && position < contacts.size()) {
            return contacts.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the adapter's own list object, so changes made through it show up in the adapter.
     */
    public ArrayList<ContactItem> getContacts() {
        return contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pn_dial_to_contact_adapter_item, null);
            holder = new DialViewHolder();

            holder.categoryBar = (RelativeLayout) convertView
                    .findViewById(R.id.dial_to_contact_adapter_item_category_bar);
            holder.categoryText = (TextView) convertView
                    .findViewById(R.id.dial_to_contact_adapter_item_category_textView);
            holder.alphaBar = (RelativeLayout) convertView
                    .findViewById(R.id.dial_to_contact_adapter_item_alpha_bar);
            holder.alphaText = (TextView) convertView
                    .findViewById(R.id.dial_to_contact_adapter_item_alpha_textView);

            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.dial_to_contact_adapter_item_imageView);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.dial_to_contact_adapter_item_name_textview);
            holder.phoneButton = (Button) convertView
                    .findViewById(R.id.dial_to_contact_adapter_item_phone_button);

            convertView.setTag(holder);
        } else {
            holder = (DialViewHolder) convertView.getTag();
        }

        bindView(position, convertView, holder);
        // The listener and the hidden state are applied after bindView on every call, so a
        // recycled row never shows a phone button. The button's tag, set in bindView, carries the
        // row's item for the listener.
        holder.phoneButton.setOnClickListener(clickListener);
        holder.phoneButton.setVisibility(View.GONE);
        return convertView;
    }

    public final void bindView(int position, View view, DialViewHolder holder) {
        ContactItem contactItem = (ContactItem) getItem(position);
        // Both tags are set before the null check so reused views never keep an earlier row's
        // item.
        holder.avatarView.setTag(contactItem);
        holder.phoneButton.setTag(contactItem);

        if (contactItem == null) {
            return;
        }

        // Rows are recycled, so each branch sets the header, letter bar and avatar itself; both
        // branches draw the name through highlightKeyword.
        switch (contactItem.itemType) {
            // visible contact
            case 3: {
                Contact conact = contactItem.contact;

                showCategory(position, categoryIndex, R.string.pull_in_contacts_visible, holder);
                showAlphaBar(conact, position, holder);
                imageLoader.requestPhoto(holder.avatarView, conact.photoId);
                highlightKeyword(holder.nameText, conact.displayName);
            }
                break;

            // hidden contact
            case 2: {
                Contact conact = contactItem.contact;

                // Hidden rows take their header at position 0, never show a letter bar, and load
                // their avatar from the disk cache by contactId.
                showCategory(position, 0, R.string.contacts_hidden_contacts, holder);
                holder.alphaBar.setVisibility(View.GONE);
                avatarLoader.setImageWithDiskCache(holder.avatarView, conact.contactId);
                highlightKeyword(holder.nameText, conact.displayName);
            }
                break;

            default:
                break;
        }
    }

    /**
     * Only imageLoader is paused, resumed or shut down; avatarLoader is left running.
     */
    public void pauseImages() {
        if (imageLoader != null) {
            imageLoader.pause();
        }
    }

    public void resumeImages() {
        if (imageLoader != null) {
            imageLoader.resume();
        }
    }

    public void releaseImages() {
        if (imageLoader != null) {
            imageLoader.shutdown();
        }
    }

    /**
     * Shows the header with text resId only on the row whose position equals categoryIndex2. With
     * categoryIndex 4, row 0 shows the hidden header and row 4 the visible one.
     */
    public final void showCategory(int position, int categoryIndex2, int resId, DialViewHolder holder) {
        if (position == categoryIndex2) {
            holder.categoryBar.setVisibility(View.VISIBLE);
            holder.categoryText.setText(resId);
        } else {
            holder.categoryBar.setVisibility(View.GONE);
        }
    }

    /**
     * The index is cleared before rebuilding because buildAlphaIndex only adds letters not yet
     * present, so positions from the old list would otherwise survive.
     */
    public void updateContacts(ArrayList<ContactItem> contacts, int categoryIndex,
            QuickAlphabeticBar alphaBar) {
        this.contacts = contacts;
        this.categoryIndex = categoryIndex;
        notifyDataSetChanged();
        alphaIndex.clear();
        buildAlphaIndex(alphaBar);
    }

    public final void showAlphaBar(Contact conact, int position, DialViewHolder holder) {
        String currentAlpha = ContactSearchUtils.getIndexLetter(conact.sortKey);
        // At position 0 and at categoryIndex the previous letter stays "". getIndexLetter never
        // returns "", so the first row of each section always counts as a new letter.
        String previousAlpha = "";

        if (position != 0 && position != categoryIndex) {
            if (position - 1 >= 0) {
                previousAlpha = ContactSearchUtils.getIndexLetter(
                        contacts.get(position - 1).contact.sortKey);
            } else {
                previousAlpha = " ";
            }
        }

        if (!previousAlpha.equals(currentAlpha)) {
            holder.alphaBar.setVisibility(View.VISIBLE);
            holder.alphaText.setText(currentAlpha);
        } else {
            holder.alphaBar.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first position of each letter from categoryIndex to the end; categoryIndex must
     * not be negative. For sort keys Adam at 4, Alice at 5 and Bob at 6, the map is A to 4 and B
     * to 6.
     */
    public final void buildAlphaIndex(QuickAlphabeticBar alphaBar) {
        if (alphaBar == null) {
            return;
        }

        int length = contacts.size();
        for (int i = categoryIndex; i < length; i++) {
            String name = contacts.get(i).contact.sortKey;
            String alpha = ContactSearchUtils.getIndexLetter(name);
            if (!alphaIndex.containsKey(alpha)) {
                alphaIndex.put(alpha, i);
            }
        }

        alphaBar.setAlphaIndexer(alphaIndex);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling changes nothing; loading stops only on a fling and restarts when idle.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
                pauseImages();
                break;

            case OnScrollListener.SCROLL_STATE_IDLE:
                resumeImages();
                break;

            default:
                break;
        }
    }

    /**
     * Stores the keyword for later binds; it does not refresh rows already on screen.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setClickListener(OnClickListener clickListener2) {
        this.clickListener = clickListener2;
    }

    /**
     * highlight the keyword if it exists in the content
     * 
     * @param textView show the content
     * @param content contact's name
     */
    public final void highlightKeyword(TextView textView, String content) {
        if (content == null) {
            return;
        }

        // Matching ignores case, but the span uses the keyword's own length from the first match.
        // For keyword "an" and name "Joan Smith", start is 2 and characters 2 to 4 turn blue; only
        // the first match is colored.
        String low_keyword = keyword.toLowerCase();
        String low_content = content.toLowerCase();

        int start = low_content.indexOf(low_keyword);
        SpannableString spanString = new SpannableString(content);

        if (-1 != start) { // contains keyword
            ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(
                    R.color.text_color_blue));
            spanString.setSpan(span, start, start + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The full name is set even when nothing matches.
        textView.setText(spanString);
    }

}
