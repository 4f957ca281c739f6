/*
 * Builds DownloadTask objects from call arguments and hands them on. compositTask,
 * compositTaskBreakpointResume and compositCancelDownloadTask each create a task and post it at
 * once through MessageSender. The voice path is split in two: compositVoiceTask only fills the
 * downloaderTask field, and one of the two addVoiceTask methods must be called afterwards to set
 * its state and pass it to WalkieTalkieManager.
 */
package ws.cysano.im.ui.chat.nativechat;

import app.config2.StoragePaths;
import app.download.DownloadTask;
import app.download.MessageSender;
import app.walkietalkie.WalkieTalkieManager;
import app.walkietalkie.WalkieTalkieRequest;

import java.io.Serializable;

public class DownloadAdapter implements Serializable {
    public DownloadTask downloaderTask;

    public DownloadAdapter() {

    }

    public void compositTask(String path, long SerialNumber, long endTime, long startTime,
            long userId, long id, int flag, int length, int taskType, int disPosition,
            int decompos, int dataType, long taskId, String key) {
        DownloadTask task = new DownloadTask();

        task.extraInfo = path;
        task.messageId = SerialNumber;
        task.rangeEnd = endTime;
        task.rangeStart = startTime;
        task.ownerId = userId;
        task.objectId = id;

        task.progressOffset = flag;
        task.totalSize = length;
        task.mode = taskType;
        task.dbType = disPosition;

        // key must be a decimal integer string; otherwise Integer.parseInt throws
        // NumberFormatException before anything is posted.
        task.priority = Integer.parseInt(key);
        // decompos codes 4, 2, 3, 5, 60 and 61 map to states 1, 0, 2, 3, 7 and 8. Any other value
        // leaves state at the DownloadTask default.
        if (decompos == 4) {
            task.state = 1;
        } else if (decompos == 2) {
            task.state = 0;
        } else if (decompos == 3) {
            task.state = 2;
        } else if (5 == decompos) {
            task.state = 3;
        } else if (60 == decompos) {
            task.state = 7;
        } else if (61 == decompos) {
            task.state = 8;
        }

        task.flags = dataType;
        task.taskId = taskId;

        MessageSender.postSecondObject(task);
    }

    /**
     * 断点续传
     */
    public void compositTaskBreakpointResume(long dataid, int disPosition) {

        DownloadTask task = new DownloadTask();

        // Only objectId and dbType are set; every other field keeps its default.
        task.objectId = dataid;
        task.dbType = disPosition;

        MessageSender.postSecondObject(task);
    }

    public void compositCancelDownloadTask(long dataid) {
        DownloadTask task = new DownloadTask();

        task.objectId = dataid;
        MessageSender.postSecondObjectCode10(task);
    }

    public void compositVoiceTask(String path, long SerialNumber, long endTime, long startTime,
            long dataUserId, long dataId, int flag, int length, int taskType, int disPosition,
            int decompos, int dataType, long taskId, String key) {
        downloaderTask = new DownloadTask();
        downloaderTask.extraInfo = path;
        downloaderTask.messageId = SerialNumber;
        downloaderTask.rangeEnd = endTime;
        downloaderTask.rangeStart = startTime;
        downloaderTask.ownerId = dataUserId;
        downloaderTask.objectId = dataId;

        downloaderTask.progressOffset = flag;
        downloaderTask.totalSize = length;
        downloaderTask.mode = taskType;
        downloaderTask.dbType = disPosition;

        downloaderTask.priority = Integer.parseInt(key);

        downloaderTask.flags = dataType;
        downloaderTask.taskId = taskId;
        // The file name is the current time in milliseconds plus .down, so two calls within the
        // same millisecond get the same path.
        downloaderTask.filePath = StoragePaths.downloadDirectory + String.valueOf(System.currentTimeMillis())
                + ".down";

    }

    public void addVoiceTaskToDownloadTaskOnReceive() {
        // Needs compositVoiceTask first, since downloaderTask is null until then. The two methods
        // differ only in the third WalkieTalkieRequest argument: false here, true in the next one.
        downloaderTask.state = 5;
        WalkieTalkieRequest msg = new WalkieTalkieRequest(0x1, downloaderTask.messageId, false, downloaderTask);
        WalkieTalkieManager.startWalkieTalkie(msg);
    }

    public void addVoiceTaskToDownloadTaskOnReceiveAndPlaying() {
        downloaderTask.state = 5;
        WalkieTalkieRequest msg = new WalkieTalkieRequest(0x1, downloaderTask.messageId, true, downloaderTask);
        WalkieTalkieManager.startWalkieTalkie(msg);
    }
}
