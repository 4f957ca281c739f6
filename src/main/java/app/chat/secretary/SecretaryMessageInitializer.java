/*
 * Fills a ChatGroupMessageItem in place from a secretary message, replacing any group and message
 * it held. Both ids and the group reference are -1, and isSelf is 0. The lock level is 3 and the
 * message type is 50, while the text and time are copied from the source.
 */
package app.chat.secretary;

import app.chatgroup.ChatGroupMessageItem;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class SecretaryMessageInitializer {

    public void initSecretaryMessage(ChatGroupMessageItem groupMessage, SecretaryMessage msg) {
        groupMessage.group = new ChatGroup();
        ChatGroup group = groupMessage.group;
        group.id = -1;
        group.groupType = 0;
        groupMessage.message = new ChatGroupMessage();
        ChatGroupMessage chatMsg = groupMessage.message;
        chatMsg.id = -1;
        chatMsg.chatGroupId = -1;
        chatMsg.message = msg.getMessage();
        chatMsg.faceIndex = "";
        chatMsg.isSelf = 0;
        chatMsg.lockLevel = 3;
        chatMsg.messageType = 50;
        chatMsg.time = msg.time;
    }

}
