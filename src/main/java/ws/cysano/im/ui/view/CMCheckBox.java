/*
 * ImageView that acts as a two-state check box, showing one of two background drawables for its
 * checked flag. Changes made in code through toggle or setChecked only redraw. A tap, handled by
 * the click listener that setOnCheckedChangeListener installs, flips the state and then notifies
 * the listener.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ws.cysano.burnerline.R;

public class CMCheckBox extends ImageView {

	public boolean checked = false;
	public OnCheckedChangeListener listener = null;

	public CMCheckBox(Context context) {
		super(context);
		refreshBackground();
	}

	public CMCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshBackground();
	}

	public CMCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshBackground();
	}

	public void toggle() {
		checked = !checked;
		refreshBackground();
	}

	/**
	 * Final because the constructors call it, so a subclass cannot change what runs before its own
	 * fields are set.
	 */
	public final void refreshBackground() {
		setCheckBoxBackground(checked);
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isCheckedState() {
		return isChecked();
	}

	public void setCheckBoxBackground(boolean value) {
		if (value) {
			setBackgroundResource(R.drawable.select_on_on);
		} else {
			setBackgroundResource(R.drawable.select_on_off);
		}
	}

	/**
	 * Redraws only when the value actually changes, and never calls the listener.
	 */
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			setCheckBoxBackground(checked);
		}
	}

			
	/**
	 * Passing null also removes the click handler, so taps no longer change the state.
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
					if (CMCheckBox.this.listener != null) {
						CMCheckBox.this.listener.onCheckedChanged(CMCheckBox.this, checked);
					}

				}
				
			});
		}		
	}

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(CMCheckBox v, boolean isChecked);
	}
}
