package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PaypalRefundResponse {
	public int errCode;
	public String errReason;
	public String paymentType;
	public String transactionId;
}
