package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class DTGroup {
	public Vector<GroupContact> childUsers;
	public long groupID;
	public String groupName;
	public long groupOwner;
	public long publicGroupId;
	public int verCode;
}
