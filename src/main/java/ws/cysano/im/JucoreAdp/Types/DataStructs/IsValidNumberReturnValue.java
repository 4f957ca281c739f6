package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class IsValidNumberReturnValue {
	public long areaCode;
	public int errCode;
}
