/*
 * Schedules cloud-backup uploads one at a time from a MessageBlockList. runBackUp looks at the
 * item at nextIndex, picks a file or message upload thread, and runInPool submits it to a
 * single-thread executor. A shared runCount acts as a one-slot gate: tryAcquire raises it on
 * submit, and it stays raised until decrementRunCount is called, so further submits are refused
 * until then. nextIndex advances only after a successful submit, so a refused item is retried at
 * the same index on the next call. checkMessages scans for items not yet uploaded and records
 * whether a file or a message was found.
 */
package app.model;

import android.content.Context;
import android.os.Handler;

import app.chat.db.ChatFileTask;
import app.chat.groupsync.BcbUploadThread;
import app.cloud.quota.BackupUtils;
import app.cloud.quota.UploadThread;
import app.message.restore.BlockItem;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import app.session.UserSession;
import app.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理云同步上传线程池
 */
public class BackUpThreadPool {
    /**
     * Created lazily by getInstance and set back to null by shutdown, so the next getInstance
     * builds a fresh pool with runCount and nextIndex at zero.
     */
    public static BackUpThreadPool instance;

    /**
     * Number of submitted uploads not yet released through decrementRunCount; the gates accept
     * work only while it is below 1.
     */
    public int runCount;
    /**
     * Position in the block list of the next item to upload; runInPool sets it to i + 1 and
     * resetIndex sets it back to 0.
     */
    public int nextIndex;
    public boolean messageFlag = false;
    public boolean fileFlag = false;
    public boolean autoStart = true;
    public ExecutorService executor = null;

    public BackUpThreadPool() {
        if (executor == null) {
            // 单线程执行
            executor = Executors.newFixedThreadPool(1);
        }
    }

    public static synchronized BackUpThreadPool getInstance() {
        if (null == instance) {
            instance = new BackUpThreadPool();
        }
        return instance;
    }

    /**
     * Checks runCount and then increments it; with the limit of 1, a second call returns false
     * until decrementRunCount runs.
     */
    public boolean tryAcquire() {
        if (runCount < 1) {
            runCount++;
            return true;
        } else {
            return false;
        }
    }

    public int getRunCount() {
        return runCount;
    }

    public boolean isRunCountZero() {
        return runCount == 0;
    }

    public boolean getMessageFlag() {
        return messageFlag;
    }

    /**
     * 检查是否存在状态为 0 的块，并记录对应的标志
     */
    public boolean checkMessages(MessageBlockList messageBlockList) {
        boolean result = false;
        // Stops at the first pending item, so each call sets at most one of fileFlag or
        // messageFlag. Neither flag is cleared here, only through the setters, and an empty list
        // returns false. For example, a message with uploadStatus 1 followed by a type 10 item
        // whose task status is 0 sets fileFlag and returns true.
        for (int i = 0; i < messageBlockList.getCount(); i++) {
            BlockItem blockItem = messageBlockList.getBlock(i);
            if (blockItem == null) {
                continue;
            }
            // Type 10 items carry a ChatFileTask and are judged by its status; all other types
            // carry a SyncEntry and are judged by uploadStatus.
            if (blockItem.type == 10) {
                ChatFileTask chatFileTask = blockItem.task;
                if (chatFileTask == null) {
                    continue;
                }
                if (chatFileTask.status == 0) {
                    result = true;
                    fileFlag = true;
                    break;
                }
            } else {
                SyncEntry messageBoBean = blockItem.message;
                if (messageBoBean == null) continue;
                if (messageBoBean.uploadStatus == 0) {
                    result = true;
                    messageFlag = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean getFileFlag() {
        return fileFlag;
    }

    /**
     * Returns true only while runCount is below 1. A large item also needs runCount to be exactly
     * 0, so a negative count still lets small items through but not large ones.
     */
    public boolean canRun(boolean large) {
        if (runCount < 1) {
            if (large) {
                if (runCount == 0) return true;
                else return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public void decrementRunCount() {
        runCount--;
    }

    /**
     * 备份当前 block
     */
    public synchronized void runBackUp(MessageBlockList messageBlockList,
                                       int pwdId,
                                       Handler handler,
                                       Context context) {
        // The loop body runs once, so each continue acts as an early exit from the method.
        for (int j = 0; j < 1; j++) {
            if (null == messageBlockList || messageBlockList.getCount() <= 0) {
                continue;
            }
            if (messageBlockList.getCount() > nextIndex) {
                BlockItem blockItem = messageBlockList.getBlock(nextIndex);
                if (blockItem == null) continue;
                if (blockItem.type == 10) {
                    // 文件处理
                    ChatFileTask chatFileTask = blockItem.task;
                    if (chatFileTask == null) {
                        continue;
                    }
                    boolean large;
                    // Whether the file passes BackupUtils.isAboveMinimumSize becomes the large
                    // argument to canRun.
                    large = BackupUtils.isAboveMinimumSize(chatFileTask.fileSize);
                    if (canRun(large)) {
                        Thread bcbUploadThread = new BcbUploadThread(
                                context, messageBlockList, nextIndex, handler);
                        runInPool(bcbUploadThread, nextIndex);
                    } else {
                        Logger.logInfo("CloudBackUpThreadPool",
                                "exist thread,no run msg index = " + nextIndex);
                        // Returning without advancing nextIndex leaves this item to be tried again
                        // on the next call.
                        return;
                    }
                } else {
                    // 消息处理
                    SyncEntry messages = blockItem.message;
                    if (messages == null) continue;
                    boolean large;
                    large = BackupUtils.isAboveMinimumSize(messages.fileSize);
                    if (canRun(large)) {
                        Thread uploadThread = new UploadThread(
                                context, messageBlockList, nextIndex, handler);
                        runInPool(uploadThread, nextIndex);
                    } else {
                        Logger.logInfo("CloudBackUpThreadPool",
                                "exist thread,no run index = " + nextIndex);
                        return;
                    }
                }
            }
        }
    }

    public void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts the running upload. Clearing instance makes the next
            // getInstance create a new executor, while callers still holding this object find
            // runInPool logging and skipping work.
            executor.shutdownNow();
            executor = null;
            instance = null;
        }
    }

    public void resetIndex() {
        nextIndex = 0;
    }

    public void runInPool(Thread thread, int i) {
        if (executor != null) {
            if (tryAcquire()) {
                // The index is published to UserSession before the thread is queued.
                UserSession.getInstance().selectedIndex = i;
                executor.execute(thread);
                nextIndex = i + 1;
                Logger.logInfo("CloudBackUpThreadPool", "next index = " + nextIndex);
            } else {
                Logger.logInfo("CloudBackUpThreadPool", "in runThreadInPool. exist thread,no run index = "
                        + nextIndex);
            }
        } else {
            Logger.logInfo("CloudBackUpThreadPool", "in runThreadInPool. fixedThreadinPool null");
        }
    }

    public void setMessageFlag(boolean messageFlag) {
        this.messageFlag = messageFlag;
    }

    public void setFileFlag(boolean fileFlag) {
        this.fileFlag = fileFlag;
    }
}
