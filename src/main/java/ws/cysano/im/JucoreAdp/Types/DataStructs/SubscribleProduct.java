/*
 * Subscription product id with its usable ids; MyBalanceInfo reads only the first one.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class SubscribleProduct {
	public String productId;
	public Vector<String> canUseIds;
}
