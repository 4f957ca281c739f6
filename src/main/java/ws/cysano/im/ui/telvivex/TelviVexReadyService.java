/*
 * Background service that waits until 15 minutes have passed since the stored purchase time. It
 * then schedules a follow-up alarm and records that the notice was given, but only if the session
 * flag allows. A timer checks right away and then every 30 seconds. It cancels itself after the
 * first check past the deadline, whether or not the alarm was scheduled, and onDestroy cancels it
 * too.
 */
package ws.cysano.im.ui.telvivex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.chat.secretary.SecretaryAlarms;
import app.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class TelviVexReadyService extends Service {

	private Timer mTimer;

	@Override
	public void onCreate() {
		super.onCreate();
		
		final Timer timer = new Timer();
		mTimer = timer;
		timer.schedule(new TimerTask() {


			@Override
			public void run() {
				// Seconds since the epoch, compared with the stored buy time in the same unit.
				int curTime = (int) (System.currentTimeMillis() / 1000);
				int buyTime = PreferenceStore.getInt2(PreferenceStore.telviVexHelpBuyTime, TelviVexReadyService.this);
				// 900 seconds = 15 minutes
				if (curTime >= (buyTime + 900)) {
					Logger.logDebug("robin", "15 min over, show litter secret, KexinData.getInstance().localLogin:" + UserSession.getInstance().isLandscape);
					if (UserSession.getInstance().isLandscape) {
						SecretaryAlarms.scheduleAfterSecretary(TelviVexReadyService.this);
						PreferenceStore.putBoolean2(PreferenceStore.telviVexHelpAlreadyNotice, true, TelviVexReadyService.this);
					}
					// Cancelled after the deadline even when the flag is off, so no later check
					// retries.
					timer.cancel();
				}else {
					Logger.logDebug("robin", "another 30s later...");
				}
			}
			
		}, 0, 30000);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

}
