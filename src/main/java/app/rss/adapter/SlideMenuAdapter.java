/*
 * Binds RSS sources to slide-menu rows that show each source's name. In edit mode each row also
 * shows delete and menu icons. A delete tap removes the source from RssSourceTable and, on
 * success, sends message 65280 to the handler. The adapter does not remove the item from its own
 * list, so the list shown changes only when the adapter's data changes and is redrawn.
 */
package app.rss.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.telvivex.db.RssSourceTable;
import rss.model.RssSource;

import java.util.List;

import ws.cysano.burnerline.R;

public class SlideMenuAdapter extends BaseAdapter{
	public LayoutInflater inflater = null;
	
	public List<RssSource> items = null;
	 
	public Context context = null;
	public Handler handler = null;
	/**
	 * The new value takes effect on the next getView pass, for example after notifyDataSetChanged.
	 */
	public boolean editable = false;
	public SlideMenuAdapter(Context context, List<RssSource> rssSources,Handler handler){
		this.items = rssSources;
		this.context = context;
		this.handler = handler;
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
		SlideMenuViewHolder holder = null;
		final RssSource source = items.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cmn_rss_left_slidemenu_item, parent, false);
			holder = new SlideMenuViewHolder();
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.left_slideMenu_item_delete);
			holder.menuButton = (ImageView) convertView.findViewById(R.id.left_slideMenu_item_menu);
			holder.nameView = (TextView) convertView.findViewById(R.id.left_slideMenu_item_name);
			convertView.setTag(holder);
		}
		else{
			holder = (SlideMenuViewHolder)convertView.getTag();
		}
		if(editable){
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.menuButton.setVisibility(View.VISIBLE);
		}else{
			holder.deleteButton.setVisibility(View.GONE);
			holder.menuButton.setVisibility(View.GONE);
		}
		holder.nameView.setText(source.name);
		holder.nameView.setTag(source.url);
		// A new listener is attached on every bind, replacing the old one, so a recycled row
		// deletes the source it currently shows.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only url and name are copied into a fresh RssSource for the delete call.
				RssSource source2delete = new RssSource();
				source2delete.url = source.url;
				source2delete.name = source.name;
				boolean result = RssSourceTable.deleteSource(source2delete, context);
				// A failed delete sends no message.
				if(result){
					handler.sendEmptyMessage(65280);
				}
			}
		});

		return convertView;
	}
	
	public static final class SlideMenuViewHolder {
		public ImageView deleteButton;
		public ImageView menuButton;
		public TextView nameView;
	}
}
