package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.Vector;

public class QuerySystemContactsResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public int errCode;
	public String errReason;
	public int friendListVersionCode;
	public Vector<SystemContactElemementResponse> queryResult;
}
