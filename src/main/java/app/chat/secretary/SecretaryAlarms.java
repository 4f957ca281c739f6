/*
 * Schedules reminder broadcasts and builds the text of the messages they lead to. Counters,
 * timestamps and done flags kept in PreferenceStore decide when a reminder is due. Due reminders
 * are posted to AlarmManager as package-scoped "ACTION_SECRETARY" broadcasts whose "type" extra
 * carries an integer type code. That same code later selects a string resource, which is stored
 * through SecretaryDao.insertMessage or returned as text, and also selects the label for the
 * message's button. The static rangeStart/rangeEnd pair is the one in-memory state shared across
 * calls: scheduleBackupCompleted must set it before any type-126 text is built.
 */
package app.chat.secretary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import app.telvivex.db.TelviVexTableOperation;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SecretaryDao;
import app.telvivex.db.SettingTable;
import app.telvivex.db.BriveToStore;
import app.session.UserSession;
import app.billing.android.AndroidPaySubsManager;
import app.superpassword.SuperPasswordHelper;
import app.cloud.quota.BackupUtils;
import app.call.intercept.BroadcastSender;
import app.briveto.codec.PhoneNumberUtils;
import app.telvivex.gateway.GatewaySendResult;
import app.util.AppInstallUtil;
import app.util.DateUtil;
import app.util.Logger;
import app.util.TelviVexUtil;
import app.util.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;

import ws.cysano.burnerline.R;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * 
 * For AlarmManager
 * 
 */
public class SecretaryAlarms {
    private static final String LOG_TAG = "secretary";

    /**
     * Read by insertSecretaryMessage and getMessageText for type 126. Being a plain static, it
     * holds only what was set in the current process; a restarted process sees 0 again.
     */
    public static long rangeStart = 0;// for backup completed
    public static long rangeEnd = 0;// for backup completed

    // =-----------------sending Message & vibrate---------------=
    public static boolean canSendMessage(Context context) {
        // Once setSecurityLevelChanged has set this flag, the method returns false without
        // touching the counter.
        boolean securityHit = PreferenceStore.getFlag("SecretarySecurityLevelChange", context);

        if (securityHit) {
            return false;
        }

        int count = PreferenceStore.getInt2("SecretarySendMessageCount", context);

        if (count >= 10) {
            return false;
        }

        count++;
        PreferenceStore.putInt2("SecretarySendMessageCount", count, context);

        if (count == 10) {
            return true;
        }

        return false;
    }

    /**
     * Returns true once, on the third call that comes at least a day after the previously counted
     * one. The first call only records a start time, so that call never counts. Example: day 0
     * records ts; calls on days 1, 2 and 3 raise the count to 1, 2 and 3, and the day-3 call
     * returns true. Calls less than 86400000 ms after the last counted one change nothing.
     */
    public static boolean shouldVibrate(Context context) {
        // Set by setVibrated; once true, neither the counter nor the timestamp is read or written
        // again.
        boolean isVibrated = PreferenceStore.getFlag("SecretaryVibrated", context);
        if (isVibrated) {
            return false;
        } else {
            int count = PreferenceStore.getInt2("SecretaryCountForVibrate", context);
            if (count >= 3) {
                return false;
            }

            long lastTime = PreferenceStore.getLong2("SecretaryLastTime4Vibrate", context);

            long ts = System.currentTimeMillis();
            // check if lastTime is zero
            boolean bRet = false;
            if (0 == lastTime) {
                // record lastTime
                PreferenceStore.putLong2("SecretaryLastTime4Vibrate", ts, context);
                return false;
            } else if (ts - lastTime >= 86400000L) {
                count++;
                Logger.logError(LOG_TAG, "SECRETARY_COUNT_FOR_VIBRATE count="+count);
                PreferenceStore.putLong2("SecretaryLastTime4Vibrate", ts, context);
                PreferenceStore.putInt2("SecretaryCountForVibrate", count, context);
                if (count == 3) {
                    bRet = true;
                }
            }
            return bRet;
        }
    }

    // scheduling functions

    public static void scheduleLegalNotice(Context context) {
        scheduleAlarm(context, 124);
    }

    /**
     * The two times are stored before scheduling so that the type-126 message text can append a
     * formatted duration and size computed from them.
     */
    public static void scheduleBackupCompleted(Context context, long startTime, long endTime) {
        rangeStart = startTime;
        rangeEnd = endTime;
        scheduleAlarm(context, 126);
    }

    public static void scheduleFollowUp(Context context) {
        scheduleAlarm(context, 129);
    }

    public static void scheduleAfterSecretary(Context context) {
        scheduleAlarm(context, 128);
    }

    /**
     * Unlike scheduleAlarm, this posts the broadcast for any type code, 1000 ms ahead on the
     * elapsed-time clock, with the phone number carried in the "nameParams" extra.
     */
    public static void scheduleImmediate(int type, String phonenumber, Context context) {
        addImmediateAlarm(context, type, 1000L, phonenumber);
    }

    public static void scheduleMasterPasswordUncompleted(Context context) {
        scheduleAlarm(context, 121);
    }

    /**
     * Does nothing when a super password already exists.
     */
    public static void scheduleMasterPasswordCompleted(Context context) {
        if (!SuperPasswordHelper.hasSuperPassword()) {
            scheduleAlarm(context, 122);
        }
    }

    /**
     * A null context is ignored silently. Type 1 is posted one day ahead and type 101 two days
     * ahead, both through addAlarm.
     */
    public static void scheduleAlarm(Context context, int alarmType) {
        if (context == null) {
            return;
        }

        Logger.logError(LOG_TAG, "alarm type=" + alarmType);
        // only these types are scheduled, other types are ignored
        switch (alarmType) {
            case 1:
                addAlarm(context, alarmType, 86400000L);// 1 day
                break ;
            case 101:
                addAlarm(context, alarmType, 172800000L);// 2 days
                break;
        }
    }

    /**
     * Types 105 and 106 are posted 20000 ms (20 seconds) ahead on the elapsed-time clock, carrying
     * the number and the remaining-days text as extras. Any other code is dropped.
     */
    public static void scheduleBriveToAlarm(Context context, int alarmType, String phoneNumber, String lastDays) {
        if (context == null) {
            return;
        }

        switch (alarmType) {
            case 105:
            case 106:
                addPhoneAlarm(context, alarmType, 20000L, phoneNumber, lastDays);
                break;
        }
    }

    /**
     * Sets the flag before scheduling, so the two alarms are requested at most once for as long as
     * the stored preference survives, even if the method is called repeatedly.
     */
    public static void scheduleOneTimeAlarms(Context context) {
        if (context == null) {
            return;
        }

        boolean bOneTimeInvoke = PreferenceStore.getFlag("SecretaryOneTimeInvoke", context);
        if (!bOneTimeInvoke) {
            PreferenceStore.putBoolean2("SecretaryOneTimeInvoke", true, context);
            scheduleAlarm(context, 101);
            scheduleAlarm(context, 1);
        }
    }

    public static void scheduleOnlinePush(Context context) {
        scheduleAlarm(context, 125);
        // Records that this push was requested by saving the online setting as true, whatever
        // happens to the alarm.
        SettingTable.saveBooleanSetting(PreferenceStore.cmnOnlineSecretary, true, context);
    }

    public static void scheduleNumberAlarm(Context context, int numberNotification, String num) {
        if (context == null) {
            return;
        }

        // The empty string fills the lastDays argument, since number alarms carry no day count.
        scheduleBriveToAlarm(context, numberNotification, num, "");
    }

    public static void scheduleDecoyCheck(Context context) {
        if (context == null) {
            return;
        }

        // shouldAddDecoy updates its own counter on each call, so every call here also advances
        // the daily count toward 5.
        if (shouldAddDecoy(context)) {
            scheduleAlarm(context, 2);
        }
    }

    public static void scheduleFriendNotify() {
        // Uses the session's application context, and shouldNotifyFriend increments its counter on
        // every call, so each call counts as one received message.
        Context context = UserSession.getInstance().getAppContext();
        if (shouldNotifyFriend(context)) {
            scheduleAlarm(context, 6);

        }
    }

    public static void reset() {

    }

    /**
     * Measures the gap since the previous call, not since the first login. The stored time is
     * replaced on every call after the first. A gap above 2160000000 ms requests type 103.
     */
    public static void checkLastLogin(Context context) {
        if (context == null) {
            return;
        }

        long lastLoginTime = PreferenceStore.getLong2("SecretaryLastLoginTime", context);
        long currentTime = System.currentTimeMillis();
        // A stored 0 means no earlier call, so there is no gap to compare; the current time is
        // saved as the baseline.
        if (0 == lastLoginTime) {
            // first time, just record the time
            PreferenceStore.putLong2("SecretaryLastLoginTime", currentTime, context);
            return;
        } else if (currentTime - lastLoginTime > 2160000000L) {
            // not used for 25 days
            scheduleAlarm(context, 103);
        }
        // save current time
        PreferenceStore.putLong2("SecretaryLastLoginTime", currentTime, context);
    }

    /**
     * add secretary message
     * 
     * @param context
     * @param type
     */
    public static long insertSecretaryMessage(Context context, int type) {
        if (context == null) {
            return -1;
        }
        // -1 marks "no resource"; it is tested after the switch to decide whether to store
        // anything.
        int res = -1;
        Resources r = context.getResources();

        switch (type) {
            case 1:
                res = R.string.secretary_msg2_invite;
                break;
            case 2:
                res = R.string.secretary_msg4_decoy;
                break;
            case 3:
                res = R.string.secretary_msg5_hack;
                break;
            case 4:
                res = R.string.secretary_msg7_security;
                break;
            case 6:
                res = R.string.secretary_msg6_notify;
                break;
            case 8:
                res = R.string.hide_content;
                if (AppInstallUtil.isExcmnPackage(context)) {
                    res = -1;// nothing to do
                }
                break;
            case 101:
                res = R.string.secretary_msg1_login;
                break;
            case 102:
                res = R.string.secretary_msg8_vibrate;
                break;
            case 103:
                res = R.string.secretary_msg9_unuse;
                break;
            case 114:
                res = R.string.secretary_buy_premium_feature_to_friend;
                break;
            case 115:
                res = R.string.secretary_msg12_applock_unroot;
                break;
            case 116:
                res = R.string.secretary_msg13_applock_unroot_trial;
                break;
            case 117:
                res = R.string.secretary_msg14_applock_root;
                break;
            case 118:
                res = R.string.secretary_msg15_applock_root_trial;
                break;
            case 121:
                res = R.string.Key_5256_master_password_uncompleted;
                break;
            case 122:
                // Picks between two different strings depending on whether a super password is set
                // at the moment the message is built.
                boolean hasSuperPassword = SuperPasswordHelper.hasSuperPassword();
                if (hasSuperPassword) {
                    res = R.string.rewrite_Key_5170_set_master_password_done;
                } else {
                    res = R.string.Key_5170_set_master_password_done;
                }
                break;
            case 125:
                res = R.string.cmn_online_push;
                break;
            case 126:
                res = R.string.Key_6284_backup_completed;
                break;
            case 127:
                res = R.string.Key_6635_15_secretary_before;
                break;
            case 128:
                res = R.string.Key_6637_15_secretary_after;
                break;
        }
        if (res != -1) {
            String msgBody = r.getString(res);

            if (126 == type) {
                // Appends the backup summary on a new line, using the range saved by
                // scheduleBackupCompleted. If that method did not run in this process, both values
                // are 0.
                msgBody += ("\n" + BackupUtils.formatDurationAndSize(context, rangeEnd, rangeStart));
            }
            return SecretaryDao.insertMessage(context, msgBody, 3, 0, type, "");
        }
        // Type 124 has no resource entry, so it reaches this branch only after res stayed -1, and
        // its body is built from fixed text.
        if (124 == type) {
            StringBuilder msgBody = new StringBuilder();
            msgBody.append("尊敬的SampleApp用户，由于SampleApp的部分功能与中国（大陆）的法律法规有冲突，").append("SampleApp可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，也可以下载并安装")
                    .append("“示例应用——中国（大陆）专版“作为代替。详情请访问www.sampleapp.example ，对此为您带来的不便，我们深表歉意。");
            return SecretaryDao.insertMessage(context, msgBody.toString(), 3, 0, type,
                    "");
        }

        return -1;
    }

    /**
     * add virtual number message
     *
     */
    public static long insertNumberMessage(Context context, int type, String phoneNumber) {
        if (context == null) {
            return -1;
        }
        int res = -1;
        Resources r = context.getResources();
        switch (type) {
            case 123:
                res = R.string.Key_5514_number_failed;
                break;
            case 130:
                res = R.string.Key_7043;
                break;
            case 131:
                res = R.string.Key_7048;
                break;
            case 132:
                res = R.string.Key_call_cancel_service;
                break;
        }

        if (-1 != res) {
            String msgBody = "";
            if (123 == type) {
                msgBody = r.getString(res, phoneNumber);
                return SecretaryDao.insertMessage(context, msgBody, 3, 0, type, "");
            }
            msgBody = r.getString(res, phoneNumber);
            return SecretaryDao.insertMessage(context, msgBody, 3, 0, type, phoneNumber);
        } else {
            return -1;
        }
    }

    /**
     * Types 105 and 106 produce text formatted with the display form of the number and the
     * lastDays string. The raw, unformatted number is what gets passed to insertMessage. Returns
     * -1 for a null context or any other type.
     */
    public static long insertBriveToMessage(Context context, int type, String phoneNumber, String lastDays) {
        if (context == null) {
            return -1;
        }
        int res = -1;
        Resources r = context.getResources();
        switch (type) {
            case 105:// 7 天
                res = R.string.secretary_msg11_virtual_number_trial_last_7_days;
                break;
            case 106:
                res = R.string.secretary_msg11_virtual_number_calling_plan_last_days;
                break;
        }
        // Runs before the type check, so the number is formatted even when the type turns out to
        // be unmapped.
        String formatNumber = PhoneNumberUtils.formatDisplay(phoneNumber);

        if (res != -1) {
            String msgBody = r.getString(res, formatNumber, lastDays);
            return SecretaryDao.insertMessage(context, msgBody, 3, 0, type, phoneNumber);
        } else {
            return -1;
        }
    }

    /**
     * Types 119 and 120 use strings that take two format arguments, filled in order from body1 and
     * body2. Any other type returns -1.
     */
    public static long insertGiftMessage(Context context, int type, String body1, String body2) {
        if (context == null)
            return -1;
        Resources r = context.getResources();
        int res = -1;
        switch (type) {
            case 119:
                res = R.string.secretary_send_gift_success;
                break;
            case 120:
                res = R.string.secretary_send_gift_failed;
                break;
        }
        if (res != -1) {
            String msgBody = r.getString(res, body1, body2);
            return SecretaryDao.insertMessage(context, msgBody, 3, 0, type, "");
        }
        return -1;
    }

    /**
     * Uses the session's application context, and canSendMessage raises its counter on every call,
     * so ten calls are needed before type 4 is requested.
     */
    public static void checkMessageCount() {
        Context context = UserSession.getInstance().getAppContext();
        if (canSendMessage(context)) {
            scheduleAlarm(context, 4);
        }
    }

    /**
     * The day-spaced counting lives in shouldVibrate, so calling this often changes nothing until
     * a day has passed since the last counted call.
     */
    public static void checkVibrate() {
        Context context = UserSession.getInstance().getAppContext();
        if (shouldVibrate(context)) {
            scheduleAlarm(context, 102);
        }
    }

    /**
     * Each entry's time field is the last reminder time for its number. 0 means never reminded,
     * and -1 means the number was already found expired and is skipped for good. Other values are
     * reminded again only after more than a day. Numbers that have no active record for the
     * current user, or that are on a group plan, are skipped without changing their stored time.
     */
    public static void checkVirtualNumbers(Context context) {
        if (context == null) {
            return;
        }

        ArrayList<GatewaySendResult> numbers = BriveToStore.listNumbersForAuthority();
        long currentTimeMillis = System.currentTimeMillis();
        for (GatewaySendResult bean : numbers) {
            long briveToLastAlarmTime = bean.getTime();
            String phoneNumber = bean.getText();
            // -1 means already alarmed as expired; otherwise alarm at most once a day
            if (-1 != briveToLastAlarmTime) {
                if ((0 == briveToLastAlarmTime)
                        || (currentTimeMillis - briveToLastAlarmTime > 86400000L)) {
                    PhoneBean phoneBean = TelviVexTableOperation.queryActivePhoneBean(
                            "" + UserSession.getInstance().getCurrentUserId(), phoneNumber);

                    if (phoneBean == null) {
                        Logger.logInfo("addVirtualNumberTrialLast7DaysAlarm", "not alarm . phoneNumber = " + phoneNumber
                                + " bean is null");
                        continue;
                    }
                    boolean isGroupPackage = AndroidPaySubsManager.isArGroupPackage(phoneBean.planCode);
                    if (isGroupPackage) {
                        continue;
                    }
                    long expireTime = (long) phoneBean.expireTime;
                    // Two branches follow. A result of 1 to 7 gets a reminder, negative results
                    // mark the number expired, and exactly 0 matches neither and leaves the stored
                    // time as it was.
                    int expireDays = DateUtil.daysCeil(expireTime);

                    if (expireDays <= 7 && expireDays > 0) {
                        // A pay type of 1 selects type 105; every other pay type selects 106. For
                        // example, payType 2 with expireDays 3 schedules type 106 with lastDays
                        // "3".
                        int payType = phoneBean.payType;
                        // secretary alarm.
                        scheduleBriveToAlarm(context, (payType == 1) ? 105
                                        : 106, phoneNumber, "" + expireDays);

                        // Saving the current time restarts the one-day gap, so the same number
                        // gets at most one reminder per day while it has 1 to 7 days left.
                        BriveToStore.updateColumn(
                                "briveToPreviousAlarmTime",
                                "" + currentTimeMillis, phoneNumber);
                    }

                    if (expireDays < 0) {
                        scheduleBriveToAlarm(context, 113, phoneNumber, "" + expireDays);
                        // Writing -1 takes this number out of every later pass through the loop.
                        BriveToStore.updateColumn(
                                "briveToPreviousAlarmTime",
                                "" + -1, phoneNumber);
                    }
                }
            }
        }
    }

    /**
     * Requests type 114 only when the session lists at least one friend. A null session returns
     * before the context is used.
     */
    public static void checkPremiumFriendPrompt(Context context) {
        UserSession session = UserSession.getInstance();
        if (session == null) {
            return;
        }

        if (session.getOwnFriends().size() > 0) {
            scheduleAlarm(context, 114);
        }
    }

    /**
     * add alarm
     * 
     * @param context
     * @param type
     */
    public static void addAlarm(Context context, int type, long time) {
        Intent intent = new Intent("ACTION_SECRETARY");
        intent.putExtra("type", type);
        intent.setPackage(context.getPackageName());
        Logger.logError(LOG_TAG, "addalarm type=" + type);
        // The type code is passed with FLAG_UPDATE_CURRENT, so rescheduling a type is meant to
        // reuse and refresh the existing pending intent rather than add a second one. cancelAlarm
        // relies on building an identical intent.
        PendingIntent pIntent = TelviVexUtil.getBroadcastPendingIntent(context, type, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis() + time + (type*2));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, cal.getTimeInMillis(), pIntent);
    }

    /**
     * Posts relative to the elapsed-realtime clock, so clock changes do not shift the trigger.
     * FLAG_ONE_SHOT makes the pending intent usable only once.
     */
    public static void addImmediateAlarm(Context context, int type, long time, String nameParams) {
        Intent intent = new Intent("ACTION_SECRETARY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("nameParams", nameParams);
        PendingIntent pIntent = TelviVexUtil.getBroadcastPendingIntent(context, type, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The time argument is added to this trigger value.
        long timeNow = SystemClock.elapsedRealtime() + time;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, timeNow, pIntent);
    }

    /**
     * The phone number and the remaining-days text travel as extras, so the receiver can build the
     * number message without another lookup.
     */
    public static void addPhoneAlarm(Context context, int type, long time, String phoneNumber, String lastDays) {
        Intent intent = new Intent("ACTION_SECRETARY");
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("lastDays", lastDays);

        Logger.logError(LOG_TAG, "addalarm type=" + type + " phoneNumber = " + phoneNumber);

        PendingIntent pIntent = TelviVexUtil.getBroadcastPendingIntent(context, type, intent,
                PendingIntent.FLAG_ONE_SHOT);
        long timeNow = SystemClock.elapsedRealtime() + time;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, timeNow, pIntent);
    }

    /**
     * A null context falls back to the session's application context. The intent rebuilt here must
     * match the one made in addAlarm: same action, same package and same type argument. Otherwise
     * the lookup finds nothing to cancel.
     */
    public static void cancelAlarm(Context context, int alarmType) {
        if (context == null) {
            context = UserSession.getInstance().getAppContext();
        }
        Intent intent = new Intent("ACTION_SECRETARY");
        intent.putExtra("type", alarmType);
        intent.setPackage(context.getPackageName());
        Logger.logError(LOG_TAG, "cancelalarm type=" + alarmType);

        PendingIntent pIntent = TelviVexUtil.getBroadcastPendingIntent(context.getApplicationContext(), alarmType,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pIntent);
    }

    /**
     * A null context reports the switch as on. Otherwise it returns the value last written by
     * setSecretarySwitch.
     */
    public static boolean isSwitchOn(Context context) {
        if (context == null) {
            return true;
        }
        return PreferenceStore.getBoolean2("SecretarySwitch", context);
    }

    /**
     * Same scheme as shouldVibrate, but it needs five counted calls, each at least 86400000 ms
     * after the previous counted one. The first call only records a start time. The fifth counted
     * call returns true, and from then on the count is 5 and the method returns false. Once
     * setDecoyAdded has set its flag, nothing is read or changed here.
     */
    public static boolean shouldAddDecoy(Context context) {
        boolean hasAddDecoy = PreferenceStore.getFlag("SecretaryAddDecoy", context);
        if (hasAddDecoy) {
            return false;
        } else {
            int count = PreferenceStore.getInt2("SecretaryCountForDecoy", context);
            if (count >= 5) {
                return false;
            }

            long lastTime = PreferenceStore.getLong2("SecretaryLastTime4Decoy", context);

            long ts = System.currentTimeMillis();
            // check if lastTime is zero
            if (0 == lastTime) {
                // record lastTime
                PreferenceStore.putLong2("SecretaryLastTime4Decoy", ts, context);
                return false;
            } else if (ts - lastTime >= 86400000L) {
                count++;
                Logger.logError(LOG_TAG, "SECRETARY_COUNT_FOR_DECOY count="+count);
                PreferenceStore.putLong2("SecretaryLastTime4Decoy", ts, context);
                PreferenceStore.putInt2("SecretaryCountForDecoy", count, context);
                if (count == 5) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Counts calls like canSendMessage and returns true only on the call that raises the counter
     * from 9 to 10. The flag written by setFriendNotify stops both the counting and any further
     * true result.
     */
    public static boolean shouldNotifyFriend(Context context) {
        boolean shouNotify = PreferenceStore.getFlag("SecretarySetFriendNotify", context);
        if (shouNotify) {
            return false;
        } else {
            int count = PreferenceStore.getInt2("SecretaryReceiveMsgCnt", context);

            if (count >= 10) {
                return false;
            }

            count++;
            PreferenceStore.putInt2("SecretaryReceiveMsgCnt", count, context);

            if (count == 10) {
                return true;
            }
            return false;
        }
    }

    /**
     * Only a stored 0 is replaced, so the first recorded login time is kept on every later call.
     */
    public static void recordFirstLogin(Context context) {
        long set = SettingTable.getLongSetting("SecretaryFirstLoginTime", context);
        if (0 == set) {
            SettingTable.saveLongSetting("SecretaryFirstLoginTime", System.currentTimeMillis(), context);
        }
    }

    public static void recordState(String key, long when, boolean on, Context context) {

    }

    public static void clearAlarmForNumber(Context context, String phoneNumber) {
    }

    /**
     * A null session returns at once. Only code 109 is forwarded to scheduleNumberAlarm; every
     * other code is ignored.
     */
    public static void scheduleCallPlanAlarm(int alarmType, String phoneNumber) {
        UserSession session = UserSession.getInstance();
        if (session == null) {
            return;
        }

        Context context = session.getAppContext();
        switch (alarmType) {
            case 109:
                scheduleNumberAlarm(context, 109, phoneNumber);
                break;
        }
    }

    /**
     * button text
     * @param type
     * @return
     */
	public static int getButtonTextRes(int type) {
		int buttonText = R.string.secretary_learn_more;
		switch (type) {
		case 2:
		case 3:
			buttonText = R.string.secretary_to_set;
			break;
		case 4:
		case 6:
		case 8:
		case 125:
			// keep the default "learn more" text
			break;
		case 5:
			buttonText = R.string.secretary_change_settings;
			break;
		case 105:
			buttonText = R.string.secretary_get_it_now;
			break;
		case 106:
			buttonText = R.string.secretary_extend_it_now;
			break;
		case 109:
		case 110:
		case 113:
			buttonText = R.string.secretary_refill_now;
			break;
		case 111:
			buttonText = R.string.secretary_button_enable_now;
			break;
		case 112:
			buttonText = R.string.secretary_button_block_now;
			break;
		case 114:
            buttonText = R.string.secretary_purchase_now;
            break;
		case 115:
		case 117:
			buttonText = R.string.secretary_msg12_applock_btn;
			break;
		case 116:
		case 118:
			buttonText = R.string.secretary_msg13_applock_trial_btn;
			break;
		case 120:
			buttonText = R.string.secretary_send_gift_failed_btn;
			break;
		case 121:
			buttonText = R.string.private_number_check;
			break;
		case 123:
			buttonText = R.string.Key_5515_number_failed_choose;
			break;
		case 127:
		case 128:
			buttonText = R.string.Key_6636_15_secretary_course;
			break;
		case 130:
			buttonText = R.string.Key_7044;
			break;
		case 131:
			buttonText = R.string.Key_7049;
			break;
		default:
			// Overwrites the default, so only the explicitly listed codes keep the "learn more"
			// label.
			buttonText = -1;
			break;
		}

		return buttonText;
	}
	/**
	 * The open argument is used as the alarm type and is forwarded only when it equals 111 or 112.
	 */
	public static void scheduleVoiceMailAlarm(String phoneNumber, int open) {
	    UserSession session = UserSession.getInstance();
	    if (session == null) {
	        return;
	    }
        if (111 == open || 112 == open) {
	          scheduleBriveToAlarm(session.getAppContext(), open, phoneNumber, "");
	        }
	}

	/**
	 * get secretary message text.
	 * @param context
	 * @param type
	 * @return
	 */
    public static String getMessageText(Context context, int type) {
        if (context == null) {
            return null;
        }
        int id = 0;
        String msgBody = null;
        switch (type) {
            case 1:
                id = R.string.secretary_msg2_invite;
                break;
            case 2:
                id = R.string.secretary_msg4_decoy;
                break;
            case 3:
                id = R.string.secretary_msg5_hack;
                break;
            case 4:
                id = R.string.secretary_msg7_security;
                break;
            case 5:
                id = R.string.secretary_msg10_lock;
                break;
            case 6:
                id = R.string.secretary_msg6_notify;
                break;
            case 8:
                id = R.string.hide_content;
                break;
            case 101:
                id = R.string.secretary_msg1_login;
                break;
            case 102:
                id = R.string.secretary_msg8_vibrate;
                break;
            case 103:
                id = R.string.secretary_msg9_unuse;
                break;
            case 109:
                id = R.string.secretary_call_plan_phone_no_remain;
                break;
            case 110:
                id = R.string.secretary_call_plan_sms_no_remain;
                break;
            case 111:
                id = R.string.secretary_msg_not_open_voice_mail_and_in_contacts;
                break;
            case 112:
                id = R.string.secretary_msg_not_open_voice_mail_and_not_in_contacts;
                break;
            case 114:
                id = R.string.secretary_buy_premium_feature_to_friend;
                break;
            case 115:
                id = R.string.secretary_msg12_applock_unroot;
                break;
            case 116:
                id = R.string.secretary_msg13_applock_unroot_trial;
                break;
            case 117:
                id = R.string.secretary_msg14_applock_root;
                break;
            case 118:
                id = R.string.secretary_msg15_applock_root_trial;
                break;
            case 121:
                id = R.string.Key_5256_master_password_uncompleted;
                break;
            case 122:
                boolean hasSuperPassword = SuperPasswordHelper.hasSuperPassword();
                if (hasSuperPassword) {
                    id = R.string.rewrite_Key_5170_set_master_password_done;
                } else {
                    id = R.string.Key_5170_set_master_password_done;
                }
                break;
            case 125:
                id = R.string.cmn_online_push;
                break;
            case 126:
                id = R.string.Key_6284_backup_completed;
                break;
            case 127:
                id = R.string.Key_6635_15_secretary_before;
                break;
            case 128:
                id = R.string.Key_6637_15_secretary_after;
                break;
            default:
                break;
        }
        // id stays 0 for unmapped types, which is what leaves msgBody as null.
        if (id != 0) {
            Resources r = context.getResources();
            msgBody = r.getString(id);
        }

        // Type 124 is handled after the lookup because it has no resource id, so the fixed text
        // replaces the null body.
        if (124 == type) {
            StringBuilder builder = new StringBuilder();
            builder.append("尊敬的SampleApp用户，由于SampleApp的部分功能与中国（大陆）的法律法规有冲突，");
            builder.append("SampleApp可能会因为网络受到限制而无法正常使用，您可以使用VPN代理解决网络问题，");
            builder.append("也可以下载并安装“示例应用——中国（大陆）专版“作为代替。");
            builder.append("详情请访问www.sampleapp.example ，对此为您带来的不便，我们深表歉意。");
            msgBody = builder.toString();
        } else if (126 == type) {
            // Concatenates the backup summary directly onto the resource text, using the range
            // saved by scheduleBackupCompleted.
            msgBody += BackupUtils.formatDurationAndSize(context, rangeEnd, rangeStart);
        }
        return msgBody;
    }

	/**
	 * Sets the flag that makes shouldAddDecoy return false from then on.
	 */
	public static void setDecoyAdded(Context context) {
		if (context == null) {
			return;
		}
		PreferenceStore.putBoolean2("SecretaryAddDecoy", true, context);
	}

	/**
	 * Sets the flag that makes shouldNotifyFriend return false from then on.
	 */
	public static void setFriendNotify(Context context) {
		if (context == null) {
			return;
		}
		PreferenceStore.putBoolean2("SecretarySetFriendNotify", true, context);
	}

	/**
	 * Sets the flag that makes canSendMessage return false from then on.
	 */
	public static void setSecurityLevelChanged(Context context) {
		if (context == null) {
			return;
		}
		PreferenceStore.putBoolean2("SecretarySecurityLevelChange", true, context);
	}

	/**
	 * Sets the flag that makes shouldVibrate return false from then on.
	 */
	public static void setVibrated(Context context) {
		if (context == null) {
			return;
		}
		PreferenceStore.putBoolean2("SecretaryVibrated", true, context);
	}

    /**
     * Stores the value that isSwitchOn reads back.
     */
    public static void setSecretarySwitch(Context context, boolean set) {
        if (context == null) {
            return;
        } 
        PreferenceStore.putBoolean2("SecretarySwitch", set, context);
    }

    /**
     * Has no null check; it relies on the session's application context being available.
     */
    public static void setAutoLockScreen() {
        Context context = UserSession.getInstance().getAppContext();
		PreferenceStore.putBoolean2("SecretaryAutoLockScreen", true, context);
	}

    /**
     * The phone number itself is stored as the message body, under type 181. The update broadcast
     * is sent only when insertMessage returns a positive value. An empty or null number skips both
     * steps.
     */
    public static void notifySecretaryUpdate(Context context, String phoneNumber) {
        if (null == context) {
            return;
        }
        if (!TextUtil.isEmpty(phoneNumber)) {
            long insert = SecretaryDao.insertMessage(context, phoneNumber, 3, 0, 181, "");
            if (insert > 0) {
                BroadcastSender.sendBroadcast("action_update_secretary", context);
            }
        }
    }

}
