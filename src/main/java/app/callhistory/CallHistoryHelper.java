package app.callhistory;

import android.content.Context;

import app.session.UserSession;

public class CallHistoryHelper {

    /**
     * The body is empty: status, friendId and context are ignored, and calls change nothing.
     */
    public static void onCallEvent(String status, long friendId, Context context) {
    }

    /**
     * Logs a call on a private number in the phone call history of the current user: an incoming
     * (type 1), answered, non-VoIP call from phoneNumber that lasted durationSeconds.
     */
    public static boolean addCallRecord(String phoneNumber, long durationSeconds, Context context) {
        CallRecord record = new CallRecord(0, 1, String.valueOf(durationSeconds),
                String.valueOf(System.currentTimeMillis()), 0, UserSession.getInstance().getCurrentUserId());
        record.phoneNumber = phoneNumber;
        record.duration = durationSeconds;
        record.state = 0;
        return record.saveToDatabase(context);
    }

}
