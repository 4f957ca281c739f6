package app.imagecache;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: work in doInBackground on a worker thread, progress and
 * result on the main thread, as android.os.AsyncTask runs them.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
