/*
 * Runs a repeating background tick and, on each tick, does housekeeping for an activated app.
 * startAlarm builds a PendingIntent aimed back at this receiver and stores it in a static field,
 * and cancelAlarm later reads that field, so cancelling only works after startAlarm has run in the
 * same process. Each tick records a timestamp. When the session has a verified number, the tick
 * also resumes paused sending, checks purchases and carries out pending message deletions.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.download.MessageSender;
import app.plan.PurchaseHelper;
import app.chat.groupsend.SendMsgUtil;
import app.util.ActivationHelper;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set by startAlarm and read by cancelAlarm; it stays null until startAlarm runs, and each new
     * start replaces it.
     */
    public static PendingIntent alarmIntent;

    /**
     * Uses the session's application context because no Context is passed in; when no alarm was
     * ever started, nothing is cancelled.
     */
    public static void cancelAlarm() {
        Logger.logInfo("AlarmReceiver", "cancelGlobelAlarm");
        AlarmManager alarmMgr = (AlarmManager) UserSession.getInstance().
                getAppContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmIntent != null) {
            alarmMgr.cancel(alarmIntent);
        }
    }
    
    public static void startAlarm(Context context) {
        Logger.logInfo("AlarmReceiver", "startGlobelAlarm");

        Intent intent = new Intent(context, AlarmReceiver.class);
        // The action is part of the intent's identity for the PendingIntent, but onReceive never
        // checks it, so every delivery runs the same work.
        intent.setAction("repeating");
        alarmIntent = TelviVexUtil.getBroadcastPendingIntent(context, 0,
                intent, 0);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        long firstTime = SystemClock.elapsedRealtime();// 开机之后到现在的运行时间(包括睡眠时间)

        // Schedule the alarm!
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                firstTime + 5 * 1000, 120 * 1000, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The timestamp is written before the session check, so it records every tick of an
        // activated app, even without a verified number.
        if (ActivationHelper.checkActivated(context)) {
            PreferenceStore.putString("cysano_app_normal_running_time_mark"
                    , "" + new Date().getTime(),
                    context);
            
            UserSession userSession = UserSession.getInstance();

            if (userSession == null || !userSession.hasVerifiedNumber) {
                return;
            }

            MessageSender.resumeIfPaused();

            PurchaseHelper.checkToFinishPurchase(context);
            PurchaseHelper.checkUnfinishAndroidPayPurchase(context);

            // Maps each kexinId to its message ids; every pair is handled on its own, so N
            // messages produce N server deletes and 2N UI broadcasts.
            HashMap<Long, List<Long>> deleteMessages = ChatGroupMessageTableOperation
                    .getNeededDeleteMessages(context);

            for (Long kexinId : deleteMessages.keySet()) {
                for (Long msgId : deleteMessages.get(kexinId)) {
                    // send msg to server to delete msg the same one.
                    Logger.logInfo("AlarmReceiver", "msgId = " + msgId);
                    // The server delete is sent before the local row is updated and the album data
                    // is removed.
                    SendMsgUtil.sendDelete(kexinId, msgId);
                    Logger.logInfo(
                            "After 5 min delete in AlarmReceiver", "kexinId = "
                                    + kexinId + " msgId = " + msgId);
                    // delete msg in database
                    ChatGroupMessageTableOperation.updateDeleteFromRemoteByIds(
                            context, msgId,
                            10,
                            kexinId);
                    // delete album data if has.
                    Logger.logInfo("AlarmReceiver", "delete msgId = " + msgId);
                    AlbumDataTableOperation.deleteByMsgId(msgId, context);

                    BroadcastSender.sendBroadcast(
                            BroadcastSender.ACTION_UPDATE_BOTTOM_COUNT,
                            context);
                    BroadcastSender.sendBroadcast(
                            BroadcastSender.ACTION_UPDATE_FRIENDS_UNREAD_MSG,
                            context);
                }
            }
        }
    }
}
