/*
 * Restore counterpart of the upload pool: restoreMessages takes the block at nextIndex and submits
 * a DownloadThread to a single-thread executor through runInPool. runCount is a one-slot gate
 * raised by tryAcquire and lowered only by decrementRunCount. nextIndex advances only when a
 * thread is actually submitted. checkMessages reports whether any block still needs downloading.
 */
package app.model;

import android.content.Context;
import android.os.Handler;

import app.chat.db.ChatFileTask;
import app.cloud.quota.DownloadThread;
import app.message.restore.BlockItem;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import app.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 管理云同步下载线程池
 */
public class RestoreThreadPool {
    public static RestoreThreadPool instance;

    public int runCount;
    public int nextIndex;
    public boolean messageFlag = false;
    public boolean canRunFlag = true;
    public ExecutorService executor = null;

    public RestoreThreadPool() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
    }

    public synchronized static RestoreThreadPool getInstance() {
        if (null == instance) {
            instance = new RestoreThreadPool();
        }
        return instance;
    }

    public boolean tryAcquire() {
        if (runCount < 1) {
            runCount++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检查是否存在状态为 0 的消息块，存在则记录标志
     */
    public boolean checkMessages(MessageBlockList messageBlockList) {
        // Both item types set the same messageFlag: type 10 items when their task's downloaded is
        // 0, and other items when their SyncEntry downloadStatus is 0. Scanning stops at the first
        // match, and an empty list returns false.
        boolean result = false;
        for (int i = 0; i < messageBlockList.getCount(); i++) {
            BlockItem blockItem = messageBlockList.getBlock(i);
            if (blockItem == null) {
                continue;
            }
            if (blockItem.type == 10) {
                ChatFileTask chatFileTask = blockItem.task;
                if (chatFileTask == null) {
                    continue;
                }
                int downloaded = chatFileTask.downloaded;
                if (downloaded == 0) {
                    result = true;
                    messageFlag = true;
                    break;
                }
            } else {
                SyncEntry messageBoBean = blockItem.message;
                if (messageBoBean == null) continue;
                int messageStatus = messageBoBean.downloadStatus;
                if (messageStatus == 0) {
                    result = true;
                    messageFlag = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean getMessageFlag() {
        return messageFlag;
    }

    /**
     * The same test as tryAcquire without the increment, used to decide before a DownloadThread is
     * built.
     */
    public final boolean isRunAllowed() {
        return (runCount < 1);
    }

    public void decrementRunCount() {
        runCount--;
    }

    /**
     * 下载线程入口
     */
    public synchronized void restoreMessages(Context context,
                                         String cachePath,
                                         MessageBlockList messageBlockList,
                                         int pwdId,
                                         Handler handler) {
        // The loop runs once; continue ends the call when the list is null or empty.
        for (int j = 0; j < 1; j++) {
            if (null == messageBlockList || messageBlockList.getCount() <= 0) {
                continue;
            }
            // 防止角标越界
            if (messageBlockList.getCount() > nextIndex
                    && null != messageBlockList.getBlock(nextIndex)) {
                if (isRunAllowed()) {
                    Thread downloadThread = new DownloadThread(
                            context, cachePath, messageBlockList, nextIndex, handler);
                    runInPool(downloadThread, nextIndex);
                } else {
                    // While a download is running, nextIndex stays unchanged, so this block is
                    // requested again on the next call.
                    return;
                }
            }
        }
    }

    public void shutdown() {
        if (executor != null) {
            // shutdownNow interrupts the running download, and clearing instance makes getInstance
            // build a fresh pool with counters at zero.
            executor.shutdownNow();
            executor = null;
            instance = null;
        }
    }

    public void resetIndex() {
        nextIndex = 0;
    }

    public final void runInPool(Thread thread, int i) {
        if (executor != null) {
            // A refused acquire is silent here, unlike in the upload pool, and leaves nextIndex as
            // it was.
            if (tryAcquire()) {
                executor.execute(thread);
                nextIndex = i + 1;
                Logger.logInfo("CloudRestoreThreadPool", "download next index = " + nextIndex);
            }
        }
    }

    public void setMessageFlag(boolean messageFlag) {
        this.messageFlag = messageFlag;
    }
}
