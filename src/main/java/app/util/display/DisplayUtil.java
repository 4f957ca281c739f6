/*
 * Display helpers: dp-to-pixel conversion with the application's density, drawables bounded to
 * their minimum size, screen size from the default display, and showing or hiding the soft
 * keyboard.
 */
package app.util.display;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import ws.cysano.im.ui.KexinApp;

public class DisplayUtil {

    public static int dpToPx(float dp) {
        Resources resources = KexinApp.getInstance().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.density);
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 1.5 gives 15.0 + 0.5, so 15, and 1dp at density 2.75 gives 3.25, so 3.
        return (int) (px + 0.5f);
    }


    public static Drawable getScaledDrawable(Context ctx, int drawableId) {
        Drawable drawable = ctx.getResources().getDrawable(drawableId);
        // The bounds give the drawable a size for uses, such as compound drawables, that draw it
        // at its own bounds.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        return drawable;
    }


    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // If the service is unavailable, the metrics keep their zero defaults and 0 is returned.
        if (wm != null)
            wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null)
            wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static void toggleKeyboard(Context ctx, View target) {
        // The input manager comes from the target view's context, not ctx. toggleSoftInput shows
        // the keyboard when it is hidden and hides it when it is shown.
        InputMethodManager mgr = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void hideKeyboard(Context mContext) {
        if (mContext != null && mContext instanceof Activity) {
            InputMethodManager im = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            }

            // Hiding needs a window token, so nothing happens when the activity has no focused
            // view.
            View focusView = ((Activity) mContext).getCurrentFocus();
            if (focusView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                im.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

}
