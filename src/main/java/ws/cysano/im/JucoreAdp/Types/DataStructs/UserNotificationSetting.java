package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class UserNotificationSetting {
	public int groupMsgPushAlertSoundState;
	public int groupMsgPushAlertState;
	public int msgBadgeOnAppIconFlag;
	public int msgPushAlertSoundState;
	public int msgPushAlertState;
}
