package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PhoneNumber {
	public int areacode;
	public short countryCode;
	public byte localNumLen;
	public String wholePhoneNum;
}
