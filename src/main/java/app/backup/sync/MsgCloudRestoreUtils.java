package app.backup.sync;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import album.db.ExternalMsgDb;
import app.chat.db.ChatFileTask;
import app.chat.db.ChatGroupMessageRecord;
import app.config2.StoragePaths;
import app.crypto2.LocalCrypto;
import app.util.FileUtils;
import app.util.TextUtil;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Puts what a restore downloaded (an item of MSGCloud.db's msg_bcl list) where the chat reads it.
 * DownloadThread stores a message database block in the shared chat folder (its rows go into the
 * staged kexin.db) and every other file in the chat cache folder, under the item's localPath.
 */
public class MsgCloudRestoreUtils {

    public static void importMessages(ChatFileTask task, String cachePath, Context context) {
        if (task == null || TextUtil.isEmpty(task.localPath)) {
            return;
        }
        String downloaded = (1 == task.moduleType ? StoragePaths.chatSharedDirPrefix : StoragePaths.chatCacheDirPrefix)
                + task.localPath;
        if (1 == task.moduleType) {
            // a message block (MsgCloudUtils.backupDatabase): its rows go into the staged kexin.db (cachePath), the
            // texts encrypted for their owner (pwdId) as ChatGroupMessageTableOperation.insertMessage stores them;
            // ChatGroupMapper.syncChatGroups then moves them to the restored chats
            ArrayList<ChatGroupMessage> messages = new ArrayList<ChatGroupMessage>();
            LocalCrypto crypto = new LocalCrypto();
            for (ChatGroupMessageRecord record : ExternalMsgDb.getBlockDataList(downloaded)) {
                ChatGroupMessage message = MsgCloudUtils.copyFields(record, new ChatGroupMessage());
                message.message = crypto.encryptText(message.message, record.pwdId);
                message.subPath = crypto.encryptText(record.subMessage, record.pwdId);
                messages.add(message);
            }
            ExternalMsgDb.insertChatGroupMessages(cachePath, messages);
            return;
        }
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
