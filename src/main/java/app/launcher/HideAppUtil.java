/*
 * Stores the app launch key and switches whether the launcher entry activity is enabled. The key
 * is saved encrypted, with a text prefix, in SettingTable. When no setting exists, reading falls
 * back to a plain PreferenceStore value. Hiding disables the launcher activity and asks the
 * launcher to remove its shortcut; showing re-enables the activity but does not add a shortcut
 * back.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.burnerline.R;

public class HideAppUtil {
	public static boolean isHidden() {
		return UserSession.getInstance().getChatSettings().hideMode;
	}

	public static String getLaunchKey(Context context) {
		String launchKeyIn = SettingTable.getStringSetting("appLaunchKey", context);
		String launchKeyOut = "";
		// An empty setting falls back to the PreferenceStore value, which is returned without
		// decryption.
		if (TextUtil.isEmpty(launchKeyIn)) {
			launchKeyOut = PreferenceStore.getString("appLaunchKey", context);
		} else {
			// Strips the prefix that saveLaunchKey adds before decrypting. replace removes every
			// occurrence, not just the leading one.
			launchKeyIn = launchKeyIn.replace("encrypt1V", "");

			LocalCrypto localCrypto = new LocalCrypto();
			launchKeyOut = localCrypto.decryptTextDefault(launchKeyIn);
		}

		return launchKeyOut;
	}

	public static boolean saveLaunchKey(String launchKeyIn, Context context) {
		if (launchKeyIn == null) {
			return false;
		}

		LocalCrypto localCrypto = new LocalCrypto();
		String launchKeyOut = localCrypto.encryptTextDefault(launchKeyIn);
		launchKeyOut = "encrypt1V" + launchKeyOut;
		SettingTable.saveSetting("appLaunchKey", launchKeyOut, context);
		return true;
	}

	/**
	 * Clears by saving an encrypted empty string, so the stored setting stays non-empty and
	 * getLaunchKey takes the decrypt path.
	 */
	public boolean clearLaunchKey(Context context) {
		return saveLaunchKey("", context);
	}

	// hide application
	public void hideApp(Context context) {
		ComponentName componentName = new ComponentName(context.getPackageName(),
				"ws.cysano.im.ui.login_registe.LauncherActivity");
		PackageManager packageManager = context.getPackageManager();
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		packageManager.setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		removeShortcut(context);
		Logger.logInfo("HideAppUtil", "HideApp!");
	}

	// show application
	public void showApp(Context context) {
		ComponentName componentName = new ComponentName(context.getPackageName(),
				"ws.cysano.im.ui.login_registe.LauncherActivity");
		PackageManager packageManager = context.getPackageManager();
		packageManager.setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Logger.logInfo("HideAppUtil", "ShowApp!");
	}

	/**
	 * Remove the shortcut from desktop
	 */
	public static void removeShortcut(Context context) {
		// Broadcasts the launcher's uninstall-shortcut action, matching the shortcut by the app
		// name and by an ACTION_MAIN intent for the launcher activity.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		String title = context.getString(R.string.app_name);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

		String pkg = context.getPackageName();
		final String cls = "ws.cysano.im.ui.login_registe.LauncherActivity";
		ComponentName comp = new ComponentName(pkg, cls);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		context.sendBroadcast(shortcut);
	}

}
