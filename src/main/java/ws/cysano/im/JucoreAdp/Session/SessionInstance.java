/*
 * Implements the session and voice-stream interface, forwarding most calls to the adapter API from
 * Jucore.getInstance().getJucoreAdpApi(), which is looked up on each call with no state held here.
 * Session lifecycle, stream control and messaging pass straight through with their arguments
 * unchanged. The two statistics methods receive flat long arrays from the adapter and copy them by
 * position into JuNetworkStatistics or JuPacketStatistics. That index layout is therefore a
 * contract shared with the adapter side, and a shift on either side misassigns every later field.
 */
package ws.cysano.im.JucoreAdp.Session;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuPacketStatistics;

public class SessionInstance implements ISessionInstance {

	@Override
	public boolean Close() {
		return Jucore.getInstance().getJucoreAdpApi().Close();
	}

	@Override
	public boolean CreateSession(long sessionId, DtNodeInfo higherAsynchronousThreads) {
		return Jucore.getInstance().getJucoreAdpApi().CreateSession(sessionId, higherAsynchronousThreads);
	}

	@Override
	public long CreateVoiceStream(Object player, byte[] userKey) {
		return Jucore.getInstance().getJucoreAdpApi().CreateVoiceStream(player, userKey);
	}

	/**
	 * Copies a positional array of at least 31 values. Indices 0–4 fill the transfer-mode,
	 * protocol and host/conference fields, 5–10 the p2p fields, 11–16 the cloud fields and 17–30
	 * the neteq fields. A shorter array throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public JuNetworkStatistics GetNetworkStatistics(long streamID, boolean isReceivedStatis) {
		JuNetworkStatistics result = new JuNetworkStatistics();

		// No null or length check is made on the returned array, so a null reply throws
		// NullPointerException at the first index read.
		long[] statis = Jucore.getInstance().getJucoreAdpApi().GetNetworkStatistics(streamID, isReceivedStatis);

		// Indices 0 to 29 are narrowed with (int) casts, which keep only the low 32 bits. For
		// example, a value of 4294967297 (2^32 + 1) would arrive as 1.
		result.enum_stream_Transfer_Mode                  = (int)statis[0];
		result.enum_stream_protocol_type_TransferUp       = (int)statis[1];
		result.enum_stream_protocol_type_TransferDown     = (int)statis[2];
		result.is_host                                                   = (int)statis[3];
		result.is_in_conference                                          = (int)statis[4];
		result.p2p_averageJitterMs                      = (int)statis[5];
		result.p2p_maxJitterMs                          = (int)statis[6];
		result.p2p_packetLossRate                       = (int)statis[7];
		result.p2p_avergagePacketLossRate               = (int)statis[8];
		result.p2p_averageRoundTripMs                   = (int)statis[9];
		result.p2p_averageSequenceNumReceived           = (int)statis[10];

		result.cloud_averageJitterMs                      = (int)statis[11];
		result.cloud_maxJitterMs                          = (int)statis[12];
		result.cloud_packetLossRate                       = (int)statis[13];
		result.cloud_avergagePacketLossRate               = (int)statis[14];
		result.cloud_averageRoundTripMs                   = (int)statis[15];
		result.cloud_averageSequenceNumReceived           = (int)statis[16];

		//network equalizer statistics
		result.neteq_avgWaitingTimeMs                     = (int)statis[17];
		result.neteq_medianWaitingTimeMs                  = (int)statis[18];
		result.neteq_minWaitingTimeMs                     = (int)statis[19];
		result.neteq_maxWaitingTimeMs                     = (int)statis[20];
		result.neteq_packetLossRate                       = (int)statis[21];
		result.neteq_discardRate                          = (int)statis[22];
		result.neteq_currentExpandRate                    = (int)statis[23];
		result.neteq_currentPreemptiveRate                = (int)statis[24];
		result.neteq_currentAccelerateRate                = (int)statis[25];
		result.neteq_currentBufferSize                    = (int)statis[26];
		result.neteq_preferredBufferSize                  = (int)statis[27];
		result.neteq_currentJitterMs                      = (int)statis[28];
		result.neteq_currentPeakJitterPkts                = (int)statis[29];
		// Index 30 is copied without a cast, so unlike the entries above it keeps its full 64-bit
		// value.
		result.neteq_timeStampOfNexPlay                   = statis[30];
		return result;
	}

	@Override
	public JuPacketStatistics GetPacketStatistics(long streamID) {
		JuPacketStatistics result = new JuPacketStatistics();
		// Expects at least four entries, in the order average jitter, max jitter, lost packets and
		// lost-packet rate. All four are copied as long without narrowing.
		long[] statis = Jucore.getInstance().getJucoreAdpApi().GetPacketStatistics(streamID);

		result.averageJitterMs = statis[0];
		result.maxJitterMs = statis[1];
		result.lostPackets = statis[2];
		result.lostPacketRate = statis[3];

		return result;
	}

	@Override
	public boolean GetPlayDelayEstimate(long streamID, int playDelayMS) {
		return Jucore.getInstance().getJucoreAdpApi().GetPlayDelayEstimate(streamID, playDelayMS);
	}

	@Override
	public int GetSelfNodeID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSelfNodeID();
	}

	@Override
	public long GetSelfUserID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSelfUserID();
	}

	@Override
	public long GetSessionID() {
		return Jucore.getInstance().getJucoreAdpApi().GetSessionID();
	}

	@Override
	public int GetVoiceVolume(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().GetVoiceVolume(streamID);
	}

	@Override
	public boolean JoineSession(long sessionID, DtNodeInfo nodeInfo) {
		return Jucore.getInstance().getJucoreAdpApi().JoineSession(sessionID, nodeInfo);
	}

	@Override
	public boolean LeaveSession(ISessionInstance call) {
		return Jucore.getInstance().getJucoreAdpApi().LeaveSession();
	}

	@Override
	public boolean LeaveStream(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().LeaveStream(streamID);
	}

	@Override
	public boolean PauseStream(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().PauseStream(streamID);
	}

	@Override
	public boolean QueryRoutePath(String jsonIpInfo) {
		return Jucore.getInstance().getJucoreAdpApi().QueryRoutePath(jsonIpInfo);
	}

	@Override
	public boolean SendMessage(DtMessage msg, int userID) {
		// Unpacks DtMessage into positional arguments (id, type, subtype, content length, content,
		// meta length, meta), followed by the target userID. The length fields are passed as
		// stored rather than recomputed from the content, and a null msg throws
		// NullPointerException.
		return Jucore.getInstance().getJucoreAdpApi().SendMessage(msg.msgId, msg.enumMsgType, msg.msgSubType, msg.msgContentLen, msg.pUTF8_Content, msg.msgMetaLen, msg.pUTF8_Meta, userID);
	}

	@Override
	public boolean SetNodeInfo(DtNodeInfo higherAsynchronousThreads) {
		return Jucore.getInstance().getJucoreAdpApi().SetNodeInfo(higherAsynchronousThreads);
	}

	@Override
	public boolean SetPlayoutMode(long streamID, boolean onSpeaker) {
		return Jucore.getInstance().getJucoreAdpApi().SetPlayoutMode(streamID, onSpeaker);
	}

	@Override
	public boolean SetStreamTransferMode(long transferMode) {
		return Jucore.getInstance().getJucoreAdpApi().SetStreamTransferMode(transferMode);
	}

	@Override
	public boolean StartStream(long streamID, boolean bSpeaker) {
		return Jucore.getInstance().getJucoreAdpApi().StartStream(streamID, bSpeaker);
	}

	@Override
	public boolean StopStream(long streamID) {
		return Jucore.getInstance().getJucoreAdpApi().StopStream(streamID);
	}

	/**
	 * All eight arguments go through unchanged and in this order. skipBytes and variableBlockSize
	 * are both longs and beResume and bedtime are both booleans, so a swap within either pair
	 * compiles silently.
	 */
	@Override
	public boolean SubscribeVoiceStream(long streamID, long prevStreamID, Object player, byte[] userKey, long skipBytes, long variableBlockSize, boolean beResume, boolean bedtime) {
		return Jucore.getInstance().getJucoreAdpApi().SubscribeVoiceStream(streamID, prevStreamID, player, userKey, skipBytes, variableBlockSize, beResume, bedtime);
	}

	@Override
	public boolean setStreamProtocolType(long protocolType) {
		return Jucore.getInstance().getJucoreAdpApi().setStreamProtocolType(protocolType);
	}

	@Override
	public boolean SendCallSignal (long peerNodeID, DtMessage msg) {
		return true;
	}

	/**
	 * This overload takes a codec id and calls the adapter's separate CreateVoiceStreamWithCodec
	 * entry point. The two-argument form above calls CreateVoiceStream with no codec argument.
	 */
	@Override
	public long CreateVoiceStream(Object player, byte[] userKey, int voiceCodec) {
		return Jucore.getInstance().getJucoreAdpApi().CreateVoiceStreamWithCodec(player, userKey, voiceCodec);
	}
}
