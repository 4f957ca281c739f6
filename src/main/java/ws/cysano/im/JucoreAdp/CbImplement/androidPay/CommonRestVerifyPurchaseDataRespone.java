package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

public class CommonRestVerifyPurchaseDataRespone {
	public String TrackCode;
	public String developerPayload;
	public int errCode;
	public String errReason;
}
