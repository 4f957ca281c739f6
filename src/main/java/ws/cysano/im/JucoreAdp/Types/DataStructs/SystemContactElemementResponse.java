package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
public class SystemContactElemementResponse implements Serializable {
	private static final long serialVersionUID = 1L;

}
