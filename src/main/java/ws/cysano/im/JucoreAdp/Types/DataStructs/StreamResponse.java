package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
public class StreamResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public Object cookie;
	public int result;
	public long streamID;
}
