package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class RegisterResponse {
	public int errCode;
	public String errReason;
	public int returnedActiveCode;
}
