/*
 * Reloads the shared UserSession data on a worker thread, then posts an empty message that invokes
 * DoneCallback.onDone on the thread that constructed this object.
 */
package app.call.intercept;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.session.UserSession;

/**
 * callback thread
 */
public class CallbackThread extends Thread {
    private Context context;
    private UserSession appState;
    private DoneCallback callback;

    public CallbackThread(Context context, DoneCallback callback) {
        this.context = context;
        this.appState = UserSession.getOrCreate(context);
        this.callback = callback;
    }

    @Override
    public void run() {
        refreshState();

        messageHandler.sendEmptyMessage(0);
    }

    private void refreshState() {
        appState.reloadData();
    }

    /**
     * This Handler is created during construction, so it binds to the constructing thread's
     * Looper, and that thread must have one; onDone therefore runs there, not on the worker.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                if (callback != null) {
                    callback.onDone();
                }
            }
        }
    };

    public interface DoneCallback {
        void onDone();
    }

}
