/*
 * Rebuilds ChatGroup objects and group member rows from ChatMessage rows written in the format
 * ChatGroupExporter produces. syncChatGroups drives the process: it clears the groups in the
 * target database, converts each session row with toChatGroup, and stores the results. The id
 * mapping returned by that restore is then used to attach mixed-group member rows to the new group
 * ids. The builders reverse the exporter's field packing, and applyLockLevel reverses mapLockTime.
 */
package app.chat.blocktable;

import album.db.ExternalMsgDb;
import app.backup.sync.CallRecordMigrator;
import app.chat.db.ChatMessage;
import app.chatgroup.ChatGroupMember;
import app.db.helper.MsgDatabaseSchema;
import ws.cysano.im.model.messages.ChatGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatGroupMapper {

    /**
     * Switches on the type code in sendState; 1, 2, 4 and 32 are the codes mapGroupTypeCode
     * writes. Any other code returns null, and callers skip that row.
     */
    public static ChatGroup toChatGroup(ChatMessage msg) {
        if (1 == msg.sendState) {
            return buildAutofillGroup(msg);
        } else if (2 == msg.sendState) {
            return buildGroupGroup(msg);
        } else if (4 == msg.sendState) {
            return buildMixedGroup(msg);
        } else if (32 == msg.sendState) {
            return buildGpsGroup(msg);
        } else {
            return null;
        }
    }

    /**
     * Clears and rebuilds the groups, then the members, in srcPath, reading source rows from the
     * database named by MsgDatabaseSchema.DATABASE_NAME. Groups have to be restored first because
     * the map it returns is needed to resolve member group ids.
     */
    public static void syncChatGroups(String srcPath) {
        String dstPath = MsgDatabaseSchema.DATABASE_NAME;
        ExternalMsgDb.deleteChatGroups(srcPath);

        ArrayList<ChatMessage> messages = ExternalMsgDb.getSessionList(dstPath);
        ArrayList<ChatGroup> groups = new ArrayList<ChatGroup>();
        for (ChatMessage msg : messages) {
            // A null result comes either from an unknown type code or from buildGroupGroup failing
            // to find an owner.
            ChatGroup chatGroup = toChatGroup(msg);
            if (null != chatGroup)
                groups.add(chatGroup);
        }
        // The map goes from the value a mixed row keeps in receiveTime to the group id assigned on
        // restore.
        HashMap<Long, Long> senderMap = ExternalMsgDb.restoreChatGroups(srcPath, groups);

        // Members are deleted before the early return below, so an empty or null map leaves
        // srcPath with no member rows at all.
        ExternalMsgDb.deleteChatGroupMembers(srcPath);
        ArrayList<ChatGroupMember> members = new ArrayList<ChatGroupMember>();
        if (null == senderMap || senderMap.isEmpty())
            return;
        ArrayList<ChatMessage> mixMessages = ExternalMsgDb.getSessionMixGroupList(dstPath);
        for (ChatMessage msg : mixMessages) {
            Long gid = senderMap.get(msg.receiveTime);
            if (null == gid)
                continue;
            int groupId = gid.intValue();
            // A mapped id of 0 is skipped, like a missing entry.
            if (0 == groupId)
                continue;
            members.add(new ChatGroupMember(groupId, msg.groupId, msg.createTime));
        }

        if (!members.isEmpty()) {
            ExternalMsgDb.insertChatGroupMembers(srcPath, members);
        }
    }

    /**
     * The stored row carries no owner id, so the owner is looked up from sendTime. When that
     * lookup returns 0, the whole group is dropped and null is returned.
     */
    public static ChatGroup buildGroupGroup(ChatMessage msg) {
        ChatGroup group = new ChatGroup();
        group.id = msg.messageType;
        group.groupType = 3;
        group.groupId = "" + msg.sendTime;
        long userId = findOwnerId(msg.sendTime);
        if (0 == userId)
            return null;
        group.groupOwnerId = "" + userId;
        group.authorityId = msg.deleteState;
        applyLockLevel(msg.readState, group);
        group.synchronizedDelete = msg.flags;
        group.sendOriginalPhoto = msg.retryCount;
        // Both id and iosIdCloud take messageType, which holds what resolveGroupId returned on
        // export.
        group.iosIdCloud = msg.messageType;

        return group;
    }

    public static ChatGroup buildMixedGroup(ChatMessage msg) {
        ChatGroup group = new ChatGroup();
        group.id = msg.messageType;
        group.groupType = 2;
        group.groupId = "" + msg.sendTime;
        // For mixed groups, groupId in the message holds the user id, and it becomes the owner.
        group.groupOwnerId = "" + msg.groupId;
        group.authorityId = msg.deleteState;
        applyLockLevel(msg.readState, group);
        group.synchronizedDelete = msg.flags;
        group.sendOriginalPhoto = msg.retryCount;
        group.iosIdCloud = msg.messageType;

        return group;
    }

    public static ChatGroup buildAutofillGroup(ChatMessage msg) {
        ChatGroup group = new ChatGroup();
        group.id = msg.messageType;
        group.groupType = 0;
        group.groupId = "" + msg.sendTime;
        // The same sendTime value is used as both group id and owner id.
        group.groupOwnerId = "" + msg.sendTime;
        group.authorityId = msg.deleteState;
        applyLockLevel(msg.readState, group);
        group.synchronizedDelete = msg.flags;
        group.sendOriginalPhoto = msg.retryCount;
        group.iosIdCloud = msg.messageType;

        return group;
    }

    public static ChatGroup buildGpsGroup(ChatMessage msg) {
        ChatGroup group = new ChatGroup();
        group.id = msg.messageType;
        group.groupType = 10;
        // These text ids come from the thumbnail and remark that buildPlaceholderEntry wrote.
        group.groupId = msg.thumbnail;
        group.groupOwnerId = msg.remark;
        group.authorityId = msg.deleteState;
        applyLockLevel(msg.readState, group);
        group.synchronizedDelete = msg.flags;
        group.sendOriginalPhoto = msg.retryCount;
        group.iosIdCloud = msg.messageType;

        return group;
    }

    /**
     * Returns whatever CallRecordMigrator finds for this sendTime in the default database;
     * buildGroupGroup treats 0 as not found.
     */
    public static long findOwnerId(long sendTime) {
        String dstPath = MsgDatabaseSchema.DATABASE_NAME;
        return CallRecordMigrator.findRecordValue(sendTime, dstPath);
    }

    // maps a lock level code to lock level and lock time in minutes
    public static void applyLockLevel(int lockTime, ChatGroup group) {
        // Codes 0, 8 and 9 set only the level and leave lastLockTime as it is. An unknown code
        // such as -1 (what mapLockTime returns for an unmatched time) changes nothing, so the
        // group keeps its default lock fields.
        switch (lockTime) {
            case 0:
                group.lastLockLevel = 0;
                break;
            case 1:
                group.lastLockLevel = 1;
                group.lastLockTime = 5;
                break;
            case 2:
                group.lastLockLevel = 1;
                group.lastLockTime = 15;
                break;
            case 3:
                group.lastLockLevel = 1;
                group.lastLockTime = 60;
                break;
            case 4:
                group.lastLockLevel = 1;
                group.lastLockTime = 720;
                break;
            case 5:
                group.lastLockLevel = 1;
                group.lastLockTime = 1440;
                break;
            case 6:
                group.lastLockLevel = 1;
                group.lastLockTime = 10080;
                break;
            case 7:
                group.lastLockLevel = 1;
                group.lastLockTime = 43200;
                break;
            case 8:
                group.lastLockLevel = 2;
                break;
            case 9:
                group.lastLockLevel = 3;
                break;
            case 10:
                group.lastLockLevel = 1;
                group.lastLockTime = 30;
                break;
            case 11:
                group.lastLockLevel = 1;
                group.lastLockTime = 180;
                break;
            default:
                break;
        }
    }
}
