/*
 * Tracks the device's network type in static state and reacts to changes by notifying the Jucore
 * client instance and, when delayed switching is on, reconnecting or disconnecting it.
 * onNetworkChanged is the entry point: the first call only records the type, and later calls
 * either apply the change at once or stage it in pendingNetworkType and post networkChangeRunnable
 * after a delay that depends on the transition. doNetworkChange compares the pending type with the
 * current one, runs switchConnection or doDisconnect2, then commits the new type. Connection
 * progress is written to UserSession, and getNetworkStatus turns it into a status code.
 */
package app.call.intercept;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.download.MessageSender;
import app.session.UserSession;
import app.util.FileUtils;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PingRespond;

public class NetworkManager {
    private static Context appContext;
    private static BroadcastReceiver connectivityReceiver;
    /**
     * Guards unregisterNetworkReceiver so it unregisters only after registerNetworkReceiver has
     * run.
     */
    private static boolean receiverRegistered;
    /**
     * Public flag, true from the moment a delayed change is posted until networkChangeRunnable has
     * finished applying it.
     */
    public static boolean networkChanging;
    /**
     * Last applied network type, -1 until the first onNetworkChanged call; the code logs 1 as
     * wifi, 16 as cellar and 0 as noreach.
     */
    private static int currentNetworkType;
    /**
     * Type to apply next; every change that arrives while a delayed switch is pending overwrites
     * it, so only the latest one survives.
     */
    private static int pendingNetworkType;
    private static NetworkChangeType changeType;
    /**
     * Delays in milliseconds that computeDelay picks for each kind of transition.
     */
    private static int delayWifiMs;
    private static int delayMediumMs;
    private static int delayLongMs;
    private static int delayMinMs;
    /**
     * True while networkChangeRunnable is posted but has not run yet.
     */
    private static boolean switching;
    private static final Handler networkHandler;
    private static Runnable networkChangeRunnable;

    public NetworkManager() {
    }

    /**
     * Passes the old and new type to the client instance, and is skipped when no client instance
     * exists yet.
     */
    private static void setNetworkChange(int oldNetworkType, int newNetworkType) {
        Logger.logDebug("NetWorkManager", "SetNetworkType, old:" + oldNetworkType + ", new:" + newNetworkType);
        IClientInstance ic = Jucore.getInstance().getClientInstance();
        if (ic != null) {
            ic.SetNetworkChange(oldNetworkType, newNetworkType);
        }

    }

    /**
     * Drops and re-establishes the client connection: it resets the session flags, resumes queued
     * sends, disconnects, then pings and connects to the server the ping returns.
     * isSecondaryNumber goes 0, then 3, then 1 on success, or back to 0 on error -1 or -2; any
     * other error leaves it at 3. A connect-state broadcast goes out in every case.
     */
    private static void switchConnection() {
        Logger.logDebug("NetWorkManager", "SwitchConnection");
        UserSession appState = UserSession.getInstance();
        appState.isSecondaryNumber = 0;
        appState.hasVerifiedNumber = false;
        MessageSender.resumeAll();
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log("NetWorkManager SwitchConnection()  Disconnect");
        IClientInstance ic = Jucore.getInstance().getClientInstance();
        ic.Disconnect();
        appState.isSecondaryNumber = 3;
        PingRespond pingRespond = ic.Ping(10000);
        if (pingRespond.errorCode == 0) {
            appState.isSecondaryNumber = 1;
            ic.Connect(pingRespond.bestServerPing, pingRespond.nPort);
        } else if (pingRespond.errorCode == -1 || pingRespond.errorCode == -2) {
            appState.isSecondaryNumber = 0;
        }

        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CONNECT_STATE, appContext);
    }

    /**
     * Runs the same reconnect sequence as switchConnection, except that it leaves
     * hasVerifiedNumber untouched and writes no Crashlytics log.
     */
    public static void switchConnectionForPermission() {
        Logger.logDebug("PermissionNetWorkManager", "SwitchConnection");
        UserSession appState = UserSession.getInstance();
        appState.isSecondaryNumber = 0;
        MessageSender.resumeAll();
        IClientInstance ic = Jucore.getInstance().getClientInstance();
        ic.Disconnect();
        appState.isSecondaryNumber = 3;
        PingRespond pingRespond = ic.Ping(10000);
        if (pingRespond.errorCode == 0) {
            appState.isSecondaryNumber = 1;
            ic.Connect(pingRespond.bestServerPing, pingRespond.nPort);
        } else if (pingRespond.errorCode == -1 || pingRespond.errorCode == -2) {
            appState.isSecondaryNumber = 0;
        }

        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CONNECT_STATE, appContext);
    }

    public static void onNetworkChanged(int newNetworkType) {
        // The first reported type has nothing to compare against, so it is only recorded; no
        // client notification or reconnect happens.
        if (currentNetworkType == -1) {
            currentNetworkType = newNetworkType;
            setNetworkFlag(newNetworkType);
        } else if (UserSession.delayedNetworkSwitch) {
            // A delayed switch is already waiting, so replacing its target makes the runnable act
            // on the newest type only.
            if (switching) {
                pendingNetworkType = newNetworkType;
            } else {
                // Example: wifi (1) to cellar (16) gives 2000 ms, so the switch is posted; noreach
                // (0) to wifi gives 10 ms, so it runs at once; an equal type gives 0, so only the
                // flag is updated.
                long delay = computeDelay(newNetworkType);
                // Must be set before doNetworkChange or the runnable runs, because both read
                // pendingNetworkType rather than the argument.
                pendingNetworkType = newNetworkType;
                if (delay > 100L) {
                    networkChanging = true;
                    switching = true;
                    networkHandler.postDelayed(networkChangeRunnable, delay);
                } else if (delay == (long)delayMinMs) {
                    Logger.logInfo("doNetworkChange", "call directly");
                    doNetworkChange();
                } else {
                    // Delay 0 means an equal type or a pair that computeDelay does not list;
                    // currentNetworkType stays unchanged.
                    setNetworkFlag(newNetworkType);
                }
            }
        } else {
            // Without delayed switching the client is only told about the change; nothing is
            // disconnected or reconnected here.
            pendingNetworkType = newNetworkType;
            setNetworkChange(currentNetworkType, newNetworkType);
            currentNetworkType = pendingNetworkType;
            setNetworkFlag(newNetworkType);
        }

    }

    /**
     * Disconnect path used when the new type is 0: it clears the connection flags, resumes queued
     * sends, disconnects and broadcasts the connect state, without any ping.
     */
    private static void doDisconnect2() {
        Logger.logDebug("NetWorkManager", "doDisconnect");
        UserSession appState = UserSession.getInstance();
        appState.isSecondaryNumber = 0;
        appState.hasVerifiedNumber = false;
        MessageSender.resumeAll();
        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.log("NetWorkManager doDisconnect()  Disconnect");
        Jucore.getInstance().getClientInstance().Disconnect();
        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_CONNECT_STATE, appContext);
    }

    /**
     * Applies pendingNetworkType, whether called directly from onNetworkChanged or from
     * networkChangeRunnable.
     */
    private static void doNetworkChange() {
        String newNet = null;
        if (pendingNetworkType == 1) {
            newNet = "wifi";
        } else if (pendingNetworkType == 16) {
            newNet = "cellar";
        } else if (pendingNetworkType == 0) {
            newNet = "noreach";
        }

        // If the type bounced back during the delay, for example wifi to cellar and back to wifi,
        // nothing is done and the flag is left alone.
        if (currentNetworkType == pendingNetworkType) {
            return;
        }
        Logger.logDebug("SetNetworkType", "newNetworkType is : " + newNet);
        Logger.logInfo("doNetworkChange", "changeType " + changeType);
        if (pendingNetworkType != 0) {
            setNetworkChange(currentNetworkType, pendingNetworkType);
            switchConnection();
        } else {
            setNetworkChange(currentNetworkType, pendingNetworkType);
            doDisconnect2();
        }
        // The new type is committed only after the reconnect or disconnect has returned.
        currentNetworkType = pendingNetworkType;
        setNetworkFlag(currentNetworkType);
    }

    /**
     * Returns 1 when the isInBackground flag is set and the number is verified, and 2 when the
     * flag is set, the number is unverified and isSecondaryNumber is 1, 2 or 3. It returns 3
     * otherwise, including for a null session. setNetworkFlag sets that flag for any non-zero
     * network type.
     */
    public static int getNetworkStatus() {
        UserSession appState = UserSession.getInstance();
        if (appState != null && appState.isInBackground) {
            if (appState.hasVerifiedNumber) {
                return 1;
            } else if (!appState.hasVerifiedNumber && (appState.isSecondaryNumber == 1 || appState.isSecondaryNumber == 3 || appState.isSecondaryNumber == 2)) {
                return 2;
            } else {
                return 3;
            }
        } else {
            return 3;
        }
    }

    /**
     * Runs the reconnect sequence only when hasVerifiedNumber is false; unlike switchConnection,
     * it sends no connect-state broadcast.
     */
    public static void manualReconnect() {
        UserSession appState = UserSession.getInstance();
        if (!appState.hasVerifiedNumber) {
            Logger.logInfo("NetWorkManager", "manual reconnect");
            appState.isSecondaryNumber = 0;
            appState.hasVerifiedNumber = false;
            MessageSender.resumeAll();
            IClientInstance ic = Jucore.getInstance().getClientInstance();
            ic.Disconnect();
            appState.isSecondaryNumber = 3;
            PingRespond pingRespond = ic.Ping(10000);
            if (pingRespond.errorCode == 0) {
                appState.isSecondaryNumber = 1;
                ic.Connect(pingRespond.bestServerPing, pingRespond.nPort);
            } else if (pingRespond.errorCode == -1 || pingRespond.errorCode == -2) {
                appState.isSecondaryNumber = 0;
            }
        }

    }

    public static void init(Context context) {
        appContext = context;
    }

    /**
     * Relies on init having stored appContext, and registers the receiver built in the static
     * initializer.
     */
    public static void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        receiverRegistered = true;
        appContext.registerReceiver(connectivityReceiver, intentFilter);
    }

    public static void unregisterNetworkReceiver() {
        if (connectivityReceiver != null && receiverRegistered) {
            appContext.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }

    }

    /**
     * Maps the current and new type to a delay and records the transition in changeType, which
     * doNetworkChange only logs. Example: current 16 and new 0 give cellar_to_noreach and 10000
     * ms. Equal types, unlisted new types, or a current type other than 1, 16 or 0 leave the delay
     * at 0.
     */
    private static long computeDelay(int newNetworkType) {
        long delay = 0L;
        if (currentNetworkType == 1) {
            if (newNetworkType == 16) {
                changeType = NetworkChangeType.wifi_to_cellar;
                delay = (long)delayWifiMs;
            } else if (newNetworkType == 0) {
                changeType = NetworkChangeType.wifi_to_noreach;
                delay = (long)delayLongMs;
            } else {
                changeType = NetworkChangeType.no_change;
            }
        } else if (currentNetworkType == 16) {
            if (newNetworkType == 1) {
                changeType = NetworkChangeType.cellar_to_wifi;
                delay = (long)delayMediumMs;
            } else if (newNetworkType == 0) {
                changeType = NetworkChangeType.cellar_to_noreach;
                delay = (long)delayLongMs;
            } else {
                changeType = NetworkChangeType.no_change;
            }
        } else if (currentNetworkType == 0) {
            if (newNetworkType == 16) {
                changeType = NetworkChangeType.noreach_to_cellar;
                delay = (long)delayMinMs;
            } else if (newNetworkType == 1) {
                changeType = NetworkChangeType.noreach_to_wifi;
                delay = (long)delayMinMs;
            } else {
                changeType = NetworkChangeType.no_change;
            }
        }

        return delay;
    }

    /**
     * Sets UserSession.isInBackground to true for any non-zero type and false for 0, and does
     * nothing while no session exists.
     */
    private static void setNetworkFlag(int networkType) {
        UserSession appState = UserSession.getInstance();
        if (appState != null) {
            if (networkType != 0) {
                appState.isInBackground = true;
            } else {
                appState.isInBackground = false;
            }
        }

    }

    static {
        // Forwards connectivity broadcasts to FileUtils.checkNetwork; the action check ignores any
        // other intent delivered to this receiver.
        connectivityReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                Logger.logInfo("BroadcastReceiver", "Network changed !");
                String action = intent.getAction();
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    FileUtils.checkNetwork(context, true);
                }

            }
        };
        networkChanging = false;
        currentNetworkType = -1;
        pendingNetworkType = -1;
        switching = false;
        changeType = NetworkChangeType.none;
        delayWifiMs = 2000;
        delayMediumMs = 5000;
        delayLongMs = 10000;
        delayMinMs = 10;
        // Built during class initialization, so it posts to the Looper of whichever thread first
        // loads this class, and that thread must have a Looper.
        networkHandler = new Handler();
        networkChangeRunnable = new Runnable() {
            public void run() {
                // switching is cleared before the change is applied, so a change arriving
                // afterwards can schedule a new delayed switch; networkChanging is cleared only
                // once the work is done.
                switching = false;
                Logger.logInfo("doNetworkChange", "call from runnable");
                doNetworkChange();
                NetworkManager.networkChanging = false;
            }
        };
    }

    private static enum NetworkChangeType {
        wifi_to_cellar,
        cellar_to_wifi,
        wifi_to_noreach,
        cellar_to_noreach,
        noreach_to_wifi,
        noreach_to_cellar,
        no_change,
        /**
         * The value held before any transition has been computed.
         */
        none;

        private NetworkChangeType() {
        }
    }
}
