/*
 * Keeps the upload queue and drives one upload at a time. A new task is prepared into a temporary
 * file, queued (a type 4 task goes first) and stored as a serialized record; processQueue then
 * makes the head curTask and asks the controller to create the upload. Later steps run as
 * controller messages: create, start, then one chunk per acknowledgement, with the offset
 * advancing until it reaches the content length, when the task is closed, its record and file
 * deleted and the next task begun. While curTask is set it is the element at index 0, which
 * deleteCurTask, updateTask and cancelTask rely on. Failed creates, starts and sends are retried
 * with delays, and progress, creation and readiness go to an optional top-layer handler.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.config2.StoragePaths;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TransferTaskDao;
import app.session.FileLog;
import app.session.UserSession;
import app.util.Logger;
import app.walkietalkie.WalkieTalkieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploader;
import ws.cysano.im.JucoreAdp.Jucore;

public class UploadManager {
    /**
     * Queue of tasks; index 0 is the task being uploaded whenever curTask is set.
     */
    public Vector<UploadTask> tasks = new Vector<UploadTask>();
    public UploadTask curTask = null;
    /**
     * Limits the queue to one task in flight; closeUpload checks it, so it is cleared after
     * closeUpload, as each caller in this class does.
     */
    public boolean uploading = false;
    public boolean readyNotify = false;
    public boolean uploadStarted = false;
    public boolean recording = false;
    /**
     * Top-layer handler for created (5), progress (13), ready (18) and record-time (19) messages;
     * static, and cleared by the constructor.
     */
    public static Handler handler;
    public byte[] pendingData = null;
    /**
     * Chunk whose UploadData call returned -1; retryUpload resends it at the same offset until it
     * is accepted.
     */
    public byte[] retryData = null;
    public Handler callbackHandler = null;
    /**
     * Shared by the start and create retry paths; the controller resets it on each success.
     */
    public int retryCount = 0;
    /**
     * Bytes acknowledged for curTask, also pushed to FileChunkReader as the position of the next
     * read.
     */
    public int offset;
    public int percent;
    public static int recordTime;
    public boolean active = true;

    public static void setHandler(Handler toplayer) {
        handler = toplayer;
    }
    public static void clearHandler() {
        setHandler(null);
    }

    public UploadManager() {
        UploadManager.clearHandler();
    }

    // 200 ms for the first five retries, then growing by 200 ms per retry, capped at 10 s
    public final int nextRetryDelay() {
        // The count goes up before the delay is picked, so the first call gives 200 ms and the
        // eighth (count 8) gives (8-5)*200 = 600 ms.
        retryCount++;
        if (retryCount <= 5)
            return 200;
        if (retryCount < 30)
            return (retryCount - 5) * 200;
        return 10*1000;
    }

    public void scheduleStartUpload() {
        // Past 15 the task is rotated away instead; the last start retry runs with count 16, a
        // (16-5)*200 = 2200 ms delay.
        if (retryCount > 15) {
            skipToNext();
            return;
        }

        Message msg = UploadController.obtainMessage2();
        msg.what = 1;
        // Code 6 makes the controller call startUpload again.
        msg.arg1 = 6;
        UploadController.sendDelayed(msg, nextRetryDelay());
    }

    public void scheduleRecreate() {
        // Create retries stop sooner: the last runs with count 11, (11-5)*200 = 1200 ms, and code
        // 4 reruns createUpload without resetting the count.
        if (retryCount > 10) {
            skipToNext();
            return;
        }

        Message msg = UploadController.obtainMessage2();
        msg.what = 1;
        msg.arg1 = 4;
        UploadController.sendDelayed(msg, nextRetryDelay());
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public void retryUpload() {
        if (curTask == null)
            return;
        if (curTask.finished)
            return;
        if (retryData == null)
            return;
        IContentObjectUploader uploader = Jucore.getInstance().getContentUploader();
        // The offset is not advanced here; only an acknowledgement (code 9) moves it. A -1 result
        // keeps retryData and schedules this same retry again in 200 ms.
        if (-1 == uploader.UploadData(offset,  retryData, retryData.length)) {
            Message msg = UploadController.obtainMessage2();
            msg.what = 1;
            msg.arg1 = 11;
            UploadController.sendDelayed(msg, 200);
        } else {
            retryData = null;
        }
    }

    /**
     * A record that fails to deserialize is skipped; the others are still returned.
     * Records are Java-serialized UploadTask objects, so changes to UploadTask's fields affect
     * whether old records can be read.
     */
    public final Vector<UploadTask> loadTasks() {
        long userId = UserSession.getInstance().getCurrentUserId();
        ArrayList<byte[]> taskBytesList = TransferTaskDao.getUploadTasks((int) userId);
        
        try {
            // The records come from the DAO as byte arrays for the current user; the user id is
            // passed as an int.
            return DownloadQueue.readRecords(taskBytesList, UploadTask.class);
        } catch (Exception e) {
            e.printStackTrace();
            // A null result leaves the queue empty in reloadTasks.
            return null;
        }
    }
    
    public void setOffset(int newOffset) {
        if (curTask == null) {
            Logger.logError("setOffset", "curTask == null !");
            return;
        }
        // Keeps the reader's position in step with the acknowledged offset.
        offset = newOffset;
        FileChunkReader.setOffset(offset);
        // Example: offset 3000 of 12000 gives 25. processQueue drops zero-length tasks before it
        // calls setOffset(0), so the divisor is not zero on that path.
        percent = (int) ((long) offset * 100 / curTask.contentLength);
    }
    
    public void setPendingData(byte[] rawData) {
        pendingData = rawData;
    }

    public void uploadPendingData() {
        if (curTask == null)
            return;
        if (curTask.finished)
            return;
        IContentObjectUploader uploader = Jucore.getInstance().getContentUploader();
        // Sends at the current offset; pendingData must be set first, as code 16 does. On -1 the
        // data becomes retryData, and code 11 resends it after 200 ms.
        if (-1 == uploader.UploadData(offset,  pendingData, pendingData.length)) {
            retryData = pendingData;
            Message msg = UploadController.obtainMessage2();
            msg.what = 1;
            msg.arg1 = 11;
            UploadController.sendDelayed(msg, 200);
        }
    }
    
    public void increaseOffset(int delta) {
        if (curTask == null) {
            Logger.logError("increaseOffset", "curTask == null !");
            return;
        }
        
        offset += delta;
        FileChunkReader.setOffset(offset);
        
        // The product is computed in long, so the result holds for any int offset.
        int newPercent = (int) ((long) offset * 100 / curTask.contentLength);
        // Reports only when the percent enters a new 4% band: 7 to 9 gives 2-1 = 1 and reports, 5
        // to 7 gives 1-1 = 0 and does not; a jump across several bands reports once.
        if (newPercent/4 - percent/4 > 0) {
            informProgress(newPercent);
        }
        percent = newPercent;
    }
    
    public void notifyCreated() {
        if (curTask == null) {
            return;
        }
        final Context ctx = UserSession.getInstance().getAppContext();
        // Writes the object id into the chat message row's fileObjectId column before any notice
        // goes out.
        ChatGroupMessageTableOperation.updateLongColumnById(ctx, curTask.messageId, curTask.objectId, "fileObjectId");
        
        // Exactly one of three paths reports the finished task: the top-layer handler, a post to
        // callbackHandler, or a direct dispatch on the current thread.
        if (handler != null) {
            Message m = handler.obtainMessage();
            m.what = 1;
            m.arg1 = 5;
            m.obj = curTask;
            handler.sendMessage(m);
        }
        else if (callbackHandler != null) {
            // the caller deletes curTask right after this, before the Runnable runs
            final UploadTask done = curTask;
            callbackHandler.post(new Runnable() {
                public void run() {
                    new UploaderTaskDeal().dispatchUploadTask(done);
                }
            });
        }
        else
            new UploaderTaskDeal().dispatchUploadTask(curTask);
    }
    
    public void informProgress(int progress) {
        if (curTask == null)
            return;

        if (handler != null) {
            Message m = handler.obtainMessage();
            m.what = 1;
            m.arg1 = 13;
            m.arg2 = progress;
            m.obj = curTask;
            handler.sendMessage(m);
            Logger.logInfo("UploaderManager", "InformProgress");
            return;
        }
        
        // Without a top-layer handler, only a 100% report for message type 18 is kept, written as
        // -2 into fileProgress.
        if (progress == 100 && curTask.msgType == 18) {
            ChatGroupMessageTableOperation.updateLongColumnById(UserSession.getInstance().getAppContext(),
                curTask.messageId, -2L, "fileProgress");
        }
    }
    
    public void startTask(UploadTask t) {
        if (t == null) {
            Logger.logError("cancelUpload", "newTask == null !");
            return;
        }

        // An objectId of -1 means the task has no object yet, so createUpload skips
        // OnCreateObject; status 0 is what processQueue treats as pending.
        t.objectId = -1;
        t.status = 0;
        // the dispatcher names the kind taskType and the account authorityId; the queue and its
        // stored record read them as contentType and userId, keyed by taskId (the message row)
        t.contentType = t.taskType;
        t.taskId = t.messageId;
        t.userId = t.authorityId;

        // A type not listed here is neither queued nor stored.
        switch (t.contentType) {
        case 0:
            uploadMode0(t);
            break;
        case 1:
            uploadMode1(t);
            break;
        case 2:
            uploadMode2(t);
            break;
        case 3:
            uploadMode3(t);
            break;
        case 8:
            uploadDocument(t);
            break;
        case 4:
        case 6:
            resumeTask(t);
            break;
        case 7:
            uploadMode1(t);
            break;
        }
    }

    public void uploadMode0(UploadTask t) {
        // The temporary file is named from the current time in milliseconds.
        t.uploadFilePath = StoragePaths.uploadTempDir
            + String.valueOf(System.currentTimeMillis())
            + ".up";
        try {
            UploaderTaskDeal d = new UploaderTaskDeal();
            d.encryptPhoto(t);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("Upload", "dealing data failed!");
        }
        // A task whose contentLength is still 0 after preparation, for example after a logged
        // IOException, is returned without being queued or stored.
        if (t.contentLength == 0)
            return;

        enqueueTask(t);
    }
    
    public void uploadMode1(UploadTask t) {
        t.uploadFilePath = StoragePaths.uploadTempDir
            + String.valueOf(System.currentTimeMillis())
            + ".up";
        try {
            UploaderTaskDeal d = new UploaderTaskDeal();
            d.encryptVcard(t);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("Upload", "dealing data failed!");
        }
        // Queued even when contentLength is 0; processQueue drops such a task, deleting its record
        // and file, when it reaches the head.
        enqueueTask(t);
    }
    
    public void uploadMode2(UploadTask t) {
        t.uploadFilePath = StoragePaths.uploadTempDir
            + String.valueOf(System.currentTimeMillis())
            + ".up";
        try {
            UploaderTaskDeal d = new UploaderTaskDeal();
            d.encryptLocation(t);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("Upload", "dealing data failed!");
        }
        enqueueTask(t);
    }
    
    public void uploadDocument(UploadTask t) {
        t.uploadFilePath = StoragePaths.uploadTempDir
            + String.valueOf(System.currentTimeMillis())
            + ".up";
        try {
            UploaderTaskDeal d = new UploaderTaskDeal();
            d.encryptDocument(t);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("Upload", "dealing document data failed!");
        }
        if (t.contentLength == 0)
            return;

        enqueueTask(t);
    }
    
    public void uploadMode3(UploadTask t) {
        t.uploadFilePath = StoragePaths.uploadTempDir
            + String.valueOf(System.currentTimeMillis())
            + ".up";
        try {
            UploaderTaskDeal d = new UploaderTaskDeal();
            d.encryptVideo(t);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError("Upload", "dealing data failed!");
        }
        enqueueTask(t);
    }
    
    public void resumeTask(UploadTask t) {
        // Type 6 gets a new temporary path, whose file processQueue builds later through
        // transferLocalVoice; type 4 keeps its path.
        if (t.contentType == 6) {
            t.uploadFilePath = StoragePaths.uploadTempDir
                + String.valueOf(System.currentTimeMillis())
                + ".up";
        }
        
        enqueueTask(t);
    }
    
    public void processQueue() {
        if (tasks == null) {
            uploading = false;
            return;
        }

        int size = tasks.size();
        if (size == 0) {
            uploading = false;
            return;
        }
        
        // The next task starts when a finish, cancel or skip clears uploading and calls this
        // again.
        if (uploading)
            return;

        // Returns with uploading still false, so a later call can start the queue once the number
        // is verified.
        if ( UserSession.getInstance() != null && !UserSession.getInstance().hasVerifiedNumber) {
            return;
        }

        // drop leading tasks that are not pending or have no content
        while (tasks.size() > 0) {
            UploadTask t = tasks.firstElement();
            // deleteCurTask removes index 0 and nulls curTask, so curTask is set again on each
            // pass.
            curTask = t;
            if (curTask.status !=0 || curTask.contentLength == 0) {
                deleteCurTask();
                continue;
            }
            else
                break;
        }

        if (tasks.size() == 0)
            return;

        uploading = true;
        // each task starts from 0 until the uploader acknowledges another length
        setOffset(0);

        // make sure the prepared upload file exists, rebuilding it if needed
        switch (curTask.contentType) {
        // If the prepared file cannot be opened it is rebuilt, the new path and length are stored
        // through updateTask, and it is opened again; a failed rebuild is only printed. Type 4 has
        // no case, so its file is not opened here.
        case 0:
            if (!FileChunkReader.openFile(curTask.uploadFilePath)) {
                try {
                    UploaderTaskDeal d = new UploaderTaskDeal();
                    d.encryptPhoto(curTask);
                    updateTask(curTask);
                    FileChunkReader.openFile(curTask.uploadFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
        case 1:
        case 7:
            if (!FileChunkReader.openFile(curTask.uploadFilePath)) {
                try {
                    UploaderTaskDeal d = new UploaderTaskDeal();
                    d.encryptVcard(curTask);
                    updateTask(curTask);
                    FileChunkReader.openFile(curTask.uploadFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
        case 2:
            if (!FileChunkReader.openFile(curTask.uploadFilePath)) {
                try {
                    UploaderTaskDeal d = new UploaderTaskDeal();
                    d.encryptLocation(curTask);
                    updateTask(curTask);
                    FileChunkReader.openFile(curTask.uploadFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
        case 3:
            if (!FileChunkReader.openFile(curTask.uploadFilePath)) {
                try {
                    UploaderTaskDeal d = new UploaderTaskDeal();
                    d.encryptVideo(curTask);
                    updateTask(curTask);
                    FileChunkReader.openFile(curTask.uploadFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
        case 6:
            if (!FileChunkReader.openFile(curTask.uploadFilePath)) {
                if (WalkieTalkieManager.transferLocalVoice(curTask)) {
                    updateTask(curTask);
                    FileChunkReader.openFile(curTask.uploadFilePath);
                }
            }
            break;
        case 8:
            if (!FileChunkReader.openFile(curTask.uploadFilePath)) {
                try {
                    UploaderTaskDeal d = new UploaderTaskDeal();
                    d.encryptDocument(curTask);
                    updateTask(curTask);
                    FileChunkReader.openFile(curTask.uploadFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        
        // Code 3 resets the retry count and calls createUpload on the controller thread.
        Message msg = UploadController.obtainMessage2();
        msg.what = 1;
        msg.arg1 = 3;
        msg.sendToTarget();
    }

    public void updateTask(UploadTask newTask) {
        if (newTask == null)
            return;
        // newTask overwrites the head, so it must be curTask.
        if (tasks.size() == 0)
            return;

        tasks.setElementAt(newTask, 0);
        
        // a live walkie-talkie task is stored with type 6
        if (newTask.contentType == 4) {
            // Only the stored record says 6, so a reloaded record is handled by processQueue's
            // type 6 case, which rebuilds its file through transferLocalVoice.
            newTask.contentType = 6;
            saveTaskRecord(newTask);
            newTask.contentType = 4;
        }
        else {
            saveTaskRecord(newTask);
        }
    }

    public void saveObjectId(long newObjectId) {
        if (curTask == null) {
            Logger.logError("saveObjectId", "curTask == null !");
            return;
        }

        // Stored so a reloaded task passes this id to CreateUpload instead of -1.
        curTask.objectId = newObjectId;
        updateTask(curTask);
    }

    public void createUpload() {
        if (curTask == null)
            return;
        
        // Type 4 uses the walkie-talkie create call; both calls pass the object id, 0 and the
        // content length.
        if (curTask.contentType == 4) {
            IContentObjectUploader uploader = Jucore.getInstance().getContentUploader();
            uploader.CreateWalkieTalkieUpload(curTask.objectId, 0, curTask.contentLength);
            Logger.logInfo("createUpload", "content_Type :" + curTask.contentType);
        }
        else {
            IContentObjectUploader uploader = Jucore.getInstance().getContentUploader();
            uploader.CreateUpload(curTask.objectId, 0, curTask.contentLength);
            Logger.logInfo("createUpload", "content_Type :" + curTask.contentType);
        }

        // For a task that already has an object id, OnCreateObject is invoked on the uploader
        // callback directly, with 0 and that id.
        if (curTask.objectId != -1) {
            Jucore.getInstance().getUploaderCallback().OnCreateObject(0, curTask.objectId);
        }
    }

    public void startUpload() {
        System.out.println("startUpload子线程ID：" + Thread.currentThread().getId());
        IContentObjectUploader uploader = Jucore.getInstance().getContentUploader();
        uploader.StartUpload();
    }

    public void uploadData() {
        if (curTask == null) {
            Logger.logError("uploadData", "curTask == null !");
            return;
        }
        
        // Type 4 data is not read from the file; it reaches the uploader through
        // uploadPendingData.
        if (curTask.contentType == 4)
            return;
        
        int size = 12288;
        // Slow mode sends 2048-byte chunks and sleeps 100 ms first, which holds up every other
        // message on the controller thread for that time.
        if (UserSession.getInstance().getBillingHelper().slowMode) {
            size = 2048;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        byte[] data = FileChunkReader.readChunk(size, curTask.contentType);
        // A null chunk ends the task when the reader reports completion; otherwise the task is
        // rotated to the back of the queue.
        if (data == null) {
            Logger.logInfo("UploadData", "buffer empty!");
            if (FileChunkReader.isComplete()) {
                curTask.finished = true;
                closeUpload();
                deleteCurTask();
                clearUploading();
                processQueue();
                Logger.logError("uploadData", "curTask finished by - AllDataUploaded!");
            }
            else {
                skipToNext();
            }
            return;
        }

        IContentObjectUploader uploader = Jucore.getInstance().getContentUploader();
        // A successful send does not move the offset; the acknowledgement (code 9) does, and it
        // asks for the next chunk.
        if (-1 == uploader.UploadData(offset, data, data.length)) {
            retryData = data;
            Message msg = UploadController.obtainMessage2();
            msg.what = 1;
            msg.arg1 = 11;
            UploadController.sendDelayed(msg, 200);
        }
    }
    
    public boolean isUploadFinished() {
        if (curTask == null) {
            Logger.logError("isUploadFinished", "curTask == null !");
            return false;
        }
        
        // A true result also marks the task finished and calls notifyCreated, and each caller in
        // this class then closes and deletes the task.
        if (offset >= curTask.contentLength) {
            curTask.finished = true;
            Logger.logInfo("isUploadFinished", "offset = " + offset + ", curTask.contentLe = " + curTask.contentLength);
            notifyCreated();
            return true;
        }
        return false;
    }
    
    public void closeUpload() {
        // The flags are reset even when nothing is open; the uploader is closed only while
        // uploading is true.
        readyNotify = false;
        uploadStarted = false;
        if (!uploading)
            return;

        IContentObjectUploader uploader = Jucore.getInstance().getContentUploader();
        uploader.CloseUpload();
    }
    
    public void skipToNext() {
        if (curTask == null)
            return;

        if (tasks != null) {
            closeUpload();
            clearUploading();
            // move the current task to the end of the queue
            if (tasks.size() > 1) {
                UploadTask firstTask = tasks.get(0);
                tasks.add(firstTask);
                tasks.remove(0);
            }
            // With a single task, the same task is picked again and restarts with offset 0 until
            // the start reports an acknowledged length.
            processQueue();
        }
    }
    
    public void cancelTask(UploadTask task) {
        if (task == null) {
            Logger.logError("cancelUpload", "task == null !");
            return;
        }

        // Tasks are matched by taskId, which startTask sets to the message id.
        if (curTask == null || task.taskId != curTask.taskId) {
            int size = tasks.size();
            // While curTask is set, the search starts at 1 because index 0 is the running task,
            // and a task at index 0 is removed only when it is curTask.
            for (int i = (curTask == null) ? 0 : 1; i < size; i++) {
                if (tasks.get(i).taskId == task.taskId) {
                    tasks.remove(i);
                    deleteTaskRecord(task);
                    FileChunkReader.deleteFile(task.uploadFilePath);
                    Logger.logError("cancelUpload", "other task !");
                    break;
                }
            }
        }
        else {
            curTask.finished = true;
            closeUpload();
            deleteCurTask();
            clearUploading();
            Logger.logError("cancelUpload", "curTask !");
        }
    }
    
    public void deleteCurTask() {
        if (curTask == null) {
            Logger.logError("deleteCurTask", "curTask == null !");
            return;
        }

        if (tasks.size() == 0)
            return;

        // Assumes curTask is at index 0, as processQueue arranges.
        tasks.removeElementAt(0);
        // The record and the temporary file are deleted too, so reloadTasks does not bring the
        // task back.
        deleteTaskRecord(curTask);
        FileChunkReader.deleteFile(curTask.uploadFilePath);
        curTask = null;
        Logger.logError("deleteCurTask", "curTask = null");
        FileLog.logStackTrace();
    }
    
    public void clearUploading() {
        uploading = false;
    }
    
    public void notifyReady() {
        // Sends only after code 18 has set readyNotify; closeUpload and a walkie-talkie enqueue
        // clear it.
        if (!readyNotify)
            return;
        if (handler == null)
            return;

        Message m = handler.obtainMessage();
        m.what = 1;
        m.arg1 = 18;
        m.obj = curTask;
        handler.sendMessage(m);
    }
    
    public void setRecordTime(int recordTime) {
        Handler h = handler;
        if (h == null)
            return;

        // A repeated value is not resent: 5 then 5 sends one message. The field is static, so the
        // comparison spans tasks, and with no top-layer handler the value is not recorded either.
        if (UploadManager.recordTime == recordTime)
            return;

        UploadManager.recordTime = recordTime;

        Message m = h.obtainMessage();
        m.what = 1;
        m.arg1 = 19;
        m.arg2 = recordTime;
        m.obj = curTask;
        h.sendMessage(m);
        System.out.println("record time :" + recordTime);
    }
    
    /**
     * Inserts a new record keyed by taskId and userId, whereas saveTaskRecord below overwrites an
     * existing record's bytes. A failure is only printed, leaving the task queued without a
     * record.
     */
    public final void saveTaskFile(UploadTask t) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(t);
            oos.flush();

            oos.close();
            
            TransferTaskDao.addUploadTask(t.taskId, t.userId, baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Overwrites the stored bytes for t.taskId, so it needs a record that saveTaskFile created
     * earlier.
     */
    public final void saveTaskRecord(UploadTask t) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(t);
            oos.flush();

            oos.close();

            TransferTaskDao.updateTaskBytes(t.taskId, baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void deleteTaskRecord(UploadTask t) {
        TransferTaskDao.deleteTasksByMsgId(t.taskId);
    }
    
    public void enqueueTask(final UploadTask newTask) {
        // a walkie-talkie task preempts the current one and goes to the head of the queue
        if (newTask.contentType == 4) {
            // Reset so notifyReady waits for a new code 18 before reporting readiness for this
            // recording.
            readyNotify = false;
            uploadStarted = false;
            recording = true;
            if (curTask != null) {
                closeUpload();
                clearUploading();
                // A preempted live recording becomes type 6 with an error reason, so when it
                // returns to the head, processQueue handles it as a type 6 task.
                if (curTask.contentType == 4) {
                    curTask.contentType = 6;
                    curTask.errorReason = "UNFINISHED_VOICE_RECORDING";
                }
            }
            tasks.insertElementAt(newTask, 0);
            // Stored as type 6, then set back to 4 in memory for the live upload.
            newTask.contentType = 6;
            saveTaskFile(newTask);
            newTask.contentType = 4;
            // If a task was running, uploading was cleared above, so this call starts the new head
            // task; the preempted task stays at index 1 and later starts again with offset 0.
            processQueue();
        }
        else {
            tasks.addElement(newTask);
            saveTaskFile(newTask);
            processQueue();
        }
    }
    
    public void setContentLength(long id, int len) {
        UploadTask t = curTask;
        if (t != null) {
            long curMessageId = t.messageId;
        }
        
        if (tasks == null)
            return;
        
        int i = 0;
        int size = tasks.size();
        UploadTask task = null;
        // Matched by messageId, so any queued task's length can change.
        for (; i < size; i++) {
            task = tasks.elementAt(i);
            if (task.messageId == id) {
                task.contentLength = len;
                tasks.setElementAt(task, i);
                Logger.logError("setWalkieTalkieContentLength", "length = " + len);
                break;
            }
        }
        
        // task holds the last element examined even when nothing matched, so i < size, not task !=
        // null, is what shows a match.
        if (i < size) {
            if (task != null) {
                // Saved with type 6 and left with type 4 in memory, the same pairing enqueueTask
                // uses for live recordings.
                task.contentType = 6;
                saveTaskRecord(task);
                task.contentType = 4;
            }
        }
    }

    public void reloadTasks() {
        // Without a session, or with user id 0, the current queue is kept.
        if (UserSession.getInstance() == null || UserSession.getInstance().getCurrentUserId() == 0)
            return;
        // curTask and uploading are not changed here.
        tasks.clear();
        Vector<UploadTask> list = loadTasks();
        if (list != null)
            tasks.addAll(list);
    }

}
