package ws.cysano.im.JucoreAdp.Session;

import android.os.Handler;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DtNodeInfo;
import ws.cysano.im.JucoreAdp.Types.DataStructs.JuCallStatistics;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public interface ISessionCallback {
	public boolean OnSessionCreate(SessionResponse sr);
	public boolean OnSessionJoin(SessionResponse sr);
	public boolean OnSessionClose(int reason);
	public boolean OnStreamCreate(StreamResponse res);
	public boolean OnStreamJoin(StreamResponse res);
	public boolean OnStreamClose(StreamCloseResponse res);
	public boolean OnNodeRosterAdd(long sessionId, int nodeId, DtNodeInfo node);
	public boolean OnNodeRosterUpdate(long sessionId, int nodeId, DtNodeInfo node);
	public boolean OnNodeRosterRemove(long sessionId, int nodeId, DtNodeInfo node);
	public boolean OnSessionMessageIn(long sessionId, int nodeId, long time, long msgID, DtMessage msg);
	public boolean OnStreamRecord(long sessionId, int streamId, int timestamp, byte[] data, int length);
	public boolean OnStreamCallStatistics(long streamID, JuCallStatistics stat);
	public boolean OnWTPlayPositionChange(int positionTime);
	public void clearHandler();
	public void registHandler(Handler handler);
}
