package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class OrderTelviVexResult {
	public double expireTime;
	public double gainTime;
	public String packageServiceId;
	public double payTime;
	public int payType;
	public int payYears;
	public String phoneNumber;
	public int phoneType;
	public int providerId;
	public int provision;
}
