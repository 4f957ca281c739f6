package app.pstn.call;

import app.phone.number.CallMessageCodec;
import app.phone.number.PhoneNumberParser;
import app.session.UserSession;
import app.telvivex.protocol.ExtendedTimedRecord;
import app.telvivex.protocol.SessionSnapshot;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ApplyPSTNCallRequestParam;

/**
 * The call screens' and callbacks' side of a private-number call: placing a call (ApplyPSTNCallRequest,
 * then the call request BriveToCallback builds from the answer), answering, refusing, keypad tones.
 * Shares pendingAction and the agent messaging with CallManager.
 */
public class PstnCallManager extends CallManager {

    /** A call pushed while the app was closed: the snapshot is loaded, nothing is answered yet. */
    public void handleInboundCall(ExtendedTimedRecord record) {
        SessionSnapshot env = env();
        if (env == null) {
            env = new SessionSnapshot();
            UserSession.getInstance().statusStore = env;
        }
        prepareEnv(env, record);
    }

    /**
     * Places an outgoing call from the private number localNumber to phoneNumber. The snapshot is
     * replaced; the core's answer arrives in BriveToCallback.OnApplyPSTNCallRequestResponse.
     */
    public boolean callOut(String phoneNumber, String targetCountryCode, String localNumber, String localCountryCode, String emergency) {
        SessionSnapshot env = new SessionSnapshot();
        UserSession.getInstance().statusStore = env;
        env.callType = 0;
        env.calledNumber = phoneNumber;
        env.calledCountryCode = toInt(targetCountryCode);
        fillNumbers(env, localNumber, phoneNumber);
        UserSession.getInstance().getBillingHelper().apCalling = true;
        pendingAction = ACTION_CALL_OUT;

        PhoneNumberParser parser = new PhoneNumberParser();
        ApplyPSTNCallRequestParam param = new ApplyPSTNCallRequestParam();
        param.callerId = UserSession.getInstance().getSettingsStore().userId;
        param.enum_pstn_call_type = 1;
        param.fromCountryCode = toInt(localCountryCode);
        param.targetPhoneNumer = parser.toPstnNumberWithCode(phoneNumber, targetCountryCode);
        param.callerPhoneNumber = parser.toPstnNumberWithCode(localNumber, localCountryCode);
        if (param.targetPhoneNumer == null || param.callerPhoneNumber == null) {
            Logger.logInfo("PstnCallManager", "callOut: number too short");
            new PstnCallHandler().postCallStateSix();
            return false;
        }
        Logger.logInfo("PstnCallManager", "callOut " + emergency);
        long seq = Jucore.getInstance().getMessageInstance().AllocMessageID();
        return Jucore.getInstance().getBriveToInst().ApplyPSTNCallRequest(seq, 0, param);
    }

    /** Sends the encoded call request (k1 msgType) to the agent that the apply answer named. */
    public boolean sendCallRequest(String payload, long msgId, long agentId, long transactionId, int msgType) {
        SessionSnapshot env = env();
        if (env != null) {
            env.pacUserId = agentId;
            env.transactionId = transactionId;
        }
        return send(agentId, payload, msgId, msgType);
    }

    /**
     * Answers the ringing call: the media session is joined first, and SessionCallback's join and
     * stream answers lead to the answer message (dispatchPendingAction).
     */
    public boolean answerCall() {
        pendingAction = ACTION_ANSWER;
        SessionSnapshot env = env();
        UserSession.getInstance().getBillingHelper().apCalling = true;
        return env != null && new PstnStreamController().joinSession(env.sessionId);
    }

    public void refuse() {
        refuseCall(env());
        endCall(false, false);
    }

    /** Keypad tones during a call. */
    public boolean sendPayloadRequest(String payload) {
        SessionSnapshot env = env();
        if (env == null) {
            return false;
        }
        long msgId = allocMessageId();
        return send(env.pacUserId, new CallMessageCodec().encodeText(payload, env.pacUserId, msgId), msgId, 518);
    }

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
