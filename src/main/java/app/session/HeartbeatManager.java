/*
 * Runs a self-rescheduling task every 100 ms, once start is called, on the handler taken from
 * BaseActivity.lockHandler. Each tick advances counters held in UserSession that trigger periodic
 * work: resending cached messages, timeout handling, and a foreground and screen check that
 * toggles background state and reconnects. It then sends a heartbeat. Entering background sets
 * inBackground and schedules a timer task that posts message 20 to the handler after three minutes
 * and then every minute. Connection state lives in session.isSecondaryNumber and
 * session.hasVerifiedNumber, which reconnectIfNeeded reads and writes.
 */
package app.session;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.call.intercept.NetworkManager;
import message.cache.MsgCache;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;
import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.RegisterUtil;

public class HeartbeatManager {
    public static TimerTask backgroundTask;
    public static Handler mainHandler = BaseActivity.lockHandler;
    /**
     * session and appContext are captured when the class is first loaded, so UserSession must
     * already hold its context then.
     */
    public static UserSession session = UserSession.getInstance();
    public static Context appContext = UserSession.getInstance().getAppContext();
    public static Timer timer = new Timer();
    public static boolean inBackground = false;
    public static PowerManager.WakeLock wakeLock = null;

    // runs every 100 ms; the counters below fire their checks every n ticks
    public static Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (AppInstallUtil.isVaultPackage(getAppContext())) {
                // The counter advances only once it is non-zero; more than 3001 ticks (about 300 s
                // at 100 ms) after it reaches 1, reconnect is disabled and connection state reset
                // on every later tick, since the counter is not reset here.
                if (UserSession.unreadTotal != 0) {
                    UserSession.unreadTotal = UserSession.unreadTotal + 1;
                    if (UserSession.unreadTotal > 3001) {
                        Logger.logInfo("HeartbeatRunnable", "KexinData.disconnectCounter:" + UserSession.unreadTotal);
                        FileUtils.setReconnectEnabled(false);
                        FileUtils.resetConnectionState();
                    }
                }
            }

            // Post-increment compares the old value, and the reset returns it to 0, so the check
            // fires once every 62 ticks, about 6.2 s.
            if (UserSession.retryCount++ >= 61) {
                MsgCache.resendPending();
                UserSession.retryCount = 0;
            }

            // Same scheme: the check fires every 12 ticks, about 1.2 s.
            if (UserSession.maxRetries++ >= 11) {
                TimeoutManager.handleTimeout();
                UserSession.maxRetries = 0;
            }

            // Fires every 24 ticks, about 2.4 s, and drives the background and reconnect logic.
            if (UserSession.batchSize++ >= 23) {

                boolean inForegroud = AppStateUtil.isAppInForeground(getAppContext());
                PowerManager powerManager = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
                if (!inForegroud) {
                    // isSynced is set while the app is in the background and cleared once it is
                    // back in the foreground.
                    UserSession.isSynced = true;
                } else {
                    if (UserSession.isSynced) {
                        UserSession.isSynced = false;
                    }
                }

                handleAppVisibility(inForegroud);
                if (!UserSession.getInstance().getSettingsStore().hasDeactivated(getAppContext())) {
                    if (AppInstallUtil.isVaultPackage(getAppContext())) {
                        // The vault package also requires RegisterUtil.hasUserId before it counts
                        // as awake.
                        onScreenStateChanged(powerManager.isScreenOn() && inForegroud && RegisterUtil.hasUserId());
                    } else {
                        onScreenStateChanged(powerManager.isScreenOn() && inForegroud);
                    }
                }
                UserSession.batchSize = 0;
            }


            // Sent on every tick, whatever the counters did.
            Jucore.getInstance().getClientInstance().Heartbeat(true);

            // Reposts itself at the end, so if anything above throws, no repost happens and the
            // loop stops.
            getHandler().postDelayed(this, 100L);
        }
    };


    public static Context getAppContext() {
        return appContext;
    }

    public static void handleAppVisibility(boolean inForegroud) {
        setBackgroundState(inForegroud);
    }

    public static void onScreenStateChanged(boolean wakeUped) {
        reconnectIfNeeded(wakeUped);
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static void disconnectIfNeeded() {
        // Only the vault package disconnects here; others return at once.
        if (!AppInstallUtil.isVaultPackage(appContext)) {
            return;
        }
        if (session.hasVerifiedNumber) {
            FirebaseCrashlytics.getInstance().log("HeartbeatRunnable disconnect Disconnect");
            Jucore.getInstance().getClientInstance().Disconnect();
            session.isSecondaryNumber = 0;
            session.hasVerifiedNumber = false;
        }
    }

    public static void setBackgroundState(boolean inForeground) {
        if (!inForeground) {
            if (!inBackground) {
                // A cancelled TimerTask cannot be scheduled again, so the foreground branch nulls
                // it and a fresh one is built here next time.
                if (backgroundTask == null) {
                    backgroundTask = new TimerTask() {

                        @Override
                        public void run() {
                            getHandler().sendEmptyMessage(20);
                        }
                    };
                }

                // First run after 180000 ms (3 min), then every 60000 ms (1 min).
                timer.schedule(backgroundTask, 180000L, 60000L);
                inBackground = true;

                Jucore.getInstance().getClientInstance().AppDidEnterBackground();
                FileUtils.onEnterBackground(appContext);
                // initSettingsStore is false while in the background and true again in the
                // foreground.
                session.initSettingsStore = false;
                Logger.logInfo("appStatus", "go to background!");
            }
        } else {
            if (inBackground) {
                if (backgroundTask != null) {
                    backgroundTask.cancel();
                }

                backgroundTask = null;
                inBackground = false;

                Jucore.getInstance().getClientInstance().AppDidBecomeActive();
                session.initSettingsStore = true;
                Logger.logInfo("appStatus", "go to foreground!");
            }
        }
    }

    public static int lastConnectionStatus = -1;
    public static int offlineCounter = 0;

    /**
     * reconnect to server if disconnected when foreground && screen on
     *
     * @param screenOn
     */
    public static void reconnectIfNeeded(boolean screenOn) {
        if (AppInstallUtil.isVaultPackage(appContext) && !session.getPhones) {
            disconnectIfNeeded();
            return;
        }

        // Acts only with the screen on, the isLandscape flag set and no network change in
        // progress.
        if (screenOn && session.isLandscape && !NetworkManager.networkChanging) {
            //when the network status changed ,wait until the networkManager reconnect
            if (!session.hasVerifiedNumber) {
                if (session.isSecondaryNumber == 0) {
                    if (FileUtils.isNetworkAvailable(UserSession.getInstance().getAppContext())) {
                        Logger.logInfo("check connection periodicly", "try to reconnect");
                        FirebaseCrashlytics.getInstance().log("HeartbeatRunnable reconnectWhenForegroudAndScreenOn Disconnect");
                        IClientInstance iClientInstance = Jucore.getInstance().getClientInstance();
                        iClientInstance.Disconnect();
                        // State is set to 3 before pinging; a ping error code of 0 sets 1 and
                        // connects, -1 or -2 sets 0, and any other code leaves it at 3.
                        session.isSecondaryNumber = 3;

                        // The result is returned directly, so this tick waits for the ping to
                        // finish.
                        PingRespond respond = iClientInstance.Ping(10000);
                        if (respond.errorCode == 0) {
                            session.isSecondaryNumber = 1;
                            iClientInstance.Connect(respond.bestServerPing, respond.nPort);
                        } else if (respond.errorCode == -1 || respond.errorCode == -2) {
                            session.isSecondaryNumber = 0;
                        }
                    } else {
                        Logger.logInfo("check connection periodicly", "network disconnectted!");
                    }
                } else {
                    // reset the status when it stays unchanged for too many checks
                    if (lastConnectionStatus == session.isSecondaryNumber) {
                        if (lastConnectionStatus != 4) {
                            offlineCounter++;
                            if (offlineCounter > 8) {
                                Logger.logInfo("need reconnect!", "offLineCounter reach the max value! status = " + lastConnectionStatus);
                                lastConnectionStatus = -1;
                                offlineCounter = 0;
                                session.isSecondaryNumber = 0;
                            }

                        }
                    } else {
                        lastConnectionStatus = session.isSecondaryNumber;
                        offlineCounter = 0;
                    }
                }
            }
        }
    }

    public static void start() {
        // Each call posts another copy of the task, which then reposts itself, so two calls run
        // two loops.
        mainHandler.postDelayed(heartbeatTask, 100L);
    }
}
