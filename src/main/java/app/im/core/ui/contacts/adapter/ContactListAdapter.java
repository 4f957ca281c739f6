package app.im.core.ui.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.contacts.ContactDetails;
import app.contacts.search.ContactSearchUtils;
import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

/**
 * The private contacts with an email address, for the email invite (SelectContactActivity in
 * hidden mode): name, first address and a check box per row, with a letter header on the first
 * row of each letter. The screen keeps ticked rows in checkedPositions (position to address).
 */
public class ContactListAdapter extends BaseAdapter {

    public Context context;
    public List<ContactDetails> contacts;
    public HashMap<String, Integer> letterIndex = new HashMap<String, Integer>();
    public Map<Integer, String> checkedPositions = new HashMap<Integer, String>();

    public ContactListAdapter(Context context, List<ContactDetails> contacts, QuickAlphabeticBar bar) {
        this.context = context;
        updateList(contacts, bar);
    }

    /** Takes a new list and rebuilds the letter index; the caller notifies. */
    public void updateList(List<ContactDetails> contacts, QuickAlphabeticBar bar) {
        this.contacts = contacts;
        letterIndex = new HashMap<String, Integer>();
        for (int i = 0; contacts != null && i < contacts.size(); i++) {
            String letter = ContactSearchUtils.getIndexLetter(contacts.get(i).sortKey);
            if (!letterIndex.containsKey(letter)) {
                letterIndex.put(letter, i);
            }
        }
        if (bar != null) {
            bar.setAlphaIndexer(letterIndex);
        }
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, parent, false);
            convertView.findViewById(R.id.select_contacts_item_select_checkbox).setFocusable(false);
        }
        ContactDetails contact = contacts.get(position);
        TextView nameText = (TextView) convertView.findViewById(R.id.select_contacts_item_name_textView);
        nameText.setText(contact.getDisplayName());
        nameText.setTag(contact.contactId);
        String email = contact.emails != null && contact.emails.size() > 0 ? contact.emails.get(0).number : "";
        ((TextView) convertView.findViewById(R.id.select_contacts_item_email_textView)).setText(email);

        ImageView checkbox = (ImageView) convertView.findViewById(R.id.select_contacts_item_select_checkbox);
        boolean checked = checkedPositions.get(position) != null;
        checkbox.setTag(checked);
        checkbox.setBackgroundResource(checked ? R.drawable.circle_check_on : R.drawable.circle_check);

        String letter = ContactSearchUtils.getIndexLetter(contact.sortKey);
        Integer first = letterIndex.get(letter);
        convertView.findViewById(R.id.select_contacts_item_top_relative).setVisibility(
                first != null && first == position ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.select_contacts_item_top_textView)).setText(letter);
        return convertView;
    }
}
