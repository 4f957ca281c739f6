package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.OnWheelChangedListener;

/**
 * A vertical wheel of values from a WheelAdapter. Dragging or flinging scrolls it, it stops on
 * the item nearest the centre line, and each change of the current item is reported to the
 * changing listeners. A cyclic wheel goes round from the last item to the first.
 */
public class WheelView extends View {

	public static final int VISIBLE_ITEMS = 5;

	/** Text size in pixels; the item height follows it. */
	public int textSize = 40;

	public WheelAdapter adapter;
	public int currentItem;
	public boolean cyclic;
	/** How far the items are moved up from their rest place, in pixels. */
	public int scrollOffset;
	public int lastScrollY;
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Scroller scroller;
	public GestureDetector gestureDetector;
	public List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public final void init(Context context) {
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollBy((int) distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
				return true;
			}
		});
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// a shorter range (e.g. fewer days) keeps the current item inside it
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			currentItem = Math.max(0, adapter.getItemsCount() - 1);
		}
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getItemHeight() {
		return textSize * 3 / 2;
	}

	/** Moves the wheel by dy pixels (positive: toward later items), stepping the current item. */
	public void scrollBy(int dy) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		scrollOffset += dy;
		int steps = scrollOffset / itemHeight;
		int target = currentItem + steps;
		if (!cyclic) {
			// stops at the ends
			if (target < 0) {
				steps = -currentItem;
				target = 0;
				scrollOffset = Math.max(scrollOffset, steps * itemHeight - itemHeight / 2);
			} else if (target >= count) {
				steps = count - 1 - currentItem;
				target = count - 1;
				scrollOffset = Math.min(scrollOffset, steps * itemHeight + itemHeight / 2);
			}
		}
		scrollOffset -= steps * itemHeight;
		if (steps != 0) {
			setCurrentItem(target);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return true;
		}
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			justify();
		}
		return true;
	}

	/** Scrolls to the rest place of the item nearest the centre. */
	public final void justify() {
		int itemHeight = getItemHeight();
		int delta = -scrollOffset;
		if (scrollOffset > itemHeight / 2) {
			delta = itemHeight - scrollOffset;
		} else if (scrollOffset < -itemHeight / 2) {
			delta = -itemHeight - scrollOffset;
		}
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, delta, 300);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				scrollBy(delta);
			}
			if (scroller.isFinished()) {
				if (scrollOffset != 0) {
					justify();
				}
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(textSize);
		int chars = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
		int width = (int) (paint.measureText("0") * (chars + 2)) + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		paint.setTextSize(textSize);
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		Paint.FontMetrics fm = paint.getFontMetrics();
		float baseline = -(fm.ascent + fm.descent) / 2;
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight - scrollOffset;
			float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_ITEMS / 2f)));
			paint.setColor(i == 0 && Math.abs(scrollOffset) < itemHeight / 2 ? Color.BLACK : Color.GRAY);
			paint.setAlpha((int) (255 * (1f - 0.7f * distance)));
			canvas.drawText(text, centerX, y + baseline, paint);
		}
		// the selection band
		paint.setColor(Color.LTGRAY);
		paint.setAlpha(255);
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
	}
}
