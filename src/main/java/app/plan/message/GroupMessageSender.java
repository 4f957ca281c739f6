/*
 * Builds a chat group from two phone numbers and a plan type through IncomingMsgHandler, then
 * stores one group message for it in the local message table.
 */
package app.plan.message;

import android.content.Context;

import app.chat.groupsend.IncomingMsgHandler;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.session.UserSession;
import app.briveto.codec.PhoneNumberUtils;

import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class GroupMessageSender {

	/**
	 * 根据两个号码构建群组，并保存一条群消息
	 */
	public static void sendGroupPlan(String sender, String receiver, String planType) {
		Context context = UserSession.getInstance().getAppContext();
		// Numbers are reduced to their digits so they can be parsed as longs. An empty or
		// over-long result fails the parse, and the method returns without saving anything.
		sender = PhoneNumberUtils.keepDigits(sender);
		receiver = PhoneNumberUtils.keepDigits(receiver);
		
		long senderPrivateId = 0 , receiverPrivateId = 0;
		try {
        	senderPrivateId = Long.parseLong(sender);
        	receiverPrivateId = Long.parseLong(receiver); 
		} 
		catch (NumberFormatException e) {
        	return;
        }
		// planType is parsed outside the try, so a non-numeric value throws NumberFormatException
		// to the caller.
		ChatGroup chatGroup = IncomingMsgHandler.buildChatGroup(context, senderPrivateId, 10, Integer.parseInt(planType), receiverPrivateId);
        
		// 构建ChatGroupMessage
        ChatGroupMessage message = ChatGroupMessage.getInstance(
        		"", 
        		106,
        		0, sender, -2,
        		3,
        		chatGroup.id, sender, "", 0,
        		"", "0", 0L);

        // The message is saved under the authorityId and groupType of the group built above.
        ChatGroupMessageTableOperation.saveMessage(message, context, chatGroup.authorityId, chatGroup.groupType);
	}
	
}
