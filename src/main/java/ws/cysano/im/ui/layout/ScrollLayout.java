package ws.cysano.im.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as the layout, of which one shows at a time. A sideways drag
 * moves between them and settles on a whole page; each page reached is told to the
 * OnScrollToScreenListener.
 */
public class ScrollLayout extends ViewGroup {

	public static final int SNAP_VELOCITY = 600;

	public Scroller scroller;
	public VelocityTracker velocityTracker;
	public int currentScreen;
	public float lastMotionX;
	public float downX;
	public boolean dragging;
	public int touchSlop;
	public OnScrollToScreenListener onScrollToScreenListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public interface OnScrollToScreenListener {
		void doAction(int which);
	}

	public void setOnScrollToScreen(OnScrollToScreenListener listener) {
		this.onScrollToScreenListener = listener;
	}

	/** Shows page which at once. */
	public void setDefaultScreen(int which) {
		currentScreen = Math.max(0, Math.min(which, Math.max(0, getChildCount() - 1)));
		scrollTo(currentScreen * getWidth(), 0);
		if (onScrollToScreenListener != null) {
			onScrollToScreenListener.doAction(currentScreen);
		}
	}

	public int getCurScreen() {
		return currentScreen;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int w = child.getMeasuredWidth();
				child.layout(left, 0, left + w, child.getMeasuredHeight());
				left += w;
			}
		}
		if (scroller.isFinished()) {
			scrollTo(currentScreen * (r - l), 0);
		}
	}

	public void snapToScreen(int which) {
		which = Math.max(0, Math.min(which, getChildCount() - 1));
		int delta = which * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		boolean changed = which != currentScreen;
		currentScreen = which;
		invalidate();
		if (changed && onScrollToScreenListener != null) {
			onScrollToScreenListener.doAction(which);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastMotionX = ev.getX();
				dragging = !scroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					lastMotionX = ev.getX();
				}
				break;
			default:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!scroller.isFinished()) {
					scroller.abortAnimation();
				}
				lastMotionX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				int dx = (int) (lastMotionX - x);
				lastMotionX = x;
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				scrollTo(Math.max(0, Math.min(max, getScrollX() + dx)), 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				int width = Math.max(1, getWidth());
				if (velocity > SNAP_VELOCITY && currentScreen > 0) {
					snapToScreen(currentScreen - 1);
				} else if (velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
					snapToScreen(currentScreen + 1);
				} else {
					snapToScreen((getScrollX() + width / 2) / width);
				}
				velocityTracker.recycle();
				velocityTracker = null;
				dragging = false;
				break;
			default:
				break;
		}
		return true;
	}
}
