package app.util;

import android.content.Context;

import app.notification.push.PushManager;

/** What the core service may do in this installation. */
public class AppUtil {

    /** the service works only for an activated installation (see ActivationHelper) */
    public static boolean canRun(Context context) {
        return ActivationHelper.checkActivated(context);
    }

    /** the news-reader cover app shows no message text in notifications */
    public static boolean isPrivacyMode(Context context) {
        return AppInstallUtil.isExcmnPackage(context);
    }

    /** pushes come through Baidu (provider 5) */
    public static boolean isBaiduPush(Context context) {
        return PushManager.provider == 5;
    }

    public static boolean isVaultPackage(Context context) {
        return AppInstallUtil.isVaultPackage(context);
    }
}
