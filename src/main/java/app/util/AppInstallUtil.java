/*
 * Answers two questions: which of a family of related packages this build is, by comparing the
 * context's package name with fixed names, and which of them are installed on the device, through
 * PackageManager lookups. canStartAppLock combines both kinds of check with a stored setting. A
 * few helpers act only when running as the excmn package. Several methods are plain aliases of
 * another check. The static fields keyTagPrefix and installedExApps hold the last values computed
 * by buildKeyTag and checkInstalledApps.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.ActivityStack;
import app.session.ActivityStackFinisher;
import app.session.UserSession;

public class AppInstallUtil {

    public static String keyTagPrefix = "cysaNo_keyTag_";

    // false when another app runs while excmn is installed and holds stored data
    public static boolean canStartAppLock(Context context) {
        // Blocked only when all three conditions hold: this is not the excmn package, excmn is
        // installed, and hasStoredPassword finds a non-empty setting. Running as the excmn package
        // itself always passes.
        if (!isExcmnPackage(context) && isExcmnInstalled(context) && hasStoredPassword(context)) {
            Logger.logInfo("AppInstalledUtil", "AppLock can not start");
            return false;
        }
        return true;
    }

    public static boolean isAppLockAllowed(Context context) {
        return canStartAppLock(context);
    }

    public static void startLockoutActivity(Context context) {
        if (isExcmnPackage(context)) {
            // Acts only in the excmn package; elsewhere this does nothing. The activity is named
            // by its full class name string, so renaming that class makes the lookup miss.
            ActivityStack.getInstance().popActivityByClassName("ws.cysano.im.ui.others.LockoutActivity");
        }
    }

    public static void clearSession(Context context) {
        if (isExcmnPackage(context)) {
            // Finishes every activity tracked by ActivityStackFinisher, again only when running as
            // excmn.
            ActivityStackFinisher.getInstance().finishAll();
        }
    }

    public static boolean hasStoredPassword(Context context) {
        // Only tests that the stored dataMigrateTime setting is non-null and non-empty; its
        // content is not read further.
        String result = SettingTable.getStringSetting(PreferenceStore.dataMigrateTime, context);
        if (result == null || "".equals(result)) {
            return false;
        }
        return true;
    }

    public static int countInstalledExApps(Context context) {
        // Counts three sibling packages, so the result ranges from 0 to 3.
        int total = 0;
        if (isPackageInstalled(context, "ws.cysano.exim")) total++;
        if (isPackageInstalled(context, "ws.cysano.exprivatecall")) total++;
        if (isPackageInstalled(context, "ws.cysano.exsafebox")) total++;
        return total;
    }

    public static String buildKeyTag(int pre, Context context) {
        // Overwrites the static keyTagPrefix as a side effect and returns it. For example, pre 3
        // outside excmn yields "cysaNo_keyTag_3", and the field keeps that value afterwards.
        if ("ws.cysano.excmn".equals(context.getPackageName()))
            keyTagPrefix = "comcovermecmn_keyTag_" + pre;
        else
            keyTagPrefix = "cysaNo_keyTag_" + pre;
        return keyTagPrefix;
    }

    /**
     * get current app process name
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns null if the system gives no process list or if no entry matches this process id.
        List<ActivityManager.RunningAppProcessInfo> runningAppList = manager.getRunningAppProcesses();
        if (runningAppList == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningAppList) {
            if (info.pid == pid) {
                processName = info.processName;
                break;
            }
        }
        return processName;
    }


    public static boolean isPackageInstalled(Context context, String appPackageName) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 asks only for basic package info. A missing package throws
            // NameNotFoundException, which leaves packageInfo null and so yields false.
            packageInfo = context.getPackageManager().getPackageInfo(appPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo != null;
    }

    public static boolean isExcmnInstalled(Context context) {
        return isPackageInstalled(context, "ws.cysano.excmn");
    }

    public static boolean hasOtherExApp(Context context) {
        // Stops at the first installed sibling, so at most three lookups run.
        return isPackageInstalled(context, "ws.cysano.exim") ||
                isPackageInstalled(context, "ws.cysano.exsafebox") ||
                isPackageInstalled(context, "ws.cysano.exprivatecall");
    }

    public static boolean hasMultipleExApps(Context context) {
        // True when two or three of the sibling packages are installed.
        return countInstalledExApps(context) > 1;
    }

    public static boolean isSelfPackage(Context context) {
        if ("ws.cysano.burnerline".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isExcmnPackage(Context context) {
        if ("ws.cysano.excmn".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isKexinPackage(Context context) {
        if ("im.kexin007.excom".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isExPackage(Context context) {
        if ("ws.cysano.exim".equals(context.getPackageName())
                || "ws.cysano.exsafebox".equals(context.getPackageName())
                || "ws.cysano.exprivatecall".equals(context.getPackageName())) {
            return true;
        }

        return false;
    }

    public static boolean isNewerThanLimit(Context context) {
        // excmn always passes. Other packages need a user id above 3916538.
        if (isExcmnPackage(context) || UserSession.getInstance().getSettingsStore().userId > 3916538L) {
            return true;
        }

        return false;
    }


    public static boolean isPrivateCallPackage(Context context) {
        if ("ws.cysano.exprivatecall".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isSafeTexPackage(Context context) {
        if ("ws.cysano.exsafetex".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isSentryPackage(Context context) {
        if ("ws.cysano.exsentry".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isVaultPackage(Context context) {
        if ("ws.cysano.exvault".equals(context.getPackageName())) {
            return true;
        }
        return false;
    }

    public static boolean isFlagDisabled(Context context) {
        return !UserSession.from(context).getChatSettings().flagDisabled;
    }

    /**
     * 只安装了excmn 没有安装其他的ex应用
     */
    public static boolean isOnlyExcmnInstalled(Context context) {
        return isExcmnInstalled(context) && !hasOtherExApp(context);
    }

    /**
     * 是否是excmn安装了 但是没有其他的ex应用 或者 其他的ex应用安装了 但是excmn没安装
     */
    public static boolean hasExclusiveInstall(Context context) {
        // True when exactly one side is installed: excmn without any sibling, or a sibling without
        // excmn. Both or neither give false.
        return (isExcmnInstalled(context) && !hasOtherExApp(context)) || (hasOtherExApp(context) && !isExcmnInstalled(context));
    }

    /** the news-reader cover (excmn), whose sign-in is by gestures */
    public static boolean isRestrictedUiPackage(Context context) {
        return isExcmnPackage(context);
    }

    public static boolean isUnbrandedPackage(Context context) {
        return isSafeTexPackage(context);
    }

    /** the guard app is the sentry package */
    public static boolean isGuardPackage(Context context) {
        return isSentryPackage(context);
    }

    public static boolean isLiteVersion(Context context) {
        return isPrivateCallPackage(context);
    }

    /** how many of the sibling ex apps are installed, as last checked */
    public static int installedExApps = 0;

    public static void checkInstalledApps(Context context) {
        // installedExApps keeps this count until the next call, so it does not follow later
        // installs or removals.
        installedExApps = countInstalledExApps(context);
    }

    /** the upgrade screen's buttons answer at once, whatever was tapped before */
    public static void prepareUpgrade(Context context) {
        ClickDebounce.resetButton();
    }

    /** from Android 10 an app can no longer hide its launcher icon */
    public static boolean isDisguiseModeUnsupported(Context context) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
    }

    /** this build, the private-number app, reports to the server as the number app */
    public static boolean isNumberAppPackage(Context context) {
        return isSelfPackage(context);
    }
}
