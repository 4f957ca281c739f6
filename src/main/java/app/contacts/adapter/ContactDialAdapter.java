/*
 * Shows contacts in a RecyclerView for dialing, with each row drawn by a ContactDialItemView and a
 * shared photo loader. Tapping a row reports its position and item to the inherited
 * selectListener.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.Contact;
import app.ui.adapter.BaseListAdapter;
import app.ui.adapter.RowViewHolder;
import app.util.ContactPhotoLoader;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.contacts.widget.ContactDialItemView;

public class ContactDialAdapter extends BaseListAdapter<Contact> {

    public ContactPhotoLoader imageOptions;

    public ContactDialAdapter(Context context) {
        super(context);
        imageOptions = new ContactPhotoLoader(context, R.drawable.account_avatar_default_pic);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(new ContactDialItemView(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || !(holder instanceof RowViewHolder)) {
            return;
        }

        RowViewHolder viewHolder = (RowViewHolder) holder;
        if (viewHolder.rootView instanceof ContactDialItemView) {
            ((ContactDialItemView) viewHolder.rootView).bind(getItems().get(position), position, getItems(), imageOptions);
            // A new click listener is set on every bind, so a recycled row always reports the
            // position it shows now.
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When no listener has been set, a tap does nothing.
                    if (selectListener != null) {
                        selectListener.onItemSelect(position, getItemAt(position));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }
}
