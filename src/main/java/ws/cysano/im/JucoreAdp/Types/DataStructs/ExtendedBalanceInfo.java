package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.util.Vector;

public class ExtendedBalanceInfo {
	public Vector<Callplan> thePlansList;
}
