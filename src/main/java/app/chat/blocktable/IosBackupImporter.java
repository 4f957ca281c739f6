/*
 * Turns messages from an external message database into block-data rows in a database of the same
 * file name under the block data path. loadMessages gathers the messages and SMS records, and
 * processAndSave splits them into groupType-32 records and regular messages, attaching a file
 * transfer record to a regular message where its type needs one. copyToDatabase then prepares the
 * target file before either batch is inserted.
 */
package app.chat.blocktable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import album.db.DatabaseManager;
import album.db.ExternalMsgDb;
import app.config2.StoragePaths;
import app.db.helper.BlockDbHelper;
import app.db.helper.CustomPathDatabaseContext;
import app.session.UserSession;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

public class IosBackupImporter {

    /**
     * Leaves out messages whose cloudId appears in the unfinished-file list and then appends the
     * SMS records, which this filter never checks.
     */
    public final ArrayList<MessageRecord> loadMessages(String path) {
        ArrayList<MessageRecord> messages = new ArrayList<MessageRecord>();

        // cloud ids of messages to leave out
        ArrayList<Long> list = ExternalMsgDb.getUnfinishedFileMsgIds(path);

        ArrayList<MessageRecord> allDataList = ExternalMsgDb.getMessagesForDownloadConvert(path);

        for (MessageRecord message : allDataList) {
            if (!list.contains(message.cloudId)) {
                messages.add(message);
            }
        }

        ArrayList<MessageRecord> smsList = ExternalMsgDb.getSmsForDownloadConvert(path);

        messages.addAll(smsList);
        return messages;
    }

    /**
     * A message whose type needs a transfer record but has none in the database is dropped
     * completely.
     */
    public void processAndSave(String path) {
        ArrayList<MessageRecord> allList = loadMessages(path);
        ArrayList<MessageRecord> groupList = new ArrayList<MessageRecord>();
        ArrayList<MessageRecord> msgList = new ArrayList<MessageRecord>();
        for (MessageRecord message : allList) {
            TransferRecord convertData = null;
            if (32 != message.groupType) {
                // Transfer records are not looked up for group type 32 or for message types 0, 17,
                // 22, 1003 and 14.
                if (0 != message.messageType && 17 != message.messageType && 22 != message.messageType && 1003 != message.messageType && 14 != message.messageType) {
                    // transfer record
                    convertData = ExternalMsgDb.getFileTransferByMsgId(message.cloudId, message.userId, -1, path);
                    if (convertData != null) {
                        if (4 == convertData.transferStatus) {
                            // Status 4 stores progress as "processed:total"; for example 300 of
                            // 1000 bytes gives "300:1000".
                            convertData.extraInfo = "" + convertData.processedSize + ":" + convertData.totalSize;
                        } else if (22 == convertData.transferStatus) {
                            convertData.extraInfo = "" + (message.isReadOnly ? 1 : 0);
                        } else if (8 == convertData.transferStatus) {
                            // Status 8 replaces the message content with the record's remote path.
                            message.content = convertData.remotePath;
                        }
                    } else {
                        continue;
                    }
                }
            }
            if (32 == message.groupType) {
                groupList.add(message);
            } else {
                message.extraRecord = convertData;
                msgList.add(message);
            }
        }

        // Runs only after classification, and an empty path returned on failure stops both
        // inserts.
        String dstPath = copyToDatabase(path);
        if (!groupList.isEmpty() && !TextUtil.isEmpty(dstPath)) {
            ExternalMsgDb.insertBlockDataFromMessagesSimple(groupList, dstPath);
        }

        if (!msgList.isEmpty() && !TextUtil.isEmpty(dstPath)) {
            ExternalMsgDb.insertBlockDataFromMessages(msgList, dstPath);
        }
    }

    /**
     * Opens the target through BlockDbHelper under the block data path so that the file exists,
     * then closes it and deletes any block data already in it. Returns an empty string if opening
     * fails.
     */
    public final String copyToDatabase(String path) {
        Context context = UserSession.getInstance().getAppContext();

        File dbFile = new File(path);
        String name = dbFile.getName();
        String dstSubdir = StoragePaths.BLOCK_DATA_PATH;
        FileUtils.makeDirs(dstSubdir);
        CustomPathDatabaseContext databaseContext = new CustomPathDatabaseContext(context, StoragePaths.BLOCK_DATA_PATH);
        SQLiteOpenHelper dbHelper = new BlockDbHelper(databaseContext, name);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            Logger.logInfo("IosTableToBlock", "db exception");
            return "";
        }
        DatabaseManager.closeDbAndCursor(db, null);

        String dstPath = StoragePaths.BLOCK_DATA_PATH + name;
        ExternalMsgDb.deleteBlockData(dstPath);
        return dstSubdir + name;
    }
}
