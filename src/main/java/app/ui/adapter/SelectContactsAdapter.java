package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ImageLoader;
import app.util.TextUtil;

import app.contacts.Contact;
import app.contacts.search.ContactSearchUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * Shows a contact list with an alphabetic section header, a divider line and a selection checkbox
 * on each row, and loads photos for local contacts through an ImageLoader. The constructor and
 * updateContacts record the first position of each index letter and pass that map to the
 * QuickAlphabeticBar. Each row is then bound by comparing its letter with its neighbours' letters.
 * Checked rows are stored in a map keyed by list position, and a row counts as checked when its
 * key holds a non-null value.
 */
public class SelectContactsAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    public Context context;
    public List<Contact> contacts;

    public HashMap<String, Integer> letterIndex;
    /**
     * Shows or hides the checkbox on every row; the value is read on each bind.
     */
    public boolean showCheckbox = true;
    public ImageLoader imageLoader;
    /**
     * Keyed by row position, not by contact, so checks follow the position if the list content
     * changes.
     */
    public Map<Integer, String> checkedPositions;

    public SelectContactsAdapter(Context context, List<Contact> records, QuickAlphabeticBar bar) {
        this.context = context;
        this.contacts = records;
        imageLoader = new ImageLoader(context, R.drawable.contact_friend_bg);
        checkedPositions = new HashMap<Integer, String>();

        letterIndex = new HashMap<String, Integer>();
        // Only the first position of each letter is kept; for letters A, A, B the map becomes
        // {A:0, B:2}, which the bar uses to jump to a group.
        for (int i = 0; i < records.size(); i++) {
            String key = ContactSearchUtils.getIndexLetter(records.get(i).sortKey);
            if (!letterIndex.containsKey(key)) {
                letterIndex.put(key, i);
            }
        }
        bar.setAlphaIndexer(letterIndex);
    }

    /**
     * Rebuilds the letter map for the new list but leaves checkedPositions as it is and doesn't
     * call notifyDataSetChanged.
     */
    public void updateContacts(List<Contact> records, QuickAlphabeticBar bar) {
        letterIndex = new HashMap<String, Integer>();
        this.contacts = records;
        for (int i = 0; i < records.size(); i++) {
            String key = ContactSearchUtils.getIndexLetter(records.get(i).sortKey);
            if (!letterIndex.containsKey(key)) {
                letterIndex.put(key, i);
            }
        }
        bar.setAlphaIndexer(letterIndex);
    }

    public class ViewHolder {
        public RelativeLayout topLayout;
        public TextView topText;

        public ImageView headImage;

        public ImageView checkbox;
        public TextView nameText;
        public TextView emailText;
        public ImageView badgeImage;
        public ImageView lineImage;
    }

    /**
     * Compares the row's letter with its neighbours' letters, so the result depends on the list
     * being grouped by letter.
     */
    public final void updateHeaderVisibility(Contact contact, int position, ViewHolder viewHolder) {
        String currentLetter = ContactSearchUtils.getIndexLetter(contact.sortKey);
        String previousLetter = null;
        String nextLetter = null;

        if (position - 1 >= 0) {
            previousLetter = ContactSearchUtils.getIndexLetter(contacts.get(position - 1).sortKey);
        } else {
            // Position 0 is compared with " ", so the first row shows a header unless its own
            // letter is " ".
            previousLetter = " ";
        }

        if (position + 1 < getCount()) {
            nextLetter = ContactSearchUtils.getIndexLetter(contacts.get(position + 1).sortKey);
        }

        // show the letter header on the first item of each letter group
        boolean topLetterVisible = !previousLetter.equals(currentLetter);
        if (topLetterVisible) {
            viewHolder.topLayout.setVisibility(View.VISIBLE);
            viewHolder.topText.setText(currentLetter);
        } else {
            viewHolder.topLayout.setVisibility(View.GONE);
        }

        // The divider shows when the next row has the same letter or there is no next row; for
        // letters A, A, B it shows on rows 0 and 2 and is hidden on row 1, the last row before a
        // new letter.
        boolean bottomLetterVisible = TextUtil.isEmpty(nextLetter) || currentLetter.equals(nextLetter);
        if (bottomLetterVisible) {
            viewHolder.lineImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lineImage.setVisibility(View.GONE);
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
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contact contact = (Contact) getItem(position);

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, null);

            holder.topLayout = (RelativeLayout) convertView.findViewById(R.id.select_contacts_item_top_relative);
            holder.topText = (TextView) convertView.findViewById(R.id.select_contacts_item_top_textView);

            holder.checkbox = (ImageView) convertView.findViewById(R.id.select_contacts_item_select_checkbox);
            // Keeps the checkbox from taking focus, so the row itself still receives list clicks.
            holder.checkbox.setFocusable(false);
            // The tag holds the checked state as a Boolean and is updated on every bind from
            // checkedPositions.
            holder.checkbox.setTag(false);
            holder.nameText = (TextView) convertView.findViewById(R.id.select_contacts_item_name_textView);
            holder.emailText = (TextView) convertView.findViewById(R.id.select_contacts_item_email_textView);
            holder.headImage = (ImageView) convertView.findViewById(R.id.select_contacts_item_head_imageView);
            holder.lineImage = (ImageView) convertView.findViewById(R.id.select_contacts_item_line_imageView);
            holder.badgeImage = (ImageView) convertView.findViewById(R.id.small_badge_imageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Headers and divider lines are recomputed on each bind because recycled views carry
        // another row's visibility.
        updateHeaderVisibility(contact, position, holder);

        if (showCheckbox) {
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
        holder.nameText.setText(contact.displayName);
        if (contact.numbers != null && contact.numbers.size() > 0) {
            // Only the first number is shown, in the field named for email; contacts with no
            // numbers get empty text so recycled rows drop old values.
            holder.emailText.setText(contact.numbers.get(0).number);
        } else {
            holder.emailText.setText("");
        }

        String value = checkedPositions.get(position);

        if (value != null) {
            holder.checkbox.setTag(true);
            holder.checkbox.setBackgroundResource(R.drawable.circle_check_on);
        } else {
            holder.checkbox.setTag(false);
            holder.checkbox.setBackgroundResource(R.drawable.circle_check);
        }
        // Photos are loaded only for local contacts, so other rows show the default image.
        if (contact.local) {
            imageLoader.setImageWithDiskCache(holder.headImage, contact.contactId);
        } else {
            holder.headImage.setImageResource(R.drawable.contact_friend_bg);
        }

        return convertView;
    }

    /**
     * Both scroll callbacks are empty, so registering this adapter as a scroll listener has no
     * effect.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
