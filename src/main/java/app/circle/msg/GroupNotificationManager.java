/*
 * Posts and cancels Android notifications for group messages. showNotification picks one of two
 * paths by whether the process is in the background. In the background, showPersonalNotification
 * prepares the notification. In the foreground, showGroupNotification prepares it, and only while
 * AppStateUtil.isFeatureEnabled() is false. Both helpers rebuild the shared notificationBuilder
 * through createBuilder, may give it a sound, and then fill in the title, text and tap intent
 * through setNotificationContent; showNotification then posts whatever that field holds. The
 * posted id is derived from the numeric group id, so cancelNotification can remove the same entry
 * later, and getInstance hands out one shared instance.
 */
package app.circle.msg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.config.NotificationHelper;
import app.config.PushRule;
import app.config.SecuritySettings;
import app.chat.util.MessageAlertHelper;
import app.notification.push.PushNotifier;
import app.session.UserSession;
import app.util.AppStateUtil;
import app.util.NotificationContext;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.service.GenericService;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;

/**
 * Shows and cancels notifications for group messages.
 */
public class GroupNotificationManager {
    public               String TAG                  = "GroupNotificationManager";
    public               Context context            ;
    public               Intent intent              ;
    /**
     * Counts messages per display name. showGroupNotification adds one on every call, even when
     * the notification is then suppressed, and this class never removes entries.
     */
    public Map<String, Integer>  messageCounts       = new HashMap<String, Integer>(2);  //key: display name; value: message count
    /**
     * Maps the group key string to an id taken from notificationCounter, so a group keeps the id
     * it got on its first message.
     */
    public Map<String, Integer> notificationIds     = new HashMap<String, Integer>(2);  //key: group key; value: notification id
    /**
     * Replaced on each createBuilder call and read by showNotification right after a show helper
     * returns true, so a helper must run just before posting.
     */
    public Notification.Builder notificationBuilder;
    /**
     * Read from GenericService only in the constructor. If it is null then, every cancel and
     * notify is skipped for the life of this instance.
     */
    public NotificationManager  notificationManager;
    /**
     * Pre-incremented before use, so the first new group gets id 3 and the next one gets 4.
     */
    public int                 notificationCounter = 2;
    /**
     * Set once by getInstance. It keeps the Context passed on the first call and ignores the
     * Context on later calls.
     */
    public static GroupNotificationManager instance;

    public GroupNotificationManager(Context context) {
        this.context = context;
        notificationManager = GenericService.notificationManager;
    }

    /**
     * Synchronized so that two threads on first use cannot each create an instance.
     */
    public static synchronized GroupNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new GroupNotificationManager(context);
        }
        return instance;
    }

    public void cancelNotification(long groupId) {
        // Only the low 32 bits of the id are kept and then made non-negative. For example,
        // 5000000000 casts to 705032704, which is the same id showNotification posts under for
        // that group.
        String notificationKey = "" + Math.abs((int) groupId);
        if (notificationManager != null) {
            notificationManager.cancel(Integer.parseInt(notificationKey));
        }
    }

    @SuppressWarnings("deprecation")
    public void showNotification(String recordName, int currentUserId, String strFriendLabel,
                                 String displayName, String strMessage, int notificationType, String groupType,
                                 String groupId, IncomingMessage incomingMessage) {
        try {
            int uid = UserSession.getInstance().getCurrentUserId();
            // Notifications meant for any user other than the one signed in are dropped.
            if (uid != currentUserId) return;
            boolean burnerlineMode = AppStateUtil.isFeatureEnabled();
            boolean isBackgroundApp = AppStateUtil.isProcessInBackground(context, TAG);
            MessageAlertHelper helper = new MessageAlertHelper();
            if (isBackgroundApp) {  //background
                // Long.parseLong throws on a non-numeric groupId; the outer catch prints the error
                // and nothing is shown.
                String groupKey = "" + Math.abs((int) (Long.parseLong(
                        groupId)));
                // False means the group's rule turned notifications off, the text came out empty,
                // or an exception was caught; the builder is then not posted.
                if (!showPersonalNotification(strFriendLabel, displayName, strMessage, notificationType,
                        groupType, groupId, helper, incomingMessage)) {
                    Logger.logInfo(TAG, "abort showNotification, off personal notification");
                    return;
                }
                int notificationID;
                if (notificationIds.containsKey(
                        groupKey)) { //already popped this group's notification
                    notificationID = notificationIds.get(groupKey);
                } else {
                    notificationID = ++notificationCounter;
                    notificationIds.put(groupKey, notificationID);
                }

                if (notificationManager != null) {
                    // Cancelling first removes the group's earlier entry, and the new one is
                    // posted under the same group key, so each group shows at most one entry.
                    notificationManager.cancel(Integer.parseInt(groupKey));
                    notificationManager.notify(Integer.parseInt(groupKey),
                            notificationBuilder.getNotification());
                }
            } else {// background
                // In the foreground, a notification is shown only while the feature flag is off;
                // otherwise the method returns without posting.
                if (!burnerlineMode) {
                    String groupKey = "" + Math.abs(
                            (int) (Long.parseLong(groupId)));
                    if (!showGroupNotification(strFriendLabel, displayName, strMessage, notificationType,
                            groupType, groupId, helper, incomingMessage)) {
                        Logger.logInfo(TAG, "abort showNotification, off personal notification");
                        return;
                    }
                    int notificationID;
                    if (notificationIds.containsKey(
                            groupKey)) { //already popped this group's notification
                        notificationID = notificationIds.get(groupKey);
                    } else {
                        notificationID = ++notificationCounter;
                        notificationIds.put(groupKey, notificationID);
                    }
                    if (notificationManager != null) {
                        Logger.logInfo(TAG, "groupAction : "+recordName);
                        notificationManager.cancel(Integer.parseInt(groupKey));
                        notificationManager.notify(Integer.parseInt(groupKey),
                                notificationBuilder.getNotification());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, building or posting is printed and swallowed, and the
            // caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Prepares notificationBuilder for the background path and returns true when it is ready to
     * post; the sound comes from the rule's ringtone id.
     */
    public final boolean showPersonalNotification(String strFriendLabel, String displayName,
                                             String strMessage, int notificationType, String groupType,
                                             String groupId, MessageAlertHelper helper,
                                             IncomingMessage incomingMessage) {
        try {
            NotificationHelper notificationHelper = new NotificationHelper();
            // Only for notification types 1, 2 and 3 can needNotification for the group suppress
            // the notification; other types skip this check.
            if ((1 == notificationType) || (
                    2 == notificationType) || (
                    3 == notificationType)) {
                if (!notificationHelper.needNotification(groupId,
                        4)) {
                    return false;
                }
            }
            String testMessage;
            // The message text, or the display name when the text is empty, is formatted into the
            // kexin_pushmsg_secretary string.
            if (!TextUtil.isEmpty(strMessage)) {
                testMessage = context.getResources()
                        .getString(R.string.kexin_pushmsg_secretary, strMessage);
            } else {
                testMessage = context.getResources()
                        .getString(R.string.kexin_pushmsg_secretary, displayName);
            }
            // An empty result returns false before createBuilder runs, so the previous builder is
            // left as it was.
            if (TextUtil.isEmpty(testMessage)) {
                return false;
            }
            testMessage = PushNotifier.normalizeText(context, testMessage);
            boolean hideMode = SecuritySettings.isHideMode(context);
            // Must run before the sound and content calls below, because they write into the
            // builder it creates.
            createBuilder(testMessage, hideMode);
            intent = new Intent(context, EmptyActivity.class);
            // CLEAR_TOP makes an EmptyActivity already in the task come forward, and the
            // activities above it are closed.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = TelviVexUtil.getActivityPendingIntent(context, 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            boolean needNote = false;
            PushRule settings;
            // needNote becomes true only for types 1 to 3 whose rule has a nonzero alertSoundId; a
            // null rule leaves it false.
            if ((1 == notificationType) || (
                    2 == notificationType) || (
                    3 == notificationType)) {
                notificationHelper.needNotification(groupId,
                        4);
                settings = notificationHelper.getNotificationSettings(groupId,
                        4);
                needNote = settings != null && settings.alertSoundId != 0;
            }
            // A message with msgFlag 16 gets no sound. incomingMessage is only dereferenced here,
            // when needNote is true; a null one then throws, the exception is caught, and the
            // method returns false.
            if (needNote && (16 != incomingMessage.msgFlag)) {
                settings = notificationHelper.getNotificationSettings(groupId,
                        4);
                if ((1 == notificationType) || (
                        2 == notificationType) || (
                        3 == notificationType)) {
                    if (settings != null && settings.alertSoundId != 0) {
                        Uri notificationSound = PushNotifier.getRingtoneUriById(context,
                                settings.alertSoundId);
                        notificationBuilder.setSound(notificationSound);
                    }
                } else {
                    if (settings != null && settings.soundId != 0) {
                        Uri notificationSound = PushNotifier.getRingtoneUriById(context,
                                settings.soundId);
                        notificationBuilder.setSound(notificationSound);
                    }
                }
            }

            setNotificationContent(testMessage, hideMode, contentIntent);
            // Auto-cancel removes the entry once the user taps it.
            notificationBuilder.setAutoCancel(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Prepares notificationBuilder for the foreground path. It differs from
     * showPersonalNotification by counting messages, adding the fromNotification extra and using
     * the system default sound instead of the rule's ringtone.
     */
    public final boolean showGroupNotification(String strFriendLabel, String displayName, String strMessage,
                                          int notificationType, String groupType, String groupId, MessageAlertHelper helper,
                                          IncomingMessage incomingMessage) {
        try {
            int count = 0;
            // The count is raised before any check, so suppressed or failed calls still count; for
            // example, two calls for "Ann" leave 2.
            if (messageCounts.containsKey(displayName)) {
                count = messageCounts.get(displayName);
            }
            count++;
            messageCounts.put(displayName, count);

            NotificationHelper notificationHelper = new NotificationHelper();
            if ((1 == notificationType) || (
                    2 == notificationType) || (
                    3 == notificationType)) {
                if (!notificationHelper.needNotification(groupId,
                        4)) {
                    return false;
                }
            }
            String testMessage;
            if (!TextUtil.isEmpty(strMessage)) {
                testMessage = context.getResources()
                        .getString(R.string.kexin_pushmsg_secretary, strMessage);
            } else {
                testMessage = context.getResources()
                        .getString(R.string.kexin_pushmsg_secretary, displayName);
            }
            if (TextUtil.isEmpty(testMessage)) {
                return false;
            }
            testMessage = PushNotifier.normalizeText(context, testMessage);
            boolean hideMode = SecuritySettings.isHideMode(context);
            createBuilder(testMessage, hideMode);
            intent = new Intent(context, EmptyActivity.class);
            // A boolean extra that the background path does not add, so the opened activity can
            // tell the two paths apart.
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = TelviVexUtil.getActivityPendingIntent(context, 0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            boolean needNote = false;
            if ((1 == notificationType) || (
                    2 == notificationType) || (
                    3 == notificationType)) {
                notificationHelper.needNotification(groupId,
                        4);
                PushRule settings = notificationHelper.getNotificationSettings(groupId,
                        4);
                needNote = settings != null && settings.alertSoundId != 0;
            }
            // The sound is the system default here, set only when the rule has a nonzero
            // alertSoundId and msgFlag is not 16.
            if (needNote && (16 != incomingMessage.msgFlag)) {
                notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }

            setNotificationContent(testMessage, hideMode, contentIntent);
            notificationBuilder.setAutoCancel(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public final void createBuilder(String testMessage, boolean hideMode) {
        if (hideMode) {
            notificationBuilder = new NotificationContext(context).createBuilder()
                    .setSmallIcon(R.drawable.welcome_blank_icon32).setTicker(testMessage)
                    .setWhen(System.currentTimeMillis());
        } else {
            notificationBuilder = new NotificationContext(context).createBuilder()
                    .setSmallIcon(R.drawable.msg_notification_icon).setTicker(testMessage)
                    .setWhen(System.currentTimeMillis());
        }
    }

    @SuppressWarnings("deprecation")
    public final void setNotificationContent(String testMessage, boolean hideMode,
                                        PendingIntent contentIntent) {
        // set default content
        if (hideMode) {
            notificationBuilder.setContentTitle(null).setContentText(testMessage)
                    .setContentIntent(contentIntent);
        } else {
            notificationBuilder
                    .setContentTitle(context.getString(R.string.cysano))
                    .setContentText(testMessage).setContentIntent(contentIntent);
        }
    }

}
