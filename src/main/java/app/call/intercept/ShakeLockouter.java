/*
 * Reacts to shake callbacks from ShakeDetector and to screen-on, screen-off and in-app
 * SENSOR_START broadcasts by covering the app with a lock, sign-in or RSS screen, or by ending the
 * process. onShake ignores background state, the app-lock password page and shakes less than two
 * seconds apart. It then closes the app, switches between the RSS page and the lock or sign-in
 * page in the Excmn package, or starts LockoutActivity. Outside that package the detector is
 * stopped after a shake, and a SENSOR_START broadcast restarts it. Screen-off schedules a Timer
 * that posts exitApp to BaseActivity.lockHandler, and screen-on cancels it.
 */
package app.call.intercept;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.PowerManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.telvivex.db.PreferenceStore;
import app.session.ActivityStack;
import app.session.ActivityStackFinisher;
import app.session.FileLog;
import app.session.UserSession;
import app.config.SecuritySettings;
import app.shake.ShakeCallback;
import app.shake.ShakeDetector;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.doc.PrivateDocUtils;
import app.download.MessageSender;
import j.a.a.g.model.EmptyTask;
import j.a.a.g.session.BlPasswordManager;
import lockscreen.RssLauncher;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.login_registe.SignInActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Locks out the user or closes the app.
 * There are two situations to lockout/closeout:
 * 1. The screen has been turned off
 * 2. User has shaken the phone to activate lockout/close
 */
public class ShakeLockouter implements ShakeCallback {

    private static String TAG = "Lockouter";
    /**
     * Public switch checked by both screen-off lockouts, by lockByShake and by the last branch of
     * startLockoutForShake; when it is false, those start no lock screen.
     */
    public static boolean needLockInBg = true;
    /**
     * Public flag; while it is true, screen-off skips the immediate lock but still schedules the
     * exit timer.
     */
    public static boolean unlockInProgress = false;
    /**
     * Copied once at class initialization; later changes to BaseActivity.lockHandler are not seen
     * here, and if it was null at that point, timer ticks do nothing.
     */
    private static Handler mainHandler = BaseActivity.lockHandler;

    private Context context;

    private Intent lockIntent = null;
    /**
     * True while a screen-off Timer is scheduled, which stops repeated screen-off broadcasts from
     * creating a second Timer.
     */
    private boolean timerScheduled = false;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Posted by the screen-off timer and calls exitApp.
     */
    private Runnable unlockRunnable = new ExitRunnable(this);
    private Timer timer;
    private TimerTask timerTask;
    private ShakeDetector shakeListener;
    private ReceiverBase screenReceiver = new ScreenReceiver(this);
    private ReceiverBase sensorReceiver = new SensorStartReceiver(this);
    /**
     * Time of the last lock action or detector restart; onShake ignores shakes less than two whole
     * seconds after it.
     */
    private Date lastShakeTime;

    public ShakeLockouter(Context appContext) {
        context = appContext;
        shakeListener = new ShakeDetector(appContext, this);
    }

    /**
     * Receiver for shake event, lock screen or close app if necessary.
     */
    @Override
    public void onShake() {
        // Shakes only act while the process is not in the background.
        if (AppStateUtil.isProcessInBackground(context, "Lockout_OnShake")) {
            return;
        }

        // getTopActivityClass returns an empty string when the task list cannot be read, so every
        // page check below simply fails.
        String topClassName = getTopActivityClass();
        if (topClassName.equals("ws.cysano.im.ui.applockmanager.AppLockPwdActivity")) {
            return;
        }

        // Outside the Excmn package, shakeToClose ends the process before the two-second filter is
        // applied.
        if (!AppInstallUtil.isExcmnPackage(context)) {
            SecuritySettings securitySettings = UserSession.getInstance().getChatSettings();
            // Close the app on shake unless the lock or sign-in page is on top
            if (securitySettings.shakeToClose
                    && !topClassName.equals("ws.cysano.im.ui.others.LockoutActivity")
                    && !topClassName.equals("ws.cysano.im.ui.login_registe.SignInActivity")) {
                exitApp();
                return;
            }
        }

        FileLog.write("Handset is shaked, prepare to enter lock screen\n");

        // 过滤两个抖动动作时间小于两秒的情况
        Date shakenTime = new Date();
        long escapSecond;

        if (lastShakeTime != null) {
            // The difference is in whole seconds through integer division: 1999 ms gives 1 and is
            // ignored, while 2000 ms gives 2 and passes.
            escapSecond = (shakenTime.getTime() - lastShakeTime.getTime()) / 1000;

            if (escapSecond < 2) {
                Logger.logInfo("appStatus", "Time isn't enough " + escapSecond + ", it's not time to lock screen for shake");
                return;
            }
        }

        // Premium users outside the Excmn package get no lock screen here, but the detector is
        // still stopped below.
        if (AppInstallUtil.isExcmnPackage(context)) {
            startLockoutForShake(topClassName);
        } else if (!UserSession.getInstance().isPremium) {
            lockByShake(topClassName);
        }

        // The detector stays unregistered until SensorStartReceiver registers it again on a
        // SENSOR_START broadcast.
        if (shakeListener.listening && !AppInstallUtil.isExcmnPackage(context)) {
            shakeListener.unregister();
            Logger.logInfo("ShakeListener", "Lockouter shakeListener.stop() ");
        }
    }

    /**
     * force exit whole app
     */
    private void exitApp() {

        // During a first run, neither a shake nor the timer tears anything down.
        if (UserSession.getInstance().isFirstRun) {
            return;
        }

        Logger.logInfo(TAG, "---------------------exit---------------");

        // Teardown order: resume queued sends, cancel notifications, disconnect the client, reset
        // private documents for the current user, clear session state, then finish activities and
        // kill the process.
        MessageSender.resumeAll();

        // A failure while cancelling notifications is swallowed, so the rest of the teardown still
        // runs.
        try {
            NotificationManager notificationManager = GenericService.notificationManager;
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
        }

        new EmptyTask().run();

        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log("Lockouter disconnect");
        Jucore.getInstance().getClientInstance().Disconnect();

        UserSession userSession = UserSession.getInstance();

        // Reads the current user id before the session data is cleared below.
        PrivateDocUtils.resetDocuments(userSession.getCurrentUserId());

        // reset parameters
        userSession.isSecondaryNumber = 0;
        userSession.hasVerifiedNumber = false;
        userSession.isLandscape = false;
        userSession.isInitialized = false;
        userSession.isRefreshing = false;
        userSession.isLoaded = false;
        // clear all memory data
        userSession.clearAllData(false);

        PreferenceStore.putInt2("currentUserId", 0, context);
        ActivityStack.getInstance().finishAll();
        ActivityStackFinisher.getInstance().finishAll();

        android.os.Process.killProcess(android.os.Process.myPid());

        userSession.isUsingProxy = false;
    }

    /**
     * Returns top activity
     */
    private String getTopActivityClass() {
        // Stays empty unless the task list can be read; at most four running tasks are requested,
        // and only the first one is used.
        String topClassName = "";
        List<ActivityManager.RunningTaskInfo> taskList = null;
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            taskList = activityManager.getRunningTasks(4);

        } catch (SecurityException se) {
            // ignored, an empty class name is returned
        }
        if (taskList != null && !taskList.isEmpty()) {
            ActivityManager.RunningTaskInfo task = taskList.get(0);
            ComponentName top = task.topActivity;
            topClassName = top.getClassName();
        }
        return topClassName;
    }

    public void registerReceivers() {
        Logger.logInfo(TAG, "registerReceiver mScreenReceiver.hasRegist:" + screenReceiver.registered
                + ",mSensorStartReceiver.hasRegist:" + sensorReceiver.registered);

        // One receiver instance is registered with two filters, and a single unregisterReceiver
        // call later removes both.
        if (!screenReceiver.registered) {
            IntentFilter screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenReceiver, screenOffFilter);
            context.registerReceiver(screenReceiver, screenOnFilter);
            screenReceiver.registered = true;
        }

        // The registered flags turn repeated register or unregister calls into no-ops.
        if (!sensorReceiver.registered) {
            Logger.logInfo(TAG, "registerReceiver SENSOR_START");
            IntentFilter sensorFilter = new IntentFilter(
                    "android.intent.action.SENSOR_START");
            context.registerReceiver(sensorReceiver, sensorFilter);
            sensorReceiver.registered = true;
        }
    }

    public void unregisterReceivers() {
        Logger.logInfo(TAG, "unRegisterReceiver mScreenReceiver.hasRegist:" + screenReceiver.registered
                + ",mSensorStartReceiver.hasRegist:" + sensorReceiver.registered);

        if (screenReceiver.registered) {
            context.unregisterReceiver(screenReceiver);
            screenReceiver.registered = false;
        }
        if (sensorReceiver.registered) {
            context.unregisterReceiver(sensorReceiver);
            sensorReceiver.registered = false;
        }
        // The detector is stopped unconditionally, whether or not it was listening.
        shakeListener.unregister();
        Logger.logInfo("ShakeListener", "Lockouter shakeListener.stop() in unRegisterReceiver");
    }

    private static abstract class ReceiverBase extends BroadcastReceiver {
        /**
         * Tracks registration so registerReceivers and unregisterReceivers skip receivers that are
         * already in the wanted state.
         */
        public boolean registered;
    }

    private static class ExitRunnable implements Runnable {

        private final ShakeLockouter lockouter;

        public ExitRunnable(ShakeLockouter lockouter) {
            super();
            this.lockouter = lockouter;
        }

        @Override
        public void run() {
            lockouter.exitApp();
        }
    }

    /**
     * As an inner class it reaches the enclosing instance's timer, timerTask and timerScheduled
     * directly; lockouter is kept so ScreenOffTimerTask can reach postUnlockRunnable.
     */
    private class ScreenReceiver extends ReceiverBase {
        private final ShakeLockouter lockouter;

        public ScreenReceiver(ShakeLockouter lockouter) {
            this.lockouter = lockouter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Logger.logInfo(TAG, "----------------- android.intent.action.SCREEN_ON------");
                // Screen-on cancels the pending exit. A cancelled Timer or TimerTask cannot be
                // scheduled again, so both are nulled and rebuilt on the next screen-off.
                if (timerScheduled) {
                    if (timerTask != null)
                        timerTask.cancel();
                    if (timer != null)
                        timer.cancel();

                    timerTask = null;
                    timer = null;
                    timerScheduled = false;
                }

            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.logInfo(TAG, "----------------- android.intent.action.SCREEN_OFF------");
                SecuritySettings secSettings = UserSession.getInstance().getChatSettings();

                if (!timerScheduled) {
                    timer = new Timer();

                    /**
                     * Timer task for screen off
                     */
                    if (timerTask == null) {
                        timerTask = new ScreenOffTimerTask(this);
                    }
                    // The first exit attempt comes 120000 ms (two minutes) after screen-off, then
                    // one every 600000 ms (ten minutes) until screen-on cancels it.
                    timer.schedule(timerTask, 120000, 10 * 60 * 1000);
                    timerScheduled = true;
                }

                // The timer is already scheduled by this point, so an unlock in progress skips
                // only the immediate lock.
                if (unlockInProgress)
                    return;

                // Screen-off locks only when auto-lock in background is on and a password is
                // required.
                if (secSettings.autoLockInBackground && BlPasswordManager.isPasswordRequired()) {
                    Logger.logInfo(TAG, "Screen is off, enter lock screen");

                    lockOnScreenOff();
                }
            }
        }

    }

    private class SensorStartReceiver extends ReceiverBase {

        private final ShakeLockouter lockouter;

        public SensorStartReceiver(ShakeLockouter lockouter) {
            this.lockouter = lockouter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastName = intent.getAction();

            if (broadcastName.equals("android.intent.action.SENSOR_START")) {
                // Registers only when the detector is idle, so a repeated broadcast does not
                // register it twice; lastShakeTime is reset so a shake within two seconds of the
                // restart is ignored.
                if (!lockouter.shakeListener.listening) {
                    // Start listening for shake
                    Logger.logInfo("ShakeListener", "Lockouter shakeListener.start() ");

                    lastShakeTime = new Date();
                    shakeListener.register();
                }
            }
        }
    }

    private void startAppScreenOffLockout() {
        UserSession appState = UserSession.getInstance();
        // isWifiOnly is read as unlockInActivity, and when it is true no lock screen is started.
        boolean unlockInActivity = appState.isWifiOnly;
        Logger.logInfo(TAG, "startLockoutActivityForExampleScreenOff with unLockInActivity:" + unlockInActivity + ",needLockinBG:"
                + needLockInBg + ",localLogin:" + appState.isLandscape);

        if (!unlockInActivity && needLockInBg) {
            lockIntent = new Intent(context, LockoutActivity.class);

            // Needed because context need not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // backupPath records which trigger opened the screen: screen off, shake or start
                // cmn.
                UserSession.getInstance().backupPath = "screen off";
                context.startActivity(lockIntent);
            } catch (Exception e) {
                Logger.logInfo(TAG, "lock screen exception: " + e.toString());
            }
        }
    }

    private void startCmnScreenOffLockout() {
        UserSession appState = UserSession.getInstance();

        boolean unlockInActivity = appState.isWifiOnly;
        Logger.logInfo(TAG, "startLockoutActivityForCmnScreenOff with unLockInActivity:" + unlockInActivity + ",needLockinBG:"
                + needLockInBg + ",localLogin:" + appState.isLandscape);

        // Lock when app in background

        String topClassName = getTopActivityClass();

        // For the Excmn package, the RSS list is started instead of LockoutActivity.
        if (!unlockInActivity && needLockInBg) {
            if (!AppStateUtil.isRssPage(topClassName) && !AppStateUtil.isLockoutOrSignInPage(topClassName)) { // 避免重复push两个相同的页面
                lockIntent = new Intent(context, RssNewsListActivity.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UserSession.getInstance().backupPath = "screen off";
                context.startActivity(lockIntent);
            }
        }
    }

    /**
     * Chooses by the top page. From the RSS page it goes to the lock page, or to SignInActivity
     * when isLandscape is false. From a lock or sign-in page it goes back to the RSS launcher, and
     * from any other page it exits or opens the RSS launcher. lastShakeTime is reset on every
     * branch except exit.
     */
    private void startLockoutForShake(String topClassName) {
        UserSession appState = UserSession.getInstance();
        boolean unlockInActivity = appState.isWifiOnly;
        Logger.logInfo(TAG, "startLockoutActivityForCmnShake with unLockInActivity:" + unlockInActivity + ",needLockinBG:"
                + needLockInBg + ",localLogin:" + appState.isLandscape + ",className:" + topClassName);

        if (AppStateUtil.isRssPage(topClassName)) { // 在cmn模式，并且不是锁屏界面
            Logger.logInfo(TAG, "I am in cmn model " + topClassName + ", and I want switch to kexin model");
            lockIntent = new Intent(context, LockoutActivity.class);

            if (!appState.isLandscape) {
                lockIntent = new Intent(context, SignInActivity.class);
            }

            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            UserSession.getInstance().backupPath = "shake";
            context.startActivity(lockIntent);
            // 关闭不必要的页面
            ActivityStackFinisher.getInstance().finishAll();
            lastShakeTime = new Date();
        } else if (AppStateUtil.isLockoutOrSignInPage(topClassName)) {
            // Removes the lock or sign-in page from ActivityStack first; if buildLaunchIntent
            // returns null, nothing is started but the page stays popped.
            ActivityStack.getInstance().popActivityByClassName(topClassName);
            Intent intent = RssLauncher.buildLaunchIntent(context);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UserSession.getInstance().backupPath = "start cmn";
                context.startActivity(intent);
            }

            lastShakeTime = new Date();
        } else {
            if(UserSession.getInstance().getChatSettings().shakeToClose){
                exitApp();
                return;
            }
            
            // Skipped only when isLandscape and isWifiOnly are both true.
            if (!appState.isLandscape || !unlockInActivity) {
                if (needLockInBg) {
                    Intent intent = RssLauncher.buildLaunchIntent(context);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Logger.logInfo(TAG, "it's time to lock screen for shake");
                        UserSession.getInstance().backupPath = "start cmn";
                        context.startActivity(intent);
                    }
                }
            }

            lastShakeTime = new Date();
        }
    }

    /**
     * Starts LockoutActivity when isWifiOnly is false, needLockInBg is set and a password is
     * required; every other case sends SENSOR_START instead.
     */
    private void lockByShake(String topClassName) {
        if (!UserSession.getInstance().isWifiOnly) {
            if (needLockInBg && BlPasswordManager.isPasswordRequired()) {
                lockIntent = new Intent(context, LockoutActivity.class);
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    Logger.logInfo(TAG, "it's time to lock screen for shake");
                    UserSession.getInstance().backupPath = "shake";
                    context.startActivity(lockIntent);
                } catch (Exception e) {
                    Logger.logInfo(TAG, "lock screen exception: " + e.toString());
                }
            } else {
                Intent intent = new Intent("android.intent.action.SENSOR_START");
                // setPackage limits delivery to this app, and SensorStartReceiver responds by
                // registering the detector again if it is not listening.
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        } else {
            Intent intent = new Intent("android.intent.action.SENSOR_START");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    private void lockOnScreenOff() {
        // The Excmn package shows the RSS cover page; the other package shows LockoutActivity.
        if (AppInstallUtil.isExcmnPackage(context)) {
            startCmnScreenOffLockout();
        } else {
            startAppScreenOffLockout();
        }
    }

    /**
     * Static, so it holds only the receiver; it runs on the Timer's own thread.
     */
    private static class ScreenOffTimerTask extends TimerTask {

        private final ScreenReceiver screenReceiver;

        public ScreenOffTimerTask(ScreenReceiver screenReceiver) {
            this.screenReceiver = screenReceiver;
        }

        @Override
        public void run() {
            // lock from timer
            screenReceiver.lockouter.postUnlockRunnable();
        }
    }

    /**
     * Hands exitApp to mainHandler's thread instead of running it on the Timer thread, and does
     * nothing when no handler was captured.
     */
    private void postUnlockRunnable() {
        if (mainHandler != null) {
            mainHandler.post(unlockRunnable);
        }
    }
}
