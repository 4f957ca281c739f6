/*
 * Helpers for sending a gift notice in a chat. sendGift gets the current user from UserSession,
 * finds or creates the type-0 ChatGroup for the recipient through getOrCreateGroup, stores a gift
 * message through createGiftMessage, and passes it to sendGiftToServer. openChatActivity opens a
 * group's chat screen, and the two plan-name methods map plan ids to localized strings. A database
 * id of 0 is treated as a failed insert, and a null return means the flow stopped.
 */
package app.chat.gift;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.chat.groupsend.GroupMessageSender;
import app.chatgroup.cache.PendingMessageCache;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;
import app.session.UserSession;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class GiftChatHelper {

    /**
     * Only chatType 0 is looked up in ChatGroupTable; any other type always inserts a new group. A
     * new group gets groupId from kexinId and groupOwnerId from accountId as decimal strings, lock
     * level 1 and lock time 5. Returns null when the resulting id is 0, whether it came from the
     * insert or from a stored row.
     */
    public static ChatGroup getOrCreateGroup(long kexinId, long accountId,
                                             int chatType, int authorityId,
                                             Context context) {
        ChatGroup group = null;
        if (chatType == 0) {
            group = ChatGroupTable.getByGroupIdTypeAuthority(context, kexinId, chatType, authorityId);
        }
        if (null == group) {
            group = new ChatGroup();
            group.authorityId = authorityId;
            group.groupType = chatType;
            group.groupId = kexinId + "";
            group.groupOwnerId = accountId + "";
            group.lastLockLevel = 1;
            group.lastLockTime = 5;
            int id = ChatGroupTable.insert(group, context);
            group.id = id;
        }
        if (group != null && 0 == group.id) {
            return null;
        }
        return group;
    }

    /**
     * Some ids share a label: 2 and 7 give the Mini plan, and 6 and 8 give the 180-day plan. Any
     * id outside 1..8 returns "".
     */
    public static String getPlanName(int planId, Context context) {
        String description = "";
        switch (planId) {
            case 1:
                description = context.getResources().getString(R.string.gift_premium_advance);
                break;
            case 2:
            case 7:
                description = context.getResources().getString(R.string.Key_5065_Mini_Plan);
                break;
            case 3:
                description = context.getResources().getString(R.string.private_three_months_package);
                break;
            case 4:
                description = context.getResources().getString(R.string.Key_5066_Medium_Plan);
                break;
            case 5:
                description = context.getResources().getString(R.string.gift_one_year_package);
                break;
            case 6:
            case 8:
                description = context.getResources().getString(R.string.Key_5031_call_plan_180day);
                break;
        }
        return description;
    }

    /**
     * Uses the same labels as getPlanName for ids 1..6, but 7 and 8 have no case here and return
     * "".
     */
    public static String getPlanShortName(int planId, Context context) {
        String description = "";
        switch (planId) {
            case 1:
                description = context.getResources().getString(R.string.gift_premium_advance);
                break;
            case 2:
                description = context.getResources().getString(R.string.Key_5065_Mini_Plan);
                break;
            case 3:
                description = context.getResources().getString(R.string.private_three_months_package);
                break;
            case 4:
                description = context.getResources().getString(R.string.Key_5066_Medium_Plan);
                break;
            case 5:
                description = context.getResources().getString(R.string.gift_one_year_package);
                break;
            case 6:
                description = context.getResources().getString(R.string.Key_5031_call_plan_180day);
                break;
        }
        return description;
    }

    /**
     * Passes the group to ChatListViewActivity as Bundle extras. groupOwnerId must parse as a
     * long; otherwise the method returns without starting anything. FLAG_ACTIVITY_NEW_TASK allows
     * starting from a non-Activity context, and FLAG_ACTIVITY_CLEAR_TOP reuses an existing
     * instance by clearing the activities above it.
     */
    public static void openChatActivity(ChatGroup group, Context context) {
        Intent chatIntent = new Intent(context, ChatListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("chatGroupId", group.id);
        bundle.putString("groupId", group.groupId);
        bundle.putBoolean("from", true);
        bundle.putString("groupName", group.groupName);
        bundle.putInt("groupType", group.groupType);
        try {
            bundle.putLong("groupOwnerId", Long.parseLong(group.groupOwnerId));
        } catch (NumberFormatException e) {
            return;
        }
        bundle.putInt("lastLockLevel", group.lastLockLevel);
        bundle.putInt("lastLockTime", group.lastLockTime);
        chatIntent.putExtras(bundle);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(chatIntent);
    }

    /**
     * For groupType 0, a message id is allocated from Jucore and isSend is 10; other types keep id
     * 0 and isSend 0. The message is inserted under group.authorityId, and the returned row id
     * becomes message.id. A row id of 0 means the insert failed, and null is returned.
     */
    public static ChatGroupMessage createGiftMessage(String description, int messageType, String sentDate,
                                                     String sender, int lockDuration, int lockLevel,
                                                     String kexinId, String accountId, ChatGroup group,
                                                     int giftType, Context context) {
        long jucoreMsgId = 0;
        int isSend;
        if (group.groupType == 0) {
            jucoreMsgId = Jucore.getInstance().getMessageInstance().AllocMessageID();
            isSend = 10;
        } else {
            isSend = 0;
        }
        ChatGroupMessage message = ChatGroupMessage.getInstance(
                description, messageType, 1, accountId,
                isSend, lockLevel,
                group.id, null, sentDate,
                lockDuration, sender, kexinId,
                jucoreMsgId);
        message.giftType = giftType;

        long messageId = ChatGroupMessageTableOperation.insertMessage(message, context, group.authorityId);

        message.id = messageId;
        if (0 == messageId) {
            return null;
        }
        return message;
    }

    /**
     * Returns null if there is no session, no group, or the message could not be stored. Otherwise
     * it returns the group, which openChatActivity accepts.
     */
    public static ChatGroup sendGift(long kexinId, int giftType, Context context) {
        UserSession session = UserSession.getInstance();
        if (session == null) {
            return null;
        }

        int authorityId = session.getCurrentUserId();
        long accountId = session.getSettingsStore().userId;
        ChatGroup group = getOrCreateGroup(kexinId, accountId, 0, authorityId, context);

        if (null == group) {
            return null;
        }

        String content = context.getResources().getString(R.string.send_gift_msg_content);
        // The stored message has type 6, lock duration 0 and lock level 3, and uses the
        // send_gift_msg_content string as its content.
        ChatGroupMessage message = createGiftMessage(content,
                6, content, "", 0,
                3,
                "" + 0, kexinId + "", group, giftType, context);

        if (null == message) {
            return null;
        }

        sendGiftToServer(message, group, context);
        return group;
    }

    /**
     * Only groupType 0 is sent, as a direct message to the user whose id is groupId, and its
     * jucoreMsgId is then saved in a PendingMessageCache. Other types and a null group do nothing.
     * groupId and groupOwnerId must parse as longs.
     */
    public static void sendGiftToServer(ChatGroupMessage message, ChatGroup group, Context context) {
        GroupMessageSender sender = new GroupMessageSender();
        if (null != group && group.groupType == 0) {

            sender.sendToUser(message,
                    Long.parseLong(group.groupId), Long.parseLong(group.groupOwnerId),
                    group.groupType
            );

            PendingMessageCache pendingMessageCache = new PendingMessageCache(message.jucoreMsgId, context);
            pendingMessageCache.save();
        }
    }

}
