package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class PrivatePhoneList {
	public Vector<PrivatePhoneItemOfMine> a_phone_list;
	public String coupon;
	public double couponExpireTime;
	public int provision;
}
