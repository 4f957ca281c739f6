/*
 * Deletes a list of Dropbox paths in the background. It then reloads metadata for the folder given
 * at construction and hands that entry, or null, to the callback on the UI thread.
 */
package app.dropbox.transfer;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import app.util.Logger;

import java.util.ArrayList;

public class DeleteFilesTask extends AsyncTask<ArrayList<String>, Void, Entry> {

	public DropboxAPI<AndroidAuthSession> dropbox;
	public DropboxHelper.FolderInfoCallback callback;
	public String path;

	public DeleteFilesTask(DropboxHelper.FolderInfoCallback callback, DropboxAPI<AndroidAuthSession> dropbox, String path) {
		this.callback = callback;
		this.dropbox = dropbox;
		this.path = path;
	}

	@Override
	public Entry doInBackground(ArrayList<String>... params) {
		Entry entry = null;
		ArrayList<String> fileList = params[0];
		try {
			if (fileList != null) {

				for (String filepath : fileList) {
					// Each deletion has its own catch, so a failed path is logged and the loop
					// continues with the rest.
					try {
						dropbox.delete(filepath);
					} catch (DropboxException e) {
						Logger.logError("DeleteFilesAsynTask", "Error");
					}
				}
			}

			// Runs even when the list is null or every delete failed. If this call throws, the
			// callback receives null.
			entry = dropbox.metadata(path, 1000, null, true, null);
		} catch (DropboxException e) {
			Logger.logError("DeleteFilesAsynTask", "Error");
		}

		return entry;
	}

	@Override
	public void onPostExecute(Entry result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}

}
