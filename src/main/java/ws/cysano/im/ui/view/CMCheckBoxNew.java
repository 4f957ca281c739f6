/*
 * ImageView check box that draws its state with the _pic pair of drawables. toggle, toggleState
 * and setChecked change the state silently. A tap flips it and reports to the listener, but only
 * after setOnCheckedChangeListener has installed the click handler. isOn and toggleState simply
 * delegate to isChecked and toggle.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ws.cysano.burnerline.R;

public class CMCheckBoxNew extends ImageView {

	public boolean checked = false;
	public OnCheckedChangeListener listener = null;

	public CMCheckBoxNew(Context context) {
		super(context);
		refreshBackground();
	}

	public CMCheckBoxNew(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshBackground();
	}

	public CMCheckBoxNew(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshBackground();
	}

	public void toggle() {
		checked = !checked;
		refreshBackground();
	}

	/**
	 * Final because every constructor calls it, so a subclass cannot change what runs before its
	 * own fields exist; the initial false state shows the off drawable.
	 */
	public final void refreshBackground() {
		setCheckBoxBackground(checked);
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isOn() {
		return isChecked();
	}

	/**
	 * Like toggle, this redraws without notifying the listener.
	 */
	public void toggleState() {
		toggle();
	}

	public void setCheckBoxBackground(boolean value) {
		if (value) {
			setBackgroundResource(R.drawable.select_on_on_pic);
		} else {
			setBackgroundResource(R.drawable.select_on_off_pic);
		}
	}

	/**
	 * Skips the redraw when the state is unchanged; the listener is not called.
	 */
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			setCheckBoxBackground(checked);
		}
	}

			
	/**
	 * With a null listener the click handler is removed too, so taps stop toggling; otherwise each
	 * tap flips the state, redraws, then notifies.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
		if (listener == null) {
			setOnClickListener(null);
		} else {
			setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					checked = !checked;
					setCheckBoxBackground(checked);
					if (CMCheckBoxNew.this.listener != null) {
						CMCheckBoxNew.this.listener.onCheckedChanged(CMCheckBoxNew.this, checked);
					}

				}
				
			});
		}		
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(CMCheckBoxNew v, boolean isChecked);
	}
}
