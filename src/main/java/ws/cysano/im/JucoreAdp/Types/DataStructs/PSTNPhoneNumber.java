package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PSTNPhoneNumber {
	public String countryCode;
	public String destCode;
	public int enum_pstn_phone_type;
	public String fullNumber;
	public String international;
	public String remainNum;
}
