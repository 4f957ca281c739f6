package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class QuerySocialContactsResponse {
	public int errCode;
	public String errReason;
	public int friendListVersionCode;
	public Vector<SocialContactElemementResponse> queryResult;
}
