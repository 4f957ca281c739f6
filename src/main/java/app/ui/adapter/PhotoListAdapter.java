/*
 * Binds a list of ProductInfo items to photo list rows. Each row shows the item's price text, a
 * count in parentheses and a thumbnail loaded through ImageLoader. The constructor chosen sets the
 * mode: a non-null checkListener shows a checkbox in place of the right icon, and videoMode
 * changes the loader type and the empty-thumbnail background. displayMode, set afterwards, picks
 * the hidden or visible loader type. Rows are reused through ViewHolder, so each branch in getView
 * that changes a view property also resets it in the other branch.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.imagecache.ImageLoader;
import app.product.ProductInfo;
import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

public class PhotoListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	/**
	 * Set only by the video constructor; getView reads it for the loader type and the
	 * empty-thumbnail background.
	 */
	public boolean videoMode = false;

	public Context context;
	public ArrayList<ProductInfo> items;
	public LayoutInflater inflater;

    public int screenWidth;
    public int displayMode;
    public CompoundButton.OnCheckedChangeListener checkListener;

    public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public PhotoListAdapter(Context context,
                            ArrayList<ProductInfo> items, int screenWidth, CompoundButton.OnCheckedChangeListener checkListener) {
		this.context = context;
		this.items = items;
		this.screenWidth = screenWidth;
		this.inflater = LayoutInflater.from(context);
		this.checkListener = checkListener;
	}

    /**
     * The video constructor leaves checkListener null, so its rows show no checkbox.
     */
    public PhotoListAdapter(Context context,
                            ArrayList<ProductInfo> items, int screenWidth, boolean videoMode) {
        this.context = context;
        this.items = items;
        this.screenWidth = screenWidth;
        this.inflater = LayoutInflater.from(context);
        this.videoMode = videoMode;
    }

    public PhotoListAdapter(Context context, ArrayList<ProductInfo> items,
                            int screenWidth) {
        this.context = context;
        this.items = items;
        this.screenWidth = screenWidth;
        this.inflater = LayoutInflater.from(context);
        this.checkListener = null;
    }

	/**
	 * A null list counts as empty, so the list asks for no rows.
	 */
	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}


	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.photo_list_item1, null);

			holder.nameText = (TextView) convertView
					.findViewById(R.id.photo_list_item_name);
			holder.countText = (TextView) convertView
					.findViewById(R.id.photo_list_item_number2);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.photo_list_item_pic);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_list_item_checkbox);
			holder.picFrame = (RelativeLayout) convertView.findViewById(R.id.photo_list_item_pic_frame);
            holder.rightIcon = (ImageView) convertView.findViewById(R.id.photo_list_item_right);
            // The checkbox is made inert once, when the row is inflated, so the row takes the
            // clicks. The tag set in getView lets code holding the row find its item.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setOnClickListener(null);
            holder.checkBox.setClickable(false);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // When checkListener is null, the checkbox and right icon keep the visibility the layout
        // gives them.
        if (checkListener != null) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.GONE);
            holder.checkBox.setTag(items.get(position));
		}
		
		// Long names get a fixed width depending on the screen width so they can be ellipsized
		if (TextUtil.getByteLength(items.get(position).price) > 17) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Fixed widths follow the screen width: 540 gives 290, 720 gives 350 and 1080 gives
			// 600. A width matching no branch, such as 600, keeps WRAP_CONTENT.
			if(screenWidth <= 480) {
				params.width = 256;
			}
			else if(screenWidth > 480 && screenWidth <= 560) {
				params.width = 290;
			}
			else if(screenWidth == 720) {
				params.width = 350;
			}
			else if(screenWidth == 800) {
				params.width = 400;
			}
			else if(screenWidth > 800) {
				params.width = 600;
			}
			holder.nameText.setLayoutParams(params);
			holder.nameText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			holder.nameText.setText(items.get(position).price);
			holder.countText.setText("("
					+ String.valueOf(items.get(position).count) + ")");
		} else {
			// Width and ellipsize are reset because a recycled row may still carry the fixed width
			// from the long-text branch.
			ViewGroup.LayoutParams params = holder.nameText.getLayoutParams();
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.nameText.setLayoutParams(params);
			holder.nameText.setEllipsize(null);
			holder.nameText.setText(items.get(position).price);
			holder.countText.setText("("
					+ String.valueOf(items.get(position).count) + ")");
		}

        // The loader type is "hidden" only for displayMode 2 and "visible" otherwise. When
        // videoMode is set, "visibleVideo" overrides both.
        String type = displayMode == 2 ? "hidden" : "visible";
        if (videoMode) {
            type = "visibleVideo";
        }
		String path = items.get(position).title;
		// Tags the ImageView with the path it now shows, since a recycled view may have shown
		// another row's image before.
		holder.pic.setTag(path);


		// With no thumbnail path, the image is hidden and the frame shows the album or video
		// placeholder background.
		if (path == null || "".equals(path)) {
			holder.pic.setVisibility(View.GONE);
			if(videoMode) {
				holder.picFrame.setBackgroundResource(R.drawable.hidden_no_video);
			}
			else {
				holder.picFrame.setBackgroundResource(R.drawable.hidden_no_album);
			}
		}
		else {
			int resId = R.drawable.nophoto;
			ImageLoader.getInstance(context).displayWithRequestSize(holder.pic, path, type, resId, items.get(position).type);
			holder.pic.setVisibility(View.VISIBLE);
			// Resource 0 clears the frame background, which removes a placeholder left behind on a
			// recycled row.
			holder.picFrame.setBackgroundResource(0);
		}

		return convertView;
	}

	/**
	 * Both scroll callbacks are implemented with empty bodies.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	/**
	 * Holds the cached child views of one row. It is stored as the row's tag so findViewById runs
	 * only when a row is inflated.
	 */
	public class ViewHolder {
		public TextView nameText;
		public TextView countText;
		public ImageView pic;
		public CheckBox checkBox;
		public RelativeLayout picFrame;
        public ImageView rightIcon;
	}

}
