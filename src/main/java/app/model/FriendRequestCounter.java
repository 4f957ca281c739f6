package app.model;

import android.content.Context;

import app.call.intercept.BroadcastSender;

/**
 * Friend requests received and not yet answered, shown as a badge; cleared once a request was
 * accepted.
 */
public class FriendRequestCounter {
    public static int count;

    public static void clear(Context context) {
        count = 0;
        BroadcastSender.sendBroadcast(BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG, context);
    }
}
