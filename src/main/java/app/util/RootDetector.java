/*
 * Checks heuristically whether the device is rooted or is an emulator. The shared instance is
 * built by the holder class when getInstance is first called. Its constructor runs the root tests
 * once and caches their OR in rooted: test-keys build tags, known su file paths, and whether
 * "which su" prints anything. Static helpers also return labels of installed apps that match given
 * package names and compare Build fields with emulator signatures. Both read the package manager
 * through the application singleton.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.ui.KexinApp;

public class RootDetector {
    public boolean rooted = false;

    public static RootDetector getInstance() {
        return InstanceHolder.get();
    }

    public RootDetector() {
        // The OR short-circuits, so the su process is spawned only when both cheaper checks fail.
        // Each new RootDetector reruns all three checks.
        rooted = hasTestKeys() || hasSuBinaries() || canExecuteSu();
    }

    public static class InstanceHolder {
        public static final RootDetector INSTANCE = new RootDetector();

        public static RootDetector get() {
            return INSTANCE;
        }
    }

    public boolean isRooted() {
        return rooted;
    }

    public static boolean hasTestKeys() {
       String tags = Build.TAGS;
       // Release builds are signed with release-keys; test-keys marks a developer-signed or custom
       // build.
       return tags != null && tags.contains("test-keys");
    }

    public static boolean hasSuBinaries() {
        String binaries[] = {"/system/app/Superuser.apk", "/sbin/su",
                "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su" };
        // The first path that exists is enough to return true.
        for (final String bin : binaries) {
            if (new File(bin).exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean canExecuteSu() {
        boolean canExecuteSu = false;
        Process process = null;
        try {
            final String args[] = { "/system/xbin/which", "su" };
            // Runs which by absolute path. If that binary is absent, exec throws, the Throwable is
            // swallowed, and the result stays false.
            process = Runtime.getRuntime().exec(args);
            final BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            // Any first line of output means su was found on the search path. The finally block
            // destroys the process whether or not reading succeeded.
            canExecuteSu = (bufferedReader.readLine() != null);
        } catch (Throwable t) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return canExecuteSu;
    }

    public static ArrayList<String> getInstalledAppNames(String[] appPackageNames) {
        ArrayList<String> availablePackageName = new ArrayList<String>();
        List<PackageInfo> mInstalledPackages = getInstalledPackages2();
        ArrayList<String> detectedAppList = new ArrayList<String>();

        // Scans every installed package against every requested name. break stops at the first
        // match, so each installed app adds its label once even if appPackageNames repeats a name.
        // The result holds display labels, not package names, in package-manager order.
        for (PackageInfo packageInfo : mInstalledPackages) {
            String pkgName = packageInfo.packageName;
            for (String appPkgName : appPackageNames) {
                if (appPkgName.equals(pkgName)) {
                    String app
                            = packageInfo.applicationInfo.loadLabel(KexinApp.getInstance().getPackageManager()).toString();
                    detectedAppList.add(app);
                    Logger.logDebug("RootUtil", "getInstallAppName app = " + app);
                    break;
                }
            }
        }
        return  detectedAppList;
    }

    public static boolean isRunningOnEmulator() {
        String FINGERPRINT = Build.FINGERPRINT;
        String MODEL = Build.MODEL;
        String MANUFACTURER = Build.MANUFACTURER;
        String BRAND = Build.BRAND;
        String DEVICE = Build.DEVICE;
        String PRODUCT = Build.PRODUCT;


        Logger.logInfo("RootUtil", "isRunningOnEmulator fingerprint "+FINGERPRINT+" model "+MODEL+" manufacture "+MANUFACTURER+" brand "+BRAND+" product "+PRODUCT);

        // First-stage markers come from fingerprint, model and manufacturer, and any hit returns
        // at once.
        boolean result = (FINGERPRINT.startsWith("generic")
                || MODEL.contains("google_sdk")
                || MODEL.contains("Emulator")
                || MODEL.contains("Android SDK built for x86")
                || MANUFACTURER.contains("Genymotion"));

        if (result) {
            return true;
        }

        // Next come brand and device both starting with "generic", then a product exactly equal to
        // "google_sdk".
        result = result | (BRAND.startsWith("generic") && DEVICE.startsWith("generic"));
        if (result)
            return true;
        result = result | "google_sdk".equals(PRODUCT);

        return result;
    }

    public static List<PackageInfo> getInstalledPackages2() {
        List<PackageInfo> installedPackages = new ArrayList<PackageInfo>();
        // The list has just been created empty, so each call queries the package manager anew with
        // flags 0; nothing is cached.
        if (installedPackages.size() == 0) {
            installedPackages = KexinApp.getInstance().getPackageManager().getInstalledPackages(0);
        }
        return installedPackages;
    }
}
