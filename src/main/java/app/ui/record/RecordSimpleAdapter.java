/*
 * Builds the same record_item rows as RecordListAdapter, with the same ViewHolder reuse and the
 * same split between the QUERY_TIME row (raw name and arrow) and ordinary rows (name without
 * extension, date, time and duration). The list is held by reference and replaced by setRecords.
 */
package app.ui.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.record.RecordStore;
import app.util.doc.PrivateDocUtils;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.record.RecordData;

public class RecordSimpleAdapter extends BaseAdapter {
	public Context context;
	public List<RecordData> records;

	public RecordSimpleAdapter(Context context, List<RecordData> records) {
		this.context = context;
		this.records = records;
	}

	/**
	 * Only swaps the reference; this method does not call notifyDataSetChanged.
	 */
	public void setRecords(List<RecordData> records) {
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public RecordData getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when none is recycled, and its holder is stored as the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.record_item, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.record_item_name_textview);
			holder.durationView = (TextView) convertView
					.findViewById(R.id.record_item_duration_textview);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.record_item_date_textview);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.record_item_hms_textview);
			holder.arrowView = (RelativeLayout) convertView
					.findViewById(R.id.record_item_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		RecordData data = getItem(position);
		// Each branch sets all visibilities, since a recycled view may come from a row of the
		// other kind.
		if (data.createTime.equals(RecordStore.QUERY_TIME)) {
			holder.durationView.setVisibility(View.GONE);
			holder.dateView.setVisibility(View.GONE);
			holder.timeView.setVisibility(View.GONE);
			holder.nameView.setText(data.name);
			holder.arrowView.setVisibility(View.VISIBLE);
		} else {
			try {
				holder.durationView.setVisibility(View.VISIBLE);
				holder.dateView.setVisibility(View.VISIBLE);
				holder.timeView.setVisibility(View.VISIBLE);
				holder.arrowView.setVisibility(View.INVISIBLE);
				// Clearing every text first keeps an earlier record's values from showing when
				// parsing below fails.
				holder.nameView.setText("");
				holder.dateView.setText("");
				holder.timeView.setText("");
				holder.durationView.setText("");
				// When kind is neither 0 nor 1, the name is left blank.
				if (data.kind == 0) {
					holder.nameView.setText(PrivateDocUtils
							.removeExtension(data.name));
				} else  if (data.kind == 1) {
					try {
						holder.nameView.setText(PrivateDocUtils
								.removeExtension(data.name));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// createTime is a date, a space, then a time, shown cut to five characters (e.g. "hh:mm").
				// A missing space throws; the exception is caught below and the rest of the row
				// stays blank.
				String date = data.createTime.split(" ")[0];
				String time = data.createTime.split(" ")[1].substring(0, 5);
				holder.dateView.setText(date);
				holder.timeView.setText(time);

				// Durations show in minutes and seconds. "00:42" shows 42", "05:07" shows 5'7",
				// and "1:02:03" shows 62'3". Any other part count leaves the field blank.
				String[] s = data.duration.split(":");
				if (s.length == 2) {
					int minute = Integer.parseInt(s[0]);
					int second = Integer.parseInt(s[1]);
					if (minute == 0) {
						holder.durationView.setText(second + "\"");
					} else {
						holder.durationView.setText(minute + "'" + second + "\"");
					}
				} else if (s.length == 3) {
					int hour = Integer.parseInt(s[0]);
					int minute = Integer.parseInt(s[1]);
					minute += 60 * hour;
					int second = Integer.parseInt(s[2]);
					holder.durationView.setText(minute + "'" + second + "\"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView nameView;
		public TextView durationView;
		public TextView dateView;
		public TextView timeView;
		public RelativeLayout arrowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row, the QUERY_TIME row included, accepts clicks.
		return true;
	}
}
