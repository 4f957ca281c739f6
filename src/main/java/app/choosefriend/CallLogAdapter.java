/*
 * Shows a list of call records as rows, each with a date and a call status. The adapter owns its
 * list: setLogs copies the given records in, clearLogs and removeLog shrink it, and each change
 * calls notifyDataSetChanged so the list view rebinds. Each row's holder reads its record through
 * getItem during bindView and picks the status text and color from the record's status string.
 */
package app.choosefriend;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.callhistory.CallRecord;
import app.ui.dialog.BaseViewHolderAdapter;
import app.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;

public class CallLogAdapter extends BaseViewHolderAdapter {
	public List<CallRecord> callLogs;
	public Context context;

	public CallLogAdapter(Context context) {
		super(context, R.layout.view_friend_voip_item);
		this.context = context;
		// Starts empty, so getCount is 0 until setLogs adds records.
		callLogs = new ArrayList<CallRecord>();
	}

	@Override
	public ViewHolder createHolder(View view) {
		return new CallLogHolder(view);
	}

	public void clearLogs() {
		if (callLogs.size() > 0) {
			callLogs.clear();
			notifyDataSetChanged();
		}
	}

	public void removeLog(int position) {
		if (callLogs.size() > 0) {
			callLogs.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public CallRecord getItem(int position) {
		return callLogs.get(position);
	}

	/**
	 * Replaces rather than appends: the old records are cleared first, and a null or empty list
	 * leaves the adapter empty but still notifies.
	 */
	public void setLogs(List<CallRecord> logs) {
		if (this.callLogs.size() > 0) {
			this.callLogs.clear();
		}
		if (logs != null && logs.size() > 0) {
			this.callLogs.addAll(logs);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return callLogs.size();
	}

	public class CallLogHolder extends ViewHolder {
		public ImageView divider;
		public TextView dateView;
		public TextView statusView;

		public CallLogHolder(View view) {
			super(view);
			divider = (ImageView) view.findViewById(R.id.diver_imageView);
			dateView = (TextView) view.findViewById(R.id.call_date_tv);
			statusView = (TextView) view.findViewById(R.id.call_status_tv);
		}

		@Override
		public void bindView(int position, View view, ViewGroup parent) {
			CallRecord cl = getItem(position);

			dateView.setText(DateUtil.replaceDayNames(context, cl.sortKey));
			// "Declined" and "missed" both show the missed text and the same color, "Unanswered"
			// has its own text, and any other status is shown as is in the plain color.
			if (cl.status.equals("Declined")) {
				statusView.setText(R.string.missed);
				statusView.setTextColor(context.getResources().getColor(R.color.color_ff3b30));
			} else if (cl.status.equals("Unanswered")) {
				statusView.setText(R.string.unanswer);
				statusView.setTextColor(context.getResources().getColor(R.color.color_333333));
			} else if (cl.status.equals("missed")) {
				statusView.setText(R.string.missed);
				statusView.setTextColor(context.getResources().getColor(R.color.color_ff3b30));
			} else {
				statusView.setText(cl.status);
				statusView.setTextColor(context.getResources().getColor(R.color.color_333333));
			}

			// Only the last row hides its divider; with 3 records, row 2 hides it and rows 0 and 1
			// show it.
			if (position == callLogs.size() - 1) {
				divider.setVisibility(View.GONE);
			} else {
				divider.setVisibility(View.VISIBLE);
			}
		}
	}
}
