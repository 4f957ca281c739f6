package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class JuPacketStatistics {
	public long averageJitterMs;
	public long lostPacketRate;
	public long lostPackets;
	public long maxJitterMs;
}
