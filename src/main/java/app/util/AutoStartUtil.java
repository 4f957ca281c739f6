package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Whether the app starts itself after the device boots. */
public class AutoStartUtil {

    /** true when a receiver of this app for BOOT_COMPLETED is declared and enabled */
    public static boolean isEnabled(Context context) {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        boot.setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(boot, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
