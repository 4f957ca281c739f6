package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtWebMessage {
	public String msgContent;
	public long msgId;
	public String msgMeta;
	public long msgTimeStamp;
	public String msgTitle;
	public long msgType;
}
