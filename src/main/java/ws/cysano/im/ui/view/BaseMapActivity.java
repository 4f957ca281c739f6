/*
 * Base activity that locks the app after a period without input and shows the call or lock screen
 * when the app comes back from the background. onCreate registers a receiver whose SENSOR_START
 * broadcast starts the lock timer. The timer is a delayed message on one static handler, and every
 * key or touch restarts it. When the message fires, the handler starts LockoutActivity at once,
 * or, if the process is in the background, sets UserSession.refreshing so the next onResume starts
 * it. onStop raises ShakeLockouter.unlockInProgress so onResume can lock on return, and onResume
 * clears both flags.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import app.call.intercept.ShakeLockouter;
import app.session.ActivityStack;
import app.session.FileLog;
import app.session.UserSession;
import app.config.SecuritySettings;
import j.a.a.g.session.BlPasswordManager;
import app.util.AppStateUtil;
import app.util.Logger;

import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.others.LockoutActivity;

public class BaseMapActivity extends Activity {
	public static String tag = "BaseMapActivity";
	public boolean focusLost = false; // true while the window has no focus
	/**
	 * Set only by startLockTimer; key and touch dispatch restart the timer only while this is
	 * positive.
	 */
	public static long lockTimeout = 0;// delay in ms before the lock screen
										// is shown

	public static Activity currentActivity; // the most recently created or
											// resumed map activity

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Shared by all instances, so one pending lock message serves the whole app. The no-argument
	 * constructor binds it to the looper of the thread that loads this class. Messages with any
	 * other what value are ignored.
	 */
	public static Handler lockHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 3: lock timeout event
			if (msg.what == 3) {
				Logger.logError(getTag(), "get WHAT_LOCK_TIME event");
				UserSession userSession = UserSession.getInstance();
				if (userSession != null) {
					// Locking applies only when neither wifiOnly nor premium is set and a password
					// is required; otherwise the timeout passes with no effect and is not re-armed
					// here.
					if (!userSession.wifiOnly && !userSession.premium && BlPasswordManager.isPasswordRequired()) {
						UserSession.getInstance().backupPath = "systemTimeout";
						// In the background the lock is deferred: refreshing is set, and onResume
						// starts the lock screen on the next return.
						if (AppStateUtil.isProcessInBackground(
								getCurrentActivity(), getTag())) {
							FileLog.write("Time is over, it's time to enter lock screen, but app is in backgroud, later lock\n");
							// app in background, wait to resume and then lock
							// screen, we need to lock later
							UserSession.getInstance().refreshing = true;
						} else {
							FileLog.write("Time is over, it's time to enter lock screen\n");
							// Clearing unlockInProgress keeps the next onResume from starting a
							// second lock screen through the background-return check.
							ShakeLockouter.unlockInProgress = false;
							UserSession.getInstance().refreshing = false;
							Intent intent = new Intent(getCurrentActivity(),
									LockoutActivity.class);
							getCurrentActivity().startActivity(intent);
						}
					}
				}
			}
		}
	};

	public static String getTag() {
		return tag;
	}

	@Override
	public void onResume() {
		// Three checks run in order: a pending incoming call, a return from the background, and a
		// timeout that fired while in the background. Both flags are cleared at the end, so each
		// background trip or timeout is acted on at most once.
		super.onResume();
		currentActivity = this;
		UserSession userSession = UserSession.getInstance();
		SecuritySettings chatSettings = userSession.getChatSettings();

		// The call screen gets the session's current friend and pending message;
		// EXCLUDE_FROM_RECENTS keeps it out of the recent-tasks list.
		if (userSession.getBillingHelper().incomingCall) {
			Intent intent = new Intent(BaseMapActivity.this,
					ReceiveCallActivity.class);
			intent.putExtra("friend", UserSession.getInstance()
					.currentFriend);
			intent.putExtra("notification", true);
			intent.putExtra("callLog",
					UserSession.getInstance().pendingMessage);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}

		// unlockInProgress is raised by onStop when the process went to the background; together
		// with autoLockInBackground it locks on return, unless wifiOnly, loaded or premium is set
		// or no password is required.
		if (ShakeLockouter.unlockInProgress && !userSession.wifiOnly
				&& !userSession.loaded && chatSettings.autoLockInBackground && !userSession.premium && BlPasswordManager.isPasswordRequired()) {

			FileLog.write("app is back from backgroud, according to setting, it need to lock screen\n");
			userSession.backupPath = "enterBackground";
			ShakeLockouter.unlockInProgress = false;
			Intent lockIntent = new Intent(BaseMapActivity.this,
					LockoutActivity.class);
			startActivity(lockIntent);
		}
		// refreshing is set only by the lock handler, when the timeout fired while the process was
		// in the background.
		if (UserSession.getInstance().refreshing && !userSession.premium && BlPasswordManager.isPasswordRequired()) {

			FileLog.write("Time is over, and app is back from backgroud, it's time to lock screen\n");
			userSession.backupPath = "systemTimeout";
			ShakeLockouter.unlockInProgress = false;
			Intent lockIntent = new Intent(BaseMapActivity.this,
					LockoutActivity.class);
			startActivity(lockIntent);
		}
		UserSession.getInstance().refreshing = false;
		ShakeLockouter.unlockInProgress = false;

	}

	/**
	 * here we detect if app is in background
	 */
	@Override
	public void onStop() {
		// The flag is raised only when the whole process is in the background, not just this
		// screen, so moving between the app's own screens does not lock.
		super.onStop();
		if (AppStateUtil.isProcessInBackground(this, "MainActivity")) {
			// app is in background
			ShakeLockouter.unlockInProgress = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		focusLost = !hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Reads autoLockTime in minutes: 5 gives 5 * 60 * 1000 = 300000 ms, computed in int before it
	 * is stored in the long field. removeMessages first keeps at most one lock message pending.
	 * Without chat settings nothing changes.
	 */
	public void startLockTimer() {
		Logger.logError(tag, "setlock=====" + lockTimeout);
		SecuritySettings chatSettings = UserSession.getInstance()
				.getChatSettings();
		if (chatSettings == null) {
			return;
		}

		int scheduleLockTime = chatSettings.autoLockTime;

		// Zero or negative turns the timer off: lockTimeout goes to 0 and a pending lock is removed.
		if (scheduleLockTime > 0) {
			lockTimeout = scheduleLockTime * 60 * 1000;
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3,
					lockTimeout);
			Logger.logError("TAG", "send WHAT_LOCK_TIME event");
		} else {
			lockTimeout = 0;
			lockHandler.removeMessages(3);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Each key event restarts the countdown, so the lock fires only after lockTimeout ms with
		// no key or touch input.
		if (lockTimeout > 0) {
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3,
					lockTimeout);
			Logger.logError("TAG", "send WHAT_LOCK_TIME event");
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches restart the countdown in the same way as key events.
		if (lockTimeout > 0) {
			lockHandler.removeMessages(3);
			lockHandler.sendEmptyMessageDelayed(3,
					lockTimeout);
			Logger.logError("TAG", "send WHAT_LOCK_TIME event");
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logError(tag, "Base baidu map activity create");
		// Setting this on creation as well as in onResume gives the lock handler an activity to
		// start from before the first resume.
		currentActivity = this;

		IntentFilter sensorFilter = new IntentFilter(
				"android.intent.action.SENSOR_START");
		// Not exported, so only broadcasts from inside the app reach the receiver. The
		// registration is paired with unregisterReceiver in onDestroy.
		ContextCompat.registerReceiver(this, sensorReceiver, sensorFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		ActivityStack.getInstance().add(this);
	}

	/**
	 * Initialised with the instance, so it exists before onCreate registers it.
	 */
	public BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SENSOR_START")) {// sensor
				startLockTimer();
			}
		};
	};

	@Override
	public void onDestroy() {
		ActivityStack.getInstance().remove(this);
		Logger.logError(tag, "Base baidu map activity destroy");
		unregisterReceiver(sensorReceiver);
		// Only the current activity cancels the pending lock and clears the reference, so
		// destroying a screen behind it leaves the foreground timer running.
		if (currentActivity == this) {
			lockHandler.removeMessages(3);
			currentActivity = null;
		}
		super.onDestroy();
	}
}
