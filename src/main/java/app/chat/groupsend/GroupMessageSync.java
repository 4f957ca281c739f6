/*
 * Reconciles one conversation's local messages with the server, driven by a four-element parameter
 * array. parseParams stores peer id, group id, sub-type and token in fields that every call
 * overwrites. syncGroupMessages then picks the chat group for that sub-type. Ids of received
 * messages go to IncomingMsgHandler.handleBatchMsgs, and ids of the user's own messages go to
 * DeleteMessageHandler along with the token.
 */
package app.chat.groupsend;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;

import app.message.secure.DeleteMessageHandler;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.ChatGroupTable;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;

public class GroupMessageSync {
	public long peerId;
	public long groupId;
	public int msgType;
	public String token;

	public void syncGroupMessages(JSONArray paras, long msgFlag1, Context context, IJucoreServiceCallback cb, long msgFlag2) {
		if (null == paras) {
			return;
		}
		parseParams(paras);
		ChatGroup chatGroup = null;
		if (30 == msgType) {
			chatGroup = ChatGroupTable.getByGroupIdAndType(context, peerId, 0);
		} else if (31 == msgType) {
			chatGroup = ChatGroupTable.getByGroupIdAndType(context, groupId, 3);
		} else if (32 == msgType) {
			chatGroup = ChatGroupTable.getByGroupIdAndType(context, groupId, 2);
		}
		// Sub-types other than 30, 31 and 32, or a conversation with no local group, end the sync
		// here.
		if (null == chatGroup) {
			return;
		}
		List<ChatGroupMessage> groupMsgList = ChatGroupMessageTableOperation
				.getMessagesByChatGroupId(context, chatGroup.id);
		JSONArray sendMsgIdsArr = new JSONArray();
		JSONArray receiveMsgIdsArr = new JSONArray();
		for (ChatGroupMessage cgm : groupMsgList) {
			// Own messages already flagged as deleted remotely are left out of the delete request,
			// while every received message is listed.
			if (1 == cgm.isSelf) {
				if (1 != cgm.isDeleteFromRemote) {// 如果是已经从Jucore中删除的消息  就不用放在数组中
					sendMsgIdsArr.put(cgm.jucoreMsgId);
				}
			} else {
				receiveMsgIdsArr.put(cgm.jucoreMsgId);
			}
		}
		IncomingMsgHandler.handleBatchMsgs(receiveMsgIdsArr, peerId, context, cb, msgFlag2);

		DeleteMessageHandler deleteMsgHandler = new DeleteMessageHandler();
		deleteMsgHandler.deleteMessagesWithPath(sendMsgIdsArr, token, context);
	}

	public final void parseParams(JSONArray paras) {
		// optLong and optInt give 0 for a missing or non-numeric element, so a short array yields
		// zero ids instead of throwing.
		peerId = paras.optLong(0);
		groupId = paras.optLong(1);
		msgType = paras.optInt(2);
		token = paras.optString(3);
	}
}
