/*
 * Keeps call-screen state in a lazily created singleton and in static fields. createCallIntent
 * picks one of three call activities from a type string and stores a PendingIntent for it on the
 * instance. setCurrentFriend records the friend that call code reads through a static field.
 * formatDuration turns a count of seconds into a clock string.
 */
package app.call.media;

import android.app.PendingIntent;
import android.content.Intent;

import app.config2.AppContextHolder;
import app.util.Logger;
import app.util.TelviVexUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.call.RemoteAnswerCallActivity;

public class CallPlusManager {
    public static CallPlusManager instance;
    public PendingIntent pendingIntent;
    public String callerName;
    public String remoteName;
    public static String callTypeTag;
    public static Friend currentFriend;

    /**
     * Synchronized so that threads racing on first use still get one shared instance.
     */
    public static synchronized CallPlusManager getInstance() {
        if (instance == null) {
            instance = new CallPlusManager();
        }
        return instance;
    }

    /**
     * Only the exact strings "call" and "receivecall" select their own screens; any other value
     * goes to RemoteAnswerCallActivity, and a null type throws at equals. The intent is built on
     * AppContextHolder.activity, so that must be set before this runs.
     */
    public void createCallIntent(String type) {
        Intent intent = new Intent();
        Logger.logInfo("CallPlusManager", "type="+ type);
        if (type.equals("call")) {
            intent.setClass(AppContextHolder.activity, CallActivity.class);
        } else if (type.equals("receivecall")) {
            intent.setClass(AppContextHolder.activity, ReceiveCallActivity.class);
        } else {
            intent.setClass(AppContextHolder.activity, RemoteAnswerCallActivity.class);
        }
        this.pendingIntent = TelviVexUtil.getActivityPendingIntent(AppContextHolder.activity, 0, intent, 134217728);
    }

    public static void setCurrentFriend(Friend friend) {
        currentFriend = friend;
    }

    /**
     * Over one hour gives HH:MM:SS, e.g. 3725 gives hours 1, remainder 125, minutes 2, seconds 5,
     * so "01:02:05". Exactly 3600 takes the minute branch and gives "60:00"; 125 gives "02:05".
     */
    public static String formatDuration(long seconds) {
        if (seconds > 3600) {
            long hours = seconds / 3600;
            long secs = seconds % 3600;
            long minutes = 0;
            if (secs != 0) {
                if (secs >= 60) {
                    minutes = secs / 60;
                    secs = secs % 60;
                    if (secs == 0) {
                        secs = 0;
                    }
                }
            } else {
                secs = 0;
            }
            return (hours < 10 ? "0" + hours : String.valueOf(hours)) + ":"
                    + (minutes < 10 ? "0" + minutes : String.valueOf(minutes)) + ":"
                    + (secs < 10 ? "0" + secs : String.valueOf(secs));
        } else {
            long minutes = seconds / 60;
            long secs = seconds % 60;
            String minutesStr;
            if (minutes < 10) {
                minutesStr = "0" + minutes;
            } else {
                minutesStr = String.valueOf(minutes);
            }
            String secondsStr = secs == 0 ? "00" : (secs < 10 ? "0" + secs : String.valueOf(secs));
            return minutesStr + ":" + secondsStr;
        }
    }
}
