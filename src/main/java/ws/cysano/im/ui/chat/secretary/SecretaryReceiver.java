/*
 * Turns an "ACTION_SECRETARY" broadcast into a stored secretary message and, for some message
 * types, a system notification. The integer "type" extra picks which extras are read, which
 * SecretaryAlarms or SecretaryDao insert stores the message, and whether a notification may
 * follow. Each successful insert is followed by an "action_update_secretary" broadcast. A
 * notification is posted only if the type qualifies, its switch allows it,
 * ShakeLockouter.unlockInProgress is true and the message text is non-empty. Tapping the
 * notification opens SecretaryStartActivity with the same type.
 */
package ws.cysano.im.ui.chat.secretary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.telvivex.db.SecretaryDao;
import app.notification.push.PushNotifier;
import app.config.SecuritySettings;
import app.call.intercept.BroadcastSender;
import app.call.intercept.ShakeLockouter;
import app.chat.secretary.SecretaryAlarms;
import app.chat.util.MessageAlertHelper;
import app.briveto.codec.PhoneNumberUtils;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.ActivationHelper;
import app.util.TextUtil;
import app.util.TelviVexUtil;
import app.util.Logger;
import app.util.NotificationContext;

import ws.cysano.burnerline.R;

public class SecretaryReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ActivationHelper.checkActivated(context)) {
			return;
		}
		if (AppInstallUtil.isVaultPackage(context)) {
			return;
		}
		String action = intent.getAction();
		// Any action other than "ACTION_SECRETARY" is ignored.
		if (action.equals("ACTION_SECRETARY")) {
			Logger.logError("slm", "SecretaryReceiver 000");
			// 0 is the default when the extra is absent, so a broadcast without a type stores and
			// shows nothing.
			int type = intent.getIntExtra("type", 0);
			if (type == 0)
				return;
			Logger.logError("slm", "SecretaryReceiver type=" + type);
			// These are declared outside the branches because the notification text further down
			// reuses the values read here.
			String phoneNumber = "";
			String lastDays = "";
			String nameParams = "";
			String giftName = "";
			String friendName = "";

			if (105 == type || 106 == type) {
				phoneNumber = intent.getStringExtra("phoneNumber");
				lastDays = intent.getStringExtra("lastDays");
				// The update broadcast is sent only when the insert does not return -1; the 109,
				// 111, 112 and 113 branches broadcast without checking a result.
				if (-1 != SecretaryAlarms.insertBriveToMessage(
								context, type,
								phoneNumber, lastDays)) {
					BroadcastSender.sendBroadcast("action_update_secretary", context);
				}
			} else if (109 == type) {
				phoneNumber = intent.getStringExtra("phoneNumber");
				SecretaryDao.insertMessage(
						context,
						context.getResources().getString(
								R.string.secretary_call_plan_phone_no_remain),
						3,
						0, type,
						phoneNumber);
				BroadcastSender.sendBroadcast("action_update_secretary", context);
			} else if (111 == type || 112 == type) {
				phoneNumber = intent.getStringExtra("phoneNumber");
				if (111 == type) {
					SecretaryDao
							.insertMessage(
									context,
									context.getResources()
											.getString(
													R.string.secretary_msg_not_open_voice_mail_and_in_contacts),
									3,
									0,
									type, phoneNumber);
				} else {
					SecretaryDao
							.insertMessage(
									context,
									context.getResources()
											.getString(
													R.string.secretary_msg_not_open_voice_mail_and_not_in_contacts),
									3,
									0,
									type, phoneNumber);
				}
				BroadcastSender.sendBroadcast("action_update_secretary", context);
			} else if (113 == type) {
				phoneNumber = intent.getStringExtra("phoneNumber");
				// The stored message uses the formatted number, while the notification text for
				// 113 below uses the raw phoneNumber.
				String number = PhoneNumberUtils.formatDisplay(phoneNumber);
				SecretaryDao.insertMessage(context,
						context.getResources().getString(
								R.string.secretary_virtual_phone_out_date,
								number),
						3,
						0,
						type, phoneNumber);
				BroadcastSender.sendBroadcast("action_update_secretary", context);
			} else if (120 == type || 119 == type) {
				giftName = intent.getStringExtra("giftName");
				friendName = intent.getStringExtra("friendName");
				if (-1 != SecretaryAlarms.insertGiftMessage(
								context, type,
								giftName, friendName)) {
					BroadcastSender.sendBroadcast("action_update_secretary", context);
				}
			} else if (123 == type || 131 == type || 130 == type) {
				nameParams = intent.getStringExtra("nameParams");
				if (-1 != SecretaryAlarms.insertNumberMessage(
								context, type,
								nameParams)) {
					BroadcastSender.sendBroadcast("action_update_secretary", context);
				}
			} else {
				if (SecretaryAlarms.insertSecretaryMessage(
						context, type) != -1) {
					BroadcastSender.sendBroadcast("action_update_secretary", context);
				}
			}

			// The ringtone plays for every non-zero type when the secretary switch is on,
			// including the store-only types below; a failure to play is only printed.
			if (SecretaryAlarms.isSwitchOn(context)) {
				MessageAlertHelper messageAlertHelper = new MessageAlertHelper();
				try {
					messageAlertHelper.playDefaultRingtone(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// these types are only stored, no notification is shown for them
			if (type == 104
					|| type == 1
					|| type == 2
					|| type == 3
					|| type == 4
					|| type == 6
					|| type == 7
					|| type == 8
					|| type == 102
					|| type == 130 || type == 131) {
					return;
			}

			// These types qualify for a notification regardless of the switch; types in neither
			// this list nor the next never notify.
			boolean isNotification = (type == 5
					|| type == 101
					|| type == 120 || type == 119
					|| 121 == type
					|| 122 == type
					|| 123 == type
					|| 124 == type
					|| 126 == type
					|| 125 == type
					|| 127 == type
					|| 128 == type
					|| 129 == type);
			// For these types the switch decides instead; for example type 105 starts as false
			// here and becomes true only if isSwitchOn returns true.
			if (type == 103
					|| type == 105
					|| type == 106
					|| type == 109
					|| type == 110
					|| type == 111
					|| type == 112
					|| type == 113
					|| type == 114
					|| type == 115
					|| type == 117) {
				isNotification = SecretaryAlarms
						.isSwitchOn(context);
			}
			boolean isBackground = AppStateUtil.isProcessInBackground(context,
					"slm");
			Logger.logError("slm", "isInBackground " + (isBackground ? 1 : 0) + " isNotification = "
					+ isNotification
					+ " Lockouter.isInBackground = "
					+ ShakeLockouter.unlockInProgress);
			if (!isNotification) {
				return;
			}
			// Even with isNotification true, nothing is shown unless this static flag is set;
			// isBackground is only logged.
			if (!ShakeLockouter.unlockInProgress) {
				return;
			}
			Logger.logError("slm", "SecretaryReceiver 222");
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationContext notificationContext = new NotificationContext(
					context);
			Notification.Builder notification2 = notificationContext
					.createBuilder();

			// In hide mode the notification uses a blank icon, a generic ticker and no title, so
			// the app name is not shown.
			boolean isHideMode = SecuritySettings.isHideMode(context);

			String secretaryText = context.getString(R.string.cysano);
			if (isHideMode) {
				notification2.setSmallIcon(R.drawable.welcome_blank_icon32);
				notification2.setTicker(context
						.getString(R.string.kexin_pushmsg_message_receivemsg));
			} else {
				notification2.setSmallIcon(R.drawable.msg_notification_icon);
				notification2.setTicker(context.getString(
						R.string.kexin_pushmsg_secretary, secretaryText));
			}
			notification2.setWhen(System.currentTimeMillis());
			// Green ARGB light, on for 1000 ms and off for 500 ms.
			notification2.setLights(0xff00ff00, 1000, 500);

			Intent startIntent = new Intent(context, SecretaryStartActivity.class);
			startIntent.putExtra("type", type);
			Log.e("slm", "receive type="+type);

			// FLAG_UPDATE_CURRENT with request code 0 lets a new notification replace the extras
			// of an existing matching PendingIntent, so the latest type is delivered.
			PendingIntent pendingIntent = TelviVexUtil
					.getActivityPendingIntent(context,
							0, startIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

			String noticationText = "";
			// For example, type 105 with extras phoneNumber and lastDays formats the trial-expiry
			// string with those two values in that order.
			if (105 == type) {
				noticationText = context
						.getResources()
						.getString(
								R.string.secretary_msg11_virtual_number_trial_last_7_days,
								phoneNumber, lastDays);
			} else if (106 == type) {
				noticationText = context
						.getResources()
						.getString(
								R.string.secretary_msg11_virtual_number_calling_plan_last_days,
								phoneNumber, lastDays);
			} else if (113 == type) {
				noticationText = context
						.getResources()
						.getString(
								R.string.secretary_virtual_phone_out_date,
								phoneNumber);
			} else if (117 == type) {
				noticationText = context
						.getResources()
						.getString(
								R.string.secretary_msg13_applock_root_push);
			} else if (115 == type) {
				noticationText = context
						.getResources()
						.getString(
								R.string.secretary_msg13_applock_unroot_push);
			} else if (120 == type
					|| 119 == type) {
				if (120 == type) {
					noticationText = context.getResources().getString(
							R.string.secretary_send_gift_failed, giftName,
							friendName);
				} else {
					noticationText = context.getResources().getString(
							R.string.secretary_send_gift_success, giftName,
							friendName);
				}
			} else if (123 == type) {
				noticationText = context.getResources().getString(R.string.Key_5514_number_failed, nameParams);
			}  else {
				// Every other type takes its text from SecretaryAlarms; an empty result ends the
				// method without a notification.
				noticationText = SecretaryAlarms.getMessageText(
						context, type);
			}
			if (TextUtil.isEmpty(noticationText)) {
				return;
			}
			noticationText = PushNotifier.normalizeText(
					context, noticationText);
			notification2.setContentTitle(isHideMode ? null : secretaryText)
					.setContentText(noticationText).setContentIntent(
							pendingIntent);
			// Assigning flags replaces whatever flags the builder set before SHOW_LIGHTS is added
			// back.
			Notification notification = notification2.getNotification();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			// The type is the notification id, so a later notification of the same type replaces
			// the earlier one instead of stacking.
			nm.notify(type, notification);
		}
	}

}
