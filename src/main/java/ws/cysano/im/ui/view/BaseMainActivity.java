/*
 * Handles an incoming call or a required unlock on every resume, and runs background work when the
 * app goes to the background. onResume first reads the billing helper's icb value: 1 opens
 * ReceiveCallActivity and 2 opens PrivateReceiveCallActivity. Only when icb is 0 are the
 * background and timeout lock flags tested, and a required lock opens either the news list or
 * LockoutActivity, depending on the installed package. When the process goes to the background,
 * onStop may send a cloud broadcast, reset alarms, start the app-lock stub and set
 * ShakeLockouter.unlockInProgress for the next onResume. BaseActivity.foreground is updated from
 * onResume and onPause.
 */
package ws.cysano.im.ui.view;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.analytics.AnalyticsReporter;
import app.applock.AppLockManager;
import app.applock.AppLockStub;
import app.call.intercept.BroadcastSender;
import app.call.intercept.ShakeLockouter;
import app.chat.secretary.SecretaryAlarms;
import app.config.SecuritySettings;
import app.config2.StorageConfig;
import app.permission.PermissionManager;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import j.a.a.g.session.BlPasswordManager;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.Logger;
import lockscreen.RssLauncher;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class BaseMainActivity extends FragmentActivity {
    public static String TAG = "BaseMainActivity";

    public PermissionManager permissionHelper = PermissionManager.getInstance();

    /**
     * Returns true when every permission is already granted. Otherwise it starts a request through
     * PermissionManager, passing the prompt, rationale and callback along, and returns false.
     */
    public boolean requestPermissionsIfNeeded(String prompt, String rationale, boolean showPrompt, String[] permissions, PermissionManager.ResultCallback callback) {
        boolean needed = PermissionManager.anyPermissionDenied(this, permissions);
        if (needed) {
            permissionHelper.request(prompt, this, rationale, showPrompt, permissions, callback);
        }
        return !needed;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("#### UI SWITCH #### onPause", this.getLocalClassName() + "," + getPackageName());

        // While the keyguard restricts input, foreground keeps its current value instead of being
        // cleared.
        boolean keyguardLocked = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (keyguardLocked) {
            Logger.logInfo(TAG, "keyguard now");
        } else {
            BaseActivity.foreground = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.handleRequestResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserSession kexinData = UserSession.getInstance();
        SecuritySettings security = kexinData.getChatSettings();
        // A pending call takes precedence. When icb is non-zero the lock checks are skipped for
        // this resume, and values other than 1 and 2 start nothing at all.
        if (kexinData.getBillingHelper().icb != 0) {
            if (1 == kexinData.getBillingHelper().icb) {
                Intent intent1 = new Intent(this, ReceiveCallActivity.class);
                Friend friend = kexinData.currentFriend;
                // With no friend recorded, icb 1 starts no activity; only the log line is written.
                if (friend == null) {
                    Logger.logInfo(TAG, "KexinData.getInstance().callFriend is null");
                } else {
                    friend.printInfo();
                    intent1.putExtra("friend", friend);
                    intent1.putExtra("notification", kexinData.hasVerifiedNumber);
                    intent1.putExtra("callLog", kexinData.pendingMessage);
                    intent1.setFlags(281018368);
                    startActivity(intent1);
                }
            } else if (2 == kexinData.getBillingHelper().icb) {
                Intent intent2 = new Intent(this, PrivateReceiveCallActivity.class);
                intent2.setFlags(281018368);
                intent2.putExtra("launchState", kexinData.lastMessage);
                startActivity(intent2);
            }
        } else {
            Logger.logInfo("baselock", this.getLocalClassName() + " Lockouter.isInBackground:" + ShakeLockouter.unlockInProgress + ",kexinData.unLockInActivity:"
                    + kexinData.isWifiOnly + ",kexinData.isLocked:" + kexinData.isLoaded + ",security.autoLockInBackground:" + security.autoLockInBackground + ",kexinData.inRegisting:"
                    + kexinData.isPremium + ",KexinData.getInstance().isBackLocked:" + UserSession.getInstance().isRefreshing);
            if (ShakeLockouter.unlockInProgress && !kexinData.isWifiOnly && !kexinData.isLoaded) {
                if (security.autoLockInBackground) {
                    if (!kexinData.isPremium) {
                        boolean need = BlPasswordManager.isPasswordRequired();
                        if (need) {
                            Logger.logInfo(TAG, "it's time to lock screen, background lock");
                            kexinData.backupPath = "enterBackground";
                            ShakeLockouter.unlockInProgress = false;
                            // For a package that isExcmnPackage accepts, the news list is shown
                            // instead of LockoutActivity. The same choice is made in the timeout
                            // branch below.
                            if (AppInstallUtil.isExcmnPackage(this)) {
                                RssLauncher.launchNewsList(this);
                            } else {
                                Intent intent3 = new Intent(this, LockoutActivity.class);
                                startActivity(intent3);
                            }
                        }
                    }
                }
            }
            // The deferred timeout lock. It is checked even when the background lock above has
            // just fired, because clearing unlockInProgress does not clear isRefreshing.
            if (UserSession.getInstance().isRefreshing && !kexinData.isPremium) {
                boolean need = BlPasswordManager.isPasswordRequired();
                if (need) {
                    Logger.logInfo(TAG, "it's time to lock screen from back lock");
                    kexinData.backupPath = "systemTimeout";
                    ShakeLockouter.unlockInProgress = false;
                    if (AppInstallUtil.isExcmnPackage(this)) {
                        RssLauncher.launchNewsList(this);
                    } else {
                        Intent intent4 = new Intent(this, LockoutActivity.class);
                        startActivity(intent4);
                    }
                }
            }
        }
        // The flags are cleared on every resume, so a pending lock that was skipped because of a
        // call is dropped rather than kept for later.
        BaseActivity.foreground = true;
        kexinData.isRefreshing = false;
        kexinData.appVisible = true;
        ShakeLockouter.unlockInProgress = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.logInfo("#### UI SWITCH #### onStop", this.getLocalClassName() + "," + getPackageName());

        AnalyticsReporter.onScreenCreated(this);

        // directLogin is cleared on every stop, before the background check.
        PreferenceStore.putBoolean2("directLogin", false, this);
        // The background work below runs only when the process has left the foreground, not when
        // one screen merely stops in favour of another.
        if (AppStateUtil.isProcessInBackground(this, TAG)) {
            // The cloud exception broadcast is sent only when isLandscape is set and the account has
            // not been deactivated.
            if (UserSession.getInstance().isLandscape && !UserSession.getInstance().getSettingsStore().hasDeactivated(this)) {
                Bundle bundle5 = new Bundle();
                bundle5.putInt("cloud_action", StorageConfig.modeShared);
                bundle5.putInt("cloud_action_state", 8);
                BroadcastSender.sendBroadcastWithBundle("ws.cysano.im.model.constant.ACTION_CLOUD_EXCEPTION_DEAL_ACTION", this, bundle5);
            }
            if (!UserSession.getInstance().isPremium) {
                SecretaryAlarms.reset();
            }
            // The stub is started once. The enabled flag is set right after it, so later
            // background stops skip this block while the flag stays set.
            if (!AppLockManager.isSecretaryEnabled(this)) {
                AppLockStub.start(this);
                AppLockManager.setSecretaryEnabled(this, true);
            }

            // This runs on every background trip, regardless of the secretary flag above.
            AppLockManagerActivity.onAppBackground(this);

            UserSession.isFirstLaunch = true;
            // unlockInProgress is set only when needLockInBg is on, and onResume turns it into a
            // lock screen.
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
