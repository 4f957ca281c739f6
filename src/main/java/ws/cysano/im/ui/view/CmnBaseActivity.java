/*
 * Base activity that logs each lifecycle step, registers each instance with ActivityStackFinisher
 * in onCreate and removes it in onDestroy, and on every resume checks shared UserSession state for
 * a call screen that should take over. handlePendingCall reads themeConfig from the UserSession
 * singleton. For two message types it starts a call screen, clears themeConfig and finishes this
 * activity. onResume then reads the billing helper's icb value and may start one of two
 * incoming-call screens. onCreate finishes the activity at once when no session has started,
 * unless the conditions described there let it stay open.
 */
package ws.cysano.im.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.telvivex.db.KexinUserTable;
import app.call.intercept.ShakeLockouter;
import app.session.ActivityStackFinisher;
import app.session.UserSession;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.Logger;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.call.RemoteAnswerCallActivity;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class CmnBaseActivity extends Activity {
	public static String TAG = "BaseActivity";

	/**
	 * Does nothing while themeConfig is null. Otherwise it reads msgType, kexinId and meta once
	 * and branches on msgType.
	 */
	public final void handlePendingCall() {
		if(UserSession.getInstance().themeConfig != null) {
		  String msgType = UserSession.getInstance().themeConfig.msgType;
		  String kexinId = UserSession.getInstance().themeConfig.kexinId;
		  String meta = UserSession.getInstance().themeConfig.meta;
			if (msgType != null) {
				/**
				 * 6: remote call, 252: private number call
				 */
				if (msgType.equals("6")) {
					// The invite is handed the raw meta string before the answer screen is
					// started.
					CallMsgManage.getInstance().remoreCallInvite(meta);
					Intent receiveCallIntent = new Intent(this, RemoteAnswerCallActivity.class);
					receiveCallIntent.putExtra("msgType", msgType);//6
					receiveCallIntent.putExtra("kexinId", kexinId);
					receiveCallIntent.putExtra("meta", meta);
					// Only this branch sets NEW_TASK; the 252 branch starts its screen without
					// flags.
					receiveCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(receiveCallIntent);
					// Cleared before finishing, so the next resume of any activity built on this
					// class does not start the same call screen again.
					UserSession.getInstance().themeConfig = null;
					finish();
				} else if (msgType.equals("252")) {
					Intent intent;
					intent = new Intent(this, PrivateReceiveCallActivity.class);
					intent.putExtra("launchState", "pushCall");
					intent.putExtra("meta", meta);
					startActivity(intent);
					UserSession.getInstance().themeConfig = null;
					finish();
				}
			}
			
			// Runs whenever themeConfig was non-null, whether or not a call screen was started.
			// For a msgType other than "6" or "252", themeConfig is not cleared, so the same check
			// repeats on the next resume.
			UserSession.getInstance().isWifiOnly = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logInfo("#### UI SWITCH #### onCreate", getLocalClassName() + "," + getPackageName());

		// The class name is relative to the package, so the contains check matches any activity
		// whose name includes WelcomeActivity.
		String name = getLocalClassName();

		if (!KexinApp.sessionStarted) {
			if (!name.contains("WelcomeActivity")) {
				int count = KexinUserTable.countAll(this);
				// The activity stays open only when isOnlyExcmnInstalled returns true and the user
				// table has no rows. Either condition failing finishes it.
				if (!AppInstallUtil.isOnlyExcmnInstalled(this) || count > 0) {
					Logger.logInfo("finished cause no initialization!", name);
					// finish() does not return early, so the activity is still added to
					// ActivityStackFinisher below.
					finish();
				}
			}
		} else {
			UserSession session = UserSession.getInstance();
			// Only reached once a session has started. isLoaded is set only when isLandscape is
			// true and is never cleared here.
			if (session.isLandscape) {
				session.isLoaded = true;
			}
		}

		// Paired with remove in onDestroy, so finished activities also leave the stack.
		ActivityStackFinisher.getInstance().add(this);
	}

	@Override
	public void onDestroy() {
		Logger.logInfo("#### UI SWITCH #### onDestroy", getLocalClassName() + "," + getPackageName());
		ActivityStackFinisher.getInstance().remove(this);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logInfo("#### UI SWITCH #### onPause", getLocalClassName() + "," + getPackageName());
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo("#### UI SWITCH #### onResume ", getLocalClassName() + "," + getPackageName());
		// If handlePendingCall calls finish(), execution continues and the icb check below still
		// runs in the same call.
		handlePendingCall();
		
		UserSession session = UserSession.getInstance();
		// Zero means no call. Values other than 1 and 2 do nothing. Nothing here resets icb, so
		// the call screen is started again on each resume while it stays 1 or 2.
		if (session.getBillingHelper().icb != 0) {
			if (1 == session.getBillingHelper().icb) {
				Intent receiveCallIntent = new Intent(this, ReceiveCallActivity.class);
				Friend f = session.currentFriend;
				// With no current friend, nothing is launched and the rest of onResume is skipped.
				if (f == null) {
					Logger.logInfo("CmnBaseActivity", "KexinData.getInstance().callFriend is null");
					return;
				}
				f.printInfo();
				receiveCallIntent.putExtra("friend", f);


				receiveCallIntent.putExtra("notification", session.hasVerifiedNumber);
				receiveCallIntent.putExtra("callLog", session.pendingMessage);

				// The screen starts in a new task and is kept out of the recent-apps list.
				receiveCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(receiveCallIntent);
			} else if (2 == session.getBillingHelper().icb) {
				Intent intent = new Intent(this, PrivateReceiveCallActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// Unlike handlePendingCall, which passes "pushCall", launchState here comes from
				// the session's lastMessage.
				intent.putExtra("launchState", session.lastMessage);
				startActivity(intent);
			}

		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.logInfo("#### UI SWITCH #### onStart", getLocalClassName() + "," + getPackageName());
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.logInfo("#### UI SWITCH #### onStop", getLocalClassName() + "," + getPackageName());

		// The unlock flag is set only when the process is in the background as this activity
		// stops, and locking in the background is enabled.
		if (AppStateUtil.isProcessInBackground(this, TAG)) {
			if (ShakeLockouter.needLockInBg) {
				ShakeLockouter.unlockInProgress = true;
			}
		}
	}
}
