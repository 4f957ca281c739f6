/*
 * Tracks playback of received voice messages (isSelf 0) and marks them read; own messages are
 * ignored. In the two activity-specific handlers and in markReadIfHalfPlayed, status 0 marks a
 * message read once progress reaches half its duration, unless lockLevel is 2. In the two
 * handlers, any other status marks it read at once. For lockLevel 2 it also stops playback and
 * flags the message deleted from remote. markAsRead and markDeletedFromRemote check their flags
 * (-1 and 10) first, so repeat calls do nothing. Each one updates the message object, the database
 * and the kexinId side through SendMsgUtil.
 */
package chat.voice.playback;

import android.app.Activity;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.lock.LockMessageHandler;
import app.chat.groupsend.SendMsgUtil;

import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.unread.ChatListViewActivityUnreadMsg;

public class VoiceMessageHandler {
  public static void onPlaybackProgress(ChatGroupMessage chatGroupMessage,
      int status, int progressPercent, ChatListViewActivity activity) {
    if (chatGroupMessage.isSelf == 0) {
      if (status == 0) {
        // Computed as progressPercent times 100 over fileTimeDuration. For example, 3000 on a 6000
        // duration gives 50 and marks the message read, while 2900 gives 48. A duration of zero or
        // less leaves percent at 0, so status 0 never marks such a message read.
        int percent = 0;
        if (chatGroupMessage.fileTimeDuration > 0) {
          percent = progressPercent * 100
              / (int) chatGroupMessage.fileTimeDuration;
        }
        if (2 != chatGroupMessage.lockLevel && percent >= 50) {
          markAsRead(chatGroupMessage, activity);
        }
      } else {
        // A lockLevel 2 message stops playing on the first non-zero status, then is marked read
        // and deleted from remote, in that order.
        if (2 == chatGroupMessage.lockLevel) {
          activity.stopVoicePlayback(chatGroupMessage.id);
          markAsRead(chatGroupMessage, activity);
          markDeletedFromRemote(chatGroupMessage, activity);
        } else {
          markAsRead(chatGroupMessage, activity);
        }
      }
    }
  }

  /**
   * Same rule as onPlaybackProgress for the unread-message activity, which stops playback through
   * stopTalkPlayback.
   */
  public static void onPlaybackProgressUnread(ChatGroupMessage chatGroupMessage,
      int status, int progressPercent, ChatListViewActivityUnreadMsg activity) {
    if (chatGroupMessage.isSelf == 0) {
      if (status == 0) {
        int percent = 0;
        if (chatGroupMessage.fileTimeDuration > 0) {
          percent = progressPercent * 100
              / (int) chatGroupMessage.fileTimeDuration;
        }
        if (2 != chatGroupMessage.lockLevel && percent >= 50) {
          markAsRead(chatGroupMessage, activity);
        }
      } else {
        if (2 == chatGroupMessage.lockLevel) {
          activity.stopTalkPlayback(chatGroupMessage.id);
          markAsRead(chatGroupMessage, activity);
          markDeletedFromRemote(chatGroupMessage, activity);
        } else {
          markAsRead(chatGroupMessage, activity);
        }
      }
    }
  }
  
  /**
   * Applies only the half-played rule; a non-zero status does nothing here.
   */
  public static void markReadIfHalfPlayed(ChatGroupMessage chatGroupMessage,
      int status, int progressPercent, Activity activity) {
    if (chatGroupMessage.isSelf == 0) {
      if (status == 0) {

        int percent = 0;
        if (chatGroupMessage.fileTimeDuration > 0) {
          percent = progressPercent * 100
              / (int) chatGroupMessage.fileTimeDuration;
        }

        if (2 != chatGroupMessage.lockLevel && percent >= 50) {
          markAsRead(chatGroupMessage, activity);
        }
      }
    }
  }

  public static void markAsRead(ChatGroupMessage chatGroupMessage,
      Activity activity) {
    // An isReadedFlag of -1 means already read, so a second call skips the lock, database and send
    // steps. kexinId must parse as a long; otherwise Long.parseLong throws after the flag and
    // database have already changed.
    if (-1 != chatGroupMessage.isReadedFlag) {
      LockMessageHandler.lockReadMessage(chatGroupMessage, activity);
      chatGroupMessage.isReadedFlag = -1;

      // DB Update for Message Read Flag
      ChatGroupMessageTableOperation.updateReadedFlag(activity,
          chatGroupMessage.jucoreMsgId, -1, chatGroupMessage);

      SendMsgUtil.sendReadFlag(chatGroupMessage,
          Long.parseLong(chatGroupMessage.kexinId));
    }
  }

  public static void markDeletedFromRemote(ChatGroupMessage chatGroupMessage,
      Activity activity) {
    // Acts only on received lockLevel 2 messages. Once isDeleteFromRemote is 10, later calls
    // change nothing and send nothing.
    if (chatGroupMessage.isSelf == 0
        && 2 == chatGroupMessage.lockLevel) {
      if (10 != chatGroupMessage.isDeleteFromRemote) {
        // Mark deleted from remote
        chatGroupMessage.isDeleteFromRemote = 10;

        ChatGroupMessageTableOperation.updateDeleteFromRemoteByIds(activity,
            chatGroupMessage.jucoreMsgId, 10,
            Long.parseLong(chatGroupMessage.kexinId));
        SendMsgUtil.sendDelete(Long.parseLong(chatGroupMessage.kexinId),
            chatGroupMessage.jucoreMsgId);
      }
    }
  }
}
