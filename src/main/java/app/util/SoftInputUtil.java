/*
 * Shows, hides, and switches off or on the on-screen keyboard for an activity's edit field, using
 * InputMethodManager and the window's soft input mode. It also maps a password complexity name
 * onto a stored boolean setting. The enable and disable paths choose by platform level: up to API
 * 10 they change the field's input type. On later levels they call a focus-keyboard switch on
 * EditText by reflection, trying one method name and then another.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;

import app.telvivex.db.SettingTable;

public class SoftInputUtil {

    /**
     * 显示键盘
     */
    public static void showKeyboard(final View editText, final Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 makes an ordinary, non-forced request.
        inputManager.showSoftInput(editText, 0);
    }

    /**
     * 隐藏键盘
     */
    public static void hideKeyboard(Activity acti) {
        InputMethodManager inputMethodManager = (InputMethodManager) acti.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Nothing happens when no input method is active or when the activity has no focused view,
        // since the window token comes from that view.
        if (inputMethodManager.isActive()) {
            View view = acti.getCurrentFocus();
            if (view != null) {
                // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    /**
     * 禁止弹出软键盘 而键盘不会消失
     */
    public static void disableSoftInput(Activity mActi, EditText mEt) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mActi.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // With TYPE_NULL the field gets no text keyboard; enableSoftInputWithMode sets plain
            // text back later.
            mEt.setInputType(InputType.TYPE_NULL);
        } else {
            mActi.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Class<EditText> cls = EditText.class;
                Method setSoftInputShownOnFocus;
                // getMethod finds only public methods, inherited ones included. Any failure, from
                // a missing name to the invoke itself, falls through to the second name. If that
                // also fails, the stack traces are printed and only the window mode has changed.
                setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(mEt, false);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    Class<EditText> cls = EditText.class;
                    Method setShowSoftInputOnFocus;
                    setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                    setShowSoftInputOnFocus.setAccessible(true);
                    setShowSoftInputOnFocus.invoke(mEt, false);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 允许弹出软键盘 而键盘不会消失
     */
    public static void enableSoftInput(Activity mActi, EditText mEt) {
        // Asks for window resize together with an always-visible keyboard.
        enableSoftInputWithMode(mActi, mEt, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * 允许弹出软键盘 而键盘不会消失
     */
    public static void enableSoftInputWithMode(Activity mActi, EditText mEt, int mode) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The mode set here is replaced at once by the caller's mode on the next line, so only
            // mode takes effect.
            mActi.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            mActi.getWindow().setSoftInputMode(mode);
            // Sets plain text whatever input type the field had before it was disabled; for
            // example, a password type is not restored.
            mEt.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            mActi.getWindow().setSoftInputMode(mode);
            // Same two-name reflective call as in disableSoftInput, passing true so that focus
            // opens the keyboard again.
            try {
                Class<EditText> cls = EditText.class;
                Method setSoftInputShownOnFocus;
                setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(mEt, true);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    Class<EditText> cls = EditText.class;
                    Method setShowSoftInputOnFocus;
                    setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                    setShowSoftInputOnFocus.setAccessible(true);
                    setShowSoftInputOnFocus.invoke(mEt, true);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static void applyPasswordStrengthRule(String Complexity, Context context) {
        // Empty input, as judged by TextUtil, and any value other than digit or mix leave the
        // StrongPassword setting as it was. digit stores false and mix stores true.
        if (TextUtil.isEmpty(Complexity)) {
            return;
        }
        if ("digit".equals(Complexity)) {
            SettingTable.saveBooleanSetting("StrongPassword", false, context);
        } else if ("mix".equals(Complexity)) {
            SettingTable.saveBooleanSetting("StrongPassword", true, context);
        }
    }

    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }
}
