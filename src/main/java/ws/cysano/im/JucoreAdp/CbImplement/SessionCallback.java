/*
 * Handles session and stream events from the Jucore session layer and decides the next step of
 * call setup. When the walkie-talkie mode is 0, the handlers form a retry loop: a session with
 * reason 0 requests a voice stream, any other reason creates the session again, a created stream
 * is started and its id is given to the walkie-talkie, and a failed stream request is sent again.
 * In the other mode, the static PstnCallManager.pendingAction value decides the path. Some values
 * continue setup here and store the ids in UserSession's statusStore. Other values forward the
 * response in a broadcast bundle. A Handler passed to registHandler receives play-position
 * updates.
 */
package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.analytics.DtAnalytics;
import app.call.intercept.BroadcastSender;
import app.pstn.call.PstnCallHandler;
import app.pstn.call.PstnCallManager;
import app.pstn.call.PstnStreamController;
import app.session.UserSession;
import app.util.Logger;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;
import ws.cysano.im.ui.call.CallMsgManage;

public class SessionCallback implements ISessionCallback {

    /**
     * One shared instance for both getInstance overloads; whichever overload runs first decides
     * whether the context comes from the caller or from UserSession.
     */
    private static SessionCallback instance = null;
    private Context context;
    private Handler uiHandler = null;
    public CallMsgManage callMsgManage;

    public SessionCallback(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to a shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SessionCallback getInstance(Context context) {
        if (instance == null) {
            instance = new SessionCallback(context);
        }
        return instance;
    }



    public SessionCallback() {
        this.context = UserSession.getInstance().getAppContext();
    }

    public static synchronized SessionCallback getInstance() {
        if (instance == null) {
            instance = new SessionCallback();
        }
        return instance;
    }

    @Override
    public boolean OnSessionCreate(SessionResponse sr) {
        Logger.logDebug("kexinVoip", "OnSessionCreate");

        // Mode 0 ignores pendingAction entirely and only loops between session and stream
        // creation.
        if (Jucore.getInstance().getWalkieTalkie().mode == 0) {
            // A reason of 0 leads to stream creation; any other value calls CreateSession(0, null)
            // again, with no limit on retries.
            if (sr.reason == 0) {
                Jucore.getInstance().getSessionInstance()
                        .CreateVoiceStream(null, null);
            } else {
                Jucore.getInstance().getSessionInstance().CreateSession(0, null);
            }

        } else{

            // Only pendingAction 0 continues here; any other value, including 1, is broadcast.
            if (PstnCallManager.pendingAction == 0){
                if(sr.reason == 0){
                    // The session id is saved before the stream request, which passes the stored
                    // streamKey as its third argument.
                    UserSession.getInstance().statusStore.sessionId = sr.sessionId;
                    Jucore.getInstance().getSessionInstance().CreateVoiceStream(null, null, UserSession.getInstance().statusStore.streamKey);
                }else{
                    Jucore.getInstance().getSessionInstance().CreateSession(0, null);
                }
            }else {
                // Receivers of ACTION_CREATE_SESSION read the response under the key
                // "createSession"; SessionResponse must stay Serializable for this.
                Bundle bundle = new Bundle();
                bundle.putSerializable("createSession", sr);
                BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_CREATE_SESSION, context, bundle);
            }
        }

        return true;
    }

    @Override
    public boolean OnSessionJoin(SessionResponse sr) {
        Logger.logDebug("kexinVoip", "OnSessionJoin");

        // Unlike creation, a join is handled here only for pendingAction 1, and the walkie-talkie
        // mode is not checked.
        if (PstnCallManager.pendingAction == 1){

            if (sr.reason == 0) {
                DtAnalytics.trackEventNoLabel("category_tel", "incoming_join_success");
                UserSession.getInstance().statusStore.sessionId = sr.sessionId;
                Jucore.getInstance().getSessionInstance()
                        .CreateVoiceStream(null, null,
                            UserSession.getInstance().statusStore.streamKey);
            } else {
                Logger.logDebug("kexinVoip", "SessionJoin failed");
                DtAnalytics.trackEventNoLabel("category_tel", "incoming_join_fail");
                // A failed join is not retried; it is logged, tracked and passed to
                // PstnCallHandler.
                new PstnCallHandler().postCallStateEight();
            }

        }else {
        // The response goes under the key "joinSession" for ACTION_CALL_RECEIVE_JOINSESSION
        // receivers.
        Bundle bundle = new Bundle();
        bundle.putSerializable("joinSession", sr);
        BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_CALL_RECEIVE_JOINSESSION, context, bundle);
            }
        return true;
    }

    @Override
    public boolean OnSessionClose(int reason) {
        // Close events are acknowledged with true and nothing else is done.
        return true;
    }

    @Override
    public boolean OnStreamCreate(StreamResponse res) {

        Logger.logDebug("kexinVoip", "OnStreamCreate");

        if (Jucore.getInstance().getWalkieTalkie().mode == 0) {

            if (res.result == 0) {
                Jucore.getInstance().getSessionInstance()
                        .StartStream(res.streamID, true);
                Jucore.getInstance().getWalkieTalkie().SetStreamID(res.streamID);
            } else {
                Jucore.getInstance().getSessionInstance()
                        .CreateVoiceStream(null, null);
            }
        } else {

            // Values 0 and 1 share this path; the analytics events are sent only for 1.
            if (PstnCallManager.pendingAction == 0 || PstnCallManager.pendingAction == 1){
                if (res.result == 0){

                    if (PstnCallManager.pendingAction == 1){
                        DtAnalytics.trackEventNoLabel("category_tel", "incoming_call_create_success");
                    }

                    // The stream id and this node's id are written to statusStore before
                    // resetSession runs.
                    UserSession.getInstance().statusStore.streamId = res.streamID;
                    UserSession.getInstance().statusStore.selfNodeId = Jucore.getInstance().getSessionInstance().GetSelfNodeID();

                    new PstnStreamController().resetSession();
                }else{

                    if (PstnCallManager.pendingAction == 1){
                        DtAnalytics.trackEventNoLabel("category_tel", "incoming_call_create_fail");
                    }

                    // The retry passes the stored stream key, as the original request does.
                    Jucore.getInstance().getSessionInstance().CreateVoiceStream(null, null, UserSession.getInstance().statusStore.streamKey);
                }
            }else{
                // For any other pendingAction, the stream response goes under "createStream" to
                // ACTION_CREATE_STREAM receivers.
                Bundle bundle = new Bundle();
                bundle.putSerializable("createStream",res);
                BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_CREATE_STREAM, context, bundle);
            }
        }
        return true;
    }

    @Override
    public boolean OnStreamJoin(StreamResponse res) {
        Logger.logDebug("kexinVoip", "OnStreamJoin");

        // A stream join for pendingAction 0 or 1 starts the streams regardless of the join result;
        // other values broadcast it under "streamJoin".
        if (PstnCallManager.pendingAction == 0 || PstnCallManager.pendingAction == 1){

            new PstnStreamController().startStreams();

        }else {

            Bundle bundle = new Bundle();
            bundle.putSerializable("streamJoin",res);
            BroadcastSender.sendBroadcastWithBundle(BroadcastSender.ACTION_CALL_JOIN_STREAM, context, bundle);
        }
        return true;
    }

    @Override
    public boolean OnStreamClose(StreamCloseResponse res) {
        return true;
    }

    @Override
    public boolean OnNodeRosterAdd(long sessionId, int nodeId, DtNodeInfo node) {
        return true;
    }

    @Override
    public boolean OnNodeRosterUpdate(long sessionId, int nodeId, DtNodeInfo node) {
        return true;
    }

    @Override
    public boolean OnNodeRosterRemove(long sessionId, int nodeId, DtNodeInfo node) {
        return true;
    }

    @Override
    public boolean OnSessionMessageIn(long sessionId, int nodeId, long time, long msgID, DtMessage msg) {
        return true;
    }

    @Override
    public boolean OnStreamRecord(long sessionId, int streamId, int timestamp, byte[] data, int length) {
        return true;
    }

    @Override
    public boolean OnStreamCallStatistics(long streamID, JuCallStatistics stat) {
        // Returns false, unlike the other event handlers here, which return true.
        return false;
    }
    @Override
    public boolean OnWTPlayPositionChange(int positionTime) {

        Logger.logInfo("sessionCallback play position time ", positionTime + " uiHandler = " + uiHandler);

        // Reads the field once so that the null check and the send use the same Handler, even if
        // clearHandler runs in between.
        Handler handler = uiHandler;
        if (handler != null) {
            Message m = handler.obtainMessage();
            // The message carries what 30, arg1 1 and the position in arg2; for example,
            // positionTime 1500 gives arg2 1500.
            m.what = 30;
            m.arg1 = 1;
            m.arg2 = positionTime;

            handler.sendMessage(m);
        }

        return true;
    }

    @Override
    public void clearHandler() {
        uiHandler = null;
    }

    @Override
    public void registHandler(Handler handler) {

        // Replaces any earlier handler, so only the most recently registered one receives position
        // messages.
        uiHandler = handler;
    }

    public void registerMange(CallMsgManage callMsgManage){
        this.callMsgManage=callMsgManage;
    }

}
