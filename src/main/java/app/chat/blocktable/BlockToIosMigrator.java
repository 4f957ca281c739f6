/*
 * Copies block chat messages from the database at the given path into a new database of the same
 * file name under the database directory. migrate reads the records and matches each one to a
 * cloud chat group. It sorts them into three lists: ordinary messages, file transfer rows built
 * from file messages, and messages of type 1000 and above. Only after every record is converted
 * does createBlockDatabase make the target, and the non-empty lists are inserted into it.
 * buildMessageContent and fillDisplayName supply text encrypted with the group's authorityId.
 */
package app.chat.blocktable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import album.db.DatabaseManager;
import album.db.ExternalMsgDb;
import app.chat.db.ChatFileTask;
import app.chat.db.ChatGroupMessageRecord;
import app.chat.voicemaildata.VoiceMailData;
import app.config2.StoragePaths;
import app.crypto.file.FileCrypto;
import app.db.helper.CustomPathDatabaseContext;
import app.db.helper.SdCardTransferDbHelper;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.FriendTable;
import app.session.UserSession;
import app.util.FileUtils;
import app.util.Logger;
import app.util.TextUtil;

import java.io.File;
import java.util.ArrayList;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;

public class BlockToIosMigrator {

    public void migrate(String path) {
        ArrayList<MessageRecord> msgList = new ArrayList<>();
        ArrayList<TransferRecord> tList = new ArrayList<>();
        ArrayList<MessageRecord> smList = new ArrayList<>();

        //chatGroup
        ArrayList<ChatGroup> groups = ChatGroupTable.getCloudGroups();

        ArrayList<ChatGroupMessageRecord> list = ExternalMsgDb.getBlockDataList(path);
        for (ChatGroupMessageRecord o : list) {
            MessageRecord msg = new MessageRecord();
            msg.fromServerMessage(o);

            ChatGroup group = null;
            // Linear search of the cloud groups by local id; a record with no matching group is
            // logged and dropped.
            for (ChatGroup it : groups) {
                if (it.id == msg.groupId) {
                    group = it;
                    break;
                }
            }

            if (group != null) {
                msg.senderName = "";
                msg.groupType = ChatGroupExporter.mapGroupTypeCode(group.groupType);
                msg.authorityId = group.authorityId;
                // Group type 1 has no group number. For other types group.groupId must parse as a
                // long, otherwise NumberFormatException leaves migrate before anything is written.
                msg.groupNumber = (1 == msg.groupType) ? 0 : Long.parseLong(group.groupId);

                long groupId = group.id;
                // -1 means no separate id is set; otherwise that id replaces the local group id in
                // every row written for this record, the transfer row included.
                if (-1 != group.iosIdCloud) {
                    groupId = group.iosIdCloud;
                }

                // Types 1000 and above go only to the third list. They get no transfer row and no
                // display name, so senderName stays the empty string set above.
                if (msg.messageType >= 1000) {
                    if (1001 == msg.messageType) {
                        msg.fileUrl = o.subMessage;
                    }

                    if (1003 == msg.messageType) {
                        String content = buildMessageContent(o, group);
                        // A 1003 record whose sub-message is empty yields no content and is
                        // dropped entirely.
                        if (TextUtil.isEmpty(content)) {
                            continue;
                        }
                        msg.content = new FileCrypto().encryptTextWithId(content, group.authorityId);
                    }
                    msg.groupId = groupId;
                    smList.add(msg);
                    continue;
                }

                // Types 0, 14, 17 and 22 get no transfer row but still reach the message list
                // below.
                if (0 != msg.messageType && 17 != msg.messageType
                        && 22 != msg.messageType
                        && 14 != msg.messageType) {
                    TransferRecord transfer = new TransferRecord();
                    transfer.fromMessage(msg);
                    long sourceSize = 0;

                    if (!TextUtil.isEmpty(o.subMessage)) {
                        // Paths are stored relative to the storage root. The size is taken from
                        // the restored chat cache when the file is there, else from the chat
                        // files' root; File.length gives 0 for a missing file.
                        transfer.localPath = o.subMessage.replaceFirst(StoragePaths.sdcardRootPattern, "");
                        File sub = new File(StoragePaths.chatCacheDirPrefix + transfer.localPath);
                        if (sub.exists()) {
                            sourceSize = sub.length();
                        } else {
                            sub = new File(StoragePaths.chatFileDirPath + transfer.localPath);
                            sourceSize = sub.length();
                        }
                    }

                    long thumbSize = 0;
                    // A file message without content is dropped completely, from the message list
                    // as well. Example: a 2000-byte content file and a 50000-byte sub-message file
                    // give totalSize 2000, and 52000 for both remainingSize and processedSize.
                    if (!TextUtil.isEmpty(msg.content)) {
                        transfer.remotePath = msg.content.replaceFirst(StoragePaths.sdcardRootPattern, "");
                        File f = new File(StoragePaths.chatCacheDirPrefix + transfer.remotePath);
                        if (f.exists()) {
                            thumbSize = f.length();
                        } else {
                            thumbSize = new File(StoragePaths.chatFileDirPath + transfer.remotePath).length();
                        }
                        transfer.totalSize = thumbSize;
                        transfer.remainingSize = thumbSize + sourceSize;
                        transfer.processedSize = transfer.remainingSize;
                    } else {
                        continue;
                    }

                    // For these types the content path also serves as the local path, replacing
                    // the sub-message path set above.
                    if (4 == msg.messageType
                            || 3 == msg.messageType
                            || 7 == msg.messageType
                            || 5 == msg.messageType) {
                        transfer.localPath = transfer.remotePath;
                    }

                    if (!TextUtil.isEmpty(o.fileDescribeInfo)) {
                        transfer.extraInfo = o.fileDescribeInfo;
                    }

                    if (2 == msg.messageType || 5 == msg.messageType) {
                        transfer.updatedTime = o.fileTimeDuration;
                    } else if (8 == msg.messageType) {
                        // Type 8 needs a local path. The remote path is the local path with a
                        // trailing ".dat" removed and an extension chosen by sourceType, so
                        // "a/b.dat" becomes "a/b.manifest" for sourceType 0. Content then becomes
                        // the local path, and the thumbnail is the first part split from the
                        // describe info.
                        if (TextUtil.isEmpty(transfer.localPath)) {
                            continue;
                        }
                        if (msg.sourceType == 0) {
                            transfer.remotePath = transfer.localPath.replaceFirst("\\.dat$", "") + ".manifest";
                        } else {
                            transfer.remotePath = transfer.localPath.replaceFirst("\\.dat$", "") + ".manifeset";
                        }
                        transfer.updatedTime = o.fileTimeDuration;
                        msg.content = transfer.localPath;
                        if (!TextUtil.isEmpty(o.fileDescribeInfo)) {
                            String[] temp = ChatFileTask.splitAtLastSpace(o.fileDescribeInfo);
                            if (temp != null && temp.length > 0) {
                                transfer.thumbnailPath = temp[0];
                            }
                        }
                    } else if (22 == msg.messageType) {
                        try {
                            if (!TextUtil.isEmpty(transfer.extraInfo)) {
                                int temp = Integer.parseInt(transfer.extraInfo);
                                msg.isReadOnly = (temp == 1) ? true : false;
                            }
                        } catch (Exception e) {
                        }
                    } else if (4 == msg.messageType) {
                        // Describe info of the form "processed:total", such as "300:1000", sets
                        // processedSize 300, totalSize 1000 and remainingSize 300. Any other
                        // number of parts keeps the file sizes, and a non-numeric part throws out
                        // of migrate.
                        if (!TextUtil.isEmpty(o.fileDescribeInfo)) {
                            String[] temp = o.fileDescribeInfo.split(":");
                            if (2 == temp.length) {
                                transfer.processedSize = Long.parseLong(temp[0]);
                                transfer.totalSize = Long.parseLong(temp[1]);
                                transfer.remainingSize = transfer.processedSize;
                            }
                        }
                    }

                    // fromMessage copied the local group id, because msg.groupId is only replaced
                    // below; this line puts the replacement id on the transfer row.
                    transfer.transferId = groupId;
                    tList.add(transfer);
                }
                msg.groupId = groupId;
                fillDisplayName(msg);
                msgList.add(msg);
            } else {
                Logger.logInfo("BlockToIosTable", "chatGroup null " + o.chatGroupId);
            }
        }

        // The target is made only after all reading is done; if it can't be opened, nothing is
        // written.
        String externalPath = createBlockDatabase(path);
        if (TextUtil.isEmpty(externalPath)) {
            return;
        }
        if (msgList.size() > 0) {
            ExternalMsgDb.insertMessages(msgList, externalPath);
        }
        if (tList.size() > 0) {
            ExternalMsgDb.insertFileTransfers(tList, externalPath);
        }
        if (smList.size() > 0) {
            ExternalMsgDb.insertSmsMessages(smList, externalPath);
        }
    }

    /**
     * Opens a database through a context rooted at the database directory, so SQLiteOpenHelper
     * makes the file there under the source file's name: for example ".../x/block1.db" yields
     * dbDirPath + "block1.db". The handle is closed at once, deleteIosBlockData is run on that
     * file, and its path is returned. A failed open returns "", which makes migrate stop.
     */
    public String createBlockDatabase(String blockDbName) {
        Context ctx = UserSession.getInstance().getAppContext();
        String fName = new File(blockDbName).getName();
        String cPath = StoragePaths.dbDirPath;
        FileUtils.ensureDirectory(cPath);

        CustomPathDatabaseContext dbContext = new CustomPathDatabaseContext(ctx, StoragePaths.dbDirPath);
        SQLiteOpenHelper dbHelper = new SdCardTransferDbHelper(dbContext, fName);

        SQLiteDatabase dbObject;
        try {
            dbObject = dbHelper.getReadableDatabase();
        } catch (Exception e) {
            Logger.logInfo("BlockToIosTable", "db exception");
            return "";
        }


        DatabaseManager.closeDbAndCursor(dbObject, null);
        ExternalMsgDb.deleteIosBlockData(StoragePaths.dbDirPath + fName);
        return cPath + fName;
    }

    /**
     * Returns "" for an empty sub-message, which makes migrate drop the record. Otherwise it fills
     * a VoiceMailData from the sub-message, with the group owner id as the from number, the group
     * id as the to number and the record's time, and returns its header JSON.
     */
    public String buildMessageContent(ChatGroupMessageRecord o, ChatGroup group) {
        VoiceMailData content = new VoiceMailData();
        if (TextUtil.isEmpty(o.subMessage)) {
            return "";
        }
        content.parseObjectIdAndTransaction(o.subMessage);
        content.setFromPhoneNumber(group.groupOwnerId);
        content.setToPhoneNumber(group.groupId);
        content.time = o.time;
        String retVal = content.toHeaderJson();
        return retVal;
    }

    /**
     * Own messages (sourceType 0) use the session nickname; other messages use the friend's name,
     * or friendId as text when no friend is found. The name is encrypted with the message's
     * authorityId, so this must run after authorityId is set. An empty name, or no session, leaves
     * senderName as it was.
     */
    public final void fillDisplayName(MessageRecord msg) {
        String name = "";
        UserSession session = UserSession.getInstance();
        if (null == session) {
            return;
        }
        if (msg.sourceType == 0) {
            name = session.getSettingsStore().nickName;
        } else {
            Friend friend = FriendTable.getFriendByUserId(msg.userId, session.getAppContext());
            if (friend != null) {
                name = friend.getName();
            } else {
                name = msg.friendId + "";
            }
        }

        if (!TextUtil.isEmpty(name)) {
            name = new FileCrypto().encryptTextWithId(name, msg.authorityId);
            msg.senderName = name;
        }
    }
}
