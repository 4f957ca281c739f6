package app.backup.sync;

import android.content.Context;

import java.io.File;

import app.chat.db.ChatFileTask;
import app.config2.StoragePaths;
import app.util.FileUtils;
import app.util.TextUtil;

/**
 * Puts a chat file that a restore downloaded (an item of MSGCloud.db's msg_bcl list) where the
 * chat reads it. DownloadThread stores a message database block in the shared chat folder and
 * every other file in the chat cache folder, under the item's localPath.
 */
public class MsgCloudRestoreUtils {

    public static void importMessages(ChatFileTask task, String cachePath, Context context) {
        if (task == null || TextUtil.isEmpty(task.localPath)) {
            return;
        }
        String downloaded = (1 == task.moduleType ? StoragePaths.chatSharedDirPrefix : StoragePaths.chatCacheDirPrefix)
                + task.localPath;
        String target = StoragePaths.chatFileDirPath + task.localPath;
        if (downloaded.equals(target) || !new File(downloaded).exists() || new File(target).exists()) {
            return;
        }
        File parent = new File(target).getParentFile();
        if (parent != null) {
            FileUtils.mkdirs(parent.getPath());
        }
        FileUtils.copy(downloaded, target);
    }
}
