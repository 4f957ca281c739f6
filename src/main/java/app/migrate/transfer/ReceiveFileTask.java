/*
 * Copies a content URI taken from an Intent into a zip file under the app's external files
 * directory, checks the file's length against the expected size, unzips it, and reports progress,
 * failure or success to the migration screen. doInBackground runs copyFromUri on a worker thread.
 * Updates go through publishProgress to onProgressUpdate on the UI thread, where -100 means
 * failure and 100 means done; any other value only moves the progress bar. RssGlobals.enabled is
 * set true in onPreExecute and false on construction, on failure, on success and in onPostExecute.
 */
package app.migrate.transfer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.analytics.DtAnalytics;
import app.config2.StoragePaths;
import app.download.DownloadTaskHandler;
import app.util.Logger;
import app.util.ZipUtil;
import lockscreen.RssGlobals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ws.cysano.burnerline.R;

/**
 * copy file with FileDescriptor.
 */
public class ReceiveFileTask extends AsyncTask<Long, Integer, Integer> {
	public Activity activity = null;
	public ProgressBar progressBar = null;
	public TextView statusText = null;
	public LinearLayout resultLayout;
	public RelativeLayout buttonLayout;
	public Button retryButton;
	public final long MAX_PROGRESS = 100;
	public long lastProgress = 0;
	/**
	 * Sentinel progress value that onProgressUpdate treats as failure.
	 */
	public int failedCode = -100;
	public boolean running = false;
	/**
	 * Byte length the received file must have. isSizeValid compares it with the written file, and
	 * publishCopyProgress divides by it.
	 */
	public long expectedSize = 0;
	/**
	 * Last percentage published, so repeated reads within the same percent post no update.
	 */
	public int lastPercent = -1;
	
	public ReceiveFileTask(Activity activity, ProgressBar progressBar,
			TextView text, LinearLayout resultLayout, RelativeLayout buttonLayout, Button retryButton, 
			long fileLength, Intent intent) {
		super();
		this.activity = activity;
		this.progressBar = progressBar;
		this.statusText = text;
		this.resultLayout = resultLayout;
		this.buttonLayout = buttonLayout;
		this.retryButton = retryButton;
		running = false;
		lastProgress = 0;
		RssGlobals.enabled = false;
		this.expectedSize = fileLength;
		this.intent = intent;
	}

	public Intent intent = null;

	@Override
	public Integer doInBackground(Long... params) {
		String msg = "cmn receive file start ";
		Logger.logInfo("CmnReceiveFile", msg);
		int ret = this.copyFromUri();
		return ret;
	}

	/**
	 * A null file, or any length other than expectedSize, counts as invalid.
	 */
	public final boolean isSizeValid(File file) {
		if (null != file && this.expectedSize == file.length()) {
			return true;		
		}
		return false;
	}

	@Override
	public void onPostExecute(Integer result) {
		RssGlobals.enabled = false;
		super.onPostExecute(result);
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		int newProgress = values[0];
		if (failedCode == newProgress) {
			RssGlobals.enabled = false;
			this.statusText.setText(activity.getString(R.string.migrate_third_step_progress_failed));
			this.retryButton.setText(activity.getString(R.string.Key_6093_migrate_again_step_title));
			this.retryButton.setVisibility(View.VISIBLE);

			this.buttonLayout.setVisibility(View.VISIBLE);
			this.resultLayout.setVisibility(View.VISIBLE);
			// These views are looked up in the activity, so its layout must contain desc_1_tv and
			// desc_2_tv; otherwise setText and setVisibility throw a NullPointerException.
			TextView desc_1_tv = (TextView) activity.findViewById(R.id.desc_1_tv);
			desc_1_tv.setText(activity.getString(R.string.migrate_fourth_step_second_radio));
			View desc_2_tv = activity.findViewById(R.id.desc_2_tv);
			desc_2_tv.setVisibility(View.GONE);
			DtAnalytics.trackEventNoLabel("cme_to_cmn", "cmn_import_fail");
			Logger.logInfo("CmnReceiveFile", activity.getPackageName() + " onProgressUpdate data migrate failed!");
		} else if (MAX_PROGRESS == newProgress) {
			RssGlobals.enabled = false;
			this.statusText.setText(activity.getString(R.string.migrate_third_step_progress_done));
			progressBar.setProgress(newProgress);
			this.resultLayout.setVisibility(View.VISIBLE);
			this.buttonLayout.setVisibility(View.VISIBLE);
			this.retryButton.setVisibility(View.VISIBLE);
		} else {
			progressBar.setProgress(newProgress);
		}
		
	}

	public final int copyFromUri() {
		// Without a data URI nothing is copied or published, and 0 is returned.
		if (null == this.intent || null == this.intent.getData()) {
			return 0;
		}
		Uri uri = this.intent.getData();
		String fullPath = uri.getPath();
		Logger.logInfo("CmnReceiveFile", fullPath);
		AssetFileDescriptor desc = null;
 		InputStream instream = null;
 		FileOutputStream fos = null;
 		ContentResolver cr = null;
 		// Set to 0 after a completed copy whatever the size check or extraction result. Set to -1
 		// only when an exception is caught.
 		int copyRet = -1;
		try {
				cr = activity.getContentResolver();
				desc = cr.openAssetFileDescriptor(uri, "r");
				instream = desc.createInputStream();
				File externaleFilesDir = activity.getExternalFilesDir("cysano");
				File tmpfile = new File(externaleFilesDir, "all_copy.zip");
				// Any archive left from an earlier run is removed before writing.
				if (tmpfile.exists()) {
					tmpfile.delete();
				}
				fos = new FileOutputStream(tmpfile);
				byte[] buf = new byte[1024];
				int len = 0;
				long current = 0;
				while ((len = instream.read(buf)) != -1) {
					fos.write(buf, 0, len);
					current = current + len;
					this.publishCopyProgress(current);
				}
				fos.flush();
				instream.close();
				fos.close();
				if (this.isSizeValid(tmpfile)) {
					// extractZip reports its own failure; success is shown only after a whole extraction.
					if (this.extractZip()) {
						this.publishSuccess();
					}
					copyRet = 0;
				} else {
					this.publishFailure();
					copyRet = 0;
					DtAnalytics.trackEventNoLabel("cme_to_cmn", "cmn_import_fail_fileSize");
				}
		} catch (Exception e) {
				// Any exception thrown while opening, copying or checking the size lands here. The
				// failure state is shown, and the streams and the descriptor are closed.
				String msg = "r:-1 " + e.getLocalizedMessage();
				Logger.logInfo("CmnReceiveFile", msg);
				this.publishFailure();
				DtAnalytics.trackEventNoLabel("cme_to_cmn", "cmn_import_fail_rw_file");
				copyRet = -1;
				DownloadTaskHandler.closeQuietly(instream);
				DownloadTaskHandler.closeQuietly(fos);
				if (null != desc) {
					try {
						desc.close();
					} catch (IOException closeError) {
						Logger.logInfo("CmnReceiveFile", closeError.getLocalizedMessage());
					}
				}
		}
		return copyRet;
	}

	/**
	 * Unzips the archive written by copyFromUri into StoragePaths.extractPath. On an IOException
	 * it shows the failure itself and returns false, so the caller only has to publish success.
	 */
	public final boolean extractZip() {
		File externaleFilesDir = activity.getExternalFilesDir("cysano");
		File backupFile = new File(externaleFilesDir, "all_copy.zip");
		try {
			ZipUtil.unzip(backupFile, StoragePaths.extractPath);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			this.publishFailure();
			Logger.logInfo("CmnReceiveFile", e.getLocalizedMessage());
			return false;
		}
	}

	public final void publishFailure() {
		publishProgress(failedCode);
	}

	public final void publishSuccess() {
		publishProgress((int) MAX_PROGRESS);
	}

	public final void publishCopyProgress(long current) {
		// Example: with expectedSize 2048, after 1024 bytes percent is 0.5, giving 50, which is
		// published. After 2048 bytes it is 100, which the test below holds back. If expectedSize
		// is 0, the division gives Infinity, the cast yields Integer.MAX_VALUE and nothing is
		// published.
		float percent = (float) current / expectedSize;
		int percentInt = (int)( percent * 100 );
		// Values of 98 and above are never sent here, so the bar stops at 97 or below until
		// publishSuccess sends 100.
		if (98 > percentInt && this.lastPercent != percentInt) {
			this.lastPercent = percentInt;
			publishProgress(percentInt);
		}
	}

	@Override
	public void onPreExecute() {
		RssGlobals.enabled = true;
		// Resets the bar to 0 before the copy begins.
		publishProgress(0);
		super.onPreExecute();
	}

}
