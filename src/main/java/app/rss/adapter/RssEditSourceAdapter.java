/*
 * Backs the list for editing RSS sources. Regular rows show a name, a delete button and a
 * checkbox, while NullRssSource entries render as divider rows. Checkbox taps go to
 * RadioClickListener, which writes to RssSourceTable, flips the in-memory used flag and refreshes
 * the list. Delete taps go to the activity's listener, which can read the row position from a
 * keyed tag on the delete view.
 */
package app.rss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.RssSourceTable;
import rss.model.NullRssSource;
import rss.model.RssSource;

import java.util.List;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.cmn.RssEditSourceActivity;

public class RssEditSourceAdapter extends BaseAdapter{
	public Context context = null;
	public LayoutInflater inflater = null;
	
	public List<RssSource> items = null;

	public RssEditSourceActivity.DeleteClickListener listener = null;
	/**
	 * The row just before this index hides its bottom separator image.
	 */
	public int dividerPosition = 0;
	public RssEditSourceAdapter(Context context, List<RssSource> rssSources, RssEditSourceActivity.DeleteClickListener listener,int position){
		this.context = context;
		this.items = rssSources;
		this.dividerPosition = position;
		this.listener = listener;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RssSource getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EditSourceViewHolder holder = null;
		RssSource source = items.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cmn_rss_edit_source_item, parent, false);
			holder = new EditSourceViewHolder();
			// One listener is created per inflated row and stays with the view when it is
			// recycled. It reads the current source from the keyed tag, so it never needs
			// rebinding.
			RadioClickListener  radioClickListener = new RadioClickListener();

			holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_edit_source_item_layout);
			holder.divideLayout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_edit_source_item_divide_layout);
			holder.deleteView = (TextView) convertView.findViewById(R.id.cmn_rss_edit_source_item_delete);
			holder.nameView = (TextView) convertView.findViewById(R.id.cmn_rss_edit_source_item_name);
			holder.nameLayout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_edit_source_item_name_relativelayout);
			holder.radioButton = (CheckBox) convertView.findViewById(R.id.cmn_rss_edit_source_item_radio);
			holder.dividerImage = (ImageView) convertView.findViewById(R.id.cmn_rss_edit_source_item__null_imageView);
			holder.radioButton.setOnClickListener(radioClickListener);
			holder.radioButton.setTag(radioClickListener);
			holder.deleteView.setOnClickListener(listener);
			holder.deleteView.setTag(listener);
			convertView.setTag(holder);
		}
		else{
			holder = (EditSourceViewHolder)convertView.getTag();
		}
		
		if(source instanceof NullRssSource){// divider row between source groups
			holder.itemLayout.setVisibility(View.GONE);
			holder.divideLayout.setVisibility(View.VISIBLE);
		} else{
			holder.itemLayout.setVisibility(View.VISIBLE);
			holder.divideLayout.setVisibility(View.GONE);
			holder.nameView.setText(source.name);
			// The source URL is stored on the name layout for click handling elsewhere.
			holder.nameLayout.setTag(source.url);
			// only sources not provided by the system can be deleted
			if("0".equals(source.systemProvide)){
				// A value other than "0" or "1" leaves whatever visibility the recycled view
				// already had. The same holds for the checked state below.
				holder.deleteView.setVisibility(View.VISIBLE);
			} else if("1".equals(source.systemProvide)){
				holder.deleteView.setVisibility(View.GONE);
			}

			if("0".equals(source.used)){
				holder.radioButton.setChecked(false);
			} else if("1".equals(source.used)){
				holder.radioButton.setChecked(true);
			}
			// Example: with dividerPosition 4, rows 3 and the last row hide the separator image,
			// and every other regular row shows it.
			if (position == dividerPosition - 1) {
				holder.dividerImage.setVisibility(View.GONE);
			} else if (position == items.size() - 1) {
				holder.dividerImage.setVisibility(View.GONE);
			} else {
				holder.dividerImage.setVisibility(View.VISIBLE);
			}
			// The keyed tags are reset on every bind, so recycled views point at the current
			// source and position.
			holder.radioButton.setTag(R.id.cmn_rss_edit_source_item_radio, source);
			holder.deleteView.setTag(R.id.cmn_rss_edit_source_item_delete, position);

		}
		return convertView;
	}
	
	public static final class EditSourceViewHolder {
		public RelativeLayout itemLayout;
		public TextView deleteView;
		public TextView nameView;
		public RelativeLayout nameLayout;
		public CheckBox radioButton;
		public RelativeLayout divideLayout;
		public ImageView dividerImage;
	}
	
	public class RadioClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if(view.getId() == R.id.cmn_rss_edit_source_item_radio){
				RssSource source = (RssSource)view.getTag(R.id.cmn_rss_edit_source_item_radio);
				// User sources (systemProvide "0") are enabled or disabled in the table, while
				// system sources ("1") are saved when checked and deleted when unchecked. Other
				// flag values write nothing, but the list still refreshes.
				if("0".equals(source.used) && "0".equals(source.systemProvide)){
					RssSourceTable.enableSource(source, context);
					source.used = "1";
				} else if("1".equals(source.used) && "0".equals(source.systemProvide)){
					RssSourceTable.disableSource(source, context);
					source.used = "0";
				} else if("0".equals(source.used) && "1".equals(source.systemProvide)){

					RssSourceTable.saveSource(source, context);
					source.used = "1";

				} else if("1".equals(source.used) && "1".equals(source.systemProvide)){

					RssSourceTable.deleteSource(source, context);
					source.used = "0";

				}
				// Redraws so each checkbox reflects the updated used flag.
				notifyDataSetChanged();
			}
		}
		
	}
	
}
