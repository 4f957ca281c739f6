package app.notification.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.telvivex.db.PreferenceStore;

/**
 * The app's version name as shown and reported (About screen, analytics, session tag), and the
 * JPush token with its "registered on server" flag (push provider 3).
 */
public class AddressFormatter {
    /**
     * Starts as "", like the other providers' tokens, until JPush hands one over.
     */
    public static String jpushToken = "";

    /**
     * The package's version name, e.g. "3.2.1"; "" when the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String format(Context context) {
        return getVersionName(context);
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * True only when the stored flag is exactly the string "true".
     */
    public static boolean isJPushTokenRegistered(Context context) {
        return PreferenceStore.getString2("jpushTokenRegOnServer", context).equals("true");
    }

    public static void setJPushTokenRegistered(Context context, boolean registered) {
        PreferenceStore.putString2("jpushTokenRegOnServer", String.valueOf(registered), context);
    }
}
