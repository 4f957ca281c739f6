package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
public class SessionResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public int reason;
	public long sessionId;
}
