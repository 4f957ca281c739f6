/*
 * Turns raw touch events into drag, fling and pinch callbacks on an OnGestureListener. create()
 * picks the class by SDK level: single-pointer below Eclair, pointer-tracking below Froyo, and the
 * scale-aware class otherwise, then sets the listener every callback uses. The classes form a
 * chain: the scale class feeds ScaleGestureDetector and passes the event on, the multi-touch class
 * picks which pointer's coordinates to read, and the single-touch class runs the slop, scroll and
 * fling logic on those coordinates.
 */
package app.gallery.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchGestureDetector {

	public interface OnGestureListener {

		void onFling(float startX, float startY, float velocityX, float velocityY);

		/** Called while the pointer is dragged past the touch slop */
		void onScroll(float distanceX, float distanceY);

		void onScale2(float scaleFactor, float centerX, float centerY);
	}

	/**
	 * Must be set before events arrive; create() sets it, while a directly built detector leaves
	 * it null.
	 */
	public OnGestureListener listener;

	public abstract boolean isInProgress();

	public abstract boolean onTouchEvent(MotionEvent event);

	public static TouchGestureDetector create(Context context, OnGestureListener listener) {
		TouchGestureDetector instance = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			instance = new SingleTouchGestureDetector(context);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			instance = new MultiTouchGestureDetector(context);
		} else {
			instance = new ScaleTouchGestureDetector(context);
		}
		instance.listener = listener;
		return instance;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Helpers
	// ///////////////////////////////////////////////////////////////////////
	/**
	 * Detects drag and fling from a single pointer
	 * */
	public static class SingleTouchGestureDetector extends TouchGestureDetector {

		public final float minFlingVelocity, touchSlop;
		public float lastX, lastY;
		public boolean isDragging;
		public VelocityTracker velocityTracker;

		public SingleTouchGestureDetector(Context context) {
			ViewConfiguration vc = ViewConfiguration.get(context);
			minFlingVelocity = vc.getScaledMinimumFlingVelocity();
			touchSlop =  vc.getScaledTouchSlop();
		}

		public float getEventX(MotionEvent event) {
			return event.getX();
		}

		public float getEventY(MotionEvent event) {
			return event.getY();
		}

		@Override
		public boolean isInProgress() {
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The raw action is compared, so pointer-down and pointer-up actions match no case
			// here; only the multi-touch subclass reacts to them.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
				lastX = getEventX(event);
				lastY = getEventY(event);
				// Each gesture starts a new tracker and must pass the touch slop again before it
				// scrolls.
				isDragging = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Only a drag can fling: a tap just releases the tracker without any callback.
				if (isDragging && velocityTracker != null) {
					lastX = getEventX(event);
					lastY = getEventY(event);
					// Velocity in pixels per second
					velocityTracker.addMovement(event);
					// Units of 1000 give pixels per second; a fling fires when the faster axis
					// reaches the minimum, e.g. vX -1200 and vY 300 against 50 gives onFling(x, y,
					// 1200, -300), both signs flipped.
					velocityTracker.computeCurrentVelocity(1000);
					final float vX = velocityTracker.getXVelocity(), vY = velocityTracker.getYVelocity();
					if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
						listener.onFling(lastX, lastY, -vX, -vY);
					}
				}
				// Recycle what we no longer need.
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_MOVE: {
					final float x = getEventX(event), y = getEventY(event);
					final float dx = x - lastX, dy = y - lastY;

					// Until dragging starts lastX and lastY stay at the down point, so distance
					// builds from there; with slop 8, a total move of (6, 8) is 10 and starts the
					// drag, calling onScroll(6, 8).
					if (!isDragging) {
						isDragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
					}

					if (isDragging) {
						listener.onScroll(dx, dy);
						lastX = x;
						lastY = y;

						if (velocityTracker != null) {
							velocityTracker.addMovement(event);
						}
					}
					break;
				}
			}
			// Always true, so the view keeps receiving the rest of the gesture.
			return true;
		}

	}

	/**
	 * Tracks the active pointer, then defers to the single-touch logic
	 * */
	@TargetApi(5)
	public static class MultiTouchGestureDetector extends SingleTouchGestureDetector {
		public int pointerId;
		public int pointerIndex;
		public MultiTouchGestureDetector(Context context) {
			super(context);
			pointerId = MotionEvent.INVALID_POINTER_ID;
			pointerIndex = 0;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int inputKeyCode = event.getAction() & MotionEvent.ACTION_MASK;

			switch (inputKeyCode) {
			case MotionEvent.ACTION_DOWN: 
				pointerId = event.getPointerId(0);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				pointerId = MotionEvent.INVALID_POINTER_ID;
				break;
			case MotionEvent.ACTION_POINTER_UP: {
					final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					if (event.getPointerId(pointerIndex) == pointerId) {
						// This was our active pointer going up.
						// Choose a new active pointer and adjust accordingly.
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						// Moving lastX and lastY to the remaining pointer keeps the next move from
						// jumping by the distance between the two fingers.
						pointerId = event.getPointerId(newPointerIndex);
						lastX = event.getX(newPointerIndex);
						lastY = event.getY(newPointerIndex);
					}
					break;
				}
			}

			// findPointerIndex gives -1 if the id is absent from this event; getEventX and
			// getEventY then fall back to the first pointer when the indexed read throws.
			pointerIndex = event.findPointerIndex(pointerId != MotionEvent.INVALID_POINTER_ID ? pointerId : 0);
			return super.onTouchEvent(event);
		}

		@Override
		public float getEventX(MotionEvent event) {
			try {
				return event.getX(pointerIndex);
			} catch (Exception ignore) {
				return event.getX();
			}
		}

		@Override
		public float getEventY(MotionEvent event) {
			try {
				return event.getY(pointerIndex);
			} catch (Exception ignore) {
				return event.getY();
			}
		}
	}

	/**
	 * Adds pinch scaling through {@code ScaleGestureDetector}
	 * */
	@TargetApi(8)
	public static class ScaleTouchGestureDetector extends MultiTouchGestureDetector {

		public final ScaleGestureDetector scaleDetector;

		public final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Ignored
			}

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Returning true accepts the pinch so onScale calls follow.
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Returning true after each step makes getScaleFactor relative to the previous
				// step, e.g. 1.05 means 5% larger than at the last call.
				listener.onScale2(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		};

		public ScaleTouchGestureDetector(Context context) {
			super(context);
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
		}

		@Override
		public boolean isInProgress() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The scale detector sees every event first, and the drag and fling logic still runs
			// on the same events during a pinch.
			scaleDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

	}

}
