package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class IncomingGroupMessage {
	/**
	 * Both start non-null: MessageAdpCallback fills the sender and the content in place.
	 */
	public DtUser fromUser = new DtUser();
	public int groupVersion;
	public DtMessage msg = new DtMessage();
	public long msgFlag;
	public long msgTimestamp;
	public long toGroupID;
}
