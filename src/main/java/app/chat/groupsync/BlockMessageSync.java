/*
 * Keeps the BCL table of message blocks in step with chat message changes. Each sync entry point
 * finds the blocks touched by messages of sync types and sets BCL_I_STATUS to 0 on the matching
 * BCL rows. For messages of upload types it also deletes their BCL rows. A BCL row matches a block
 * when its sortIndex, filled by parseSortIndexes, equals the block number. The nine upload types
 * are all sync types.
 */
package app.chat.groupsync;

import app.backup.db.MsgCloudBclTable;
import app.chat.db.ChatFileTask;
import app.telvivex.db.ChatGroupMessageTableOperation;

import java.util.ArrayList;
import java.util.HashSet;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class BlockMessageSync {
    /**
     * s selects both the block numbers and the blocked messages in the message table; each BCL row
     * is compared with every block number.
     */
    public static void syncGroupStatus(int s) {
        ArrayList<Integer> blocks = ChatGroupMessageTableOperation.getBlockNumbers(s);
        ArrayList<ChatFileTask> bcbs = MsgCloudBclTable.queryBclBlockList();
        ArrayList<Long> ids = new ArrayList<>();
        for (ChatFileTask t : bcbs) {
            t.parseSortIndexes();
            for (Integer c : blocks) {
                if (c == t.sortIndex) {
                    ids.add(t.rowId);
                    break;
                }
            }
        }
        if (!ids.isEmpty()) {
            MsgCloudBclTable.updateBclColumnByIds(ids, 0, "BCL_I_STATUS");
        }
        ArrayList<ChatGroupMessage> msgs = ChatGroupMessageTableOperation.getBlockedMessages(s);
        if (!msgs.isEmpty()) {
            MsgCloudBclTable.deleteBclByMessages(msgs);
        }
    }

    public static void syncMessages(ArrayList<ChatGroupMessage> msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        ArrayList<ChatFileTask> bcbs = MsgCloudBclTable.queryBclBlockList();
        HashSet<Integer> blocks = new HashSet<>();
        ArrayList<ChatGroupMessage> up = new ArrayList<>();
        for (ChatGroupMessage m : msg) {
            // Blocks go into a set so each is matched once; messages of other types are ignored.
            if (isSyncType(m.messageType)) {
                blocks.add(m.block);
                if (isUploadType(m.messageType)) {
                    up.add(m);
                }
            }
        }
        ArrayList<Long> ids = new ArrayList<>();
        for (Integer s : blocks) {
            // Only the first BCL row with a matching sortIndex is taken for each block;
            // parseSortIndexes runs again on every pass.
            for (ChatFileTask t : bcbs) {
                t.parseSortIndexes();
                if (s == t.sortIndex) {
                    ids.add(t.rowId);
                    break;
                }
            }
        }
        if (!ids.isEmpty()) {
            MsgCloudBclTable.updateBclColumnByIds(ids, 0, "BCL_I_STATUS");
        }
        if (!up.isEmpty()) {
            MsgCloudBclTable.deleteBclByMessages(up);
        }
    }

    public static void syncMessageById(long id) {
        ChatGroupMessage msg = ChatGroupMessageTableOperation.getMessageByFileObjectId(id);
        if (null != msg) {
            syncMessage(msg);
        }
    }

    public static void syncMessage(ChatGroupMessage msg) {
        // Block 0 means the message is in no block.
        if (msg == null || 0 == msg.block || !isSyncType(msg.messageType)) {
            return;
        }
        // Here rows are selected by the block number as text through updateBclColumnByPrefix, not
        // by sortIndex.
        MsgCloudBclTable.updateBclColumnByPrefix(msg.block + "", 0, "BCL_I_STATUS");
        if (isUploadType(msg.messageType)) {
            ArrayList<ChatGroupMessage> deList = new ArrayList<>();
            deList.add(msg);
            MsgCloudBclTable.deleteBclByMessages(deList);
        }
    }

    public static void syncMessageByIdFallback(long id) {
        // Looks the message up by row id instead of file object id, passing null as the first
        // argument.
        ChatGroupMessage msg = ChatGroupMessageTableOperation.getMessageById(null, id);
        if (msg != null) {
            syncMessage(msg);
        }
    }

    /**
     * The thirteen types of isSyncType plus 104; the column name is spelled messgeType.
     */
    public static String buildFilterAll() {
        return "messgeType in (0,17,6,100,2,3,4,5,18,60,61,102,103,104) ";
    }

    /**
     * Exactly the nine types of isUploadType.
     */
    public static String buildFilterSubset() {
        return "messgeType in (2,3,4,5,18,60,61,102,103) ";
    }

    public static boolean isUploadType(int type) {
        if (2 == type
                || 3 == type
                || 4 == type
                || 5 == type
                || 18 == type
                || 60 == type
                || 61 == type
                || 102 == type
                || 103 == type) {
            return true;
        }
        return false;
    }

    /**
     * Same checks and status reset as syncMessage, without deleting any BCL rows.
     */
    public static void clearBlockStatus(ChatGroupMessage msg) {
        if (msg == null || 0 == msg.block || !isSyncType(msg.messageType)) {
            return;
        }
        MsgCloudBclTable.updateBclColumnByPrefix(msg.block + "", 0, "BCL_I_STATUS");
    }

    public static boolean isSyncType(int type) {
        if (0 == type
                || 2 == type
                || 3 == type
                || 4 == type
                || 5 == type
                || 18 == type
                || 60 == type
                || 17 == type
                || 61 == type
                || 6 == type
                || 100 == type
                || 102 == type
                || 103 == type) {
            return true;
        }
        return false;
    }
}
