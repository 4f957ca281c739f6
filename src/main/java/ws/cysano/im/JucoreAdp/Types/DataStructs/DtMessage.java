package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtMessage implements java.io.Serializable {
	public int enumMsgType;
	public long msgContentLen;
	public long msgId;
	public long msgMetaLen;
	public int msgSubType;
	public byte[] pUTF8_Content;
	public byte[] pUTF8_Meta;
}
