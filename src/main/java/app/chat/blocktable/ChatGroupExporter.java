/*
 * Flattens cloud chat groups into ChatMessage rows and writes them to the cloud chat-member table.
 * exportAllGroups reads every cloud group and passes each to convertGroup, which parses the group
 * and owner ids and dispatches on groupType to one of four builders. Each builder packs group data
 * into ChatMessage fields that do not match their names: the resolved group id goes into
 * messageType, a type code into sendState, and a lock code into readState. Display names are
 * encrypted with the group's authorityId. ChatGroupMapper reads these same fields back, so any
 * change to this packing has to be made in both classes.
 */
package app.chat.blocktable;

import android.content.Context;

import app.backup.db.MsgCloudBclTable;
import app.chat.db.ChatMessage;
import app.chat.util.ChatTitleHelper;
import app.chatgroup.ChatGroupMember;
import app.circle.msg.GroupMemberInfo;
import app.crypto.file.FileCrypto;
import app.telvivex.db.ChatGroupMemberDao;
import app.telvivex.db.ChatGroupTable;
import app.telvivex.db.CircleMemberDao;
import app.telvivex.db.FriendTable;
import app.session.UserSession;
import user.profile.UserProfile;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;

import java.util.ArrayList;

public class ChatGroupExporter {

    /**
     * Raw ChatGroup.groupType values; mapGroupTypeCode turns each one into the sendState code
     * (0→1, 3→2, 2→4, 10→32) that ChatGroupMapper.toChatGroup switches on.
     */
    private static final int kMixGroup = 2;

    private static final int kGpsGroup = 10;

    private static final int kGroupGroup = 3;

    private static final int kAutofillGroup = 0;

    /**
     * Returns the rows for one group, an empty list when a builder finds nothing to write, or null
     * when the group cannot be converted.
     */
    public static ArrayList<ChatMessage> convertGroup(ChatGroup group) {
        UserSession userSession = UserSession.getInstance();

        long userId = 0;
        long chatId = 0;
        // Both ids are stored as text, so a non-numeric or null value ends up in the catch and the
        // group is skipped.
        try {
            chatId = Long.parseLong(group.groupId);
            userId = Long.parseLong(group.groupOwnerId);
        } catch (Exception ex) {
            return null;
        }

        // A parsed id of 0 is treated the same as a parse failure.
        if (0 == chatId || 0 == userId || null == userSession)
            return null;

        // Only types 0, 3, 2 and 10 produce rows; any other groupType falls through and returns
        // null.
        if (kAutofillGroup == group.groupType) {
            return buildFriendEntry(group, userSession, chatId, userId);
        } else if (kGroupGroup == group.groupType) {
            return buildMemberEntries(group, userSession, chatId, userId);
        } else if (kMixGroup == group.groupType) {
            return buildMixedEntries(group, userSession, chatId, userId);
        } else if (kGpsGroup == group.groupType) {
            return buildPlaceholderEntry(group, userSession, chatId, userId);
        }
        return null;
    }

    /**
     * Replaces the whole chat-member table. The table is cleared before any conversion starts, so
     * a group that fails to convert simply leaves no rows behind.
     */
    public static void exportAllGroups() {
        MsgCloudBclTable.clearChatMemberTable();

        ArrayList<ChatGroup> groups = ChatGroupTable.getCloudGroups();
        ArrayList<ChatMessage> msgs = new ArrayList<ChatMessage>();
        for (ChatGroup group : groups) {
            ArrayList<ChatMessage> groupMsgs = convertGroup(group);
            // Null (failed or unknown type) and empty results are treated alike and add nothing.
            if (null == groupMsgs || groupMsgs.isEmpty())
                continue;
            msgs.addAll(groupMsgs);
        }

        // Called even when msgs is empty; in that case the table stays cleared.
        MsgCloudBclTable.batchInsertChatMembers(msgs);
    }

    /**
     * Writes one row per circle member and then one extra row for the current user. If the member
     * lookup returns null, the method returns an empty list and skips the current-user row as
     * well.
     */
    public static ArrayList<ChatMessage> buildMemberEntries(ChatGroup group, UserSession userSession, long chatId, long userId) {
        Context appContext = userSession.getAppContext();
        ArrayList<GroupMemberInfo> members = CircleMemberDao.listByCircle(chatId, appContext);
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();

        FileCrypto fileCrypto = new FileCrypto();
        if (null == members)
            return result;
        for (GroupMemberInfo member : members) {
            ChatMessage msg = new ChatMessage();
            msg.messageType = resolveGroupId(group);
            // createTime holds the member's ownerId and sendTime/receiveTime hold its groupId.
            // ChatGroupMapper.buildGroupGroup later reads sendTime back as the group id.
            msg.createTime = member.ownerId;
            msg.sendTime = member.groupId;
            msg.receiveTime = member.groupId;
            msg.sendState = mapGroupTypeCode(kGroupGroup);
            msg.groupId = member.userId;
            // getDisplayName is given the ownerId just stored in createTime, so these two lines
            // must stay in this order.
            String displayName = member.getDisplayName(msg.createTime, appContext);
            msg.content = fileCrypto.encryptTextWithId(displayName, group.authorityId);
            msg.mediaPath = ChatTitleHelper.getGroupName(userSession, chatId);

            // lastLockTime is turned into text because mapLockTime matches the minutes as strings;
            // for example level 1 with 15 gives 2.
            msg.readState = mapLockTime(group.lastLockLevel, group.lastLockTime + "");
            msg.deleteState = group.authorityId;
            msg.flags = group.synchronizedDelete;
            msg.retryCount = group.sendOriginalPhoto;

            msg.thumbnail = null;
            msg.remark = null;
            result.add(msg);
        }
        // The current user's row takes its ids and nickname from the settings store instead of the
        // member list, and uses chatId for sendTime/receiveTime.
        UserProfile settings = userSession.getSettingsStore();

        // entry for the current user
        ChatMessage msg = new ChatMessage();
        msg.messageType = resolveGroupId(group);
        msg.createTime = settings.publicUserId;
        msg.sendTime = chatId;
        msg.receiveTime = chatId;
        msg.sendState = mapGroupTypeCode(kGroupGroup);
        msg.groupId = settings.userId;
        String userName = settings.nickName;
        msg.content = fileCrypto.encryptTextWithId(userName, group.authorityId);
        msg.mediaPath = ChatTitleHelper.getGroupName(userSession, chatId);

        msg.readState = mapLockTime(group.lastLockLevel, group.lastLockTime + "");
        msg.deleteState = group.authorityId;
        msg.flags = group.synchronizedDelete;
        msg.retryCount = group.sendOriginalPhoto;

        msg.thumbnail = null;
        msg.remark = null;
        result.add(msg);

        return result;
    }

    /**
     * The owner case decides where members are read from. When the current user owns the group,
     * rows come from the circle member list, as in buildMemberEntries but without the self row.
     * Otherwise rows come from the local group member table, keyed by the group's local id.
     */
    public static ArrayList<ChatMessage> buildMixedEntries(ChatGroup group, UserSession userSession, long chatId,
                                                           long userId) {
        Context appContext = userSession.getAppContext();

        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        FileCrypto fileCrypto = new FileCrypto();
        UserProfile settings = userSession.getSettingsStore();
        // userId here is the parsed groupOwnerId from convertGroup.
        if (settings.userId == userId) {
            // I am owner
            ArrayList<GroupMemberInfo> members = CircleMemberDao.listByCircle(chatId, appContext);
            if (null == members)
                return result;
            for (GroupMemberInfo member : members) {
                ChatMessage msg = new ChatMessage();
                msg.messageType = resolveGroupId(group);
                msg.createTime = member.ownerId;
                msg.sendTime = member.groupId;
                msg.receiveTime = member.groupId;
                msg.sendState = mapGroupTypeCode(kMixGroup);
                msg.groupId = member.userId;
                String displayName = member.getDisplayName(msg.createTime, appContext);
                msg.content = fileCrypto.encryptTextWithId(displayName, group.authorityId);
                // Both branches write the literal "Mix" in place of the group name that
                // buildMemberEntries stores.
                msg.mediaPath = "Mix";

                msg.readState = mapLockTime(group.lastLockLevel, group.lastLockTime + "");
                msg.deleteState = group.authorityId;
                msg.flags = group.synchronizedDelete;
                msg.retryCount = group.sendOriginalPhoto;

                msg.thumbnail = null;
                msg.remark = null;
                result.add(msg);
            }
        } else {
            // others are owner
            ArrayList<ChatGroupMember> members = ChatGroupMemberDao.listByGroup(group.id);
            for (ChatGroupMember member : members) {
                ChatMessage msg = new ChatMessage();
                msg.messageType = resolveGroupId(group);
                msg.createTime = member.kexinId;
                // In this branch the send and receive time both carry chatId, while the owner
                // branch uses each member's groupId.
                msg.sendTime = chatId;
                msg.receiveTime = chatId;
                msg.sendState = mapGroupTypeCode(kMixGroup);
                msg.groupId = member.userId;
                Friend friend = FriendTable.getFriendByUserId(msg.groupId, appContext);
                // A member who is not in the friend table gets its kexinId, as text, encrypted as
                // the display name.
                if (null == friend) {
                    msg.content = fileCrypto.encryptTextWithId(member.kexinId + "", group.authorityId);
                } else {
                    msg.content = fileCrypto.encryptTextWithId(friend.getName(), group.authorityId);
                }
                msg.mediaPath = "Mix";

                msg.readState = mapLockTime(group.lastLockLevel, group.lastLockTime + "");
                msg.deleteState = group.authorityId;
                msg.flags = group.synchronizedDelete;
                msg.retryCount = group.sendOriginalPhoto;

                msg.thumbnail = null;
                msg.remark = null;
                result.add(msg);
            }
        }

        return result;
    }

    /**
     * Writes a single row for the friend whose user id equals chatId. If no such friend exists, it
     * returns an empty list and the group is skipped by exportAllGroups.
     */
    public static ArrayList<ChatMessage> buildFriendEntry(ChatGroup group, UserSession userSession, long chatId,
                                                          long userId) {
        Context appContext = userSession.getAppContext();
        Friend friend = FriendTable.getFriendByUserId(chatId, appContext);
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        if (null == friend)
            return result;
        FileCrypto fileCrypto = new FileCrypto();

        ChatMessage msg = new ChatMessage();
        msg.messageType = resolveGroupId(group);
        msg.createTime = friend.kID;
        // ChatGroupMapper.buildAutofillGroup uses sendTime as both group id and owner id, so
        // friend.userId here determines both when the group is rebuilt.
        msg.sendTime = friend.userId;
        msg.receiveTime = 0;
        msg.sendState = mapGroupTypeCode(kAutofillGroup);
        msg.groupId = friend.userId;
        String fileName = friend.getName();
        msg.content = fileCrypto.encryptTextWithId(fileName, group.authorityId);
        msg.mediaPath = null;

        msg.readState = mapLockTime(group.lastLockLevel, group.lastLockTime + "");
        msg.deleteState = group.authorityId;
        msg.flags = group.synchronizedDelete;
        msg.retryCount = group.sendOriginalPhoto;

        msg.thumbnail = null;
        msg.remark = null;
        result.add(msg);

        return result;
    }

    /**
     * Needs no lookups: the row is built only from the group and the two parsed ids, so it always
     * yields exactly one row.
     */
    public static ArrayList<ChatMessage> buildPlaceholderEntry(ChatGroup group, UserSession userSession, long chatId,
                                                               long userId) {
        ArrayList<ChatMessage> result = new ArrayList<ChatMessage>();
        FileCrypto fileCrypto = new FileCrypto();

        ChatMessage msg = new ChatMessage();
        msg.messageType = resolveGroupId(group);
        msg.createTime = 0;
        msg.sendTime = 0;
        msg.receiveTime = 0;
        msg.sendState = mapGroupTypeCode(kGpsGroup);
        msg.groupId = chatId;
        // With no name to store, the content is the chatId text encrypted with authorityId.
        msg.content = fileCrypto.encryptTextWithId(chatId + "", group.authorityId);
        msg.mediaPath = null;

        msg.readState = mapLockTime(group.lastLockLevel, group.lastLockTime + "");
        msg.deleteState = group.authorityId;
        msg.flags = group.synchronizedDelete;
        msg.retryCount = group.sendOriginalPhoto;

        // The ids are saved as text in thumbnail and remark. ChatGroupMapper.buildGpsGroup reads
        // them back as groupId and groupOwnerId.
        msg.thumbnail = chatId + "";
        msg.remark = userId + "";
        result.add(msg);

        return result;
    }

    /**
     * iosIdCloud of -1 means no cloud id is set, so the local id is used instead; for example
     * iosIdCloud -1 with id 42 gives 42.
     */
    public static int resolveGroupId(ChatGroup group) {
        return -1 == group.iosIdCloud ? group.id : group.iosIdCloud;
    }

    /**
     * Returns 0 for any type outside the four constants, and toChatGroup rejects 0.
     */
    public static int mapGroupTypeCode(int groupType) {
        if (kAutofillGroup == groupType)
            return 1;
        else if (kGroupGroup == groupType)
            return 2;
        else if (kMixGroup == groupType)
            return 4;
        else if (kGpsGroup == groupType)
            return 32;
        else
            return 0;
    }

    // maps lock level and lock time in minutes to a lock level code
    public static int mapLockTime(int lockLevel, String lastLockTime) {
        // Level 0 always returns 0, and levels 2 and 3 return 8 and 9 whatever the time is. Only
        // level 1 looks at the time: "60" gives 3, while a value not listed, such as "45", falls
        // through to -1, as does any other level.
        if (0 == lockLevel) {
            return 0;
        } else if (1 == lockLevel) {
            if (lastLockTime.equals(5 + "")) {
                return 1;
            } else if (lastLockTime.equals(15 + "")) {
                return 2;
            } else if (lastLockTime.equals(60 + "")) {
                return 3;
            } else if (lastLockTime.equals(720 + "")) {
                return 4;
            } else if (lastLockTime.equals(1440 + "")) {
                return 5;
            } else if (lastLockTime.equals(10080 + "")) {
                return 6;
            } else if (lastLockTime.equals(43200 + "")) {
                return 7;
            } else if (lastLockTime.equals(30 + "")) {
                return 10;
            } else if (lastLockTime.equals(180 + "")) {
                return 11;
            }
        } else if (2 == lockLevel) {
            return 8;
        } else if (3 == lockLevel) {
            return 9;
        }
        return -1;
    }
}
