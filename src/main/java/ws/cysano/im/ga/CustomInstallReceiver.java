/*
 * Handles a broadcast by reading its "referrer" string extra, logging it to both the app logger
 * and the Android log with the intent action, and saving it in preferences under the key
 * "installRefer".
 */
package ws.cysano.im.ga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.telvivex.db.PreferenceStore;
import app.util.Logger;

public class CustomInstallReceiver extends BroadcastReceiver {
	private static final String TAG = "CustomInstallReceiver";

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onReceive(Context context, Intent intent) {
		String value = intent.getStringExtra("referrer");
		Logger.logInfo(TAG, intent.getAction() + " value = " + value);
		Log.i(TAG, intent.getAction() + " value = " + value);
		PreferenceStore.putString("installRefer", value, context);
	}
}
