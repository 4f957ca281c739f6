/*
 * Downloads a zipped database backup from cloud storage, unzips it, and copies the extracted
 * database into the app's databases directory. run builds the paths and calls downloadDatabase,
 * which calls restoreDatabase to unzip the archive and then delete it. The outcome goes to the
 * handler as message 11 on failure or 12 on success. dismissDialog closes the progress dialog only
 * on the session-check exit.
 */
package app.backup.notify;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;

import app.session.UserSession;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.util.LoadingDialog;
import app.util.TelviVexUtil;
import app.util.ZipUtil;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;

public class BackupDownloadThread extends Thread {
	public Handler handler;
	public LoadingDialog progressDialog;
	public Activity activity;

	public BackupDownloadThread(Handler handler,Activity activity, LoadingDialog progressDialog) {
		this.handler = handler;
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	public final boolean downloadDatabase(String path, String restoreFilePath,String dbName, String zipDatabaseName) {
		UserSession userSession = UserSession.getInstance();
		// Only a session whose isSecondaryNumber is 2 proceeds. Any other value dismisses the
		// dialog and reports failure.
		if(userSession.isSecondaryNumber != 2){
			dismissDialog();
			return false;
		}
		String fileDir =path + zipDatabaseName;
		String srcDirPath =StorageConfig.otherDirPath + zipDatabaseName;
		boolean isSuccess = Jucore.getInstance().getS3StorageInstance()
				.DownloadFileFromCloud(fileDir,srcDirPath, "", "", "", StorageConfig.bindedEmail, StorageConfig.emptyTextOne);
		if(isSuccess){
			File outFile = new File(fileDir);
			// A zero-length download counts as failure, and nothing is unzipped.
			if(outFile.length() > 0){
				restoreDatabase(path, dbName, zipDatabaseName);
				File inFile = new File(path+dbName);
				// restoreDatabase swallows unzip errors, so this existence check is what detects a
				// failed extraction.
				if(!inFile.exists()){
					return false;
				}
				TelviVexUtil.copyFile(path+dbName,restoreFilePath+dbName);
				// The extracted file is deleted after copying, leaving only the copy under
				// restoreFilePath.
				inFile.delete();
				return true;
			}
		}
		return false;
	}

	public final String restoreDatabase(String path, String dbName, String zipDatabaseName){
		String zipDatabaseFileDir = path+zipDatabaseName;
		String databaseFileDir = path+dbName;
		try {
			File zipFile = new File(zipDatabaseFileDir);
			ZipUtil.unzip(zipFile, path);
			// The archive is deleted only if unzip did not throw.
			zipFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns the expected database path whether or not extraction worked.
		return databaseFileDir;
	}
	
	public final void dismissDialog() {
		Dialog dialog = progressDialog;
		if (dialog != null && dialog.isShowing()) {
			// Skips dismissing when the activity is finishing.
			if (!activity.isFinishing()) {
				progressDialog.dismiss();
			}
		}
	}

	public void run() {
		super.run();
		String pathRoot = StoragePaths.internalRoot;
		// This is the package's private databases directory, the destination for the restored
		// file.
		String restoreFilePathRoot = "/data/data/" + activity.getApplicationContext().getPackageName() + "/databases/";
		TelviVexUtil.ensureDirExists(pathRoot);
		//if context is destroyed,then stop thread.
		if(activity.isFinishing()){
			return;
		}
		boolean isSuccess = downloadDatabase(pathRoot, restoreFilePathRoot,"BTL_2015.db",StorageConfig.btlDbZipName);
		if (!isSuccess) {
			handler.sendEmptyMessage(11);
		} else {
			handler.sendEmptyMessage(12);
		}
	}

}
