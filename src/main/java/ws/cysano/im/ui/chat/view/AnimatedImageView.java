/*
 * Starts or stops a frame-by-frame background animation as the view's visibility and window focus
 * change. Both overrides call updateAnimationState, which reads the background (not the image
 * drawable) and hands it to applyAnimationState with the combined condition.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AnimatedImageView extends ImageView {

    public AnimatedImageView(Context context) {
        super(context);
    }

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void applyAnimationState(Drawable drawable, boolean shouldAnimate) {

        // Any other drawable type, or null, is ignored, so a plain background is left untouched.
        if (drawable != null && drawable instanceof AnimationDrawable) {
            AnimationDrawable animDrawable = (AnimationDrawable) drawable;
            if (shouldAnimate) {
                animDrawable.start();
            } else {
                animDrawable.stop();
            }
        }
    }

    // The background animation only runs while the view is visible and its window has focus.
    public final void updateAnimationState() {
        // getVisibility reports only this view's own flag, so a hidden ancestor alone does not
        // make shouldAnimate false.
        boolean shouldAnimate = (getVisibility() == View.VISIBLE) && hasWindowFocus();
        applyAnimationState(getBackground(), shouldAnimate);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateAnimationState();
    }
}
