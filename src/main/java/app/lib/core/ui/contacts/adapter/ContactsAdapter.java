package app.lib.core.ui.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.contacts.Contact;
import ws.cysano.burnerline.R;

/**
 * Phone contacts to hide (ImportContactsNewActivity): name, first number and a check box per row.
 * A tap ticks or unticks the contact; the ticked contact ids are kept in the list the screen hands
 * over with setSelectedIds, which the screen then converts.
 */
public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public List<Contact> contacts = new ArrayList<Contact>();
    public List<Long> selectedIds = new ArrayList<Long>();

    public ContactsAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Contact> contacts) {
        this.contacts = contacts != null ? contacts : new ArrayList<Contact>();
        notifyDataSetChanged();
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(R.layout.select_contacts_item, parent, false);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Contact contact = contacts.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.select_contacts_item_name_textView)).setText(contact.getDisplayName());
        String number = contact.numbers != null && contact.numbers.size() > 0 ? contact.numbers.get(0).number : "";
        ((TextView) row.findViewById(R.id.select_contacts_item_email_textView)).setText(number);
        final ImageView checkbox = (ImageView) row.findViewById(R.id.select_contacts_item_select_checkbox);
        showChecked(checkbox, selectedIds.contains(contact.contactId));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long id = contact.contactId;
                if (selectedIds.contains(id)) {
                    selectedIds.remove(id);
                } else {
                    selectedIds.add(id);
                }
                showChecked(checkbox, selectedIds.contains(id));
            }
        });
    }

    private void showChecked(ImageView checkbox, boolean checked) {
        checkbox.setBackgroundResource(checked ? R.drawable.circle_check_on : R.drawable.circle_check);
    }
}
