/*
 * Binds call-history rows in a RecyclerView: each row is a CallsHistoryItemView created in
 * onCreateViewHolder and filled in onBindViewHolder from the inherited item list. Taps and long
 * presses are forwarded to the listener fields held by the base adapter.
 */
package app.phone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.BaseListAdapter;
import app.ui.adapter.RowViewHolder;
import ws.cysano.im.telvivex.bean.HistoryBean;
import ws.cysano.im.ui.telvivex.widget.CallsHistoryItemView;

public class CallsHistoryAdapter extends BaseListAdapter<HistoryBean> {
    public CallsHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Holders of any other type, and rows whose root is not a CallsHistoryItemView, are
        // skipped without binding.
        if (holder == null || !(holder instanceof RowViewHolder)) {
            return;
        }
        final int position = pos;
        RowViewHolder rowHolder = (RowViewHolder) holder;
        if (!(rowHolder.rootView instanceof CallsHistoryItemView)) {
            return;
        }
        CallsHistoryItemView row = (CallsHistoryItemView) rowHolder.rootView;

        // The row receives its index and its own item, and also the whole list.
        row.bind(position, getItems(), getItemAt(position));
        // Both listeners capture the position from this bind, and a later bind of the same
        // recycled view replaces them. A long press goes to clickListener.onItemClick and consumes
        // the event by returning true. A plain tap goes to selectListener.onItemSelect. Either
        // listener may be null, and then the gesture does nothing more.
        rowHolder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(position, getItemAt(position));
                }
                return true;
            }
        });
        rowHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onItemSelect(position, getItemAt(position));
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CallsHistoryItemView rowView = new CallsHistoryItemView(context);
        return new RowViewHolder(rowView);
    }
}
