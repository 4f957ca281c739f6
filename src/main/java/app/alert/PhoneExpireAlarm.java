/*
 * Schedules broadcast alarms that remind the user a private number is close to expiry.
 * scheduleExpireAlarms pairs each pending BriveToStore entry with the phone of the same number and
 * derives reminder points one, two and three days before its expiry. It passes the points still
 * due to scheduleAlarm, which packs all three into an intent and registers the chosen one with
 * AlarmManager under the shared action string.
 */
package app.alert;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.session.UserSession;
import app.telvivex.db.BriveToStore;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.briveto.codec.PhoneNumberUtils;
import app.telvivex.gateway.GatewaySendResult;

import java.util.ArrayList;
import java.util.Collection;

import ws.cysano.im.JucoreAdp.Types.DataStructs.PrivatePhoneItemOfMine;

public class PhoneExpireAlarm {

    public static String expireAlarmAction = "ACTION_PHONE_EXPIRE_PUSH_ALARM";

    /**
     * schedule expire alarms for all numbers
     */
    public void scheduleExpireAlarms(Collection<PrivatePhoneItemOfMine> phones) {
        // Only numbers listed as pending in BriveToStore get alarms. A pending entry with no
        // matching phone in the collection is skipped.
        ArrayList<GatewaySendResult> list = BriveToStore.listPendingNumbers();
        long now = System.currentTimeMillis();
        for (GatewaySendResult sendResult : list) {
            // Fields of the pending entry are reused: msgId is compared with the reminder points
            // below, text is matched against phone numbers, and count becomes the first argument
            // of scheduleAlarm.
            long gatewayP1RemindTime = sendResult.getMsgId();
            String phoneNumber = sendResult.getText();
            int sendSuccess = sendResult.getResult();
            int sendWhich = sendResult.getCount();

            PrivatePhoneItemOfMine item = null;
            for (PrivatePhoneItemOfMine phone : phones) {
                if (phoneNumber.equals(phone.phoneNumber)) {
                    item = phone;
                    break;
                }
            }

            if (item != null) {
                // Reminder points lie 1, 2 and 3 days (86400000 ms each) before expiry, so with
                // expiry at T, p3 = T minus 3 days is the earliest.
                long expireTime = (long) item.expireTime;
                long p1 = expireTime - 86400000L;
                long p2 = expireTime - 172800000L;
                long p3 = expireTime - 259200000L;
                // The formatted form goes into the intent and the logs, while the matching above
                // used the raw number.
                phoneNumber = PhoneNumberUtils.formatDisplay(phoneNumber);

                // only the reminders still after the previously pushed alarm are scheduled
                if (gatewayP1RemindTime < p3) {
                    // Example: a previous reminder earlier than p3 schedules all three, one
                    // between p3 and p2 schedules the two- and one-day reminders, and one at or
                    // after p1 schedules nothing. The count is passed as id and the reminder index
                    // as sendWhich.
                    scheduleAlarm(sendWhich, 3, p1, p2, p3, phoneNumber, expireTime);
                    scheduleAlarm(sendWhich, 2, p1, p2, p3, phoneNumber, expireTime);
                    scheduleAlarm(sendWhich, 1, p1, p2, p3, phoneNumber, expireTime);
                } else if (gatewayP1RemindTime >= p3 && gatewayP1RemindTime < p2) {
                    scheduleAlarm(sendWhich, 2, p1, p2, p3, phoneNumber, expireTime);
                    scheduleAlarm(sendWhich, 1, p1, p2, p3, phoneNumber, expireTime);
                } else if (gatewayP1RemindTime >= p2 && gatewayP1RemindTime < p1) {
                    scheduleAlarm(sendWhich, 1, p1, p2, p3, phoneNumber, expireTime);
                } else {
                    Logger.logInfo("PhoneNumberExpireAlarm", "phoneNumber = " + phoneNumber
                            + " no set system alarm!!!" + " p1 = " + p1
                            + " pushPreviousAlarmTime = " + gatewayP1RemindTime);
                }
            }
        }
    }

    /**
     * All three time points are always passed. sendWhich (3, 2 or 1) picks which one becomes the
     * trigger, and the others travel only as intent extras.
     */
    public final void scheduleAlarm(int id, int sendWhich, long gatewayP1RemindTime, long gatewayP2RemindTime,
                                    long gatewayP3RemindTime, String phoneNumber, long expireTime) {
        String action = expireAlarmAction;
        Intent intent = new Intent(action);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("remainDays", sendWhich);
        intent.putExtra("id", id);
        intent.putExtra("pre1TimePoint", gatewayP1RemindTime);
        intent.putExtra("pre2TimePoint", gatewayP2RemindTime);
        intent.putExtra("pre3TimePoint", gatewayP3RemindTime);
        intent.putExtra("expireTime", expireTime);

        Context context = UserSession.getInstance().getAppContext();
        // The request code 10 * id + sendWhich keeps the three reminders of one id apart; for
        // example, id 4 gives 41, 42 and 43. With FLAG_UPDATE_CURRENT a repeat call with the same
        // code refreshes the extras, and AlarmManager.set replaces the alarm already registered
        // for that intent.
        PendingIntent pendingIntent = TelviVexUtil.getBroadcastPendingIntent(context, 10 * id + sendWhich, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A sendWhich outside 1 to 3 leaves the trigger at 0, an instant in the past.
        long triggerTime = 0;
        if (3 == sendWhich) {
            triggerTime = gatewayP3RemindTime;
        } else if (2 == sendWhich) {
            triggerTime = gatewayP2RemindTime;
        } else if (1 == sendWhich) {
            triggerTime = gatewayP1RemindTime;
        }

        // RTC uses wall-clock time and does not wake a sleeping device, so the alarm is delivered
        // when the device next wakes.
        alarmManager.set(AlarmManager.RTC, triggerTime, pendingIntent);

        Logger.logInfo("PhoneNumberExpireAlarm", "phoneNumber = " + phoneNumber + " sendWhich = " + sendWhich
                + " triggerTime = " + triggerTime);
    }
}
