/*
 * Records whether two messaging packages are installed by scanning every installed package, and
 * sends plain text through the com.whatsapp package.
 */
package app.ui.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.util.List;

import ws.cysano.burnerline.R;

public class ShareHelper {

	/**
	 * Shared static flags; they stay false until detectInstalledApps runs and reflect only its
	 * most recent scan.
	 */
	public static boolean hasWhatsApp = false;
	public static boolean hasMessenger = false;

	public static void detectInstalledApps(Context context) {
		// Reset first so an app removed since the last scan is no longer reported.
		hasWhatsApp = false;
		hasMessenger = false;
		List<PackageInfo> pakageInfoList = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo packageInfo : pakageInfoList) {
			String pkg = packageInfo.applicationInfo.packageName;
			if ("com.whatsapp".equals(pkg)) {
				hasWhatsApp = true;
			}
			if ("com.facebook.orca".equals(pkg)) {
				hasMessenger = true;
			}
		}
	}

	public static void shareViaWhatsApp(String text, Context context) {
		Intent waIntent = new Intent();
		waIntent.setPackage("com.whatsapp");
		waIntent.setAction(Intent.ACTION_SEND);
		waIntent.putExtra(Intent.EXTRA_TEXT, text);
		waIntent.setType("text/plain");
		try {
			context.startActivity(waIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.error_no_whatsapp, Toast.LENGTH_LONG).show();
		}
	}

}
