package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class AppVersion {
	public int majorVer;
	public int middleVer;
	public int minorVer;
}
