package app.calls.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import app.ui.adapter.BaseListAdapter;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.call.wdiget.CallSwitchItemView;

/**
 * The user's own numbers in the number switch popup (CallSwitchGuidePopup), one CallSwitchItemView
 * each. The selected number is ticked, a number with unread entries shows their count, and a tap
 * hands the PhoneBean to the select listener.
 */
public class PhoneNumberAdapter extends BaseListAdapter<PhoneBean> {

    public String selectedNumber;
    public HashMap<String, Integer> unreadCounts;

    public PhoneNumberAdapter(Context context, String selectedNumber) {
        super(context);
        this.selectedNumber = selectedNumber;
    }

    public void setUnreadCounts(HashMap<String, Integer> unreadCounts) {
        this.unreadCounts = unreadCounts;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CallSwitchItemView row = new CallSwitchItemView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final PhoneBean item = getItemAt(position);
        CallSwitchItemView row = (CallSwitchItemView) holder.itemView;
        row.selectPic.setSelected(false);
        row.bindPhone(item, position == getItemCount() - 1, selectedNumber, unreadCounts);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onItemSelect(position, item);
                }
            }
        });
    }
}
