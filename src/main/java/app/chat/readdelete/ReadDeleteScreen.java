/*
 * Keeps the last message of type 0 with lock level 2 that was passed to markShown in the static
 * pendingMessage, stamped with the current millisecond time. isRecentlyShown then reports whether
 * that stamp is at most 2000 ms old.
 */
package app.chat.readdelete;

import java.util.Date;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class ReadDeleteScreen {

	/** Last message shown on read-and-delete screen. */
	public static ChatGroupMessage pendingMessage = null;

	/**
	 * Check if the read-and-delete screen was shown within the last two
	 * seconds.
	 */
	public static boolean isRecentlyShown() {
		if (pendingMessage == null
				|| 0 == pendingMessage.timeShowScreenForReadDeleteMsg) {
			return false;
		} else {
			Date d = new Date();
			long currentTime = d.getTime();
			long showInterval = currentTime
					- pendingMessage.timeShowScreenForReadDeleteMsg;
			// Example: stamped at 10000 ms, a check at 12000 gives 2000 and returns true; a check
			// at 12001 returns false.
			if (showInterval <= 2 * 1000) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static void markShown(ChatGroupMessage msg) {
		int messageType = msg.messageType;
		if (messageType == 0) {
			int lockLevel = msg.lockLevel;
			if (2 == lockLevel) {
				Date d = new Date();
				long currentTime = d.getTime();
				msg.timeShowScreenForReadDeleteMsg = currentTime;
				pendingMessage = msg;
			}
		}
	}
}
