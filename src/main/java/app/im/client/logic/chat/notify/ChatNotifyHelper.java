/*
 * Maps a chat's group type to the id and category used for notification settings. Type 0 uses the
 * friend id with category 2, types 1 to 3 the group id with category 4, and type 10
 * userDataRegion3 with category 7. getNotificationTarget returns that PushRule, and isMuted
 * negates needNotification for it. Any other group type gives null or false.
 */
package app.im.client.logic.chat.notify;

import app.config.NotificationHelper;
import app.config.PushRule;
import app.util.Logger;

import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatNotifyHelper {
	public static PushRule getNotificationTarget(String kexinId,
			String groupId, int groupType, String userDataRegion3) {
		NotificationHelper notificationHelper = new NotificationHelper();
		PushRule rule = null;

		String debugTag = "Notification";
		if (groupType == 0) {
			// friend id in string
			Logger.logInfo(debugTag, "kexinId:" + kexinId + ", type: "
					+ "notification_friend_msg");
			rule = notificationHelper.getNotificationSettings(kexinId, 2);
		} else if (1 == groupType
				|| 2 == groupType
				|| 3 == groupType) {
			// circle id in string
			Logger.logInfo(debugTag, "groupId:" + groupId + ", type: "
					+ "notification_circle_msg");
			rule = notificationHelper.getNotificationSettings(groupId, 4);
		} else if (10 == groupType) {
			// owner id in string
			Logger.logInfo(debugTag, "groupOwnerId:" + userDataRegion3
					+ ", type: " + "notification_private_number_msg");
			rule = notificationHelper.getNotificationSettings(userDataRegion3, 7);
		}
		return rule;
	}

	public static boolean isMuted(ChatGroupMessage msg, int groupType,
			String groupId, String userDataRegion3) {
		boolean isMuted = false;
		NotificationHelper notificationHelper = new NotificationHelper();
		// For type 0, isMuted checks msg.chatterName, while getNotificationTarget uses its kexinId
		// argument.
		if (groupType == 0) {
			// friend id in string
			isMuted = !notificationHelper.needNotification(msg.chatterName, 2);
		} else if (1 == groupType
				|| 2 == groupType
				|| 3 == groupType) {
			// circle id in string
			isMuted = !notificationHelper.needNotification(groupId, 4);
		} else if (10 == groupType) {
			// owner id in string
			isMuted = !notificationHelper.needNotification(userDataRegion3, 7);
		}
		return isMuted;
	}
}
