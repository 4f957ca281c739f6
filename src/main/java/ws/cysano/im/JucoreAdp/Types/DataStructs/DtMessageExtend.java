package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtMessageExtend {
	public int mySupportMaxMsgFormatLevel;
	public String pushDisplayName;
	public String pushTemplate;
	public String pushonlyMeta;
	public String pushonlyText;
	public int targetMsgFormatLevelRequire;
}
