/*
 * Stores circle system messages built from incoming messages, and tells which type codes count as
 * circle system types.
 */
package app.chat.groupsend;

import android.content.Context;

import app.telvivex.db.ChatGroupMessageTableOperation;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class SystemMessageSender {

	// 由收到的消息组装圈子系统消息并入库
	public static void sendCircleSystemMessage(long userID, long groupID, int groupAuthorityId, String textMsg,
	                                           IncomingMessage incomingMessage, Context context,
	                                           long sourceID, long kexinId, int msgSubType) {
		// Uses group type code 3, with the given authority and with userID as owner. rnStr joins
		// the source and kexin ids, so 12 and 34 give "12,34".
		ChatGroup chatGroup = IncomingMsgHandler.buildChatGroup(context, groupID, 3,
				groupAuthorityId, userID);
		String rnStr = sourceID + "," + kexinId;
		ChatGroupMessage groupMessage = new ChatGroupMessage();
		groupMessage.compositeReceiveCircleSystemMsg(chatGroup, rnStr, incomingMessage, msgSubType);
		ChatGroupMessageTableOperation
				.saveMessage(groupMessage, context, chatGroup.authorityId, chatGroup.groupType);
	}

	/**
	 * True only for 1101, 1102, 1103 and 1104.
	 */
	public static boolean isCircleSystemType(int GTYPE) {
		return 1101 == GTYPE || 1102 == GTYPE
				|| 1103 == GTYPE || 1104 == GTYPE;
	}

}
