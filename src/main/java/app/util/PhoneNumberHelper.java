package app.util;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.PhoneNumber;

/** Phone numbers as the contacts and search code compare them: digit strings. */
public class PhoneNumberHelper {

    /** only the digits of a number ("+1 (555) 010-99" gives "155501099"); null stays null */
    public static String extractDigits(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The digits of a number without a leading "00" and the given calling code; a number that
     * doesn't start with the code keeps all its digits.
     */
    public static String stripCountryCode(String number, int countryCode) {
        String digits = extractDigits(number);
        if (digits == null) {
            return null;
        }
        if (digits.startsWith("00")) {
            digits = digits.substring(2);
        }
        String code = String.valueOf(countryCode);
        if (countryCode > 0 && digits.startsWith(code) && digits.length() > code.length()) {
            return digits.substring(code.length());
        }
        return digits;
    }

    /** the region ("US", "GB", ...) of a calling code; "ZZ" when there is none */
    public static String countryCodeToRegion(int countryCode) {
        return PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(countryCode);
    }

    /** the same number when both are written differently (spaces, +, national or international) */
    public static boolean isSameNumber(String first, String second, Context context) {
        if (first == null || second == null) {
            return false;
        }
        String a = extractDigits(first);
        String b = extractDigits(second);
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        return android.telephony.PhoneNumberUtils.compare(context, first, second);
    }

    /**
     * The whole number (calling code and national number, digits only) of a contact's number: an
     * international number ("+..." or "00...") as it is, a national one through the native parser
     * with the calling code of this device's country; "" when the number has no digits.
     */
    public static String buildWholeNumber(String number, Jucore jucore, Context context) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        String digits = extractDigits(trimmed);
        if (digits.isEmpty()) {
            return "";
        }
        if (trimmed.startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        int callingCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(FileUtils.getCountryCode(context));
        if (callingCode == 0) {
            return digits;
        }
        PhoneNumber phone = new PhoneNumber();
        phone.countryCode = (short) callingCode;
        phone.areacode = 0;
        phone.localNumLen = (byte) digits.length();
        phone.wholePhoneNum = digits;
        String whole = jucore.getPhoneNumberParser().BuildWholeNumber(digits, phone, 1);
        if (whole == null || whole.length() == 0) {
            whole = callingCode + digits;
        }
        return whole;
    }
}
