package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class BrainTreePurchaseParam {
	public int action;
	public float amount;
	public int appScope;
	public String buyInfo;
	public String couponCode;
	public long couponId;
	public String currency;
	public String cvv;
	public String deviceData;
	public String isoCountryCode;
	public String month;
	public String number;
	public int platform;
	public String productId;
	public int quantity;
	public String year;
}
