/*
 * Runs the download queue on one background thread. start creates a HandlerThread and a
 * WorkerHandler, and messages with what 2 are routed by arg1 to methods of the single static
 * DownloadQueue. A download runs as a chain of messages: arg1 3 creates and starts the transfer,
 * arg1 4 and 5 request data, and each arg1 6 chunk is written and either asks for more or finishes
 * the task and starts the next. Steps posted here run one after another on that thread.
 */
package app.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.util.Logger;

public class DownloadWorker {
    /**
     * Null until start is called; until then obtainWorkerMessage returns null and
     * sendWorkerMessageDelayed drops the message.
     */
    public static WorkerHandler mHandler;
    
    public static DownloadQueue downloadQueue = new DownloadQueue();

    public static DownloadQueue getDownloadQueue() {
        return downloadQueue;
    }

    public static Message obtainWorkerMessage() {
        Handler handler = DownloadWorker.mHandler;
        if (handler == null) {
            return null;
        }
        return handler.obtainMessage();
    }

    public static void sendWorkerMessageDelayed(Message msg,int delay) {
        Handler handler = DownloadWorker.mHandler;
        if (handler == null) {
            return;
        }
        handler.sendMessageDelayed(msg, delay);
    }

    public class WorkerHandler extends Handler {

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        public void processMessage(Message msg) {
            switch (msg.arg1) {
                case 1: {
                    DownloadWorker.this.getDownloadQueue().restoreQueue();
                    break;
                }
                case 2: {
                    DownloadTask task = (DownloadTask) msg.obj;
                    DownloadWorker.this.getDownloadQueue().prepareTask(task);
                    break;
                }
                case 3: {
                    DownloadWorker.this.getDownloadQueue().resetRetryCount();
                    DownloadWorker.this.getDownloadQueue().createDownload();
                    DownloadWorker.this.getDownloadQueue().startDownload();
                    break;
                }
                case 4: {
                    // A nonzero arg2 leads to a retry; zero resets the count and posts arg1 5 to
                    // request data.
                    if (msg.arg2 != 0) {
                        DownloadWorker.this.getDownloadQueue().scheduleRetry();
                        break;
                    }
                    DownloadWorker.this.getDownloadQueue().resetRetryCount();
                    Message nextMsg = this.obtainMessage();
                    nextMsg.what = 2;
                    nextMsg.arg1 = 5;
                    nextMsg.sendToTarget();
                    break;
                }
                case 5: {
                    DownloadWorker.this.getDownloadQueue().downloadData();
                    break;
                }
                case 6: {
                    byte[] data = msg.getData().getByteArray("data");
                    // An empty chunk waits and asks for the same offset again; a non-empty one is
                    // appended, counted and clears the retry count.
                    if (data.length != 0) {
                        DownloadWorker.this.getDownloadQueue().writeChunk(data);
                        DownloadWorker.this.getDownloadQueue().onDataReceived(data.length);
                        DownloadWorker.this.getDownloadQueue().resetRetryCount();
                    }
                    else{
                        DownloadWorker.this.getDownloadQueue().waitBeforeRetry();
                    }

                    // Order matters here: closeDownload needs executing still true, and
                    // stopExecuting must come before executeNextTask, which returns at once while
                    // a task is executing.
                    if (DownloadWorker.this.getDownloadQueue().isTaskComplete()) {
                        DownloadWorker.this.getDownloadQueue().closeDownload();
                        DownloadWorker.this.getDownloadQueue().processCurrentTask();
                        DownloadWorker.this.getDownloadQueue().removeCurrentTask();
                        DownloadWorker.this.getDownloadQueue().stopExecuting();
                        DownloadWorker.this.getDownloadQueue().executeNextTask();
                    }
                    else{
                        DownloadWorker.this.getDownloadQueue().downloadData();
                    }
                    break;
                }

                case 7: {
                    DownloadWorker.this.getDownloadQueue().rotateTaskQueue();
                    break;
                }
                case 8: {
                    DownloadWorker.this.getDownloadQueue().startDownload();
                    break;
                }
                case 10: {
                    DownloadTask task = (DownloadTask)msg.obj;
                    DownloadWorker.this.getDownloadQueue().removeTask(task);
                    break;
                }
                case 14: {
                    Logger.logInfo("Download", "resume download task");
                    DownloadWorker.this.getDownloadQueue().executeNextTask();
                    break;
                }
                // Pauses without changing the queue; arg1 14 starts again from the head.
                case 15: {
                    DownloadWorker.this.getDownloadQueue().closeDownload();
                    DownloadWorker.this.getDownloadQueue().stopExecuting();
                    break;
                }
                // Sets the size of a queued task found by id, for a length that becomes known
                // after the task was queued.
                case 16: {
                    Bundle bundle = msg.getData();
                    long msgId = bundle.getLong("msgId");
                    int length = bundle.getInt("length");
                    DownloadWorker.this.getDownloadQueue().updateTaskTotalSize(msgId, length);
                    break;
                }
                case 17: {
                    DownloadWorker.this.getDownloadQueue().notifyVoiceReady();
                    break;
                }
                // Does the same for the running task, with the size given as a long.
                case 18: {
                    Bundle bundle = msg.getData();
                    long dataSize = bundle.getLong("dataSize");
                    DownloadWorker.this.getDownloadQueue().setCurrentTaskSize(dataSize);
                    break;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 2 are handled; others are ignored.
            if (msg.what == 2) {
                this.processMessage(msg);
            }
        }
    }

    public void setHandler(Handler handler) {
        downloadQueue.handler = handler;
    }

    /**
     * Quitting an earlier looper safely lets messages already due finish and discards delayed
     * ones, such as a scheduled retry. The shared queue object is kept, so its state survives a
     * restart.
     */
    public void start() {
        if (mHandler != null)
            mHandler.getLooper().quitSafely();
        HandlerThread thread = new HandlerThread("cysano_download_process_Thread");
        thread.start();
        mHandler = new WorkerHandler(thread.getLooper());
    }
}
