package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class GetVirtualProductResponse {
	public String appId;
	public String braintreeInfo;
	public int enum_product_os_type;
	public Vector<VirtualProduct> multiCountryPlanList;
	public int[] paymentTypes;
	public String paypalInfo;
	public Vector<VirtualProduct> selfProductList;
}
