/*
 * Sets a dialog's mShowing field by reflection, looking it up on the dialog class's direct
 * superclass. It works only when that superclass declares the field; otherwise the exception is
 * printed and nothing changes.
 */
package app.util.locale;

import android.content.DialogInterface;

import java.lang.reflect.Field;

public class DialogUtil {
    public static void forceDismiss(DialogInterface dialogInterface) {
        try {
            java.lang.reflect.Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // The flag is set to true first so that a dismiss which checks it does not skip a
            // dialog already marked hidden.
            field.set(dialogInterface, true);
            dialogInterface.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearShowingFlag(DialogInterface dialogInterface) {
        try {
            Field field = dialogInterface.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            // 将mShowing变量设为false，表示对话框已关闭
            field.set(dialogInterface, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
