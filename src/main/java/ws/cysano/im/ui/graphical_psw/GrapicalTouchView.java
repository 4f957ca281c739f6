package ws.cysano.im.ui.graphical_psw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.util.TextUtil;

import java.util.ArrayList;

import ws.cysano.burnerline.R;

/**
 * Pattern-lock grid. The nine key image views must be added through addKeyView in index order
 * 0..8. Selected keys are tracked by that index and drawn as connected lines.
 */
public class GrapicalTouchView extends View {
	public boolean touchEnabled;// determine if touch accept
	public boolean usedForCreateDotLock = false;
	public boolean showingWrong = false;
	public final int defaultState = 1;

	/**
	 * onDraw posts this after a wrong pattern. After the 200 ms delay it restores the line colour,
	 * clears the selection, redraws, and lets touch input through again. The reset messages still
	 * queued (checkInput's 1000 ms one) are dropped, so they can't clear the next drawing.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == defaultState) {
				removeMessages(defaultState);
				paint.setColor(Color.BLUE);
				resetKeys();
				GrapicalTouchView.this.invalidate();
				showingWrong = false;
			}
		}
	};

	public interface InputOverListen {
		/**
		 * input right
		 * 
		 * @param toastRemainCount
		 *            show remain time to user notice
		 * @param message
		 *            msg id
		 * @param path
		 *            user input path : "0123.."
		 */
		public void onInputRight(int toastRemainCount, int message, String path);

		/**
		 * input wrong
		 * 
		 * @param remindedTimes
		 *            times user remained
		 * @param message
		 *            tip string
		 */
		public void onInputWrong(int remindedTimes, int message);
	}

	/**
	 * Static, so the count is shared by every instance for the life of the process. Only a failed
	 * verify decrements it.
	 */
	public static int remainingTries = 5;

	public String savedPattern = null;
	public Paint paint;

	public Rect[] keyRects = null;
	public ArrayList<ImageView> keyViews = new ArrayList<ImageView>();
	public Point touchPoint = new Point();
	public ArrayList<Integer> selectedKeys = new ArrayList<Integer>();

	public Context context;

	public InputOverListen inputListener = null;

	/**
	 * add key view to array
	 * 
	 * @param view
	 *            ImageView
	 */
	public void addKeyView(ImageView view) {
		keyViews.add(view);
	}

	/**
	 * reset choice keys
	 */
	public final void resetKeys() {
		int count = keyViews.size();

		for (int i = 0; i < count; i++) {
			keyViews.get(i).setBackgroundResource(R.drawable.key_bt);
		}
		selectedKeys.clear();
	}

	/**
	 * get string of user selected
	 * 
	 * @return String
	 */
	public final String getPatternString() {
		// Key indices are 0..8, so each key appends one digit. For example, keys 0, 4, 8 give
		// "048".
		StringBuilder builder = new StringBuilder();

		for (Integer id : selectedKeys) {
			builder.append(id);
		}

		return builder.toString();
	}

	/**
	 * check common input
	 */
	public final void checkInput() {
		boolean ret = false;
		String pathString;

		// Create mode needs at least four keys. The first accepted drawing is held in savedPattern
		// until a second, equal drawing confirms it. A short or mismatched drawing clears it, so
		// creation starts over.
		if (usedForCreateDotLock) {
			if (selectedKeys.size() < 4) {
				// length not enough
				inputListener.onInputWrong(1, R.string.shape_psw_draw_tip2);
				savedPattern = null;
				ret = true;
			} else {
				pathString = getPatternString();
				if (TextUtil.isEmpty(savedPattern)) {
					// first input
					inputListener.onInputRight(1, R.string.shape_psw_input_dot_lock_2, null);
					savedPattern = pathString;
				} else {
					if (pathString.equals(savedPattern)) {
						// second input equals to first
						inputListener.onInputRight(0, 0, pathString);
					} else {
						// second input not equal to first
						savedPattern = null;
						inputListener.onInputWrong(1, R.string.shape_psw_draw_tip);
						ret = true;
					}
				}
			}
		} else {
			// verify
			pathString = getPatternString();

			// Verify mode casts context to DrawDotLockActivity, so setContext must be given one.
			// With a null context nothing is reported and the keys are simply reset.
			if (context != null) {
				String code = ((DrawDotLockActivity) context).getUserCode();

				if (!TextUtil.isEmpty(code) && code.equals(pathString)) {
					inputListener.onInputRight(0, 0, null);
				} else {
					remainingTries--;
					if (remainingTries != 0) {
						inputListener.onInputWrong(remainingTries, R.string.shape_psw_input_count_tip);
					} else {
						inputListener.onInputWrong((0), R.string.shape_psw_input_count_tip2);
					}
					ret = true;
				}
			}
		}// end of else [verify]

		// ret marks a rejected drawing. Its keys stay red until the handler resets them; an
		// accepted drawing is cleared at once.
		if (ret) {
			showingWrong = true;
			showWrongKeys();
			handler.sendEmptyMessageDelayed(defaultState, 1000);
		} else {
			resetKeys();
		}
	}// end of method checkInput

	/**
	 * Bounds are exclusive, so a touch exactly on a key edge is a miss. keyRects must already be
	 * filled.
	 */
	public final int findKeyAt(int x, int y) {

		for (int i = 0; i < 9; i++) {
			if (x > keyRects[i].left && x < keyRects[i].right && y > keyRects[i].top && y < keyRects[i].bottom) {
				return i;
			}
		}

		return -1;// miss
	}

	public final void initPaint() {
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(15);
		paint.setColor(0xFF2B84DA);
		paint.setAntiAlias(true);
	}

	/**
	 * Needs at least nine added key views. It reads their laid-out positions, so it can only run
	 * after layout.
	 */
	public final void initKeyRects() {
		ImageView view;
		Rect rect;

		for (int i = 0; i < 9; i++) {
			view = keyViews.get(i);
			rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
			keyRects[i] = rect;
		}
	}

	public GrapicalTouchView(Context context, AttributeSet attrs, int defStype) {
		super(context, attrs, defStype);

		initPaint();
	}

	public GrapicalTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public GrapicalTouchView(Context context) {
		super(context);
		initPaint();
	}

	public final void showWrongKeys() {
		paint.setColor(Color.RED);
		int count = selectedKeys.size();
		ImageView view;

		for (int i = 0; i < count; i++) {
			view = keyViews.get(selectedKeys.get(i));
			view.setBackgroundResource(R.drawable.key_bt_wrong);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int count = selectedKeys.size();

		if (count > 0) {
			/*
			 * every key center is stored twice so that drawLines, skipping the
			 * first copy, links each key to the next one and the last key to
			 * the touch point
			 */
			float[] points = new float[(count * 4) + 2];
			Rect rect;
			int key = 0;

			for (int i = 0; i < count; i++) {
				key = selectedKeys.get(i);
				rect = keyRects[key];

				points[i * 4] = rect.centerX();
				points[(i * 4) + 1] = rect.centerY();
				points[(i * 4) + 2] = rect.centerX();
				points[(i * 4) + 3] = rect.centerY();
			}

			points[points.length - 2] = touchPoint.x;
			points[points.length - 1] = touchPoint.y;

			// Drawing skips the first two floats. With 2 keys the array has 10 floats, and 8 of
			// them are drawn as two lines: key0 to key1, then key1 to the touch point.
			canvas.drawLines(points, 2, points.length - 2, paint);
		}

		// Schedules the return to the normal state 200 ms after the red keys are drawn.
		if (showingWrong) {
			handler.sendEmptyMessageDelayed(defaultState, 200);
		}
	}// end of method onDraw

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
			return true;
		}

		// Touches are ignored while a wrong drawing is shown, until the handler clears
		// showingWrong.
		if (showingWrong) {
			return true;
		}

		// Built lazily on the first touch, when the key views have been laid out.
		if (keyRects == null) {
			keyRects = new Rect[9];
			initKeyRects();
		}

		int x = (int) event.getX();
		int y = (int) event.getY();
		touchPoint.set(x, y);
		int key = findKeyAt(x, y);

		// Keys are picked up on every action, moves included, as the finger passes over them.
		if (key != -1) {
			// forbit duplicate selection
			if (!selectedKeys.contains((Integer) key)) {
				keyViews.get(key).setBackgroundResource(R.drawable.key_bt_on);
				selectedKeys.add(key);
			}
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			paint.setColor(0xFF2B84DA);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A lift with no key touched is not checked. It costs no try and keeps a saved first
			// pattern.
			if (!selectedKeys.isEmpty()) {
				checkInput();
			}
			break;
		}

		invalidate();
		return true;
	}

	/**
	 * set context
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * set listener
	 * 
	 * @param listener
	 */
	public void setInputOverListener(InputOverListen listener) {
		inputListener = listener;
	}

	/**
	 * set touch enable or not
	 * 
	 * @param flag
	 *            true: enable
	 */
	public void setTouchEnable(boolean flag) {
		touchEnabled = flag;
	}

	/**
	 * set view state
	 * 
	 * @param flag
	 *            true for creating dot lock
	 */
	public void setUsedForCreateDotLock(boolean flag) {
		usedForCreateDotLock = flag;
	}
}
