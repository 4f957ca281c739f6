/*
 * Receives message events from the Jucore message layer and routes them into the app. An offline
 * indication triggers a request for all stored messages. Incoming direct and group messages pass a
 * duplicate check in RecentKeyCache before reaching the listener held in
 * MessageDispatcher.groupMessageListener. Delivery acknowledgements clear the message from
 * MsgCache and then notify that listener, and web offline messages go to SecretaryMessageHandler.
 * When the listener is null, incoming messages are logged and dropped.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.content.Intent;

import app.message.listener.MessageListener;
import app.call.intercept.MessageDispatcher;
import app.session.UserSession;
import message.cache.MsgCache;
import app.secretary.SecretaryMessageHandler;
import app.util.AppInstallUtil;
import app.util.Logger;
import app.util.RecentKeyCache;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtWebMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.ui.chat.secretary.ServerSecretaryActivity;

public class MessageCallback implements IMessageCallback {

    public boolean OnOfflineMessageIndication(int nMsgCount) {
        Logger.logDebug("OnOfflineMessageIndication", "nMsgCount = " + nMsgCount);
        // A zero or negative count sends no request.
        if (nMsgCount > 0) {
            Jucore.getInstance().getMessageInstance().RequestAllMessage();
        }
        return true;
    }

    public boolean OnMessageIn(IncomingMessage msg) {
        if (msg == null) {
            Logger.logInfo("OnMessageIn", "msg is null");
            return true;
        }
        Logger.logInfo("OnMessageIn", "from:" + msg.fromUser.userID + ", to:" + msg.touId + ", msgType:" + msg.msg.enumMsgType + ", msgSubType:" + msg.msg.msgSubType + ", msgId:" + msg.msg.msgId + ", msgFlag:" + msg.msgFlag);

        //message dedup and filtering; messages of type 101 are never dropped as duplicates
        if (RecentKeyCache.checkAndRecord(msg.msg.msgId, msg.fromUser.userID) && msg.msg.enumMsgType != 101) {
            Logger.logInfo("OnMessageIn", "msg duplicated, ignored!");
            return true;
        }

        // Direct messages are also delivered through MessageDispatcher.groupMessageListener, the
        // same field read by the group and acknowledgement paths.
        MessageListener listener = MessageDispatcher.groupMessageListener;
        // With no listener the message is dropped but true is still returned, whereas
        // OnGroupMessageIn returns false in the same case.
        if (listener == null) {
            Logger.logInfo("OnMessageIn", "messageListener is null: ");
            return true;
        }

        listener.onMessageReceived(msg);

        return true;
    }

    public boolean OnGroupMessageIn(IncomingGroupMessage grpMsg) {
        if (grpMsg == null) {
            Logger.logInfo("OnGroupMessageIn", "msg is null");
            return true;
        }
        Logger.logInfo("OnGroupMessageIn", "from:" + grpMsg.fromUser.userID + ", toGroup:" + grpMsg.toGroupID + ", myId:" + Jucore.myUserId
                + ", msgType:" + grpMsg.msg.enumMsgType + ", msgSubType:" + grpMsg.msg.msgSubType + ", msgId:" + grpMsg.msg.msgId + ", msgFlag:" + grpMsg.msgFlag);
        //message dedup and filtering
        if (RecentKeyCache.checkAndRecord(grpMsg.msg.msgId, grpMsg.fromUser.userID)) {
            Logger.logInfo("OnGroupMessageIn", "msg duplicated, ignored!");
            return true;
        }

        MessageListener groupMessageListener = MessageDispatcher.groupMessageListener;
        if (groupMessageListener == null) {
            Logger.logInfo("OnGroupMessageIn", "messageListener is null: ");
            return false;
        }

        groupMessageListener.onGroupMessageReceived(grpMsg);
        return true;
    }

    public boolean OnMessageDeliverAckConfirm(long msgIdToConfirm) {
        Logger.logInfo("OnMessageDeliverAckConfirm", "msgIdtobeConfirm:" + msgIdToConfirm);

        // The cache entry is removed before the listener check, so it is cleared even when no
        // listener is set and false is returned.
        MsgCache.removeMsg(msgIdToConfirm);

        MessageListener groupMessageListener = MessageDispatcher.groupMessageListener;
        if (groupMessageListener == null) {
            return false;
        }
        groupMessageListener.onMessageAcknowledged(msgIdToConfirm);
        return true;
    }

    public boolean OnGetWebOfflineMessage(long lastQueryTime, int count, Vector<DtWebMessage> dtWebMessages, CommonCmdResponse response) {
        Context context = UserSession.getInstance().getAppContext();
        // Without an app context nothing is processed and false is returned.
        if (context != null) {
            // In the vault package, messages are collected into secretary items. If any items
            // result, ServerSecretaryActivity is started with them as the list extra and from set
            // to pushAfterLogin.
            if(AppInstallUtil.isVaultPackage(context)) {
                if(dtWebMessages != null && !dtWebMessages.isEmpty()) {
                    SecretaryMessageHandler handler = new SecretaryMessageHandler();
                    handler.collectItems(dtWebMessages);
                    if(handler.items.size() > 0) {
                        Intent intent = new Intent();
                        intent.setClass(context, ServerSecretaryActivity.class);
                        intent.putExtra("list", handler.items);
                        intent.putExtra("from", "pushAfterLogin");
                        // Android requires this flag to start an activity from a context that is
                        // not an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
                // Only the vault branch returns true; other packages return false even after their
                // subscription messages are processed.
                return true;
            }else {
                if (dtWebMessages != null && !dtWebMessages.isEmpty()) {
                    new SecretaryMessageHandler().processSubscriptionMessages(dtWebMessages, context);
                }
            }
            return false;
        }
        return false;
    }
}
