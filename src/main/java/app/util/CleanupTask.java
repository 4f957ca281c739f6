package app.util;

import android.content.Context;
import android.os.AsyncTask;

public class CleanupTask extends AsyncTask<String, Void, Integer> {
	public Context context;

	public CleanupTask(Context context) {
		this.context = context;
	}

	@Override
	public Integer doInBackground(String... params) {
		FileUtils.deleteTempFiles(context);

		FileUtils.deleteSharedTempFiles();
		
		return null;
	}
}
