/*
 * Shows contact search results in a RecyclerView, with each row drawn by a ContactSearchItemView.
 * When a row is bound, the view receives the current keyword, its contact, the avatar and
 * highlight flags and the phone listener.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.Contact;
import app.ui.adapter.BaseListAdapter;
import app.ui.adapter.RowViewHolder;
import j.a.a.k.i.callback.PhoneSelectListener;

import ws.cysano.im.ui.contacts.widget.ContactSearchItemView;

public class ContactSearchAdapter extends BaseListAdapter<Contact> {

    /**
     * The setters only store values; rows pick them up the next time they are bound.
     */
    public boolean showAvatars;
    public boolean highlighted;
    public PhoneSelectListener listener;
    public String keyword;

    public ContactSearchAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(new ContactSearchItemView(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || !(holder instanceof RowViewHolder)) {
            return;
        }

        RowViewHolder viewHolder = (RowViewHolder) holder;
        if (viewHolder.rootView instanceof ContactSearchItemView) {
            ((ContactSearchItemView) viewHolder.rootView).bind(keyword, getItems().get(position), showAvatars, highlighted, listener);
        }
    }

    public void setShowAvatars(boolean showAvatars) {
        this.showAvatars = showAvatars;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setListener(PhoneSelectListener listener) {
        this.listener = listener;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
