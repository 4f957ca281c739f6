/*
 * Static helpers that make the status bar transparent or tinted and switch its icons between dark
 * and light. setLightStatusBar picks a route by system: Meizu LayoutParams fields through
 * reflection on Flyme, a reflective setExtraFlags call on MIUI, otherwise the API 23
 * light-status-bar flag. applyDefaultTint reads the shared statics statusBarColor and
 * statusBarAlpha, which callers set beforehand. Other helpers read the status bar height and
 * detect the ROM.
 */
package app.ui.statusbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class StatusBarUtils {

    /**
     * Default colour for applyDefaultTint; while unset it is 0, and blendColorAlpha treats a zero
     * alpha byte as opaque.
     */
    public static int statusBarColor;

    /**
     * Multiplier for the colour's alpha byte; left at 0.0 it makes the default tint fully
     * transparent.
     */
    public static float statusBarAlpha;

    /**
     * Flyme is tested before MIUI; on other systems below API 23 the icons are left unchanged.
     */
    public static void setLightStatusBar(Activity activity, boolean dark) {
        if (StatusBarUtils.isFlymeRom()) {
            setMeizuDarkIcon(activity.getWindow(), dark);
        } else if (StatusBarUtils.isMiuiRom()) {
            setMiuiDarkIcon(activity.getWindow(), dark);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setDarkIconViaSystemUi(activity.getWindow(), dark);
        }
    }

    /**
     * 魅族状态栏：状态栏图标可为暗色
     */
    public static boolean setMeizuDarkIcon(Window window, boolean dark) {
        // Becomes true only when both reflective fields are found and the attributes are written
        // back; any exception is logged and false is returned.
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static, so it is read with a null target, while meizuFlags
                // is read from this window's own params.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The modified params take effect only once they are set back on the window.
                window.setAttributes(lp);
                result = true;

            } catch (Exception e) {
                Log.e("StatusBar", "darkIcon: failed");
            }
        }
        return result;
    }

    public static void setDarkIconViaSystemUi(Window window, boolean dark) {
        // 设置状态栏全透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor has an effect only while the window draws its own system bar
        // background.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        //设置状态栏背景颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);

        //拿到窗口的SystemUiVisibility属性
        int systemUIvisibility = window.getDecorView().getSystemUiVisibility();
        //需要设置的flag
        int flags = systemUIvisibility;
        if (dark) {
            //dark为true的时候改变状态栏字体为黑色
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            //dark为false的时候去掉黑色字体
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        //更新窗口
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * 小米修改状态栏图标反色的方法
     */
    @SuppressLint("PrivateApi")
    public static boolean setMiuiDarkIcon(Window window, boolean dark) {
        // The window's runtime class is used so that setExtraFlags is looked up on the actual
        // implementation.
        Class<? extends Window> clazz = window.getClass();
        try {
            Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            // The same flag goes in as the second argument in both cases, while the first argument
            // is that flag for dark and 0 for light.
            extraFlagField.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On API 23 and up the standard flag is applied as well, and true is returned whether or
        // not the reflective call succeeded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setDarkIconViaSystemUi(window, dark);
        }
        return true;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight;
        // getIdentifier returns 0 when the platform dimen is not found, so the height falls back
        // to 24dp; at density 3.0 that is 72px.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        } else {
            // 默认通知栏的高度
            statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, Resources.getSystem().getDisplayMetrics());
        }
        return statusBarHeight;
    }

    public static void applyDefaultTint(Activity activity) {
        applyTint(activity, statusBarColor, statusBarAlpha);
    }

    public static void applyTint(Activity activity, int tintColor, float tintAlpha) {
        applyTintToWindow(activity.getWindow(), tintColor, tintAlpha);
    }

    /**
     * 设置状态栏颜色
     *
     * @param window the Window in which to apply
     * @param color  色素
     * @param alpha  不透明度
     */
    @SuppressLint("ObsoleteSdkInt")
    public static void applyTintToWindow(Window window, int color, float alpha) {
        int currentApi = Build.VERSION.SDK_INT;
        // On API 21 and up a solid colour with blended alpha is set, and the layout flags let
        // content draw under the bar.
        if (currentApi >= Build.VERSION_CODES.LOLLIPOP) { // L 的方法
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(blendColorAlpha(color, alpha));

            int uiOptions = window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            window.getDecorView().setSystemUiVisibility(uiOptions);
        } else if (currentApi >= Build.VERSION_CODES.KITKAT) { // 4.4 的方法
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setAttributes(attributes);
        } else if (currentApi >= Build.VERSION_CODES.JELLY_BEAN_MR1 && currentApi <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // 4.2 的方法
            int uiOptions = window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            // On 4.2 and 4.3 only the layout flags change; no colour is applied. Below 4.2 nothing
            // happens.
            window.getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    public static boolean isFlymeRom() {
        // A DISPLAY string such as "Flyme OS 5.1" matches the case-insensitive pattern even when
        // neither build field contains the Flyme_OS_4 text.
        return Build.FINGERPRINT.contains("Flyme_OS_4")
                || Build.VERSION.INCREMENTAL.contains("Flyme_OS_4")
                || Pattern.compile("Flyme OS [4|5]", Pattern.CASE_INSENSITIVE).matcher(Build.DISPLAY).find();
    }


    @SuppressLint("PrivateApi")
    public static boolean isMiuiRom() {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            // Reads the hidden system property and strips v or V, so "V12" gives 12 and true, and
            // "V5" gives false; a non-integer remainder or a reflection failure returns false.
            String miuiVersionCode = ((String) get.invoke(null, "ro.miui.ui.version.name")).replaceAll("[vV]", "");
            int version = Integer.parseInt(miuiVersionCode);
            return version >= 6;
        } catch (Exception e) {
            return false;
        }
    }

    public static void setTransparentStatusBar(Activity activity, boolean dark) {
        // requestWindowFeature has to run before the activity's content is set, or the framework
        // throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Below API 21 only the title bar is removed and the icon mode is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }


        // Runs after the background is cleared, so the icon colour is chosen for a transparent
        // bar.
        setLightStatusBar(activity, dark);

    }

    public static int blendColorAlpha(int opaqueColor, float alpha) {
        // Masks the alpha byte; for 0x80FF0000 this is 0x80000000, and the unsigned shift turns it
        // into 128.
        int opaqueAlpha = opaqueColor & 0xFF000000;
        // 颜色的alpha为0的时候按不透明(255)处理
        if (opaqueAlpha == 0) {
            opaqueAlpha = 255;
        } else {
            opaqueAlpha >>>= 24; // 将alpha变成0-255的范围
        }
        // The compound assignment truncates back to int. For 128 at 0.5 this gives 64, so the
        // result is 0x40FF0000; a zero alpha byte at 0.5 gives 127.
        opaqueAlpha *= alpha; // 然后乘以目标alpha值得到混合色的alpha
        return (opaqueColor & 0x00FFFFFF) | (opaqueAlpha << 24); // 最后生成混合色
    }


}
