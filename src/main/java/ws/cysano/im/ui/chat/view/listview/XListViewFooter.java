/*
 * A list footer built by inflating the footer layout into itself. It keeps handles to its content,
 * progress bar and hint text. State numbers pick hint or progress display. The content's bottom
 * margin can be read or set, and the footer collapses or restores by changing the content's
 * height. Both constructors call initView, which fills the view fields every other method uses.
 */
package ws.cysano.im.ui.chat.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ws.cysano.burnerline.R;

public class XListViewFooter extends LinearLayout {

	public View content;
	public View progressBar;
	public TextView hintView;
	public Context context;
	
	public XListViewFooter(Context context) {
		super(context);
		initView(context);
	}
	
	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public final void initView(Context context) {
		this.context = context;
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.fotter, null);
		this.addView(moreView);
		// The inflated layout fills the footer's width and wraps its own height.
		moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		content = moreView.findViewById(R.id.xlistview_footer_content);
		progressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		hintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}
	
	/**
	 * State 2 shows only the progress bar; 1 and any other value, e.g. 0, show only the hint.
	 */
	public void setState(int state) {
		// Both views are hidden first, so exactly one is visible afterwards.
		hintView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.INVISIBLE);
		if (state == 1) {	// ready
			hintView.setVisibility(View.VISIBLE);
		} else if (state == 2) {	// loading
			progressBar.setVisibility(View.VISIBLE);
		} else {
			hintView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setBottomMargin(int height) {
		// A negative height is ignored and leaves the previous margin in place.
		if (height < 0) return ;
		// The cast holds only while content's parent is a LinearLayout; otherwise it throws
		// ClassCastException.
		LayoutParams lp = (LayoutParams)content.getLayoutParams();
		lp.bottomMargin = height;
		content.setLayoutParams(lp);
	}
	
	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams)content.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * hide footer
	 */
	public void hide() {
		LayoutParams lp = (LayoutParams)content.getLayoutParams();
		// Only the content collapses; the footer view itself stays in place.
		lp.height = 0;
		content.setLayoutParams(lp);
	}

	/**
	 * show footer
	 */
	public void show() {
		LayoutParams lp = (LayoutParams)content.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		content.setLayoutParams(lp);
	}

}
