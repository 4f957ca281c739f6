/*
 * Binds RssFeedSettings items to news rows. getSourceId fills the title, getCountryCode the date
 * line and getName the content text. The constructor picks day or night text colors, sizes
 * thumbnails from dimension resources and reads whether images should load. The last row hides its
 * bottom divider.
 */
package app.rss.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.telvivex.db.PreferenceStore;
import app.util.Logger;
import image.cache.ImageCache;
import rss.model.RssFeedSettings;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class RssNewsAdapter extends BaseAdapter{

	public LayoutInflater inflater = null; 

	public ArrayList<RssFeedSettings> items = null;
	public ImageCache imageCache = null;

	/**
	 * Thumbnail size in pixels, taken from the space_80 and space_60 dimensions.
	 */
	public int imageWidth = 0;
	public int imageHeight = 0;
	public boolean loadImages = true;
	/**
	 * Static, so it is shared by every instance, and the most recently constructed adapter's mode
	 * decides the colors.
	 */
	public static int[] textColors;
	 
	public RssNewsAdapter(Context context, ArrayList<RssFeedSettings> newsFeeds,boolean isNightMode){
		this.items = newsFeeds;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageCache = new ImageCache(context);
		
		final Resources resources = context.getResources();
		this.imageWidth = resources.getDimensionPixelSize(R.dimen.space_80);
		this.imageHeight = resources.getDimensionPixelSize(R.dimen.space_60);
		int[] daymodeColor = {resources.getColor(R.color.black),resources.getColor(R.color.dark_gray)};
		// The day colors are the default; night mode replaces them with white and gray.
		textColors = daymodeColor;
		if (isNightMode) {
			int[] nightmodeColor = {resources.getColor(R.color.white),resources.getColor(R.color.gray)};
			textColors = nightmodeColor;
		}
		// whether to load images
		this.loadImages = PreferenceStore.getBoolean2(PreferenceStore.cmnImageLoaded, context);
		Logger.logInfo("Addapter","loadImg:"+loadImages+",imageItemHeight:"+imageHeight);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public RssFeedSettings getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsViewHolder holder = null;
		RssFeedSettings newsItem = items.get(position);
		// The category value serves as the image URL for the row.
		String imageUrl = newsItem.getCategory();

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cmn_rss_news_list_item, parent, false);
			holder = new NewsViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.cmn_rss_news_list_item_image);
			holder.placeholder = (ImageView) convertView.findViewById(R.id.cmn_rss_new_list_item__null_imageView);
			holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.cmn_rss_news_list_item_left);
			holder.titleView = (TextView) convertView.findViewById(R.id.cmn_rss_news_list_item_title);
			holder.dateView = (TextView) convertView.findViewById(R.id.cmn_rss_news_list_item_pubdate);
			holder.contentView = (TextView) convertView.findViewById(R.id.cmn_rss_news_list_item_content);
			convertView.setTag(holder);
		}
		else{
			holder = (NewsViewHolder)convertView.getTag();
		}
		// The tag records which image URL the recycled view currently belongs to.
		holder.thumbnail.setTag(imageUrl);
		String title = newsItem.getSourceId();
		newsItem.isSelected();
		// Visibility is reset on every bind so a recycled view does not keep an earlier state.
		holder.thumbnail.setVisibility(View.INVISIBLE);
		holder.titleView.setText(title);
		holder.dateView.setText(newsItem.getCountryCode());
		holder.contentView.setText(newsItem.getName());

		if(imageUrl != null && !imageUrl.isEmpty() && loadImages){
			holder.thumbnail.setVisibility(View.GONE);
		} else {
			holder.thumbnail.setVisibility(View.GONE);
		}
		// the last item has no bottom divider
		if(position == items.size()-1){
			holder.placeholder.setVisibility(View.GONE);
		} else {
			holder.placeholder.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Frees the image cache's resources.
	 */
	public void releaseImages(){
		imageCache.release();
	}

	public static final class NewsViewHolder{
		public ImageView thumbnail = null;
		public RelativeLayout leftLayout = null;
		public TextView titleView = null;
		public TextView  dateView = null;
		public TextView contentView = null;
		public ImageView placeholder = null;
	}


}
