package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

/**
 * 垂直弹性滚动元素类
 */
public class ReboundScrollView extends ScrollView {
	public Rect originalRect = new Rect();

	public float lastY;

	public View content;

	public boolean wasAtTop = false;

	public boolean wasAtBottom = false;

	/** The flag for rebounding process starting duration the glide */
	public boolean isRebounding = false;

	public ReboundScrollView(Context context) {
		super(context);
	}

	public ReboundScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * check if the scroll view moves to top or not
	 * 
	 * @return true if reach the top, otherwise false
	 */
	public final boolean isAtTop() {
		int contentMeasHeight = this.content.getHeight();
		int scrollYWithActualHeight = this.getHeight() + this.getScrollY();

		// Also true when the content is shorter than the visible area, so short content can be
		// pulled in both directions.
		return this.getScrollY() == 0 || contentMeasHeight < scrollYWithActualHeight;
	}

	/**
	 * check if the scroll view moves to bottom or not
	 * 
	 * @return true if reach the bottom, otherwise false
	 */
	public final boolean isAtBottom() {
		int contentMeasHeight = this.content.getHeight();
		int scrollYWithActualHeight = this.getHeight() + this.getScrollY();

		// For example, content 1200, view 800 and scrollY 400 give 1200 <= 1200, which is the
		// bottom.
		return contentMeasHeight <= scrollYWithActualHeight;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (this.content == null) {
			return super.dispatchTouchEvent(ev);
		}

		switch (ev.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// The edge state captured on down decides whether the following moves rebound.
			this.wasAtTop = this.isAtTop();
			this.wasAtBottom = this.isAtBottom();
			this.lastY = ev.getY();

			break;

		case MotionEvent.ACTION_MOVE:
			if (this.wasAtTop || this.wasAtBottom) {
				// lastY is not updated while at an edge, so this is the total drag since the edge
				// was reached.
				int moveDistance = (int) (ev.getY() - this.lastY);

				// judge if we need to rebound
				boolean needRebound = false;
				if ((this.wasAtTop && moveDistance > 0) || (this.wasAtBottom && moveDistance < 0)) {
					needRebound = true;
				} else if (this.wasAtBottom && this.wasAtTop) {
					needRebound = true;
				}

				// re-layout content
				if (needRebound) {
					// Content follows at half the finger distance: a 100 px drag moves it 50 px.
					moveDistance *= 0.5f;
					// Offsets are taken from originalRect, which onLayout records.
					this.content.layout(originalRect.left, originalRect.top + moveDistance,
							originalRect.right, originalRect.bottom + moveDistance);
					this.isRebounding = true;
				}
			} else {
				// Away from an edge, lastY follows the finger, so the pull offset starts where the
				// edge is reached.
				this.lastY = ev.getY();

				this.wasAtTop = this.isAtTop();
				this.wasAtBottom = this.isAtBottom();
			}
			break;

		case MotionEvent.ACTION_UP:
			// The content is laid out back at originalRect at once while the animation runs. The
			// flags are reset so the next gesture checks the edges again.
			if (this.isRebounding) {
				// re-layout content with animation
				TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, this.content
						.getTop(), this.originalRect.top);
				translateAnimation.setDuration(500);
				this.content.startAnimation(translateAnimation);
				this.content.layout(originalRect.left, originalRect.top, originalRect.right,
						originalRect.bottom);

				this.wasAtTop = false;
				this.wasAtBottom = false;
				this.isRebounding = false;
			}
			break;
		}

		// Every event still reaches ScrollView, so normal scrolling continues alongside the
		// rebound.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		if (this.getChildCount() > 0) {
			this.content = this.getChildAt(0);
		}
	}

	/**
	 * when the layout re-size, this scroll view has to take some action so that its' content position is still its
	 * original position
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (this.content == null) {
			return;
		}

		// record the content's original position
		this.originalRect.set(this.content.getLeft(), this.content.getTop(), this.content.getRight(),
				this.content.getBottom());
	}
}
