package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PingRespond {
	public String IPtoISOCountryCode;
	public int PingRequestID;
	public String bestServerPing;
	public int errorCode;
	public int nPort;
}
