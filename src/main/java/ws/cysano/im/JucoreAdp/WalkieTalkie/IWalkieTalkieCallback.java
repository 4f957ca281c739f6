package ws.cysano.im.JucoreAdp.WalkieTalkie;

import ws.cysano.im.JucoreAdp.Types.DataStructs.SessionResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamCloseResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.StreamResponse;

public interface IWalkieTalkieCallback {
	public boolean OnSessionCreate(SessionResponse sr);
	public boolean OnSessionClose(int reason);
	public boolean OnStreamCreate(StreamResponse res);
	public boolean OnStreamClose(StreamCloseResponse res);
	public boolean OnPlayPositionChanged(int positionTime);
}
