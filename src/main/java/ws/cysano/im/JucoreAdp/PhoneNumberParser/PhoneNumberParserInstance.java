/*
 * Forwards every phone number call to the API object that Jucore.getInstance().getJucoreAdpApi()
 * returns. The lookup is repeated on each call, and the class keeps no state of its own. Methods
 * that take a PhoneNumber unpack its countryCode, areacode, localNumLen and wholePhoneNum fields
 * into separate arguments. IsValidNumber repacks a raw long array into an
 * IsValidNumberReturnValue. CreatePhoneParser is forwarded like the rest, and nothing here checks
 * that it ran before the other calls.
 */
package ws.cysano.im.JucoreAdp.PhoneNumberParser;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IsValidNumberReturnValue;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;

public class PhoneNumberParserInstance implements IPhoneNumberParserInstance {

    /**
     * The PhoneNumber is read field by field, so it must be non-null; its four fields are passed
     * in the order country code, area code, local number length, whole number.
     */
    @Override
    public String BuildWholeNumber(String targetNumber, PhoneNumber number,
                                   int numberVersion) {
        return Jucore.getInstance().getJucoreAdpApi().BuildWholeNumber(targetNumber,
                number.countryCode, number.areacode, number.localNumLen,
                number.wholePhoneNum, numberVersion);
    }

    @Override
    public boolean CreatePhoneParser() {
        return Jucore.getInstance().getJucoreAdpApi().CreatePhoneParser();
    }

    @Override
    public String FormatNumberOnFly(short countryCode,
                                    String plainPhoneNumberString) {
        return Jucore.getInstance().getJucoreAdpApi().FormatNumberOnFly(
                countryCode, plainPhoneNumberString);
    }

    @Override
    public String FormatToWholeNumber(short countryCode,
                                      String plainPhoneNumberString) {
        return Jucore.getInstance().getJucoreAdpApi().FormatToWholeNumber(countryCode, plainPhoneNumberString);
    }

    @Override
    public short GetCountryCode(String IsoCountryNameW) {
        return Jucore.getInstance().getJucoreAdpApi().GetCountryCode(IsoCountryNameW);
    }

    @Override
    public String GetInternationalPrefix(short countryCode) {
        return Jucore.getInstance().getJucoreAdpApi().GetInternationalPrefix(countryCode);
    }

    @Override
    public String GetSampleMobileNumber(short countryCode) {
        return Jucore.getInstance().getJucoreAdpApi().GetSampleMobileNumber(countryCode);
    }

    @Override
    public long[] IsValidMobileNumber(short countryCode, String updateNum) {
        return Jucore.getInstance().getJucoreAdpApi().IsValidMobileNumber(countryCode, updateNum);
    }

    @Override
    public IsValidNumberReturnValue IsValidNumber(short countryCode,
                                                  String updateNum) {
        // The API returns a packed array: element 0 is the error code, narrowed to int, and
        // element 1 is the area code, so the array needs at least two elements or the reads below
        // throw ArrayIndexOutOfBoundsException.
        long[] retValue = Jucore.getInstance().getJucoreAdpApi().IsValidNumber(countryCode, updateNum);

        IsValidNumberReturnValue value = new IsValidNumberReturnValue();
        value.errCode = (int) retValue[0];
        value.areaCode = retValue[1];
        return value;
    }

    @Override
    public PhoneNumber ParseNumber(String targetNumber, PhoneNumber number,
                                   int outputNumberVersion) {
        return Jucore.getInstance().getJucoreAdpApi().ParseNumber(
                targetNumber, number.countryCode, number.areacode,
                number.localNumLen, number.wholePhoneNum, outputNumberVersion);
    }

    /**
     * This Vector overload maps to the plural BuildWholeNumbers API call and, unlike the
     * single-number form, passes no number version.
     */
    @Override
    public Vector<String> BuildWholeNumber(Vector<String> targetNumber, PhoneNumber number) {
        return Jucore.getInstance().getJucoreAdpApi().BuildWholeNumbers(targetNumber,
                number.countryCode, number.areacode,
                number.localNumLen, number.wholePhoneNum);
    }

    /**
     * This overload takes the area code length and the local number separately and returns the
     * API's int result directly, whereas the two-argument form returns the raw long array.
     */
    @Override
    public int IsValidMobileNumber(short countryCode, long areaCodeLen,
                                   String localNumber) {
        return Jucore.getInstance().getJucoreAdpApi().IsValidMobileNumber(
                countryCode, areaCodeLen, localNumber);
    }

    @Override
    public int IsValidNumber(short countryCode, long areaCodeLen,
                             String localNumber) {
        return Jucore.getInstance().getJucoreAdpApi().IsValidNumber(
                countryCode, areaCodeLen, localNumber);
    }

}
