/*
 * Sends broadcasts within this app, identified by the action constants below, each of whose values
 * is its own name in lower case. All three senders build an Intent for the given action and pin it
 * to this app's package with setPackage. They differ only in payload: none, one int, or a Bundle's
 * entries. The int and Bundle senders also log the action name.
 */
package app.call.intercept;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.util.Logger;

/**
 * 发送本应用内广播的工具类
 */
public class BroadcastSender {
    /**
     * An Intent reaches a receiver only when its action string equals one in that receiver's
     * filter, so changing any value here changes which receivers match. These fields are public
     * static and not final, so a sender uses whatever value the field holds at send time.
     */
    public static String ACTION_UPDATE_FRIENDS_DATA = "action_update_friends_data";
    public static String ACTION_UPDATE_CIRCLE_NEW_DATA = "action_update_circle_new_data";
    public static String ACTION_UPDATE_FRIENDS_AVATAR = "action_update_friends_avatar";
    public static String ACTION_UPDATE_FRIENDS_UNREAD_MSG = "action_update_friends_unread_msg";
    public static String ACTION_UPDATE_MATCHFRIEND_DATA = "action_update_matchfriend_data";
    public static String ACTION_UPDATE_INVITATEFRIEND_DATA = "action_update_invitatefriend_data";
    public static String ACTION_BE_DEACTIVATED = "action_be_deactivated";
    /**
     * The reachable and unreachable variants are separate actions, not one action with a state
     * extra, so a receiver must filter on each it needs.
     */
    public static String ACTION_CONNECT_STATE = "action_connect_state";
    public static String ACTION_CONNECT_STATE_NOREACH = "action_connect_state_noreach";
    public static String ACTION_CONNECT_STATE_REACHABLE = "action_connect_state_reachable";
    public static String ACTION_CREATE_SESSION = "action_create_session";
    public static String ACTION_CREATE_STREAM = "action_create_stream";
    public static String ACTION_MISS_VOIP_PUSH_CALL = "action_miss_voip_push_call";
    public static String ACTION_MISS_PSTN_PUSH_CALL = "action_miss_pstn_push_call";
    public static String ACTION_UPDATE_GROUP = "action_update_group";
    public static String ACTION_REFRESH_GROUP_CHAT = "action_refresh_group_chat";
    public static String ACTION_UPDATE_MSG = "action_update_msg";
    public static String ACTION_DELETE_CIRCLE = "action_delete_circle";
    public static String ACTION_DELETE_FILE = "action_delete_file";
    public static String ACTION_DELETE_FILE_BY_MSG_ID = "action_delete_file_by_msg_id";
    public static String ACTION_UPDATE_VIRTUAL_NUMBER_SEND_STATUS = "action_update_virtual_number_send_status";
    public static String ACTION_VOICEMAIL_UPLOAD_FILE = "action_voicemail_upload_file";
    public static String ACTION_UPDATE_BOTTOM_COUNT = "action_update_bottom_count";
    public static String ACTION_UPDATE_PRIVATE_CONTACT_INFO = "action_update_private_contact_info";
    public static String ACTION_UPDATE_FRIENDS_CONTACTS_CALLINFO = "action_update_friends_contacts_callinfo";
    public static String ACTION_CONNECT_PUSHVOIP = "action_connect_pushvoip";
    public static String ACTION_CALL_RECEIVE_JOINSESSION = "action_call_receive_joinsession";

    public static String ACTION_CALL_JOIN_STREAM = "action_call_join_stream";
    public static String ACTION_CLOSE_LOCKOUTER = "action_close_lockouter";

    /**
     * The five download actions differ only in suffix; each is a distinct action and a receiver
     * must list every one it handles.
     */
    public static String ACTION_DOWNLOAD_CIRCLE_MEMBER_DETAIL = "action_download_circle_member_detail";
    public static String ACTION_DOWNLOAD_CIRCLE_MEMBER_HEAD = "action_download_circle_member_head";
    public static String ACTION_DOWNLOAD_ADD_FRIEND_HEAD = "action_download_add_friend_head";
    public static String ACTION_DOWNLOAD_ADD_FRIEND_PROFILE = "action_download_add_friend_profile";
    public static String ACTION_DOWNLOAD_CIRCLE_HEAD_IMG = "action_download_circle_head_img";

    public static String ACTION_EXIT_CIRCLE = "action_exit_circle";

    public static String ACTION_CIRCLE_RECOMMEND_DOWNLOAD = "action_circle_recommend_download";
    public static String ACTION_CIRCLE_RECOMMEND_DONE = "action_circle_recommend_done";

    public static String ACTION_CALL_FRIENDDELETED = "action_call_frienddeleted";

    public static String ACTION_CHAT_START_CALLING = "action_chat_start_calling";
    public static String ACTION_CHAT_END_CALL = "action_chat_end_call";

    public static String ACTION_VIRTUAL_NUMBER_CHAT_START_CALLING = "action_virtual_number_chat_start_calling";
    public static String ACTION_VIRTUAL_NUMBER_CHAT_END_CALL = "action_virtual_number_chat_end_call";
    public static String ACTION_VIRTUAL_NUMBER_CHAT_RESET_STATE = "action_virtual_number_chat_reset_state";
    public static String ACTION_VIRTUAL_NUMBER_RECEIVE_CALL_HANGUP = "action_virtual_number_receive_call_hangup";

    /**
     * The 15 is part of the action text only; no extra is attached by the string itself.
     */
    public static String ACTION_VIRTUAL_NUMBER_CHAT_UNDO_15_MINUTES_LIMIT = "action_virtual_number_chat_undo_15_minutes_limit";

    public static String ACTION_CHAT_TALK_ACTIVITY_CALL_IN = "action_chat_talk_activity_call_in";
    public static String ACTION_CHAT_UNREAD_MSG_REDEEM = "action_chat_unread_msg_redeem";
    public static String ACTION_CHAT_RESET_STATE = "action_chat_reset_state";
    public static String ACTION_CHAT_DELETE_FRIEND = "action_chat_delete_friend";
    /**
     * This value has no action_ prefix, matching its name, which also lacks it.
     */
    public static String FRIEND_CONTROL_MSG_REMOVED = "friend_control_msg_removed";
    public static String ACTION_CHAT_NORMAL_SMS_RECEIVED = "action_chat_normal_sms_received";
    public static String ACTION_HOLD_MESSAGE_RECEIVED = "action_hold_message_received";
    public static String ACTION_SIGNIN_INCOMING_PUSH_CALL = "action_signin_incoming_push_call";
    public static String ACTION_SIGNIN_END_CALL = "action_signin_end_call";

    public static String ACTION_CALL_LOG_CHANGED = "action_call_log_changed";

    public static String ACTION_DELETE_INVITATE_MSG = "action_delete_invitate_msg";
    public static String ACTION_ONLINE_MSG = "action_online_msg";
    public static String ACTION_APPLY_SAVE_RESULT = "action_apply_save_result";
    public static String ACTION_PRIVATE_CALL_SIGNAL = "action_private_call_signal";
    public static String ACTION_OPERATION = "action_operation";
    public static String ACTION_CALL_STATUS = "action_call_status";
    public static String ACTION_CALL_NOTIFY = "action_call_notify";
    public static String ACTION_CALL_UPDATE = "action_call_update";
    public static String ACTION_CALL_EVENT = "action_call_event";
    public static String ACTION_SERVER_DISCONNECTED = "action_server_disconnected";
    public static String ACTION_SERVER_RECONNECTED = "action_server_reconnected";
    public static String ACTION_REMOTE_CALL_END = "action_remote_call_end";
    public static String ACTION_DECLINE_CALL = "action_decline_call";
    public static String ACTION_PRIVATE_CALL_END = "action_private_call_end";
    public static String ACTION_NETWORK_QUALITY = "action_network_quality";
    public static String ACTION_END_CALL_ON_RECEIVING = "action_end_call_on_receiving";
    public static String ACTION_UNLOCKED = "action_unlocked";
    public static String ACTION_HANG_UP = "action_hang_up";
    public static String ACTION_UPDATE_GROUP_OWNER = "action_update_group_owner";

    /**
     * No extras are attached, so receivers get only the action; unlike the other two senders, this
     * one writes no log line.
     */
    public static void sendBroadcast(String uniqueKey, Context context) {
        Intent messageIntent = new Intent(uniqueKey);
        // setPackage limits delivery to components of the sending app's package, whatever
        // receivers other apps register for the same action.
        messageIntent.setPackage(context.getPackageName());
        context.sendBroadcast(messageIntent);
    }

    public static void sendBroadcastWithInt(String uniqueKey, Context context, int value) {
        Logger.logInfo("BCMsg", "send broadcast"
                + "-----------------" + uniqueKey + "---------------");
        Intent messageIntent = new Intent(uniqueKey);
        messageIntent.setPackage(context.getPackageName());
        // The action doubles as the extra key: sendBroadcastWithInt(ACTION_CALL_STATUS, ctx, 2)
        // yields action "action_call_status" with int extra "action_call_status" = 2, so receivers
        // read it under the same string.
        messageIntent.putExtra(uniqueKey, value);
        context.sendBroadcast(messageIntent);
    }

    public static void sendBroadcastWithBundle(String uniqueKey, Context context, Bundle bundle) {
        Logger.logInfo("BCMsg", "send broadcast-----------------" + uniqueKey + "---------------");
        Intent messageIntent = new Intent(uniqueKey);
        messageIntent.setPackage(context.getPackageName());
        // The bundle's entries are copied into the intent's own extras, so the keys a receiver
        // reads are the bundle's keys, not the action.
        messageIntent.putExtras(bundle);
        context.sendBroadcast(messageIntent);
    }
}
