/*
 * Locks the app after a period without input, and when the app returns to the foreground it sends
 * the user to LockoutActivity or ReceiveCallActivity. startLockTimer reads autoLockTime from the
 * session settings into the shared lockTimeout and posts message 3 on this instance's LockHandler.
 * Every key or touch event, and the RESET_SCREEN_LOCK_TIMER broadcast, removes that message and
 * posts it again, so the lock fires lockTimeout ms after the last input. If the message arrives
 * while the process is in the background, the handler only sets isRefreshing and backupPath, and
 * the next onResume acts on them. onStop can also set ShakeLockouter.unlockInProgress, and
 * onResume consumes and clears both flags.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsReporter;
import app.call.intercept.ShakeLockouter;
import app.chat.secretary.SecretaryAlarms;
import app.config.SecuritySettings;
import app.session.ActivityStack;
import app.session.UserSession;
import j.a.a.g.session.BlPasswordManager;
import app.util.AppStateUtil;
import app.util.Logger;

import java.lang.ref.SoftReference;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;

public class BaseFragmentActivity extends FragmentActivity {

    /**
     * Shared by every instance. 0 means no timer has been started yet or auto-lock is off, so key
     * and touch events do not schedule a lock until startLockTimer sets it.
     */
    public static long lockTimeout = 0;

    public static String TAG = "BaseFragmentActivity";
    public KexinApp app;

    public Activity currentActivity = null;
    public boolean resumed = false;

    /**
     * Each instance owns its own handler, and message 3 is the only one it acts on. Every post in
     * this class removes message 3 first, so at most one lock is pending per handler.
     */
    public Handler lockHandler = new LockHandler(this);

    /**
     * 缓存的localClassName
     */
    public String cachedLocalName;

    /**
     * Guards onDestroy. The flag stays false when onCreate finishes early, so unregisterReceiver,
     * which throws IllegalArgumentException for a receiver it does not know, is only called after
     * a registration.
     */
    private boolean screenReceiverRegistered = false;

    /**
     * Handles the delayed lock message. It holds the activity through a SoftReference, so a queued
     * message does not keep a destroyed activity strongly reachable. If the reference has been
     * cleared, the foreground lock is skipped.
     */
    public static final class LockHandler extends Handler {
        public SoftReference<BaseFragmentActivity> activityRef;

        public LockHandler(final BaseFragmentActivity activity) {
            activityRef = new SoftReference<BaseFragmentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each early return below means no lock and no flag change. The handler never re-posts
            // the message itself, so only the next input, broadcast or startLockTimer call arms
            // the timer again.
            if (msg.what == 3) {
                UserSession kexinData = UserSession.getInstance();
                if (kexinData == null) {
                    return;
                }
                if (kexinData.isWifiOnly) {
                    return;
                }
                if (kexinData.isPremium) {
                    return;
                }
                if (kexinData.isLoaded) {
                    return;
                }
                // In the background no activity is started. isRefreshing together with backupPath
                // marks a pending timeout lock, which onResume turns into LockoutActivity when the
                // app comes back.
                if (AppStateUtil.isProcessInBackground(KexinApp.getInstance().getApplicationContext(), TAG)) {
                    Logger.logInfo(TAG,
                            "Time is over, it's time to enter lock screen, but " +
                                    "app is in backgroud, later lock\n");
                    UserSession.getInstance().isRefreshing = true;
                    UserSession.getInstance().backupPath = "systemTimeout";
                } else {
                    BaseFragmentActivity activity = activityRef.get();
                    // onPause leaves resumed true while the keyguard is up, so a timeout that
                    // passes while the device is locked still starts the lock screen.
                    if (activity != null && !activity.isFinishing()
                            && isResumed(activity) && BlPasswordManager.isPasswordRequired()) {
                        Logger.logInfo(TAG, "it's time to lock screen in baseHandler");

                        UserSession.getInstance().backupPath = "systemTimeout";

                        // Clearing unlockInProgress and isRefreshing here keeps both lock checks
                        // in the next onResume from starting a second lock screen for the same
                        // timeout.
                        ShakeLockouter.unlockInProgress = false;
                        UserSession.getInstance().isRefreshing = false;

                        Intent intent = new Intent(activity, LockoutActivity.class);
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Reads the flag that onResume sets true at its end and onPause sets false, unless the
     * keyguard is restricting input.
     */
    public static boolean isResumed(BaseFragmentActivity activity) {
        return activity.resumed;
    }

    /**
     * Registered as not exported in onCreate. SENSOR_START recomputes the timer from the current
     * settings. RESET_SCREEN_LOCK_TIMER re-arms it with the lockTimeout already computed, and does
     * nothing while that value is 0.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("android.intent.action.SENSOR_START")) {
                startLockTimer();
            } else if (action.equals("android.intent.action.RESET_SCREEN_LOCK_TIMER")) {
                if (lockTimeout > 0) {
                    lockHandler.removeMessages(3);
                    lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
                }
            }
        }
    };

    /**
     * Computed once per instance on first use and reused afterwards; onResume calls it twice on
     * every resume.
     */
    public final String getCachedLocalName() {
        if (cachedLocalName == null) {
            cachedLocalName = getLocalClassName();
        }
        return cachedLocalName;
    }

    /**
     * Example: autoLockTime 5 gives lockTimeout = 5 * 60 * 1000 = 300000 ms. When getChatSettings
     * returns null, neither lockTimeout nor the pending message is touched.
     */
    public void startLockTimer() {
        SecuritySettings security = UserSession.getInstance().getChatSettings();
        if (security != null) {
            if (security.autoLockTime > 0) {
                // the time unit is ms.
                lockTimeout = security.autoLockTime * 60 * 1000;
                lockHandler.removeMessages(3);
                lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
            } else {
                // Zero turns off re-arming from input and from the reset broadcast, because both
                // paths check lockTimeout > 0 first.
                lockTimeout = 0;
                lockHandler.removeMessages(3);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Any key event restarts the countdown, so the lock fires lockTimeout ms after the last
        // input, not after the timer was first started.
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
        }
        try {
            return super.dispatchKeyEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("#### UI SWITCH #### onCreate", getLocalClassName());
        this.app = (KexinApp) getApplication();

        // 保证在 App 初始化之前不会被启动
        final String localClassName = getLocalClassName();
        // Before the session has started, only the welcome and first-guide screens may be created.
        // Any other subclass finishes and returns before it registers the receiver or joins
        // ActivityStack.
        if (!KexinApp.sessionStarted && !localClassName.contains("WelcomeActivity")
                && !localClassName.contains("FirstGuideActivity")) {
            Logger.logInfo("finished cause no initialization!", localClassName);
            finish();
            return;
        }

        UserSession kexinData = UserSession.getInstance();
        boolean isStartFromNotification = getIntent().getBooleanExtra("fromNotification", false);
        // finish() does not return here, so the rest of onCreate still runs. The receiver is
        // registered and the instance is added to the stack, and onDestroy later undoes both.
        if (isStartFromNotification) {
            if (kexinData.isLoaded) {
                finish();
            }
        }

        currentActivity = this;

        IntentFilter screenFilter = new IntentFilter();

        screenFilter.addAction("android.intent.action.SENSOR_START");
        screenFilter.addAction("android.intent.action.RESET_SCREEN_LOCK_TIMER");

        // Because the receiver is registered as not exported, broadcasts from other apps do not
        // reach it.
        ContextCompat.registerReceiver(this, screenReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        screenReceiverRegistered = true;

        // add current activity to activity stack
        ActivityStack.getInstance().add(this);
    }

    @Override
    public void onDestroy() {
        Logger.logInfo("#### UI SWITCH #### onDestroy", getLocalClassName());
        ActivityStack.getInstance().remove(this);
        if (screenReceiverRegistered) {
            unregisterReceiver(screenReceiver);
            screenReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("#### UI SWITCH #### onPause", getLocalClassName());

        // While inKeyguardRestrictedInputMode is true, resumed keeps its current value instead of
        // being cleared.
        boolean keyguardLocked = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (keyguardLocked) {
            Logger.logInfo(TAG, "keyguard now");
        } else {
            resumed = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("#### UI SWITCH #### onResume ", getLocalClassName());


        // onStop sets isFirstLaunch when the process goes to the background. It is cleared again
        // on the resume of any screen whose name does not end in SignInActivity or MainActivity.
        if (!getCachedLocalName().endsWith("SignInActivity") && !getCachedLocalName().endsWith("MainActivity")) {
            UserSession.isFirstLaunch = false;
        }

        UserSession kexinData = UserSession.getInstance();
        SecuritySettings security = kexinData.getChatSettings();

        // A pending incoming call opens the call screen. friend may be null and is still passed as
        // the extra; the lock checks below run regardless.
        if (kexinData.getBillingHelper().incomingCall) {
            Intent intent = new Intent(this, ReceiveCallActivity.class);
            Friend friend = UserSession.getInstance().currentFriend;
            if (friend == null) {
                Logger.logInfo(TAG, "KexinData.getInstance().callFriend is null");
            } else {
                friend.printInfo();
            }
            intent.putExtra("friend", friend);
            intent.putExtra("notification", false);
            intent.putExtra("callLog", UserSession.getInstance().pendingMessage);
            intent.setFlags(281018368);
            startActivity(intent);
        }

        // Background lock: onStop sets unlockInProgress only when needLockInBg is on. This check
        // and the timeout check below are independent, and both read the flags before they are
        // reset at the end of the method.
        if (ShakeLockouter.unlockInProgress && !kexinData.isWifiOnly
                && !kexinData.isLoaded && security.autoLockInBackground && !kexinData.isPremium) {
            if (BlPasswordManager.isPasswordRequired()) {
                Logger.logInfo(TAG, "it's time to lock screen, background lock");
                kexinData.backupPath = "enterBackground";
                ShakeLockouter.unlockInProgress = false;
                Intent intent = new Intent(this, LockoutActivity.class);
                startActivity(intent);
            }
        }

        // The timeout lock that LockHandler deferred because the app was in the background at the
        // time.
        if (UserSession.getInstance().isRefreshing && !kexinData.isPremium) {
            if (BlPasswordManager.isPasswordRequired()) {
                Logger.logInfo(TAG, "it's time to lock screen from back lock");
                kexinData.backupPath = "systemTimeout";
                ShakeLockouter.unlockInProgress = false;
                Intent intent = new Intent(this, LockoutActivity.class);
                startActivity(intent);
            }
        }

        // Resetting the flags after the checks consumes both deferred-lock markers, so each one is
        // acted on during a single resume at most.
        resumed = true;

        kexinData.isRefreshing = false;
        kexinData.appVisible = true;
        ShakeLockouter.unlockInProgress = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Adds a fixed entry to the state bundle before the superclass writes its own state.
        savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        Logger.logInfo("onSaveInstanceState", getLocalClassName());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logInfo("#### UI SWITCH #### onStart", getLocalClassName());
        AnalyticsReporter.trackScreen(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo("#### UI SWITCH #### onStop", getLocalClassName());
        // Runs on every stop. The background-only work follows below.
        AnalyticsReporter.onScreenCreated(this);

        // These flags are set only when AppStateUtil.isProcessInBackground returns true. The next
        // onResume reads isInBackground.
        if (AppStateUtil.isProcessInBackground(this, TAG)) {
            SecretaryAlarms.reset();
            UserSession.isFirstLaunch = true;
            if (ShakeLockouter.needLockInBg) {
                ShakeLockouter.unlockInProgress = true;
            }

            // appVisible stays true while a call is in progress.
            UserSession.getInstance().appVisible = false;
            if (UserSession.getInstance().getBillingHelper().inCall) {
                UserSession.getInstance().appVisible = true;
            }
        }
    }
}
