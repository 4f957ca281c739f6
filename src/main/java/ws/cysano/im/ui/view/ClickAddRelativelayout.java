/*
 * RelativeLayout that consumes all touches and drives the attached button: it shows the pressed
 * compose drawable while the finger is down and restores the normal drawable and clicks the button
 * on lift.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import ws.cysano.burnerline.R;

public class ClickAddRelativelayout extends RelativeLayout {

	public Button button;

	public ClickAddRelativelayout(Context context) {
		super(context);
	}

	public ClickAddRelativelayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ClickAddRelativelayout(Context context, AttributeSet attrs) {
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
				button.setBackgroundResource(R.drawable.compose_normal);
				button.performClick();
			}
		} else {
			if (button != null) {
				button.setBackgroundResource(R.drawable.compose_press_on);
			}
		}
		return true;
	}
}
