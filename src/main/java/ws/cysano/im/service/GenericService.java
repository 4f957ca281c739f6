package ws.cysano.im.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.util.Logger;

/**
 * Base of the app's background service (CMCoreService). While the service runs, it publishes the
 * system NotificationManager and itself in static fields, so screens and message handlers can post
 * or cancel the app's notifications without a Context of their own.
 */
public class GenericService extends Service {
    public static String TAG = "GenericService";

    /** Null until the service is created. */
    public static NotificationManager notificationManager;
    /** The running service, null until it is created and again after it is destroyed. */
    public static GenericService coreService;

    /** Activities between onStart and onStop that reported themselves. */
    public int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        coreService = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (coreService == this) {
            coreService = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A chat screen bound to the service under its chat id: that chat's notification goes away,
     * its messages now show on screen. The id doubles as the notification id, as in
     * IncomingMsgHandler.cancelGroupNotification.
     */
    public void onComponentBound(String chatId) {
        if (notificationManager == null || chatId == null) {
            return;
        }
        try {
            notificationManager.cancel(Math.abs((int) Long.parseLong(chatId)));
        } catch (NumberFormatException e) {
            Logger.logInfo(TAG, "bound component is not a chat id: " + chatId);
        }
    }

    public void activityStarted() {
        startedActivities++;
    }

    public void activityStopped() {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    public void debugLog(String msg) {
        Logger.logDebug(TAG, msg);
    }

    public void errorLog(String msg) {
        Logger.logError(TAG, msg);
    }
}
