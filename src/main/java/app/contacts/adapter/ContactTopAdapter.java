/*
 * Shows a contact list with a fixed header at row 0, drawn by ContactTopItemView (view type 2),
 * followed by contact rows drawn by ContactCommItemView (type 1). The count is the number of
 * contacts plus one. The listener is given to the header only when its holder is created, so
 * setListener must be called before the list first lays out.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.Contact;
import app.ui.adapter.BaseListAdapter;
import app.ui.adapter.RowViewHolder;
import j.a.a.k.i.callback.ContactListener;
import app.util.ContactPhotoLoader;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.widget.ContactCommItemView;
import ws.cysano.im.ui.contacts.widget.ContactTopItemView;

public class ContactTopAdapter extends BaseListAdapter<Contact> {

    public ContactPhotoLoader imageOptions;
    public ContactListener listener;

    public ContactTopAdapter(Context context) {
        super(context);
        imageOptions = new ContactPhotoLoader(context, R.drawable.account_avatar_default_pic);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The listener read here is the one set at the moment the header holder is created.
        if (viewType == 2) {
            return new RowViewHolder(new ContactTopItemView(context).setListener(listener));
        } else {
            return new RowViewHolder(new ContactCommItemView(context));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || !(holder instanceof RowViewHolder)) {
            return;
        }

        RowViewHolder viewHolder = (RowViewHolder) holder;
        // The header holder is not a ContactCommItemView, so binding skips row 0.
        if (viewHolder.rootView instanceof ContactCommItemView) {
            // Row 0 is the header, so contacts start one position later.
            ((ContactCommItemView) viewHolder.rootView).bind(getItems().get(position - 1), position - 1, getItems(), imageOptions, listener);
        }
    }

    @Override
    public int getItemCount() {
        // With three contacts there are four rows, and rows 1 to 3 show contacts 0 to 2.
        return getItems().size() + 1;
    }

    public void setListener(ContactListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 2;
        } else {
            return 1;
        }
    }
}
