/*
 * Turns PSTN call signaling that arrives as instant messages into call-state changes, call-log
 * writes, an incoming-call notification or ring screen, and UI messages. Both entry methods parse
 * the message's UTF-8 meta as JSON, take the type code from "k1", Base64-decode the "info"
 * payload, and dispatch on numeric codes to a CallMessageCodec decoder. Shared state lives in
 * UserSession: statusStore holds the current call snapshot, and the billing helper holds the busy
 * flags that gate new calls. Results reach the UI through the static handler as a message with
 * what 21010 and a state code in arg1.
 */
package app.pstn.call;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.telvivex.db.TelviVexTableOperation;
import app.notification.push.PushNotifier;
import app.config.NotificationHelper;
import app.config.PushRule;
import app.config.SecuritySettings;
import app.telvivex.protocol.ExtendedTimedRecord;
import app.telvivex.protocol.ExtraRecord;
import app.telvivex.protocol.LabelRecord;
import app.telvivex.protocol.ListRecord;
import app.telvivex.protocol.NumberRecord;
import app.telvivex.protocol.SessionRecord;
import app.telvivex.protocol.SessionSnapshot;
import app.telvivex.protocol.TimedRecord;
import app.telvivex.protocol.TimingRecord;
import app.analytics.AnalyticsReporter;
import app.analytics.DtAnalytics;
import app.session.UserSession;
import j.a.a.g.model.CallState;
import app.phone.PhoneNumberUtils;
import app.phone.number.CallMessageCodec;
import app.phone.number.PhoneNumberParser;
import app.call.media.SoundManager;
import app.chat.secretary.SecretaryAlarms;
import app.util.AppInstallUtil;
import app.util.AppStateUtil;
import app.util.Logger;
import app.util.NotificationContext;
import app.util.TextUtil;
import app.util.VibratorUtils;

import org.json.JSONObject;

import ws.cysano.burnerline.R;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.ui.telvivex.PrivateReceiveCallActivity;

public class PstnCallHandler {
    /**
     * Static, so it is shared by every instance, including the ones other classes create on the
     * fly. Each send below checks it for null first, so state messages are silently dropped while
     * no UI has set it.
     */
    public static Handler handler;


    /**
     * Handles three kinds of message: inbound call (252), cancelled call (250) and missed call
     * (251). Returns false when the meta cannot be parsed, when a push-delivered message stops
     * early, or when the notification rule suppresses the call. Any other path returns true,
     * including types that are not handled.
     */
    public boolean handlePstnCallMessage(IncomingMessage incomingMessage) {
        JSONObject jsonObject;
        int msgType;
        byte[] pstnData;
        try {
            String jsonMeta = new String(incomingMessage.msg.pUTF8_Meta);
            jsonObject = new JSONObject(jsonMeta);
            msgType = jsonObject.getInt("k1");
            String params = jsonObject.getString("info");
            // URL_SAFE expects '-' and '_' in place of '+' and '/', and NO_WRAP expects no line
            // breaks. A missing "k1" or "info" key, bad JSON or bad Base64 all throw, and the
            // catch below turns any of them into a false return.
            pstnData = Base64.decode(params, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Logger.logInfo("OnPSTNCallMessageIn", "enumMsgType = " + incomingMessage.msg.enumMsgType
                + "; k1,msgType = " + msgType);
        // Type 254 wraps other messages and is rewritten before dispatch. For example, k1 595
        // becomes type 252 with msgType forced to 8, so it takes the inbound-call path. k1 596
        // becomes 250, the cancel path. k1 8 uses the "st" subtype: 0 or 1 becomes 252, and 6
        // becomes 250. For any other value the type stays 254, matches no case in the switch
        // below, and the method returns true without doing anything.
        if (incomingMessage.msg.enumMsgType == 254) {
            switch (msgType) {
                case 596:
                    incomingMessage.msg.enumMsgType = 250;
                    break;
                case 595:
                    incomingMessage.msg.enumMsgType = 252;
                    msgType = 8;
                    break;
                case 8:
                    int subtype = 0;
                    try {
                        // If "st" is missing the exception is swallowed and subtype stays 0, so
                        // the message is treated as an inbound call.
                        subtype = jsonObject.getInt("st");
                    } catch (Exception e) {
                    }
                    Logger.logInfo("OnPSTNCallMessageIn", "start convert 254 msg->container(8), subType:" + subtype);
                    if (subtype == 1 || subtype == 0) {
                        incomingMessage.msg.enumMsgType = 252;
                    } else if (subtype == 6) {
                        incomingMessage.msg.enumMsgType = 250;
                    } else {
                        Logger.logError("OnPSTNCallMessageIn", "Dont handle 254 msg->container(8) subType:" + subtype);
                    }
                    break;
                default:
                    Logger.logWarn("OnPSTNCallMessageIn", "Dont handle 254 msg subType:" + msgType);

            }
        }
        switch (incomingMessage.msg.enumMsgType) {
            case 252:
                Logger.logInfo("OnPSTNCallMessageIn", "enumMSGType_Inbound_Call");
                // Under 252, only msgType 8 is acted on. Any other k1 breaks out and the method
                // returns true.
                switch (msgType) {
                    case 8:
                        AnalyticsReporter.sendLogEvent(UserSession.getInstance().getAppContext(), "Call PSTN", "call_pstn_start_receiver", null, 0L);
                        DtAnalytics.trackEventNoLabel("call", "call_pstn_receiver_start");
                        DtAnalytics.trackEventNoLabel("category_tel", "pstn_receive_inbound_call");
                        CallManager callManager = new CallManager();
                        CallMessageCodec codec = new CallMessageCodec();
                        // The decoded toId is the dialled number. It is validated below and is one
                        // of the refusal conditions.
                        ExtendedTimedRecord spResp = codec.decodeCallStatus(pstnData);
                        new PhoneNumberParser().parseNumber(String.valueOf(spResp.toId));
                        //app status
                        CallState bHelper = UserSession.getInstance().getBillingHelper();
                        boolean isValidUNumber = new PhoneNumberParser().isValidNumber(String.valueOf(spResp.toId));
                        // The call is refused when any billing-helper busy flag is set or the
                        // number is invalid. A push-delivered copy returns false without refusing.
                        // Otherwise a throwaway snapshot is filled and refused, leaving
                        // statusStore untouched. A log entry is written only when the current
                        // snapshot has a non-empty peer number that differs from the refused one,
                        // so a refusal for the same peer is not logged again.
                        if (bHelper.apLogin || bHelper.apMain || bHelper.aaView || bHelper.sCall || bHelper.apCalling
                                || !isValidUNumber) {
                            if (incomingMessage.msgFlag == 16L) {
                                return false;
                            }
                            Logger.logInfo("OnPSTNCallMessageIn", "incall refused -- in calling status "
                                    + isValidUNumber
                                    + bHelper.toString());
                            SessionSnapshot env = new SessionSnapshot();
                            callManager.prepareEnv(env, spResp);
                            callManager.refuseCall(env);
                            SessionSnapshot tempEnv = UserSession.getInstance().statusStore;
                            if (tempEnv != null && !TextUtil.isEmpty(tempEnv.peerNumber) && !TextUtil.isEmpty(env.peerNumber) && !tempEnv.peerNumber.equals(env.peerNumber)) {
                                new CallLogWriter().saveCallLog(env);
                            }
                            break;
                        }

                        // A new snapshot must be installed before loadStatusStore fills it. The
                        // env read next is that same object, so reading it earlier would return
                        // the previous call.
                        UserSession.getInstance().statusStore = new SessionSnapshot();
                        callManager.loadStatusStore(spResp);
                        SessionSnapshot env = UserSession.getInstance().statusStore;

                        // 16 marks a message delivered through push
                        if (incomingMessage.msgFlag == 16L) {
                            // The snapshot has already been replaced at this point. No ring UI is
                            // shown; the method only asks for the call and reports false.
                            callManager.sendAskCallMe();
                            return false;
                        }
                        // The launch state goes into the ring intent and, on the notification
                        // path, into lastMessage. It is "none" only when the feature is off and
                        // isLandscape is set; otherwise it is "locked".
                        String from = "locked";
                        if (!AppStateUtil.isFeatureEnabled() && UserSession.getInstance().isLandscape) {
                            from = "none";
                        }
                        // The owner of the called number is compared as a string with the current
                        // user id. On a mismatch the call is rejected, the log is updated and true
                        // is returned, so no UI appears.
                        String userId = TelviVexTableOperation.getUserIdByPhone(env.telviVex);
                        long currentUserId = UserSession.getInstance().getCurrentUserId();

                        if (!userId.equals(String.valueOf(currentUserId))) {
                            Logger.logInfo("OnPSTNCallMessageIn", "incoming call refused -- phonenum not belongs to current psw");
                            callManager.rejectIncomingCall();
                            new CallLogWriter().updateCallLog();
                            return true;
                        }

                        UserSession userSession = UserSession.getInstance();
                        Context appContext = userSession.getAppContext();
                        Intent ringActivityIntent = new Intent(appContext, PrivateReceiveCallActivity.class);

                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context, not an Activity. EXCLUDE_FROM_RECENTS keeps the
                        // ring screen out of the recents list.
                        ringActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        ringActivityIntent.putExtra("launchState", from);
                        // && binds tighter than ||, so this reads: background, or (RSS page on top
                        // and Excmn package). In that case a notification is posted instead of the
                        // ring screen being started directly.
                        if (AppStateUtil.isProcessInBackground(appContext, "PSTN Call") || AppStateUtil.isRssPageOnTop(appContext) && AppInstallUtil.isExcmnPackage(appContext)) {
                            NotificationHelper notificationHelper = new NotificationHelper();
                            String productName = appContext.getString(R.string.cysano);
                            String message = "";

                            NotificationContext nc = new NotificationContext(appContext);
                            Notification.Builder builder = nc.createBuilder();
                            int defaults = 0;
                            int flags = 0;
                            // The Excmn package uses a fixed offline text and icon with no
                            // per-number rule, so it never returns early here. Other packages
                            // consult the rule stored for this number and type 8.
                            if (AppInstallUtil.isExcmnPackage(appContext)) {
                                message = appContext.getString(R.string.cmn_pushmsg_offline_receive_msg);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder.setSmallIcon(R.drawable.welcome_white_icon32);
                                } else {
                                    builder.setSmallIcon(R.drawable.welcome_icon32);
                                }
                            } else {
                                // A false return here, or at the next check, leaves apCalling
                                // unset and shows neither the ring screen nor a notification.
                                if (userSession.statusStore == null) {
                                    return false;
                                }
                                if (!notificationHelper.needNotification(userSession.statusStore.telviVex, 8)) {
                                    Logger.logInfo("PushNotification", "ignore pstn invitation notify");
                                    return false;
                                }
                                PushRule setting = notificationHelper.getNotificationSettings(userSession.statusStore.telviVex, 8);
                                if (setting != null) {
                                    String defaultText = setting.customText; //get custom text.
                                    // A null custom text, or "default" in any letter case, falls
                                    // back to the standard text built for type "252".
                                    if (defaultText == null || defaultText.equalsIgnoreCase("default")) {
                                        defaultText = PushNotifier.buildPushText(appContext, "252", "");
                                    }
                                    message = defaultText;
                                    // A ringtone of "off" gives a silent notification. When the
                                    // user is busy, the default sound is used and also recorded in
                                    // defaults so that the setDefaults call below keeps it.
                                    // Otherwise the chosen ringtone plays with FLAG_INSISTENT.
                                    if (!setting.ringtone.equals("off")) {
                                        if (bHelper.isBusy()) { //play default sound
                                            builder.setDefaults(Notification.DEFAULT_SOUND);
                                            defaults = Notification.DEFAULT_SOUND;
                                        } else { // play user set sound
                                            if (!AppInstallUtil.isExcmnPackage(appContext)) {
                                                builder.setSound(PushNotifier.getRingtoneUri(appContext, setting.ringtone));
                                                flags |= Notification.FLAG_INSISTENT;
                                            }
                                        }
                                    }

                                    // Hide mode shows a blank small icon instead of the app icon.
                                    if (SecuritySettings.isHideMode(appContext)) {
                                        builder.setSmallIcon(R.drawable.welcome_blank_icon32);
                                    } else {
                                        // API 21 and above get the white icon variant; older
                                        // releases get the regular icon.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            builder.setSmallIcon(R.drawable.welcome_white_icon32);
                                        } else {
                                            builder.setSmallIcon(R.drawable.welcome_icon32);
                                        }
                                    }
                                } else {
                                    // With no stored rule, only the standard text is set. No sound
                                    // or small icon is chosen on this branch.
                                    message = PushNotifier.buildPushText(appContext, "252", "");
                                }
                            }

                            builder.setWhen(System.currentTimeMillis());
                            builder.setTicker(message);
                            // defaults may already hold DEFAULT_SOUND. OR-ing keeps it, because
                            // setDefaults replaces the value set earlier rather than adding to it.
                            defaults |= Notification.DEFAULT_LIGHTS;
                            builder.setDefaults(defaults);
                            // The colour is ARGB opaque green, with the light on for 1000 ms and
                            // off for 500 ms.
                            builder.setLights(0xff00ff00, 1000, 500);

                            // Request code 0 together with FLAG_UPDATE_CURRENT reuses one
                            // PendingIntent and refreshes its extras, so the latest launchState is
                            // delivered. FLAG_IMMUTABLE is required for PendingIntents from
                            // Android 12 onward.
                            PendingIntent pIntent = PendingIntent.getActivity(appContext, 0, ringActivityIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            builder.setContentTitle(productName).setContentText(message)
                                    .setContentIntent(pIntent);
                            builder.setAutoCancel(true);
                            Notification notification = builder.getNotification();
                            // FLAG_INSISTENT repeats the sound until the notification is opened or
                            // cancelled.
                            notification.flags = flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT;
                            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Id 200 is the same id the cancel path (250) removes with
                            // cancelNotificationById, so a cancelled call clears this
                            // notification.
                            notificationManager.notify(200, notification);


                            // The rule is looked up again to decide vibration. On the Excmn path,
                            // or when no rule exists, vibrateRule is null and there is no
                            // vibration.
                            PushRule vibrateRule = new NotificationHelper().getNotificationSettings(userSession.statusStore.telviVex, 8);
                            if (vibrateRule != null && vibrateRule.vibrate) {
                                VibratorUtils.vibratePattern();
                            }
                            // These two assignments happen only on the notification path. A
                            // directly started ring screen leaves icb and lastMessage unchanged.
                            UserSession.getInstance().getBillingHelper().icb = 2;
                            UserSession.getInstance().lastMessage = from;
                        } else {
                            appContext.startActivity(ringActivityIntent);
                        }

                        // Set on both paths. While it stays true, the busy check above refuses any
                        // further inbound call.
                        UserSession.getInstance().getBillingHelper().apCalling = true;
                        break;
                    default:
                        break;
                }
                break;
            // The session id decoded into a fresh env is compared with the current snapshot. If a
            // different call is current, only a push-delivered cancel updates the log and the
            // active call is left alone. Otherwise, meaning the ids match or there is no current
            // call, the log is updated. A push-delivered copy then returns false and adds a cancel
            // entry only when no call was known. A live cancel ends the call, removes notification
            // 200, vibrates and posts state 3.
            case 250: {
                Logger.logInfo("OnPSTNCallMessageIn", "enumMSGType_Canceled_Call_Notify");
                AnalyticsReporter.sendLogEvent(UserSession.getInstance().getAppContext(), "Call PSTN", "call_pstn_end_receiver", null, 0L);
                DtAnalytics.trackEventNoLabel("call", "call_pstn_receiver_end");
                CallMessageCodec cancelCodec = new CallMessageCodec();
                TimedRecord endSPResp = cancelCodec.decodeCallStart(pstnData);
                SessionSnapshot oldCallEnv = UserSession.getInstance().statusStore;
                SessionSnapshot env = new SessionSnapshot();
                CallManager callManager = new CallManager();
                callManager.fillCancelledCall(env, endSPResp);
                if (oldCallEnv != null && oldCallEnv.sessionId != env.sessionId) {
                    if (incomingMessage.msgFlag == 16L) {
                        new CallLogWriter().updateCallLog();
                    }
                } else {
                    new CallLogWriter().updateCallLog();
                    if (incomingMessage.msgFlag == 16L) {
                        if (oldCallEnv == null) {
                            new CallLogWriter().addCancelCallLog(env);
                        }
                        return false;
                    }
                    callManager.endCall(false, true);
                    Context appContext = UserSession.getInstance().getAppContext();
                    PushNotifier.cancelNotificationById(appContext, 200);
                    VibratorUtils.vibrateWithAppContext();

                    if (handler != null) {
                        Message appuiMessage = handler.obtainMessage();
                        appuiMessage.what = 21010;
                        appuiMessage.arg1 = 3;
                        handler.sendMessage(appuiMessage);
                    }
                }
                break;
            }
            // Missed-call notice. serverType 1 also schedules alarm 109 for serverName, type 3 is
            // dropped, and every other type is logged. A logged notice replaces statusStore with a
            // new snapshot of callType 2.
            case 251: {
                Logger.logInfo("OnPSTNCallMessageIn", "enumMSGType_Missed_Call_Notify");
                CallMessageCodec canceledCodec = new CallMessageCodec();
                LabelRecord canceledCall = canceledCodec.decodeServerRecord(pstnData);
                boolean isToast;

                switch (canceledCall.serverType) {
                    case 1:
                        SecretaryAlarms.scheduleCallPlanAlarm(109, canceledCall.serverName);
                        isToast = true;
                        break;
                    case 2:
                        isToast = true;
                        break;
                    case 3:
                        isToast = false;
                        break;
                    default:
                        isToast = true;
                        break;
                }
                if (isToast) {
                    SessionSnapshot pstnEnv = new SessionSnapshot();
                    UserSession.getInstance().statusStore = pstnEnv;
                    pstnEnv.callType = 2; // missed call
                    // The assignment inside the argument stores the number in the snapshot and
                    // passes it to getCountryCode in one step. The result is narrowed to short.
                    pstnEnv.privateCountryCode = (short) PhoneNumberUtils.getCountryCode((pstnEnv.telviVex = canceledCall.serverName));
                    pstnEnv.peerCountryCode = (short) PhoneNumberUtils.getCountryCode((pstnEnv.peerNumber = canceledCall.serverAddress));
                    new CallLogWriter().updateCallLog();
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Handles messages for a call already set up, so a non-null statusStore is required; without
     * one it returns false. The meta is parsed the same way as in handlePstnCallMessage, and the
     * return is true for every type once parsing succeeds.
     */
    public boolean handlePstnServiceMessage(IncomingMessage incomingMessage) {
        int msgType;
        byte[] pstnData;
        try {
            String jsonMeta = new String(incomingMessage.msg.pUTF8_Meta);
            JSONObject jsonObject = new JSONObject(jsonMeta);
            msgType = jsonObject.getInt("k1");
            String params = jsonObject.getString("info");
            pstnData = Base64.decode(params, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Logger.logInfo("OnPSTNServiceMessageIn", "k1,msgType = " + msgType);
        SessionSnapshot pstnCallEnv = UserSession.getInstance().statusStore;
        if (pstnCallEnv == null) {
            Logger.logInfo("OnPSTNServiceMessageIn", "unexpectedly pstnCallEnv == null, abort!");
            return false;
        }
        switch (msgType) {
            // The decoded sessionId is kept as pacUserId. State 0 creates the media session and
            // ignores the boolean that createSession returns. Any other state posts state 3 to the
            // UI.
            case 513: {
                CallMessageCodec cstateCodec = new CallMessageCodec();
                SessionRecord sessionRecord = cstateCodec.decodeCallState(pstnData);
                Logger.logInfo("CallRequestResponse", "errCode = " + sessionRecord.sessionState
                        + ", pac userid = " + sessionRecord.sessionId
                        + ", transactionid = " + sessionRecord.peerId
                        + ", silenceCheck = " + (int) sessionRecord.reason);
                pstnCallEnv.pacUserId = sessionRecord.sessionId;
                if (sessionRecord.sessionState == 0) {
                    PstnStreamController pstnMusicController = new PstnStreamController();
                    pstnMusicController.createSession();
                } else {
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 21010;
                        message.arg1 = 3;
                        handler.sendMessage(message);
                    }
                }
                break;
            }
            // Every response is acknowledged before its code is checked. Code 0 marks the call
            // connected by setting callState to 1 and connectTime to now, then posts state 2. Code
            // 3 sends the invite again. Any other code is only acknowledged.
            case 514: {
                CallMessageCodec callMessageCodec = new CallMessageCodec();
                NumberRecord callRequestResponse = callMessageCodec.decodeCallResponse(pstnData);
                CallManager callManager = new CallManager();
                callManager.sendCallResultAck(callRequestResponse);
                DtAnalytics.trackEventNoLabel("category_tel", "pstn_call_other_allow");
                if (callRequestResponse.resultCode == 0) {
                    pstnCallEnv.callState = 1;
                    pstnCallEnv.connectTime = System.currentTimeMillis();
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 21010;
                        message.arg1 = 2;
                        handler.sendMessage(message);
                    }
                    DtAnalytics.trackEventNoLabel("call", "call_pstn_sender_establish");
                } else {
                    if (callRequestResponse.resultCode == 3) {
                        CallManager manager = new CallManager();
                        manager.sendCallInvite();
                    }
                }
                break;
            }
            // Local playback is stopped before the ring notice is acknowledged.
            case 520: {
                SoundManager.getInstance().stopPlayback();
                CallMessageCodec callDataCodec = new CallMessageCodec();
                TimingRecord timingRecord = callDataCodec.decodeCallData(pstnData);
                CallManager callManager = new CallManager();
                callManager.sendRingNotificationAck(timingRecord);
                DtAnalytics.trackEventNoLabel("category_tel", "pstn_call_ring_notice");
                break;
            }
            case 515: {
                CallMessageCodec callEndCodec = new CallMessageCodec();
                ListRecord callEndRecord = callEndCodec.decodeCallRecord(pstnData);
                Logger.logInfo("PSTN_CALL_END", "receive call end message" + ", sessionid = " + callEndRecord.callId + ", reason = " + callEndRecord.reason);
                // Only an end message whose callId matches the current session id ends the call,
                // so an end message for an earlier call is ignored.
                if (callEndRecord.callId == pstnCallEnv.sessionId) {
                    CallManager callManager = new CallManager();
                    callManager.endCall(false, true);
                    CallLogWriter writer = new CallLogWriter();
                    writer.updateCallLog();
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 21010;
                        message.arg1 = 3;
                        handler.sendMessage(message);
                    }
                }
                break;
            }
            case 516: {
                // No payload is decoded and the call is not ended here; only state 4 is posted.
                DtAnalytics.trackEventNoLabel("category_tel", "pstn_call_fail_balance_warning");
                if (handler != null) {
                    Message message = handler.obtainMessage();
                    message.what = 21010;
                    message.arg1 = 4;//负余额
                    handler.sendMessage(message);
                }
                break;
            }
            case 8: {
                CallMessageCodec transferCodec = new CallMessageCodec();
                ExtraRecord transferRecord = transferCodec.decodeCallTransfer(pstnData);
                Logger.logInfo("OnPSTNServiceMessageIn", "invitetype = " + (int) transferRecord.command);

                // The invite type (the decoded command) 4 subscribes to the voice stream (its ssrc)
                // and 7 ends the matching session (the call id). Any other type is only logged.
                if (transferRecord.command == 4) {
                    PstnStreamController pstnMusicController = new PstnStreamController();
                    // mediaSsrc, remainSec and deadline are passed to subscribeVoiceStream, which
                    // writes them into the snapshot fields endTime, remainSec and expiry before
                    // subscribing.
                    pstnMusicController.subscribeVoiceStream(transferRecord.mediaSsrc, transferRecord.remainSec, transferRecord.deadline);
                    SoundManager.getInstance().stopPlayback();
                    DtAnalytics.trackEventNoLabel("category_tel", "make_pstn_call_success");
                } else if (transferRecord.command == 7) {
                    // The same session-id match as message 515 guards the end, and the steps run
                    // in the same order: end the call, update the log, post state 3.
                    if (transferRecord.callId == pstnCallEnv.sessionId) {
                        CallManager callManager = new CallManager();
                        callManager.endCall(false, true);
                        CallLogWriter writer = new CallLogWriter();
                        writer.updateCallLog();
                        DtAnalytics.trackEventNoLabel("category_tel", "end_pstn_call_success");
                        if (handler != null) {
                            Message message = handler.obtainMessage();
                            message.what = 21010;
                            message.arg1 = 3;
                            handler.sendMessage(message);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Marks the snapshot connected, with callState 1 and connectTime now, and posts state 2. It
     * dereferences statusStore without a null check, so a snapshot must exist.
     * PstnStreamController.startStreams calls it when CallManager.pendingAction is 1.
     */
    public void markReceiverEstablished() {
        SessionSnapshot env = UserSession.getInstance().statusStore;
        env.callState = 1;
        env.connectTime = System.currentTimeMillis();
        if (handler != null) {
            Message appuiMessage = handler.obtainMessage();
            appuiMessage.what = 21010;
            appuiMessage.arg1 = 2;
            handler.sendMessage(appuiMessage);
        }
        DtAnalytics.trackEventNoLabel("call", "call_pstn_receiver_establish");
    }

    /**
     * The four post methods differ only in arg1 (5, 6, 7, 8). None changes the snapshot, and each
     * one drops its message while handler is null.
     */
    public void postCallStateFive() {
        if (handler != null) {
            Message appuiMessage = handler.obtainMessage();
            appuiMessage.what = 21010;
            appuiMessage.arg1 = 5;
            handler.sendMessage(appuiMessage);
        }
    }

    /**
     * Sends state 6 and touches no other state.
     */
    public void postCallStateSix() {
        if (handler != null) {
            Message appuiMessage = handler.obtainMessage();
            appuiMessage.what = 21010;
            appuiMessage.arg1 = 6;
            handler.sendMessage(appuiMessage);
        }
    }

    /**
     * Sends state 7 and touches no other state.
     */
    public void postCallStateSeven() {
        if (handler != null) {
            Message appuiMessage = handler.obtainMessage();
            appuiMessage.what = 21010;
            appuiMessage.arg1 = 7;
            handler.sendMessage(appuiMessage);
        }
    }

    /**
     * Sends state 8 and touches no other state.
     */
    public void postCallStateEight() {
        if (handler != null) {
            Message appuiMessage = handler.obtainMessage();
            appuiMessage.what = 21010;
            appuiMessage.arg1 = 8;
            handler.sendMessage(appuiMessage);
        }
    }
}
