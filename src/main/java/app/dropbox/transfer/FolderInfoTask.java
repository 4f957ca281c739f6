/*
 * Fetches the metadata of one remote path on a background thread and passes the resulting entry to
 * the callback on the UI thread. A blank path or a failed request yields null, and the callback
 * still receives that null.
 */
package app.dropbox.transfer;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import app.util.Logger;
import app.util.TextUtil;

public class FolderInfoTask extends AsyncTask<String, Void, DropboxAPI.Entry> {

	public DropboxHelper.FolderInfoCallback callback;
	public DropboxAPI<AndroidAuthSession> dropboxApi;

	public FolderInfoTask(DropboxHelper.FolderInfoCallback callback,
			DropboxAPI<AndroidAuthSession> dropboxApi) {
		this.callback = callback;
		this.dropboxApi = dropboxApi;
	}

	@Override
	public DropboxAPI.Entry doInBackground(String... path) {
		String filePath = path[0];
		// A blank path returns null without contacting the server, so the callback sees the same
		// null as a failed request.
		if (TextUtil.isEmpty(filePath)) {
			return null;
		}
		try {
			// The SDK arguments are a file limit of 1000, no cached hash, list set to true so the
			// entry carries its children, and no revision.
			DropboxAPI.Entry response = dropboxApi.metadata(filePath, 1000,
					null, true, null);
			return response;
		} catch (DropboxException e) {
			// The exception is only logged, so control falls through to the null return.
			Logger.logError("GetFolderInfoAsynTask", "Error");
		}

		return null;
	}

	@Override
	public void onPostExecute(DropboxAPI.Entry result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}

}
