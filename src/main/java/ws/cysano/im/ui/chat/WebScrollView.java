/*
 * Scroll view that feeds every touch event to an external gesture detector and hides the soft
 * keyboard for a chat edit text whenever it checks whether to intercept a touch. The detector,
 * edit text and activity come through setters, and touch handling uses them without null checks.
 * The setters must therefore be called before the view receives any touch.
 */
package ws.cysano.im.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.util.SoftInputUtil;

import ws.cysano.im.ui.chat.view.ChatEditText;

public class WebScrollView extends ScrollView{
	public GestureDetector gestureDetector;
	public ChatEditText messageText;
	public Activity activity;
	
	
	public void setMessageTextView(ChatEditText messageText) {
		this.messageText = messageText;
	}
	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	public WebScrollView(Context context) {
		super(context);
	}
	public WebScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public WebScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The detector sees each event before normal dispatch, and returning true claims the whole
	 * touch stream whatever the children do.
	 */
	@Override  
    public boolean dispatchTouchEvent(MotionEvent me){  
        gestureDetector.onTouchEvent(me);
        super.dispatchTouchEvent(me);
        return true;  
    }
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The keyboard is hidden on every intercept check, and the interception decision itself is
		// left to ScrollView.
		SoftInputUtil.disableSoftInput(activity, messageText);
		return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ScrollView still scrolls, but the detector's return value decides whether the event
        // counts as consumed.
        super.onTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev);
    }
}
