/*
 * Decides whether an incoming chat message should sound the app's own alert, and plays it.
 * notifyIfNeeded hands the group's id and owner id plus the message type to shouldNotify.
 * shouldNotify asks a fresh NotificationHelper about the matching target and category, and returns
 * true only when needNotification passes and the stored PushRule has the relevant flag set.
 * Playback errors are caught and printed or ignored rather than passed to the caller.
 */
package app.chat.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import app.config.NotificationHelper;
import app.config.PushRule;
import ws.cysano.burnerline.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class MessageAlertHelper {

    /**
     * Type 0 checks the sender name in category 2, types 1 to 3 check the group id in category 4
     * using groupAlertFlag, and type 10 checks the group owner id in category 7. Every other type,
     * a null rule or a zero flag gives false. Example: msgType 2, with the group allowed and
     * groupAlertFlag 1, gives true.
     */
    public boolean shouldNotify(ChatGroupMessage message, String groupId, String groupOwnerId,int msgType) {
        NotificationHelper notificationHelper = new NotificationHelper();

        switch (msgType) {
            case 0:
                if (!notificationHelper.needNotification(message.chatterName, 2)) {
                    return false;
                }

                PushRule phoneRule = notificationHelper.getNotificationSettings(message.chatterName, 2);
                if (phoneRule != null && phoneRule.alertFlag != 0) {
                    return true;
                }
                break;

            case 1:
            case 2:
            case 3:
                if (!notificationHelper.needNotification(groupId, 4)) {
                    return false;
                }

                PushRule groupRule = notificationHelper.getNotificationSettings(groupId, 4);
                if (groupRule != null && groupRule.groupAlertFlag != 0) {
                    return true;
                }
                break;

            case 10:
                if (!notificationHelper.needNotification(groupOwnerId, 7)) {
                    return false;
                }

                PushRule broadcastRule = notificationHelper.getNotificationSettings(groupOwnerId, 7);
                if (broadcastRule != null && broadcastRule.alertFlag != 0) {
                    return true;
                }
                break;

            default:
                break;
        }

        return false;
    }


    /**
     * group must be non-null, since its ids are read before shouldNotify runs.
     */
    public void notifyIfNeeded(Context context, ChatGroupMessage message, ChatGroup group, int msgType){
        if (shouldNotify(message, group.groupId, group.groupOwnerId,msgType)){
            try {
                playAlertRingtone(context);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void playDefaultRingtone(Context context){
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            r.play();
        } catch (Exception ignored) {
        }
    }

    public void playAlertRingtone(Context context){
        try {
            // Builds an android.resource URI from the package name and the raw resource id. A null
            // Ringtone or any playback error is caught and ignored.
            Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_sms_alert);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            r.play();
        } catch (Exception ignored) {
        }
    }
}
