/*
 * Runs the upload steps on one background looper thread. start() creates that thread and its
 * handler, and each message whose what is 1 is routed by its arg1 code to a method of the shared
 * static UploadManager; unknown codes are ignored. Messages come from outside callers and from the
 * manager itself, which posts follow-up steps and delayed retries back here through obtainMessage2
 * and sendDelayed. The steps that run here act on the manager one message at a time, in queue
 * order.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.util.Logger;

public class UploadController {
    /**
     * Static, so the manager can reach it without a controller reference; it is null until start()
     * runs, and each start() replaces it.
     */
    public static UploadHandler handler;
    public static UploadManager manager = new UploadManager();

    public static UploadManager getManager() {
        return manager;
    }

    /**
     * Returns null before start() has created the handler, so callers that set fields on the
     * result need start() to have run first.
     */
    public static Message obtainMessage2() {
        if (handler == null)
            return null;
        return handler.obtainMessage();
    }

    /**
     * Drops the message when no handler exists yet; the delay is in milliseconds.
     */
    public static void sendDelayed(Message msg, int delay) {
        if (handler == null)
            return;
        handler.sendMessageDelayed(msg, delay);
    }

    public class UploadHandler extends Handler {
        public UploadHandler(Looper looper) {
            super(looper);
        }

        public void handleCallback(Message msg) {
            switch (msg.arg1) {
            // arg1 10 gives up on the current task and rotates it to the back of the queue.
            case 10:
                Logger.logError("UPLOAD", "the upload is already close per some exception or unknow reason!");
                manager.skipToNext();
                break;
            // Code 3 begins a fresh create cycle with the retry count reset; code 4 below is the
            // retry path and keeps the count, so scheduleRecreate can stop at its limit.
            case 3:
                Logger.logError("handleUploaderCB", "ON_UPLOADER_EXECUTE !");
                manager.resetRetryCount();
                manager.createUpload();
                break;
            case 4:
                Logger.logError("handleUploaderCB", "ON_UPLOADER_RECREATE !");
                manager.createUpload();
                break;
            case 14:
                manager.processQueue();
                break;
            case 2:
                Logger.logError("handleUploaderCB", "ON_UPLOADER_NEW_TASK !");
                // For codes 2 and 12, msg.obj must hold an UploadTask; a null is logged and
                // ignored by startTask and cancelTask.
                UploadTask newTask = (UploadTask)msg.obj;
                manager.startTask(newTask);
                break;
            case 12:
                Logger.logError("handleUploaderCB", "ON_UPLOADER_CANCELLED !");
                UploadTask cancelledTask = (UploadTask)msg.obj;
                manager.cancelTask(cancelledTask);
                // Cancelling may free the uploading slot, so the queue is processed again to start
                // the next task.
                manager.processQueue();
                break;
            case 7:
                // arg2 of 0 is handled as success; any other value goes through the delayed,
                // counted start retry.
                if (msg.arg2 == 0) {
                    Logger.logError("handleUploaderCB", "ON_UPLOADER_STARTED !");
                    Bundle header = msg.getData();
                    long offset = header.getLong("nAckedContentLength");
                    // Reading resumes after the length the uploader reports as already
                    // acknowledged.
                    manager.setOffset((int)offset);
                    manager.resetRetryCount();
                    // Posted to this same handler rather than called directly, so the first chunk
                    // goes out as a later code 8 message, after this one returns.
                    Message uploadMsg = obtainMessage();
                    uploadMsg.what = 1;
                    uploadMsg.arg1 = 8;
                    uploadMsg.sendToTarget();
                    manager.uploadStarted = true;
                    manager.notifyReady();
                }
                else {
                    manager.scheduleStartUpload();
                }
                break;
            case 11:
                manager.retryUpload();
                break;
            case 8:
                // A task whose acknowledged length already equals its content length is finished
                // here without sending any data.
                if (manager.isUploadFinished() == true) {
                    Logger.logInfo("UPLOAD", "Closed even not upload data!");
                    manager.closeUpload();
                    manager.deleteCurTask();
                    manager.clearUploading();
                    manager.processQueue();
                    return;
                }

                manager.uploadData();
                break;
            case 9:
                // arg2 holds the bytes just acknowledged; each acknowledgement either ends the
                // task or sends the next chunk, so only one chunk is in flight at a time.
                int ackedBytes = msg.arg2;
                manager.increaseOffset(ackedBytes);
                if (manager.isUploadFinished() == true) {
                    manager.closeUpload();
                    manager.deleteCurTask();
                    manager.clearUploading();
                    manager.processQueue();
                }
                else {
                    manager.uploadData();
                }
                break;
            case 5:
                // Success stores the new object id on the task and its record before the start
                // request goes out.
                if (msg.arg2 == 0) {
                    Logger.logError("handleUploaderCB", "ON_UPLOADER_CREATED !");
                    manager.resetRetryCount();
                    Bundle header = msg.getData();
                    long newObjectId = header.getLong("objectId");
                    manager.saveObjectId(newObjectId);
                    manager.startUpload();
                }
                else if (msg.arg2 == -70867086) {
                    // close the current upload before creating it again
                    manager.closeUpload();
                    manager.scheduleRecreate();
                }
                else {
                    manager.scheduleRecreate();
                }
                break;
            case 6:
                manager.startUpload();
                break;
            case 15:
                manager.closeUpload();
                manager.clearUploading();
                break;
            case 16:
                Bundle recordData = msg.getData();
                byte[] data = recordData.getByteArray("data");
                // A zero-length array skips only the upload step; the time update below still
                // runs.
                if (data.length != 0) {
                    manager.setPendingData(data);
                    manager.uploadPendingData();
                }
                // A timeLength of -1 means there is no time update.
                int timeLength = recordData.getInt("timeLength");
                if (timeLength != -1)
                    manager.setRecordTime(timeLength);
                break;
            case 17:
                Bundle lengthData = msg.getData();
                long id = lengthData.getLong("id");
                int len = lengthData.getInt("length");
                // Looked up by message id, so a queued task's length can be set, not just the
                // running one's.
                manager.setContentLength(id, len);
                if (manager.isUploadFinished()) {
                    manager.closeUpload();
                    manager.deleteCurTask();
                    manager.clearUploading();
                    manager.processQueue();
                }
                break;
            case 18:
                // Set before notifyReady so that call sends; code 7 also calls notifyReady, but it
                // sends only once this flag is true.
                manager.readyNotify = true;
                manager.notifyReady();
                break;
            case 1:
                manager.reloadTasks();
                break;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled.
            if (msg.what != 1)
                return;
            handleCallback(msg);
        }
    }

    public UploadController() {
    }
    
    public void setCallbackHandler(Handler h) {
        manager.callbackHandler = h;
    }

    public void start() {
        // quitSafely lets the old thread finish messages already due and drops later delayed ones,
        // such as pending retries.
        if (handler != null)
            handler.getLooper().quitSafely();
        HandlerThread thread = new HandlerThread("cysano_upload_process_Thread");
        thread.start();
        // Bound to the new thread's looper, so handleCallback runs there and not on the caller's
        // thread.
        handler = new UploadHandler(thread.getLooper());
    }
}
