/*
 * Binds RecordData to rows from record_send_item, each with the name without its extension, the
 * stored createTime, a play/stop image and a send button. One click listener from the constructor
 * serves both controls. Each control's tag holds the row's RecordData, so the listener can find
 * the record from the clicked view.
 */
package app.ui.record;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.doc.PrivateDocUtils;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.model.record.RecordData;

public class RecordSendAdapter extends BaseAdapter {
	public Context context;
	public List<RecordData> records;
	public View.OnClickListener clickListener;

	public RecordSendAdapter(Context context, List<RecordData> records,
			View.OnClickListener listener) {
		this.context = context;
		this.records = records;
		this.clickListener = listener;
	}

	public void setRecords(List<RecordData> records) {
		// Only swaps the reference; this method does not call notifyDataSetChanged.
		this.records = records;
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
		// The position serves as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when none is recycled; its holder is kept as the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.record_send_item, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.record_send_item_name_textview);
			holder.playView = (ImageView) convertView
					.findViewById(R.id.record_send_playstop);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.record_send_item_date_textview);
			holder.sendButton = (Button) convertView
					.findViewById(R.id.record_send_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecordData data = (RecordData) getItem(position);
		holder.nameView.setText(PrivateDocUtils.removeExtension(data.name));
		// createTime is shown as stored, unlike the other record adapters, which split it.
		String date = data.createTime;
		holder.dateView.setText(date);
		// Listeners and tags are set again on every bind, so a recycled row's controls refer to
		// the current record. With a null listener, neither is set.
		if (this.clickListener != null) {
			holder.playView.setOnClickListener(this.clickListener);
			holder.playView.setTag(data);

			holder.sendButton.setOnClickListener(this.clickListener);
			holder.sendButton.setTag(data);
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView nameView;
		public ImageView playView;
		public TextView dateView;
		public Button sendButton;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row accepts clicks.
		return true;
	}
}
