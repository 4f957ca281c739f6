/*
 * Creates voice ChatGroupMessage records for one conversation, using the type, peer, group type,
 * content, session and context fixed at construction. createMessage gets a message id from Jucore
 * unless msgType is 9. It then builds the message, copies the numeric duration onto it, inserts it
 * through ChatGroupMessageTableOperation and keeps the returned value as message.id.
 */
package chat.voice.playback;

import android.content.Context;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class VoiceMessageBuilder {
  public int msgType;
  public String peerId;
  public int groupType;
  public String content;
  public int sessionId;
  public Context context;

  public VoiceMessageBuilder(int msgType, String peerId, int groupType,
      String content, int sessionId, Context context) {
    this.msgType = msgType;
    this.peerId = peerId;
    this.groupType = groupType;
    this.content = content;
    this.sessionId = sessionId;
    this.context = context;
  }

  public ChatGroupMessage createMessage(String fromId, int isSelf,
      String voiceFilePath, String jucoreFid, int requestSaveFlag,
      int messageType, String fileTimeDurationStr, long fileTimeDuration) {
    // Stays 0 for msgType 9, and that 0 is what getInstance receives as the message id.
    long messageId = 0;
    // Type 9 gets no Jucore message id
    if (msgType != 9) {
      messageId = Jucore.getInstance().getMessageInstance().AllocMessageID();
    }

    // The literal 1 and 10 are passed unchanged for every message this builder makes.
    ChatGroupMessage message = ChatGroupMessage.getInstance(fromId, isSelf,
        1, peerId,
        10, messageType, groupType, content,
        voiceFilePath, requestSaveFlag, jucoreFid, fileTimeDurationStr,
        messageId);

    // Set after getInstance but before the insert, so insertMessage sees the numeric duration
    // along with the string form.
    message.fileTimeDuration = fileTimeDuration;
    message.id = ChatGroupMessageTableOperation.insertMessage(message, context,
        sessionId);
    Logger.logInfo("chatListViewActivity+++++++++++++++++ jucoreMsgId", ""
        + messageId);
    return message;
  }
}
