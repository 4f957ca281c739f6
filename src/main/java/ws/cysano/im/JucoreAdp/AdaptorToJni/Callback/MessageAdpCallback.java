/*
 * Turns flat incoming-message arguments into message objects for the message callback held by the
 * Jucore singleton. The two message methods unpack a long array by fixed position and fill the
 * sender and content objects nested in a newly built message before passing it on. The remaining
 * methods pass their arguments straight through or wrap error details. Each method returns
 * whatever the handler returns.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtUser;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;

public class MessageAdpCallback {
	public boolean OnMessageIn (int addressType, int enumMsgType, int msgSubType, String uEmail, String uPhone,
			 long[] flags, byte[] pUTF8_Content, byte[] pUTF8_Meta) {
		IncomingMessage msg = new IncomingMessage();
		// The flags array must hold at least seven entries, or an ArrayIndexOutOfBoundsException
		// is thrown: 0 recipient id, 1 timestamp, 2 message flag, 3 sender user id, 4 message id,
		// 5 content length, 6 meta length.
		msg.touId = flags[0];
		msg.msgTimestamp = flags[1];
		msg.msgFlag = flags[2];
		
		// Writes into the sender object held by the new message, so the message must construct
		// fromUser itself; a null there would throw here.
		DtUser fromUser = msg.fromUser;
		fromUser.addressType = addressType;
		fromUser.userID = flags[3];
		fromUser.uEmail = uEmail;
		fromUser.uPhone = uPhone;
		
		DtMessage content = msg.msg;
		content.msgId = flags[4];
		content.enumMsgType = enumMsgType;
		content.msgSubType = msgSubType;
		// Content and meta lengths are taken from the flags, not from the byte arrays, so they can
		// differ from the arrays' real sizes.
		content.msgContentLen = flags[5];
		content.pUTF8_Content = pUTF8_Content;
		content.msgMetaLen = flags[6];
		content.pUTF8_Meta = pUTF8_Meta;
		
		return Jucore.getInstance().getMessageCallback().OnMessageIn(msg);
	}
	
	public boolean OnGroupMessageIn (int groupVersion, int addressType, int enumMsgType, int msgSubType, String uEmail, String uPhone,
			long[] flag, byte[] pUTF8_Content, byte[] pUTF8_Meta) {
		IncomingGroupMessage gpMsg = new IncomingGroupMessage();
		// Uses the same seven-slot layout as OnMessageIn, except that slot 0 is the group id
		// instead of a user id.
		gpMsg.toGroupID = flag[0];
		gpMsg.groupVersion = groupVersion;
		gpMsg.msgTimestamp = flag[1];
		gpMsg.msgFlag = flag[2];
		
		DtUser fromUser = gpMsg.fromUser;
		fromUser.addressType = addressType;
		fromUser.userID = flag[3];
		fromUser.uEmail = uEmail;
		fromUser.uPhone = uPhone;
		
		DtMessage content = gpMsg.msg;
		content.msgId = flag[4];
		content.enumMsgType = enumMsgType;
		content.msgSubType = msgSubType;
		content.msgContentLen = flag[5];
		content.pUTF8_Content = pUTF8_Content;
		content.msgMetaLen = flag[6];
		content.pUTF8_Meta = pUTF8_Meta;
		
		return Jucore.getInstance().getMessageCallback().OnGroupMessageIn(gpMsg);
	}
	
	public boolean OnMessageDeliverAckConfirm (long msgID) {
		return Jucore.getInstance().getMessageCallback().OnMessageDeliverAckConfirm(msgID);
	}
	
	public boolean OnOfflineMessageIndication (int count) {
		return Jucore.getInstance().getMessageCallback().OnOfflineMessageIndication(count);
	}
	
	public boolean OnGetWebOfflineMessage (long requestId, int enumResult, int enumErrorType, String errorReason, 
			Vector<DtWebMessage> messages) {
		// Only the error type and reason are wrapped; enumResult and the message vector go to the
		// handler separately and unchanged.
		CommonCmdResponse errRes = new CommonCmdResponse();
		errRes.errCode = enumErrorType;
		errRes.errReason = errorReason;
	
		return Jucore.getInstance().getMessageCallback().OnGetWebOfflineMessage(requestId, enumResult, messages, errRes);
	}

}
