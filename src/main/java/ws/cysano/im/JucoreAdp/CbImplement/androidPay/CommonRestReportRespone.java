/*
 * Public fields hold a report response's error details, sign, data and success flag.
 */
package ws.cysano.im.JucoreAdp.CbImplement.androidPay;

public class CommonRestReportRespone {
	
	
	public int errCode;

	public String errReason;

	public String sign;
	
	public String data;
	
	public boolean success;
}
