package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class BindSocialAccountCmd {
	public long mySocialID;
	public int socialType;
}
