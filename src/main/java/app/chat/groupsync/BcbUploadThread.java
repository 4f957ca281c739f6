/*
 * Uploads one message block's file to cloud storage on its own thread and reports the outcome to
 * the handler. run looks up the block by index in the shared MessageBlockList and uploads it
 * through the S3 storage instance. On success it writes the returned version and status 2 back to
 * both the list and the BCL table. Outcomes reach the handler as message 103, with arg1 the index,
 * obj a Boolean and arg2 the index or -1. A session whose isSecondaryNumber is not 2 gets an empty
 * message 106 instead.
 */
package app.chat.groupsync;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.backup.db.MsgCloudBclTable;
import app.chat.db.ChatFileTask;
import app.cloud.quota.BackupUtils;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.message.restore.BlockItem;
import app.message.restore.MessageBlockList;
import app.session.UserSession;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.S3CloudUploadResult;

public class BcbUploadThread extends Thread {
    public static String TAG = "MsgBCBUploadThread";
    public Context context;
    public MessageBlockList bcbStore;
    public int index;
    public Handler handler;

    public BcbUploadThread(Context c, MessageBlockList b, int i, Handler h) {
        context = c;
        bcbStore = b;
        index = i;
        handler = h;
    }

    @Override
    public void run() {
        // The message is obtained before any check, so each exit sends it with the same what and
        // arg1.
        Message msg = handler.obtainMessage();
        BlockItem bcb = bcbStore.getBlock(index);
        msg.what = 103;
        msg.arg1 = index;
        // -1 in arg2 marks that there was no block or no task to upload.
        if (bcb == null) {
            Logger.logInfo(TAG, "bcb is null , not go on");
            msg.obj = false;
            msg.arg2 = -1;
            handler.sendMessage(msg);
            return;
        }
        ChatFileTask bcbTask = bcb.task;
        int isBackup = UserSession.getInstance().isSecondaryNumber;
        // Returns before the 103 message is sent, so only 106 reaches the handler for this index.
        if (isBackup != 2) {
            handler.sendEmptyMessage(106);
            return;
        }
        if (bcbTask == null) {
            Logger.logInfo(TAG, "bcb is null , not go on");
            msg.obj = false;
            msg.arg2 = -1;
            handler.sendMessage(msg);
            return;
        }
        try {
            S3CloudUploadResult uploadFileResult = null;
            try {
                String path;
                // moduleType 1 (a message block database) reads from the upload folder; every other
                // value reads from the chat files' root.
                if (1 == bcbTask.moduleType) {
                    path = StoragePaths.uploadDataDirPath + bcbTask.localPath;
                } else {
                    path = StoragePaths.chatFileDirPath + bcbTask.localPath;
                }
                // Small files get up to three attempts. A large-file upload is tried once, because
                // the loop breaks after it whatever the result.
                for (int i = 0; i < 3; i++) {
                    // files of 10 MB and more go up in parts
                    if (bcbTask.fileSize >= 10 * 1024 * 1024) {
                        // offset counts the parts already sent. Offset 3 with an uploadId resumes
                        // at part 4 under that id, while an empty uploadId resets the count and
                        // starts at part 1 with an empty id. spareField is parsed with the same
                        // count.
                        int count = bcbTask.offset;
                        String uploadId = "";
                        if (count > 0 && !TextUtil.isEmpty(bcbTask.uploadId)) {
                            uploadId = bcbTask.uploadId;
                        } else {
                            count = 0;
                        }
                        uploadFileResult = Jucore.getInstance().getS3StorageInstance().UploadLargeFileToCloud(path, bcbTask.cloudPath,
                                uploadId, count + 1, "", "", "",
                                "application/octet-stream", StorageConfig.emptyTextTwo, StorageConfig.emptyTextOne,
                                BackupUtils.parseIndexedJsonList(bcbTask.spareField, count));
                        break;
                    } else {
                        uploadFileResult = Jucore.getInstance().getS3StorageInstance().UploadSmallFileToCloud(path, bcbTask.cloudPath, "", "",
                                "", "application/octet-stream", StorageConfig.emptyTextTwo, StorageConfig.emptyTextOne);
                    }
                    if (uploadFileResult != null && uploadFileResult.completed) {
                        break;
                    }
                    if (2 == i) {
                        if (uploadFileResult != null) {
                            if (!uploadFileResult.completed) {
                                Logger.logInfo(TAG, "3 fail." + "msgId = " + bcbTask.itemId);
                            }
                        }
                    }
                }

                // A null result is reported as a failure for this index.
                msg.obj = false;
                msg.arg2 = index;
                if (uploadFileResult != null) {
                    Logger.logInfo(TAG, "S3CloudUploadResult " + " completed:" + uploadFileResult.completed + ", index" + index);
                    // Success needs both completion and a non-empty version; a completed upload
                    // without a version is reported as false.
                    if (uploadFileResult.completed && !TextUtil.isEmpty(uploadFileResult.version)) {
                        bcbTask.version = uploadFileResult.version;
                        bcbTask.status = 2;
                        bcb.task = bcbTask;
                        bcbStore.setBlock(index, bcb);
                        MsgCloudBclTable.updateBcl(bcbTask.rowId, bcbTask);
                        msg.obj = uploadFileResult.completed;
                        msg.arg2 = index;
                        // The finally block still sends the message after this return.
                        return;
                    } else {
                        msg.obj = false;
                        msg.arg2 = index;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                msg.obj = false;
                msg.arg2 = index;
            }
        } finally {
            // Sends the message once on every path that entered the try, exceptions included.
            handler.sendMessage(msg);
        }
    }
}
