package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class CheckActivatedUserResponse {
	public int errCode;
	public String errReason;
	public int result;
	public Vector<ActivatedUserInfo> userList;
}
