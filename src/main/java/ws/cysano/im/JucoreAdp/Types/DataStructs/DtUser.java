package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class DtUser {
	public int addressType;
	public String uEmail;
	public String uPhone;
	public long userID;
}
