package app.notify;

import android.app.NotificationManager;

public class GlobalNotificationCanceller {

    public static NotificationManager notificationManager;

    public GlobalNotificationCanceller() {
    }

    /**
     * cancel the notification with the given id, if a manager is set.
     */
    public static void cancelById(int groupId) {
        // This does nothing until a caller has set the static notificationManager.
        if(notificationManager != null) {
            notificationManager.cancel(groupId);
        }
    }

}
