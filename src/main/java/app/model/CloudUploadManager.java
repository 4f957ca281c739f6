/*
 * Prepares messages for cloud backup. uploadPending assigns message ids to blocks of at most 1000,
 * topping up the last partly filled block before opening new ones. syncMessages then creates or
 * updates BCL records for each pending message and its block, and sortAndDelete dispatches pending
 * BCL records to backup or upload. lastMsgId and uploadIds record what a run covered, so
 * cleanUploadData can clear modify flags after a failure, delete the upload directory and close
 * databases. The singleton keeps this state between calls.
 */
package app.model;

import android.content.Context;

import album.db.DatabaseManager;
import app.backup.db.MsgCloudBclTable;
import app.backup.sync.MsgCloudUtils;
import app.chat.blocktable.ChatGroupExporter;
import app.chat.db.BlockInfo;
import app.chat.db.ChatFileTask;
import app.chat.db.ModuleTypeDescComparator;
import app.chat.db.SortIndexComparator;
import app.config2.StoragePaths;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.util.FileUtils;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * 出错后清理数据，分块，备份等相关验证
 */
public class CloudUploadManager {
    public static CloudUploadManager instance = null;
    /**
     * 最大消息id
     */
    public long lastMsgId = 0L;
    /**
     * 上传消息id
     */
    public ArrayList<Long> uploadIds = new ArrayList<Long>();
    public Context context;

    public CloudUploadManager() {
        context = UserSession.getInstance().getAppContext();
    }

    /**
     * 单例模式获取实例
     *
     */
    public synchronized static CloudUploadManager getInstance() {
        if (instance == null) {
            instance = new CloudUploadManager();
        }
        return instance;
    }

    public boolean cleanUploadData() {
        Logger.logInfo("CloudMsgUploadManager", "cleanUploadData");
        // Clearing by exact ids is preferred; the id ceiling is used only when syncMessages
        // collected none. The method returns false in every case.
        if (null != uploadIds && !uploadIds.isEmpty()) {
            ChatGroupMessageTableOperation.clearModifyFlagsByIds(uploadIds);
        } else {
            ChatGroupMessageTableOperation.resetModifyFlagsUpTo(lastMsgId);
        }
        File file = new File(StoragePaths.uploadDataDirPath);
        FileUtils.deleteRecursively(file);
        DatabaseManager.getInstance().closeRemainingDbs();
        return false;
    }

    /**
     * 分割块：从 start 起取 count 条消息归入 blockId，返回下一块的起始 id
     */
    public final long uploadBatch(long start, int count, long max, int blockId) {
        // Assigns the messages from start up to the limit returned for count messages to blockId,
        // and returns the id after that limit. For example, start 101 with a returned limit of
        // 1100 yields 1101.
        long currNum = ChatGroupMessageTableOperation.getBlockSegmentUpperLimit(start, count);
        ChatGroupMessageTableOperation.updateBlockRange(start, currNum, blockId);
        start = currNum + 1;
        return start;
    }

    /**
     * 为待上传的消息划分块
     */
    public void uploadPending() {
        // Reset here so that recordFirstId can fill it later if the last block is not pending.
        lastMsgId = 0L;
        // 最大消息 id
        long queueMax = ChatGroupMessageTableOperation.getMaxMessageId();
        ArrayList<BlockInfo> blockList = ChatGroupMessageTableOperation.getLastBlockAndNums();
        // 不为空
        int preLen = blockList.size();
        // Nothing is re-blocked unless there is a last block and its status is 0.
        if (preLen > 0) {
            // 最后一块的数据
            BlockInfo preBlock = blockList.get(preLen - 1);
            // 最后一块的状态为0
            if (0 == preBlock.status) {
                lastMsgId = queueMax;
                if (preLen > 1) {
                    // 取前一块
                    BlockInfo futureBlock = blockList.get(preLen - 2);
                    // Two blocks whose counts fit within 1000 are merged. For counts 600 and 300,
                    // every id from the last block's start up to the maximum goes to the previous
                    // entry's status value as the block id.
                    if (preBlock.count + futureBlock.count <= 1000) {
                        ChatGroupMessageTableOperation
                                .updateBlockRange(preBlock.startId, lastMsgId, futureBlock.status);
                    } else {
                        // 两块合计超过 1000 条，需要重新分块
                        if (futureBlock.count >= 1000) {
                            uploadRange(preBlock.startId, lastMsgId, futureBlock.status);
                        } else {
                            // Tops the previous block up to 1000 and spreads the rest into later
                            // blocks. With a previous count of 700, the next 300 messages join it
                            // and uploadRange starts numbering at its status plus 1.
                            long start = uploadBatch(preBlock.startId,
                                    (1000 - futureBlock.count), lastMsgId,
                                    futureBlock.status);
                            uploadRange(start, lastMsgId, futureBlock.status);
                        }
                    }
                } else {
                    // 查询 BCL 表中最后一个消息块
                    ChatFileTask chat = findLastMessage();
                    if (chat != null) {
                        // subIndex and sortIndex come from parseSortIndexes in findLastMessage. A
                        // nonzero subIndex is treated as the fill of block sortIndex, which is
                        // topped up with 1000 minus subIndex messages.
                        if (chat.subIndex != 0) {
                            int min = ((1000 - chat.subIndex));
                            if (chat.subIndex >= 1000) {
                                uploadRange(preBlock.startId, lastMsgId, chat.sortIndex);
                            } else {
                                long start = uploadBatch(preBlock.startId, min, lastMsgId, chat.sortIndex);
                                uploadRange(start, lastMsgId, chat.sortIndex);
                            }
                        } else if (chat.subIndex == 0 && chat.sortIndex >= 0) {
                            if (chat.sortIndex == 0) {
                                uploadRange(preBlock.startId, lastMsgId, preBlock.status);
                            } else {
                                uploadRange(preBlock.startId, lastMsgId, chat.sortIndex - 1);
                            }
                        }
                    } else {
                        // With no BCL record, numbering starts at block 1, since uploadRange adds
                        // 1 to the status, which is 0.
                        if (0 == preBlock.status) {
                            // 整块没有备份，重新备份
                            uploadRange(preBlock.startId, lastMsgId, preBlock.status);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the last element in SortIndexComparator order with its indexes parsed, or null when
     * the BCL block list is empty.
     */
    public final ChatFileTask findLastMessage() {
        ChatFileTask tab = null;
        ArrayList<ChatFileTask> fileTasks = MsgCloudBclTable.queryBclBlockList();
        if (!fileTasks.isEmpty()) {
            Collections.sort(fileTasks, new SortIndexComparator());
            tab = fileTasks.get(fileTasks.size() - 1);
            tab.parseSortIndexes();
        }
        return tab;
    }

    /**
     * 根据传入的 Message 信息生成云同步文件内容表的实体模型对象
     */
    public final void addMessage(ChatGroupMessage message, boolean isFile) {
        ChatFileTask chatTab = new ChatFileTask();
        chatTab.setModuleFromType(message.messageType, isFile);
        // The record is saved only when updateFromMessage returns true. The owner id is the public
        // user id for the user's own messages; otherwise kexinId is parsed as a long, which throws
        // on non-numeric text.
        if (chatTab.updateFromMessage(message.messageType, message.block, message.isSelf,
                message.jucoreMsgId,
                message.isSelf == 1 ? UserSession.getInstance().getSettingsStore().publicUserId
                        : Long.parseLong(message.kexinId),
                message)) {
            MsgCloudBclTable.insertBcl(chatTab);
        }
    }

    /**
     * 排序并处理待处理的 BCL 记录
     */
    public void sortAndDelete() {
        // 查询需要处理的记录
        ArrayList<ChatFileTask> list = MsgCloudBclTable.queryPendingBcl();
        // 排序
        Collections.sort(list, new ModuleTypeDescComparator());
        // The list was sorted with ModuleTypeDescComparator. Records of module type 1 go to
        // backupDatabase and all others go to prepareUpload.
        for (ChatFileTask chat : list) {
            if (1 == chat.moduleType) {
                MsgCloudUtils.backupDatabase(chat);
            } else {
                MsgCloudUtils.prepareUpload(chat);
            }
        }
    }

    /**
     * 根据需要上传的消息生成或更新 BCL 记录
     */
    public void syncMessages(ArrayList<ChatGroupMessage> list) {
        ChatFileTask chatTab = null;
        ArrayList<ChatFileTask> chatList;
        // Tracks block numbers already handled in this call, so each block gets at most one BCL
        // lookup followed by one insert or status reset.
        Set<Integer> blocks = new HashSet<Integer>();
        // 查询需要处理的group消息
        ArrayList<ChatGroupMessage> messages = ChatGroupMessageTableOperation.getNeedUploadMessages();
        // 查询所有 BCL 记录
        chatList = MsgCloudBclTable.queryAllBcl();
        // 记录首条消息 id
        recordFirstId(messages);
        uploadIds = new ArrayList<Long>();
        if (!messages.isEmpty()) {
            for (ChatGroupMessage m : messages) {
                uploadIds.add(Long.valueOf(m.id));
                if (!blocks.contains(m.block)) {
                    // 处理消息所在的块
                    chatTab = null;
                    boolean hasKey = false;
                    // Only module type 1 records represent blocks. A match on sortIndex is marked
                    // for re-upload by setting its status to 0; otherwise a new block record is
                    // inserted. Inserted records are not added to chatList, and the blocks set
                    // keeps them from being inserted twice.
                    for (ChatFileTask chat : chatList) {
                        // 只处理消息块类型（1）的记录
                        if (1 != chat.moduleType) {
                            continue;
                        }
                        chat.parseSortIndexes();
                        // 判断是否已经存在了
                        if (m.block == chat.sortIndex) {
                            chatTab = chat;
                            hasKey = true;
                            break;
                        }
                    }
                    blocks.add(m.block);
                    if (hasKey) {
                        MsgCloudBclTable.updateBclIntColumn(chatTab.rowId, 0, "BCL_I_STATUS");
                    } else {
                        chatTab = new ChatFileTask();
                        long uid = m.isSelf == 1 ? UserSession.getInstance().getSettingsStore().publicUserId
                                : Long.parseLong(m.kexinId);
                        chatTab.initialize(m.block, m.isSelf,
                                m.jucoreMsgId, uid, m.pwdId);
                        MsgCloudBclTable.insertBcl(chatTab);
                    }
                }

                if (ChatFileTask.isSupportedType(m.messageType)) {
                    chatTab = null;
                    // 处理该消息自身的记录
                    boolean hasKey = false;
                    for (ChatFileTask chat : chatList) {
                        if (1 == chat.moduleType) {
                            continue;
                        }
                        // Records for single messages are matched by comparing their metadata with
                        // the key built from the message.
                        if (chat.metadata.equals((new ChatFileTask()).buildMessageKey(m))) {
                            chatTab = chat;
                            hasKey = true;
                            break;
                        }
                    }
                    if (hasKey) {
                        // if is delete
                        if (3 == m.modifyFlag) {
                            MsgCloudBclTable.updateBclIntColumn(chatTab.rowId, 1, "BCL_I_DELETED");
                        } else if (1 == m.modifyFlag) {
                            MsgCloudBclTable.updateBclIntColumn(chatTab.rowId, 0, "BCL_I_STATUS");
                        }
                    } else {
                        // A new supported message gets one record with isFile true and, for
                        // downloadable types, a second record with isFile false.
                        addMessage(m, true);
                        // 可下载类型再添加一条记录
                        if (ChatFileTask.isDownloadableType(m.messageType)) {
                            addMessage(m, false);
                        }
                    }
                }
            }
        }
    }

    public boolean checkGroups(ArrayList<ChatGroup> chatGroups) {
        boolean hasNew = false;
        // Exports every group through ChatGroupExporter and returns false regardless.
        ChatGroupExporter.exportAllGroups();
        return hasNew;
    }

    public final void uploadRange(long start, long max, int blockId) {
        // Blocks are numbered from blockId + 1 and each takes up to 1000 messages. For example,
        // start 1, max 2500 and blockId 4 with returned limits 1000, 2000 and 2500 fills blocks 5,
        // 6 and 7 and stops when start reaches 2501.
        int blockTempId = blockId + 1;
        while (start <= max) {
            start = uploadBatch(start, 1000, max, blockTempId);
            blockTempId++;
        }
    }

    public final void recordFirstId(ArrayList<ChatGroupMessage> list) {
        if (0 == lastMsgId && null != list && !list.isEmpty())
            lastMsgId = list.get(0).id;
    }
}
