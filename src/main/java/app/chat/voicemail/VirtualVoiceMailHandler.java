/*
 * Turns an incoming voice-mail push into a stored chat message. The meta JSON must carry code 592,
 * and its info is decoded into a VoiceMailData. The recipient number becomes the chat group id and
 * the sender number is looked up as a user. Once the sender checks pass, a type-10 group is built,
 * the message with the transaction JSON is saved, the callback is told when the current user owns
 * the group, and ResignCallRecordingURL is called for the message.
 */
package app.chat.voicemail;

import android.content.Context;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.db.TelviVexTableOperation;
import app.session.UserSession;
import app.chat.parsed.ContactInfo;
import app.chat.parsed.ResultInfo;
import app.chat.voicemaildata.VoiceMailData;
import voicemail.download.VoiceMailDownloader;
import app.phone.number.PhoneNumberParser;
import app.chat.groupsend.IncomingMsgHandler;
import app.briveto.codec.BriveToDecoder;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.IJucoreServiceCallback;

public class VirtualVoiceMailHandler {
	public static void handleVoiceMailMessage(Context context,
			IncomingMessage inMsg, IJucoreServiceCallback callback) {
		
		ContactInfo contactInfo = new ContactInfo(inMsg.msg.pUTF8_Content);
		
		ResultInfo resultInfo=new ResultInfo(inMsg.msg.pUTF8_Meta);
		// Any other code, including 0 from a ResultInfo whose parse failed, ends handling with
		// nothing saved.
		if(592==resultInfo.code){
			BriveToDecoder decoder=new BriveToDecoder();
			VoiceMailData vmData=decoder.decodeDetails(resultInfo.info);
			int currentAuthId=UserSession.getInstance().getCurrentUserId();
			// Long.parseLong throws NumberFormatException for a null or non-numeric number, and
			// this method does not catch it.
			long chatGroupId=Long.parseLong(vmData.getToPhoneNumber());
			long targetFriendPhone=Long.parseLong(vmData.getFromPhoneNumber());
			// targetPhone holds the value looked up for the sender number; it is later parsed with
			// Integer.parseInt and passed to buildChatGroup.
			String targetPhone=TelviVexTableOperation.getUserIdByPhone(vmData.getFromPhoneNumber());
			
			if(null==targetPhone){
				Logger.logInfo("BriveToVoiceMailMsgInManage", "TargetPhone authorityId  is Null . return .");
				return;
			}
			
			boolean isPhoneNumberAssigned = new PhoneNumberParser()
			.isNumberUsable(vmData.getFromPhoneNumber());
			if (!isPhoneNumberAssigned) {
				Logger.logInfo("BriveToVoiceMailMsgInManage", "phoneNumberAssigned not . return ." + "targetPhoneNumber = " + vmData.getFromPhoneNumber());
				return;
			}
			
			ChatGroup chatGroup=IncomingMsgHandler.buildChatGroup(context, chatGroupId, 10,Integer.parseInt(targetPhone) , targetFriendPhone);
			
			ChatGroupMessage msg=ChatGroupMessage.getInstance(
					"", 104,0 ,vmData.getToPhoneNumber(), -2,3,
					chatGroup.id, vmData.getToPhoneNumber(), vmData.toTransactionJson(), 0, "", "0", 
					inMsg.msg.msgId,inMsg.msgTimestamp);
			
			ChatGroupMessageTableOperation.saveMessage(msg, context, chatGroup.authorityId, chatGroup.groupType);

			// 更新ui
			if (currentAuthId == chatGroup.authorityId) {
				callback.newMessage(msg, chatGroup, null, inMsg);
			}
			
			// The message id is added to VoiceMailDownloader.activeIds before the request, and the
			// int cast passes only its low 32 bits.
			VoiceMailDownloader.activeIds.add(msg.id);
			Jucore.getInstance()
				.getBriveToInst()
				.ResignCallRecordingURL(0, (int) msg.id,
						vmData.getObjectId());
		}
	}
	
}
