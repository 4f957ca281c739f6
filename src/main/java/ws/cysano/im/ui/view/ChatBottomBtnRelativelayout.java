/*
 * LinearLayout that takes every touch itself and turns a finger lift anywhere in it into a click
 * on the attached button.
 */
package ws.cysano.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class ChatBottomBtnRelativelayout extends LinearLayout {

	public Button button;

	public ChatBottomBtnRelativelayout(Context context) {
		super(context);
	}

	public ChatBottomBtnRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatBottomBtnRelativelayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public Button getBtn() {
		return button;
	}

	public void setBtn(Button button) {
		this.button = button;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_UP == event.getAction()) {
			if (button != null && button.isClickable()) {
				button.performClick();
			}
		}
		return true;
	}
}
