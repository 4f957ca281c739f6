/*
 * Runs a keyword search under a fixed remote folder on a background thread and passes the matching
 * entries to the callback on the UI thread. The folder is fixed when the task is constructed, and
 * the keyword comes in as the first execute argument. A failed request yields null rather than an
 * empty list.
 */
package app.dropbox.transfer;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import app.util.Logger;

import java.util.List;

public class SearchFilesTask extends AsyncTask<String, Void, List<DropboxAPI.Entry>> {

	public DropboxHelper.SearchCallback callback;
	public DropboxAPI<AndroidAuthSession> dropboxApi;
	/**
	 * This is the remote folder the search is limited to. It is fixed per task, while the keyword
	 * changes per execute call.
	 */
	public String searchPath;

	public SearchFilesTask(DropboxHelper.SearchCallback callback,
			DropboxAPI<AndroidAuthSession> dropboxApi, String searchPath) {
		this.callback = callback;
		this.dropboxApi = dropboxApi;
		this.searchPath = searchPath;
	}

	@Override
	public List<DropboxAPI.Entry> doInBackground(String... params) {
		String keyword = params[0];
		try {
			// This asks for up to 1000 results. The false flag leaves entries the server marks as
			// deleted out of the results.
			List<DropboxAPI.Entry> searchResults = dropboxApi.search(
					searchPath, keyword, 1000, false);
			return searchResults;
		} catch (DropboxException e) {
			// After logging, the method returns null, so callbacks must handle both null and an
			// empty list.
			Logger.logError("SearchFilesAsynTask", "Exception:" + e.getMessage());
		}
		return null;
	}

	@Override
	public void onPostExecute(List<DropboxAPI.Entry> result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}

}
