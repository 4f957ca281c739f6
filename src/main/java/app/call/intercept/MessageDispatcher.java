package app.call.intercept;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.groupsend.GroupMessageSender;
import app.chat.groupsend.IncomingMsgHandler;
import app.chat.readalert.ReadAlertHandler;
import app.chat.secretary.SecretaryAlarms;
import app.chat.voicemail.VirtualVoiceMailHandler;
import app.chatgroup.cache.PendingMessageCache;
import app.circle.msg.GroupManager;
import app.circle.msg.GroupMsgHandler;
import app.crypto.CryptoManager;
import app.friends.FriendMsgProcessor;
import app.message.listener.MessageListener;
import app.pstn.call.PstnCallHandler;
import app.telvivex.db.ChatGroupMessageTableOperation;
import app.telvivex.sms.handler.IncomingSmsHandler;
import app.telvivex.sms.handler.SmsStatusHandler;
import app.ui.callback.CoreServiceListener;
import app.util.AppInstallUtil;
import app.util.Logger;
import ws.cysano.im.JucoreAdp.CbImplement.SessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.service.IJucoreServiceCallback;
import ws.cysano.im.ui.call.CallMsgManage;

/**
 * Routes one-to-one and group messages from the core service to handlers chosen by enumMsgType.
 * Unknown types are dropped.
 */
public class MessageDispatcher implements CoreServiceListener {
    public Context context;
    public IJucoreServiceCallback serviceCallback;

    public static MessageListener groupMessageListener;
    public CallMsgManage callMsgManager;

    public MessageDispatcher(Context context) {
        this.context = context;
        // The static listener stays null until registerListeners runs.
        MessageDispatcher.groupMessageListener = null;
    }

    @Override
    public void register(IJucoreServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    @Override
    public void unregister() {
        registerListeners();
    }

    /**
     * Replaces the static groupMessageListener on every call. It also links the call manager to a
     * new SessionCallback.
     */
    public final void registerListeners() {
        groupMessageListener = new MessageListener() {
            @Override
            public void onMessageReceived(IncomingMessage incomingMessage) {
                // Vault-package installs ignore every incoming message. Each callback below has
                // the same guard.
                if (AppInstallUtil.isVaultPackage(context)) return;
                /**
                 * 收到消息
                 */
                int enumMsgType = incomingMessage.msg.enumMsgType;
                // Type 6 is an incoming VoIP call. If the sender has an RSA key, it is handled as
                // a normal call. Without a key, only the text "2_0" starts call remedy, and
                // anything else is dropped.
                if (6 == enumMsgType) {
                    CryptoManager cryptoManager = new CryptoManager();
                    boolean hasValidRSAKey = cryptoManager.hasRSAKey(incomingMessage.fromUser.userID);

                    if (hasValidRSAKey) {
                        app.util.Logger.logDebug("kexinVoip", "haspublicKey");
                        BroadcastSender.sendBroadcast(
                                BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN, context);
                        // voip incoming call
                        CallMsgManage.getInstance().onCallMessageFrom(incomingMessage, context, serviceCallback);
                    } else if (getMessageText(incomingMessage).equals("2_0")) {
                        app.util.Logger.logDebug("kexinVoip", "not havepublicKey, type=2_0");
                        BroadcastSender.sendBroadcast(
                                BroadcastSender.ACTION_CHAT_TALK_ACTIVITY_CALL_IN, context);
                        // voip call remedy
                        CallMsgManage.setCallRemedyParams("2_0", incomingMessage, serviceCallback, context);
                    }
                } else if (10 == enumMsgType
                        || 15 == enumMsgType
                        || 14 == enumMsgType
                        || 13 == enumMsgType) {
                    FriendMsgProcessor.handleIncomingMessage(context, incomingMessage, serviceCallback);
                } else if (17 == enumMsgType
                        || 20 == enumMsgType
                        || 21 == enumMsgType
                        || 29 == enumMsgType
                        || 30 == enumMsgType) {
                    GroupMsgHandler
                            .onGroupMessage(context, incomingMessage,
                                    serviceCallback);
                } else if (1 == enumMsgType
                        || 12 == enumMsgType
                        || 60 == enumMsgType
                        || 2 == enumMsgType
                        || 5 == enumMsgType
                        || 4 == enumMsgType
                        || 3 == enumMsgType
                        || 18 == enumMsgType
                        || 16 == enumMsgType
                        || 22 == enumMsgType
                        || 24 == enumMsgType
                        || 23 == enumMsgType
                        || 25 == enumMsgType
                        || 27 == enumMsgType
                        || 26 == enumMsgType
                        || 61 == enumMsgType
                        || 32 == enumMsgType
                        || 33 == enumMsgType
                        || 35 == enumMsgType
                        || 36 == enumMsgType) {

                    byte[] msgByte = incomingMessage.msg.pUTF8_Meta;
                    // Empty meta ends handling before any broadcast, dispatch or notification.
                    if (msgByte.length == 0) {
                        return;
                    }

                    new CryptoManager();
                    long userID = incomingMessage.fromUser.userID;
                    int messageType = incomingMessage.msg.enumMsgType;

                    // This is the outer list minus 12 and 16. Those two types get no log and no
                    // online broadcast before dispatch.
                    if (1 == messageType
                            || 18 == messageType
                            || 2 == messageType
                            || 5 == messageType
                            || 4 == messageType
                            || 3 == messageType
                            || 60 == messageType
                            || 22 == messageType
                            || 24 == messageType
                            || 23 == messageType
                            || 25 == messageType
                            || 27 == messageType
                            || 26 == messageType
                            || 61 == messageType
                            || 32 == messageType
                            || 33 == messageType
                            || 35 == messageType
                            || 36 == messageType) {
                        app.util.Logger.logInfo("processMessage one2one", "msgId = " + incomingMessage.msg.msgId + " msgType = " + incomingMessage.msg.enumMsgType + " msgTime = " + incomingMessage.msgTimestamp);
                        // No online broadcast is sent for type 1, or for type 18 with subtype 82.
                        // Type 18 with any other subtype still broadcasts.
                        if ((incomingMessage.msg.enumMsgType != 18 || incomingMessage.msg.msgSubType != 82)
                                && incomingMessage.msg.enumMsgType != 1) {
                            BroadcastSender.sendBroadcast(BroadcastSender.ACTION_ONLINE_MSG, context);
                        }
                    }

                    // A null group argument marks the message as one-to-one.
                    IncomingMsgHandler.dispatchMessage(context, incomingMessage, serviceCallback, null);

                    // the handler may have changed the type, so read it again
                    int dispatchedType = incomingMessage.msg.enumMsgType;
                    // The type is checked again after dispatch, since it may have changed. Only
                    // these types schedule the friend notification. userID was read before
                    // dispatch, so it is unaffected.
                    if (1 == dispatchedType
                            || 18 == dispatchedType
                            || 2 == dispatchedType
                            || 5 == dispatchedType
                            || 4 == dispatchedType
                            || 3 == dispatchedType
                            || 60 == dispatchedType
                            || 61 == dispatchedType) {
                        SecretaryAlarms.scheduleFriendNotify();
                        Logger.logInfo("Trace Msg", "receive msg  userId = " + userID + " messageType=" + incomingMessage.msg.enumMsgType + " msgId=" + incomingMessage.msg.msgId);
                    }
                } else if (50 == enumMsgType) {
                    // Type 50 is passed to the SMS status handler first, then to the PSTN service
                    // handler.
                    SmsStatusHandler.handleSmsStatus(context, incomingMessage, serviceCallback);
                    new PstnCallHandler().handlePstnServiceMessage(incomingMessage);
                } else if (enumMsgType == 250
                        || enumMsgType == 251
                        || enumMsgType == 252
                        || enumMsgType == 254) {
                    new PstnCallHandler()
                            .handlePstnCallMessage(incomingMessage);
                } else if (253 == enumMsgType) {
                    // For incoming SMS, the online broadcast goes out before the handler runs.
                    BroadcastSender.sendBroadcast(BroadcastSender.ACTION_ONLINE_MSG, context);
                    IncomingSmsHandler.handleIncomingSms(context, incomingMessage, serviceCallback);
                } else if (249 == enumMsgType) {
                    VirtualVoiceMailHandler.handleVoiceMailMessage(context, incomingMessage, serviceCallback);
                } else if (40 == enumMsgType) {
                    ReadAlertHandler.handleReadAlertPush(context, incomingMessage, serviceCallback);
                } else if (101 == enumMsgType) {
                    byte[] meta = incomingMessage.msg.pUTF8_Meta;
                    // Type 101 uses the same empty-meta guard and general dispatch, but gets no
                    // broadcast or notification.
                    if (meta.length == 0) {
                        return;
                    }
                    IncomingMsgHandler.dispatchMessage(context, incomingMessage, serviceCallback, null);
                }
            }

            /**
             * send message success
             */
            @Override
            public void onMessageAcknowledged(long receivedMsgId) {
                if (AppInstallUtil.isVaultPackage(context)) return;
                long messageId = GroupMessageSender
                        .removePendingMessage(receivedMsgId);
                // Only a positive id does anything: it marks the group message row with flag 3,
                // drops it from the pending cache and notifies the callback.
                if (messageId > 0) {
                    ChatGroupMessageTableOperation.updateUnreadFlagByMsgId(
                            context, messageId,
                            3);
                    PendingMessageCache.pendingMessages.remove(Long.valueOf(messageId));
                    if (serviceCallback != null) {
                        serviceCallback.newCmdMessage();
                    }
                }
            }

            @Override
            public void onGroupMessageReceived(IncomingGroupMessage incomingGroupMessage) {
                if (AppInstallUtil.isVaultPackage(context)) return;
                app.util.Logger.logInfo("processMessage not one2one", "msgId = " + incomingGroupMessage.msg.msgId);
                if (incomingGroupMessage.msg.pUTF8_Meta.length == 0) {
                    return;
                }

                // The group message is wrapped as an IncomingMessage so the one-to-one handlers
                // can take it. msg is the same object in both, so a handler that changes the type
                // changes it for incomingGroupMessage too.
                IncomingMessage incomingMessage = new IncomingMessage();
                incomingMessage.fromUser = incomingGroupMessage.fromUser;
                incomingMessage.msgTimestamp = incomingGroupMessage.msgTimestamp;
                incomingMessage.msg = incomingGroupMessage.msg;
                incomingMessage.msgFlag = incomingGroupMessage.msgFlag;
                int enumMessageType = incomingMessage.msg.enumMsgType;

                // Types 17, 20 and 21 go only to GroupMsgHandler. Every other type goes to
                // IncomingMsgHandler and then GroupManager, in that order.
                if (17 == enumMessageType
                        || 20 == enumMessageType
                        || 21 == enumMessageType) {
                    GroupMsgHandler.onGroupMessage(context, incomingMessage, serviceCallback);
                } else {
                    IncomingMsgHandler.dispatchMessage(context, incomingMessage, serviceCallback, incomingGroupMessage);
                    GroupManager.handleGroupMessage(context, incomingMessage, incomingGroupMessage);
                }

                // the handlers may have changed the type, so read it again
                int dispatchedType = incomingMessage.msg.enumMsgType;
                if (dispatchedType == 1
                        || dispatchedType == 18
                        || dispatchedType == 2
                        || dispatchedType == 5
                        || dispatchedType == 4
                        || dispatchedType == 3
                        || dispatchedType == 60
                        || dispatchedType == 61) {
                    SecretaryAlarms.scheduleFriendNotify();
                    Logger.logInfo("Trace Msg", "receive Group msg  userId = " + incomingGroupMessage.fromUser + " messageType=" + incomingMessage.msg.enumMsgType
                            + " msgId=" + incomingMessage.msg.msgId);
                }
            }
        };

        SessionCallback sessionCallback = new SessionCallback(context);
        callMsgManager = CallMsgManage.getInstance();
        sessionCallback.registerMange(callMsgManager);
    }

    public static Context getContext(MessageDispatcher messageDispatcher) {
        return messageDispatcher.context;
    }

    public static IJucoreServiceCallback getServiceCallback(MessageDispatcher messageDispatcher) {
        return messageDispatcher.serviceCallback;
    }

    public static String getMessageText(IncomingMessage msgBody) {
        String meta = parseMessageText(msgBody);
        return meta;
    }

    /**
     * Reads the meta as JSON and returns the first element of the array under key "2". For
     * example, {"2":["2_0"]} yields "2_0". A missing key, empty array or non-JSON meta returns ""
     * instead of throwing.
     */
    public static String parseMessageText(IncomingMessage msgBody) {
        try {

            DtMessage sdkMessage = msgBody.msg;
            String meta = new String(sdkMessage.pUTF8_Meta);
            JSONObject jsonObject = new JSONObject(meta);
            JSONArray jsonArray = jsonObject.getJSONArray("2");
            return jsonArray.getString(0);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

}
