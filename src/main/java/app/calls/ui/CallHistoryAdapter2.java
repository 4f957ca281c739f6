package app.calls.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.call.listener.NetworkPacketListener;
import app.callhistory.CallSortKey;
import app.ui.adapter.BaseListAdapter;
import ws.cysano.im.ui.call.wdiget.CallsCommItemView;

/**
 * Rows of the calls tab (CallMainFragment): one CallsCommItemView per entry. A row tap, its info
 * button and its delete button reach the listener as onPacketStarted, onPacketAcked and
 * onPacketLost.
 */
public class CallHistoryAdapter2 extends BaseListAdapter<CallSortKey> {

    public NetworkPacketListener listener;
    /** 0 view, 1 edit (delete buttons shown). */
    public int editMode;
    /** 0 all calls, 1 missed calls. */
    public int tab;
    /** Names looked up while binding, kept across binds. */
    public Map<String, String> displayNames = new HashMap<String, String>();

    public CallHistoryAdapter2(Context context, NetworkPacketListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setItems(List<CallSortKey> items, int editMode, int tab) {
        this.editMode = editMode;
        this.tab = tab;
        setItems(items);
    }

    public void setEditable(boolean editable) {
        editMode = editable ? 1 : 0;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CallsCommItemView row = new CallsCommItemView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CallsCommItemView) holder.itemView).bindItem(position, listener, editMode == 1, tab,
                getItemAt(position), displayNames);
    }
}
