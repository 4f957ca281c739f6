package ws.cysano.im.JucoreAdp.Session;

import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuNetworkStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuPacketStatistics;

public interface ISessionInstance {
	public boolean Close();
	public boolean CreateSession(long sessionId, DtNodeInfo higherAsynchronousThreads);
	public long CreateVoiceStream(Object player, byte[] userKey);
	public JuNetworkStatistics GetNetworkStatistics(long streamID, boolean isReceivedStatis);
	public JuPacketStatistics GetPacketStatistics(long streamID);
	public boolean GetPlayDelayEstimate(long streamID, int playDelayMS);
	public int GetSelfNodeID();
	public long GetSelfUserID();
	public long GetSessionID();
	public int GetVoiceVolume(long streamID);
	public boolean JoineSession(long sessionID, DtNodeInfo nodeInfo);
	public boolean LeaveSession(ISessionInstance call);
	public boolean LeaveStream(long streamID);
	public boolean PauseStream(long streamID);
	public boolean QueryRoutePath(String jsonIpInfo);
	public boolean SendMessage(DtMessage msg, int userID);
	public boolean SetNodeInfo(DtNodeInfo higherAsynchronousThreads);
	public boolean SetPlayoutMode(long streamID, boolean onSpeaker);
	public boolean SetStreamTransferMode(long transferMode);
	public boolean StartStream(long streamID, boolean bSpeaker);
	public boolean StopStream(long streamID);
	public boolean SubscribeVoiceStream(long streamID, long prevStreamID, Object player, byte[] userKey, long skipBytes, long variableBlockSize, boolean beResume, boolean bedtime);
	public boolean setStreamProtocolType(long protocolType);
	public boolean SendCallSignal(long peerNodeID, DtMessage msg);
	public long CreateVoiceStream(Object player, byte[] userKey, int voiceCodec);
}
