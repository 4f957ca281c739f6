/*
 * Logs each touch it gets and returns true from onTouchEvent without calling super. It therefore
 * takes every event that reaches it, and its own click and long-click handling never runs.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TestRelativelayout extends RelativeLayout {

    public TestRelativelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("testRl", "on t");
        return true;
    }

    public TestRelativelayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestRelativelayout(Context context) {
        super(context);
    }

}
