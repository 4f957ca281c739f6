package ws.cysano.im.JucoreAdp.PhoneNumberParser;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;

public interface IPhoneNumberParserInstance {
	public String BuildWholeNumber(String targetNumber, PhoneNumber number, int numberVersion);
	public boolean CreatePhoneParser();
	public String FormatNumberOnFly(short countryCode, String plainPhoneNumberString);
	public String FormatToWholeNumber(short countryCode, String plainPhoneNumberString);
	public short GetCountryCode(String IsoCountryNameW);
	public String GetInternationalPrefix(short countryCode);
	public String GetSampleMobileNumber(short countryCode);
	public long[] IsValidMobileNumber(short countryCode, String updateNum);
	public IsValidNumberReturnValue IsValidNumber(short countryCode, String updateNum);
	public PhoneNumber ParseNumber(String targetNumber, PhoneNumber number, int outputNumberVersion);
	public Vector<String> BuildWholeNumber(Vector<String> targetNumber, PhoneNumber number);
	public int IsValidMobileNumber(short countryCode, long areaCodeLen, String localNumber);
	public int IsValidNumber(short countryCode, long areaCodeLen, String localNumber);
}
