package app.calls.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.callhistory.CallRecord;
import app.callhistory.CallSortKey;
import app.util.TextUtil;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.friends.Friend;

/**
 * Rows of the call history screen (CallHistoryManagerActivity): VoIP call records (sequence 1,
 * payload CallRecord) and private number history (sequence 2, payload Friend with a historyBean).
 * The avatar area, the name, the call icon and the delete icon carry the row's CallSortKey as tag
 * and hand clicks to the screen's listener; edit mode (1) shows the delete icon instead of the
 * call icon.
 */
public class CallHistoryAdapter extends BaseAdapter {

    public Activity activity;
    public View.OnClickListener clickListener;
    public List<CallSortKey> records = new ArrayList<CallSortKey>();
    public int editState;
    public int tabMode;

    public CallHistoryAdapter(Activity activity, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
    }

    /** The rows to show, the edit state (0 normal, 1 edit) and the tab (0 all, 1 missed). */
    public void setData(List<CallSortKey> records, int editState, int tabMode) {
        this.records = records != null ? records : new ArrayList<CallSortKey>();
        this.editState = editState;
        this.tabMode = tabMode;
        notifyDataSetChanged();
    }

    public void setDisplayMode(int editState) {
        this.editState = editState;
        notifyDataSetChanged();
    }

    public void clearRecords() {
        records = new ArrayList<CallSortKey>();
        notifyDataSetChanged();
    }

    /** Drops the rows when the screen goes away. */
    public void release() {
        records = new ArrayList<CallSortKey>();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.call_history_item, parent, false);
        }
        CallSortKey item = records.get(position);
        String name = "";
        String number = "";
        String time = "";
        String talk = "";
        if (item.sequence == 1) {
            CallRecord record = (CallRecord) item.payload;
            number = record.phoneNumber;
            name = TextUtil.isEmpty(record.displayName) ? number : record.displayName;
            time = TextUtil.formatTimeForDisplay(record.sortKey, activity, true);
            // callType 1 marks a missed call; otherwise status holds the talk time.
            talk = record.callType == 1 ? activity.getString(R.string.missed) : record.status;
        } else if (item.sequence == 2) {
            Friend friend = (Friend) item.payload;
            name = friend.getName();
            if (friend.historyBean != null) {
                number = friend.historyBean.displayNumber;
            }
        }
        ((TextView) convertView.findViewById(R.id.call_history_manager_item_name_textView)).setText(name);
        ((TextView) convertView.findViewById(R.id.call_history_item_phone_textview)).setText(number);
        ((TextView) convertView.findViewById(R.id.call_history_item_time_textview)).setText(time);
        ((TextView) convertView.findViewById(R.id.call_history_item_talk_time_textview)).setText(talk);

        View callIcon = convertView.findViewById(R.id.call_history_manager_item_call_icon_imageView);
        View deleteIcon = convertView.findViewById(R.id.call_history_manager_item_delete);
        callIcon.setVisibility(editState == 1 ? View.GONE : View.VISIBLE);
        deleteIcon.setVisibility(editState == 1 ? View.VISIBLE : View.GONE);
        int[] clickable = {R.id.call_history_manager_item_icon_relativelayout,
                R.id.call_history_manager_item_name_textView,
                R.id.call_history_manager_item_call_icon_imageView,
                R.id.call_history_manager_item_delete};
        for (int id : clickable) {
            View view = convertView.findViewById(id);
            view.setTag(item);
            view.setOnClickListener(clickListener);
        }
        return convertView;
    }
}
