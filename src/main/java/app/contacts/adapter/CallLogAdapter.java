/*
 * Fills a RecyclerView with call-log entries, with each row drawn by a DialogCallsItemView. When a
 * row is bound, the view receives the entry, the label map loaded at construction and the
 * inherited selectListener.
 */
package app.contacts.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.PhoneNumber2;
import j.a.a.g.model.IdNameRegistry;
import app.ui.adapter.BaseListAdapter;
import app.ui.adapter.RowViewHolder;
import app.util.ContactLabels;

import java.util.Map;

import ws.cysano.im.ui.contacts.widget.DialogCallsItemView;

public class CallLogAdapter extends BaseListAdapter<PhoneNumber2> {

    /**
     * Loaded once in the constructor and shared by every row; it is not reloaded later.
     */
    public Map<Integer, IdNameRegistry> avatars = null;
    public boolean compact;

    public CallLogAdapter(Context context) {
        super(context);
        avatars = ContactLabels.getTipLabels(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(new DialogCallsItemView(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left untouched.
        if (holder == null || !(holder instanceof RowViewHolder)) {
            return;
        }

        RowViewHolder viewHolder = (RowViewHolder) holder;
        if (viewHolder.rootView instanceof DialogCallsItemView) {
            ((DialogCallsItemView) viewHolder.rootView).bind(getItems().get(position), avatars, selectListener);
        }
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }
}
