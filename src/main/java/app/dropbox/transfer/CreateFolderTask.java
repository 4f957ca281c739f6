/*
 * Creates a Dropbox folder off the main thread, then fetches metadata for the new folder's parent.
 * That entry is delivered to the callback on the UI thread. After a DropboxException the callback
 * receives null instead.
 */
package app.dropbox.transfer;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import app.util.Logger;

import java.io.File;

public class CreateFolderTask extends AsyncTask<String, Void, Entry> {

	public DropboxAPI<AndroidAuthSession> dropbox;
	public DropboxHelper.FolderInfoCallback callback;

	public CreateFolderTask(DropboxHelper.FolderInfoCallback callback, DropboxAPI<AndroidAuthSession> dropbox) {
		this.callback = callback;
		this.dropbox = dropbox;
	}

	@Override
	public Entry doInBackground(String... params) {
		Entry entry = null;
		String newFolder = params[0];
		try {

			// Create folder.
			dropbox.createFolder(newFolder);
			File file = new File(newFolder);
			// Lists the parent rather than the new folder, with a limit of 1000 and children
			// included, so the result reflects the parent's refreshed contents.
			entry = dropbox.metadata(file.getParent(), 1000, null, true, null);
		} catch (DropboxException e) {
			Logger.logError("CreateFolderAsynTask", "Error");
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
