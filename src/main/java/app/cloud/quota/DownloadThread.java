/*
 * Downloads one cloud backup item and reports the outcome to a Handler. run reads the BlockItem at
 * index from the shared MessageBlockList and checks that the needed record exists, that the
 * session state allows the download and that there is enough free space. It then builds a local
 * target path from the item type and calls the cloud storage download. On success it writes the
 * new path and status back into the list and into a database. The handler gets what 201 for
 * results, 205 when the session check fails and 207 when space is short.
 */
package app.cloud.quota;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import album.db.ExternalMsgDb;
import app.backup.db.BackupContentDao;
import app.backup.sync.LocalFileSync;
import app.backup.sync.MediaSyncManager;
import app.backup.sync.PictureCloudSync;
import app.backup.sync.PictureFileSync;
import app.backup.sync.RecordSyncHelper;
import app.backup.sync.VideoCloudManager;
import app.chat.db.ChatFileTask;
import app.config2.StorageConfig;
import app.config2.StoragePaths;
import app.message.restore.BlockItem;
import app.message.restore.MessageBlockList;
import app.message.restore.SyncEntry;
import app.session.UserSession;
import app.util.Logger;
import app.util.TelviVexUtil;

import java.io.File;

import ws.cysano.im.JucoreAdp.Jucore;

public class DownloadThread extends Thread {
    /**
     * Tag used for every log line this class writes.
     */
    public static String logTag = "BCBDownloadThread";
    public Context context;
    /**
     * Shared with the code that starts the thread; run reads and replaces only the entry at index.
     */
    public MessageBlockList itemManager = null;
    public String remotePath = "";
    public int index = 0;
    public Handler handler = null;

    public DownloadThread(Context context, String remotePath, MessageBlockList itemManager, int index, Handler handler) {
        this.context = context;
        this.remotePath = remotePath;
        this.itemManager = itemManager;
        this.index = index;
        this.handler = handler;
    }

    @Override
    public void run() {
        super.run();
        // One Message is reused for every outcome. arg1 starts as the item index, and arg2 later
        // carries the index again, or -1 when the item or its record is missing.
        Message msg = handler.obtainMessage();
        boolean downloadResult = false;
        String localFullPath = "";
        String localRelativePath = "";
        String cloudFilePath = "";
        msg.what = 201;
        msg.arg1 = index;

        BlockItem itemBlock = null;
        itemBlock = itemManager.getBlock(index);
        if (itemBlock == null) {
            Logger.logInfo(logTag, "item is null , not go on");
            // obj is true here even though nothing was downloaded; only arg2 = -1 marks the
            // missing item.
            msg.obj = true;
            msg.arg2 = -1;
            handler.sendMessage(msg);
            return;
        }

        ChatFileTask msgBcl = itemBlock.task;
        SyncEntry bcb = itemBlock.message;
        long fileSize = 0;
        // Type 10 entries keep their data in task and all other types in message. The space
        // check below needs the size from whichever one applies.
        if (itemBlock.type == 10) {
            if (msgBcl == null) {
                Logger.logInfo(logTag, "msgBcl is null , not go on");
                msg.obj = true;
                msg.arg2 = -1;
                handler.sendMessage(msg);
                return;
            } else {
                fileSize = msgBcl.fileSize;
            }
        } else {
            if (bcb == null) {
                Logger.logInfo(logTag, "bcb is null , not go on");
                msg.obj = true;
                msg.arg2 = -1;
                handler.sendMessage(msg);
                return;
            } else {
                fileSize = bcb.fileSize;
            }
        }

        // Any value other than 2 stops before the download and sends a bare 205 message that
        // carries no index.
        if (UserSession.getInstance().isSecondaryNumber != 2) {
            handler.sendEmptyMessage(205);
            return;
        }

        // When space is short, the same Message is sent as what 207, with arg1 replaced by the
        // megabytes BackupUtils reports as needed, so the message no longer holds the index.
        if (!BackupUtils.hasSpaceWithLargeMargin(context, fileSize)) {
            int needSpaceSize = BackupUtils.getRequiredSpaceMb(context, fileSize);
            msg.what = 207;
            msg.arg1 = needSpaceSize;
            handler.sendMessage(msg);
            return;
        }

        try {
            // Each case sets cloudFilePath and localFullPath and makes sure the target folder
            // exists. Most cases also store the path relative to localRoot in the record, so the
            // full path can be rebuilt from it later.
            switch (itemBlock.type) {
                case 4:
                case 5:
                    cloudFilePath = bcb.remotePath;
                    localRelativePath = RecordSyncHelper.getRecordFilePath(bcb);
                    // replace removes every occurrence of the prefix. If the helper returns
                    // pathPrefix + "rec/a.amr", the record keeps "rec/a.amr" and the file goes to
                    // localRoot + "rec/a.amr".
                    localRelativePath = localRelativePath.replace(StoragePaths.pathPrefix, "");
                    localFullPath = StoragePaths.localRoot + localRelativePath;
                    //update local relativePath
                    bcb.relativePath = localRelativePath;
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(localFullPath));
                    break;
                case 1:
                    cloudFilePath = bcb.remotePath;
                    localRelativePath = PictureCloudSync.resolveLocalPath(bcb);
                    localRelativePath = localRelativePath.replace(StoragePaths.pathPrefix, "");
                    localFullPath = StoragePaths.localRoot + localRelativePath;
                    //update local relativePath
                    bcb.relativePath = localRelativePath;
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(localFullPath));
                    break;
                case 3:
                    cloudFilePath = bcb.remotePath;
                    // The helper's path is used as returned, with no prefix removed.
                    localRelativePath = LocalFileSync.resolveLocalPath(bcb);
                    localFullPath = StoragePaths.localRoot + localRelativePath;
                    //update local relativePath
                    bcb.relativePath = localRelativePath;
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(localFullPath));
                    break;
                case 6:
                    cloudFilePath = bcb.remotePath;
                    localRelativePath = PictureFileSync.buildRemotePath(bcb);
                    localRelativePath = localRelativePath.replace(StoragePaths.pathPrefix, "");
                    localFullPath = StoragePaths.localRoot + localRelativePath;
                    //update local relativePath
                    bcb.relativePath = localRelativePath;
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(localFullPath));
                    break;
                case 2:
                    cloudFilePath = bcb.remotePath;
                    localRelativePath = VideoCloudManager.buildFilePath(bcb);
                    // Types 2 and 9 strip localRoot, not pathPrefix, before prepending localRoot
                    // again.
                    localRelativePath = localRelativePath.replace(StoragePaths.localRoot, "");
                    localFullPath = StoragePaths.localRoot + localRelativePath;
                    //update local relativePath
                    bcb.relativePath = localRelativePath;
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(localFullPath));
                    break;
                case 7:
                    cloudFilePath = bcb.remotePath;
                    // Type 7 always lands on the same fixed file name in the backup folder, where
                    // CMCoreService.restoreModule unzips it; relativePath is left unchanged.
                    localFullPath = StoragePaths.backupRoot + StorageConfig.miliaoDbZipName;
                    TelviVexUtil.ensureDirExists(StoragePaths.backupRoot);
                    break;
                case 9:
                    cloudFilePath = bcb.remotePath;
                    localRelativePath = MediaSyncManager.buildLocalPath(bcb);
                    localRelativePath = localRelativePath.replace(StoragePaths.localRoot, "");
                    localFullPath = StoragePaths.localRoot + localRelativePath;
                    //update local relativePath
                    bcb.relativePath = localRelativePath;
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(localFullPath));
                    break;
                case 10:
                    cloudFilePath = msgBcl.cloudPath;
                    // Module type 1 saves the file in the shared chat folder under its cloud file
                    // name, which also becomes localPath. Other modules use the localPath set up
                    // by resolvePaths, placed under the chat cache folder.
                    if (1 == msgBcl.moduleType) {
                        String fileName = TelviVexUtil.getFileName(cloudFilePath);
                        localFullPath = StoragePaths.chatSharedDirPrefix + fileName;
                        msgBcl.localPath = fileName;
                    } else {
                        msgBcl.resolvePaths();
                        localFullPath = StoragePaths.chatCacheDirPrefix + msgBcl.localPath;
                    }
                    TelviVexUtil.ensureDirExists(TelviVexUtil.getParentPath(localFullPath));
                    break;
                case 11:
                case 12:
                    cloudFilePath = bcb.remotePath;
                    // Types 11 and 12 put the file directly under localRoot, named after the cloud
                    // file, and the record keeps an empty relative path.
                    bcb.relativePath = "";
                    localFullPath = StoragePaths.localRoot + new File(cloudFilePath).getName();
                    TelviVexUtil.ensureDirExists(StoragePaths.localRoot);
                    break;
                default:
                    // Unknown types leave both paths empty and still reach the download call
                    // below.
                    cloudFilePath = "";
                    break;
            }
            // Passes the StorageConfig values that AutoBackupUtil.startAutoBackupIfDue loads from
            // settings.
            downloadResult = Jucore.getInstance().getS3StorageInstance().DownloadFileFromCloud(
                    localFullPath, cloudFilePath, "", "", "", StorageConfig.bindedEmail, StorageConfig.emptyTextOne);
        } catch (Exception e) {
            // After an exception downloadResult stays false, and the finally block still reports
            // the result.
            e.printStackTrace();
        } finally {
            // When isAutoLogin is set, the result is reported as a failure and nothing is written
            // back, even if the file arrived.
            if (UserSession.getInstance().isAutoLogin) {
                msg.obj = false;
                msg.arg2 = index;
                handler.sendMessage(msg);
                return;
            }
            Logger.logInfo(logTag, "downloadResult :" + downloadResult + ", index:" + index);
            msg.obj = downloadResult;
            if (downloadResult) {
                // The updated record goes into both the shared list and a database so the two
                // agree. Type 10 is written to MSGCloud.db in the cloud database folder; other
                // types go through BackupContentDao, keyed by the record id.
                if (itemBlock.type == 10) {
                    msgBcl.downloadPath = localFullPath;
                    msgBcl.downloaded = 1;
                    itemBlock.task = msgBcl;
                    itemManager.setBlock(index, itemBlock);
                    ExternalMsgDb.updateBclRecord(msgBcl.rowId, msgBcl, StoragePaths.cloudDbDirPath + "MSGCloud.db");
                } else {
                    bcb.downloadPath = localFullPath;
                    bcb.downloadStatus = 1;
                    itemBlock.message = bcb;
                    itemManager.setBlock(index, itemBlock); // do not forget update itemManager
                    //update cloud db
                    BackupContentDao.updateOrInsert(context, bcb, bcb.id);
                }
            }
            // arg2 = index tells the handler which item finished, and obj holds the download
            // result.
            msg.arg2 = index;
            handler.sendMessage(msg);
        }
    }
}
