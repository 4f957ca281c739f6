/*
 * Horizontal scroll view that gives its first child a stretch effect at either end. handleTouch
 * runs before the normal scrolling in super.onTouchEvent. While the scroll position is at an end,
 * each move shifts the child's layout by the finger delta. The child's bounds at the start of that
 * stretch are kept in originalRect. On release, the child is laid back to those bounds with a 50
 * ms slide, and originalRect is emptied so the next stretch records fresh bounds.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;

/**
 * 左右滚动类
 */
public class GroupHorizontalScrollView extends HorizontalScrollView {
	public Rect originalRect = new Rect();

	public float lastX;

	public View content;

	public GroupHorizontalScrollView(Context context) {
		super(context);
	}

	public GroupHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void reboundContent() {
		// The slide starts at the child's current offset and ends at zero. For example, a child
		// now at left 30 whose original left was 0 is drawn 30 px right and slides back.
		TranslateAnimation translateAnimation = new TranslateAnimation(content.getLeft() - originalRect.left, 0, 0, 0);
		translateAnimation.setDuration(50);
		content.setAnimation(translateAnimation);

		// The real layout is restored at once; the animation only draws the way back.
		content.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);

		// An empty rect means no stretch is pending, which hasMoved reports.
		originalRect.setEmpty();
	}

	public final void handleTouch(MotionEvent event) {

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			break;

		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, and super.onTouchEvent scrolls right by
			// it; for example, lastX 100 and x 80 give 20.
			float deltaX = lastX - event.getX();
			int dXInt = (int) deltaX;

			lastX = event.getX();

			if (isAtEdge()) {
				// Bounds are recorded only on the first edge move after a reset, so later moves
				// keep the true original position.
				if (originalRect.isEmpty()) {
					originalRect
							.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());
				}

				// The child moves opposite to the delta. A delta of 20 shifts it 20 px left,
				// following the finger.
				content.layout(content.getLeft() - dXInt, content.getTop(),
						content.getRight() - dXInt, content.getBottom());
			}
			break;

		case MotionEvent.ACTION_UP:
			if (hasMoved()) {
				reboundContent();
			}
			break;
		}
	}

	public final boolean hasMoved() {
		return !originalRect.isEmpty();
	}

	public final boolean isAtEdge() {
		int scrollX = this.getScrollX();
		// This is the largest possible scrollX. For example, content 1000 wide in a 400-wide view
		// gives 600.
		int distance = this.content.getMeasuredWidth() - this.getWidth();

		// return true if reach the left or right end
		return scrollX == 0 || distance == scrollX;
	}

	@Override
	public void onFinishInflate() {
		// content stays null when the view has no child.
		if (this.getChildCount() > 0) {
			this.content = this.getChildAt(0);
		}

		super.onFinishInflate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event == null) {
			return super.onTouchEvent(event);
		}

		// handle customized scrolling stuff
		this.handleTouch(event);

		return super.onTouchEvent(event);
	}
}
