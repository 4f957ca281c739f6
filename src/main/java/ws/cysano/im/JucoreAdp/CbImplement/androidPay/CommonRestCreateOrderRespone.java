package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

public class CommonRestCreateOrderRespone {
	public String TrackCode;
	public String bid;
	public String developerPayload;
	public String domainId;
	public int errCode;
	public String errReason;
	public String productId;
}
