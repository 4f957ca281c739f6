/*
 * Runs downloads one at a time from a shared static queue whose head is the task in progress,
 * driven by messages on the worker thread in DownloadWorker. Tasks enter through prepareTask or
 * enqueueTask and are saved as serialized records, so restoreQueue can rebuild the queue. They
 * start in executeNextTask, which posts a message that leads to createDownload and startDownload
 * on the native downloader. Each chunk is appended to the task's file and counted in
 * onDataReceived; once isTaskComplete holds, the worker post-processes the task, removes it and
 * starts the next. Progress goes to uiHandler when one is set, and otherwise into the chat message
 * table.
 */
package app.download;

import android.os.Handler;
import android.os.Message;

import app.config2.StoragePaths;
import app.crypto.CryptoManager;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TransferTaskDao;
import app.session.UserSession;
import app.util.FileUtils;
import app.util.Logger;
import app.walkietalkie.WalkieTalkieManager;
import app.walkietalkie.WalkieTalkieRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;

public class DownloadQueue {

    /**
     * Shared by every instance. Element 0 is taken as the running task: setCurrentTaskSize writes
     * it back to index 0 and removeCurrentTask removes index 0 on that basis.
     */
    public static Vector<DownloadTask> taskQueue = new Vector<>();
    /**
     * When null, progress and completion are written to the message table instead of being posted,
     * and percent updates are dropped.
     */
    public static Handler uiHandler;
    public Handler handler;
    public DownloadTask currentTask;
    /**
     * Bytes already held for the current task and the offset passed to StartDownload and
     * DownloadData; updateFileProgress sets it from the file size and onDataReceived advances it.
     */
    public int downloadedBytes;
    public int progressPercent;
    /**
     * Set when executeNextTask starts a task and cleared by stopExecuting; while true,
     * executeNextTask does nothing and closeDownload is allowed to close the native download.
     */
    public boolean executing;
    /**
     * One-shot flag set by removeTask for the running task, so the next processCurrentTask call
     * skips post-processing and clears it.
     */
    public boolean skipNextStep;
    public final int baseDelayMs;
    /**
     * Consecutive failed attempts; raised only by nextRetryDelay and set back to 0 by
     * resetRetryCount.
     */
    public int retryCount;
    /**
     * True when a state 5 task already had bytes before createDownload restarted it, which makes
     * notifyVoiceReady suppress the ready-to-play notice.
     */
    public boolean resumedDownload;

    public DownloadQueue() {
        currentTask = null;
        executing = false;
        skipNextStep = false;
        baseDelayMs = 200;
        handler = null;
        retryCount = 0;
        resumedDownload = false;
    }

    public static void setUiHandler(Handler handler) {
        DownloadQueue.uiHandler = handler;
    }

    public static void clearUiHandler() {
        DownloadQueue.setUiHandler(null);
    }

    /**
     * Appends to the current task's file; downloadedBytes is advanced separately, in
     * onDataReceived.
     */
    public void writeChunk(byte[] data) {
        FileUtil.appendToFile(data, this.currentTask.filePath);
    }

    /**
     * Linear search by taskId; the first match gets the new size and is re-serialized into its
     * stored record through persistTask.
     */
    public void updateTaskTotalSize(long msgId, int length) {
        if (DownloadQueue.taskQueue != null) {
            DownloadTask task = null;
            int n = DownloadQueue.taskQueue.size();
            for (int i = 0; i < n; ++i) {
                task = DownloadQueue.taskQueue.elementAt(i);
                if (task.taskId == msgId) {
                    task.totalSize = length;
                    DownloadQueue.taskQueue.setElementAt(task, i);
                    break;
                }
            }
            this.persistTask(task);
        }
    }

    /**
     * Assumes currentTask is the queue head: it writes the task back to index 0 and updates its
     * stored record. The long size is narrowed to int.
     */
    public void setCurrentTaskSize(long length) {
        if (this.currentTask != null) {
            DownloadTask tempTask = this.currentTask;
            tempTask.totalSize = (int)length;
            DownloadQueue.taskQueue.setElementAt(tempTask, 0);
            this.persistTask(this.currentTask);
        }
    }

    /**
     * Sends the ready-to-play notice (arg1 17) only on a first download; without a UI handler it
     * stores 1 in the message's data4 column instead.
     */
    public void notifyVoiceReady() {
        if (this.resumedDownload) {
            Logger.logInfo("DOWNLOAD voice", "not 1st time download, ignore OnWTReceiveVoiceReadyToPlay");
        } else if (DownloadQueue.uiHandler != null) {
            Message msg = DownloadQueue.uiHandler.obtainMessage();
            msg.what = 2;
            msg.arg1 = 17;
            msg.obj = this.currentTask;
            DownloadQueue.uiHandler.sendMessage(msg);
        } else {
            ChatGroupMessageTableOperation.updateLongColumnById(null, this.currentTask.messageId, 1L, "data4");
        }
    }

    /**
     * Starts the native transfer at downloadedBytes, so a partly written file resumes where it
     * stopped.
     */
    public void startDownload() {
        Jucore.getInstance().getContentDownloader().StartDownload(this.downloadedBytes);
    }

    /**
     * Overwrites the stored record of an existing task with its current serialized form; saveTask
     * is the one that creates the record. Errors are printed and ignored, leaving the old record
     * in place.
     */
    public final void persistTask(DownloadTask task) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(task);
            oos.flush();
            oos.close();
            byte[] data = baos.toByteArray();
            TransferTaskDao.updateTaskBytes(task.taskId, data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves the head to the back and starts the next task, e.g. [A, B, C] becomes [B, C, A]; a
     * single task is simply restarted. Closing and clearing executing first is needed, since
     * executeNextTask returns at once while executing is true.
     */
    public void rotateTaskQueue() {
        if (DownloadQueue.taskQueue != null) {
            this.closeDownload();
            this.stopExecuting();
            if (DownloadQueue.taskQueue.size() > 1) {
                DownloadQueue.taskQueue.add(DownloadQueue.taskQueue.get(0));
                DownloadQueue.taskQueue.remove(0);
            }
            this.executeNextTask();
        }
    }

    /**
     * Posts arg1 12 after 200 ms, or without a UI handler stores -2 in fileProgress. Cancelled
     * tasks report nothing.
     */
    public void notifyFileProgress() {
        if(this.currentTask.state == DownloadTask.DL_STATE_CANCELLED){
            return;
        }

        if (DownloadQueue.uiHandler != null) {
            Message msg = DownloadQueue.uiHandler.obtainMessage();
            msg.what = 2;
            msg.arg1 = 12;
            msg.obj = this.currentTask;
            DownloadQueue.uiHandler.sendMessageDelayed(msg, 200L);
        } else {
            ChatGroupMessageTableOperation.updateLongColumnById(null, this.currentTask.messageId, -2L, "fileProgress");
        }
    }

    /**
     * Posts arg1 9 with the percent in arg2; with no UI handler the update is dropped.
     */
    public void notifyPercentProgress(int percent) {
        if(this.currentTask.state == DownloadTask.DL_STATE_CANCELLED){
            return;
        }

        if (DownloadQueue.uiHandler != null) {
            Message msg = DownloadQueue.uiHandler.obtainMessage();
            msg.what = 2;
            msg.arg1 = 9;
            msg.arg2 = percent;
            msg.obj = this.currentTask;
            DownloadQueue.uiHandler.sendMessage(msg);
        }
    }

    /**
     * Writes the compressed file for the current task before telling the UI (arg1 11, after 200
     * ms) or storing -1 in fileProgress; a write failure is printed and the notice still goes out.
     */
    public void notifyDownloadComplete() {
        try {
            DownloadTaskHandler handler = new DownloadTaskHandler();
            handler.writeSCompressFile(this.currentTask);
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }

        if (DownloadQueue.uiHandler != null) {
            Message msg = DownloadQueue.uiHandler.obtainMessage();
            msg.what = 2;
            msg.arg1 = 11;
            msg.obj = this.currentTask;
            DownloadQueue.uiHandler.sendMessageDelayed(msg, 200L);
        } else {
            ChatGroupMessageTableOperation.updateLongColumnById(null, this.currentTask.messageId, -1L, "fileProgress");
        }
    }

    /**
     * Tasks with objectId 0 or -1 are rejected. retries is reset because executeNextTask drops any
     * head task whose retries is nonzero.
     */
    public void enqueueTask(DownloadTask task) {
        if (task == null || task.objectId == -1L || task.objectId == 0L) {
            Logger.logInfo("addDownloadTask", "objectId error, discard task");
            return;
        }
        
        Logger.logInfo("addDownloadTask", "task checked");
        task.retries = 0;

        // A priority task preempts the running one unless that one is also priority: the download
        // is closed, executing is cleared and the new task goes to index 0, pushing the old head
        // to index 1 so it stays queued. Otherwise the task goes to the tail.
        if(task.state == DownloadTask.DL_STATE_PRIORITY) {
            boolean replace_current = true;

            if(this.currentTask != null){
                if (this.currentTask.state == DownloadTask.DL_STATE_PRIORITY)
                    replace_current = false;
            }

            if(replace_current) {
                this.closeDownload();
                this.stopExecuting();
                DownloadQueue.taskQueue.insertElementAt(task, 0);
            }else{
                DownloadQueue.taskQueue.addElement(task);
            }

            this.saveTask(task);
            this.executeNextTask();
        }
        else{
            DownloadQueue.taskQueue.addElement(task);
            this.saveTask(task);
            this.executeNextTask();
        }
    }

    /**
     * Creates the stored record for a new task, keyed by taskId and dbType; errors are printed,
     * and the task then lives only in memory.
     */
    public final void saveTask(DownloadTask task) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(task);
            oos.flush();
            oos.close();
            byte[] data = baos.toByteArray();
            TransferTaskDao.addDownloadTask(task.taskId, task.dbType, data);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no task is running. For the running task it fakes completion, so the next
     * chunk message finishes it through the normal completion path; skipNextStep stops that path
     * from post-processing it, and removeCurrentTask then deletes its record and, unless
     * cancelled, its file.
     */
    public void removeTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        if (this.currentTask == null) {
            return;
        }

        if (task.objectId == this.currentTask.objectId) {
            // The running task is finished off by marking it as fully downloaded
            this.downloadedBytes = this.currentTask.totalSize;
            this.skipNextStep = true;
        } else {
            int n = DownloadQueue.taskQueue.size();
            // Starts at 1 because index 0 is the running task handled above; only the first match
            // is removed.
            for (int i = 1; i < n; ++i) {
                if (DownloadQueue.taskQueue.get(i).objectId == task.objectId) {
                    DownloadQueue.taskQueue.remove(i);
                    this.deleteTaskRecord(task);
                    FileUtil.deleteFile(task.filePath);
                    break;
                }
            }
        }
    }

    /**
     * Only closes the native download while executing is true, so it must run before
     * stopExecuting.
     */
    public void closeDownload() {
        if( !this.executing ) {
            return;
        }
        Jucore.getInstance().getContentDownloader().CloseDownload();
    }

    /**
     * Tasks in state 5 always restart from byte 0: the partial file is deleted, and the
     * walkie-talkie download is created only if startWalkieTalkie accepts the request. Other
     * states create a plain download over the whole object, and resuming comes from the offset
     * passed later in startDownload.
     */
    public void createDownload() {
        if (this.currentTask.state == DownloadTask.DL_STATE_PRIORITY) {
            if ( this.downloadedBytes > 0) {
                this.resumedDownload = true;
            } else {
                this.resumedDownload = false;
            }
            FileUtil.deleteFile(this.currentTask.filePath);
            this.downloadedBytes = 0;
            if (WalkieTalkieManager.startWalkieTalkie(new WalkieTalkieRequest(3, this.currentTask.messageId, false, this.currentTask))) {
                Jucore.getInstance().getContentDownloader().CreateWalkieTalkieDownload(this.currentTask.objectId, 0L, this.currentTask.totalSize);
            }
        } else {
            Jucore.getInstance().getContentDownloader().CreateDownload(this.currentTask.objectId, 0L, this.currentTask.totalSize);
        }
    }

    /**
     * Removes index 0 and its stored record, deletes the file unless the task was cancelled, and
     * clears currentTask, so callers must not use currentTask afterwards until executeNextTask
     * sets it again.
     */
    public void removeCurrentTask() {
        if (DownloadQueue.taskQueue.size() == 0) {
            return;
        }

        DownloadQueue.taskQueue.removeElementAt(0);
        this.deleteTaskRecord(this.currentTask);

        if (this.currentTask.state != DownloadTask.DL_STATE_CANCELLED) {
            FileUtil.deleteFile(this.currentTask.filePath);
        }
        this.currentTask = null;
    }

    public final void deleteTaskRecord(DownloadTask task) {
        TransferTaskDao.deleteTasksByMsgId(task.taskId);
    }

    /**
     * Picks the post-processing step by state once a download is complete. I/O failures are
     * printed and handleDownloadComplete still runs. State 5 lands in the voice case, because the
     * priority and voice constants share that value.
     */
    public void processCurrentTask() {
        if (this.skipNextStep) {
            this.skipNextStep = false;
            return;
        }

        if (this.currentTask.state == DownloadTask.DL_STATE_CANCELLED) {
            return;
        }

        DownloadTaskHandler handler = new DownloadTaskHandler();
        switch (this.currentTask.state) {
            case DownloadTask.DL_STATE_INITIAL:
            case DownloadTask.DL_STATE_IMAGE:
            case DownloadTask.DL_STATE_AUDIO:
            case 8: {
                try {
                    handler.saveDecryptedFile(this.currentTask);
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                handler.handleDownloadComplete(this.currentTask);
                this.notifyFileProgress();
                break;
            }
            case DownloadTask.DL_STATE_TEXT: {
                try {
                    handler.decryptTextMessage(this.currentTask);
                } catch (IOException ex3) {
                    ex3.printStackTrace();
                }
                handler.handleDownloadComplete(this.currentTask);
                this.notifyFileProgress();
                break;
            }
            case DownloadTask.DL_STATE_VIDEO: {
                try {
                    handler.decryptVideoThumbnail(this.currentTask);
                } catch (IOException ex4) {
                    ex4.printStackTrace();
                }
                handler.handleDownloadComplete(this.currentTask);
                this.notifyFileProgress();
                break;
            }
            case DownloadTask.DL_STATE_VOICE: {
                handler.handleDownloadComplete(this.currentTask);
                WalkieTalkieManager.downloadVoice(this.currentTask);
                this.notifyFileProgress();
                break;
            }
            default: {
                this.notifyFileProgress();
                break;
            }
        }
    }

    /**
     * Handles an empty chunk by sleeping on the worker thread for the next retry delay, which also
     * raises retryCount; after more than 15 retries the task is sent to the back instead. With the
     * nextRetryDelay schedule the longest sleep is 2200 ms, at count 16.
     */
    public void waitBeforeRetry() {
        if (this.retryCount > 15) {
            this.rotateTaskQueue();
        } else {
            try {
                Thread.sleep(this.nextRetryDelay());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Requests the next block from downloadedBytes: 12288 bytes normally, or 2048 bytes after a
     * 100 ms pause when the session's fastNetwork flag is set.
     */
    public void downloadData() {
        int bufferSize = 12288;

        if (UserSession.getInstance().getBillingHelper().fastNetwork) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            bufferSize = 2048;
        }
        Jucore.getInstance().getContentDownloader().DownloadData(this.downloadedBytes, bufferSize);
    }

    public void stopExecuting() {
        this.executing = false;
    }

    /**
     * Guards run in order: free storage, a non-empty queue, no task already executing and a
     * verified number. Leaving without setting executing lets a later call try again.
     */
    public void executeNextTask() {
        if (!FileUtils.hasEnoughSpace(UserSession.getInstance().getAppContext(), false)) {
            Logger.logInfo("executeDownloadTask", "SD card space not enough!");
            return;
        }
        if (DownloadQueue.taskQueue == null) {
            this.executing = false;
            return;
        }
        if (DownloadQueue.taskQueue.size() == 0) {
            this.executing = false;
            Logger.logInfo("executeDownloadTask", "task number" + DownloadQueue.taskQueue.size());
            return;
        }
        if (this.executing) {
            return;
        }
        if (UserSession.getInstance() != null) {
            if (!UserSession.getInstance().hasVerifiedNumber) {
                return;
            }
        }

        // Drop invalid tasks from the head of the queue
        while (DownloadQueue.taskQueue.size() > 0) {
            this.currentTask = DownloadQueue.taskQueue.firstElement();

            // A head task is usable only with retries 0 and a real objectId; any other is removed
            // together with its record and file.
            if ((this.currentTask.retries == 0) && (this.currentTask.objectId != -1L)
                    && (this.currentTask.objectId != 0L))
                break;
            else {
                this.removeCurrentTask();
            }
        }

        if (DownloadQueue.taskQueue.size() == 0) {
            return;
        }

        // Without a key for the head task, move the first usable task to the front
        if ( !CryptoManager.hasAESKeyId(this.currentTask.tempPath) && this.currentTask.state != DownloadTask.DL_STATE_CANCELLED) {
            // Scans from the head for the first task that is cancelled or has its key. If there is
            // none it returns without starting, and currentTask is left at the last scanned task.
            int count = DownloadQueue.taskQueue.size();
            int i;
            for (i = 0; i < count; ++i) {
                this.currentTask = DownloadQueue.taskQueue.elementAt(i);
                if (this.currentTask.state == DownloadTask.DL_STATE_CANCELLED) {
                    break;
                }
                if (CryptoManager.hasAESKeyId(this.currentTask.tempPath)) {
                    break;
                }
            }

            if (count <= i) {
                return;
            }

            DownloadQueue.taskQueue.remove(i);
            DownloadQueue.taskQueue.insertElementAt(this.currentTask, 0);
        }

        // updateFileProgress reloads downloadedBytes from the file on disk, so a restarted task
        // resumes at its saved length; the arg1 3 message makes the worker call createDownload and
        // startDownload.
        this.executing = true;
        this.updateFileProgress();
        Message msg = DownloadWorker.obtainWorkerMessage();
        msg.what = 2;
        msg.arg1 = 3;
        msg.sendToTarget();
    }

    /**
     * Raises retryCount, then maps it to a delay in ms: counts 1 to 5 give 200, counts 6 to 29
     * give (count - 5) * 200 (10 gives 1000), and 30 or more give 10000.
     */
    public final int nextRetryDelay() {
        ++this.retryCount;

        if (this.retryCount <= 5) {
            return 200;
        }
        if (this.retryCount < 30) {
            return (this.retryCount - 5) * 200;
        }
        return 10000;
    }

    /**
     * The percent uses long arithmetic, because 30,000,000 bytes times 100 would overflow int. A
     * total of 0 leaves the percent at 0.
     */
    public void updateFileProgress() {
        this.downloadedBytes = FileUtil.getFileSize(this.currentTask.filePath);
        int totalSize = this.currentTask.totalSize;
        this.progressPercent = 0;
        if (totalSize != 0) {
            this.progressPercent = (int)((long)this.downloadedBytes * 100 / totalSize);
        }
    }

    /**
     * crossedThreshold is taken before the bytes are added, so the early completion notice fires
     * only on the chunk that first reaches progressOffset. A total of 0 skips both notices.
     */
    public void onDataReceived(int byteCount) {
        boolean crossedThreshold = this.downloadedBytes < this.currentTask.progressOffset;
        this.downloadedBytes += byteCount;
        int totalSize = this.currentTask.totalSize;
        if (totalSize == 0) {
            return;
        }
        int newPercent = (int)((long)this.downloadedBytes * 100 / totalSize);

        // Notifies only when the percent passes a multiple of 4: going from 7 to 8 gives 2 - 1 = 1
        // and notifies, while going from 5 to 7 gives 1 - 1 = 0 and does not.
        if (newPercent / 4 - this.progressPercent / 4 > 0) {
            this.notifyPercentProgress(newPercent);
        }
        this.progressPercent = newPercent;

        // For states 0, 2, 3 and 8 the completion notice is sent once progressOffset is reached,
        // which can happen before the download ends.
        if (crossedThreshold && this.downloadedBytes >= this.currentTask.progressOffset) {
            int state = this.currentTask.state;
            if (state == DownloadTask.DL_STATE_INITIAL || state == DownloadTask.DL_STATE_TEXT ||
                    state == DownloadTask.DL_STATE_VIDEO || 8 == state) {
                this.notifyDownloadComplete();
            }
        }
    }

    /**
     * With totalSize 0, a running task counts as complete at once.
     */
    public boolean isTaskComplete() {
        if (this.currentTask == null) {
            return false;
        }
        return this.downloadedBytes >= this.currentTask.totalSize;
    }

    /**
     * Loads the current user's records. It returns null only if reading them as a whole throws,
     * since readRecords already skips bad records.
     */
    @SuppressWarnings("unchecked")
    public final Vector<DownloadTask> loadTasksFromStore() {
        ArrayList<byte[]> bytesList = TransferTaskDao.getDownloadTasks(UserSession.getInstance().getCurrentUserId());
        try {
            return readRecords(bytesList, DownloadTask.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads Java-serialized task records one by one. A record that fails to read is skipped, so
     * the others are still returned.
     */
    static <T> Vector<T> readRecords(ArrayList<byte[]> records, Class<T> type) {
        Vector<T> tasks = new Vector<>();
        for (byte[] data : records) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
                tasks.add(type.cast(ois.readObject()));
                ois.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tasks;
    }

    /**
     * Needs a session with a nonzero user id. It replaces the in-memory queue with the stored one
     * but does not start a task.
     */
    public void restoreQueue() {
        if (UserSession.getInstance() == null) {
            return;
        }
        if (UserSession.getInstance().getCurrentUserId() == 0L) {
            return;
        }
        DownloadQueue.taskQueue.clear();
        Vector<DownloadTask> ret = this.loadTasksFromStore();
        if (ret != null) {
            DownloadQueue.taskQueue.addAll(ret);
        }
    }

    /**
     * Gives each non-cancelled task a new file named from the current time in milliseconds with a
     * .d suffix, and sets tempPath to the key id checked in executeNextTask. Mode 0 builds it from
     * 0 and ownerId; other modes try rangeStart to rangeEnd and fall back to rangeStart to
     * rangeStart when no key exists for the first.
     */
    public void prepareTask(DownloadTask task) {
        if (task == null) {
            return;
        }

        if (task.state != DownloadTask.DL_STATE_CANCELLED) {
            task.filePath = StoragePaths.downloadDirectory + String.valueOf(System.currentTimeMillis()) + ".d";
        }
        if (task.mode == 0) {
            task.tempPath = CryptoManager.buildKeyId(0L, task.ownerId, task.mode);
        } else {
            task.tempPath = CryptoManager.buildKeyId(task.rangeStart, task.rangeEnd, task.mode);
            if (!CryptoManager.hasAESKeyId(task.tempPath)) {
                task.tempPath = CryptoManager.buildKeyId(task.rangeStart, task.rangeStart, task.mode);
            }
        }

        this.enqueueTask(task);
    }

    public void resetRetryCount() {
        this.retryCount = 0;
    }

    /**
     * After more than 10 retries the task goes to the back. Otherwise an arg1 4 message is posted
     * after the next delay, at most 1200 ms at count 11; its arg2 is 0, so the worker resets the
     * count and requests data again.
     */
    public void scheduleRetry() {
        if (this.retryCount > 10) {
            this.rotateTaskQueue();
        } else {
            Message msg = DownloadWorker.obtainWorkerMessage();
            msg.what = 2;
            msg.arg1 = 4;
            DownloadWorker.sendWorkerMessageDelayed(msg, this.nextRetryDelay());
        }
    }
}
