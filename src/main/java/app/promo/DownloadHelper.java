package app.promo;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import app.config2.StoragePaths;
import app.session.UserSession;
import app.util.AppInstallUtil;

import java.io.File;

public class DownloadHelper {
	/**
	 * This path ends with a separator, so a file name can be appended directly.
	 */
	public static final String DOWNLOAD_DIR = StoragePaths.basePath +
							"appdownload" + File.separator;
	
	/**
	 * Downloads the apk from the given url using DownloadManager over wifi only,
	 * hidden from the downloads UI and without a running notification.
	 */
	public static long downloadApkInBackground(Context context, String url, String apkName) {
		// Returns -1 when no context is available, url or apkName is null, or external storage is
		// not mounted. Otherwise it returns the DownloadManager id.
		if (context == null) {
			context = UserSession.getInstance().getAppContext();
			if (context == null) {
				return -1;
			}
		}
		
		if (url == null) {
			return -1;
		}
		
		if (apkName == null) {
			return -1;
		}
		
        String downloadDirectory = "";
        String outputFile = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			downloadDirectory = getDownloadDir();
			File download = new File(downloadDirectory);
			if (!download.exists()) {
				download.mkdirs();
			}
			
			// For apkName "foo" this gives DOWNLOAD_DIR + "foo.apk".
			outputFile = downloadDirectory + apkName +".apk";
		} else {
			return -1;
		}
		
		// Any earlier file at that path is removed before the new download is enqueued.
		deleteFile(outputFile);
		
		DownloadManager downloadManager = (DownloadManager)context.
				getSystemService(Context.DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setDestinationUri(Uri.fromFile(new File(outputFile)));
		request.setVisibleInDownloadsUi(false);
		request.setShowRunningNotification(false);
		
		return downloadManager.enqueue(request);
	}
	
	/**
	 * Downloads the apk from the given url using DownloadManager over wifi or mobile network,
	 * visible in the downloads UI.
	 */
	public static long downloadApkWifi(Context context, String url, String apkName) {
		// The -1 rules are the same as in downloadApkInBackground, but the file goes to
		// StoragePaths.apkDownloadPath instead of DOWNLOAD_DIR.
		if (context == null) {
			context = UserSession.getInstance().getAppContext();
			if (context == null) {
				return -1;
			}
		}
		
		if (url == null) {
			return -1;
		}
		
		if (apkName == null) {
			return -1;
		}
		
        String downloadDirectory = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			downloadDirectory = StoragePaths.apkDownloadPath;
			File download = new File(downloadDirectory);
			if (!download.exists()) {
				download.mkdirs();
			}
		} else {
			return -1;
		}
		
		String outputFile = downloadDirectory + apkName +".apk";

		deleteFile(outputFile);
		
		DownloadManager downloadManager = (DownloadManager)context.
				getSystemService(Context.DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | 
				DownloadManager.Request.NETWORK_MOBILE);
		request.setDestinationUri(Uri.fromFile(new File(outputFile)));
		request.setVisibleInDownloadsUi(true);
		// The running notification is requested only for the vault package.
		if (AppInstallUtil.isVaultPackage(context)) {
			request.setShowRunningNotification(true);
		}
		
		return downloadManager.enqueue(request);
	}
	
	/**
	 * Start up an activity with the given parameter apkPath to install the apk.
	 */
	public static void openApk(Context context, String apkPath) {
		if (context == null) {
			context = UserSession.getInstance().getAppContext();
			if (context == null) {
				return;
			}
		}
		
		// Does nothing when storage is not mounted or the file is missing.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File apkFile = new File(apkPath);
			if (!apkFile.exists()) {
				return;
			}
			Intent intent = new Intent();
			// This flag is needed because context may be the application context, and starting an
			// activity from a non-Activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apkFile),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
	
	/**
	 * Delete the file in the given filePath
	 */
	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			return;
		}
		// The result of delete is ignored.
		file.delete();
	}
	
	public static final String getVaultPrefix() {
		return "myAppVault_";
	}

	public static final String getAppPrefix() {
		return "myApp_";
	}
	
	public static final String getDownloadDir() {
		return DOWNLOAD_DIR;
	}
	
	public static final String getSimpleVersionUrl() {
		return System.getProperty("version.url", "http://www.myapp.example/d/simple_version_redirect.html");
	}
	
	public static final String getUpdateUrl() {
		return System.getProperty("update.url", "http://www.myapp.example/d/simple_version_update_normal_redirect.html");
	}
}
