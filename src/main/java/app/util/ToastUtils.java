package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	public static String lastText;
	public static Toast toast = null;
	public static long lastShownTime = 0;

	public static long currentTime;

	public static void showToastResId(Context ctx, int resId) {
		showToast(ctx, ctx.getString(resId));
	}

	public static void showToast(Context ctx, String text) {
		if (toast == null) {
			toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
			toast.show();

			lastShownTime = System.currentTimeMillis();
		} else {
			currentTime = System.currentTimeMillis();
			long timeInterval = currentTime - lastShownTime;

			if (text.equals(lastText)) { // duplicate notices
				if (timeInterval > 0) {
					toast.show();
				}

			} else { // not duplicate notice, show content
				lastText = text;
				toast.setText(text);
				toast.show();
			}
		}

		lastShownTime = currentTime;
	}
}
