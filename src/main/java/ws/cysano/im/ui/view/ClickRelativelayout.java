/*
 * RelativeLayout that consumes all touches and makes its area act as the attached button, swapping
 * between the two back-icon drawables and clicking on lift.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.burnerline.R;

public class ClickRelativelayout extends RelativeLayout {

	public Button button;

	public ClickRelativelayout(Context context) {
		super(context);
	}

	public ClickRelativelayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClickRelativelayout(Context context, AttributeSet attrs) {
		super(context, attrs);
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
			if (button != null) {
				button.setBackgroundResource(R.drawable.back_icon);
				button.performClick();
			}
		} else {
			if (button != null) {
				button.setBackgroundResource(R.drawable.back_icon_pressed);
			}
		}
		return true;
	}
}
