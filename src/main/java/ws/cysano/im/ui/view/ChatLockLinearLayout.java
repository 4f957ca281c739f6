/*
 * LinearLayout that consumes all touches and, on a finger lift, clicks the attached ImageView, so
 * its whole area acts as the image's tap target.
 */
package ws.cysano.im.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class ChatLockLinearLayout extends LinearLayout {
	
	public ImageView imageView;

	public ChatLockLinearLayout(Context context) {
		super(context);
	}

	public ChatLockLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatLockLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (MotionEvent.ACTION_UP == event.getAction()) {
			if (imageView != null && imageView.isClickable()) {
				imageView.performClick();
			}
		}
		return true;
	}
}
