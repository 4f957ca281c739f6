/*
 * A pull-to-refresh style header whose visible height is set by the caller. It starts collapsed at
 * height 0, and bottom gravity keeps its contents pinned to the lower edge as it grows. setState
 * moves between 0 normal, 1 ready and 2 refreshing. It shows the arrow or the progress bar and
 * turns the arrow with two 180-degree rotations. The last state is stored so each call can compare
 * old with new.
 */
package ws.cysano.im.ui.chat.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ws.cysano.burnerline.R;

public class XListViewHeader extends LinearLayout {
	public LinearLayout container;
	public ImageView arrow;
	public ProgressBar progressBar;
	
	public Animation rotateUp;
	public Animation rotateDown;
	
	// 0 normal, 1 ready, 2 refreshing
	public int state = 0;
	
	public final int flipAngle = 180;
	
	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}
	
	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	 
	public final void initView(Context context) {
		// 上面话一个LinearLayout作为布局的容器
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, 0);

		container = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.header, null);

		// The container starts at zero height and stays hidden until setVisiableHeight gives it
		// room.
		addView(container, lp);
		setGravity(Gravity.BOTTOM);
		
		// These lookups search the container just added, so they must come after addView.
		arrow = (ImageView)findViewById(R.id.xlistview_header_arrow);
		progressBar = (ProgressBar)findViewById(R.id.xlistview_header_progressbar);
		
		// Rotates from 0 to -180 degrees about the arrow's centre in 180 ms; fill-after keeps it
		// flipped, and rotateDown runs the reverse.
		rotateUp = new RotateAnimation(0, -flipAngle,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(180);
        rotateUp.setFillAfter(true);
        rotateDown = new RotateAnimation(-flipAngle, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(180);
        rotateDown.setFillAfter(true);

	}
	
	public void setState(int state) {
		// Repeating the current state returns at once, so no animation restarts.
		if (state == this.state) return ;
		if (state == 2) {	// 显示进度
			arrow.clearAnimation();
			arrow.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
		} else {	// 显示箭头图片
			
			arrow.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
		}
		// Going back to 0 from ready turns the arrow back with rotateDown; from refreshing it only
		// clears the leftover animation.
		switch(state){
		case 0:
			if (this.state == 1) {
				arrow.startAnimation(rotateDown);
			}
			if (this.state == 2) {
				
				arrow.clearAnimation();
			}
			break;
		case 1:
			if (this.state != 1) {
				arrow.clearAnimation();
				arrow.startAnimation(rotateUp);
			}
			break;
		case 2:
		default:
		}
		
		this.state = state;
	}
	
	public void setVisiableHeight(int height) {
		// Negative heights clamp to 0, e.g. -15 becomes 0.
		if (height < 0) height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)container.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}
	
	public int getVisiableHeight() {
		// This is the last laid-out height, so it may not reflect a new setVisiableHeight value
		// until the next layout pass.
		return container.getHeight();
	}
	
}
