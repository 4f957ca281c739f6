/*
 * Draws a square crop frame over the view: translucent fill outside a square as wide as the view
 * and a line outline around the square.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
	public Paint paint = new Paint();
	public Rect windowRect = new Rect();

	public ClipView(Context context) {
		super(context);
	}
	
	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
        int width = getWidth();
        int height = getHeight();
        
        getWindowVisibleDisplayFrame(windowRect);
        
        int clipLength = width;
        // Centres the square vertically, shifted by half the top of the visible frame. For
        // example, width 1080, height 1920 and top 72 give (1920 - 1080 + 72) / 2 = 456, so the
        // square spans y 456 to 1536.
        int gap = (height - width + windowRect.top) / 2;
        
        // The outline coordinates reach half a pixel beyond the square on each side.
        float left = -0.5f;	
        float top = gap - 0.5f;	
        float right = clipLength + 0.5f;
        float bottom = gap + clipLength + 0.5f;
        
        paint.setColor(0xAA000000);
        // The square is as wide as the view, so only the bands above and below it have area; the
        // two side rectangles are empty.
        canvas.drawRect(0, 0, width, gap, paint);
        canvas.drawRect(0, gap, 0, gap + clipLength, paint);
        canvas.drawRect(clipLength, gap, width, gap + clipLength, paint);
        canvas.drawRect(0, gap + clipLength, width, height, paint);
        paint.setColor(Color.parseColor("#FFFF00"));
        canvas.drawLine(left, top, right, top, paint);
        canvas.drawLine(left + 1, top, left + 1, bottom, paint);
        canvas.drawLine(right - 1, top, right - 1, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(0xAA000000);
	}
}
