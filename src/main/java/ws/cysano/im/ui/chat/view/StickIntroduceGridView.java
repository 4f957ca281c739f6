/*
 * A GridView that measures itself tall enough to lay out every row and drops move events, so
 * dragging over it never scrolls the grid itself.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class StickIntroduceGridView extends GridView {
    /**
     * The height is shifted right by 2 so it fits in the bits MeasureSpec leaves beside its mode
     * bits.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure with a practically unbounded height so every row is laid out.
        int heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consuming ACTION_MOVE here keeps moves away from GridView; down and up still go through.
        if (MotionEvent.ACTION_MOVE == ev.getAction()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public StickIntroduceGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickIntroduceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickIntroduceGridView(Context context) {
        super(context);
    }
}
