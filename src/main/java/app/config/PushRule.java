package app.config;

/**
 * The notification settings of one friend, circle or private number, as NotificationHelper reads
 * them (Friend.getNotification, GroupInfo.buildNotificationData, the private-number rows). Sound
 * names are ringtone names ("default", "off" or a named tone); a null text means the default text.
 */
public class PushRule {
    // Friend settings (Friend.getNotification).
    /** Custom message sound, null for the default one. */
    public String msgAlert;
    /** Whether message notifications are shown (the contact's or circle's msgOn, not 0 = on). */
    public int alertNotification;
    public String incomeCall;
    public int incomeCallOn;
    public String incomeRing;
    public String missedCall;
    public int msgRingOn;
    public int sendReadAlert;

    // Circle settings (GroupInfo.buildNotificationData).
    public String alertMessage;
    /** The circle's tone id, 0 for none. */
    public int tone;

    // Private number settings.
    public String smsSound;
    public int smsVoice;
    public String phoneCall;
    public String phoneRing;

    public boolean vibrate;

    // What the notifiers read: the flag, sounds and texts of the kind they post.
    public int alertFlag;
    public int groupAlertFlag;
    public int alertSoundId;
    public int soundId;
    public int ringtoneId;
    public int groupRingtoneId;
    public String soundName = "default";
    public String ringtone = "default";
    public String text;
    public String msgText;
    public String groupText;
    public String inviteText;
    public String missedCallText;
    public String customText;
    /** Set by PushNotifier when it fell back to the default text. */
    public boolean usesDefaultText;
}
