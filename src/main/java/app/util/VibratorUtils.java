package app.util;

import android.content.Context;
import android.os.Vibrator;

import app.session.UserSession;
import app.config.NotificationHelper;

public class VibratorUtils {
	public static void vibratePattern() {
		UserSession session = UserSession.getInstance();
		if (session == null) {
			return;
		}

		Context context = session.getAppContext();
		if (context == null) {
			return;
		}

		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = new long[56];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = 1000;
		}

		// -1 stands for not repeat, if it is 1,means start at index 1 pattern.
		vibrator.vibrate(pattern, -1);
	}

	public static void cancelVibration() {
		UserSession session = UserSession.getInstance();
		if (session == null) {
			return;
		}

		Context context = session.getAppContext();
		if (context == null) {
			return;
		}

		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.cancel();
		}
	}
	
	public static void vibrateWithAppContext() {
		UserSession session = UserSession.getInstance();
		if (session == null) {
			return;
		}

		Context context = session.getAppContext();
		if (context == null) {
			return;
		}

		vibrateIfEnabled(context);
	}
	
	public static void vibrateIfEnabled(Context context){
		NotificationHelper notificationHelper = new NotificationHelper();
		if (notificationHelper.isVibrateOn()) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.cancel();
			vibrator.vibrate(1000);
		}
	}

}
