/*
 * ViewGroup that lays its children side by side and pages between them by scrolling itself.
 * onTouchEvent drags with scrollBy, limited by canScrollBy. On release it picks a page from fling
 * velocity or from the nearest page. scrollToPage starts a Scroller animation, and computeScroll
 * feeds each frame's position back into scrollTo. currentPage is shared by scrollToPage and
 * onMeasure, which re-applies the page's scroll position after each measure.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 水平页面控制类
 */
public final class HorizontalPager extends ViewGroup {

	// Add our velocity tracker object
	public VelocityTracker velocityTracker;
	// Scroller object
	public Scroller scroller;
	/**
	 * Set by scrollToPage when an animation starts, before the scroll reaches that page.
	 */
	public int currentPage;

	public float lastX;

	/**
	 * Read only by initScroller, which runs in the constructors. Changing it afterwards does not
	 * move currentPage.
	 */
	public int initialPage = 0;

	public interface SlideExitListener {
		public void exit();
	}

	public SlideExitListener exitListener = null;

	public HorizontalPager(Context context) {
		super(context);
		initScroller(context);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller(context);
	}

	public HorizontalPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroller(context);
	}

	public final boolean canScrollBy(int deltaX) {
		// deny scrolling past left or right page
		if (getScrollX() <= 0 && deltaX < 0) {
			return false;
		}
		// The last page starts at (count - 1) * width. For example, 3 pages of 480 give 960.
		if (getScrollX() >= (getChildCount() - 1) * getWidth() && deltaX > 0) {
			// The listener can fire on every move event whose delta from the last accepted x
			// exceeds 300 px while at the last page.
			if (exitListener != null && deltaX > 300)
				exitListener.exit();
			return false;
		}
		return true;
	}

	public final void initScroller(Context context) {
		currentPage = initialPage;
		scroller = new Scroller(context);
	}

	public void snapToPage() {
		// Rounds to the nearest page. For example, scrollX 700 with width 480 gives (700 + 240) /
		// 480 = 1.
		int page = (getScrollX() + (getWidth() / 2)) / getWidth();
		scrollToPage(page);
	}

	@Override
	public void computeScroll() {
		// Returns true while the animation runs. postInvalidate asks for another frame, which
		// calls computeScroll again until the animation ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public void scrollToPage(int pageIn) {
		// Clamps into the valid page range. With no children, min gives -1 and max lifts it to 0.
		final int page = Math.max(0, Math.min(pageIn, getChildCount() - 1));
		if (getScrollX() != (getWidth() * page)) {
			final int delta = (getWidth() * page) - getScrollX();

			// The duration is 2 ms per pixel. For example, a delta of 480 animates over 960 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
			currentPage = page;
			invalidate();
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are positioned only when the pager's own bounds changed. Each visible child
		// starts where the previous one ended.
		if (changed) {
			int childLeft = 0;
			final int count = getChildCount();

			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);

				if (child.getVisibility() != View.GONE) {
					final int childWidth = child.getMeasuredWidth();
					child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
					childLeft += childWidth;
				}
			}
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);

		// Measure every child with the pager's own specs.
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			// Each child gets the pager's own specs, so a child that fills them is as wide as the
			// pager, which the page math assumes.
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the scroll aligned with currentPage after a size change. For example, page 2 at
		// width 480 scrolls to 960.
		scrollTo(currentPage * width, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A tracker is obtained only when none is held; it is released on ACTION_UP.
			if (velocityTracker == null) {
				// Obtain a velocityTracker to track touch events
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);

			}

			// if we're flinging, then we want to pick up the gesture from the
			// current position
			if (!scroller.isFinished()) {
				// Stops an animation so the drag continues from where it was.
				scroller.abortAnimation();
			}

			lastX = x;
			break;

		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (lastX - x);

			// When a move is refused, lastX is not updated. The delta then keeps growing from the
			// old point on later moves, which is how a drag past the last page can reach the exit
			// threshold.
			if (canScrollBy(deltaX)) {
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
				}

				lastX = x;

				scrollBy(deltaX, 0);
			}
			break;

		case MotionEvent.ACTION_UP:
			int finalVelocity = 0;
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);

				// Units of 1000 give velocity in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);

				finalVelocity = (int) velocityTracker.getXVelocity();
			}

			// Positive velocity means the finger moved right, which shows the previous page.
			// Flings at 600 px/s or less fall through to snapToPage.
			if (finalVelocity > 600 && currentPage > 0) {
				// Fling hard enough to move left
				scrollToPage(currentPage - 1);
			} else if (finalVelocity < -600 && currentPage < getChildCount() - 1) {
				// Fling hard enough to move right
				scrollToPage(currentPage + 1);
			} else {
				snapToPage();
			}

			if (velocityTracker != null) {
				// Recycled and nulled so the next ACTION_DOWN obtains a fresh tracker.
				velocityTracker.recycle();
				velocityTracker = null;
			}
			break;
		}
		// Every event is consumed, including ones the switch ignores.
		return true;
	}

	public void setExitListener(SlideExitListener exitListener) {
		this.exitListener = exitListener;
	}
}
