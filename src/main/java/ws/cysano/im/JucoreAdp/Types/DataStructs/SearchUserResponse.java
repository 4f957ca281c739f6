package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class SearchUserResponse {
	public int errCode;
	public String errReason;
	public Vector<search_item_response> searchResult;
}
