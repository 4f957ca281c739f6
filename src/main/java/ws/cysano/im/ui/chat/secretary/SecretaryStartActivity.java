/*
 * Acts as an invisible trampoline that the secretary notification opens. Each time it resumes it
 * picks a destination from the shared UserSession state, starts it and finishes itself, so it
 * never stays on screen.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.session.UserSession;
import app.util.AppInstallUtil;
import app.util.Logger;

import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;
import ws.cysano.im.ui.login_registe.WelcomeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class SecretaryStartActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Order matters here. Without a proxy, go to WelcomeActivity in a new task. When not
	 * landscape, go to WelcomeActivity and clear the top. While a call is in progress, go to
	 * EmptyActivity. Otherwise go to MainActivity.
	 */
	public final void toTargetActivityByStatus(Context context) {
		Intent intent = new Intent();
		UserSession userSession = UserSession.getInstance();
		if (!userSession.isUsingProxy) {
			Logger.logDebug("s", " to WelcomeActivity.class");
			intent.setClass(context, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (!userSession.isLandscape) {
			Logger.logDebug("s", " to SignInActivity.class");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(context, WelcomeActivity.class);
		} else {
			if (UserSession.getInstance().getBillingHelper().isBusy()) {
				Logger.logDebug("s", "to blank activity");
				// No task flags are set here because the context passed in from onResume is this
				// activity.
				intent.setClass(context, EmptyActivity.class);
			} else {
				Logger.logDebug("s", " to MainActivity.class");
				// For that package a loaded session is marked unloaded before MainActivity opens.
				if (AppInstallUtil.isExcmnPackage(this)) {
					if (UserSession.getInstance().isLoaded) {
						UserSession.getInstance().isLoaded = false;
					}
				}

				intent.setClass(context, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		context.startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Routing happens on every resume and finish follows at once, so returning to this
		// activity reroutes rather than showing an empty screen.
		toTargetActivityByStatus(this);
		finish();
	}

}
