package app.pstn.call;

import org.json.JSONObject;

import app.phone.PhoneNumberUtils;
import app.phone.number.CallMessageCodec;
import app.session.UserSession;
import app.telvivex.protocol.BaseExtraRecord;
import app.telvivex.protocol.CompactRecord;
import app.telvivex.protocol.DetailedRecord;
import app.telvivex.protocol.ExtendedRecord;
import app.telvivex.protocol.ExtendedTimedRecord;
import app.telvivex.protocol.NumberRecord;
import app.telvivex.protocol.RangeRecord;
import app.telvivex.protocol.SessionSnapshot;
import app.telvivex.protocol.TimedRecord;
import app.telvivex.protocol.TimingRecord;
import app.util.Logger;
import j.a.a.g.model.CallState;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;

/**
 * Call control for the private-number (PSTN) call held in the session's statusStore. Every
 * message goes to the PSTN agent as a service message (type 50) whose meta is {"k1": type,
 * "info": payload}, the form PstnCallHandler reads on the way in.
 */
public class CallManager {

    /**
     * What waits for the media session: 0 an outgoing call (the invite), 1 answering an incoming
     * one, 99999 nothing. SessionCallback reads it to pick the caller's or the receiver's path.
     */
    public static int pendingAction = 99999;

    public static final int ACTION_CALL_OUT = 0;
    public static final int ACTION_ANSWER = 1;
    public static final int CTRL_REFUSE = 2;
    public static final int CTRL_ASK_CALL_ME = 3;

    public final SessionSnapshot env() {
        return UserSession.getInstance().statusStore;
    }

    /** Fills a snapshot from an inbound call: toId is the private number, fromId the caller. */
    public void prepareEnv(SessionSnapshot env, ExtendedTimedRecord record) {
        env.sessionId = record.sessionId;
        env.pacUserId = record.peerId;
        env.callType = 1;
        fillNumbers(env, String.valueOf(record.toId), String.valueOf(record.fromId));
    }

    public void loadStatusStore(ExtendedTimedRecord record) {
        prepareEnv(env(), record);
    }

    public void fillCancelledCall(SessionSnapshot env, TimedRecord record) {
        env.sessionId = record.callId;
        env.callType = 2;
        fillNumbers(env, String.valueOf(record.toId), String.valueOf(record.fromId));
    }

    public final void fillNumbers(SessionSnapshot env, String privateNumber, String peerNumber) {
        env.telviVex = privateNumber;
        env.peerNumber = peerNumber;
        env.label = privateNumber;
        env.name = peerNumber;
        env.privateCountryCode = (short) PhoneNumberUtils.getCountryCode(privateNumber);
        env.peerCountryCode = (short) PhoneNumberUtils.getCountryCode(peerNumber);
        env.mode = env.privateCountryCode;
        env.status = env.peerCountryCode;
    }

    public void refuseCall(SessionSnapshot env) {
        sendCtrl(env, CTRL_REFUSE);
    }

    public void rejectIncomingCall() {
        refuseCall(env());
    }

    public void sendAskCallMe() {
        sendCtrl(env(), CTRL_ASK_CALL_ME);
    }

    public final void sendCtrl(SessionSnapshot env, int action) {
        if (env == null) {
            return;
        }
        CompactRecord record = new CompactRecord();
        record.callId = env.sessionId;
        record.peerId = env.pacUserId;
        record.action = (byte) action;
        long msgId = allocMessageId();
        send(env.pacUserId, new CallMessageCodec().encodeCallCtrl(record, msgId), msgId, 517);
    }

    /** Sends the answer for the ringing call; the media session follows in the 513 reply. */
    public void sendAnswer() {
        SessionSnapshot env = env();
        if (env == null) {
            return;
        }
        ExtendedRecord record = new ExtendedRecord();
        record.callId = env.sessionId;
        record.peerId = env.pacUserId;
        record.sessionId = env.sessionId;
        record.callState = 1;
        record.mediaSsrc = env.streamId;
        long msgId = allocMessageId();
        send(env.pacUserId, new CallMessageCodec().encodeAnswerCall(record, msgId), msgId, 512);
    }

    public void sendCallInvite() {
        SessionSnapshot env = env();
        if (env == null) {
            return;
        }
        DetailedRecord record = new DetailedRecord();
        record.callId = env.sessionId;
        record.peerId = env.pacUserId;
        record.sessionId = env.sessionId;
        record.callType = (byte) env.callType;
        record.timestamp = System.currentTimeMillis();
        record.mediaSsrc = env.streamId;
        long msgId = allocMessageId();
        send(env.pacUserId, new CallMessageCodec().encodeCallInvite(record, msgId), msgId, 511);
    }

    public void sendCallResultAck(NumberRecord response) {
        sendAck(response.callId, response.resultCode);
    }

    public void sendRingNotificationAck(TimingRecord record) {
        sendAck(record.callId, 0);
    }

    public final void sendAck(long callId, int ackCode) {
        SessionSnapshot env = env();
        if (env == null) {
            return;
        }
        RangeRecord record = new RangeRecord();
        record.callId = callId;
        record.ackCode = ackCode;
        long msgId = allocMessageId();
        send(env.pacUserId, new CallMessageCodec().encodeCallAck(record, msgId), msgId, 519);
    }

    /**
     * Ends the call: tells the agent when notifyPeer is set, leaves the media session when
     * teardown is set, and clears the calling flags.
     */
    public void endCall(boolean notifyPeer, boolean teardown) {
        SessionSnapshot env = env();
        if (env != null && notifyPeer) {
            BaseExtraRecord record = new BaseExtraRecord();
            record.callId = env.sessionId;
            record.peerId = env.pacUserId;
            long msgId = allocMessageId();
            send(env.pacUserId, new CallMessageCodec().encodeEndCall(record, msgId), msgId, 515);
        }
        if (env != null && teardown) {
            new PstnStreamController().teardownSession();
        }
        CallState state = UserSession.getInstance().getBillingHelper();
        state.apCalling = false;
        state.inCall = false;
        pendingAction = 99999;
    }

    /** Runs the action that waited for the media session once its stream is up. */
    public void dispatchPendingAction() {
        if (pendingAction == ACTION_ANSWER) {
            sendAnswer();
        } else if (pendingAction == ACTION_CALL_OUT) {
            sendCallInvite();
        }
    }

    public final long allocMessageId() {
        return Jucore.getInstance().getMessageInstance().AllocMessageID();
    }

    /** Wraps a codec payload in a type-50 service message to the agent. */
    public final boolean send(long agentId, String payload, long msgId, int type) {
        if (payload == null || agentId == 0) {
            Logger.logInfo("CallManager", "send skipped, type:" + type + " agent:" + agentId);
            return false;
        }
        try {
            JSONObject meta = new JSONObject();
            meta.put("k1", type);
            meta.put("info", payload);
            DtMessage msg = new DtMessage();
            msg.enumMsgType = 50;
            msg.msgId = msgId;
            msg.pUTF8_Meta = (meta.toString() + "\0").getBytes();
            msg.msgMetaLen = msg.pUTF8_Meta.length;
            msg.msgContentLen = 0;
            return Jucore.getInstance().getMessageInstance().SendMsgToUser(agentId, msg, 768);
        } catch (Exception e) {
            Logger.logError("CallManager", "send failed " + e.getMessage());
            return false;
        }
    }
}
