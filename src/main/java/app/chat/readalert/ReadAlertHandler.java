/*
 * Handles incoming read-alert pushes. handleReadAlertPush acts on message type 40 and filters by
 * sender id and sender authority. It may then post a system notification through
 * showReadAlertNotification and mark the sender's type-0 chat group. showReadAlertNotification
 * takes its text and sound from the friend's push rule or a localized default, and it honours hide
 * mode. markReadAlertReceived writes "1" and clearReadAlertReceived writes "0" to the group's
 * data6 column, each guarded by the group's isReadAlertReceivedShow value.
 */
package app.chat.readalert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;

import app.telvivex.db.ChatGroupTable;
import app.session.UserSession;
import app.config.NotificationHelper;
import app.config.PushRule;
import app.config.SecuritySettings;
import app.notification.push.PushNotifier;
import app.chat.groupsend.MessageSenderInfo;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.NotificationContext;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.chat.nativechat.EmptyActivity;

public class ReadAlertHandler {

    /**
     * Returns true when friend-message notifications are turned off for this user.
     */
    public static boolean isReadAlertEnabled(long friendOwnerId) {
    	NotificationHelper notificationHelper = new NotificationHelper();
    	String  targetId = "" + friendOwnerId;
		// Category 2 is the same category ChatNotifyHelper queries for group type 0 chats, so one
		// setting governs both chat notifications and read alerts.
		return !notificationHelper.needNotification(targetId, 2);
    }

    public static void handleReadAlertPush(Context context,
    		IncomingMessage inMsg, IJucoreServiceCallback callback) {
		DtMessage msg = inMsg.msg;

		int msgType = msg.enumMsgType;
		int msgSubType = msg.msgSubType;

		Logger.logInfo("ReadAlertPushMessageIn", "test enumMsgType-->" + msgType + "msgSubType-->" + msgSubType);
		// Only type 40 pushes are handled; any other type falls through with no effect.
		if (msgType == 40) {
			long targetFriendOwnerId = inMsg.fromUser.userID;
			// With a sender id of 0 nothing is posted or marked.
			if (0 == targetFriendOwnerId)
				return;
			MessageSenderInfo senderResolver = new MessageSenderInfo();
			senderResolver.resolveAuthority(targetFriendOwnerId, context);
			int targetAuthId = senderResolver.authorityId;
			int role = senderResolver.role;
			// resolveAuthority fills authorityId and role. An authority of -1 or 0 stops handling
			// before any notification or mark.
			if (-1 == targetAuthId || 0 == targetAuthId) {
				Logger.logInfo("ReadAlertPushMessageIn", "authorityId = -1,0"); 
				return;
			}
			boolean isInBackground = AppStateUtil.isProcessInBackground(context, "ReadAlertPushMessageIn");

			boolean isImmediateReadAlertEnabled = AppStateUtil.isFeatureEnabled();

			boolean hasShown = false;
			// A notification is posted only when the app is in the background or the feature is
			// enabled, and only for roles 0, 1 and -1.
			if (isInBackground || isImmediateReadAlertEnabled) {
				if ((0 == role || 1 == role || -1 == role)) {
					showReadAlertNotification(context, targetFriendOwnerId, inMsg);
					// hasShown becomes true once the method is called, even when it returns early
					// without posting (no session, unknown friend, muted, or empty text).
					hasShown = true;
				}
			}
			// msgFlag 16 marks the group even when no notification is attempted;
			// showReadAlertNotification also leaves the sound unset for this flag.
			boolean justClearPersonRead = (16 == inMsg.msgFlag);
			if (justClearPersonRead || hasShown) {
				markReadAlertReceived(targetFriendOwnerId, context);
			}
		
		}
	
	}
    
    
    /**
     * Returns without posting when there is no session, the owner is not in the friend list, the
     * friend is muted, or the ticker text is empty.
     */
    public static void showReadAlertNotification(Context context,
			long ownerId, IncomingMessage inMsg) {
		UserSession activeSession = UserSession.getInstance();
		if (activeSession == null) {
			return;
		}

		Friend friend = activeSession.getOwnFriends().getFriendById(ownerId);
		
		if (friend == null) {
			return;
		}
		
		// notifications for this friend are turned off
		if (isReadAlertEnabled(friend.kID)) {
			return;
		} 
		
		// The friend id serves as the notification id, so a later alert for the same friend
		// replaces the earlier one; the int cast keeps only the low 32 bits of the id.
		int notificationID = (int) friend.kID;
		NotificationManager mNotificationManager;
		Resources res;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		res = context.getResources();
		Notification.Builder builder = null;
		String tickerContactContent = null;
		PushRule ruleNotify = new NotificationHelper().
				getNotificationSettings("" + friend.kID, 2);
		// A rule text that is null or the literal "default" falls back to the localized string
		// built with the friend's name.
		if (ruleNotify != null && ruleNotify.text != null && !"default".equals(ruleNotify.text)) {
			tickerContactContent=ruleNotify.text;
	} else {
		String key = res.getString(R.string.Key_5016_received_push_switch, friend.getName());
		tickerContactContent = PushNotifier.normalizeTextKeyed(
				context, key, "Key_5016");
		}
		if (TextUtil.isEmpty(tickerContactContent)) {
			return;
		}
		String tickerText = PushNotifier.normalizeText(context,
				tickerContactContent);
		
		boolean isHideMode = SecuritySettings.isHideMode(context);
		// Hide mode swaps the icon for a blank one, and further down it drops the title.
		if (isHideMode) {
			builder = new NotificationContext(context).createBuilder()
					.setSmallIcon(R.drawable.welcome_blank_icon32)
					.setTicker(tickerText).setWhen(System.currentTimeMillis());	
		} else {
			
			builder = new NotificationContext(context).createBuilder()
					.setSmallIcon(
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 
							R.drawable.welcome_white_icon32
							: R.drawable.welcome_icon32)
					.setTicker(tickerText).setWhen(System.currentTimeMillis());		
		}
		

		Intent intent = new Intent(context, EmptyActivity.class);
		// Data takes part in intent matching, so each owner id gets its own PendingIntent, and
		// FLAG_UPDATE_CURRENT refreshes one that already exists.
		intent.setData(Uri.parse("" + ownerId));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent contentIntent = TelviVexUtil.getActivityPendingIntent(
				context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (isHideMode) {
			// hide mode shows no title
			builder.setContentTitle(null).setContentText(tickerText).setContentIntent(contentIntent);
		} else {	
			builder.setContentTitle(
					res.getString(R.string.cysano)).setContentText(tickerText)
					.setContentIntent(contentIntent);
		}
		// Auto-cancel removes the notification when it is tapped.
		builder.setAutoCancel(true);

		// With msgFlag 16 neither a ringtone nor the default sound is set, so the alert posts
		// silently. Otherwise a rule ringtone id other than 0 takes precedence over the default
		// sound.
		if (16 != inMsg.msgFlag) {
			if (ruleNotify != null && ruleNotify.ringtoneId != 0)
				builder.setSound(PushNotifier.getRingtoneUriById(
						context, ruleNotify.ringtoneId));// customized ringtone
			else
				builder.setDefaults(Notification.DEFAULT_SOUND);
		}

		Notification notification = builder
				.getNotification();
		
		mNotificationManager.notify(notificationID, notification);

    }

    public static void clearReadAlertReceived(long ownerId) {
    	// Looks up the owner's type-0 group with a null context and writes "0" only when the flag
    	// is 1; a missing group makes this a no-op.
    	ChatGroup group = ChatGroupTable.getByGroupIdAndType(null, ownerId, 0);
    	if (group != null && 1 == group.isReadAlertReceivedShow) {
    		ChatGroupTable.updateStringColumn(null, group.id, "0", "data6");  		
    	}
    }
    
    public static void markReadAlertReceived(long ownerId, Context context) {
    	ChatGroup group = ChatGroupTable.getByGroupIdAndType(context, ownerId, 0);
    	// Writing only when the value is 0 skips the database update when the group is already
    	// marked.
    	if (group != null && group.isReadAlertReceivedShow == 0) {
    		ChatGroupTable.updateStringColumn(context, group.id, "1", "data6");  		
    	}
    }
    
}
