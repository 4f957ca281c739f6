package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import app.config2.StoragePaths;
import app.premium.util.PremiumFeatures;
import app.session.UserSession;
import app.telvivex.db.KexinUserTable;
import app.telvivex.db.PreferenceStore;
import app.ui.dialog.MessageDialog;
import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;

/**
 * Files and folders of the storage layout (StoragePaths), the app's channel and version, network
 * and storage state, and the flags the start, register and vault screens share.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /** the four databases the feedback export carries, and the names of their staged copies */
    private static final String[] DATABASES = {"kexin.db", "MSGCloud.db", "BTL_2015.db", "BCL.db"};
    private static final String[] STAGED_NAMES = {"d.enc", "cd.enc", "btl.enc", "bcl.enc"};

    private static final long DEFAULT_MIN_SPACE = 10L * 1024 * 1024;

    // ---- flags shared by the start, register and vault screens
    public static volatile boolean storageReady = false;
    public static volatile boolean registerFlag = false;
    public static volatile boolean vaultMode = false;
    public static volatile int vaultSessions = 0;
    public static volatile boolean connectRequired = false;
    public static volatile boolean reconnectEnabled = true;
    public static volatile boolean lockFlag = false;
    public static volatile boolean pushContentRead = false;

    // ==================== files and folders ====================

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    public static boolean delete(File file) {
        return deleteFile(file);
    }

    /** deletes a file, or a folder with everything in it */
    public static boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteRecursive(String path) {
        return path != null && deleteRecursive(new File(path));
    }

    public static boolean deleteRecursively(File file) {
        return deleteRecursive(file);
    }

    public static boolean deleteRecursively(String path) {
        return deleteRecursive(path);
    }

    public static boolean deleteDir(File dir) {
        return deleteRecursive(dir);
    }

    public static boolean deleteDir(String path) {
        return deleteRecursive(path);
    }

    public static boolean deleteDirectory(String path) {
        return deleteRecursive(path);
    }

    /** empties a folder and keeps the folder itself */
    public static void clearDirectory(String path) {
        if (path == null) {
            return;
        }
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
    }

    public static void clearPath(String path) {
        clearDirectory(path);
    }

    /** makes a folder and its parents; true when it exists afterwards */
    public static boolean ensureDirectory(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean ensureDir(String path) {
        return ensureDirectory(path);
    }

    public static boolean createDirectory(String path) {
        return ensureDirectory(path);
    }

    public static boolean makeDirs(String path) {
        return ensureDirectory(path);
    }

    public static boolean initDirectory(String path) {
        return ensureDirectory(path);
    }

    public static boolean prepare(String path) {
        return ensureDirectory(path);
    }

    public static boolean mkdirs(String path) {
        return ensureDirectory(path);
    }

    /** copies a file; false when it can't be copied */
    public static boolean copy(String srcPath, String dstPath) {
        try {
            copyFile(new File(srcPath), new File(dstPath));
            return true;
        } catch (IOException e) {
            Logger.logError(TAG, "copy " + srcPath + ": " + e.getMessage());
            return false;
        }
    }

    /** makes the parent folder of a file path, so the file can be written */
    public static boolean preparePath(String filePath) {
        if (filePath == null) {
            return false;
        }
        File parent = new File(filePath).getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** copies src; when src can't be read, copies the content uri names instead */
    public static void copyFile(android.net.Uri uri, File src, File dst) throws IOException {
        if (src != null && src.canRead()) {
            copyFile(src, dst);
            return;
        }
        Context context = UserSession.getInstance().getAppContext();
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot read " + uri);
        }
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** renames, or copies and deletes when the rename can't cross file systems */
    public static void moveFile(File src, File dst) throws IOException {
        if (!src.exists()) {
            throw new IOException("no such file: " + src);
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (src.renameTo(dst)) {
            return;
        }
        copyFile(src, dst);
        if (!src.delete()) {
            throw new IOException("cannot delete " + src);
        }
    }

    /**
     * the number of files in a folder and below it whose names end with suffix (the callers count a
     * user's documents, kept in "My Document" and the folders beside it, less those in its temp folder)
     */
    public static int countFilesWithSuffix(File dir, String suffix) {
        if (dir == null) {
            return 0;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(suffix)) {
                count++;
            } else if (f.isDirectory()) {
                count += countFilesWithSuffix(f, suffix);
            }
        }
        return count;
    }

    public static int countFiles(File dir, String suffix) {
        return countFilesWithSuffix(dir, suffix);
    }

    public static int countWithSuffix(File dir, String suffix) {
        return countFilesWithSuffix(dir, suffix);
    }

    /**
     * The progress steps for processing the files in blocks of blockSize bytes: one step per
     * started block of each file, at least one per file.
     */
    public static int calcTotalSize(List<String> filePaths, int blockSize) {
        long total = 0;
        for (String path : filePaths) {
            long length = path == null ? 0 : new File(path).length();
            total += Math.max(1L, (length + blockSize - 1) / blockSize);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    public static int computeProgressMax(List<String> filePaths, int blockSize) {
        return calcTotalSize(filePaths, blockSize);
    }

    /** true for a null or blank path */
    public static boolean isEmpty(String path) {
        return path == null || path.trim().length() == 0;
    }

    /** a free path beside the given file for a converted copy: "name_tmp.ext" */
    public static String createTempPath(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash) {
            return path + "_tmp";
        }
        return path.substring(0, dot) + "_tmp" + path.substring(dot);
    }

    public static String getConvertedPath(String path) {
        return createTempPath(path);
    }

    /**
     * The thumbnail path of a vault file: its folder exists afterwards, and the name carries the
     * ".dat" ending the encrypted thumbnails have.
     */
    public static String getThumbnailPath(String path) {
        String result = path.endsWith(".dat") ? path : path + ".dat";
        preparePath(result);
        return result;
    }

    /**
     * A stored path as it stands on this device: a path saved under another storage root (see
     * StoragePaths.prefixes) is moved under the current root.
     */
    public static String resolvePath(String path) {
        if (path == null || new File(path).exists() || StoragePaths.rootDir == null) {
            return path;
        }
        String relative = BurnerlinePathUtil.toRelativePath(path);
        if (relative != null && !relative.equals(path)) {
            String candidate = StoragePaths.rootDir + relative;
            if (new File(candidate).exists()) {
                return candidate;
            }
        }
        return path;
    }

    // ==================== storage layout ====================

    private static String[] layoutDirs() {
        return new String[]{StoragePaths.rootDir, StoragePaths.tempDir, StoragePaths.logDirectory,
                StoragePaths.keysDir, StoragePaths.HIDDEN_PHOTO_DIR, StoragePaths.THUMBNAIL_DIR,
                StoragePaths.videoDir, StoragePaths.videoThumbDir, StoragePaths.cloudRoot,
                StoragePaths.backupRoot};
    }

    /** makes every folder of the storage layout that is missing; true when all exist */
    public static boolean initFileSystem() {
        boolean ok = true;
        for (String dir : layoutDirs()) {
            if (dir != null) {
                ok &= ensureDirectory(dir);
            }
        }
        return ok;
    }

    public static boolean initStorageDirs() {
        return initFileSystem();
    }

    /** the layout folders plus the current user's "My Document" and "temp" folders */
    public static void initDirectories(Context context) {
        initFileSystem();
        int userId = UserSession.getInstance().getCurrentUserId();
        if (StoragePaths.rootDir != null && userId > 0) {
            ensureDirectory(StoragePaths.rootDir + userId + File.separator + "My Document");
            ensureDirectory(StoragePaths.rootDir + userId + File.separator + "temp");
        }
    }

    public static void refreshStoragePaths(Context context) {
        initDirectories(context);
    }

    public static void setupUserData(Context context) {
        initDirectories(context);
    }

    /** true when the storage root exists or could be made and can be written */
    public static boolean checkPath(Context context) {
        String root = StoragePaths.rootDir;
        return root != null && ensureDirectory(root) && new File(root).canWrite();
    }

    /** 1 usable, 2 no storage mounted, 3 less than minMegabytes free */
    public static int checkStorageStatus(int minMegabytes, Context context) {
        File dir = storageDir(context);
        if (dir == null) {
            return 2;
        }
        if (getAvailableBytes(dir) < minMegabytes * 1024L * 1024L) {
            return 3;
        }
        return 1;
    }

    private static File storageDir(Context context) {
        if (StoragePaths.rootDir != null) {
            File root = new File(StoragePaths.rootDir);
            while (root != null && !root.exists()) {
                root = root.getParentFile();
            }
            if (root != null) {
                return root;
            }
        }
        File external = context.getExternalFilesDir(null);
        if (external != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(external))) {
            return external;
        }
        return context.getFilesDir();
    }

    private static long getAvailableBytes(File dir) {
        return dir.getUsableSpace();
    }

    /** free bytes where the app stores its files */
    public static long getAvailableSpace(Context context) {
        return getAvailableBytes(storageDir(context));
    }

    public static double getAvailableStorageSize(Context context) {
        return getAvailableSpace(context);
    }

    /** true when at least minBytes are free; otherwise tells the user when showToast is set */
    public static boolean hasEnoughSpace(Context context, boolean showToast, long minBytes) {
        if (getAvailableSpace(context) >= minBytes) {
            return true;
        }
        if (showToast) {
            Toast.makeText(context, R.string.sdcard_in_your_device_runs_out_of_space, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public static boolean hasEnoughSpace(Context context, boolean showToast) {
        return hasEnoughSpace(context, showToast, DEFAULT_MIN_SPACE);
    }

    public static boolean checkFreeSpace(Context context, boolean showToast, long minBytes) {
        return hasEnoughSpace(context, showToast, minBytes);
    }

    // ---- storage permission: from Android 11 the app's folders need none

    public static boolean hasStorageAccess(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** true when storage may be used; otherwise asks for the permission and gives false */
    public static boolean requestStorageAccess(Activity activity) {
        if (hasStorageAccess(activity)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        return false;
    }

    public static boolean checkStoragePermission(Activity activity, boolean request) {
        if (hasStorageAccess(activity)) {
            return true;
        }
        if (request) {
            requestStorageAccess(activity);
        }
        return false;
    }

    public static boolean isStorageReady(Activity activity) {
        return requestStorageAccess(activity) && checkPath(activity);
    }

    public static boolean isStorageReady(Activity activity, boolean request) {
        return checkStoragePermission(activity, request) && checkPath(activity);
    }

    public static boolean ensureCameraPermission(Activity activity, boolean request) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 2);
        }
        return false;
    }

    public static void setStorageReady(boolean ready) {
        storageReady = ready;
    }

    // ---- temporary files

    /** the shared temp folder and the current user's temp folder */
    public static void deleteTempFiles(Context context) {
        clearDirectory(StoragePaths.tempDir);
        int userId = UserSession.getInstance().getCurrentUserId();
        if (StoragePaths.rootDir != null && userId > 0) {
            clearDirectory(StoragePaths.rootDir + userId + File.separator + "temp");
        }
    }

    /** the decrypted copies left in the cache for sharing */
    public static void deleteSharedTempFiles() {
        clearDirectory(StoragePaths.DECRYPT_DIR);
        Context context = UserSession.getInstance().getAppContext();
        if (context != null) {
            clearDirectory(context.getCacheDir().getPath());
        }
    }

    // Their callers run where their twins call refreshState / notifySetupDone (a password or its
    // hint saved, an email confirmed): they mark the settings as changed; they delete nothing.
    public static void clearTempFiles(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    public static void cleanupTempFiles(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    public static void cleanUp(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    public static void clearLocalFiles(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    public static void clearCache(Context context) {
        clearDirectory(context.getCacheDir().getPath());
    }

    /** what the data migration from the sibling app leaves behind: the received zip */
    public static void cleanupMigrationFiles(Context context) {
        File dir = context.getExternalFilesDir("cysano");
        if (dir != null) {
            deleteFile(new File(dir, "all_copy.zip"));
        }
    }

    public static void handleFileNotExist(Context context) {
        Toast.makeText(context, R.string.share_losed, Toast.LENGTH_SHORT).show();
    }

    // ==================== databases for feedback and backups ====================

    private static File logFile(String name) {
        return new File(StoragePaths.logDirectory, name);
    }

    /**
     * Stages copies of the app's databases in the log folder under the names the feedback mail
     * takes them from (d.enc, cd.enc, btl.enc, bcl.enc).
     */
    public static void prepareDataFiles(Context context) {
        ensureDirectory(StoragePaths.logDirectory);
        for (int i = 0; i < DATABASES.length; i++) {
            File db = context.getDatabasePath(DATABASES[i]);
            if (db.exists()) {
                try {
                    copyFile(db, logFile(STAGED_NAMES[i]));
                } catch (IOException e) {
                    Logger.logError(TAG, "stage " + DATABASES[i] + ": " + e.getMessage());
                }
            }
        }
    }

    /** writes a staged copy out under its database name in the log folder */
    public static boolean decryptToFile(Context context, String stagedName, String dbName) {
        File staged = logFile(stagedName);
        if (!staged.exists()) {
            return false;
        }
        try {
            copyFile(staged, logFile(dbName));
            return true;
        } catch (IOException e) {
            Logger.logError(TAG, "write " + dbName + ": " + e.getMessage());
            return false;
        }
    }

    public static boolean deleteFileNamed(String name) {
        return deleteFile(logFile(name));
    }

    /** the database copies the feedback zip carried */
    public static void clearDebugFiles() {
        for (String db : DATABASES) {
            deleteFile(logFile(db));
        }
    }

    /** copies the app's databases to the "db" folder under the storage root */
    public static void exportDatabases(Context context) {
        exportTo(context, new String[]{"kexin.db"}, StoragePaths.rootDir + "db" + File.separator);
    }

    public static void exportCloudDatabases(Context context, boolean withMessages) {
        String[] names = withMessages ? new String[]{"MSGCloud.db", "BTL_2015.db", "BCL.db"}
                : new String[]{"BTL_2015.db", "BCL.db"};
        exportTo(context, names, StoragePaths.rootDir + "db" + File.separator);
    }

    private static void exportTo(Context context, String[] names, String dir) {
        ensureDirectory(dir);
        for (String name : names) {
            File db = context.getDatabasePath(name);
            if (db.exists()) {
                try {
                    copyFile(db, new File(dir, name));
                } catch (IOException e) {
                    Logger.logError(TAG, "export " + name + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * The newest local backup in the backup folder: the name of the last file whose name starts
     * with its "yyyy-MM-dd " date; null when there is none.
     */
    public static String findLatestBackup() {
        if (StoragePaths.backupRoot == null) {
            return null;
        }
        File[] files = new File(StoragePaths.backupRoot).listFiles();
        String latest = null;
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (f.isFile() && name.matches("\\d{4}-\\d{2}-\\d{2} .*")
                        && (latest == null || name.compareTo(latest) > 0)) {
                    latest = name;
                }
            }
        }
        return latest;
    }

    /** puts the named backup back as the app's main database (kexin.db) */
    public static boolean restoreFromFile(Context context, String backupName) {
        File backup = new File(StoragePaths.backupRoot, backupName);
        if (!backup.exists()) {
            return false;
        }
        try {
            copyFile(backup, context.getDatabasePath("kexin.db"));
            return true;
        } catch (IOException e) {
            Logger.logError(TAG, "restore " + backupName + ": " + e.getMessage());
            return false;
        }
    }

    // ==================== app, channel and version ====================

    /** the market the apk came from (its zip comment), "GooglePlay" when it names none */
    public static String getChannel(Context context) {
        String channel = MarketInfoReader.readMarketOrDefault(context, "GooglePlay");
        return TextUtil.isEmpty(channel) ? "GooglePlay" : channel;
    }

    public static String getChannelName(Context context) {
        return getChannel(context);
    }

    public static String getCompileType(Context context) {
        return getChannel(context);
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getCurrentVersion(Context context) {
        return getAppVersionName(context);
    }

    /** " " + the version name, for the title line of the menu */
    public static String getVersionSuffix(Context context) {
        String name = getAppVersionName(context);
        return TextUtil.isEmpty(name) ? "" : " " + name;
    }

    /** the version name "major.middle.minor" as the native core takes it */
    public static AppVersion getAppVersion(Context context) {
        AppVersion version = new AppVersion();
        int[] parts = versionParts(getAppVersionName(context));
        version.majorVer = parts[0];
        version.middleVer = parts[1];
        version.minorVer = parts[2];
        return version;
    }

    private static int[] versionParts(String name) {
        int[] parts = new int[3];
        String[] items = name.split("\\.");
        for (int i = 0; i < 3 && i < items.length; i++) {
            String digits = items[i].replaceAll("[^0-9].*$", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return parts;
    }

    /**
     * Compares the store's latest version with this one: 0 up to date, 1 a newer major version
     * (this one must be updated), 2 a newer middle or minor version (an update is offered).
     */
    public static int checkVersionUpdate(Context context, AppVersion latest) {
        if (latest == null) {
            return 0;
        }
        AppVersion current = getAppVersion(context);
        if (latest.majorVer != current.majorVer) {
            return latest.majorVer > current.majorVer ? 1 : 0;
        }
        if (latest.middleVer != current.middleVer) {
            return latest.middleVer > current.middleVer ? 2 : 0;
        }
        return latest.minorVer > current.minorVer ? 2 : 0;
    }

    public static int checkProductStoreVersion(Context context, AppVersion latest) {
        return checkVersionUpdate(context, latest);
    }

    /** the update notice is shown once a day at most */
    public static boolean needShowLoginTips(Context context) {
        String today = DateUtil.currentDate();
        if (today.equals(PreferenceStore.getString2("updateTipsDate", context))) {
            return false;
        }
        PreferenceStore.putString2("updateTipsDate", today, context);
        return true;
    }

    public static boolean shouldShowLoginNotice(Context context) {
        return needShowLoginTips(context);
    }

    /** an upgrade is offered when the premium version is not bought */
    public static boolean checkUpgradable(Context context) {
        return !PremiumFeatures.isPremiumPurchased();
    }

    /** the payment issue applies only to someone who has bought something */
    public static boolean isPaymentDisabled(Context context) {
        return !PremiumFeatures.hasAnyPremiumPurchase();
    }

    /**
     * After a purchase flag changed: stores whether premium is in use from the purchase flags, in
     * the key PremiumFeatures.isPremiumInUse reads for this install.
     */
    public static void onPremiumChanged(Context context) {
        boolean purchased = PremiumFeatures.isPremiumPurchased();
        String key = AppInstallUtil.isVaultPackage(context) ? "PremiumUseState" : "NewPremiumUseState";
        PreferenceStore.putInt2(key, purchased ? 1 : 0, context);
    }

    public static void refreshPremiumState(Context context) {
        onPremiumChanged(context);
    }

    public static void refreshConfig(Context context) {
        onPremiumChanged(context);
    }

    public static void afterOpenApk(Activity activity) {
        activity.finish();
    }

    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    // ==================== device, region and language ====================

    public static String getManufacturer(Context context) {
        String m = Build.MANUFACTURER;
        if (m == null) {
            return "";
        }
        m = m.toLowerCase(Locale.US);
        return m.equals("xiaomi") ? "mi" : m;
    }

    public static boolean isActivityAvailable(String packageName, String className, Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        return intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletDevice(Context context) {
        return isTablet(context);
    }

    public static boolean isPadDevice(Context context) {
        return isTablet(context);
    }

    /** the display reports a size of at least 240 x 320 pixels (QVGA) */
    public static boolean isScreenValid(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int small = Math.min(dm.widthPixels, dm.heightPixels);
        int large = Math.max(dm.widthPixels, dm.heightPixels);
        return small >= 240 && large >= 320;
    }

    public static boolean isDeviceSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void setupWindow(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /** the SIM's country, else the network's, else the locale's; upper case */
    public static String getCountryCode(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
            if (TextUtil.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtil.isEmpty(country)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static String getRegion(Context context) {
        return getCountryCode(context);
    }

    public static boolean isChinaRegion(Context context) {
        return "CN".equals(getCountryCode(context));
    }

    public static boolean isChinaMainland(Context context) {
        return isChinaRegion(context);
    }

    public static boolean isDefaultChina(Context context) {
        return isChinaRegion(context);
    }

    /** the service is limited where the app's network is restricted (mainland China) */
    public static boolean isRestricted(Context context) {
        return isChinaRegion(context);
    }

    public static boolean isChineseLanguage(Context context) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    public static boolean isChineseLocale(Context context) {
        return "CN".equals(context.getResources().getConfiguration().locale.getCountry());
    }

    public static boolean isChinaLocale(Context context) {
        return isChineseLocale(context);
    }

    /** the China notice is due on a Chinese device with a Chinese network or locale */
    public static boolean shouldShowChinaNotice(Context context) {
        return isChinaRegion(context) || isChineseLocale(context);
    }

    public static boolean isGooglePlayAvailable(Context context) {
        return AppInstallUtil.isPackageInstalled(context, "com.android.vending")
                && AppInstallUtil.isPackageInstalled(context, "com.google.android.gms");
    }

    public static boolean isInAppBillingSupported(Context context) {
        return isGooglePlayAvailable(context);
    }

    public static boolean isMapAvailable(Context context) {
        return AppInstallUtil.isPackageInstalled(context, "com.google.android.gms");
    }

    public static boolean canShareToFriend(Context context) {
        return KexinUserTable.countAll(context) > 0;
    }

    public static boolean shouldShowChatSafeShare(Context context) {
        return canShareToFriend(context);
    }

    public static boolean isValutEnabled(Context context, boolean checkStorage) {
        return !checkStorage || checkPath(context);
    }

    /** the length limit an InputFilter.LengthFilter sets on the field; Integer.MAX_VALUE if none */
    public static int getMaxInputLength(TextView view) {
        for (InputFilter filter : view.getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return Integer.MAX_VALUE;
    }

    public static int getMaxLength(TextView view) {
        return getMaxInputLength(view);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    // ==================== toasts and notices ====================

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showResToast(Context context, int resId, int duration) {
        showToast(context, resId, duration);
    }

    public static void showToastResId(Context context, int resId, int duration) {
        showToast(context, resId, duration);
    }

    public static void showNetworkError(Activity activity) {
        showNotice(activity, R.string.net_error_title, R.string.net_error);
    }

    public static void showNetworkPoorDialog(Activity activity) {
        showNotice(activity, R.string.net_error_title, R.string.poor_network_condition);
    }

    private static void showNotice(Activity activity, int title, int message) {
        if (activity.isFinishing()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setSingleButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public static void openNetworkSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    // ==================== network and connection ====================

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean hasNetwork(Context context) {
        return isNetworkAvailable(context);
    }

    /** whether the network is up; tells the user when it is not and showToast is set */
    public static boolean isNetworkOnline(Context context, boolean showToast) {
        boolean online = isNetworkAvailable(context);
        if (!online && showToast) {
            Toast.makeText(context, R.string.net_error, Toast.LENGTH_SHORT).show();
        }
        return online;
    }

    /** with the network up, connects to the server when a connection is wanted (reconnect) */
    public static boolean checkNetwork(Context context, boolean reconnect) {
        boolean online = isNetworkAvailable(context);
        if (online && reconnect && reconnectEnabled) {
            UserSession session = UserSession.getInstance();
            if (session.isSecondaryNumber == 0 && KexinUserTable.countAll(context) > 0) {
                connectNow();
            }
        }
        return online;
    }

    public static boolean checkNetwork(Context context) {
        return isNetworkOnline(context, true);
    }

    /**
     * Pings the server and connects on a worker thread, as the heartbeat does; the connection
     * state goes 3 (pinging), then 1 (connecting) or back to 0.
     */
    public static void connectNow() {
        final UserSession session = UserSession.getInstance();
        if (!isNetworkAvailable(session.getAppContext()) || session.isSecondaryNumber != 0) {
            return;
        }
        session.isSecondaryNumber = 3;
        new Thread("FileUtils-connect") {
            @Override
            public void run() {
                IClientInstance client = Jucore.getInstance().getClientInstance();
                PingRespond respond = client.Ping(10000);
                if (respond != null && respond.errorCode == 0) {
                    session.isSecondaryNumber = 1;
                    client.Connect(respond.bestServerPing, respond.nPort);
                    connectRequired = false;
                } else {
                    session.isSecondaryNumber = 0;
                }
            }
        }.start();
    }

    public static void setConnectRequired(boolean required) {
        connectRequired = required;
    }

    public static void setReconnectEnabled(boolean enabled) {
        reconnectEnabled = enabled;
    }

    /** forgets a stuck connection attempt: state 0 and the disconnect counter back to 0 */
    public static void resetConnectionState() {
        UserSession.getInstance().isSecondaryNumber = 0;
        UserSession.unreadTotal = 0;
    }

    public static void resetNetworkState() {
        reconnectEnabled = true;
        connectRequired = false;
    }

    /** logged in: reconnecting is allowed again and no connect is pending */
    public static void onLoginFinished() {
        reconnectEnabled = true;
        connectRequired = false;
        UserSession.unreadTotal = 0;
    }

    public static void resetAfterLogin() {
        onLoginFinished();
    }

    public static void onEnterBackground(Context context) {
        connectRequired = false;
    }

    /**
     * 1 logged in, 2 offline with no account registered on this device, 3 offline with an
     * account, 4 no network.
     */
    public static int getLoginState() {
        UserSession session = UserSession.getInstance();
        Context context = session.getAppContext();
        if (!isNetworkAvailable(context)) {
            return 4;
        }
        if (session.hasVerifiedNumber) {
            return 1;
        }
        if (registerFlag || KexinUserTable.countAll(context) > 0) {
            return 3;
        }
        return 2;
    }

    public static void setRegisterFlag(boolean registered) {
        registerFlag = registered;
    }

    /** the register screen's pending state: no connect is wanted for it any more */
    public static void clearRegisterFlags() {
        connectRequired = false;
    }

    public static void notifyRegistered(Context context) {
        registerFlag = true;
        initDirectories(context);
    }

    /** vault mode: the vault screens want the connection; connects when offline */
    public static void setVaultMode(boolean on) {
        vaultMode = on;
        if (on && UserSession.getInstance().isSecondaryNumber == 0) {
            connectNow();
        }
    }

    public static synchronized void beginVaultSession() {
        vaultSessions++;
    }

    public static synchronized void endVaultSession() {
        if (vaultSessions > 0) {
            vaultSessions--;
        }
        if (vaultSessions == 0) {
            vaultMode = false;
        }
    }

    public static void setFlag(boolean flag) {
        lockFlag = flag;
    }

    public static void setPushContentRead(boolean read) {
        pushContentRead = read;
    }

    // ---- saved login and profile changes

    /** keeps whether the last sign-in used the password, and when */
    public static void saveLoginState(boolean loggedIn, String password, Context context) {
        PreferenceStore.putBoolean2("passwordLogin", loggedIn, context);
        PreferenceStore.putLong2("passwordLoginTime", System.currentTimeMillis(), context);
    }

    public static void savePasswordLogin(boolean loggedIn, String password, Context context) {
        saveLoginState(loggedIn, password, context);
    }

    /** marks the settings as changed since the last backup */
    public static void notifyBackupFileChangedInUIThread(Context context) {
        PreferenceStore.putBoolean2("backupFileChanged", true, context);
    }

    public static void onProfileSaved(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    public static void refreshEmailState(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    public static void refreshState(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    public static void notifySetupDone(Context context) {
        notifyBackupFileChangedInUIThread(context);
    }

    // ==================== http ====================

    /** the body of a GET on url, or null when it fails */
    public static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logError(TAG, "GET " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static String fetchUrl(String url) {
        return httpGet(url);
    }

    public static String readFromUrl(String url) {
        return httpGet(url);
    }
}
