/*
 * Draws a red square outline centred in the view, with a filled red rounded tab across its top
 * edge holding a white centred label from resources. distance sets half the square's side in
 * pixels and is read on each draw; zoom is stored through its setter.
 */
package ws.cysano.im.ui.my_account.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ws.cysano.burnerline.R;

@SuppressLint("NewApi")
public class MapRectView extends View {

    public float zoom = 15;
    /**
     * Half the side length in pixels; the default 75 draws a 150-pixel square.
     */
    public int distance = 75;

    public final int padding = 15;
    public final int margin = 5;

    static public boolean highlighted;

    public MapRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapRectView(Context context) {
        super(context);
    }

    public MapRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(4f);

        int height = getHeight();
        int width = getWidth();
        int y = height / 2;
        int x = width / 2;

        // In a 400 by 300 view the centre is (200, 150) and the default square spans x 125 to 275
        // and y 75 to 225.
        canvas.drawRect(x - distance, y - distance, x + distance, y + distance, paint);
        // draw string.
        Paint bgPanit = new Paint();
        bgPanit.setColor(Color.RED);
        // The tab is 120 by 60 pixels centred on the top edge, so with the example above it spans
        // x 140 to 260 and y 45 to 105.
        RectF oval1 = new RectF();
        oval1.left = x - 60;
        oval1.right = x + 60;
        oval1.top = y - distance - 30;
        oval1.bottom = y - distance + 30;
        canvas.drawRoundRect(oval1, 10, 10, bgPanit);

        Paint textPanit = new Paint();
        textPanit.setTextSize(35f);
        textPanit.setColor(Color.WHITE);
        textPanit.setTextAlign(Paint.Align.CENTER);
        textPanit.setStrokeWidth(3f);
        String b = getResources().getString(R.string.Key_5511_fence);//about Map Geofence
        // The baseline sits 10 pixels below the top edge, and centre alignment places the text
        // horizontally around x.
        canvas.drawText(b, x, y - distance + 10, textPanit);

    }

    /**
     * Nothing here triggers a redraw, so a new distance shows only on the next draw.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

}
