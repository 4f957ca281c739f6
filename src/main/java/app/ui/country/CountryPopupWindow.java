/*
 * A focusable popup that closes on outside touch, inflated from view_popupwindow_country and sized
 * to its content. It appears offset from its anchor, and subclasses fill it through onInit and
 * react through onShown.
 */
package app.ui.country;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import app.util.display.DisplayUtil;

import ws.cysano.burnerline.R;

public class CountryPopupWindow extends PopupWindow {
	public Context context;

	public CountryPopupWindow(Context context) {
		super(context);
		this.context=context;

		LayoutInflater inflater=LayoutInflater.from(context);
		View container_view = inflater.inflate(R.layout.view_popupwindow_country, null);
		// Measuring with zero specs (UNSPECIFIED) gives the content its natural size before the
		// popup is shown.
		container_view.measure(0, 0);
		setContentView(container_view);

		setBackgroundDrawable(new ColorDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);

		setupContent(container_view);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setupContent(final View convertView) {
		// This runs from the constructor, before a subclass's own fields are initialized, so
		// overrides must not rely on them.
		onInit();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void showAsDropDown(View anchor) {
		// Places the popup 30dp left of and 10dp above the anchor's bottom-left corner; only this
		// overload calls onShown.
		showAsDropDown(anchor, -DisplayUtil.dpToPx(30.0F), - DisplayUtil.dpToPx(10.0F));
		onShown();
	}

	public void onInit() {
	}

	public void onShown() {
	}
}
