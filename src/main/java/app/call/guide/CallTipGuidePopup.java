/*
 * Shows a full-width, content-height tip popup below an anchor view, raised by 103dp, and fades
 * the host activity's window to 0.6 alpha while it is open, restoring 1.0 on dismiss. The context
 * must be an Activity, since its window is read in the constructor. onViewCreated is an empty
 * method the constructor calls with the inflated view.
 */
package app.call.guide;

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

public class CallTipGuidePopup extends PopupWindow {
	public Context context;
	public int width;
	public final Window window;
	public ValueAnimator alphaAnimator;

	public CallTipGuidePopup(Context context) {
		super(context);
		this.context = context;
		window = ((Activity) context).getWindow();
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.fragment_call_tip_guide_main_view, null);
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		setContentView(view);
		setBackgroundDrawable(new ColorDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		width = view.getMeasuredWidth();
		onViewCreated(view);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * true animates 1.0 to 0.6 and false animates 0.6 to 1.0, over 200ms. A running fade is
	 * cancelled first so only one animator writes the window attributes. Each frame also adds
	 * FLAG_DIM_BEHIND.
	 */
	public final void animateAlpha(boolean toAlpha) {
		if (alphaAnimator != null && alphaAnimator.isRunning()) {
			alphaAnimator.cancel();
		}
		alphaAnimator = ValueAnimator.ofFloat(toAlpha ? 1.0f : 0.6f,
				toAlpha ? 0.6f : 1.0f);
		alphaAnimator.setDuration(200);
		alphaAnimator.setInterpolator(new LinearInterpolator());
		alphaAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float alpha = (Float) animation.getAnimatedValue();
						WindowManager.LayoutParams lp = window.getAttributes();
						lp.alpha = alpha;
						window.setAttributes(lp);
						window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					}
				});
		alphaAnimator.start();
	}

	public void onViewCreated(View view) {

	}

	/**
	 * Alpha is restored after the popup is removed.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		animateAlpha(false);
	}

	@Override
	public void showAsDropDown(View anchor) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		showAsDropDown(anchor, 0,
				-DisplayUtil.dpToPx(103));
		animateAlpha(true);
	}
}
