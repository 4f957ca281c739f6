/*
 * GridView that drops every ACTION_MOVE in dispatchTouchEvent, so dragging never scrolls it.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MainGridView extends GridView {

	public MainGridView(Context context) {
        super(context);
    }
   
    public MainGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
   
    public MainGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Move events are reported handled without reaching super. Down and up events still
    	// arrive, so taps on items work.
    	if(ev.getAction() == MotionEvent.ACTION_MOVE) {    		
    		return true;
    	}
    	return super.dispatchTouchEvent(ev);
    }

}
