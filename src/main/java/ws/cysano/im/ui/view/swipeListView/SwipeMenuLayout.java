package ws.cysano.im.ui.view.swipeListView;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * One list row: the adapter's content view with the menu view laid out just right of it. Swiping
 * moves both to the left by the offset, so the menu comes in from the right edge.
 */
public class SwipeMenuLayout extends FrameLayout {

	public View contentView;
	public SwipeMenuView menuView;
	public int offset;
	public int position;
	public ValueAnimator animator;

	public SwipeMenuLayout(View contentView, SwipeMenuView menuView) {
		super(contentView.getContext());
		this.contentView = contentView;
		this.menuView = menuView;
		menuView.setLayout(this);
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup.LayoutParams lp = contentView.getLayoutParams();
		int h = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
		addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
		addView(menuView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View getContentView() {
		return contentView;
	}

	public SwipeMenuView getMenuView() {
		return menuView;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
		menuView.setPosition(position);
	}

	public int getMenuWidth() {
		return menuView.getMeasuredWidth();
	}

	public boolean isOpen() {
		return offset > 0 && offset >= getMenuWidth();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int w = getWidth();
		menuView.layout(w, 0, w + menuView.getMeasuredWidth(), contentView.getMeasuredHeight());
		applyOffset();
	}

	/** Moves the row by dx pixels to the left (negative dx moves it back), within 0..menu width. */
	public void swipe(int dx) {
		setOffset(offset + dx);
	}

	public void setOffset(int value) {
		offset = Math.max(0, Math.min(value, getMenuWidth()));
		applyOffset();
	}

	public final void applyOffset() {
		contentView.setTranslationX(-offset);
		menuView.setTranslationX(-offset);
	}

	/** After a swipe: opens when more than half of the menu shows, else closes. */
	public void finishSwipe() {
		if (offset * 2 > getMenuWidth()) {
			smoothOpenMenu();
		} else {
			smoothCloseMenu();
		}
	}

	public void smoothOpenMenu() {
		animateTo(getMenuWidth());
	}

	public void smoothCloseMenu() {
		animateTo(0);
	}

	public void closeMenu() {
		if (animator != null) {
			animator.cancel();
		}
		setOffset(0);
	}

	public final void animateTo(int target) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofInt(offset, target);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setOffset((Integer) a.getAnimatedValue());
			}
		});
		animator.start();
	}
}
