/*
 * Deletes a group message by id when its group allows synchronized deletion, also removing album
 * rows for messageType 2. Whenever the message is found, it then runs a cleanup keyed by the
 * message's fileObjectId.
 */
package app.chat.util;

import app.telvivex.db.AlbumDataTableOperation;
import app.telvivex.db.ChatGroupMessageTableOperation;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupChatGroupMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class GroupMessageDeleter {
	public static void deleteSynchronizedMessage(long msgId, boolean belongToMe) {
		ChatGroupChatGroupMessage chatGroupChatGroupMessage = ChatGroupMessageTableOperation.getSelfJoinedMessageByMsgId(msgId);
		if (chatGroupChatGroupMessage != null) {
			ChatGroup chatGroup = chatGroupChatGroupMessage.cg;
			ChatGroupMessage groupMessage = chatGroupChatGroupMessage.cgm;
			if (0 == chatGroup.groupType && 1 == groupMessage.isSelf
					&& 1 == chatGroup.synchronizedDelete) {
				// When the caller says the message is not theirs, lock levels 3 and 0 set msgId to
				// -1. This skips the row deletion below but not the fileObjectId cleanup.
				if (belongToMe == false) {// if belongToMe is false, we should check the lockLevel of the message
					if (3 == groupMessage.lockLevel || 0 == groupMessage.lockLevel) {
						msgId = -1;
					}
				}
				if (-1 != msgId) {
					ChatGroupMessageTableOperation.deleteMessage(msgId, groupMessage.kexinId, groupMessage.isSelf, null,
							groupMessage);
					if (2 == groupMessage.messageType) {
						AlbumDataTableOperation.deleteByMsgId(msgId, null);
					}
				}
			}
			ChatGroupMessageTableOperation.deleteByObjectIdAndSenderMiddle(groupMessage.fileObjectId);
		}
	}


}
