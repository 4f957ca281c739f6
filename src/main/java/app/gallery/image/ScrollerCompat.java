package app.gallery.image;

import android.content.Context;
import android.widget.Scroller;

/**
 * <p>
 * Thin wrapper around {@code android.widget.Scroller}.
 * </p>
 *
 */
public abstract class ScrollerCompat {

	/**
	 * @see {@link android.widget.Scroller#computeScrollOffset()}
	 * */
	public abstract boolean computeScrollOffset();

	/**
	 * @see {@link android.widget.Scroller#fling(int, int, int, int, int, int, int, int)}; the last two values are not used
	 * */
	public abstract void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY);

	/**
	 * @see {@link android.widget.Scroller#forceFinished(boolean)}
	 * */
	public abstract void forceFinished(boolean finished);

	/**
	 * @see {@link android.widget.Scroller#getCurrX()}
	 * */
	public abstract int getCurrX();

	/**
	 * @see {@link android.widget.Scroller#getCurrY()}
	 * */
	public abstract int getCurrY();

	/**
	 * Always returns the plain Scroller implementation.
	 */
	public static ScrollerCompat create(Context context) {
		return new ScrollerImpl(context);
	}

	public static class ScrollerImpl extends ScrollerCompat {

		/**
		 * Public so callers can reach the wrapped Scroller directly.
		 */
		public Scroller scroller;

		@SuppressWarnings("deprecation")
		public ScrollerImpl(Context context) {
			scroller = new Scroller(context);
		}

		@Override
		public boolean computeScrollOffset() {
			return scroller.computeScrollOffset();
		}

		@Override
		public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int ignoredA, int ignoredB) {
			// Scroller.fling has no overscroll range, so a fling stops exactly at the min and max
			// bounds.
			scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
		}

		@Override
		public void forceFinished(boolean finished) {
			scroller.forceFinished(finished);
		}

		@Override
		public int getCurrX() {
			return scroller.getCurrX();
		}

		@Override
		public int getCurrY() {
			return scroller.getCurrY();
		}

	}

}
