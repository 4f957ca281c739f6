/*
 * Base activity that every screen extends, mainly to drive an app-wide auto-lock timer. A static
 * handler holds one delayed LOCK_SCREEN_MESSAGE, armed for lockTimeoutMillis. Key presses,
 * touch-downs and broadcasts re-arm it; when it fires it opens the lock screen, or, if the app is
 * in the background, sets flags that onResume checks to lock on return. onStop flags the
 * background lock and onResume clears the flags once handled. The class also tracks open
 * activities in ActivityStack, registers its receivers in onCreate and removes them in onDestroy,
 * shows a connection banner, and offers permission and loading-dialog helpers. exitApp tears down
 * the session and kills the process.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.telvivex.db.PreferenceStore;
import app.session.ActivityStack;
import app.session.ActivityStackFinisher;
import app.session.UserSession;
import app.config.SecuritySettings;
import app.config2.StorageConfig;
import app.call.intercept.BroadcastSender;
import app.call.intercept.ShakeLockouter;
import j.a.a.g.model.EmptyTask;
import j.a.a.g.session.BlPasswordManager;
import app.util.doc.PrivateDocUtils;
import app.ui.dialog.ConnectionBanner;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.LoadingDialog;
import app.util.Logger;
import app.util.PermissionGuideDialog;
import app.applock.AppLockManager;
import app.applock.AppLockStub;
import app.chat.secretary.SecretaryAlarms;
import app.analytics.AnalyticsReporter;
import app.download.MessageSender;
import app.permission.PermissionManager;
import lockscreen.RssLauncher;

import java.util.List;
import java.util.Stack;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.cmn.RssNewsListActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class BaseActivity extends FragmentActivity {

    /**
     * Every place that schedules this message removes any pending copy first, so at most one
     * countdown is pending at a time.
     */
    public static final int LOCK_SCREEN_MESSAGE = 3;

    public static final int EXIT_MESSAGE = 4;

    public static final String RESET_SCREEN_LOCK_TIMER = "android.intent.action.RESET_SCREEN_LOCK_TIMER";

    public static final String SENSOR_START = "android.intent.action.SENSOR_START";

    public static String TAG = "BaseActivity";

    /**
     * Static, so it is shared by all activities. onResume sets it and onPause clears it;
     * BaseHandler locks only while it is true.
     */
    public static boolean foreground = false;

    public KexinApp app;

    public boolean handled = false;

    /**
     * Auto-lock delay in milliseconds, where 0 means auto-lock is off. When it is 0, the touch,
     * key and reset paths schedule nothing.
     */
    public static long lockTimeoutMillis;

    public static boolean initialized;

    public LoadingDialog loadingDialog;

    /**
     * Static so the one countdown survives switching between activities.
     */
    public static Handler lockHandler = new BaseHandler();

    public BroadcastReceiver lockScreenReceiver = new LockScreenReceiver();

    public PermissionManager permissionHelper = PermissionManager.getInstance();

    /**
     * Runs the timed actions: the lock check, the app exit, and message 20, which exits if the app
     * is in the background.
     */
    public static final class BaseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOCK_SCREEN_MESSAGE: {
                    UserSession userSession = UserSession.getInstance();
                    if (null == userSession)
                        break;

                    // Any one of these session flags suppresses the lock entirely, and it is not
                    // deferred either.
                    if (userSession.isWifiOnly || userSession.isPremium || userSession.isLoaded) {
                        break;
                    }

                    Stack<Activity> stack = ActivityStack.getInstance();
                    if (stack == null || stack.isEmpty())
                        break;
                    // The lock screen is started from the most recently added activity on the
                    // stack.
                    Activity activity = stack.lastElement();
                    if (null == activity)
                        break;
                    boolean isInBackground = AppStateUtil.isAppInBackground(activity, TAG);
                    if (isInBackground) {
                        // lock later, when the app comes back to the front
                        Logger.logInfo(TAG, "Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
                        UserSession.getInstance().isRefreshing = true;
                        UserSession.getInstance().backupPath = "systemTimeout";
                    } else {
                        // A foreground app with no password required is left unlocked, and nothing
                        // is deferred.
                        if (foreground && BlPasswordManager.isPasswordRequired()) {
                            Logger.logInfo(TAG, "it's time to lock screen in BaseHandler");
                            UserSession.getInstance().backupPath = "systemTimeout";
                            ShakeLockouter.unlockInProgress = false;
                            UserSession.getInstance().isRefreshing = false;

                            Intent intent = new Intent(activity, LockoutActivity.class);
                            // Packages for which isExcmnPackage is true open RssNewsListActivity
                            // in place of LockoutActivity.
                            Intent launch = AppInstallUtil.isExcmnPackage(activity) ? new Intent(activity, RssNewsListActivity.class) : intent;
                            activity.startActivity(launch);
                        }
                    }
                }
                break;
                case EXIT_MESSAGE: {
                    onExitMessage();
                }
                break;
                case 20: {
                    if (AppStateUtil.isAppInBackground(UserSession.getInstance().getAppContext(), getTag())) {
                        MessageSender.resumeAll();
                        // The 100 ms delay lets the resumeAll call run before exitApp kills the
                        // process.
                        lockHandler.sendEmptyMessageDelayed(EXIT_MESSAGE, 100);
                    }
                }
                break;
                default:
                    break;
            }

        }
    }

    public static void onExitMessage() {
        exitApp();
    }

    /**
     * Rereads the auto-lock setting and restarts the countdown, e.g. autoLockTime 5 gives
     * 5*60*1000 = 300000 ms. A setting of zero or less, or missing settings, cancels any pending
     * lock.
     */
    public static void updateLockTimer() {
        SecuritySettings security = UserSession.getInstance().getSecuritySettings();
        if (security != null && security.autoLockTime > 0) {
            Logger.logInfo(TAG, "setLockScreen, reset time " + security.autoLockTime);
            lockTimeoutMillis = security.autoLockTime * 60 * 1000;
            lockHandler.removeMessages(BaseActivity.LOCK_SCREEN_MESSAGE);
            lockHandler.sendEmptyMessageDelayed(BaseActivity.LOCK_SCREEN_MESSAGE, lockTimeoutMillis);
        } else {
            Logger.logInfo(TAG, "setLockScreen, reset time never");
            lockTimeoutMillis = 0;
            lockHandler.removeMessages(BaseActivity.LOCK_SCREEN_MESSAGE);
        }
    }

    /**
     * Restarts the countdown with the cached timeout without rereading settings, and does nothing
     * while it is 0.
     */
    public static void restartLockTimer() {
        if (lockTimeoutMillis > 0) {
            lockHandler.removeMessages(BaseActivity.LOCK_SCREEN_MESSAGE);
            lockHandler.sendEmptyMessageDelayed(BaseActivity.LOCK_SCREEN_MESSAGE, lockTimeoutMillis);
        }
    }

    public static long getLockTimeoutMillis() {
        return lockTimeoutMillis;
    }

    public static void exitApp() {
        UserSession mUserSession = UserSession.getInstance();
        // Nothing is torn down before the first run has completed.
        if (mUserSession.isFirstRun)
            return;
        IClientInstance client = Jucore.getInstance().getClientInstance();
        Logger.logInfo(TAG, "exit app");
        // Failures while clearing notifications are ignored so the rest of the teardown still
        // runs.
        try {
            NotificationManager notificationManager = GenericService.notificationManager;
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
        }

        new EmptyTask().run();
        PrivateDocUtils.resetDocuments(mUserSession.getCurrentUserId());
        FirebaseCrashlytics.getInstance().log("BaseActivity Disconnect");
        client.Disconnect();

        mUserSession.isSecondaryNumber = 0;
        mUserSession.hasVerifiedNumber = false;
        mUserSession.isInitialized = false;
        mUserSession.isLandscape = false;
        mUserSession.isRefreshing = false;
        mUserSession.isLoaded = false;

        mUserSession.clearAllData(false);

        // A currentUserId of 0 is stored so the next start has no current user.
        PreferenceStore.putInt2("currentUserId", 0, mUserSession.getAppContext());
        ActivityStack.getInstance().finishAll();
        ActivityStackFinisher.getInstance().finishAll();

        FirebaseCrashlytics.getInstance().log("BaseActivity destory client Instance");
        // The process ends here, after the activities are finished.
        android.os.Process.killProcess(android.os.Process.myPid());
        mUserSession.isUsingProxy = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());
        app = (KexinApp) getApplication();

        String className = this.getLocalClassName();
        // finish() does not return, so the receivers below are still registered and the activity
        // is still added to the stack. onDestroy undoes both.
        if (!KexinApp.sessionStarted && !className.contains("WelcomeActivity")) {
            Logger.logInfo("finished cause no initialization!", className);
            finish();
        }
        UserSession mUserSession = UserSession.getInstance();
        boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        // A launch from a notification closes itself when isLoaded is set.
        if (fromNotification) {
            if (mUserSession.isLoaded) {
                finish();
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(SENSOR_START);
        filter.addAction(RESET_SCREEN_LOCK_TIMER);
        IntentFilter prizeFilter = new IntentFilter("action_friend_get_prize_msg");
        // One receiver is registered twice: the prize action with the default flags, and the lock
        // actions as not exported. LockScreenReceiver matches no branch for the prize action. The
        // single unregisterReceiver in onDestroy removes both registrations.
        registerReceiver(lockScreenReceiver, prizeFilter);
        ContextCompat.registerReceiver(this, lockScreenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registerConnectionReceiver();
        ActivityStack.getInstance().add(this);
    }

    /**
     * Returns false when the application object was never assigned, otherwise the static session
     * flag.
     */
    public boolean isAppInitialized() {

        if (app != null) {
            return (KexinApp.sessionStarted);
        }
        return false;
    }

    public static String getTag() {
        return TAG;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event restarts the lock countdown, so activity at the keyboard postpones the
        // lock.
        if (lockTimeoutMillis > 0) {
            lockHandler.removeMessages(LOCK_SCREEN_MESSAGE);
            lockHandler.sendEmptyMessageDelayed(LOCK_SCREEN_MESSAGE, lockTimeoutMillis);
        }

        // Exceptions thrown while dispatching are swallowed and the event is reported as not
        // handled.
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo("#### UI SWITCH #### onDestroy", getLocalClassName() + "," + getPackageName());
        ActivityStack.getInstance().remove(this);
        // Unlike the connection receiver below, this one is unregistered outside the try, so a
        // failure here is not caught.
        unregisterReceiver(lockScreenReceiver);
        try {
            unregisterReceiver(connectionReceiver);
            dismissLoadingDialog();
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logInfo("#### UI SWITCH #### onPause", getLocalClassName() + "," + getPackageName());
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // While the system keyguard is showing, foreground stays true, so a device screen lock is
        // not treated as leaving the app.
        if (keyguard.inKeyguardRestrictedInputMode()) {
            Logger.logInfo(TAG, "keyguard now");

        } else {
            this.foreground = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("#### UI SWITCH #### onResume ", getLocalClassName() + "," + getPackageName());
        String className = this.getLocalClassName();
        // Every screen except SignInActivity clears isFirstLaunch, which onStop sets again when
        // the app goes to the background.
        if (!className.endsWith("SignInActivity")) {
            UserSession.isFirstLaunch = false;
        }

        UserSession userSession = UserSession.getInstance();
        SecuritySettings security = userSession.getSecuritySettings();
        // While icb is non-zero, the call screen is reopened and both lock checks are
        // skipped: 1 opens ReceiveCallActivity, 2 opens PrivateReceiveCallActivity.
        if (userSession.getBillingHelper().icb != 0) {
            if (1 == userSession.getBillingHelper().icb) {
                Intent intent = new Intent(this, ReceiveCallActivity.class);
                Friend friend = userSession.currentFriend;
                if (friend == null) {
                    Logger.logInfo(TAG, "KexinData.getInstance().callFriend is null");
                } else {
                    friend.printInfo();

                    intent.putExtra("friend", friend);
                    intent.putExtra("notification", userSession.hasVerifiedNumber);
                    intent.putExtra("callLog", userSession.pendingMessage);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    startActivity(intent);
                }
            } else if (2 == userSession.getBillingHelper().icb) {
                Intent intent = new Intent(this,
                        PrivateReceiveCallActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("launchState", userSession.lastMessage);
                startActivity(intent);
            }
        } else {
            Logger.logInfo("baselock", getLocalClassName() + " Lockouter.isInBackground:" + ShakeLockouter.unlockInProgress
                    + ",kexinData.unLockInActivity:" + userSession.isWifiOnly
                    + ",kexinData.isLocked:" + userSession.isLoaded
                    + ",security.autoLockInBackground:" + security.autoLockInBackground
                    + ",kexinData.inRegisting:" + userSession.isPremium
                    + ",KexinData.getInstance().isBackLocked:" + UserSession.getInstance().isRefreshing);

            // unlockInProgress was set by onStop when needLockInBg is true. Together with the
            // autoLockInBackground setting, this locks on return from the background.
            if (ShakeLockouter.unlockInProgress && !userSession.isWifiOnly
                    && !userSession.isLoaded
                    && security.autoLockInBackground
                    && !userSession.isPremium
                    && BlPasswordManager.isPasswordRequired()) {
                Logger.logInfo(TAG, "it's time to lock screen, background lock");
                userSession.backupPath = "enterBackground";
                ShakeLockouter.unlockInProgress = false;
                Intent intent = new Intent(this, LockoutActivity.class);
                if (AppInstallUtil.isExcmnPackage(this)) {
                    RssLauncher.launchNewsList(this);
                } else {
                    startActivity(intent);
                }
            }

            // isRefreshing was set by BaseHandler when the timeout fired while the app was in the
            // background. This applies that deferred lock now.
            if (UserSession.getInstance().isRefreshing && !userSession.isPremium
                    && BlPasswordManager.isPasswordRequired()) {
                Logger.logInfo(TAG, "it's time to lock screen from back lock");
                userSession.backupPath = "systemTimeout";
                ShakeLockouter.unlockInProgress = false;
                Intent intent = new Intent(this, LockoutActivity.class);
                if (AppInstallUtil.isExcmnPackage(this)) {
                    RssLauncher.launchNewsList(this);
                } else {
                    startActivity(intent);
                }
            }
        }

        // Clearing these flags after the checks means a background or timeout lock fires only once
        // per return.
        this.foreground = true;
        userSession.isRefreshing = false;

        userSession.appVisible = true;
        ShakeLockouter.unlockInProgress = false;
    }

    /**
     * Nothing is written to outState and super is not called, so no view or fragment state is
     * saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logInfo("#### UI SWITCH #### onStart", getLocalClassName() + "," + getPackageName());
        AnalyticsReporter.trackScreen(this);
        ConnectionBanner.checkDisconnect(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logInfo("#### UI SWITCH #### onStop", getLocalClassName() + "," + getPackageName());
        AnalyticsReporter.onScreenCreated(this);
        PreferenceStore.saveBooleanSetting("directLogin", false, this);
        // Everything below runs only when the whole app has gone to the background, not just when
        // switching between its own screens.
        if (AppStateUtil.isAppInBackground(this, TAG)) {
            if (UserSession.getInstance().isInitialized && !UserSession.getInstance().getSettingsStore().hasDeactivated(this)) {
                Bundle data = new Bundle();
                data.putInt("cloud_action", StorageConfig.exceptionAction);
                // Broadcasts the action CloudReceiver listens for, carrying
                // StorageConfig.exceptionAction and state 8.
                data.putInt("cloud_action_state", 8);
                BroadcastSender.sendBroadcastWithBundle(
                        "ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", this, data);
            }

            if (!UserSession.getInstance().isPremium) {
                SecretaryAlarms.reset();
            }

            if (!AppLockManager.isSecretaryEnabled(this)) {
                AppLockStub.init(this);
                AppLockManager.setSecretaryEnabled(this, true);
            }
            AppLockManagerActivity.j0(this);
            UserSession.isFirstLaunch = true;
            // Arms the background lock that onResume checks when the app returns.
            if (ShakeLockouter.needLockInBg) {
                ShakeLockouter.unlockInProgress = true;
            }
            UserSession.getInstance().appVisible = false;

            // During a call the app is still marked visible, even though it is in the background.
            if (UserSession.getInstance().getBillingHelper().inCall) {
                UserSession.getInstance().appVisible = true;
            }
        }
    }

    /**
     * Returns true when every permission in requestArray is already granted. Otherwise it starts a
     * request through PermissionManager, returns false, and the outcome goes to cb.
     */
    public boolean checkAndRequestPermissions(String funcName, String message,
                                              final boolean forceToApp, String[] requestArray,
                                              final PermissionManager.ResultCallback cb) {
        if (PermissionManager.anyPermissionDenied(this, requestArray)) {
            permissionHelper.request(funcName, this, message, forceToApp, requestArray, cb);
            return false;
        } else {
            return true;
        }
    }

    /**
     * When nothing is denied the listener is called at once and no dialog is shown. Otherwise a
     * guide listing the denied permissions is shown and logged.
     */
    public void showPermissionGuide(String[] permissionList, PermissionGuideDialog.OnAllowListener l) {
        List<String> list = permissionHelper.getDeniedPermissions(this, permissionList);
        if (null != list && list.size() > 0) {
            PermissionGuideDialog dlg = new PermissionGuideDialog(this, list, l);
            dlg.show();
            AnalyticsReporter.sendLogEvent(this, "permission",
                    "permission_show_guide_in_setuppasswordview_or_firstloginview",
                    null, 0L);
        } else {
            l.onAllow();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The framework result is passed on so PermissionManager can complete the pending request.
        permissionHelper.handleRequestResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Instance wrapper around updateLockTimer, so the current settings are reread.
     */
    public void resetLockTimer() {
        updateLockTimer();
    }

    /**
     * Reuses one dialog per activity. If it is already showing it is dismissed and shown again.
     * Any exception is ignored.
     */
    public void showLoadingDialog() {
        try {
            if (null == loadingDialog) {
                loadingDialog = new LoadingDialog(this);
            } else {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
            loadingDialog.show();
        } catch (Exception e) {
        }
    }

    public void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN restarts the countdown, so one gesture reschedules it once rather than
        // on every move.
        if (lockTimeoutMillis > 0 && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lockHandler.removeMessages(LOCK_SCREEN_MESSAGE);
            lockHandler.sendEmptyMessageDelayed(LOCK_SCREEN_MESSAGE, lockTimeoutMillis);
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * SENSOR_START rereads the lock settings, while RESET_SCREEN_LOCK_TIMER restarts with the
     * cached timeout and does nothing when auto-lock is off. Other actions are ignored.
     */
    public static final class LockScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(SENSOR_START)) {
                updateLockTimer();
            } else if (action.equals(RESET_SCREEN_LOCK_TIMER)) {
                long timeOut = getLockTimeoutMillis();
                if (timeOut > 0) {
                    lockHandler.removeMessages(BaseActivity.LOCK_SCREEN_MESSAGE);
                    lockHandler.sendEmptyMessageDelayed(BaseActivity.LOCK_SCREEN_MESSAGE, timeOut);
                }
            }
        }
    }

    /**
     * Maps the connection broadcasts onto ConnectionBanner: the repeated-disconnect and
     * manual-connecting actions update its state, while the connect-state and delayed-result
     * actions show or hide it.
     */
    public BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_disconnect_5_times".equals(intent.getAction())) {
                ConnectionBanner.updateDisconnectState(BaseActivity.this, true);
            } else if (BroadcastSender.ACTION_CONNECT_STATE.equals(intent.getAction())) {
                ConnectionBanner.showDisconnect(BaseActivity.this, false);
            } else if ("action_manual_connecting".equals(intent.getAction())) {
                ConnectionBanner.updateDisconnectState(BaseActivity.this, false);
            } else if ("action_manual_connect_delay_result".equals(intent.getAction())) {
                ConnectionBanner.showDisconnect(BaseActivity.this, true);
            }
        }
    };

    /**
     * Called from onCreate with the default registerReceiver flags, and undone in onDestroy.
     */
    public final void registerConnectionReceiver() {
        IntentFilter intentFilter = new IntentFilter("action_disconnect_5_times");
        intentFilter.addAction(BroadcastSender.ACTION_CONNECT_STATE);
        intentFilter.addAction("action_manual_connecting");
        intentFilter.addAction("action_manual_connect_delay_result");
        registerReceiver(connectionReceiver, intentFilter);
    }

    public void setCommonTitle(String title) {
        // Does nothing on screens whose layout has no common title view.
        TextView tv = findViewById(R.id.common_title_tv);
        if (null != tv) {
            tv.setText(title);
        }
    }
}
