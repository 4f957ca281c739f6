/*
 * Shows a list of local pictures in which the user can tick at most five, with the ticks kept by
 * row position in selectionMap and counted in selectedCount. Call setLayoutRes and setHandler
 * before rows are drawn, and call setItems so that every position gets a false entry for
 * isSelected to read. A touch on a row's label that ends close to where it began toggles that row.
 * The new count is then posted to the handler as message what 1 with arg1 set to the count.
 * getSelectedPaths turns the ticked positions back into image paths.
 */
package app.chat.select;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.localpic.LocalPicBean;
import app.imagecache.ImageLoader;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import ws.cysano.burnerline.R;

public class PhotoSelectAdapter extends BaseAdapter {
	public Context context;
	public List<LocalPicBean> items = new ArrayList<LocalPicBean>();
	public LayoutInflater inflater;
	public ImageLoader imageLoader;
	public int layoutRes;
	/**
	 * Raw screen coordinates of the last down and up on any label; they are adapter fields, so
	 * every row's listener shares them.
	 */
	public int downX = 0;
	public int downY = 0;
	public int upX = 0;
	public int upY = 0;
	public Handler handler;
	/**
	 * Position to ticked flag; positions index into the current items list.
	 */
	public Map<Integer, Boolean> selectionMap = new HashMap<Integer, Boolean>();
	/**
	 * Number of ticked rows; the touch handler keeps it between zero and five.
	 */
	public int selectedCount = 0;

	public PhotoSelectAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = ImageLoader.getInstance(this.context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			// layoutRes must be set before the first row is built; it is inflated without a
			// parent.
			view = inflater.inflate(this.layoutRes, null);
			holder.image = (ImageView) view.findViewById(R.id.iv_pic);
			holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);
			holder.label = (TextView) view.findViewById(R.id.tv_check);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		String path = items.get(position).getImgPath();
		// A missing path is passed to the loader as an empty string, which shows the fail
		// drawable, rather than as null.
		if (TextUtil.isEmpty(path)) {
			path = "";
		}
		this.imageLoader.displayWithRequestSize(holder.image, path, "visible",
				R.drawable.chat_default_fail, items.get(position).getImgId());

		// Rows are recycled, so the checkbox is reset from the map on every bind instead of
		// keeping an old row's state.
		final boolean isChecked = isSelected(position);
		holder.checkBox.setChecked(isChecked);

		// The listener needs a final reference to reach this row's checkbox.
		final ViewHolder holderRef = holder;
		// The listener is replaced on every bind, so the position it captures is always the row
		// now shown.
		holder.label.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					upX = (int) event.getRawX();
					upY = (int) event.getRawY();

					// Down at (100,100) and up at (106,108) is exactly 10 px apart, so it is not a
					// tap and nothing toggles.
					boolean isTap = isNearby(downX, downY, upX, upY);
					if (isTap) {
						if (selectedCount > 5) {
							return true;
						} else {
							CheckBox cb = holderRef.checkBox;
							boolean wasChecked = cb.isChecked();
							if (wasChecked) {
								selectedCount--;
							} else {
								// Unticking is always allowed, but a sixth tick is refused while
								// five are already ticked.
								if (selectedCount == 5) {
									return true;
								}
								selectedCount++;
							}
							holderRef.checkBox.setChecked(!wasChecked);
							// The map is updated with the checkbox so the state survives recycling
							// and reaches getSelectedPaths.
							selectionMap.put(position, !wasChecked);

							// The handler must already be set; the listener receives the new count
							// in arg1.
							Message msg = handler.obtainMessage();
							msg.what = 1;
							msg.arg1 = selectedCount;
							handler.sendMessage(msg);
						}
					}
					break;
				}
				// Returning true consumes every event on the label, so the label's own click
				// handling never runs.
				return true;
			}
		});
		return view;
	}

	public class ViewHolder {
		public ImageView image;
		public CheckBox checkBox;
		public TextView label;
	}

	public boolean isSelected(int position) {
		return selectionMap.get(position);
	}

	/**
	 * Collects the path of each position marked true; the order follows HashMap iteration, not row
	 * order.
	 */
	public ArrayList<String> getSelectedPaths() {
		ArrayList<String> list = new ArrayList<String>();
		Iterator<Entry<Integer, Boolean>> iter = selectionMap.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Boolean> entity = iter
					.next();
			if (entity.getValue()) {
				list.add(this.items.get(entity.getKey()).getImgPath());
			}
		}
		return list;
	}

	/**
	 * Replaces the list and marks each of its positions unticked.
	 */
	public void setItems(List<LocalPicBean> items) {
		this.items = items;
		initSelection();
	}

	public final void initSelection() {
		for (int i = 0; i < this.items.size(); i++) {
			selectionMap.put(i, false);
		}
	}

	// A touch counts as a tap when it moved less than 10 pixels between down and up.
	public final boolean isNearby(int startX, int startY, int endX, int endY) {
		double x = Math.abs(startX - endX);
		double y = Math.abs(startY - endY);
		double length = Math.sqrt(x * x + y * y);
        return length < 10;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setLayoutRes(int layoutRes) {
		this.layoutRes = layoutRes;
	}
}
