/*
 * Adapts a list of file transfer records for display. Each row shows the file name and a trimmed
 * date string. It also shows either a state text and icon, chosen from the record's state and
 * operation, or a progress bar. The caller's list is kept without copying, so changes to it appear
 * after the next notify. The last progress bar shown is remembered in a public field.
 */
package app.ui.transfer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.data.FileTransferInfo;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class TransferListAdapter extends BaseAdapter {

	public Context context;
	public ArrayList<FileTransferInfo> items = null;
	/**
	 * Holds the progress bar of the most recently bound row whose state is not 0, 1 or 2. Each
	 * such bind replaces it.
	 */
	public ProgressBar progressBar = null;

	public TransferListAdapter(Context c, ArrayList<FileTransferInfo> items) {
		this.context = c;
		this.items = items;
	}

	public void setItems(ArrayList<FileTransferInfo> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are rendered.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list or an out-of-range position; getView checks for
		// this before binding.
		if (items == null || items.isEmpty()) {
			return null;
		}
		if (position >= items.size() || position < 0) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 in the same cases where getItem returns null; otherwise returns the record's
		// own id, not its position.
		if (items == null || items.isEmpty()) {
			return -1;
		}
		if (position >= items.size() || position < 0) {

			return -1;
		}
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.load_info_item, null);
			holder = new ViewHolder();
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.load_info_item_progress_horizontal);
			holder.stateView = (TextView) convertView.findViewById(R.id.load_info_item_state);
			holder.filenameView = (TextView) convertView.findViewById(R.id.load_info_item_filename);
			holder.actionButton = (ImageView) convertView.findViewById(R.id.load_info_item_btn);
			holder.iconView = (ImageView) convertView.findViewById(R.id.load_info_item_imageview);
			holder.datetimeView = (TextView) convertView.findViewById(R.id.load_info_item_datetime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Object object = getItem(position);
		if (object != null) {
			FileTransferInfo dInfo = (FileTransferInfo) object;
			double progress = (double) dInfo.handleSize;
			double max = (double) dInfo.totalSize;
			holder.progressBar.setMax(100);
			// Rounds to the nearest whole percent. For example, 37 of 80 gives 46.25 + 0.5, which
			// truncates to 46. A total of zero gives NaN, cast to 0, or infinity, cast to
			// Integer.MAX_VALUE, which the bar clamps at its max of 100.
			holder.progressBar.setProgress((int) (progress * 100 / max + 0.5));
			holder.filenameView.setText(dInfo.name);
			String dt = dInfo.dateTime;
			// Drops the last three characters, so a value ending in ":45" loses that suffix.
			// dateTime must be non-null and at least three characters long.
			dt = dt.substring(0, dt.length() - 3);

			holder.datetimeView.setText(dt);

			// Resets visibility and icon to defaults before the state branches, since a recycled
			// row may still carry another record's settings.
			holder.stateView.setVisibility(View.VISIBLE);
			holder.progressBar.setVisibility(View.GONE);

			holder.actionButton.setBackgroundResource(R.drawable.icon_option);
			holder.datetimeView.setVisibility(View.VISIBLE);
			holder.actionButton.setVisibility(View.VISIBLE);

			// State 0 means failure, 1 success and 2 waiting; any other value shows the progress
			// bar instead. Operation 0 means download, and any other value means upload.
			if (dInfo.state == 0) {
				// failed
				if (dInfo.operation == 0) {
					// download
					holder.stateView.setText(R.string.privatedoc_download_fail);
				} else {
					// upload
					holder.stateView.setText(R.string.privatedoc_upload_fail);
				}

				holder.actionButton.setBackgroundResource(R.drawable.icon_fail);
				holder.datetimeView.setVisibility(View.GONE);
				holder.actionButton.setVisibility(View.VISIBLE);
			} else if (dInfo.state == 1) {
				if (dInfo.operation == 0) {
					// download
					holder.stateView.setText(R.string.privatedoc_download_success);
				} else {
					// upload
					holder.stateView.setText(R.string.privatedoc_upload_success);
				}

				holder.datetimeView.setVisibility(View.VISIBLE);
				holder.actionButton.setVisibility(View.GONE);
			} else if (dInfo.state == 2) {
				// waiting
				if (dInfo.operation == 0) {
					// download
					holder.stateView.setText(R.string.privatedoc_download_wait);
				} else {
					// upload
					holder.stateView.setText(R.string.privatedoc_upload_wait);
				}
			} else {
				// Only this branch shows the progress bar, hiding the state text, and it records
				// the bar in the adapter's field.
				holder.stateView.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
				progressBar = holder.progressBar;
			}
		}
		return convertView;
	}

	/**
	 * Stored on each row with setTag, so getView reuses the looked-up views for recycled rows.
	 */
	public class ViewHolder {
		public ProgressBar progressBar;
		public TextView stateView;
		public TextView filenameView;
		public TextView datetimeView;
		public ImageView actionButton;
		public ImageView iconView;
	}

}
