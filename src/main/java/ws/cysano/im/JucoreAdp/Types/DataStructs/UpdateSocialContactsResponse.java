package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class UpdateSocialContactsResponse {
	public Vector<SocialContactElemementResponse> addRueryResult;
	public int errCode;
	public String errReason;
	public int friendVersionCode;
	public int numOfUserDeled;
	public long[] userIDsBeDeleted;
}
