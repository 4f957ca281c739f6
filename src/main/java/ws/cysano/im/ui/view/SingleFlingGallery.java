package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * 单一滑动图库
 */
public class SingleFlingGallery extends Gallery {

	private static final int VOID = 0;
	private static final int SLIDE = 1;

	public int touchState = VOID;

	public int touchSlop;
	public float downX;
	public float downY;

	public SingleFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Any fling moves exactly one item by sending a d-pad key instead of a fling scroll. A
		// finger moving right selects the previous item. Returning true skips the default fling.
		int keldKey = this.isFlingToRight(e1, e2)
				? KeyEvent.KEYCODE_DPAD_LEFT
				: KeyEvent.KEYCODE_DPAD_RIGHT;

		// Pretend that it selects by calling default onKeyDown.
		this.onKeyDown(keldKey, null);

		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();

		// if in the sliding status, then any subsequent move event should be
		// handled in gallery
		if (action == MotionEvent.ACTION_MOVE && this.touchState != VOID) {
			return true;
		}

		float x = ev.getX();
		float y = ev.getY();

		switch (action) {

		// record the touch location
		case MotionEvent.ACTION_DOWN:
			this.downX = x;
			this.downY = y;

			this.touchState = VOID;
			break;

		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance from the down point counts. After truncation to int, a move
			// within the touch slop stays VOID.
			int deltaX = (int) Math.abs(this.downX - x);
			if (deltaX > this.touchSlop) {
				// if the current gesture moves horizontally beyond the touch slop, then we treat it as a SLIDE action that requires
				// special handling in onTouchEvent()
				this.touchState = SLIDE;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			this.touchState = VOID;
			break;
		}

		// Returning true once sliding takes the gesture from the children, and the gallery's
		// onTouchEvent handles the rest.
		return this.touchState != VOID;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public final boolean isFlingToRight(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();
	}
}
