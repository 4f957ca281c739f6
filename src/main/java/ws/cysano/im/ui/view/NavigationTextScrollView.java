/*
 * ScrollView that refuses touch events while its children fit within its height, leaving those
 * events for its parent.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NavigationTextScrollView extends ScrollView {
	public NavigationTextScrollView(Context context) {
		super(context);
	}

	public NavigationTextScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationTextScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sums the heights of all children. For example, one 300 px child in a 400 px view counts as
	 * short.
	 */
	public final boolean isContentShort() {
		int height = getHeight();
		int childCount = getChildCount();
		int contentHeight = 0;

		for (int i = 0; i < childCount; i++) {
			contentHeight = contentHeight + getChildAt(i).getHeight();
		}

		// Equal heights also count as short.
		return contentHeight <= height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (this.isContentShort()) {
			// Returning false declines this gesture, so touches pass back to the parent.
			return false;
		}

		return super.onTouchEvent(ev);
	}
}
