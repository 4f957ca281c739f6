package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The head picture of a contact or circle on list rows and detail screens, scaled to fill its
 * square.
 */
public class DetailImageView extends ImageView {

    public DetailImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public DetailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
