/*
 * Turns incoming push payloads into Android notifications, with side effects on the shared
 * UserSession and some app-internal broadcasts. showNotification is the entry point. It drops
 * pushes for inactive or migrating installs and deduplicates repeats. It then decodes call
 * payloads into UserSession.statusStore and picks ticker text, sound and vibration for each
 * message type from per-contact PushRule settings before posting. Text comes from buildPushText,
 * sounds from getRingtoneUri or getRingtoneUriById, and a few server text keys from
 * getLocalizedPushText. State shared across calls lives in static fields: the lazily fetched
 * NotificationManager, the id of the last posted notification, and the timestamps used by
 * isDuplicatePush.
 */
package app.notification.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import com.google.i18n.phonenumbers.Phonenumber;

import app.callhistory.CallRecord;
import app.call.intercept.BroadcastSender;
import app.chat.parsed.ResultInfo;
import app.chat.voicemaildata.VoiceMailData;
import app.config.NotificationHelper;
import app.config.PushRule;
import app.config.SecuritySettings;
import j.a.a.g.model.CallState;
import j.a.a.g.model.PendingCallInfo;
import app.phone.PhoneNumberUtils;
import app.phone.number.CallMessageCodec;
import app.pstn.call.PstnCallManager;
import app.telvivex.db.FriendTable;
import app.telvivex.db.PreferenceStore;
import app.telvivex.db.SettingTable;
import app.telvivex.protocol.ExtendedTimedRecord;
import app.telvivex.protocol.SessionSnapshot;
import app.telvivex.protocol.TimedRecord;
import app.telvivex.sms.payload.SmsPayload;
import app.premium.util.PremiumFeatures;
import app.session.UserSession;
import app.util.ActivationHelper;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.FileUtils;
import app.util.Logger;
import app.util.NotificationContext;
import app.util.TelviVexUtil;
import app.util.TextUtil;
import app.util.VibratorUtils;
import app.briveto.codec.BriveToDecoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;

/**
 * Every member is static, so the class is used without instances and all its state lives in the
 * three static fields below, shared by every caller in the process.
 */
public class PushNotifier {
    /**
     * Fetched lazily by whichever method needs it first. The cancel methods fetch it through the
     * application context, while showNotification uses the context it was given.
     */
    public static NotificationManager notificationManager;
    /**
     * Id of the most recent notification posted by showNotification, parsed from kexinID or set to
     * 1001. cancelLastNotification cancels only this id, so earlier notifications with other ids
     * stay up.
     */
    public static int notificationId = 1;
    /**
     * Maps keys of the form "msgType:18_12345" to the millisecond time at which that key last
     * opened a 20-second window in isDuplicatePush.
     */
    public static HashMap<String, Long> lastFilterTimes = new HashMap<String, Long>();

    /**
     * Cancels every notification this app has posted, not only those created by this class.
     */
    public static void cancelAll(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancelAll();
    }

    /**
     * If showNotification has not posted anything yet in this process, notificationId is still 1,
     * and that id is what gets cancelled.
     */
    public static void cancelLastNotification(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(notificationId);
    }

    /**
     * The id must match the one passed to notify, for example the int parsed from kexinID in
     * showNotification.
     */
    public static void cancelNotificationById(Context context, int id) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(id);
    }

    /**
     * Routes a 181 push text. When inst.isLandscape is false it opens ServerSecretaryActivity with
     * the text. Otherwise it asks for a reconnect when hasVerifiedNumber is false, and requests
     * offline messages when it is true. A null session or null text does nothing.
     */
    public static void handleOnlinePush(String notiStr, Context context) {
        UserSession inst = UserSession.getInstance();
        if (inst == null || notiStr == null) return;
        if (!inst.isLandscape) {
            Logger.logInfo("push 181", "notiStr = " + notiStr);
            Intent i = new Intent();
            i.setClass(context, ServerSecretaryActivity.class);
            i.putExtra("pushContent", notiStr);
            i.putExtra("from", "push");
            // NEW_TASK is required because context may not be an Activity. CLEAR_TOP brings an
            // existing ServerSecretaryActivity to the top instead of stacking a second one.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
            return;
        }
        if (!inst.hasVerifiedNumber) {
            Logger.logInfo("push 181", "offline");
            // Marks a connection as required and starts connecting. No message fetch happens on
            // this path, and notiStr is not passed on.
            FileUtils.setConnectRequired(true);
            FileUtils.connectNow();
            return;
        }
        Logger.logInfo("push 181", "online");
        // notiStr is not used on this path; the flags are passed as given.
        Jucore.getInstance().getMessageInstance().GetWebOfflineMessage(0, 0, true);
    }

    /**
     * Parameters: msgType is the push type code; kexinID identifies the sender and also becomes
     * the notification id; meta is a type-specific payload; type is a localization key and la its
     * argument. The method returns early at many gates, and a notification is posted only when all
     * of them pass and a non-null ticker text is found.
     */
    public static void showNotification(Context context, String msgType, String kexinID, String meta, String type, String pushContent, String template, String la) {
        Logger.logInfo("showNotification", "msgType:" + msgType + ",pushContent:" + pushContent + ",kexinId:" + kexinID + ",locKey:" + type + ",template:" + template + ",la:" + la);
        // Nothing is handled before activation, including 181 pushes in the vault package.
        if (!ActivationHelper.checkActivated(context)) {
            Logger.logInfo("PushNotification", "AppSwitcher.hasActivated is false");
            return;
        }
        String tickerText = null;
        String contentTitle;
        String contentText;
        boolean keepHiddenNoti;

        // In the vault package, only 181 pushes are acted on, and only by handing them to
        // handleOnlinePush; no notification is built. Localized text replaces pushContent only
        // when pushContent is empty. For example, type "EB1" with an empty pushContent hands over
        // the activation string.
        if (AppInstallUtil.isVaultPackage(context)) {
            if (msgType != null && msgType.equals("181")) {
                String text = "";
                if (!TextUtil.isEmpty(type)) {
                    text = getLocalizedPushText(context, type, la);
                }
                if (TextUtil.isEmpty(pushContent)) {
                    pushContent = text;
                }
                if (!TextUtil.isEmpty(pushContent)) handleOnlinePush(pushContent, context);
            }
            return;
        }
        // An ex package whose UserSession.isEnabled is false drops every push type.
        if (AppInstallUtil.isExPackage(context) && !UserSession.isEnabled) {
            Logger.logInfo("PushNotification", "I am in dataMigrating, can not acceptPushNotification, skip receive msgType:" + msgType);
            return;
        }
        // All three conditions must hold to skip. An ex package without a stored password still
        // goes on to notify.
        if (AppInstallUtil.isExPackage(context) && AppInstallUtil.isExcmnInstalled(context) && AppInstallUtil.hasStoredPassword(context)) {
            Logger.logInfo("PushNotification", "I am vaultapp, data has migrate to cmn,and has installed cmn app, skip receive msgType:" + msgType);
            return;
        }

        // 过滤推送，语音推送信息单独处理
        if (msgType.equals("18")) {
            // A second type 18 push from the same kexinID within 20 s is dropped. From here on
            // msgType must be non-null because it is dereferenced.
            if (isDuplicatePush(msgType, kexinID)) return;
        } else if (msgType.equals("1") && !template.equals("Your CysaNo account was accessed from a new device.") && !template.equals("您在新设备上登陆了CoverMe。")) {
            if (isDuplicatePush(msgType, kexinID)) return;
        } else if (msgType.equals("181") && "notifyCN".equalsIgnoreCase(type)) {
            SettingTable.saveBooleanSetting(PreferenceStore.needNoticeUpdateForChinese, true, context);
            return;
        }
        // Type 18 is shown only when meta is a JSON array whose first element is 0. A null meta, a
        // non-zero first element, or unparsable meta all return here.
        if (msgType.equals("18")) {
            if (meta == null) {
                Logger.logDebug("PushNotification", "skip showNotification");
                return;
            }
            if (meta != null) {
                long serverTime = 0;
                try {
                    serverTime = new JSONArray(meta).getLong(0);
                    if (serverTime != 0) {
                        Logger.logDebug("PushNotification", "skip showNotification");
                        return;
                    }
                } catch (JSONException e) {
                    Logger.logDebug("PushNotification", "skip showNotification");
                    return;
                }
            }
        }
        Logger.logDebug("PushNotification", "showNotification");
        final UserSession userPreferences = UserSession.getInstance();
        // keepHiddenNoti holds the isDeactivated result only for this gate. The variable is reused
        // for hide mode further down.
        keepHiddenNoti = userPreferences.getSettingsStore().isDeactivated(context);
        // Any one of these four conditions ends processing before any session state below is
        // written.
        if (userPreferences.hasVerifiedNumber || 2 == userPreferences.isSecondaryNumber || userPreferences.isPremium || keepHiddenNoti) {
            Logger.logDebug("PushNotification", "abort showNotification : isOnline=" + userPreferences.hasVerifiedNumber + " connectStatus=" + userPreferences.isSecondaryNumber + " inRegisting=" + userPreferences.isPremium + " deactive=" + keepHiddenNoti);
            return;
        }
        // Holds the per-contact rules. needNotification(key, code) decides whether to show
        // anything, and getNotificationSettings(key, code) returns the PushRule or null. The code
        // differs by message type: 8, 9, 3, 5, 7, 4, 2 or 6 below.
        NotificationHelper helper = new NotificationHelper();
        // These types carry meta as a JSON object with a URL-safe Base64 "info" payload and an int
        // "k1". A null meta, a missing key or bad Base64 lands in the catch and returns without
        // notifying.
        if (msgType.equals("252") || msgType.equals("250") || msgType.equals("254")) {
            JSONObject mJsonArray;
            byte[] data;
            int k1;
            try {
                mJsonArray = new JSONObject(meta);
                data = Base64.decode(mJsonArray.getString("info"), Base64.URL_SAFE | Base64.NO_WRAP);
                k1 = mJsonArray.getInt("k1");
            } catch (Exception e) {
                Logger.logInfo("PSTN push call", "get meta failed!");
                e.printStackTrace();
                return;
            }
            // Type 254 is rewritten to 252 or 250 before decoding. k1 8 with st 0 or 1 becomes
            // 252, and st 6 becomes 250; a missing st counts as 0. k1 595 becomes 252 and 596
            // becomes 250. Anything else stays 254, is decoded as a call start below, and later
            // gets null text from buildPushText, so nothing is posted.
            if (msgType.equals("254")) {
                if (k1 == 8) {
                    int k3 = 0;
                    try {
                        k3 = mJsonArray.getInt("st");
                    } catch (Exception e) {
                    }
                    Logger.logInfo("Push", "start convert 254 msg->container(8), subType:" + k3);
                    if (k3 == 1 || k3 == 0) {
                        msgType = "252";
                    } else if (k3 == 6) {
                        msgType = "250";
                    } else {
                        Logger.logError("OnPSTNCallMessageIn", "Dont handle 254 msg->container(8) subType:" + k3);
                    }
                } else if (k1 == 595) {
                    msgType = "252";
                } else if (k1 == 596) {
                    msgType = "250";
                } else {
                    Logger.logWarn("OnPSTNCallMessageIn", "Dont handle 254 msg subType:" + msgType);
                }
            }
            // Type 252 decodes the payload as a call status and hands it to PstnCallManager. The
            // fresh SessionSnapshot is installed first because the rule lookup and text building
            // below read UserSession.statusStore.
            if (msgType.equals("252")) {
                if (data == null) {
                    return;
                }
                ExtendedTimedRecord extendedTimedRecord = new CallMessageCodec().decodeCallStatus(data);
                UserSession.getInstance().statusStore = new SessionSnapshot();
                PstnCallManager pstnCallManager = new PstnCallManager();
                pstnCallManager.handleInboundCall(extendedTimedRecord);
                // Stores the raw push fields on the session as themeConfig, marked by the final
                // true flag.
                PendingCallInfo pushCallInfo = new PendingCallInfo(msgType, kexinID, meta, true);
                UserSession.getInstance().themeConfig = pushCallInfo;
                // When the app is in the foreground (outside the excmn package), the incoming call
                // goes out only as a broadcast and no notification is posted.
                if (AppStateUtil.isAppInForeground(context) && !AppInstallUtil.isExcmnPackage(context)) {
                    Logger.logDebug("PushNotification", "app foreground, not cmn, private call in");
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_SIGNIN_INCOMING_PUSH_CALL, context);
                    return;
                }
            } else {
                // Any type other than 252 here (250 or an unconverted 254) is decoded as a call
                // start and fills statusStore. label and mode describe the called number from
                // toId; name and status describe the caller from fromId. size is set to 2.
                TimedRecord timedRecord = new CallMessageCodec().decodeCallStart(data);
                UserSession.getInstance().statusStore = new SessionSnapshot();
                UserSession.getInstance().statusStore.size = 2;
                UserSession.getInstance().statusStore.label = String.valueOf(timedRecord.toId);
                Phonenumber.PhoneNumber numberInfo = PhoneNumberUtils.parseNumber(UserSession.getInstance().statusStore.label);
                // Numbers that fail to parse, or are not in a special country, take their country
                // codes from the native parser. Each code is tried twice and set to 1 when both
                // calls return 0.
                if (numberInfo == null || !PhoneNumberUtils.isSpecialCountry(numberInfo.getCountryCode())) {
                    UserSession.getInstance().statusStore.mode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(UserSession.getInstance().statusStore.label);
                    if (UserSession.getInstance().statusStore.mode == 0) {
                        UserSession.getInstance().statusStore.mode = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(UserSession.getInstance().statusStore.label);
                        if (UserSession.getInstance().statusStore.mode == 0) {
                            UserSession.getInstance().statusStore.mode = 1;
                        }
                    }
                    // Caller ids below 10000000000 get that value added before the string is
                    // built. For example, 5551234 becomes 10005551234, and the country code is
                    // then derived from that string.
                    if (timedRecord.fromId < 10000000000L)
                        timedRecord.fromId += 10000000000L;
                    UserSession.getInstance().statusStore.name = String.valueOf(timedRecord.fromId);
                    UserSession.getInstance().statusStore.status = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(UserSession.getInstance().statusStore.name);
                    if (UserSession.getInstance().statusStore.status == 0) {
                        UserSession.getInstance().statusStore.status = Jucore.getInstance().getPhoneNumberParser().GetCountryCode(UserSession.getInstance().statusStore.name);
                        if (UserSession.getInstance().statusStore.status == 0) {
                            UserSession.getInstance().statusStore.status = 1;
                        }
                    }
                } else {
                    // For special-country numbers, mode comes straight from the parsed number and
                    // the caller id is used without the shift applied above.
                    UserSession.getInstance().statusStore.mode = (short) numberInfo.getCountryCode();
                    UserSession.getInstance().statusStore.name = String.valueOf(timedRecord.fromId);

                    // In this branch, status comes from PhoneNumberUtils.getCountryCode rather
                    // than the native parser.
                    UserSession.getInstance().statusStore.status = (short) PhoneNumberUtils.getCountryCode(UserSession.getInstance().statusStore.name);
                }

                PendingCallInfo pushCallInfo = null;
                // Missed or call-start PSTN pushes clear any pending call kept on the session.
                UserSession.getInstance().themeConfig = pushCallInfo;
            }
        } else if (msgType.equals("6")) {
            // Type 6 stores a pending call the same way 252 does; type 7 clears it.
            PendingCallInfo pushCallInfo = new PendingCallInfo(msgType, kexinID, meta, true);
            UserSession.getInstance().themeConfig = pushCallInfo;
        } else if (msgType.equals("7")) {
            PendingCallInfo pushCallInfo = null;
            UserSession.getInstance().themeConfig = pushCallInfo;
        }
        // Fetched here with the given context, not its application context.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        NotificationCompat.Builder builder = null;
        // Type 252 posts on channel_2 and every other type on channel_1. On Android O and later
        // both channels are created again near the end, just before notify.
        if (msgType.equals("252")) {
            builder = new NotificationContext(context).newBuilder(context, "channel_2");
        } else {
            builder = new NotificationContext(context).newBuilder(context, "channel_1");
        }
        // setDefaults replaces the whole defaults mask each time it is called, so later
        // setDefaults calls below override this DEFAULT_LIGHTS.
        builder.setLights(Color.GREEN, 1000, 500);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        // From here keepHiddenNoti means hide mode; it also decides whether the content title is
        // blanked later.
        keepHiddenNoti = SecuritySettings.isHideMode(context);
        if (keepHiddenNoti && !AppInstallUtil.isExcmnPackage(context)) {
            // Hide mode swaps in a blank small icon, except in the excmn package.
            builder.setSmallIcon(R.drawable.welcome_blank_icon32);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.icon_notification);
            } else {
                builder.setSmallIcon(R.drawable.icon_notification);
            }
        }
        builder.setWhen(System.currentTimeMillis());
        try {
            // kexinID doubles as the notification id, so "12345" gives 12345. The long is cast to
            // int, keeping its low 32 bits, and a non-numeric or null id gives 1001. Another push
            // with the same id replaces the earlier notification.
            notificationId = (int) Long.parseLong(kexinID);
        } catch (Exception e1) {
            notificationId = 1001;
        }
        // isOnCall turns true only for a 252 with a custom sound, while not busy and outside
        // excmn. It selects the channel_2 setup on Android O and later.
        boolean isOnCall = Boolean.FALSE;
        // For types 252 and 6, billingHelper.isBusy() picks the plain default sound instead of a
        // chosen ringtone, and a different vibration call at the end.
        CallState billingHelper = UserSession.getInstance().getBillingHelper();
        // nst stays null when no rule applies. A null nst means built text, default sound, and no
        // rule-driven vibration.
        PushRule nst = null;
        Uri notification = null;
        if (msgType.equals("252")) {
            // Types 252 and 250 need the snapshot filled above; the rule key is the called number
            // in statusStore.label.
            if (UserSession.getInstance().statusStore == null) {
                return;
            }
            if (!helper.needNotification(UserSession.getInstance().statusStore.label, 8)) {
                Logger.logInfo("PushNotification", "ignore pstn invitation notify");
                return;
            }
            nst = helper.getNotificationSettings(UserSession.getInstance().statusStore.label, 8);
            if (nst != null) {
                // A null or "default" invite text falls back to the built text and sets
                // usesDefaultText, which lets the excmn package swap in its own text later.
                if (nst.inviteText == null || nst.inviteText.equalsIgnoreCase("default")) {
                    tickerText = buildPushText(context, msgType, kexinID);
                    nst.usesDefaultText = true;
                } else {
                    tickerText = nst.inviteText;
                }
                // Only the exact string "off" disables sound here, and soundName must be non-null.
                if (!nst.soundName.equals("off")) {
                    if (billingHelper.isBusy()) {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                    } else if (!AppInstallUtil.isExcmnPackage(context)) {
                        // 当在cmn包里的时候不设置声音
                        notification = getRingtoneUri(context, nst.soundName);
                        // Type 252 resolves its ringtone by name through getRingtoneUri, unlike
                        // the other types, which use ringtone ids.
                        builder.setSound(notification);
                        isOnCall = Boolean.TRUE;
                    }
                }
            } else {
                // Without a rule the built text is used, and before Android O no sound default is
                // added for 252.
                tickerText = buildPushText(context, msgType, kexinID);
            }
        } else if (msgType.equals("250")) {
            if (UserSession.getInstance().statusStore == null) {
                return;
            }
            // Missed PSTN calls use rule code 9 and pick their sound by ringtoneId.
            if (!helper.needNotification(UserSession.getInstance().statusStore.label, 9)) {
                Logger.logInfo("PushNotification", "ignore pstn missed call notify");
                return;
            }
            nst = helper.getNotificationSettings(UserSession.getInstance().statusStore.label, 9);
            if (nst != null) {
                if (nst.missedCallText == null || nst.missedCallText.equalsIgnoreCase("default")) {
                    tickerText = buildPushText(context, msgType, kexinID);
                    nst.usesDefaultText = true;
                } else {
                    tickerText = nst.missedCallText;
                }
                if (!nst.soundName.equals("off")) {
                    notification = getRingtoneUriById(context, nst.ringtoneId);
                    builder.setSound(notification);
                }
            } else {
                tickerText = buildPushText(context, msgType, kexinID);
            }
        } else if (msgType.equals("6")) {
            String caller = kexinID;
            // Type 6 is keyed by kexinID with code 3. No custom ringtone is applied; the default
            // sound is added only when busy.
            if (!helper.needNotification(caller, 3)) {
                Logger.logInfo("PushNotification", "ignore invitation notify");
                return;
            }
            nst = helper.getNotificationSettings(caller, 3);
            if (nst != null) {
                if (nst.inviteText == null || nst.inviteText.equalsIgnoreCase("default")) {
                    tickerText = buildPushText(context, msgType, kexinID);
                    nst.usesDefaultText = true;
                } else {
                    tickerText = nst.inviteText;
                }
                if (!nst.soundName.equals("off")) {
                    if (billingHelper.isBusy()) {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                    }
                }
            } else {
                tickerText = buildPushText(context, msgType, kexinID);
            }
        } else if (msgType.equals("7")) {
            // Type 7 is keyed by kexinID with code 5, and its sound comes from ringtoneId unless
            // soundName is "off".
            if (!helper.needNotification(kexinID, 5)) {
                Logger.logInfo("PushNotification", "ignore missed call notify");
                return;
            }
            nst = helper.getNotificationSettings(kexinID, 5);
            if (nst != null) {
                if (nst.missedCallText == null || nst.missedCallText.equalsIgnoreCase("default")) {
                    tickerText = buildPushText(context, msgType, kexinID);
                    nst.usesDefaultText = true;
                } else {
                    tickerText = nst.missedCallText;
                }
                if (!nst.soundName.equals("off")) {
                    notification = getRingtoneUriById(context, nst.ringtoneId);
                    builder.setSound(notification);
                }
            } else {
                tickerText = buildPushText(context, msgType, kexinID);
            }
        } else if (msgType.equals("253")) {
            // Type 253 carries an encoded payload. The rule key is the target number decoded from
            // its info field, with code 7.
            SmsPayload payloadHelper = new SmsPayload(meta);
            BriveToDecoder coder = new BriveToDecoder();
            String friendNmuber = coder.decodeFull(payloadHelper.info, true).getTargetNumber();
            if (!helper.needNotification(friendNmuber, 7)) {
                Logger.logInfo("PushNotification", "ignore private msg notify");
                return;
            }
            nst = helper.getNotificationSettings(friendNmuber, 7);
            if (nst == null) {
                tickerText = buildPushText(context, msgType, kexinID);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            } else {
                if (nst.msgText == null || nst.msgText.equalsIgnoreCase("default")) {
                    tickerText = buildPushText(context, msgType, kexinID);
                    nst.usesDefaultText = true;
                } else {
                    tickerText = nst.msgText;
                }
                // A ringtoneId of 0 leaves the sound unset, so before Android O only the earlier
                // DEFAULT_LIGHTS applies.
                if (nst.ringtoneId != 0) {
                    notification = getRingtoneUriById(context, nst.ringtoneId);
                    builder.setSound(notification);
                }
            }
        } else if ("249".equals(msgType)) {
            String input = null;
            // Type 249: meta wraps an encoded voicemail record, and the rule is keyed by its from
            // number with code 7.
            ResultInfo vmResultInfo = new ResultInfo(meta);
            String redirectNumber = null;
            String destNumberWithoutExt = null;
            input = vmResultInfo.info;
            BriveToDecoder decoder = new BriveToDecoder();
            VoiceMailData voiceMailData = decoder.decodeDetails(input);
            redirectNumber = voiceMailData.getFromPhoneNumber();
            destNumberWithoutExt = voiceMailData.getToPhoneNumber();
            if (!helper.needNotification(redirectNumber, 7)) {
                Logger.logInfo("PushNotification", "ignore private voice mail msg notify");
                return;
            }
            nst = helper.getNotificationSettings(redirectNumber, 7);
            // kexinID is replaced by the formatted destination number, which feeds the ticker text
            // and the click intent extras. notificationId was already taken from the original
            // value.
            kexinID = app.briveto.codec.PhoneNumberUtils.formatDisplay(destNumberWithoutExt);
            if (nst == null) {
                tickerText = buildPushText(context, msgType, kexinID);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            } else {
                if (nst.msgText == null || nst.msgText.equalsIgnoreCase("default")) {
                    tickerText = buildPushText(context, msgType, kexinID);
                    nst.usesDefaultText = true;
                } else {
                    tickerText = nst.msgText;
                }
                if (nst.ringtoneId != 0) {
                    notification = getRingtoneUriById(context, nst.ringtoneId);
                    builder.setSound(notification);
                }
            }
        } else {
            // Chat-like types. For type 1, the two new-device templates get their own localized
            // text and skip the per-contact rules entirely.
            if (msgType.equals("1") || msgType.equals("2") || msgType.equals("3") || msgType.equals("4") || msgType.equals("5") || msgType.equals("18") || msgType.equals("19") || msgType.equals("60") || msgType.equals("22") || msgType.equals("25")) {
                if (msgType.equals("1") && (template.equals("Your CysaNo account was accessed from a new device.") || template.equals("您在新设备上登陆了CoverMe。"))) {
                    tickerText = getNewDeviceLoginText(context, template);
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                } else {
                    // When shouldSkipNotification returns false, the push takes the group path
                    // keyed by the caller id from meta (code 4). When it returns true, the push
                    // uses the sender kexinID (code 2). For example, type 2 whose meta has "4_0_6"
                    // at index 8 takes the sender path.
                    if (!shouldSkipNotification(msgType, meta)) {
                        String caller = getCallerId(meta);
                        // An empty caller skips the gate and leaves nst null, so the built text
                        // and default sound are used.
                        if (!TextUtil.isEmpty(caller) && !helper.needNotification(caller, 4)) {
                            Logger.logInfo("PushNotification", "ignore group msg notify");
                            return;
                        }
                        if (!TextUtil.isEmpty(caller))
                            nst = helper.getNotificationSettings(caller, 4);
                        if (nst == null) {
                            tickerText = buildPushText(context, msgType, kexinID);
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                        } else {
                            if (nst.groupText == null || nst.groupText.equalsIgnoreCase("default")) {
                                tickerText = buildPushText(context, msgType, kexinID);
                                nst.usesDefaultText = true;
                            } else {
                                tickerText = nst.groupText;
                            }
                            // Group rules use groupRingtoneId rather than ringtoneId.
                            if (nst.groupRingtoneId != 0) {
                                notification = getRingtoneUriById(context, nst.groupRingtoneId);
                                builder.setSound(notification);
                            }
                        }
                    } else {
                        if (!helper.needNotification(kexinID, 2)) {
                            Logger.logInfo("PushNotification", "ignore msg notify");
                            return;
                        }
                        nst = helper.getNotificationSettings(kexinID, 2);
                        if (nst == null) {
                            tickerText = buildPushText(context, msgType, kexinID);
                            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                        } else {
                            if (nst.msgText == null || nst.msgText.equalsIgnoreCase("default")) {
                                tickerText = buildPushText(context, msgType, kexinID);
                                nst.usesDefaultText = true;
                            } else {
                                tickerText = nst.msgText;
                            }
                            if (nst.ringtoneId != 0) {
                                notification = getRingtoneUriById(context, nst.ringtoneId);
                                builder.setSound(notification);
                            }
                        }
                    }
                }
            } else if (msgType.equals("181")) {
                // type is the localization key and la its argument. An unknown key or a missing
                // argument falls back to the raw pushContent; if that is null too, the check below
                // aborts.
                String text = getLocalizedPushText(context, type, la);
                if (TextUtil.isEmpty(text)) {
                    text = pushContent;
                }
                tickerText = text;
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            } else if (msgType.equals("29") || msgType.equals("30")) {
                if (!helper.needNotification(kexinID, 2)) {
                    Logger.logInfo("PushNotification", "ignore circle or friend-invite msg notify");
                    return;
                }
                nst = helper.getNotificationSettings(kexinID, 2);
                tickerText = buildPushText(context, msgType, kexinID);
                if (nst != null && nst.ringtoneId != 0) {
                    notification = getRingtoneUriById(context, nst.ringtoneId);
                    builder.setSound(notification);
                } else
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            } else if (msgType.equals("29") || msgType.equals("30") || msgType.equals("20") || msgType.equals("21") || msgType.equals("10") || msgType.equals("28")) {
                // These types use code 6 and always the default sound. The rule only decides
                // whether to show and, at the end, whether to vibrate.
                if (!helper.needNotification(kexinID, 6)) {
                    Logger.logInfo("PushNotification", "ignore circle or friend-invite msg notify");
                    return;
                }
                nst = helper.getNotificationSettings(kexinID, 6);
                tickerText = buildPushText(context, msgType, kexinID);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            } else if ("40".equals(msgType)) {
                // Type 40 follows the plain message rules with code 2; its text comes through the
                // keyed normalizer in buildPushTextWithMeta.
                if (!helper.needNotification(kexinID, 2)) {
                    Logger.logInfo("PushNotification", "ignore read alert msg notify");
                    return;
                }
                nst = helper.getNotificationSettings(kexinID, 2);
                if (nst == null) {
                    tickerText = buildPushText(context, msgType, kexinID);
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                } else {
                    if (nst.msgText == null || nst.msgText.equalsIgnoreCase("default")) {
                        tickerText = buildPushText(context, msgType, kexinID);
                        nst.usesDefaultText = true;
                    } else {
                        tickerText = nst.msgText;
                    }
                    if (nst.ringtoneId != 0) {
                        notification = getRingtoneUriById(context, nst.ringtoneId);
                        builder.setSound(notification);
                    }
                }
            } else {
                // Any other type relies on buildPushText. A type it does not know yields null, and
                // the check below drops the push.
                tickerText = buildPushText(context, msgType, kexinID);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }
        }
        // Only null aborts; an empty string would still be posted.
        if (tickerText == null) {
            Logger.logDebug("PushNotification", "abort showNotification, tickerText empty");
            return;
        }
        // The click comes back as a broadcast, and setPackage restricts delivery to this package.
        // The extras carry the possibly rewritten msgType and kexinID.
        Intent intent = new Intent("ws.cysano.im.push.notification.CLICK");
        intent.putExtra("msgType", msgType);
        intent.putExtra("kexinId", kexinID);
        intent.putExtra("meta", meta);
        intent.setPackage(context.getPackageName());
        // 当为默认情况，cmn包里面使用新的默认文字
        if (AppInstallUtil.isExcmnPackage(context) && (nst == null || nst.usesDefaultText)) {
            // nst is null, or usesDefaultText was set because a branch above fell back to the
            // built text, so the excmn package shows its own fixed text instead.
            tickerText = context.getString(R.string.cmn_pushmsg_offline_receive_msg);
        } else if (msgType.equals("6")) {
            context.sendBroadcast(intent);
        }
        contentTitle = context.getString(R.string.cysano);
        contentText = tickerText;
        Logger.logInfo("PushNotification", "tickerText=" + tickerText + " ,kexinId=" + kexinID + " ,msgType=" + msgType);
        builder.setTicker(tickerText);
        // Tapping the notification removes it.
        builder.setAutoCancel(true);
        PendingIntent contentIntent = null;
        // "252" uses request code 1 and all other types use the notification id.
        if ("252".equals(msgType)) {
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent. All 252
            // notifications therefore share request code 1 and the latest extras win, while other
            // types get one per notificationId.
            contentIntent = TelviVexUtil.getBroadcastPendingIntent(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = TelviVexUtil.getBroadcastPendingIntent(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Hide mode drops the title but keeps the text.
        if (keepHiddenNoti && !AppInstallUtil.isExcmnPackage(context)) {
            builder.setContentTitle(null).setContentText(contentText).setContentIntent(contentIntent);
        } else {
            builder.setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent);
        }
        // On Android O and later the channel sets the sound. The ringing case builds channel_2
        // with the ringtone and alarm usage; every other case builds channel_1 with platform
        // defaults. The setDefaults calls here replace the masks chosen above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isOnCall) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
                NotificationChannel cha = new NotificationChannel("channel_2", "Notification", NotificationManager.IMPORTANCE_HIGH);
                cha.setSound(notification, audioAttributes);
                notificationManager.createNotificationChannel(cha);
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                NotificationChannel cha = new NotificationChannel("channel_1", "Notification_Default", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(cha);
            }
        }
        // Type 6 also saves a "missed" call record stamped with the local time, using
        // notificationId both as the record id and for the friend lookup.
        if (msgType.equals("6")) {
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = dateFormater.format(new Date());
            int friendId = FriendTable.getAuthorityId(notificationId, context);
            CallRecord callRecord = new CallRecord(notificationId, 1, "missed", timeStr, 1, friendId);
            callRecord.saveToDatabase(context);
            // Vibration needs a rule with vibrate set. When busy, vibrateIfEnabled is used instead
            // of the fixed pattern.
            if (nst != null && nst.vibrate) {
                if (billingHelper.isBusy()) {
                    VibratorUtils.vibrateIfEnabled(context);
                } else {
                    VibratorUtils.vibratePattern();
                }
            }
            notificationManager.notify(notificationId, builder.build());
            Logger.logInfo("PushNotification", "notify");
        } else if (msgType.equals("7")) {
            if (nst != null && nst.vibrate) {
                VibratorUtils.vibrateIfEnabled(context);
            }
            notificationManager.notify(notificationId, builder.build());
            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_MISS_VOIP_PUSH_CALL, context);
            Logger.logInfo("PushNotification", "notify");
        } else if (msgType.equals("252")) {
            // Same vibration choice as type 6, but no call record is written for 252.
            if (nst != null && nst.vibrate) {
                if (billingHelper.isBusy()) {
                    VibratorUtils.vibrateIfEnabled(context);
                } else {
                    VibratorUtils.vibratePattern();
                }
            }
            notificationManager.notify(notificationId, builder.build());
            Logger.logInfo("PushNotification", "notify");
        } else if (msgType.equals("250")) {
            if (nst != null && nst.vibrate) {
                VibratorUtils.vibrateIfEnabled(context);
            }
            notificationManager.notify(notificationId, builder.build());
            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_MISS_PSTN_PUSH_CALL, context);
            Logger.logInfo("PushNotification", "notify");
        } else if (msgType.equals("253") || msgType.equals("249")) {
            if (nst != null && nst.vibrate) {
                VibratorUtils.vibrateIfEnabled(context);
            }
            notificationManager.notify(notificationId, builder.build());
            Logger.logInfo("PushNotification", "notify");
        } else if (msgType.equals("1") || msgType.equals("2") || (msgType.equals("3")) || (msgType.equals("4")) || (msgType.equals("5")) || msgType.equals("18") || msgType.equals("19") || msgType.equals("60") || msgType.equals("22") || msgType.equals("25")) {
            if (nst != null && nst.vibrate) {
                VibratorUtils.vibrateIfEnabled(context);
            }
            notificationManager.notify(notificationId, builder.build());
            Logger.logInfo("PushNotification", "notify");
        } else if (msgType.equals("29") || msgType.equals("30") || msgType.equals("20") || msgType.equals("21") || msgType.equals("10") || msgType.equals("28")) {
            if ((nst != null && nst.vibrate)) {
                VibratorUtils.vibrateIfEnabled(context);
            }
            notificationManager.notify(notificationId, builder.build());
            Logger.logInfo("PushNotification", "notify");
        } else {
            VibratorUtils.vibrateIfEnabled(context);
            notificationManager.notify(notificationId, builder.build());
            Logger.logInfo("PushNotification", "notify");
        }
    }

    /**
     * Returns the localized new-device text only for the two exact templates, and null otherwise;
     * a null here ends showNotification without a notification.
     */
    public static String getNewDeviceLoginText(Context context, String template) {
        String text = null;
        if (template != null && (template.equals("Your CysaNo account was accessed from a new device.") || template.equals("您在新设备上登陆了CoverMe。"))) {
            text = context.getString(R.string.my_account_email_login_on_new_device);
        }
        return text;
    }

    /**
     * Returns true when the same type and sender were seen 20 s ago or less. Example: a first call
     * at t=0 stores 0 and returns false; t=5000 returns true and keeps 0; t=25000 stores 25000 and
     * returns false. Dropped pushes do not extend the window.
     */
    public static boolean isDuplicatePush(String msgType, String kexinID) {
        // A null kexinID becomes the text "null" in the key, so all such pushes of one type share
        // one window.
        String filter = "msgType:" + msgType + "_" + kexinID;
        boolean isShow = false;
        Long lastSameTypeMsgTime = lastFilterTimes.get(filter);
        if (lastSameTypeMsgTime == null) {
            lastFilterTimes.put(filter, System.currentTimeMillis());
        } else {
            // 过滤相同的包
            long duration = System.currentTimeMillis() - lastSameTypeMsgTime;
            Logger.logDebug("PushNotification", "filter = " + filter + ", duration = " + duration);

            if (duration > 20000) {
                lastFilterTimes.put(filter, System.currentTimeMillis());
            } else {
                isShow = true;
            }
        }
        return isShow;
    }

    /**
     * Decides which rule path a chat-like push takes: true means the sender path and false the
     * group path keyed by getCallerId. Empty meta gives true, and type 253 always gives true. Type
     * 1 gives true only when element 0 is "3_0_2", and false on a parse failure. The other types
     * test element 8 against "4_0_6", as the branches below show.
     */
    public static boolean shouldSkipNotification(String msgType, String meta) {
        if (TextUtil.isEmpty(meta)) {
            return true;
        }
        boolean evasitve = false;
        if (meta != null) {
            String event = null;
            if (msgType.equals("1")) {
                try {
                    event = new JSONArray(meta).getString(0);
                    if (event.equals("3_0_2")) {
                        evasitve = true;
                    } else {
                        evasitve = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msgType.equals("253")) {
                return true;
            } else if (msgType.equals("60") || msgType.equals("2") || msgType.equals("4") || msgType.equals("5") || msgType.equals("18") || msgType.equals("3")) {
                // For these types a parse failure, such as an array shorter than nine elements,
                // counts as true.
                try {
                    event = new JSONArray(meta).getString(8);
                    if (event.equals("4_0_6")) {
                        evasitve = true;
                    } else {
                        evasitve = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    evasitve = true;
                }
            } else {
                // Remaining types run the same test, but a parse failure leaves the result false.
                try {
                    event = new JSONArray(meta).getString(8);
                    if (event.equals("4_0_6")) {
                        evasitve = true;
                    } else {
                        evasitve = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return evasitve;
    }

    /**
     * Same as buildPushTextWithMeta with no meta argument.
     */
    public static String buildPushText(Context context, String msgType, String caller) {
        return buildPushTextWithMeta(context, msgType, caller, null);
    }

    /**
     * @return the notification text to show to user. If the result is null, no notification will be shown.
     */
    public static String buildPushTextWithMeta(Context context, String msgType, String caller, byte[] meta) {
        // Each known type fills one string resource, most with the caller inserted; an unknown
        // type leaves text null, which callers treat as "do not notify".
        String text = null;
        if (msgType.equals("253")) {
            text = context.getString(R.string.kexin_pushmsg_secretary, caller);
            return normalizeText(context, text);
        } else if (msgType.equals("249")) {
            text = context.getString(R.string.chat_top_notification_talk, caller);
            return normalizeText(context, text);
        } else if (msgType.equals("40")) {
            text = context.getString(R.string.Key_5016_received_push_switch, caller);
            return normalizeTextKeyed(context, text, "Key_5016");
        } else if (msgType.equals("252") || msgType.equals("250")) {
            // Types 252 and 250 read the snapshot filled by showNotification, so statusStore must
            // be non-null. The caller is formatted from (name, status) and the called number from
            // (label, mode).
            SessionSnapshot snapshot = UserSession.getInstance().statusStore;
            String sourceNmuber = TelviVexUtil.formatPhoneNumber(snapshot.name, snapshot.status);
            String address = TelviVexUtil.formatPhoneNumber(snapshot.label, snapshot.mode);
            if (msgType.equals("252")) {
                text = context.getString(R.string.kexin_pushmsg_offline_receive_pstn_call, sourceNmuber, address);
            } else if (msgType.equals("250")) {
                text = context.getString(R.string.kexin_pushmsg_offline_receive_pstn_missed_call, sourceNmuber);
            }
        } else if (msgType.equals("1") || "22".equals(msgType) || "25".equals(msgType)) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_msg, caller);
        } else if (msgType.equals("2")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_photo, caller);
        } else if (msgType.equals("3")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_location, caller);
        } else if (msgType.equals("4")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_contact, caller);
        } else if (msgType.equals("5")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_video, caller);
        } else if (msgType.equals("6")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_call, caller);
        } else if (msgType.equals("7")) {
            text = context.getString(R.string.kexin_pushmsg_offline_recieve_missed_call, caller);
        } else if (msgType.equals("18")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_voice, caller);
        } else if (msgType.equals("10")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_friend_req, caller);
        } else if (msgType.equals("60")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_note, caller);
        } else if (msgType.equals("29")) {
            // The circle types 29, 30, 20 and 21 take no caller argument, and 30 and 21 share one
            // string.
            text = context.getString(R.string.push_circle_invitate);
        } else if (msgType.equals("30")) {
            text = context.getString(R.string.push_circle_receive_message);
        } else if (msgType.equals("20")) {
            text = context.getString(R.string.push_circle_recommend);
        } else if (msgType.equals("21")) {
            text = context.getString(R.string.push_circle_receive_message);
        } else if (msgType.equals("28")) {
            text = context.getString(R.string.kexin_pushmsg_offline_receive_friend_invite_confirm, caller);
        }
        return normalizeText(context, text);
    }

    /**
     * Returns text as given, null included.
     */
    public static String normalizeTextKeyed(Context context, String text, String key) {
        if (text == null) return null;
        return text;
    }

    /**
     * Returns text unchanged; null stays null.
     */
    public static String normalizeText(Context context, String text) {
        if (text == null) return null;
        return text;
    }

    /**
     * Reads the caller id from element 2 of the JSON array meta, so ["a","b",12345] gives "12345".
     * Zero, negative, missing or unparsable values, and empty meta, all give "".
     */
    public static String getCallerId(String meta) {
        if (TextUtil.isEmpty(meta)) {
            return "";
        }
        try {
            long longSid = new JSONArray(meta).getLong(2);
            return longSid > 0 ? String.valueOf(longSid) : "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Uri getRingtoneUri(Context context, String name) {
        Uri uri = null;
        boolean shouldUsesDefaultSound = true;
        if (name != null && !name.equalsIgnoreCase("default") && PremiumFeatures.isPremiumPurchased()) {
            if (name.equalsIgnoreCase("ring")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689481");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("chords")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689474");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("brisk")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689473");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("rhythm")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689480");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("taiko")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689482");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("relax")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689479");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("beach")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689472");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("humor")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689475");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("lady dy")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689477");
                shouldUsesDefaultSound = false;
            } else if (name.equalsIgnoreCase("les premiers")) {
                uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689478");
                shouldUsesDefaultSound = false;
            }
        }
        if (shouldUsesDefaultSound) {
            uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689476");
        }
        return uri;
    }

    /**
     * Works like getRingtoneUri but by numeric id: ids 2 to 29 map to packaged resources when
     * premium is purchased. Ids 0 and 1, any other id, or no premium fall back to the system
     * default notification sound.
     */
    public static Uri getRingtoneUriById(Context context, int id) {
        Uri uri = null;
        boolean shouldUsesDefaultSound = true;
        if (id != 0 && id != 1 && PremiumFeatures.isPremiumPurchased()) {
            switch (id) {
                case 2:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689498");
                    shouldUsesDefaultSound = false;
                    break;
                case 3:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689496");
                    shouldUsesDefaultSound = false;
                    break;
                case 4:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689495");
                    shouldUsesDefaultSound = false;
                    break;
                case 5:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689499");
                    shouldUsesDefaultSound = false;
                    break;
                case 6:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689501");
                    shouldUsesDefaultSound = false;
                    break;
                case 7:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689486");
                    shouldUsesDefaultSound = false;
                    break;
                case 8:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689505");
                    shouldUsesDefaultSound = false;
                    break;
                case 9:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689491");
                    shouldUsesDefaultSound = false;
                    break;
                case 10:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689508");
                    shouldUsesDefaultSound = false;
                    break;
                case 11:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689506");
                    shouldUsesDefaultSound = false;
                    break;
                case 12:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689487");
                    shouldUsesDefaultSound = false;
                    break;
                case 13:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689490");
                    shouldUsesDefaultSound = false;
                    break;
                case 14:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689509");
                    shouldUsesDefaultSound = false;
                    break;
                case 15:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689502");
                    shouldUsesDefaultSound = false;
                    break;
                case 16:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689488");
                    shouldUsesDefaultSound = false;
                    break;
                case 17:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689489");
                    shouldUsesDefaultSound = false;
                    break;
                case 18:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689510");
                    shouldUsesDefaultSound = false;
                    break;
                case 19:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689504");
                    shouldUsesDefaultSound = false;
                    break;
                case 20:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689511");
                    shouldUsesDefaultSound = false;
                    break;
                case 21:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689500");
                    shouldUsesDefaultSound = false;
                    break;
                case 22:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689497");
                    shouldUsesDefaultSound = false;
                    break;
                case 23:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689493");
                    shouldUsesDefaultSound = false;
                    break;
                case 24:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689494");
                    shouldUsesDefaultSound = false;
                    break;
                case 25:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689512");
                    shouldUsesDefaultSound = false;
                    break;
                case 26:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689513");
                    shouldUsesDefaultSound = false;
                    break;
                case 27:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689503");
                    shouldUsesDefaultSound = false;
                    break;
                case 28:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689492");
                    shouldUsesDefaultSound = false;
                    break;
                case 29:
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/2131689507");
                    shouldUsesDefaultSound = false;
                    break;
            }
        }
        if (shouldUsesDefaultSound) {
            // This URI follows whatever default notification sound the user picked in system
            // settings.
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return uri;
    }

    /**
     * Maps a server localization key to a string resource, using defaultText as its argument.
     * Key_call_renew_fail formats that argument as an international number and gives null when it
     * is empty. Key_call_cancel_service uses "" when it is empty, and EB1 ignores it. Any other or
     * null key returns null, so callers fall back to the raw push text.
     */
    public static String getLocalizedPushText(Context context, String locKey, String defaultText) {
        String customText = null;
        if (locKey != null && locKey.equals("EB1")) {
            customText = context.getString(R.string.my_account_email_actived);

        } else if (locKey != null && locKey.equals("Key_call_renew_fail")) {
            if (!TextUtil.isEmpty(defaultText)) {
                customText = context.getString(R.string.Key_7048, PhoneNumberUtils.formatInternational(defaultText));
            }
        } else if (locKey != null && locKey.equals("Key_call_cancel_service")) {
            if (!TextUtil.isEmpty(defaultText)) {
                customText = context.getString(R.string.Key_call_cancel_service, PhoneNumberUtils.formatInternational(defaultText));
            } else {
                customText = context.getString(R.string.Key_call_cancel_service, "");
            }
        }
        return customText;
    }
}
