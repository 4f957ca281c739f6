package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class GroupChangeIndication {
	public long groupID;
	public int groupVersion;
}
