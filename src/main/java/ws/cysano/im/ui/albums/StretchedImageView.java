/*
 * Shows its drawable scaled uniformly to fit the space the parent offers, and sizes the view to
 * the scaled picture rather than to that space. onMeasure gets one factor from computeScale, sets
 * it as the image matrix, and reports the drawable's intrinsic size times that factor. Without a
 * drawable, the superclass measures as usual.
 */
package ws.cysano.im.ui.albums;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import ws.cysano.im.ui.albums.bitmapfun.RecyclingImageView;

public class StretchedImageView extends RecyclingImageView {

    public StretchedImageView(Context context) {
        this(context, null);
    }

    public StretchedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StretchedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setImageMatrix(new Matrix());
        // With MATRIX the image matrix set in onMeasure is what places the picture; an empty
        // matrix is set first until then.
        setScaleType(ScaleType.MATRIX);
    }


    // Smaller of the two positive ratios, the only positive one, or 0 when neither is positive
    public float computeScale(int outWidth, int inWidth, int outHeight, int inHeight){
        float scale = 0;
        float  scaleW = outWidth / (float) inWidth;
        float  scaleH = outHeight / (float)inHeight;

        if ( scaleW >0 && scaleH>0)
            scale = Math.min(scaleW, scaleH);
        else if ( scaleW > 0 && scaleH ==0)
            scale = scaleW;
        else if ( scaleW == 0 && scaleH >0 )
            scale = scaleH;

        return scale;

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            // Only the sizes of the measure specs are read and their modes are ignored, so AT_MOST
            // and EXACTLY are handled alike.
            final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int drawableWidth = drawable.getIntrinsicWidth();
            final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            final int drawableHeight = drawable.getIntrinsicHeight();
            // For 1080x1920 available and a 540x400 drawable, scaleW is 2.0 and scaleH is 4.8, so
            // the scale is 2.0 and the view measures 1080x800.
            final float scale = computeScale(availableWidth, drawableWidth, availableHeight, drawableHeight);
            final Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);

            // The int cast truncates, so a fractional product such as 400 * 1.5 = 600.0 stays 600,
            // but 333 * 1.5 = 499.5 becomes 499.
            setMeasuredDimension((int) (drawableWidth * scale), (int) (drawableHeight * scale));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
