/*
 * Prepares a download directory and passes an APK URL to the Android DownloadManager. The request
 * allows mobile and Wi-Fi networks and is visible in the downloads UI. The returned download id is
 * stored in preferences under download_apk_id.
 */
package app.apk.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.config2.StoragePaths;
import app.telvivex.db.PreferenceStore;
import app.session.UserSession;
import app.util.FileUtils;

import java.io.File;

public class ApkDownloadManager {

	/**
	 * Creates the configured download directory when it is absent. FileUtils.initDirectory is then
	 * called on its path in either case.
	 */
	public static void ensureDownloadDir() {
		File file = new File(StoragePaths.downloadPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		FileUtils.initDirectory(file.getPath());
	}

	public static void enqueueDownload(Context context, String apkName) {

		// get context
		if (null == context) {
			context = UserSession.getInstance().getAppContext();
		}
		if (null == context) {
			return;
		}

		// check external storage
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		// ensure download dir
		ensureDownloadDir();

		// The destination is a fixed file name in the download directory, so every enqueue targets
		// the same path.
		String path = StoragePaths.downloadPath + "CysaNo.apk";
		
		// get DownloadManager
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		Uri uri = Uri.parse(apkName);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		request.setDestinationUri(Uri.fromFile(new File(path)));
		request.setVisibleInDownloadsUi(true);
		// add download queue
		long downLoadApkId = dm.enqueue(request);

		// Each enqueue overwrites the id stored by the previous one.
		PreferenceStore.putLong2("download_apk_id",  downLoadApkId, context);
	}
}
