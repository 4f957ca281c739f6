package app.promo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ws.cysano.burnerline.R;

/**
 * List adapter for promoted apps. The rows are disabled, so only each row's download button reacts
 * to touch.
 */
public class RecommendAppAdapter extends BaseAdapter {

	public List<RecommendAppItem> items = new ArrayList<RecommendAppItem>();

	public LayoutInflater inflater;

	public Context context;

	public RecommendAppAdapter(Context context, List<RecommendAppItem> data) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		items.clear();
		if (data != null) {
			// The entries are copied into the adapter's own list. A null list gives an empty
			// adapter, and later changes to the caller's list are not seen.
			items.addAll(data);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		if (position >= 0 && position < items.size()) {
			return items.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final RecommendAppItem item = (RecommendAppItem) getItem(position);
		ViewHolder viewHolder = null;
		// Positions out of range get an empty placeholder view instead of a row.
		if (null == item) {
			return new View(context);
		}
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.recommendapp_item, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.tvDes);
			viewHolder.downloadButton = (Button) convertView.findViewById(R.id.btn);
			// download
			viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecommendAppItem item = (RecommendAppItem) v.getTag();
					DownloadHelper.downloadApkWifi(getContext(), item.url, item.fileName);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.icon.setImageResource(item.iconResId);
		viewHolder.nameView.setText(item.name);
		viewHolder.descriptionView.setText(item.description);
		viewHolder.downloadButton.setTag(item);
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	private Context getContext() {
		return context;
	}

	public class ViewHolder {
		public ImageView icon;
		public TextView nameView;
		public TextView descriptionView;
		public Button downloadButton;
	}
}
