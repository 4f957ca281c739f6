/*
 * Uploads one backup item to cloud storage and reports the outcome to a Handler. run takes the
 * record at index from the shared MessageBlockList and checks the session state. It then uploads
 * either in parts, resuming an upload already started, or as a single file with retries. On
 * success it saves the upload id, version and status into the list and through BackupContentDao.
 * Results arrive as what 101 with arg1 = index, obj = success and arg2 = index, or arg2 = -1 when
 * the record is missing; 105 means the session check failed.
 */
package app.cloud.quota;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.backup.db.BackupContentDao;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.message.restore.BlockItem;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import app.session.UserSession;
import app.util.ClickDebounce;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;

public class UploadThread extends Thread {
    public static String logTag = "BCBUploadThread";
    public Context context = null;
    public MessageBlockList itemManager = null;
    public int index = 0;
    public Handler handler = null;

    public UploadThread(Context context, MessageBlockList itemManager, int index, Handler handler) {
        this.context = context;
        this.itemManager = itemManager;
        this.index = index;
        this.handler = handler;
    }

    @Override
    public void run() {
        Message msg = handler.obtainMessage();
        BlockItem blockItem = null;
        blockItem = itemManager.getBlock(index);
        msg.what = 101;
        msg.arg1 = index;

        if (blockItem == null) {
            Logger.logInfo(logTag, "bcb is null , not go on");
            msg.obj = false;
            msg.arg2 = -1;
            handler.sendMessage(msg);
            return;
        }
        SyncEntry bcb = blockItem.message;
        if (bcb == null) {
            Logger.logInfo(logTag, "bcb is null , not go on");
            msg.obj = false;
            msg.arg2 = -1;
            handler.sendMessage(msg);
            return;
        }
        // Any value other than 2 sends a bare 105 message with no index and uploads nothing.
        if (UserSession.getInstance().isSecondaryNumber != 2) {
            handler.sendEmptyMessage(105);
            return;
        }

        S3CloudUploadResult result = null;
        int retryCount = 0;
        // The number of parts already done, taken from the record; the upload call starts at part
        // padding + 1.
        int padding = 0;
        try {
            // large files are uploaded once in parts, small files are retried up to 3 times
            while (retryCount < 3) {
                String localFullPath = StoragePaths.localRoot + bcb.relativePath;
                if (bcb.fileSize >= 10485760L) { // 10 MB
                    String uploadId = "";
                    padding = bcb.partIndex;
                    // A stored part count is used only together with a stored upload id. With
                    // partIndex 3 and an id, the upload resumes at part 4 with that id and passes
                    // 3 to parseIndexedJsonList. Without an id it starts again at part 1 with an
                    // empty id.
                    if (padding > 0 && !TextUtil.isEmpty(bcb.uploadId)) {
                        uploadId = bcb.uploadId;
                    } else {
                        padding = 0;
                    }
                    result = Jucore.getInstance().getS3StorageInstance()
                            .UploadLargeFileToCloud(localFullPath, bcb.remotePath, uploadId, padding + 1, "", "", "",
                                    "application/octet-stream", StorageConfig.bindedEmail, StorageConfig.emptyTextOne,
                                    BackupUtils.parseIndexedJsonList(bcb.indexData, padding));
                    Logger.logInfo(logTag, "thread upload big file . index = " + index + " result = " + result);
                    // The large-file branch breaks on the first pass whatever the result, so large
                    // files are not retried in this loop.
                    break;
                } else {
                    result = Jucore.getInstance().getS3StorageInstance()
                            .UploadSmallFileToCloud(localFullPath, bcb.remotePath, "", "", "",
                                    "application/octet-stream", StorageConfig.bindedEmail, StorageConfig.emptyTextOne);
                    Logger.logInfo(logTag, "result = " + result + " , thread upload small file. index = " + index);
                    // A null or incomplete small-file result counts as a failed try. After the
                    // third try the loop ends and keeps the last result.
                    if (result != null && result.completed) {
                        break;
                    }
                }
                retryCount++;
            }

            // Runs once the loop ends, whether the upload succeeded or not, but not after an
            // exception.
            ClickDebounce.resetButton();
            // When isSilent is set, the upload is reported as failed and nothing is saved, even if
            // it completed.
            if (UserSession.getInstance().isSilent) {
                msg.obj = false;
                msg.arg2 = index;
                handler.sendMessage(msg);
                return;
            }
            if (result != null) {
                Logger.logInfo(logTag, "S3CloudUploadResult  completed:" + result.completed + ", index" + index);
                // A completed upload with no version is still treated as a failure.
                boolean uploadSuccess = result.completed && !TextUtil.isEmpty(result.version);
                if (uploadSuccess) {
                    // Reads the record currently at index again instead of using the local copy,
                    // then puts it into the earlier BlockItem before storing that item back.
                    bcb = itemManager.getBlock(index).message;
                    bcb.uploadId = result.uploadId;
                    bcb.version = result.version;
                    bcb.uploadStatus = 1;
                    blockItem.message = bcb;
                    itemManager.setBlock(index, blockItem);
                    BackupContentDao.updateOrInsert(context, bcb, bcb.id);
                    msg.obj = result.completed;
                    msg.arg2 = index;
                } else {
                    msg.obj = false;
                    msg.arg2 = index;
                }
                handler.sendMessage(msg);
            } else {
                Logger.logInfo(logTag, "result is null");
                msg.obj = false;
                msg.arg2 = index;
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Any exception ends in a failure report that still carries the index in arg2.
            e.printStackTrace();
            msg.obj = false;
            msg.arg2 = index;
            handler.sendMessage(msg);
        }

    }
}
