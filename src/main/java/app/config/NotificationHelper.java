/*
 * Resolves and stores notification settings for each conversation and decides whether a
 * notification should fire. The numeric chatType picks one of three stores: the friend record, the
 * circle record, or key/value rows queried through TelviVexTableOperation. The vibrate and wurao
 * flags live in PreferenceStore. getNotificationSettings builds a PushRule and then fills its
 * alert and sound fields from the stored ones. needNotification checks the per-target switch first
 * and falls back to the manual and timed wurao flags. Every instance method reads and writes
 * through the context field.
 */
package app.config;

import android.content.Context;

import app.session.UserSession;
import app.friends.GroupInfo;
import app.data2.TextHolder;
import app.telvivex.db.CircleDao;
import app.telvivex.db.FriendTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.TelviVexTableOperation;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroupMessage;

public class NotificationHelper {
    /**
     * Every store lookup below uses this context; the no-argument constructor takes it from the
     * UserSession singleton.
     */
    public Context context;
    public NotificationHelper() {
        context = UserSession.getInstance().getAppContext();
    }
    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns true when t1 is at or after t2, reading each as "hours:minutes" converted to
     * fractional hours. For example "22:30" gives 22.5 and "8:05" gives about 8.083, so
     * compareTime("22:30", "8:05") is true, and equal times also give true. A null argument, a
     * missing colon or a non-numeric part is caught, logged and returns false.
     */
    public static boolean compareTime(String t1, String t2) {
        try {
            String[] split1 = t1.split(":");
            String[] split2 = t2.split(":");

            double value1 = 0.0, value2 = 0.0;
            // Minutes are divided by 60 before adding, so "9:5" and "9:05" give the same value.
            value1 = Double.parseDouble(split1[0]) + Double.parseDouble(split1[1]) / 60;
            value2 = Double.parseDouble(split2[0]) + Double.parseDouble(split2[1]) / 60;

            if (value1 - value2 >= 0)
                return true;
            else
                return false;
        } catch (Exception e) {
            Logger.logInfo("NotificationUtil", "compareTime exception : " + e.toString());
            return false;
        }
    }
    /**
     * Returns null when the friend or circle is not found, or when chatType matches no branch.
     * Otherwise it returns a PushRule whose vibrate flag always reflects the global vibrate
     * preference. For codes 2, 3, 4 and 5 targetId must parse as a long, or Long.parseLong throws.
     */
    public PushRule getNotificationSettings(String targetId, int chatType) {
        PushRule result = null;
        if (chatType == 2
                || chatType == 3
                || chatType == 5) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            if (friend != null) {
                result = friend.getNotification();
                result.vibrate = isVibrateOn();
            }
        } else if (chatType == 4) {
            GroupInfo group = CircleDao.getCircle(Long.parseLong(targetId), context);
            if (group != null) {
                result = group.buildNotificationData();
                result.vibrate = isVibrateOn();
            }
        } else if (chatType == 7
                || chatType == 8
                || chatType == 9) {
            // Rows are applied in the order the query returns them. A "choice" row of "0" clears
            // its sound only if it comes after the matching sound row, because a later sound row
            // sets it again.
            ArrayList<TextHolder> sqls = TelviVexTableOperation.queryNotificationSettings(targetId);
            result = new PushRule();
            for (TextHolder sql : sqls) {
                if (sql.key.equals("cm:private_sms_content")) {
                    result.smsSound = sql.value;
                } else if (sql.key.equals("cm:private_phone_sms_choice")) {
                    String sqlValue = sql.value;
                    if (sqlValue != null && sqlValue.equals("0")) {
                        //sound is disabled
                        result.smsSound = null;
                    }
                } else if (sql.key.equals("cm:private_sms_voice")) {
                    // In the foreground, the in-app one-to-one sound preference can force smsVoice
                    // to 0; in the background the stored value is used as it is. A non-numeric
                    // value makes Integer.parseInt throw, and nothing here catches it.
                    if (AppStateUtil.isAppInForeground(context)) {
                        boolean inAppSoundOn = PreferenceStore.getBoolean2("notification_settings_in_app_onetoone_sound", context);
                        if (!inAppSoundOn || sql.value.equals("0")) {
                            result.smsVoice = Integer.parseInt("0");
                        } else {
                            result.smsVoice = Integer.parseInt(sql.value);
                        }
                    } else {
                        result.smsVoice = Integer.parseInt(sql.value);
                    }
                } else if (sql.key.equals("cm:private_phone_call")) {
                    result.phoneCall = sql.value;
                } else if (sql.key.equals("cm:private_phone_call_choice")) {
                    String sqlValue = sql.value;
                    if (sqlValue != null && sqlValue.equals("0")) {
                        result.phoneCall = null;
                    }
                } else if (sql.key.equals("private_phone_missed_call")) {
                    result.missedCall = sql.value;
                } else if (sql.key.equals("cm:private_phone_missed_call_choice")) {
                    String sqlValue = sql.value;
                    if (sqlValue != null && sqlValue.equals("0")) {
                        //sound is disabled
                        result.missedCall = null;
                    }
                } else if (sql.key.equals("cm:private_phone_ring")) {
                    result.phoneRing = sql.value;
                }
            }
            result.vibrate = isVibrateOn();
        } else if (chatType == 6) {
            result = new PushRule();
            result.vibrate = isVibrateOn();
        }
        if (result != null) {
            // The notifiers read the stored values under their own names: the alert flag plays
            // the app's alert sound, the sound names pick the ringtone.
            if (chatType == 4) {
                // A group has a single tone value, which is copied into all four alert and sound
                // fields.
                result.groupAlertFlag = result.tone;
                result.alertSoundId = result.tone;
                result.soundId = result.tone;
                result.groupRingtoneId = result.tone;
            } else if (chatType == 7 || chatType == 8 || chatType == 9) {
                result.alertFlag = result.smsVoice;
                // Stored names override the current fields only when present. For example, a null
                // smsSound left by a choice row of "0" keeps soundName as it was.
                result.soundName = result.smsSound != null ? result.smsSound : result.soundName;
                result.ringtone = result.phoneRing != null ? result.phoneRing : result.ringtone;
            } else {
                // Codes 2, 3, 5 and 6 take the friend-style fields here.
                result.alertFlag = result.msgRingOn;
                result.soundName = result.msgAlert != null ? result.msgAlert : result.soundName;
                result.ringtone = result.incomeRing != null ? result.incomeRing : result.ringtone;
            }
        }
        return result;
    }

    /**
     * Maps a message chat type onto a settings code. Type 0 uses a friend lookup keyed by the
     * message's chatterName, types 1 to 3 use the circle keyed by chatId, and type 10 uses the
     * code-7 key/value settings keyed by chatterName. Any other type gives null. A new helper
     * built on the session context does the lookup, so this instance's context plays no part.
     */
    public PushRule getSettingsForMessage(ChatGroupMessage message, int chatType, String chatterName, String chatId){
        NotificationHelper helper = new NotificationHelper();
        PushRule rule = null;
        if (chatType == 0) {
            rule = helper.getNotificationSettings(message.chatterName, 2);
        } else if (1 == chatType
                || 2 == chatType
                || 3 == chatType) {
            rule = helper.getNotificationSettings(chatId, 4);
        } else if (10 == chatType) {
            rule = helper.getNotificationSettings(chatterName, 7);
        }
        return rule;
    }

    /**
     * Fetches the whole setting list for number on every call, returns the value of the first row
     * whose key equals settingKey, or null if there is none.
     */
    public String findSettingValue(String number, String settingKey) {
        ArrayList<TextHolder> sqls = TelviVexTableOperation.queryNotificationSettings(number);
        for (TextHolder sql : sqls) {
            if (sql.key.equals(settingKey)) {
                return sql.value;
            }
        }
        return null;
    }

    /**
     * A single global preference; it applies to every chat type.
     */
    public boolean isVibrateOn() {
        return PreferenceStore.getBoolean2("notification_settings_vibrate", context);
    }

    /**
     * "notification_settings_wurao_endtime", string, default "08:00"
     * "notification_settings_wurao_starttime", string, default "22:00"
     */

    public String getWuraoEndTime() {
        // An empty stored value is replaced by the "08:00" default and written back, so later
        // reads find it. A value that fails HH:mm parsing is reset the same way. SimpleDateFormat
        // is lenient by default and parse(String) ignores trailing text, so a value such as
        // "25:70" still passes.
        String endTime = PreferenceStore.getString2("notification_settings_wurao_endtime", context);
        if (TextUtil.isEmpty(endTime)) {
            endTime = "08:00";
            PreferenceStore.putString2("notification_settings_wurao_endtime", endTime, context);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            sdf.parse(endTime);
        } catch (ParseException e) {
            PreferenceStore.putString2("notification_settings_wurao_endtime", "08:00", context);
            endTime = "08:00";
        }
        return endTime;
    }

    public String getWuraoStartTime() {
        // Follows the same repair rule as getWuraoEndTime, with "22:00" as the default.
        String startTime = PreferenceStore.getString2("notification_settings_wurao_starttime", context);
        if (TextUtil.isEmpty(startTime)) {
            startTime = "22:00";
            PreferenceStore.putString2("notification_settings_wurao_starttime", startTime, context);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            sdf.parse(startTime);
        } catch (ParseException e) {
            PreferenceStore.putString2("notification_settings_wurao_starttime", "22:00", context);
            startTime = "22:00";
        }
        return startTime;
    }

    /**
     * Returns true when a notification should be shown. The per-target switch msgOn is read from
     * the store that matches chatType. A value of 1 forces true, and any value other than 0 or 1
     * returns false. A value of 0 defers to the wurao flags; 0 is also the result for a missing
     * record or an unlisted chatType.
     */
    public boolean needNotification(String targetId, int chatType) {
        int msgOn = 0;
        if (chatType == 2) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            if (friend != null) {
                msgOn = friend.msgOn;
            }
        } else if (chatType == 3
                || chatType == 5) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            if (friend != null) {
                msgOn = friend.incomeCallOn;
            }
        } else if (chatType == 4) {
            GroupInfo group = CircleDao.getCircle(Long.parseLong(targetId), context);
            if (group != null) {
                msgOn = group.alertGroupMsgNotification;
            }
        } else if (chatType == 7) {
            TextHolder sql = TelviVexTableOperation.queryNotificationSetting(targetId, "cm:private_sms");
            if (sql != null) {
                msgOn = Integer.parseInt(sql.value);
            }
        } else if (chatType == 8
                || chatType == 9) {
            TextHolder sql = TelviVexTableOperation.queryNotificationSetting(targetId, "cm:private_phone");
            if (sql != null) {
                msgOn = Integer.parseInt(sql.value);
            }
        }

        if (msgOn == 0) {
            //notification is not set

            if (PreferenceStore.getFlag("notification_settings_manualwurao_notification", context)) {
                Logger.logInfo("NotificationUtil", "needNotification manual wurao is on");
                return false;
            }
            if (PreferenceStore.getFlag("notification_settings_timerwurao_notification", context)) {
                Calendar cal = Calendar.getInstance();
                // Hour and minute are not zero-padded, so 9:05 becomes "9:5"; compareTime parses
                // the parts as numbers, so the comparison still holds.
                String currentHM = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE);
                String startTime = getWuraoStartTime();
                String endTime = getWuraoEndTime();
                // If end is at or after start, the window lies within one day, for example 13:00
                // to 15:00, and the current time must fall between them inclusive. Otherwise the
                // window wraps past midnight. With start 22:00 and end 08:00, 23:10 matches the
                // first check (22:00 to 23:59) and 7:30 matches the second (00:00 to 08:00).
                if (compareTime(endTime, startTime)) {
                    if (compareTime(currentHM, startTime) && compareTime(endTime, currentHM)) {
                        Logger.logInfo("NotificationUtil", "needNotification timer wurao is on");
                        return false;
                    }
                } else {
                    if (compareTime(currentHM, startTime) && compareTime("23:59", currentHM)) {
                        Logger.logInfo("NotificationUtil", "needNotification timer wurao is on");
                        return false;
                    }
                    if (compareTime(currentHM, "00:00") && compareTime(endTime, currentHM)) {
                        Logger.logInfo("NotificationUtil", "needNotification timer wurao is on");
                        return false;
                    }
                }
                // Timed wurao is on, but the current time lies outside the window.
                return true;
            }
            return true;

        } else if (msgOn == 1) {
            //notification is set
            return true;
        } else {
            Logger.logInfo("NotificationUtil", "needNotification personal notification is off");
            //notification is off, no notifications
            return false;
        }
    }

    /**
     * Writes the chosen alert sound and its choice flag into the field pair that matches chatType,
     * then saves the whole record. The friend or circle must already exist, since the fetched
     * record is written to directly. Codes other than 2, 3, 4 and 5 do nothing.
     */
    public void setMsgAlert(String targetId, String msgAlert, int msgChoice, int chatType) {
        if (chatType == 2) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            friend.msgAlert = msgAlert;
            friend.msgChoice = msgChoice;
            FriendTable.updateMessageSettings(targetId, friend, context);
        } else if (chatType == 3) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            friend.incomeCall = msgAlert;
            friend.incomeChoice = msgChoice;
            FriendTable.updateMessageSettings(targetId, friend, context);
        } else if (chatType == 5) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            friend.missedCall = msgAlert;
            friend.missedChoice = msgChoice;
            FriendTable.updateMessageSettings(targetId, friend, context);
        } else if (chatType == 4) {
            GroupInfo group = CircleDao.getCircle(Long.parseLong(targetId), context);//can be null
            group.alertGroupMessage = msgAlert;
            group.toneEnabled = msgChoice;
            CircleDao.updateCircleFlags(targetId, context, group);
        }
    }

    /**
     * Sets the switch that needNotification reads back: msgOn for code 2, incomeCallOn for code 3,
     * and alertGroupMsgNotification for code 4. Only these three codes are written.
     */
    public void setMsgOn(String targetId, int chatType, int msgOn) {
        if (chatType == 2) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            friend.msgOn = msgOn;
            FriendTable.updateMessageSettings(targetId, friend, context);
        } else if (chatType == 3) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            friend.incomeCallOn = msgOn;
            FriendTable.updateMessageSettings(targetId, friend, context);
        } else if (chatType == 4) {
            GroupInfo group = CircleDao.getCircle(Long.parseLong(targetId), context);
            group.alertGroupMsgNotification = msgOn;
            CircleDao.updateCircleFlags(targetId, context, group);
        }
    }

    /**
     * Saves one key/value row for number in the same store that findSettingValue and
     * getNotificationSettings read, and returns the result of saveNotifications.
     */
    public boolean saveSetting(String number, String settingKey, String settingValue) {
        ArrayList<TextHolder> sqls = new ArrayList<TextHolder>();
        TextHolder sql = new TextHolder();
        sql.key = settingKey;
        sql.value = settingValue;
        sqls.add(sql);
        return TelviVexTableOperation.saveNotifications(number, sqls);
    }

    /**
     * Mode 0 sets the manualwurao flag and mode 1 the timerwurao flag. Turning one on turns the
     * other off, while turning one off leaves the other untouched.
     */
    public void setWuraoMode(int wuraoMode, boolean isWurao) {
        if (wuraoMode == 0) {
            PreferenceStore.putBoolean2("notification_settings_manualwurao_notification", isWurao, context);
            if (isWurao) {
                PreferenceStore.putBoolean2("notification_settings_timerwurao_notification", false, context);
            }
        } else if (wuraoMode == 1) {
            PreferenceStore.putBoolean2("notification_settings_timerwurao_notification", isWurao, context);
            if (isWurao) {
                PreferenceStore.putBoolean2("notification_settings_manualwurao_notification", false, context);
            }
        }
    }

    /**
     * For code 2 the value goes to the friend's sendReadAlert, and for code 4 to the circle's
     * groupMsgTone. Other codes do nothing, and the record must already exist.
     */
    public void setSendReadAlert(String targetId, int chatType, int value) {
        if (chatType == 2) {
            Friend friend = FriendTable.getFriendByKid(Long.parseLong(targetId), context);
            friend.sendReadAlert = value;
            FriendTable.updateMessageSettings(targetId, friend, context);
        } else if (chatType == 4) {
            GroupInfo group = CircleDao.getCircle(Long.parseLong(targetId), context);
            group.groupMsgTone = value;
            CircleDao.updateCircleFlags(targetId, context, group);
        }
    }

    /**
     * Stores the values as given; the getters reset a value that fails HH:mm parsing to its
     * default when it is next read.
     */
    public void setWuraoTime(String startTime, String endTime) {
        PreferenceStore.putString2("notification_settings_wurao_starttime", startTime, context);
        PreferenceStore.putString2("notification_settings_wurao_endtime", endTime, context);
    }

}
