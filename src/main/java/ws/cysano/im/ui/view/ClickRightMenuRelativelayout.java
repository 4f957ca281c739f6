/*
 * RelativeLayout that consumes all touches and drives the attached menu button, showing its
 * pressed icon during the gesture and clicking it on lift.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.burnerline.R;

public class ClickRightMenuRelativelayout extends RelativeLayout {

	public Button button;

	public ClickRightMenuRelativelayout(Context context) {
		super(context);
	}

	public ClickRightMenuRelativelayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClickRightMenuRelativelayout(Context context, AttributeSet attrs) {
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
			if (button != null && button.isClickable()) {
				button.setBackgroundResource(R.drawable.menu_icon);
				button.performClick();
			}
		} else {
			if (button != null && button.isClickable()) {
				button.setBackgroundResource(R.drawable.menu_icon_press);
			}
		}
		return true;
	}
}
