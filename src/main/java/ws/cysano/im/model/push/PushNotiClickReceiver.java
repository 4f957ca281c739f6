/*
 * Responds to a notification-click broadcast by choosing which activity to open. It first requires
 * ActivationHelper to report the app activated and cancels vibration. Then it branches on three
 * things: whether the app is in the foreground, whether KexinApp.sessionStarted is set, and
 * msgType. Call types 6 and 252, and in the foreground any type but 253, get a PendingCallInfo
 * stored in UserSession.themeConfig before WelcomeActivity starts. Type 253 opens MainActivity
 * when the session is landscape.
 */
package ws.cysano.im.model.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.session.UserSession;
import j.a.a.g.model.CallState;
import j.a.a.g.model.PendingCallInfo;
import app.phone.number.PhoneNumberParser;
import app.util.ActivationHelper;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.VibratorUtils;

import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.call.CallMsgManage;
import ws.cysano.im.ui.login_registe.WelcomeActivity;

/**
 * Handles the push notifications when the notification has been clicked
 * 
 */
public class PushNotiClickReceiver extends BroadcastReceiver {	
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an Activity.
	 */
	public final void launchWelcomeActivity(Context context) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		intent.setClass(context, WelcomeActivity.class);
		context.startActivity(intent);	
	}

	/**
	 * MainActivity opens only when a session exists and isLandscape is set; otherwise the result
	 * matches launchWelcomeActivity.
	 */
	public final void launchMainOrWelcome(Context context) {
		UserSession session = UserSession.getOrCreate(context);
		if (session != null && session.isLandscape) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(context, WelcomeActivity.class);
			context.startActivity(intent);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent1) {
		// Clicks are ignored entirely until the app is activated.
		if(!ActivationHelper.checkActivated(context)) {
			return ;
		}

		Logger.info("PushNotiClickReceiver", "***PushNotiClickReceiver = onReceive***");
		VibratorUtils.cancelVibration();
		
		String msgType = intent1.getStringExtra("msgType");
		String kexinId = intent1.getStringExtra("kexinId");
		String meta = intent1.getStringExtra("meta");

		if (!AppStateUtil.isAppInForeground(context)) { // App is in background

			Logger.debug("PushNotiClickReceiver", "packageName = " + context.getPackageName());
			Logger.debug("PushNotiClickReceiver", "app background");

			// If KexinApp is running
			if (KexinApp.sessionStarted) {
				Logger.debug("PushNotiClickReceiver", "app running");
				// If MSG_TYPE is not for call, just launch the app
				if (!msgType.equals("6") && !msgType.equals("252")) {

					if ("253".equals(msgType)) {
						launchMainOrWelcome(context);
					} else {
						launchWelcomeActivity(context);
					}
					Logger.debug("PushNotiClickReceiver", "launch app :" + msgType);
				} else {
					// If any of the five CallState flags is set, the call click is dropped.
					CallState callState = UserSession.getInstance().getBillingHelper();
					if (callState.acStatus || callState.acView || callState.aaView || callState.sCall
							|| callState.apCalling) {
						Logger.debug("PushNotiClickReceiver", "push call ignored -- in calling");
						return;
					}

					// if push call type is pstn & current session phone is not pstn assigned
					if (msgType.equals("252")) {
						// A type 252 click continues only if PhoneNumberParser finds the session's
						// telviVex number usable.
						boolean pstnPhone = new PhoneNumberParser().isNumberUsable(UserSession.getInstance().statusStore.telviVex);
						if (!pstnPhone) {
							Logger.debug("PushNotiClickReceiver", "pstn push call ignored -- phoneAssignedToPsw:" + pstnPhone);
							return;
						}
					}

					// For type 6, meta is passed to CallMsgManage before the pending call is
					// stored.
					if (msgType.equals("6")) {
						CallMsgManage.getInstance().remoreCallInvite(meta);
					}
					Intent intent = new Intent();

					// The pending call is stored in themeConfig before WelcomeActivity is started.
					PendingCallInfo callInfo = new PendingCallInfo(msgType, kexinId, meta, true);
					UserSession.getInstance().themeConfig = callInfo;
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, WelcomeActivity.class);
					context.startActivity(intent);
				}
			} else {
				// If KexinApp is not running
				Logger.debug("PushNotiClickReceiver", "app not running:" + context.getPackageName());

				// If MSG_TYPE is for call, put params into userSession
				if (msgType.equals("6") || msgType.equals("252") ) {
					// When the session is not running, only call types store pending info, but
					// every type opens WelcomeActivity.
					PendingCallInfo callInfo = new PendingCallInfo(msgType, kexinId, meta, true);
					UserSession.getInstance().themeConfig = callInfo;
				}
				// Then launch the welcome activity for calls and non-calls alike
				Intent intent = new Intent();
				intent.setClass(context, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		} else { // If App is in foreground
			Logger.debug("PushNotiClickReceiver", "app foreground");

			String ownerId = meta;
			// In the foreground, a click with null meta is dropped for every type, including 253.
			if (ownerId == null) {
				Logger.debug("PushNotiClickReceiver", "meta empty");
				return;
			}

			if (msgType.equals("6")) {
				CallMsgManage.getInstance().remoreCallInvite(meta);
			}

			// Unlike the background path, every foreground type except 253 stores a
			// PendingCallInfo. For example, a type 250 click stores one here, but in the
			// background it only opens WelcomeActivity.
			if ("253".equals(msgType)) {
				launchMainOrWelcome(context);
			} else {
				Intent intent = new Intent();

				PendingCallInfo callInfo = new PendingCallInfo(msgType, kexinId, meta, true);
				UserSession.getInstance().themeConfig = callInfo;

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(context, WelcomeActivity.class);
				context.startActivity(intent);
			}
		}
	}	
}
