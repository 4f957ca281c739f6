/*
 * A Dialog that holds its context only weakly and shows itself only while that context is an
 * Activity not yet finishing.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class SafeDialog extends Dialog {
	public WeakReference<Context> contextRef = null;

	public SafeDialog(Context context, int theme) {
		super(context, theme);
		contextRef = new WeakReference<Context>(context);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void show() {
		if (contextRef == null) {
			return;
		}

		Context context = contextRef.get();
		if (context == null) {
			return;
		}

		// A non-Activity context never shows; a BadTokenException from a stale window is
		// swallowed.
		if (context instanceof Activity) {
			Activity ac = (Activity) context;
			if (!ac.isFinishing()) {
				try {
					super.show();
				} catch (WindowManager.BadTokenException ex) {
				}
			}
		}
	}

}
