/*
 * Backs a list view of cloud backup records. setItems copies records into the adapter's own list,
 * and getView inflates or reuses a row, then binds it. Binding fills in the formatted time and a
 * status label with its color. Successful records also get duration and size, and every row gets a
 * text describing what was backed up, which getDescription builds from a type code.
 */
package app.ui.backuphistory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.chat.util.DateTimeUtils;
import app.cloud.quota.BackupUtils;
import app.message.restore.CloudMsgRecord;
import app.message.restore.CloudMsgRecordList;

import ws.cysano.burnerline.R;

public class BackupHistoryAdapter extends BaseAdapter {

	public Context context;

	public LayoutInflater inflater = null;

	public CloudMsgRecordList items = null;

	public BackupHistoryAdapter(Context content) {
		this.context = content;
		inflater = LayoutInflater.from(context);
		items = new CloudMsgRecordList();
	}
	
	/**
	 * Maps type codes to newline-joined lines. Code 0 gives two lines, 1 adds the notes line for
	 * three, and 2 and 3 add the vault media line for four. Any other code yields an empty string,
	 * and a null code throws.
	 */
	public final String getDescription(Context context, String typeString) {
		String text = "";
		if (typeString.equals("0")) {
			text = context.getString(R.string.Key_6247_basic_information) + "\n" + context.getString(R.string.Key_6249_sent_received_attachments);
		} else if (typeString.equals("1")) {
			text = context.getString(R.string.Key_6247_basic_information) + "\n" + context.getString(R.string.Key_6351_notes_password_manager) + "\n"
					+ context.getString(R.string.Key_6249_sent_received_attachments);
		} else if (typeString.equals("3") || typeString.equals("2")) {
			text = context.getString(R.string.Key_6247_basic_information) + "\n" + context.getString(R.string.Key_6351_notes_password_manager) + "\n"
					+ context.getString(R.string.Key_6249_sent_received_attachments) + "\n" + context.getString(R.string.Key_6250_media_in_cysano_vault);
		}
		return text;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CloudMsgRecord getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// createViewHolder always returns a view tagged with a ViewHolder, which the cast below
		// relies on.
		View tmpConvertView = createViewHolder(convertView);

		bindViewHolder(position, tmpConvertView, (ViewHolder) tmpConvertView.getTag());

		return tmpConvertView;
	}

	public final View createViewHolder(View convertView) {
		if (convertView == null) {
			ViewHolder temp = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_backup_history_item, null);
			temp.timeView = (TextView) convertView.findViewById(R.id.back_item_time);
			temp.typeView = (TextView) convertView.findViewById(R.id.back_item_type);
			temp.durationView = (TextView) convertView.findViewById(R.id.back_item_duration_size);
			temp.contentView = (TextView) convertView.findViewById(R.id.back_item_content);
			convertView.setTag(temp);
		} else {
			ViewHolder temp = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	public final void bindViewHolder(int position, View tmpConvertView, ViewHolder holder) {
		CloudMsgRecord item = getItem(position);

		String timestampText = BackupUtils.formatDateTime(item.timestamp);
		holder.timeView.setText(DateTimeUtils.formatShortDateTimeLocalized(timestampText, context));

		// status: 5 succeeded, 6 paused, 7 canceled
		switch (item.status) {
			// Statuses 0 to 4 show an empty label. An unlisted status falls to default and leaves
			// the label untouched.
			case 0:
				holder.typeView.setText("");
				break;
	
			case 1:
				holder.typeView.setText("");
				break;
	
			case 2:
			case 3:
			case 4:
				holder.typeView.setText("");
				break;
	
			case 5:
				holder.typeView.setText(R.string.Key_6251_succeed);
				holder.typeView.setTextColor(context.getResources().getColor(R.color.color_5dc68f));
				break;
	
			case 6:
				holder.typeView.setText(R.string.Key_6238_paused);
				holder.typeView.setTextColor(context.getResources().getColor(R.color.color_ff3b30));
				break;
	
			case 7:
				holder.typeView.setText(R.string.Key_6252_canceled);
				holder.typeView.setTextColor(context.getResources().getColor(R.color.color_ff3b30));
				break;
	
			default:
				break;
		}

		// SUCCESS
		if (5 == item.status) {
			// Subtracts the start timestamp from the duration field, so that field holds an end
			// time. For example, timestamp 1000 and duration 61000 pass 60000 to
			// formatDurationAndSize.
			long times = item.duration - item.timestamp;
			holder.durationView.setVisibility(View.VISIBLE);
			holder.durationView.setText(BackupUtils.formatDurationAndSize(context, times, item.size));
		} else {
			holder.durationView.setVisibility(View.GONE);
		}

		// backed-up content
		if (0 == item.flag) {
			holder.contentView.setText(getDescription(context, "1"));
		} else if (1 == item.flag) {
			holder.contentView.setText(getDescription(context, item.title));
		} else {
			holder.contentView.setText("");
		}
	}

	/**
	 * Copies into the adapter's own list rather than keeping the caller's. A null argument keeps
	 * the current rows but still notifies the view.
	 */
	public void setItems(CloudMsgRecordList items) {
		if (items != null) {
			this.items.clear();
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * Stored on each row with setTag, so rebinding a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
		public TextView timeView;
		public TextView typeView;
		public TextView durationView;
		public TextView contentView;
	}

}
