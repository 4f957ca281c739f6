package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class CommonCmdResponse {
	public int autoTrialRandomNumEnabled;
	public int autoTrialSelectedNumEnabled;
	public String configExtend;
	public int errCode;
	public String errReason;
	public int featuredNumTrialEnabled;
	public String telviVexLimitDays;
}
