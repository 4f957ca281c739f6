/*
 * Turns a virtual-number expiry alarm broadcast into at most one reminder notification for each
 * reminder window. onReceive reads the number, record id, remaining-day count and the reminder
 * time points from the intent extras. It maps a remaining-day count of 3, 2 or 1 to a window that
 * runs from that day's time point up to the next later point, or up to the expiry time for day 1.
 * checkExpireAlarmWindow compares the record's last alarm time from BriveToStore with the start of
 * that window. It notifies only when nothing was recorded inside the window, and it writes the
 * current time to the store before calling showExpireNotification. When UserSession.isLandscape is
 * set, no notification is posted, and the check may instead go to SecretaryAlarms.
 */
package ws.cysano.im.model.virtual_number.pushalert;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.telvivex.db.BriveToStore;
import app.alert.PhoneExpireAlarm;
import app.call.intercept.ShakeLockouter;
import app.chat.secretary.SecretaryAlarms;
import app.telvivex.gateway.GatewaySendResult;
import app.session.UserSession;
import app.util.Logger;
import app.util.TelviVexUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.secretary.SecretaryStartActivity;

public class PhoneExpireAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "PhoneExpireAlarmReceiver";
	/**
	 * Single channel id shared by every expiry reminder, whatever the number or day.
	 */
	private static final String EXPIRE_CHANNEL_ID = "phone_expire_alarm";

	@SuppressLint("NewApi")
	public void showExpireNotification(Context context, int remain, String phoneNumber, int id) {

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, SecretaryStartActivity.class);
		PendingIntent pendingIntent = TelviVexUtil.getActivityPendingIntent(context, 0, intent,
		  PendingIntent.FLAG_UPDATE_CURRENT);
		String cysano = context.getString(R.string.cysano);

		String msgContent = context.getResources().getString(
		  R.string.secretary_msg11_virtual_number_calling_plan_last_days, phoneNumber, remain);
		String contentTitle = context.getString(R.string.kexin_pushmsg_secretary, cysano);

		// Notification channels exist only from API 26. Creating a channel whose id already exists
		// does not add a second one, so calling this on every alarm is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(EXPIRE_CHANNEL_ID, cysano,
			  NotificationManager.IMPORTANCE_DEFAULT));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, EXPIRE_CHANNEL_ID).setSmallIcon(R.drawable.msg_notification_icon)
		  .setTicker(contentTitle).setWhen(0).setAutoCancel(true)
		  .setContentTitle(cysano)
		  .setStyle(new NotificationCompat.BigTextStyle().bigText(msgContent))
		  .setContentIntent(pendingIntent)
		  .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		  .setContentText(msgContent);

		// Gives each number and day its own slot. For example, id 7 with 2 days left gives 72, and
		// id 7 with 1 day left gives 71. A repeat for the same id and day replaces the earlier
		// notification instead of stacking.
		int notifyId = 10 * id + remain;
		manager.notify(notifyId, builder.build());

	}

	/**
	 * The window is half-open: curTime must be at or after firstTime and strictly before
	 * secondTime. If the points are not in increasing order, no time falls inside the window and
	 * only the "not send" line is logged.
	 */
	public void checkExpireAlarmWindow(long curTime,
	                                   long firstTime, long secondTime, int remain,
	                                   String phoneNumber, int id, Context context) {
		if (curTime >= firstTime && curTime < secondTime) {
			// When no record exists for this id, the method returns silently with neither a log
			// line nor a notification.
			GatewaySendResult result = BriveToStore.getById(id);

			if (null != result) {
				long preAlarmTime = result.getMsgId();
				// A stored time earlier than the window start means this window has not alarmed
				// yet. For example, with firstTime 1000, a stored 900 leads to a notification,
				// while a stored 1200 is treated as already alarmed.
				if (preAlarmTime < firstTime) {
					if (!UserSession.getInstance().isLandscape) {
						Logger.logInfo(TAG, "sys alarm ! phoneNumber = " + phoneNumber);
						// 기록 업데이트
						BriveToStore.updateColumn("data1", "" + curTime, phoneNumber);
						showExpireNotification(context, remain, phoneNumber, id);
					} else {
						// In the landscape case no notification is ever posted. Only when
						// ShakeLockouter.unlockInProgress is set is the check handed to
						// SecretaryAlarms.checkVirtualNumbers.
						if (ShakeLockouter.unlockInProgress) {
							Logger.logInfo(TAG, "local login,in background , call secretary. phonenumber = " + phoneNumber);
							SecretaryAlarms.checkVirtualNumbers(context);
						} else {
							Logger.logInfo(TAG, "local login, not send notification.call secretary. phonenumber = "
							  + phoneNumber + " remainDays = " + remain);
						}
					}

				} else {
					Logger.logInfo(TAG, "phonenumber : " + phoneNumber + " have alarmed . preAlarmTime:" + preAlarmTime + " >= firstime : " + firstTime);
				}
			}

		} else {
			Logger.logInfo(TAG, "phonenumber : " + phoneNumber + " " + remain + " not send. currentTime =" + curTime);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Any other action is ignored.
		if (PhoneExpireAlarm.expireAlarmAction.equals(action)) {
			String phoneNumber = intent.getStringExtra("phoneNumber");
			// Missing extras default to -1. A remaining-day count of -1 matches none of the
			// branches below, so nothing happens.
			int id = intent.getIntExtra("id",-1);
			int remain = intent.getIntExtra("remainDays", -1); //当前的剩余天数：1, 2, 3
			long p1Time = intent.getLongExtra("pre1TimePoint",-1);//第一次提醒
			long p2Time = intent.getLongExtra("pre2TimePoint",-1);//第二次提醒
			long p3Time = intent.getLongExtra("pre3TimePoint",-1);//第三次提醒
			long expireTime = intent.getLongExtra("expireTime",-1);

			
			long curTime = System.currentTimeMillis();
			Logger.logInfo(TAG, "curTime = " + curTime + " phoneNumber = "
			  + phoneNumber + " remain = " + remain + " id = " + id + " p1 = "
			  + p1Time + " p2 = " + p2Time + " p3 = " + p3Time + " expireTime = "
			  + expireTime);

			// Day 3 uses the window from p3 up to p2. For example, with p3 = 100, p2 = 200 and a
			// current time of 150, the check proceeds. A remaining-day count outside 1 to 3 does
			// nothing.
			if (3 == remain) {
				checkExpireAlarmWindow(curTime, p3Time, p2Time,
						remain, phoneNumber, id, context);

			} else if (2 == remain) {

				checkExpireAlarmWindow(curTime, p2Time, p1Time,
						remain, phoneNumber, id, context);

			} else if (1 == remain) {
				checkExpireAlarmWindow(curTime, p1Time, expireTime,
						remain, phoneNumber, id, context);
			}
		}
	}
}
