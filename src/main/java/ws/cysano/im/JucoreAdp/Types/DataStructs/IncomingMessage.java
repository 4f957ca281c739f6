package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class IncomingMessage {
	/**
	 * Both start non-null: MessageAdpCallback fills the sender and the content in place.
	 */
	public DtUser fromUser = new DtUser();
	public DtMessage msg = new DtMessage();
	public long msgFlag;
	public long msgTimestamp;
	public long touId;
}
