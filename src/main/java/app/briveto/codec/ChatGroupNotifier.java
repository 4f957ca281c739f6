package app.briveto.codec;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import app.telvivex.db.BriveToStore;
import app.telvivex.gateway.GatewayInfo;
import app.telvivex.gateway.TelviVexGateway;
import app.telvivex.sms.timeout.SmsTimeoutTask;
import app.util.Logger;
import app.util.TextUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.model.messages.ChatGroupMessage;

/**
 * Sends a text from a private number to a phone number through the number's SMS gateway: the
 * text is encoded by BriveToEncoder and goes to the primary gateway (the backup when there is no
 * primary) as a type-50 message whose meta is {"k1": 561, "info": ...}, the form incoming texts
 * arrive in. The message id waits in SmsTimeoutTask.pendingMsgIds for the gateway's 562 status
 * report; the timeout task marks it failed when none comes. A text whose gateway is not known yet
 * waits for the gateway's answer.
 */
public class ChatGroupNotifier {

    public static final int SMS_CODE = 561;
    public static final long SMS_TIMEOUT = 60 * 1000L;
    public static Timer timer;

    /** A message the user typed in a private-number chat: the chat's owner is the private number. */
    public static boolean notifyMessage(String phone, String groupOwnerId, Context context, ChatGroupMessage message) {
        if (message == null) {
            return false;
        }
        return sendMessage(phone, message.message, message.jucoreMsgId, groupOwnerId, message.messageType, "", context);
    }

    public static boolean sendMessage(String targetNumber, String text, long msgId, String myNumber, int type, String name, Context context) {
        if (TextUtil.isEmpty(targetNumber) || TextUtil.isEmpty(myNumber)) {
            return false;
        }
        // A text still without gateway or status report when the time is up is marked failed and
        // the gateway reset.
        SmsTimeoutTask.pendingMsgIds.add(msgId);
        if (timer == null) {
            timer = new Timer("private-sms-timeout", true);
        }
        timer.schedule(new SmsTimeoutTask(msgId, context, targetNumber, myNumber), SMS_TIMEOUT);
        // it waits for its gateway (asked for when none is stored) and goes out with it
        Object[] send = {targetNumber, text, msgId, myNumber, type, name};
        synchronized (waiting) {
            waiting.add(send);
        }
        new TelviVexGateway().requestGatewayForNumber(myNumber, myNumber, targetNumber);
        sendWaiting();
        synchronized (waiting) {
            return !waiting.contains(send);
        }
    }

    /** texts waiting for their gateway: targetNumber, text, msgId, myNumber, type, name */
    public static final List<Object[]> waiting = new ArrayList<>();

    /**
     * A gateway answer was stored (BriveToCallback.OnGetSMSGatewayResponse): the texts that waited
     * for theirs and have not timed out go out now.
     */
    public static void sendWaiting() {
        synchronized (waiting) {
            for (Iterator<Object[]> it = waiting.iterator(); it.hasNext(); ) {
                Object[] send = it.next();
                TelviVexGateway gateway = new TelviVexGateway();
                BriveToStore.loadGatewayByData(PhoneNumberUtils.keepDigits((String) send[0]), gateway,
                        PhoneNumberUtils.keepDigits((String) send[3]));
                if (!SmsTimeoutTask.pendingMsgIds.contains((Long) send[2]) || send(gateway, send)) {
                    it.remove();
                }
            }
        }
    }

    /** sends the text to the gateway; false when there is none yet */
    public static boolean send(TelviVexGateway gateway, Object[] send) {
        String targetNumber = (String) send[0];
        String text = (String) send[1];
        long msgId = (Long) send[2];
        String myNumber = (String) send[3];
        String name = (String) send[5];
        long gatewayUser = gateway.gatewayTime != 0 ? gateway.gatewayTime : gateway.gatewayId;

        GatewayInfo info = new GatewayInfo();
        info.setType((Integer) send[4]);
        info.setPhoneNumber(myNumber);
        info.setTargetNumber(targetNumber);
        info.setText(text == null ? "" : text);
        info.setLabel("");
        info.setName(name == null ? "" : name);
        info.setSignature("");
        String encoded = BriveToEncoder.serializeToBase64(info, msgId);
        if (encoded == null || gatewayUser == 0) {
            Logger.logInfo("ChatGroupNotifier", "no gateway yet for " + myNumber + ", msgId = " + msgId);
            return false;
        }
        try {
            JSONObject meta = new JSONObject();
            meta.put("k1", SMS_CODE);
            meta.put("info", encoded);
            DtMessage msg = new DtMessage();
            msg.msgId = msgId;
            msg.enumMsgType = 50;
            msg.pUTF8_Meta = meta.toString().getBytes();
            msg.msgMetaLen = msg.pUTF8_Meta.length;
            Jucore.getInstance().getMessageInstance().SendMsgToUser(gatewayUser, msg, 1536);
        } catch (Exception e) {
            Logger.logError("ChatGroupNotifier", "send failed " + e.getMessage());
        }
        return true;
    }
}
