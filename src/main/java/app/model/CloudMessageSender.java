/*
 * Restores a downloaded cloud file. sendMessage first runs IosBackupImporter.processAndSave on the
 * file under the chat file directory. It then passes the task and cache path to
 * MsgCloudRestoreUtils.importMessages, using the application context captured when the singleton
 * was built.
 */
package app.model;

import android.content.Context;

import app.backup.sync.MsgCloudRestoreUtils;
import app.chat.blocktable.IosBackupImporter;
import app.chat.db.ChatFileTask;
import app.config2.StoragePaths;
import app.session.UserSession;

/**
 * 处理cloud同步来的消息
 */
public class CloudMessageSender {

    public static CloudMessageSender instance = null;
    public Context context;

    public CloudMessageSender() {
        context = UserSession.getInstance().getAppContext();
    }

    /**
     * 获取实例
     *
     */
    public static CloudMessageSender getInstance() {
        if (null == instance) {
            instance = new CloudMessageSender();
        }
        return instance;
    }

    /**
     * 导入已下载的文件并处理
     *
     */
    public void sendMessage(ChatFileTask cfk, String cachePath) {
        IosBackupImporter importMessages = new IosBackupImporter();
        importMessages.processAndSave(StoragePaths.chatFileDirPath + cfk.localPath);
        MsgCloudRestoreUtils.importMessages(cfk, cachePath, context);
    }
}
