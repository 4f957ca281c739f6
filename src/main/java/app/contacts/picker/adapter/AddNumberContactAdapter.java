/*
 * Feeds a list of ContactItem rows into an Android list as two sections: hidden contacts (itemType
 * 2) with a header on position 0, and visible contacts (itemType 3) with a header on
 * categoryIndex. getView inflates or reuses a row and hands its cached views to bindView, which
 * picks the section header, letter bar, avatar source and name for each item. From categoryIndex
 * to the end, buildAlphaIndex maps each index letter to its first position and gives that map to a
 * QuickAlphabeticBar. The adapter also listens to scrolling, so photo loading pauses during a
 * fling and resumes once the list stops.
 */
package app.contacts.picker.adapter;

import android.content.Context;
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
import app.contacts.Contact;
import app.contacts.search.ContactSearchUtils;
import app.util.ContactPhotoLoader;
import app.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class AddNumberContactAdapter extends BaseAdapter implements OnScrollListener {

    /**
     * Holds a row's child views after the first lookup so a recycled row skips findViewById; it is
     * kept in the row view's tag.
     */
    public static class AddNumberViewHolder {
        public TextView nameText;
        public ImageView avatarView;
        public ImageView shieldView;
        public RelativeLayout alphaBar;
        public TextView alphaText;
        public RelativeLayout categoryBar;
        public TextView categoryText;
    }

    public Context context;
    public ArrayList<ContactItem> contacts;
    /**
     * imageLoader fetches visible contacts' photos by photoId and is the loader that is paused,
     * resumed and shut down below; avatarLoader loads hidden contacts' avatars keyed by contactId.
     */
    public ContactPhotoLoader imageLoader;
    public ImageLoader avatarLoader;
    /**
     * Position of the row that carries the visible-contacts header and where the letter index
     * starts.
     */
    public int categoryIndex;
    /**
     * Maps each letter to its first position and is handed to the alphabet bar; updateContacts
     * clears it before rebuilding.
     */
    public HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

    public AddNumberContactAdapter(Context context, ArrayList<ContactItem> contacts,
            int categoryIndex, QuickAlphabeticBar alphaBar) {
        this.context = context;
        this.contacts = contacts;
        imageLoader = new ContactPhotoLoader(context, R.drawable.friend);
        avatarLoader = new ImageLoader(context, R.drawable.friend);
        this.categoryIndex = categoryIndex;

        // The index is built here only when at least one row lies at or after categoryIndex;
        // otherwise the bar gets no indexer from the constructor.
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

        // Out-of-range positions give null, which bindView treats as nothing to draw.
        if (position > -1 && position < contacts.size()) {
            return contacts.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddNumberViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(
                    R.layout.private_number_add_number_to_contact_adapter_item, null);
            holder = new AddNumberViewHolder();

            holder.categoryBar = (RelativeLayout) convertView
                    .findViewById(R.id.add_number_contact_adapter_item_category_bar);
            holder.categoryText = (TextView) convertView
                    .findViewById(R.id.add_number_contact_adapter_item_category_textView);
            holder.alphaBar = (RelativeLayout) convertView
                    .findViewById(R.id.add_number_contact_adapter_item_alpha_bar);
            holder.alphaText = (TextView) convertView
                    .findViewById(R.id.add_number_contact_adapter_item_alpha_textView);

            holder.avatarView = (ImageView) convertView
                    .findViewById(R.id.add_number_contact_adapter_item_imageView);
            holder.shieldView = (ImageView) convertView
                    .findViewById(R.id.add_number_contact_adapter_item_shield_view);

            holder.nameText = (TextView) convertView
                    .findViewById(R.id.add_number_contact_adapter_item_name_textview);

            // The holder goes into the tag so the else branch can recover it when this view comes
            // back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (AddNumberViewHolder) convertView.getTag();
        }

        bindView(position, convertView, holder);

        return convertView;
    }

    public final void bindView(int position, View view, AddNumberViewHolder holder) {
        ContactItem contactItem = (ContactItem) getItem(position);
        // Tagged before the null check so a reused avatar view never keeps an earlier row's item.
        holder.avatarView.setTag(contactItem);

        if (contactItem == null) {
            return;
        }

        // Rows are recycled, so each branch sets the header, letter bar, shield and avatar itself;
        // item types other than 2 and 3 leave the views as they were last bound.
        switch (contactItem.itemType) {
            // visible contact
            case 3: {
                Contact conact = contactItem.contact;

                showCategory(position, categoryIndex, R.string.pull_in_contacts_visible, holder);
                showAlphaBar(conact, position, holder);
                imageLoader.requestPhoto(holder.avatarView, conact.photoId);
                holder.shieldView.setVisibility(View.GONE);
                holder.nameText.setText(conact.displayName);
            }
                break;

            // hidden contact
            case 2: {
                Contact conact = contactItem.contact;

                // Hidden rows take their header at position 0 and never show a letter bar; the
                // shield icon is shown only on these rows.
                showCategory(position, 0, R.string.contacts_hidden_contacts, holder);
                holder.alphaBar.setVisibility(View.GONE);
                holder.shieldView.setVisibility(View.VISIBLE);
                avatarLoader.setImageWithDiskCache(holder.avatarView, conact.contactId);
                holder.nameText.setText(conact.displayName);
            }
                break;

            default:
                break;
        }
    }

    /**
     * Pause, resume and release touch only imageLoader, so hidden-contact avatars from
     * avatarLoader keep loading during a fling.
     */
    public void pauseImages() {
        imageLoader.pause();
    }

    public void resumeImages() {
        imageLoader.resume();
    }

    public void releaseImages() {
        imageLoader.shutdown();
    }

    /**
     * Shows the header with text resId only on the row whose position equals categoryIndex2. With
     * categoryIndex 4, row 0 shows the hidden header and row 4 the visible one.
     */
    public final void showCategory(int position, int categoryIndex2, int resId,
            AddNumberViewHolder holder) {
        if (position == categoryIndex2) {
            holder.categoryBar.setVisibility(View.VISIBLE);
            holder.categoryText.setText(resId);
        } else {
            holder.categoryBar.setVisibility(View.GONE);
        }
    }

    /**
     * The index is cleared before rebuilding because buildAlphaIndex only adds letters not yet
     * present, so old positions would otherwise survive.
     */
    public void updateContacts(ArrayList<ContactItem> contacts, int categoryIndex,
            QuickAlphabeticBar alphaBar) {
        this.contacts = contacts;
        this.categoryIndex = categoryIndex;
        notifyDataSetChanged();
        alphaIndex.clear();
        buildAlphaIndex(alphaBar);
    }

    public final void showAlphaBar(Contact conact, int position, AddNumberViewHolder holder) {
        // The letter bar shows when this row's letter differs from the previous row's letter. At
        // position 0 and at categoryIndex the previous letter is "", and getIndexLetter never
        // returns "", so the first row of the section always gets a bar. For example, "Carl" after
        // "Bob" shows C, and "Cathy" after "Carl" hides it.
        String currentAlpha = ContactSearchUtils.getIndexLetter(conact.sortKey);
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
     * Walks from categoryIndex to the end and keeps the first position of each letter.
     * categoryIndex must not be negative, and every row in that range needs a contact. For sort
     * keys Adam at 4, Alice at 5 and Bob at 6, the map is A to 4 and B to 6.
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
        // Touch scrolling changes nothing; loading stops only on a fling and restarts once the
        // list is idle.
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

}
