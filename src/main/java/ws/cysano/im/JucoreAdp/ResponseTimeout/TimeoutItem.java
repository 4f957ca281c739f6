package ws.cysano.im.JucoreAdp.ResponseTimeout;

public class TimeoutItem {
	public long cmdCookie;
	public int commandTag;
	public long timeStamp;
	public int timeoutType;
	public int waitMilliSeconds;
}
