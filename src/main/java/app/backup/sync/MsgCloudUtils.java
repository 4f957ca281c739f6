package app.backup.sync;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import album.db.ExternalMsgDb;
import app.backup.db.MsgCloudBclTable;
import app.chat.db.ChatFileTask;
import app.chat.db.ChatGroupMessageRecord;
import app.config2.AppContextHolder;
import app.config2.StoragePaths;
import app.db.helper.BlockDbHelper;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.Logger;
import app.util.TextUtil;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Makes the pending items of the message cloud list (msg_bcl, CloudUploadManager.sortAndDelete)
 * ready for upload: a message block becomes a block database file of its own, a chat file gets
 * its local path, size and cloud key. Both are stored back in the item's row.
 */
public class MsgCloudUtils {
    public static String TAG = "MsgCloudUtils";

    /** moduleType 1: the messages of the block named by metadata go into uploadDataDirPath. */
    public static void backupDatabase(ChatFileTask task) {
        int block;
        try {
            block = Integer.parseInt(task.metadata);
        } catch (NumberFormatException e) {
            Logger.logInfo(TAG, "not a block: " + task.metadata);
            return;
        }
        ArrayList<ChatGroupMessageRecord> records = new ArrayList<ChatGroupMessageRecord>();
        for (ChatGroupMessage message : ChatGroupMessageTableOperation.getBlockMessages(block)) {
            records.add(toRecord(message));
        }
        // DatabaseManager opens block files by this name pattern (msgTemp/Block_<n>).
        String name = "msgTemp" + File.separator + "Block_" + block + ".db";
        String path = StoragePaths.uploadDataDirPath + name;
        new File(path).getParentFile().mkdirs();
        new File(path).delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        BlockDbHelper.createBlockTable(db, "block_table");
        db.close();
        if (!ExternalMsgDb.insertBlockDataList(records, path)) {
            return;
        }
        task.localPath = name;
        task.cloudPath = AppContextHolder.chatImageKeyPrefix + new File(path).getName();
        task.fileSize = new File(path).length();
        MsgCloudBclTable.updateBclPaths(task.rowId, task.localPath, task.cloudPath, task.fileSize, task.metadata);
    }

    /** Other modules: the chat file the item names, found by its message. */
    public static void prepareUpload(ChatFileTask task) {
        task.resolvePaths();
        if (TextUtil.isEmpty(task.localPath)) {
            return;
        }
        File file = new File(StoragePaths.chatFileDirPath + task.localPath);
        task.cloudPath = AppContextHolder.chatFileKeyPrefix + task.localPath;
        task.fileSize = file.length();
        MsgCloudBclTable.updateBclPaths(task.rowId, task.localPath, task.cloudPath, task.fileSize, task.metadata);
    }

    /** The message's fields copied under the same names into a block row. */
    public static ChatGroupMessageRecord toRecord(ChatGroupMessage message) {
        return copyFields(message, new ChatGroupMessageRecord());
    }

    /** The public fields of source that target has under the same name and type; the others keep their defaults. */
    public static <T> T copyFields(Object source, T target) {
        for (Field field : target.getClass().getFields()) {
            try {
                Field from = source.getClass().getField(field.getName());
                if (from.getType() == field.getType() && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.set(target, from.get(source));
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // a field the source does not have keeps its default
            }
        }
        return target;
    }
}
