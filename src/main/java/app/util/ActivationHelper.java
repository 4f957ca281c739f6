/*
 * Decides whether the app counts as activated and launches other installed packages. In the vault
 * package, activation depends on which other packages are present; elsewhere it is a stored flag
 * that markActivated sets.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import app.telvivex.db.PreferenceStore;

public class ActivationHelper {
	public static boolean checkActivated(Context ct) {
		boolean isActived = false;

		// The vault package is activated only while hasOtherExApp reports false.
		if (AppInstallUtil.isVaultPackage(ct)) {
			if (AppInstallUtil.hasOtherExApp(ct)) {
				isActived = false;
			} else {
				isActived = true;
			}
		} else {
			isActived = PreferenceStore.getFlag("Active_ga", ct);
		}
		return isActived;
	}

	public static void markActivated(Context ct) {
		PreferenceStore.putBoolean2("Active_ga", true, ct);
	}

	// 启动
	public static void launchApp(Context ct, String pkg) {
		try {
			Intent intent = ct.getPackageManager().getLaunchIntentForPackage(pkg);
			ct.startActivity(intent);

		} catch (Exception ex) {
		}
	}

	/**
	 * Tries three package names in a fixed order and launches the first one installed; true means
	 * a launch was attempted, since launchApp swallows its failures.
	 */
	public static boolean launchAvailableApp(Context ct) {
		if (AppInstallUtil.isVaultPackage(ct)) {
			if (AppInstallUtil.isPackageInstalled(ct, "ws.cysano.exim")) {
				launchApp(ct, "ws.cysano.exim");
				return true;
			} else if (AppInstallUtil.isPackageInstalled(ct, "ws.cysano.exprivatecall")) {
				launchApp(ct, "ws.cysano.exprivatecall");
				return true;

			} else if (AppInstallUtil.isPackageInstalled(ct, "ws.cysano.exsafebox")) {
				launchApp(ct, "ws.cysano.exsafebox");
				return true;
			}

		}
		return false;
	}

	public static boolean isSupported(Context ct, String pkg) {
		return true;
	}

}
