package app.chat.lock;

import android.content.Context;

import app.telvivex.db.ChatGroupMessageTableOperation;
import app.chat.util.DateTimeUtils;
import app.util.Logger;

import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Starts the lock time of received messages once they have been read.
 */
public class LockMessageHandler {
	
	/**
	 * The lock start is set to now in seconds, on the object and in the table by jucore id and
	 * kexinId. The object is only updated after the table update succeeds; an exception is logged.
	 */
	public static void lockMessage(long id, long jucoreMsgId,String kexinId ,ChatGroupMessage message, Context context) {
		try {
			String now = DateTimeUtils.nowUnixSeconds();
			ChatGroupMessageTableOperation.setLockBeginTimeByMsgIdAndKexinId(context, jucoreMsgId, now,kexinId);
			message.lockBeginTime = now;
		} catch (Exception ex) {
			Logger.logError("LockMessageHandler", "Failed to store lock begin time: " + ex.getMessage());
		}
	}
	
	public static void lockReadMessage(ChatGroupMessage message, Context context) {
		if (null == message)
			return;
		// Only received messages (isSelf 0) whose read flag is -2, and that have one of the listed
		// types, start locking.
		if (0 == message.isSelf 
				&& (-2 == message.isReadedFlag)) {
			int type = message.messageType;
			if (5 == type
					|| 2 == type
					|| 3 == type
					|| 4 == type
					|| 60 == type
					|| 61 == type
					|| 18 == type) {
				lockMessage(message.id, message.jucoreMsgId, message.kexinId, message, context);
			}
		}
	}

}
