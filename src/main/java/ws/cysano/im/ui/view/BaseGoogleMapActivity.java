/*
 * Applies the same idle lock to map screens, but one static handler and one static currentActivity
 * are shared by every instance. Input events re-post lock message 3 with the shared lockTimeout,
 * and startLockTimer derives that timeout from the session settings when the SENSOR_START
 * broadcast arrives. The handler starts LockoutActivity from currentActivity, or sets isRefreshing
 * for onResume when the process is in the background. onStop marks background trips through
 * ShakeLockouter.unlockInProgress, and onResume consumes both flags and also opens
 * ReceiveCallActivity for an incoming call.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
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

import app.call.intercept.ShakeLockouter;
import app.config.SecuritySettings;
import app.permission.PermissionManager;
import app.session.ActivityStack;
import app.session.FileLog;
import app.session.UserSession;
import j.a.a.g.session.BlPasswordManager;
import app.util.AppStateUtil;
import app.util.Logger;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;

public class BaseGoogleMapActivity extends FragmentActivity {
    /**
     * Static and shared. It is 0 until startLockTimer runs with auto-lock on, and while it is 0
     * input events do not schedule a lock.
     */
    public static long lockTimeout = 0;

    public static String TAG = "BaseGoogleMapActivity";
    /**
     * Points to the most recently created or resumed instance; the static handler starts the lock
     * screen from it.
     */
    public static Activity currentActivity;
    public KexinApp app;

    /**
     * Static, so a single pending lock message serves all instances. It reaches the UI only
     * through currentActivity, and onDestroy clears currentActivity and the pending message
     * together.
     */
    public static Handler lockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3) {
                Logger.logError("BaseActivity", "get WHAT_LOCK_TIME event");
                UserSession kexinData = UserSession.getInstance();
                if (kexinData != null) {
                    if (kexinData.isWifiOnly) {
                        return;
                    }
                    if (kexinData.isPremium) {
                        return;
                    }
                    // backupPath is set before the background test, so both branches leave it as
                    // systemTimeout.
                    if (BlPasswordManager.isPasswordRequired()) {
                        // if in background, update isRefreshing to later lock.
                        UserSession.getInstance().backupPath = "systemTimeout";
                        // In the background only isRefreshing is set; the next onResume starts the
                        // lock screen.
                        if (AppStateUtil.isProcessInBackground(getCurrentActivity(), TAG)) {
                            FileLog.write("Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
                            UserSession.getInstance().isRefreshing = true;
                        } else {
                            FileLog.write("Time is over, it's time to enter lock screen\n");
                            ShakeLockouter.unlockInProgress = false;
                            UserSession.getInstance().isRefreshing = false;
                            Intent intent = new Intent(getCurrentActivity(),LockoutActivity.class);
                            getCurrentActivity().startActivity(intent);
                        }
                    }
                }
            }
        }
    };


    /**
     * Only SENSOR_START is handled here, so apart from startLockTimer, input events are the only
     * way the countdown is re-armed.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.logInfo(TAG, intent.toString());
            if (action.equals("android.intent.action.SENSOR_START")) {
                startLockTimer();
            }
        }
    };

    public boolean focusLost = false;

    /**
     * Example: autoLockTime 2 gives 2 * 60 * 1000 = 120000 ms. Null settings leave both
     * lockTimeout and the pending message as they were; a non-positive setting stores 0 and
     * cancels the message.
     */
    public void startLockTimer() {
        Logger.logError(TAG, "setlock=====" + lockTimeout);
        SecuritySettings security = UserSession.getInstance().getChatSettings();
        if (security != null) {
            if (security.autoLockTime > 0) {
                // the time unit is ms.
                lockTimeout = security.autoLockTime * 60 * 1000;
                lockHandler.removeMessages(3);
                lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
                Logger.logError("TAG", "send WHAT_LOCK_TIME event");
            } else {
                lockTimeout = 0;
                lockHandler.removeMessages(3);
            }
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Every key or touch event cancels message 3 and posts it again, so the lock fires
        // lockTimeout ms after the last input.
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
            Logger.logError("TAG", "send WHAT_LOCK_TIME event");
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (lockTimeout > 0) {
            lockHandler.removeMessages(3);
            lockHandler.sendEmptyMessageDelayed(3, lockTimeout);
            Logger.logError("TAG", "send WHAT_LOCK_TIME event");
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logError(TAG, "Base Google map activity create");
        this.app = (KexinApp) getApplication();

        // 保证在 App 初始化之前不会被启动
        final String localClassName = getLocalClassName();
        // finish() does not return here, so the rest of onCreate still runs and the receiver is
        // always registered. That is why onDestroy can unregister it unconditionally.
        if (!KexinApp.sessionStarted && !localClassName.contains("WelcomeActivity")) {
            Logger.logInfo("finished cause no initialization!", localClassName);
            finish();
        }

        // This instance stays the target of the static handler until another instance takes over
        // or this one is destroyed.
        currentActivity = this;
        IntentFilter screenFilter = new IntentFilter("android.intent.action.SENSOR_START");
        ContextCompat.registerReceiver(this, screenReceiver, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // add current activity to activity stack
        ActivityStack.getInstance().add(this);
    }

    @Override
    public void onDestroy() {
        // remove current activity from activity stack
        ActivityStack.getInstance().remove(this);

        Logger.logError(TAG, "Base Google map activity destroy");
        unregisterReceiver(screenReceiver);
        // Only the instance the handler points at cancels the pending lock, so destroying an older
        // instance leaves a newer one's timer running.
        if (currentActivity == this) {
            lockHandler.removeMessages(3);
            currentActivity = null;
        }
        super.onDestroy();
    }


    public PermissionManager permissionHelper = PermissionManager.getInstance();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded to the shared PermissionManager instance after the superclass
        // has handled it.
        permissionHelper.handleRequestResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pointing currentActivity at this instance on resume makes the static handler lock from
        // the screen the user is on.
        currentActivity = this;

        UserSession kexinData = UserSession.getInstance();
        SecuritySettings security = kexinData.getChatSettings();


        // Here the call screen receives notification as true.
        if (kexinData.getBillingHelper().incomingCall) {
            Intent intent = new Intent(this, ReceiveCallActivity.class);
            intent.putExtra("friend", UserSession.getInstance().currentFriend);
            intent.putExtra("notification", true);
            intent.putExtra("callLog", UserSession.getInstance().pendingMessage);
            intent.setFlags(281018368);
            startActivity(intent);
        }

        // onStop set unlockInProgress on a background trip. The lock also needs isWifiOnly,
        // isLoaded and isPremium to be false, autoLockInBackground to be on, and a password to be
        // required.
        if (ShakeLockouter.unlockInProgress) {// in background
            if (!kexinData.isWifiOnly && !kexinData.isLoaded && security.autoLockInBackground) {
                if (!kexinData.isPremium) {
                    if (BlPasswordManager.isPasswordRequired()) {
                        FileLog.write("app is back from backgroud, according to setting, it need to lock screen\n");
                        kexinData.backupPath = "enterBackground";
                        ShakeLockouter.unlockInProgress = false;
                        Intent intent = new Intent(this, LockoutActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }

        // The timeout lock that the static handler deferred while the app was in the background.
        if (UserSession.getInstance().isRefreshing && !kexinData.isPremium) {
            if (BlPasswordManager.isPasswordRequired()) {
                FileLog.write("Time is over, and app is back from backgroud, it's time to lock screen\n");
                kexinData.backupPath = "systemTimeout";
                ShakeLockouter.unlockInProgress = false;
                Intent intent = new Intent(this, LockoutActivity.class);
                startActivity(intent);
            }
        }
        // Both flags are cleared whether or not a lock screen was started, so a deferred lock is
        // evaluated only on the first resume after it was set.
        UserSession.getInstance().isRefreshing = false;
        ShakeLockouter.unlockInProgress = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The background flag is set only when AppStateUtil.isProcessInBackground returns true,
        // and here regardless of ShakeLockouter.needLockInBg.
        if (AppStateUtil.isProcessInBackground(this, "MainActivity")) {
            ShakeLockouter.unlockInProgress = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Records the inverse of the focus state before passing the change on.
        focusLost = !hasFocus;
        super.onWindowFocusChanged(hasFocus);
    }
}
