/*
 * Public fields hold a delivery response's error details, order data and payload; isSubs defaults
 * to false.
 */
package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

public class CommonRestDeliverRespone {
	
	
	public int errCode;

	public String errReason;
	
	public boolean isSubs =false;
	
	public int callPlanId;
	
	public int couponId;
	
	public int orderStatus;
	
	public String attach;
	
	
	public String developerPayload;
}
