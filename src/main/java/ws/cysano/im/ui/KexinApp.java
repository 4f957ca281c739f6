/*
 * Application entry point that sets up process-wide state when the app starts and holds it in
 * static and instance fields that other code reads through getInstance and getContext. onCreate
 * first stores the singleton, the context and the private files folder, and sets up analytics in
 * every process when consent is granted. Only in the main process (the one whose name equals the
 * package name) does it go on to choose storage roots, start logging, create the user session, and
 * launch the push task, the permission thread and tracking. Processes whose names contain
 * ":remote" or ":bdservice_v1" only log their details. Connection failures are counted, and the
 * count is cleared on reconnect. A granted storage permission, reported through
 * PermissionCallback, leads back to initLogFile so the native client's log file can be recreated.
 */
package ws.cysano.im.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.facebook.FacebookSdk;

import app.analytics.AdjustAnalytics;
import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.analytics.FirebaseAnalyticsHelper;
import app.analytics.GoogleAnalyticsHelper;
import app.call.intercept.BroadcastSender;
import app.call.intercept.NetworkManager;
import app.permission.PermissionManager;
import app.telvivex.db.SettingTable;
import app.session.AppDefender;
import app.session.FileLog;
import app.session.UserSession;
import j.a.a.g.session.AccountUtil;
import app.config2.CloudKeys;
import app.config2.StoragePaths;
import app.consent.ConsentManager;
import app.notification.push.AddressFormatter;
import app.notification.push.PushManager;
import app.ui.ValueHolder;
import app.adblock.AdBlocker;
import app.imagecache.AsyncTaskBase;
import app.ui.values.ValueSource;
import app.util.AppInstallUtil;
import app.util.FileLogger;
import app.util.FileUtils;
import app.util.Logger;
import app.util.MarketInfoReader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AppVersion;
import ws.cysano.im.model.android_pay_new.BillingClientLifecycle;

public class KexinApp extends MultiDexApplication {
    public static String logTag = "kexin app";
    public static boolean isInForeground;

    public ValueHolder valueHolder;
    public boolean hasMapsLibrary;
    public Handler handler = null;
    /**
     * Makes delayLoad act at most once per process; it is set only the first time delayLoad runs
     * in a private-call package.
     */
    public boolean delayLoadDone = false;

    /**
     * Set by checkTestBuild from AccountUtil.isAdFlowUser, and only in the main process.
     */
    public boolean isTestBuild = false;
    public boolean loggingEnabled = true;
    public boolean backgroundSyncEnabled = true;

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Created in onCreate only in the main process, so it stays null in the other processes.
     */
    public UserSession kexinData;
    public double lastLatitude = 0;
    public double lastLongitude = 0;

    /**
     * Counts failures since the last reset; see recordConnectFailure for when it wraps back to
     * zero.
     */
    public int connectFailCount;

    public static boolean sessionStarted;
    public byte[] sessionKey;
    public static byte[] keyMaterial = new byte[16];
    public static byte[] keyCache = null;

    // Singleton instance, set in onCreate.
    public static KexinApp instance;

    // Set when the server refuses this client version (connect result 5).
    public static boolean versionBlocked;
    // The application context, set in onCreate.
    public static Context appContext;
    // The app's private files folder (getFilesDir), where "commonSecure.txt" is kept.
    public static String secureFolder;
    // isHostOnR of the last successful login.
    public int hostOnR;

    public static Context getContext() {
        return appContext;
    }

    public void setHostOnR(int hostOnR) {
        this.hostOnR = hostOnR;
    }

    /**
     * A failed or lost connection counts towards the five failures after which the disconnect
     * notice is broadcast; a connection made resets the count.
     */
    public void onConnectionLost() {
        recordConnectFailure();
    }

    public void onConnectionRestored() {
        resetConnectFailCount();
    }

    public static KexinApp getInstance() {
        return instance;
    }

    /**
     * Trace from zero: calls one to five only raise the count, and the sixth makes it 6, which
     * exceeds 5. The count is then cleared before the broadcast, so the next notice again needs
     * six failures with no reset in between.
     */
    public void recordConnectFailure() {
        connectFailCount++;
        if (connectFailCount > 5) {
            resetConnectFailCount();
            Logger.logInfo(KexinApp.getLogTag(), "disconnect *********");
            BroadcastSender.sendBroadcast("action_disconnect_5_times", this);
            DtAnalytics.trackEventNoLabel("connect", "connect_5times_fail");
        }
    }

    public boolean permissionRequested = false;

    public boolean useExternalStorage = true; /* true: store files external */
    /**
     * Stays empty until initCacheRootDir runs, which happens only through initAppRoot in the main
     * process.
     */
    public static String cacheRootDir = ""; /* storage root */

    /**
     * Lets the inner PermissionCallback reach handlePermission on the owning application instance.
     */
    public static void forwardPermission(KexinApp kexinApp, String permission) {
        kexinApp.handlePermission(permission);
    }

    /**
     * Reports each activity resume and pause to the Adjust SDK, with one callback for every
     * activity in the app; all other lifecycle events are ignored.
     */
    public static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }
    }

    // Picks the external storage root, falling back step by step when a directory is unavailable.
    public final void initCacheRootDir() {
        // Fallback order: the app-specific external "burnerline" folder, then the external cache
        // folder, then "burnerline" under the external files root, and last the shared external
        // storage root. The last two cases are reported to analytics with the device model.
        if (useExternalStorage) {
            File extDir = getExternalFilesDir("burnerline");
            if (extDir != null) {
                cacheRootDir = extDir.getAbsolutePath();
            } else {
                extDir = getExternalCacheDir();
                if (extDir != null) {
                    cacheRootDir = extDir.getAbsolutePath();
                    Logger.logInfo(KexinApp.getLogTag(), "cache root dir:" + cacheRootDir);
                } else {
                    extDir = getExternalFilesDir(null);
                    if (extDir != null) {
                        // Example: if the external files root is /x/files, the cache root becomes
                        // /x/files/burnerline; this only builds the path and does not create the
                        // folder.
                        StringBuffer tempdir = new StringBuffer(extDir.getAbsolutePath());
                        tempdir.append(File.separator).append("burnerline");
                        cacheRootDir = tempdir.toString();
                        Logger.logInfo(KexinApp.getLogTag(), "root type null dir:" + cacheRootDir);
                        DtAnalytics.trackLabeledEvent("category_others", "sdcard_share_storage_null", android.os.Build.MODEL);
                    } else {
                        cacheRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Persists that none of the app-specific external folders was available,
                        // so the shared storage root was used.
                        SettingTable.saveBooleanSetting("mediaMountedException", true, this);
                        Logger.logInfo(KexinApp.getLogTag(), "exception dir:" + cacheRootDir);
                        DtAnalytics.trackLabeledEvent("category_others", "sdcard_share_storage", android.os.Build.MODEL);
                    }
                }
            }
        } else {
            cacheRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
    }

    /**
     * Relies on StoragePaths.logDir, which initAppRoot sets. Either branch reaches resetLogFile,
     * which does nothing until Jucore.initDone is true.
     */
    public final void initLogFile() {
        if (!new File(StoragePaths.logDir).exists()) {
            try {
                // Only the constructor's side effects are used; the instance is not kept.
                new FileLogger();
                if (Jucore.initDone) {
                    resetLogFile();
                }
            } catch (Exception e) {
                Log.e("Exception", "initLog:" + e);
            }
        } else {
            resetLogFile();
        }
    }

    /**
     * Only storage permissions matter here, because the log folder lives on storage; any other
     * granted permission is ignored.
     */
    public final void handlePermission(String permission) {
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            initLogFile();
        }
    }

    /**
     * Repeats onCreate's consent-gated analytics setup and also initializes the Facebook SDK,
     * without checking consent itself.
     */
    public void initAnalytics() {
        String marketId = MarketInfoReader.readMarket(this.getApplicationContext());
        AnalyticsReporter.trackFirstInstall(getApplicationContext(), "marketId_ga",
            "Activation", "cysano_market", marketId);
        String TestID = AddressFormatter.format(this);
        GoogleAnalyticsHelper.initTracker(this, false, R.xml.analytics, TestID);
        FirebaseAnalyticsHelper.initFirebase(this);
        initFacebookSdk();
        DtAnalytics.initDtAnalytics(this);
        AppInstallUtil.isPrivateCallPackage(this);
    }

    /**
     * The parameter is not read; the work runs at most once per process, and only when the package
     * is a private-call package.
     */
    public void delayLoad(boolean onlyVaultMonitor) {
        if (!delayLoadDone && AppInstallUtil.isPrivateCallPackage(this)) {
            delayLoadDone = true;

            Logger.logInfo(KexinApp.getLogTag(), "delayLoadForPrivateCall()");
        }
    }

    public BillingClientLifecycle getBillingLifecycle() {
        return BillingClientLifecycle.getInstance(this);
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Each call registers another callbacks object, so a second call would report every resume and
     * pause twice.
     */
    public void initTracking() {
        AdjustAnalytics.initAdjust(this);
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    public void onGuidePageShown(int pageIndex) {
        if (pageIndex == 0) {
            // Only the first guide page (index 0) sends the broadcast; other pages do nothing.
            BroadcastSender.sendBroadcast("action_main_google_caution_guide_page", this);
        }
    }

    public final void checkTestBuild() {
        isTestBuild = AccountUtil.isAdFlowUser();
    }

    public final void initFacebookSdk() {
        // Excmn packages skip the Facebook SDK entirely.
        if (AppInstallUtil.isExcmnPackage(this)) {
            return;
        }
        FacebookSdk.sdkInitialize(this.getApplicationContext());
    }

    public final void initValueHolder() {
        valueHolder = new ValueHolder();
        valueHolder.setValue(ValueSource.from(this));
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that getInstance already returns this object during
        // the rest of startup.
        instance = this;
        super.onCreate();
        appContext = getApplicationContext();
        secureFolder = getFilesDir().getAbsolutePath();

        // getProcessLabel always returns an empty string, so the "r:" part of the startup log line
        // is empty.
        String processName = getProcessLabel();

        // Stays empty unless consent is granted; it is also logged after "v:".
        String regionName = "";

        // This runs before the process check, so with consent granted every process sets up these
        // trackers.
        if (ConsentManager.getInstance().isConsentGranted()) {
            String marketId = MarketInfoReader.readMarket(this.getApplicationContext());
            AnalyticsReporter.trackFirstInstall(getApplicationContext(), "marketId_ga",
                    "Activation", "cysano_market", marketId);

            regionName = AddressFormatter.format(this);

            GoogleAnalyticsHelper.initTracker(this, false, R.xml.analytics, regionName);
            FirebaseAnalyticsHelper.initFirebase(this);
            DtAnalytics.initDtAnalytics(this);
        }

        String currentProcessName = AppInstallUtil.getCurrentProcessName(this);
        String packageName = this.getPackageName();

        // A process whose name does not match any of these three cases gets no further setup.
        if (currentProcessName != null) {
            if (packageName.equals(currentProcessName)) {
                checkTestBuild();
                // Must come before the logging setup below, because the log and app root paths
                // come from StoragePaths, which this call sets up.
                initAppRoot();
                logProcessInfo();
                initValueHolder();

                CloudKeys.applyRegionKeys(this);

                if (ConsentManager.getInstance().isConsentGranted()) {
                    initFacebookSdk();
                }

                checkMapsLibrary();

                kexinData = UserSession.getOrCreate(getApplicationContext());

                sessionStarted = false;
                UserSession.isUpgrading = true;

                System.out.println("kexin app onCreate");
                new FileLog();
                new FileLogger();
                // Keeps resetLogFile inactive until the native core is marked initialized again.
                Jucore.initDone = false;
                Logger.logInfo("\n\n", " ");
                Logger.logInfo(logTag,"onCreate:" + useExternalStorage + " v:" + regionName + " r:" + processName);

                PushManager.startProviderTask(this);

                AppDefender.deleteLogFile();
                // PermissionManager.init runs on its own thread named "PermissionThread", not on
                // the main thread.
                startPermissionThread();

                // Only Excmn packages load the ad host list, and they load it asynchronously.
                if (AppInstallUtil.isExcmnPackage(this)) {
                    AdBlocker.loadHostListAsync(this);
                }
                initTracking();
            } else if (currentProcessName.contains(":remote")) {
                logProcessInfo();
            } else if (currentProcessName.contains(":bdservice_v1")) {
                logProcessInfo();
            }

        } else {
            Logger.logInfo(logTag, "KexinApp processName is null");
        }
    }

    public final void startPermissionThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PermissionManager permission = PermissionManager.getInstance();
                permission.init(KexinApp.this, new PermissionCallback());
            }
        }, "PermissionThread").start();
    }

    @Override
    public void onLowMemory() {
        Logger.logInfo(logTag, "onSystemLowMemory");
        super.onLowMemory();
    }

    /**
     * Logs the pid, process name, package name and app root in the background. It calls
     * getInstance, so it must not run before onCreate has set the instance.
     */
    public static class ProcessInfoTask extends AsyncTaskBase<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            int pid = android.os.Process.myPid();
            String processName = AppInstallUtil
                    .getCurrentProcessName(getInstance().getApplicationContext());
            String packageName = getInstance().getApplicationContext().getPackageName();
            Logger.logInfo(getLogTag(), "kexin app, pid:" + pid + ",processName:"
                    + processName + ",packageName:" + packageName + ",AppRoot:" + StoragePaths.appRoot);
            return null;
        }
    }

    public final void logProcessInfo() {
        new ProcessInfoTask().execute(new Void[0]);
    }

    /* reset the connection failure counter */
    public void resetConnectFailCount() {
        connectFailCount = 0;
    }

    public final String getProcessLabel() {
        return "";
    }

    /**
     * The date uses Locale.US so the file name keeps ASCII digits whatever the device locale; the
     * log goes to logDir followed by yyyy-MM-dd and ".log".
     */
    public final void resetLogFile() {
        if (Jucore.initDone) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date curDate = new Date();
            String dateStr = formatter.format(curDate);
            AppVersion version = FileUtils.getAppVersion(this);

            // The existing client is destroyed before a new one is created, so that only one
            // client instance exists at a time.
            Jucore.getInstance().getClientInstance().DestroyClientInstance();
            Jucore.getInstance().getClientInstance().CreateClientInstance(
                    StoragePaths.appRoot, true, StoragePaths.logDir + dateStr + ".log", version);
            NetworkManager.switchConnectionForPermission();
            Logger.logInfo(logTag, "logFile reset");
        }
    }

    public final void checkMapsLibrary() {
        try {
            // Only the presence of the maps class is tested; it is never used.
            Class.forName("com.google.android.maps.MapActivity");
            hasMapsLibrary = true;
            System.out.println("have maps*****************************");
        } catch (ClassNotFoundException e) {
            hasMapsLibrary = false;
        }
    }

    public class PermissionCallback implements PermissionManager.PermissionObserver {
        @Override
        public void onPermissionStatus(String group, String permission, int status) {
            // Only status 1 is forwarded; every other status is ignored.
            if (status == 1) {
                forwardPermission(KexinApp.this, permission);
            }
        }

        @Override
        public void onPermissionSettings(String group, String permission) {
        }
    }

    public final void initAppRoot() {
        // Runs before the package-specific StoragePaths setup: Excmn packages and the default case
        // receive useExternalStorage, while vault packages take neither it nor any flag.
        initCacheRootDir();
        if (AppInstallUtil.isExcmnPackage(this)) {
            StoragePaths.setupExternalRoot(useExternalStorage);
        } else if (AppInstallUtil.isVaultPackage(this)) {
            StoragePaths.setupVaultRoot();
        } else {
            StoragePaths.setupInternalRoot(useExternalStorage);
        }
    }
}
