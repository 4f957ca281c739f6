/*
 * Wraps session, roster and stream events in response objects and passes them to handlers held by
 * the Jucore singleton. OnSessionCreate, OnSessionClose, OnStreamCreate and OnStreamClose read the
 * walkie-talkie WTStatus_Recording flag at the moment each event arrives. While it is true, they
 * send the event to the walkie-talkie callback; otherwise they send it to the session callback.
 * Every other event always goes to the session callback. Since the route depends on the flag at
 * that instant, a session created while recording can close after recording stops and reach the
 * other handler. Each method returns the chosen handler's result.
 */
package ws.cysano.im.JucoreAdp.AdaptorToJni.Callback;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public class SessionAdpCallback {
	
	public boolean OnSessionJoin (long sessionID, int enumResult) {
		SessionResponse response = new SessionResponse();
		response.sessionId = sessionID;
		// The numeric result code is stored in the response's reason field.
		response.reason = enumResult;
		// Joins are never routed to the walkie-talkie callback, even while recording.
		return Jucore.getInstance().getSessionCallback().OnSessionJoin(response);
	}
	
	public boolean OnSessionCreate (long sessionID, int enumResult) {
		SessionResponse response = new SessionResponse();
		response.sessionId = sessionID;
		response.reason = enumResult;
		// The flag is read again on every call, so changing it switches routing from the next
		// event on.
		if (Jucore.getInstance().getWalkieTalkie().WTStatus_Recording == true)
			return Jucore.getInstance().getWalkieTalkieCallback().OnSessionCreate(response);
		else
			return Jucore.getInstance().getSessionCallback().OnSessionCreate(response);
	}
	
	public boolean OnSessionClose (int reason) {

		if (Jucore.getInstance().getWalkieTalkie().WTStatus_Recording == true)
		return Jucore.getInstance().getWalkieTalkieCallback().OnSessionClose(reason);
		else
		return Jucore.getInstance().getSessionCallback().OnSessionClose(reason);
	}
	
	public boolean OnSessionMessageIn (long sessionID, int enumAddressType, long fromIDorAccountID, long toID,
									   long msgId, int enumSessionMsgType, int msgSubType, long msgTimestamp, 
									   byte[] pUTF8_Content, long msgMetaLen, byte[] pUTF8_Meta) {
		DtMessage msg = new DtMessage();

		msg.msgId = msgId;
		msg.enumMsgType = enumSessionMsgType;
		msg.msgSubType = msgSubType;
		// The content length is derived from the array rather than passed in; a null array gives
		// 0, while msgMetaLen is taken as given.
		msg.msgContentLen = (pUTF8_Content == null) ? 0 : pUTF8_Content.length;
		msg.pUTF8_Content = pUTF8_Content;
		msg.msgMetaLen = msgMetaLen;
		msg.pUTF8_Meta = pUTF8_Meta;
		
		return Jucore.getInstance().getSessionCallback().OnSessionMessageIn(sessionID, enumAddressType, fromIDorAccountID, toID, msg);
	}
	
	public boolean OnNodeRosterAdd (long nodeId, int enumNodeType, DtNodeInfo nodeInfo) {
		return Jucore.getInstance().getSessionCallback().OnNodeRosterAdd(nodeId, enumNodeType, nodeInfo);
	}
	
	public boolean OnNodeRosterUpdate (long nodeId, int enumNodeType, DtNodeInfo nodeInfo) {
		return Jucore.getInstance().getSessionCallback().OnNodeRosterUpdate(nodeId, enumNodeType, nodeInfo);
	}	
	
	public boolean OnNodeRosterRemove (long nodeId, int enumNodeType, DtNodeInfo nodeInfo) {
		return Jucore.getInstance().getSessionCallback().OnNodeRosterRemove(nodeId, enumNodeType, nodeInfo);
	}
	
	public boolean OnStreamCallStatistics(long streamID, int[] values) {
		// The values array needs at least sixteen entries in this fixed order: transfer mode, up
		// and down protocol types, five p2p figures, five cloud figures, then tracking time.
		JuCallStatistics statistics = new JuCallStatistics();
		statistics.enum_stream_Transfer_Mode = values[0];
		statistics.enum_stream_protocol_type_TransferUp = values[1]; //up transfer type
		statistics.enum_stream_protocol_type_TransferDown = values[2]; //down transfer type
		statistics.p2p_averageJitterMs = values[3];
		statistics.p2p_maxJitterMs = values[4];
		statistics.p2p_packetLossRate = values[5];
		statistics.p2p_avergagePacketLossRate = values[6];
		statistics.p2p_averageRoundTripMs = values[7];
		statistics.p2p_averageSequenceNumReceived = values[8];
		statistics.cloud_averageJitterMs = values[9];
		statistics.cloud_maxJitterMs = values[10];
		statistics.cloud_packetLossRate = values[11];
		statistics.cloud_avergagePacketLossRate = values[12];
		statistics.cloud_averageRoundTripMs = values[13];
		statistics.cloud_averageSequenceNumReceived = values[14];
		statistics.trackingTime = values[15];
		return Jucore.getInstance().getSessionCallback().OnStreamCallStatistics(streamID, statistics);
	}
	
	public boolean OnStreamCreate (int result, long streamID, Object cookie) {

		// The cookie object is passed back untouched so the handler can match this response to its
		// own request.
		StreamResponse response = new StreamResponse();
		response.result = result;
		response.streamID = streamID;
		response.cookie = cookie;
		if (Jucore.getInstance().getWalkieTalkie().WTStatus_Recording == true)
			return Jucore.getInstance().getWalkieTalkieCallback().OnStreamCreate(response);
		else
			return Jucore.getInstance().getSessionCallback().OnStreamCreate(response);
	}
	
	public boolean OnStreamJoin (int result, long streamID, Object cookie) {
		StreamResponse response = new StreamResponse();
		response.result = result;
		response.streamID = streamID;
		response.cookie = cookie;
		// Like OnSessionJoin, stream joins always go to the session callback whatever the
		// recording state.
		return Jucore.getInstance().getSessionCallback().OnStreamJoin(response);
	}
	
	public boolean OnStreamClose (long streamID, int enumCloseReason) {
		StreamCloseResponse response = new StreamCloseResponse();
		response.streamID = streamID;
		response.reason = enumCloseReason;
		if (Jucore.getInstance().getWalkieTalkie().WTStatus_Recording == true)
			return Jucore.getInstance().getWalkieTalkieCallback().OnStreamClose(response);
		else
			return Jucore.getInstance().getSessionCallback().OnStreamClose(response);
	}
	
	public boolean OnStreamRecord (long streamID, int start, int end, byte[] pLocalURL, int size) {
		// Arguments pass straight through; the local URL stays a raw byte array.
		return Jucore.getInstance().getSessionCallback().OnStreamRecord(streamID, start, end, pLocalURL, size);
	}
	
	public boolean OnWTPlayPositionChange(int position){
		return Jucore.getInstance().getSessionCallback().OnWTPlayPositionChange(position);
	}
}
