package app.callhistory;

import android.content.Context;

public class CallHistoryHelper {

    /**
     * The body is empty: status, friendId and context are ignored, and calls change nothing.
     */
    public static void onCallEvent(String status, long friendId, Context context) {
    }

}
