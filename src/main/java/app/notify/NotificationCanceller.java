/*
 * Cancels Android notifications, taking the notification id from a friend record or from a chat or
 * group id. Each method reloads the UserSession instance and the system NotificationManager into
 * the public fields before cancelling, so those fields hold whatever the last call set.
 */
package app.notify;

import android.app.NotificationManager;
import android.content.Context;

import app.session.UserSession;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;

public class NotificationCanceller {
    public NotificationManager notificationManager;
    public UserSession dataModel;

    public NotificationCanceller() {
    }

    /**
     * cancel the notification of the corresponding friend.
     */

    public void cancelFriendNotification(final Context context, final long groupId) {
        // groupId is used as a user id for the friend lookup. The friend's kID, narrowed to int,
        // is the notification id, and no match cancels nothing.
        dataModel = UserSession.getInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Friend friend = dataModel.getOwnFriends().findByUserId(groupId);
        if (friend != null) {
            long id = friend.kID;
            notificationManager.cancel( (int) id);
        }
    }

    /**
     * cancel the notification whose id is the absolute value of the given id.
     */

    public void cancelNotificationById(final Context context, final long groupId) {
        dataModel = UserSession.getInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The cast comes before abs, so only the low 32 bits count: -42 gives 42, and 4294967338
        // (2^32 + 42) also gives 42.
        int id = Math.abs( (int) groupId);
        notificationManager.cancel(id);

    }

    /**
     * According to the notification type, cancel the correspondingly friend or the group notification.
     */
    public void cancelNotification(Context context, int alertType, long chatId, long groupId) {
        dataModel = UserSession.getInstance();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Type 9 cancels groupId without abs, and 0 looks up chatId as a friend. Any other type
        // cancels abs of chatId.
        if (9 == alertType) {
            notificationManager.cancel( (int) groupId);
        } else if (alertType == 0) {
            Friend friend = dataModel.getOwnFriends().findByUserId(chatId);
            if (friend != null) {
                long id = friend.kID;
                notificationManager.cancel( (int) id);
            }
        } else {
            int id = Math.abs( (int) chatId);
            notificationManager.cancel(id);
        }
    }

    /**
     * cancel the corresponding group notification.
     */

    public void cancelGroupNotification(final Context context, ChatGroup chatGroup) {
        // Long.parseLong throws NumberFormatException for a groupId that is not a decimal long.
        if (chatGroup.groupType == 0) {
            cancelFriendNotification(context, Long.parseLong(chatGroup.groupId));
        } else {
            cancelNotificationById(context, Long.parseLong(chatGroup.groupId));
        }
    }
}
