/*
 * Dispatches app broadcasts into one open ChatListViewActivity. registerActions subscribes this
 * receiver to every action it handles, and onReceive picks a single branch by comparing the
 * intent's action in order. Most branches act by posting numbered messages to the activity's
 * uiHandler, by calling activity methods or by changing the static PlaybackState.isRecording flag
 * shared with the call branches. The receiver reads and writes the activity's public fields
 * directly, so it depends on them being set before any broadcast arrives.
 */
package ws.cysano.im.ui.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import app.call.intercept.BroadcastSender;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.CircleMemberDao;
import app.session.FileLog;
import app.session.UserSession;
import app.friends.GroupList;
import app.chat.helper.MessageVisibilityChecker;
import chat.voice.playback.PlaybackState;
import app.util.Logger;

import java.util.List;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public class ChatListViewActivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Used as the prefix for log entries from this receiver.
     */
    public static String tag = "ChatListViewActivityBroadcastReceiver";
    public ChatListViewActivity activity;

    public ChatListViewActivityBroadcastReceiver(ChatListViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Each filter is registered separately against this same receiver, so one onReceive serves
     * every listed action.
     */
    public void registerActions() {
        IntentFilter filterUpdate = new IntentFilter(
                BroadcastSender.ACTION_UPDATE_MSG);
        IntentFilter filterDeleteFriend = new IntentFilter(
                BroadcastSender.ACTION_UPDATE_FRIENDS_DATA);
        IntentFilter filterDeleteCircle = new IntentFilter(
                BroadcastSender.ACTION_DELETE_CIRCLE);
        IntentFilter filterReconnect = new IntentFilter(
                BroadcastSender.ACTION_CONNECT_STATE);
        IntentFilter filterStartCall = new IntentFilter(
                BroadcastSender.ACTION_CHAT_START_CALLING);
        IntentFilter filterroEndCall = new IntentFilter(
                BroadcastSender.ACTION_CHAT_END_CALL);
        IntentFilter filterSMSDelivered = new IntentFilter(
                "NORMAL_SMS_DELIVERED");
        IntentFilter filterResetState = new IntentFilter(
                BroadcastSender.ACTION_CHAT_RESET_STATE);
        IntentFilter filtersDelete = new IntentFilter(
                BroadcastSender.ACTION_CHAT_DELETE_FRIEND);
        IntentFilter filtersReceived = new IntentFilter(
                BroadcastSender.ACTION_CHAT_NORMAL_SMS_RECEIVED);
        IntentFilter filterUpdateUI = new IntentFilter(
                "NORMAL_SMS_DELIVERED_ACTION");
        IntentFilter filterHeadset = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        IntentFilter filterCallTalk = new IntentFilter(BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN);
        IntentFilter filterDeleteFile = new IntentFilter(BroadcastSender.ACTION_DELETE_FILE_BY_MSG_ID);
        IntentFilter filterBriveToSendStatus = new IntentFilter(
                BroadcastSender.ACTION_UPDATE_VIRTUAL_NUMBER_SEND_STATUS);
        IntentFilter briveToStartCalling = new IntentFilter(
                BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_START_CALLING);
        IntentFilter briveToCallFilter = new IntentFilter(
                BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_END_CALL);
        IntentFilter briveToResetState = new IntentFilter(
                BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_RESET_STATE);
        IntentFilter filterRefreshMsg = new IntentFilter(
                BroadcastSender.ACTION_REFRESH_GROUP_CHAT);
        IntentFilter filterTalk = new IntentFilter(BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN);
        IntentFilter filterNoReach = new IntentFilter(BroadcastSender.ACTION_CONNECT_STATE_NOREACH);
        IntentFilter filterCircleMsg = new IntentFilter("action_circle_system_msg");

        register(filterTalk);
        register(filterNoReach);
        register(filterCircleMsg);

        register(filterUpdate);
        register(filterDeleteFriend);
        register(filterDeleteCircle);
        register(filterReconnect);
        register(filterStartCall);
        register(filterroEndCall);
        register(filterSMSDelivered);
        register(filterResetState);
        register(filtersDelete);
        register(filtersReceived);
        register(filterUpdateUI);
        register(filterHeadset);
        register(filterCallTalk);
        register(filterDeleteFile);

        register(filterBriveToSendStatus);
        register(briveToStartCalling);
        register(briveToCallFilter);
        register(briveToResetState);
        register(filterRefreshMsg);
    }

    private void register(IntentFilter filter) {
        // From API 33 on, the filter is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app's own package reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.activity.registerReceiver(this, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.activity.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Branches that check bundle != null ignore intents that carry no extras.
        Bundle bundle = intent.getExtras();

        if (BroadcastSender.ACTION_UPDATE_MSG.equals(intent.getAction())) {
            if (bundle != null) {
                // Bundle.getLong returns 0 when the key is absent; the row's isReadedFlag is set
                // to -1 before the list is told to refresh with message 11.
                long id = bundle.getLong("id");
                ChatGroupMessageTableOperation.updateLongColumnById(context,
                        id, -1, "isReadedFlag");
                this.activity.uiHandler.sendEmptyMessage(11);
            }
        } else if (BroadcastSender.ACTION_CHAT_NORMAL_SMS_RECEIVED.equals(intent
                .getAction())) {
            long id = bundle.getLong("id");
            ChatGroupMessageTableOperation.updateLongColumnById(context, id, -1,
                    "isReadedFlag");
            // This branch does the same update as the branch above and also increments the
            // activity's messageCount.
            this.activity.messageCount++;
            this.activity.uiHandler.sendEmptyMessage(11);
        } else if (BroadcastSender.ACTION_UPDATE_FRIENDS_DATA.equals(intent
                .getAction())) {
            Logger.logInfo(tag
                            + "BCMsg.ACTION_UPDATE_FRIENDS_DATA", "------------------->");
            FileLog.write("ChatListViewActivityBroadcastReceiver"
                    + "  recevice  deleteFriend"
                    + " BroadcastReceiver");

            if (bundle != null) {
                boolean isDeleteFriend = bundle.getBoolean("isDelete");
                final long kexinId = bundle.getLong("kexinId");
                final long kid = bundle.getLong("kId");

                // chat types: 0 friend chat, 1 and 3 circle chats, 2 group chat
                if (isDeleteFriend) {
                    // In a friend chat, the screen is sent message 13 only when the removed
                    // kexinId is the friend of this chat.
                    if (this.activity.chatType == 0) {
                        if (this.activity.groupIdLong == kexinId) {
                            this.activity.uiHandler.sendEmptyMessage(13);
                        }
                    } else if (1 == this.activity.chatType
                            || 3 == this.activity.chatType) {
                        // When chatGroupId equals groupId, the circle's members are counted again:
                        // no members gives message 13, otherwise 11. Nothing happens if the
                        // session's group list does not contain groupIdLong.
                        if (this.activity.chatGroupId == this.activity.groupId) {
                            GroupList groupList = UserSession.getInstance()
                                    .getGroupList();

                            if (groupList != null
                                    && groupList.findById(this.activity.groupIdLong) != null) {
                                List<Long> memberList = CircleMemberDao
                                        .getData1ByCircle(
                                                this.activity.groupIdLong,
                                                context);
                                // A null member list counts as zero members and so leads to
                                // message 13.
                                int size = 0;
                                if (memberList != null) {
                                    size = memberList.size();
                                }
                                if (size == 0) {
                                    this.activity.uiHandler
                                            .sendEmptyMessage(13);
                                } else {
                                    this.activity.uiHandler
                                            .sendEmptyMessage(11);
                                }
                            }
                        } else if (this.activity.groupId == kexinId) {
                            this.activity.uiHandler.sendEmptyMessage(13);
                        }
                    } else if (2 == this.activity.chatType) {
                        if (this.activity.chatGroupId == this.activity.groupId) {
                            // Group chats count members with listByCircle and pass the activity as
                            // the Context.
                            if (CircleMemberDao
                                    .listByCircle(this.activity.groupIdLong,
                                            this.activity).size() == 0) {
                                this.activity.uiHandler.sendEmptyMessage(13);
                            } else {
                                this.activity.uiHandler.sendEmptyMessage(11);
                            }
                        } else if (ChatListViewActivity.friendIds.contains(kexinId)) {
                            if (this.activity.groupId == kexinId) {
                                this.activity.uiHandler.sendEmptyMessage(13);
                            } else {
                                if (ChatListViewActivity.friendIds.size() == 1) {
                                    this.activity.uiHandler.sendEmptyMessage(13);
                                } else {
                                    this.activity.uiHandler.sendEmptyMessage(11);
                                }
                            }
                        }
                    }
                }
            }
        } else if (BroadcastSender.ACTION_DELETE_CIRCLE.equals(intent.getAction())) {
            if (bundle != null) {
                long circleId = bundle.getLong("circleId");
                // Only circle chats (types 1 and 3) react to deletion of their own circle; other
                // chat types ignore it.
                if (this.activity.groupIdLong == circleId) {
                    if (1 == this.activity.chatType
                            || 3 == this.activity.chatType) {
                        this.activity.uiHandler.sendEmptyMessage(13);
                    }
                }
            }
        } else if (BroadcastSender.ACTION_CONNECT_STATE.equals(intent.getAction())) {
            activity.onReconnect();
        } else if (BroadcastSender.ACTION_CHAT_START_CALLING.equals(intent
                .getAction())) {
            // The flag is set before the call intent is handled; the end-call and reset branches
            // clear it again.
            PlaybackState.isRecording = true;
            // Replacing the activity's intent lets handleIntentSource read this call broadcast
            // instead of the intent that started the activity.
            this.activity.setIntent(intent);
            this.activity.handleIntentSource();
        } else if (BroadcastSender.ACTION_CHAT_END_CALL.equals(intent.getAction())) {
            PlaybackState.isRecording = false;
            this.activity.finish();
        } else if (BroadcastSender.ACTION_CHAT_RESET_STATE.equals(intent
                .getAction())) {
            PlaybackState.isRecording = false;
            this.activity.onResumeChat2();
        } else if (BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_START_CALLING
                        .equals(intent.getAction())) {
            // The virtual-number call branches leave PlaybackState.isRecording unchanged.
            this.activity.setIntent(intent);
            this.activity.handleIntentSource();
        } else if (BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_END_CALL.equals(
                intent.getAction())) {
            this.activity.finish();
        } else if (BroadcastSender.ACTION_VIRTUAL_NUMBER_CHAT_RESET_STATE.equals(
                intent.getAction())) {
            this.activity.showLoadingView();
        } else if ("NORMAL_SMS_DELIVERED".equals(intent.getAction())) {
            Logger.logInfo("NORMAL_SMS_DELIVERED", "++++++++++++++++++++++++");
        } else if (BroadcastSender.ACTION_CHAT_DELETE_FRIEND.equals(intent
                .getAction())) {
            if (this.activity.chatType != 0) {
                this.activity.uiHandler.sendEmptyMessage(11);
            }
        } else if ("NORMAL_SMS_DELIVERED_ACTION".equals(intent.getAction())) {
            if (this.activity != null && this.activity.uiHandler != null) {
                this.activity.uiHandler.sendEmptyMessage(11);
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            if (intent.hasExtra("state")) {
                // Messages are reloaded only when the headset state changes: state 0 while
                // headsetOn was true, or state 1 while it was false. Other values and intents
                // without the extra do nothing.
                boolean headsetAlreadyOn = this.activity.downloadProgress.headsetOn;

                if (intent.getIntExtra("state", 0) == 0) {
                    Logger.logInfo(tag, "headset not connected");

                    if (headsetAlreadyOn) {
                        this.activity.reloadMessages();
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    Logger.logInfo(tag, "headset  connected");

                    if (!headsetAlreadyOn) {
                        this.activity.reloadMessages();
                    }
                }
            }
        } else if (BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN.equals(intent
                .getAction())) {
            PlaybackState.isRecording = true;
            this.activity.stopPlayingVoice();
        } else if (BroadcastSender.ACTION_DELETE_FILE_BY_MSG_ID.equals(intent.getAction())) {
            long[] msgIdArray = bundle.getLongArray("msgIdArray");
            // Voice playback stops when one of the deleted ids equals downloadProgress.startMs.
            // The loop ends at the first match.
            for (Long msgId : msgIdArray) {
                if (this.activity.downloadProgress.startMs == msgId) {
                    this.activity.stopPlayingVoice();
                    return;
                }
            }
        } else if (BroadcastSender.ACTION_UPDATE_VIRTUAL_NUMBER_SEND_STATUS.equals(
                intent.getAction())) {
            long jucoreMsgId = bundle.getLong("jucoreMsgId");
            int status = bundle.getInt("fileStatus");
            String url = bundle.getString("url");
            Message msg = new Message();
            Bundle bd = new Bundle();

            // A fileStatus of 0 is sent as result -1 and any other status is passed through; e.g.
            // 0 becomes -1 and 2 stays 2.
            if (status == 0) {
                bd.putInt("result", -1);
            } else {
                bd.putInt("result", status);
            }

            bd.putLong("jucoreMsgId", jucoreMsgId);
            bd.putString("url", url);
            msg.setData(bd);
            // The message carries jucoreMsgId and url in its data Bundle, and it is posted only
            // when the activity and its handler exist.
            msg.what = 36;

            if (this.activity != null && this.activity.uiHandler != null) {
                this.activity.uiHandler.sendMessage(msg);
            }
        } else if (BroadcastSender.ACTION_REFRESH_GROUP_CHAT.equals(intent
                .getAction())) {
            long groupId = bundle.getLong("groupId");
            long ownID = bundle.getLong("groupOwnerId");

            if (this.activity != null) {
                // The activity itself decides whether groupId and groupOwnerId match the chat it
                // is showing.
                this.activity.refreshIfSameChat(groupId, ownID);
            }
        } else if (BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN.equals(intent
                .getAction())) {
            this.activity.finishTalk();
        } else if (BroadcastSender.ACTION_CONNECT_STATE_NOREACH.equals(intent
                .getAction())) {
            this.activity.finishTalk();
        } else if ("action_circle_system_msg".equals(intent.getAction())) {
            long groupId = bundle.getLong("circleId");
            if (this.activity != null) {
                // Only a system message for the circle this chat shows triggers the refresh and
                // the last-message check.
                if (groupId == this.activity.groupIdLong) {
                    this.activity.uiHandler.sendEmptyMessage(11);
                    updateLastMessage();
                }
            }
        }
    }

    /**
     * Takes the last message of the activity's list, or null when the list is null, empty or
     * throws on access. It asks MessageVisibilityChecker whether that message is visible in
     * listView and posts message 23 only when it is.
     */
    public final void updateLastMessage() {

        List<ChatGroupMessage> messageList = activity.getMessageList();
        ChatGroupMessage message = null;
        if (messageList != null && messageList.size() > 0) {
            try {
                message = messageList.get(messageList.size() - 1);
            } catch (Exception e) {
            }
        }
        boolean flag = new MessageVisibilityChecker().isMessageVisible(activity.listView,
                message);
        if (activity.uiHandler != null && flag) {
            activity.uiHandler.sendEmptyMessage(23);
        }

    }

}
