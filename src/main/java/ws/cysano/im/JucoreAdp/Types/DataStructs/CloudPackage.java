package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class CloudPackage {
	public long endTime;
	public long lifeTime;
	public long startTime;
	public String unifiedProductId;
}
