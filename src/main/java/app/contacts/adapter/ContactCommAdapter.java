/*
 * Shows a RecyclerView of contacts, with each row drawn by a ContactCommItemView. When a row is
 * bound, the view receives its contact, its position, the whole list, one shared photo loader and
 * the listener set through setListener.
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

public class ContactCommAdapter extends BaseListAdapter<Contact> {

    /**
     * A single photo loader serves all rows and uses the default avatar drawable.
     */
    public ContactPhotoLoader imageOptions;
    public ContactListener listener;

    public ContactCommAdapter(Context context) {
        super(context);
        imageOptions = new ContactPhotoLoader(context, R.drawable.account_avatar_default_pic);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(new ContactCommItemView(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || !(holder instanceof RowViewHolder)) {
            return;
        }

        RowViewHolder viewHolder = (RowViewHolder) holder;
        if (viewHolder.rootView instanceof ContactCommItemView) {
            ((ContactCommItemView) viewHolder.rootView).bind(getItems().get(position), position, getItems(), imageOptions, listener);
        }
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    /**
     * The listener is read at bind time, so rows already bound keep the old one until they are
     * bound again.
     */
    public void setListener(ContactListener listener) {
        this.listener = listener;
    }
}
