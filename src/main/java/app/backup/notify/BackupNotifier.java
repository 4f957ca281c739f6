/*
 * Posts a backup-completed notification. In hide mode it uses a blank icon and no title; otherwise
 * it uses the regular icon with the app name as title. A tap target is set only for landscape
 * sessions.
 */
package app.backup.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.session.UserSession;
import app.config.SecuritySettings;
import app.util.TelviVexUtil;
import app.util.NotificationContext;

import ws.cysano.burnerline.R;
import ws.cysano.im.ui.chat.secretary.SecretaryListViewActivity;

public class BackupNotifier {
	public static boolean notified = false;
	public static void showBackupNotification() {
		// Returns without posting while notified is true.
		if(notified) return;
		UserSession session = UserSession.getInstance();
		if (session == null)
			return;
		Context appContext = session.getAppContext();
		NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = appContext.getResources().getString(R.string.Key_6284_backup_completed);
	    new Notification.Builder(appContext);
		boolean isShowHide = SecuritySettings.isHideMode(appContext);

		Notification.Builder builder = null;
		if (isShowHide) {
			builder = new NotificationContext(appContext).createBuilder()
					.setSmallIcon(R.drawable.welcome_blank_icon32)
					.setTicker(title).setWhen(System.currentTimeMillis());
		} else {
			builder = new NotificationContext(appContext).createBuilder()
					.setSmallIcon(R.drawable.msg_notification_icon)
					.setTicker(title).setWhen(System.currentTimeMillis());
		}
		// pi stays null outside landscape, so the notification then has no content intent.
		PendingIntent pi = null;

		if (session.isLandscape) {
			Intent intent = new Intent(appContext,SecretaryListViewActivity.class);
			intent.putExtra("fromNotification", true);
			// CLEAR_TOP brings an existing SecretaryListViewActivity forward and removes
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pi = TelviVexUtil.getActivityPendingIntent(appContext, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		if (isShowHide) {
			builder.setContentTitle(null);
			builder.setContentText(title);
			builder.setContentIntent(pi);
		} else {
			builder.setContentTitle(appContext.getString(R.string.cysano));
			builder.setContentText(title);
			builder.setContentIntent(pi);
		}
		builder.setAutoCancel(true);
		// Only the default sound is requested, with no vibration or lights defaults.
		builder.setDefaults(Notification.DEFAULT_SOUND);
		Notification notification = builder.getNotification();
		// The fixed id -1 means a later call replaces this notification instead of adding a second
		// one.
		manager.notify(-1, notification);
	}
}
