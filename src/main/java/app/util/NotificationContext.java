package app.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Wraps a Context to produce a Notification.Builder for any API level. From Android 8.0 (API 26)
 * it first registers the high-importance channel "channel_1" and builds on it; below that it uses
 * the channel-less constructor. The NotificationManager is looked up once and cached in manager.
 */
public class NotificationContext extends ContextWrapper {
    public NotificationManager manager;

    public NotificationContext(Context base) {
        super(base);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createChannel() {
        // This id must match the one in newChannelBuilder. Registering an existing id again does
        // not add a second channel, so createBuilder can call this every time.
        String id = "channel_1";

        NotificationChannel channel = new NotificationChannel(
                id,
                "Notifications",
                NotificationManager.IMPORTANCE_HIGH
        );

        getNotificationManager().createNotificationChannel(channel);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder newChannelBuilder() {
        return new Notification.Builder(getApplicationContext(), "channel_1");
    }

    public final NotificationManager getNotificationManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Unlike the other builders, this one uses the caller's Context and channel id instead of the
     * application context and "channel_1".
     */
    public NotificationCompat.Builder newBuilder(Context context, String channel) {
        return new NotificationCompat.Builder(context, channel);
    }

    public Notification.Builder createBuilder() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){ //8.0
            createChannel();
            return newChannelBuilder();
        } else {
            return createLegacyBuilder();
        }
    }

    public Notification.Builder createLegacyBuilder() {
        return new Notification.Builder(getApplicationContext());
    }
}
