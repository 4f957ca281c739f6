/*
 * Shows a full-width tip popup below an anchor and dims the host activity while it is open. The
 * constructor inflates the layout, measures it once to record its natural width, and calls
 * initContent as a hook before sizing. Showing fades the activity window's alpha down and
 * dismissing fades it back, both through one shared animator, so a new fade cancels one still
 * running.
 */
package app.ui.tipguide;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class TipGuidePopup extends PopupWindow{
    public final Window window;
    public ValueAnimator animator;
    public Context context;
    public int popupWidth = 0;
    public TipGuidePopup(Context context) {
        super(context);
        this.context = context;
        // The context must be an Activity; any other Context makes this cast throw.
        window = ((Activity)context).getWindow();
        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.fragment_message_tip_guide_main_view, null);
        // Measuring with zero specs means unconstrained, so getMeasuredWidth gives the content's
        // natural width before the view is attached.
        popupView.measure(0,0);
        this.setContentView(popupView);

        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);

        popupWidth = popupView.getMeasuredWidth();

        initContent(popupView);

        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    }
    /**
     * This is called from the constructor, so a subclass override runs before that subclass's own
     * field initializers and constructor body.
     */
    public void initContent(View popupView) {
    }

    /**
     * 動畫，更改窗口透明度
     */
    public final void animateAlpha(boolean isIn) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // Showing animates 1.0 to 0.6 and hiding animates 0.6 to 1.0 over 200 ms. A fade cancelled
        // midway still restarts from the fixed start value, not the current alpha.
        animator = ValueAnimator.ofFloat(isIn ? 1.0f : 0.6f, isIn ? 0.6f : 1.0f);
        animator.setDuration(200);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = (float) valueAnimator.getAnimatedValue();
                WindowManager.LayoutParams param = window.getAttributes();
                param.alpha = alpha;
                window.setAttributes(param);
                // The dim flag is added on every frame and never cleared here.
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });
        animator.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        animateAlpha(false);
    }

    @Override
    public void showAsDropDown(View anchor) {
        int[]location = new int[2];
        anchor.getLocationOnScreen(location);
        // The negative 103 dp y offset pulls the popup upward so it overlaps the anchor instead of
        // sitting below it.
        showAsDropDown(anchor,0,-DisplayUtil.dpToPx(103.0f));
        animateAlpha(true);
    }
}
