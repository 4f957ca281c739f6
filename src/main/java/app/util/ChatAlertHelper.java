/*
 * Decides whether an incoming chat message should vibrate the device. notifyGroupMessage picks a
 * key by chat type, and notifyIfAllowed asks NotificationHelper whether that key allows
 * notification before calling VibratorUtils.vibrateIfEnabled.
 */
package app.util;

import android.content.Context;

import app.config.NotificationHelper;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class ChatAlertHelper {

    public static void notifyGroupMessage(Context _context, ChatGroupMessage _msg,ChatGroup _group,
			int _chatType) {
		// Type 0 keys by the sender's name, types 1 and 3 by group id, type 10 by group owner id;
		// any other type does nothing.
		if(0 == _chatType) {
			notifyIfAllowed(_context,_msg.chatterName,_chatType);
		} else if (1 == _chatType || 3 == _chatType) {
			notifyIfAllowed(_context,_group.groupId,_chatType);
		}else if(10 == _chatType) {
			notifyIfAllowed(_context,_group.groupOwnerId,_chatType);
		}
	}


	//检测是否需要控制声音或震动
	public static void notifyIfAllowed(Context _context ,String _chatterName, int _chatType) {
        NotificationHelper notificationHelper = new NotificationHelper();
        // Each handled type maps to a fixed category for needNotification; a type not listed here
        // skips the check and vibrates directly.
        if(_chatType == 0) {
            if(!notificationHelper.needNotification(_chatterName,2)) {
                return;
            }
        }else if(1 == _chatType || 2 == _chatType || 3 == _chatType){
            if(!notificationHelper.needNotification(_chatterName,4)) {
                return;
            }
        }else if(10 == _chatType){
            if(!notificationHelper.needNotification(_chatterName,7)){
                return;
            }
        }
        VibratorUtils.vibrateIfEnabled(_context);
	}
}
