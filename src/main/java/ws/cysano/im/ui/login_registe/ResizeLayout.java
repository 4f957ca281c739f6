/*
 * A RelativeLayout that reports each size change, after the base class has handled it, to at most
 * one listener.
 */
package ws.cysano.im.ui.login_registe;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {

	public interface OnResizeListener {
		void OnResize(int w, int h, int oldw, int oldh);
	}
	
	private OnResizeListener resizeListener;

	public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener size changes reach only the base class; setOnResizeListener replaces
		// any earlier listener, and null turns reporting off.
		if(resizeListener != null){
			resizeListener.OnResize(w, h, oldw, oldh);
		}
	}
	
	public void setOnResizeListener(OnResizeListener l){
		resizeListener = l;
	}

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
