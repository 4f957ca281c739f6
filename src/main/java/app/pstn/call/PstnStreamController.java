/*
 * Drives the Jucore session that carries a PSTN call's audio, using stream ids kept in the shared
 * statusStore snapshot: one in its balance field and one in endTime. createSession and joinSession
 * open a session and need no snapshot. subscribeVoiceStream records endTime, remainSec and expiry,
 * then subscribes. startStreams starts both streams, and teardownSession stops and leaves them
 * before leaving the session. Every method that reads statusStore needs it set first.
 */
package app.pstn.call;

import app.telvivex.protocol.SessionSnapshot;
import app.session.UserSession;

import ws.cysano.im.JucoreAdp.Jucore;

public class PstnStreamController {

    public boolean streamActive_ = false;

    public void startStreams() {
        SessionSnapshot env = UserSession.getInstance().statusStore;
        long balanceStreamId = env.balance;
        long activeStreamId = env.endTime;
        Jucore.getInstance().getSessionInstance().StartStream(balanceStreamId, false);
        Jucore.getInstance().getSessionInstance().StartStream(activeStreamId, false);
        // When the pending action is 1, starting the streams also marks the receiving side
        // established and posts state 2 through PstnCallHandler.
        if (CallManager.pendingAction == 1) {
            PstnCallHandler handler = new PstnCallHandler();
            handler.markReceiverEstablished();
        }
    }

    /**
     * Delegates entirely to CallManager.dispatchPendingAction.
     */
    public void resetSession() {
        CallManager callManager = new CallManager();
        callManager.dispatchPendingAction();
    }

    public void teardownSession() {
        SessionSnapshot env = UserSession.getInstance().statusStore;

        long endStreamId = env.endTime;
        long balanceStreamId = env.balance;

        // A zero id is skipped, so a stream that was never set is not stopped. Each stream is
        // stopped before it is left, and the session is left last.
        if (endStreamId != 0) {
            Jucore.getInstance().getSessionInstance().StopStream(endStreamId);
            Jucore.getInstance().getSessionInstance().LeaveStream(endStreamId);
        }

        if (balanceStreamId != 0) {
            Jucore.getInstance().getSessionInstance().StopStream(balanceStreamId);
            Jucore.getInstance().getSessionInstance().LeaveStream(balanceStreamId);
        }

        Jucore.getInstance().getSessionInstance().LeaveSession(null);
    }

    public boolean createSession() {
        // The boolean from CreateSession is returned as is.
        boolean status = Jucore.getInstance().getSessionInstance().CreateSession(0L, null);
        return status;
    }

    public boolean joinSession(long sessionId) {
        boolean status = Jucore.getInstance().getSessionInstance().JoineSession(sessionId, null);
        return status;
    }

    public void subscribeVoiceStream(long endTime, long remainSec, long deadline) {
        SessionSnapshot callEnv = UserSession.getInstance().statusStore;
        // The snapshot is written before subscribing, so teardownSession and startStreams later
        // find the same endTime id.
        callEnv.endTime = endTime;
        callEnv.remainSec = remainSec;
        callEnv.expiry = deadline;

        if (UserSession.getInstance() == null) {
            Jucore.getInstance().getSessionInstance().LeaveSession(null);
        } else {
            long selfUserId = Jucore.getInstance().getSessionInstance().GetSelfUserID();
            Jucore.getInstance().getSessionInstance().SubscribeVoiceStream(selfUserId, endTime, null, null, remainSec, deadline, false, false);
        }
    }

    /**
     * Pausing and resuming affect only the stream whose id is in balance; the endTime stream keeps
     * running.
     */
    public void setRemoteStreamPaused(boolean isPaused) {
        if (isPaused) {
            Jucore.getInstance().getSessionInstance().StopStream(UserSession.getInstance().statusStore.balance);
        } else {
            Jucore.getInstance().getSessionInstance().StartStream(UserSession.getInstance().statusStore.balance, false);
        }
    }

}
