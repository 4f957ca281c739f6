/*
 * Builds a horizontal row of tappable cells, one per item of a SwipeMenu, and reports taps to a
 * listener. Each cell is a centred LinearLayout holding the item's icon and title, each only if
 * the item has one. The cell's view id is its position in menu.getMenuItems(), and that id is the
 * index passed to onItemClick. Taps are forwarded only when a listener is set and the
 * SwipeMenuLayout given through setLayout reports itself open, so setLayout must be called before
 * a listener can receive clicks.
 */
package ws.cysano.im.ui.view.swipeListView;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

	public SwipeMenuListView listView;
	public SwipeMenu menu;
	public OnSwipeItemClickListener onSwipeItemClickListener;
	public SwipeMenuLayout layout;

	public int position;

	public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
		super(menu.getContext());
		this.listView = listView;
		this.menu = menu;
		// The id counts items from 0 in iteration order, so the third item's cell gets id 2 and
		// reports index 2.
		int id = 0;
		for (SwipeMenuItem item : menu.getMenuItems()) {
			addItemView(item, id);
			id++;
		}
	}

	public final void addItemView(SwipeMenuItem item, int id) {
		// Each cell takes the item's own width and fills the full height of the menu row.
		LinearLayout.LayoutParams params = new LayoutParams(item.getWidth(),
				LayoutParams.MATCH_PARENT);
		LinearLayout parent = new LinearLayout(getContext());
		parent.setId(id);
		parent.setGravity(Gravity.CENTER);
		parent.setLayoutParams(params);
		parent.setBackgroundDrawable(item.getBackground());
		parent.setOnClickListener(this);

		this.addView(parent);

		// The icon is added before the title, so a cell with both shows the icon first; a cell
		// with neither stays an empty coloured block.
		if (item.getIcon() != null) {
			parent.addView(createIconView(item));
		}
		if (!TextUtils.isEmpty(item.getTitle())) {
			parent.addView(createTitleView(item));
		}

	}

	public final ImageView createIconView(SwipeMenuItem item) {
		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(item.getIcon());
		return iv;
	}

	public final TextView createTitleView(SwipeMenuItem item) {
		TextView tv = new TextView(getContext());
		tv.setText(item.getTitle());

		if (item.isBold()) {
			tv.getPaint().setFakeBoldText(true);
		}

		tv.setGravity(Gravity.CENTER);
		// The title size is read as scaled pixels, so it follows the user's font-size setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
		tv.setTextColor(item.getTitleColor());
		return tv;
	}

	@Override
	public void onClick(View v) {

		// The && short-circuits, so layout is only consulted once a listener exists; taps on a
		// closed or half-open menu are dropped.
		if (onSwipeItemClickListener != null && layout.isOpen()) {
			onSwipeItemClickListener.onItemClick(this, menu, v.getId());

		}
	}

	public OnSwipeItemClickListener getOnSwipeItemClickListener() {
		return onSwipeItemClickListener;
	}

	public void setOnSwipeItemClickListener(
			OnSwipeItemClickListener onSwipeItemClickListener) {
		this.onSwipeItemClickListener = onSwipeItemClickListener;

	}

	public int getPosition() {
		return position;
	}

	/**
	 * The position is only stored for the owner; nothing in this class reads it.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public static interface OnSwipeItemClickListener {
		void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
	}

	public void setLayout(SwipeMenuLayout layout) {
		this.layout = layout;
	}

}
