package ws.cysano.im.JucoreAdp.Types.DataStructs;

public class PrivatePhoneInfoCanApply {
	public int areaCode;
	public int category;
	public int countryCode;
	public String phoneNumber;
	public int phoneType;
	public String isoCountryName;
	public int providerId;
	public String packageServiceId;
	public String cityName;
	public String displayNumber;

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
