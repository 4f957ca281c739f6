/*
 * GridView that measures itself tall enough to show all rows, and that drops ACTION_MOVE in
 * dispatchTouchEvent so dragging never scrolls it.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class NumberGridView extends GridView {

	public NumberGridView(Context context) {
        super(context);
    }
   
    public NumberGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure with a very large height limit so that all rows are laid out
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
        // The size is shifted right by two because a MeasureSpec stores its mode in the top two
        // bits. A larger size would overflow into the mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Move events stop here. Down and up events still reach the grid, so item taps work.
    	if(ev.getAction() == MotionEvent.ACTION_MOVE) {    		
    		return true;
    	}
    	return super.dispatchTouchEvent(ev);
    }

}
