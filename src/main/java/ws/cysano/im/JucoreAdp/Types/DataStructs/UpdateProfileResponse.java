package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
public class UpdateProfileResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public int LatestProfileVerCode;
	public int errCode;
	public String errReason;
}
