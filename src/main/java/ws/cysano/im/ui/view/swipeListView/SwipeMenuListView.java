package ws.cysano.im.ui.view.swipeListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows reveal a menu (built by the SwipeMenuCreator) when swiped to the left.
 * Tapping a menu cell reports the row's adapter position and the cell's index to the
 * OnMenuItemClickListener. Positions passed to openMenu, openMenuAt, disableSwipeAt and p count
 * list rows, headers included.
 */
public class SwipeMenuListView extends ListView {

	public static final int TOUCH_STATE_NONE = 0;
	public static final int TOUCH_STATE_X = 1;
	public static final int TOUCH_STATE_Y = 2;

	public SwipeMenuCreator menuCreator;
	public OnMenuItemClickListener onMenuItemClickListener;
	public OnSwipeListener onSwipeListener;
	/** Rows that can't be swiped. */
	public Set<Integer> disabledRows = new HashSet<Integer>();
	public SwipeMenuLayout touchView;
	public int touchPosition = -1;
	public int touchState = TOUCH_STATE_NONE;
	public float downX;
	public float downY;
	public float lastX;
	public int touchSlop;

	public SwipeMenuListView(Context context) {
		super(context);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public final void init() {
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter));
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.onMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		this.onSwipeListener = listener;
	}

	public void disableSwipeAt(int row) {
		disabledRows.add(row);
	}

	/** Same as disableSwipeAt: a row (a letter header) that must not swipe. */
	public void p(int row) {
		disableSwipeAt(row);
	}

	/** Lets every row swipe again. */
	public void q() {
		disabledRows.clear();
	}

	public void openMenu(int row) {
		View child = getChildAt(row - getFirstVisiblePosition());
		if (child instanceof SwipeMenuLayout && !disabledRows.contains(row)) {
			if (touchView != null && touchView != child && touchView.isOpen()) {
				touchView.smoothCloseMenu();
			}
			touchPosition = row;
			touchView = (SwipeMenuLayout) child;
			touchView.smoothOpenMenu();
		}
	}

	public void openMenuAt(int row) {
		openMenu(row);
	}

	/** Runs the row's first menu item (delete), as a tap on it would. */
	public void deleteItem(int position) {
		if (touchView != null) {
			touchView.closeMenu();
		}
		if (onMenuItemClickListener != null) {
			SwipeMenu menu = new SwipeMenu(getContext());
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			onMenuItemClickListener.onMenuItemClick(position, menu, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && touchState == TOUCH_STATE_NONE
				&& startsSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (touchState == TOUCH_STATE_NONE) {
					startsSwipe(ev);
				}
				if (touchState == TOUCH_STATE_X) {
					touchView.swipe((int) (lastX - ev.getX()));
					lastX = ev.getX();
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (touchState == TOUCH_STATE_X) {
					touchView.finishSwipe();
					touchState = TOUCH_STATE_NONE;
					if (onSwipeListener != null) {
						onSwipeListener.onSwipeEnd(touchPosition);
					}
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
					return true;
				}
				touchState = TOUCH_STATE_NONE;
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	/** On a press: finds the row under it, and closes another row's open menu. */
	public final void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		lastX = downX;
		touchState = TOUCH_STATE_NONE;
		int row = pointToPosition((int) downX, (int) downY);
		View child = row == INVALID_POSITION ? null : getChildAt(row - getFirstVisiblePosition());
		SwipeMenuLayout layout = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
		if (touchView != null && touchView != layout && touchView.offset > 0) {
			touchView.smoothCloseMenu();
		}
		touchView = layout;
		touchPosition = row;
	}

	/** A mostly sideways move past the touch slop on a swipeable row starts a swipe. */
	public final boolean startsSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		if (dy > touchSlop && dy > dx) {
			touchState = TOUCH_STATE_Y;
		} else if (dx > touchSlop && touchView != null && !disabledRows.contains(touchPosition)
				&& touchView.getMenuView().getChildCount() > 0) {
			touchState = TOUCH_STATE_X;
			lastX = ev.getX();
			if (onSwipeListener != null) {
				onSwipeListener.onSwipeStart(touchPosition);
			}
			return true;
		}
		return false;
	}

	/**
	 * Wraps the caller's adapter: each row becomes a SwipeMenuLayout holding the adapter's view
	 * and a menu built by the creator.
	 */
	public class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuView.OnSwipeItemClickListener {

		public ListAdapter adapter;

		public SwipeMenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeMenuLayout layout;
			if (convertView instanceof SwipeMenuLayout) {
				layout = (SwipeMenuLayout) convertView;
				layout.closeMenu();
				View content = adapter.getView(position, layout.getContentView(), parent);
				if (content != layout.getContentView()) {
					layout = createLayout(content);
				}
			} else {
				layout = createLayout(adapter.getView(position, null, parent));
			}
			layout.setPosition(position);
			return layout;
		}

		public final SwipeMenuLayout createLayout(View content) {
			SwipeMenu menu = new SwipeMenu(getContext());
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			SwipeMenuView menuView = new SwipeMenuView(menu, SwipeMenuListView.this);
			menuView.setOnSwipeItemClickListener(this);
			return new SwipeMenuLayout(content, menuView);
		}

		@Override
		public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
			if (onMenuItemClickListener != null) {
				onMenuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
			}
			if (touchView != null) {
				touchView.smoothCloseMenu();
			}
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
